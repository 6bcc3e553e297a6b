/*
 * Robolectric tests of the guide grid in the main tabs. They open the Guide tab and read back what
 * the EPGViewGroup draws through a canvas that only records text. They drive it with taps in
 * content coordinates and with D-pad key presses. Expected titles come from each channel's daily
 * grid in nextpvr-data.json and are taken at the moment the tab was shown, so the checks hold at
 * any hour. Each test must call openGuide first, because it sets activity, guide and now, which
 * the other helpers read.
 */
package com.allarel.nextpvr;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GuideTest extends TestSupport {

    /**
     * Short names for the D-pad key codes that dpadMovesTheSelectionOnATvBox presses.
     */
    private static final int UP = KeyEvent.KEYCODE_DPAD_UP, DOWN = KeyEvent.KEYCODE_DPAD_DOWN;
    private static final int LEFT = KeyEvent.KEYCODE_DPAD_LEFT, RIGHT = KeyEvent.KEYCODE_DPAD_RIGHT;

    private MainTabsActivity activity;
    private EPGViewGroup guide;
    /** When the Guide tab was shown: the guide selects the shows on at that time. */
    private long now;

    /** Records the texts drawn. */
    static class TextCanvas extends Canvas {
        /**
         * Every string passed to drawText, in draw order and with duplicates kept.
         */
        final List<String> texts = new ArrayList<>();

        TextCanvas() {
            // A Canvas needs a backing bitmap; text calls never reach it, so a tiny one is enough.
            super(Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
        }
    }

    /** Connects, opens the main tabs and goes to the Guide tab; waits until the shows on now show. */
    private void openGuide() throws Exception {
        connect();
        activity = Robolectric.buildActivity(MainTabsActivity.class).setup().get();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        now = System.currentTimeMillis();
        guide = activity.findViewById(R.id.epg);
        List<String> expected = new ArrayList<>();
        // Each channel adds its number, its name and its current title; containsAll ignores order
        // and extra texts.
        for (int c = 0; c < channels().length(); c++) {
            expected.add(channels().getJSONObject(c).getString("number"));
            expected.add(channels().getJSONObject(c).getString("name"));
            expected.add(showAt(c, now));
        }
        // The listings can arrive after the first draw, so the check is awaited instead of made
        // once.
        await("the channels and the shows on now drawn", () -> drawn().containsAll(expected));
    }

    private List<String> drawn() {
        TextCanvas canvas = new TextCanvas();
        // draw() runs the view's whole drawing, children included, into the recording canvas.
        guide.draw(canvas);
        return canvas.texts;
    }

    private static JSONArray channels() throws Exception {
        // The JSON resource is read from the test classpath on each call, and try-with-resources
        // closes the stream.
        try (InputStream in = GuideTest.class.getResourceAsStream("/nextpvr-data.json")) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("channels");
        }
    }

    /** The title on a channel (index in the stand-in's data) at a time, from its daily grid. */
    private static String showAt(int channel, long time) throws Exception {
        // Each grid entry is a pair of a zero-padded "HH:mm" start and a title; the loop below
        // relies on the entries being in ascending order.
        JSONArray grid = channels().getJSONObject(channel).getJSONArray("grid");
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        String hhmm = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
        // Before the day's first entry, the show still on is the grid's last one from the previous
        // evening, so that title is the starting value; an empty grid gives "(no show details)".
        String title = grid.length() == 0 ? "(no show details)" : grid.getJSONArray(grid.length() - 1).getString(1);
        // Zero-padded times compare as strings in time order. For example, at 13:05 with entries
        // 06:00, 12:00 and 14:00, the loop takes 06:00, then 12:00, and stops at 14:00, so the
        // result is the 12:00 title.
        for (int i = 0; i < grid.length() && grid.getJSONArray(i).getString(0).compareTo(hhmm) <= 0; i++) {
            title = grid.getJSONArray(i).getString(1);
        }
        return title;
    }

    /** A quarter past the next half hour: in view, to come, and 15 minutes from any change of show. */
    private long soon() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(now);
        // Minutes are rounded down to a half hour and 45 is added, and Calendar carries any
        // overflow. For example, 10:20 becomes 10:45, and 10:40 becomes 75 minutes past 10, which
        // is 11:15. The result always lies more than 15 and at most 45 minutes after now.
        c.set(Calendar.MINUTE, c.get(Calendar.MINUTE) / 30 * 30 + 45);
        c.set(Calendar.SECOND, 0);
        return c.getTimeInMillis();
    }

    /** "channel name: title" of the show on a channel at a time. */
    private static String expected(int channel, long time) throws Exception {
        return channels().getJSONObject(channel).getString("name") + ": " + showAt(channel, time);
    }

    /** The details screen started last as "channel name: title", or null if none was started. */
    private String opened() {
        // Robolectric removes the intent it returns, so each started activity is seen only once.
        Intent next = shadowOf(activity).getNextStartedActivity();
        if (next == null) {
            return null;
        }
        assertEquals(ShowDetailsActivity.class.getName(), next.getComponent().getClassName());
        // The details screen reaches the guide and the event through IntentHelper keys, not
        // through intent extras.
        assertSame(guide, IntentHelper.getObjectForKey("EPG_VIEW_GROUP"));
        return ((Channel) IntentHelper.getObjectForKey("DETAILS_CHANNEL")).getName() + ": " + shownEvent().getTitle();
    }

    private static EPGEvent shownEvent() {
        return (EPGEvent) IntentHelper.getObjectForKey("DETAILS_EPGEVENT");
    }

    /** A tap at content coordinates. */
    private void tap(int x, int y) {
        long t = SystemClock.uptimeMillis();
        // Touch coordinates are relative to the view, so the scroll offset is taken off the
        // content coordinates.
        x -= guide.getScrollX();
        y -= guide.getScrollY();
        // A down and an up at the same point, 50 ms apart, make a tap rather than a drag.
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        guide.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** Each key as a remote sends it: a key-down, then a key-up, through the window's dispatch. */
    private void press(int... keyCodes) {
        for (int keyCode : keyCodes) {
            // Dispatching through the activity lets focus handling route each key as it would on a
            // device.
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
            activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        }
    }

    private String centre() {
        press(KeyEvent.KEYCODE_DPAD_CENTER);
        return opened();
    }

    @Test
    public void drawsTheChannelsAndShowsOnNowAndTapsOpenThem() throws Exception {
        openGuide();
        long time = soon();
        // The tap lands at soon()'s x on channel row 1, 20 pixels below the row's top.
        tap(guide.getXFrom(time), guide.getTopFrom(1) + 20);
        assertEquals(expected(1, time), opened());
        // The opened event must span the tapped time.
        assertTrue(shownEvent().getStartTime().getTime() <= time && shownEvent().getEndTime().getTime() > time);

        // Ten pixels into the visible left edge of row 2 hits the channel itself, which starts
        // playback instead of details.
        tap(guide.getScrollX() + 10, guide.getTopFrom(2) + 20);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(ExoPlayerActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("City News 24", ((Channel) IntentHelper.getObjectForKey("WATCH_OBJECT")).getName());
    }

    @Test
    @Config(qualifiers = "+notouch-dpad")
    public void dpadMovesTheSelectionOnATvBox() throws Exception {
        openGuide();
        // the remote's focus is on the Guide's tab, where a TV box user chose it
        assertTrue(((ViewGroup) ((TabLayout) activity.findViewById(R.id.tabs)).getChildAt(0)).getChildAt(1).requestFocus());
        // With focus on the tab, the centre key starts no details screen.
        assertNull("not in the grid yet", centre());

        press(DOWN);
        assertEquals("entering selects the first channel's show", expected(0, now), centre());
        press(DOWN);
        assertEquals(expected(1, now), centre());
        // right, until the first channel has another show at the start of the one selected
        do {
            long end = shownEvent().getEndTime().getTime();
            press(RIGHT);
            // Each RIGHT press selects the show that starts exactly where the previous one ended.
            assertEquals(expected(1, end), centre());
            assertEquals(end, shownEvent().getStartTime().getTime());
        } while (showAt(0, shownEvent().getStartTime().getTime()).equals(showAt(0, now)));
        long time = shownEvent().getStartTime().getTime();
        press(UP);
        assertEquals("up keeps the time of the show moved to", expected(0, time), centre());
        // One millisecond before the selected start names the show that LEFT should reach on
        // channel 0.
        long before = shownEvent().getStartTime().getTime() - 1;
        press(LEFT);
        String selected = centre();
        assertEquals(expected(0, before), selected);

        press(UP);
        assertNull("up from the first channel leaves the grid", centre());
        press(DOWN);
        assertEquals("down enters again", selected, centre());
    }

    @Test
    public void marksShowsScheduledFromTheDetailsAndUnmarksOnReloadSchedule() throws Exception {
        openGuide();
        EPGEvent pending = null;
        // Channel 0's listings are read from the EPGData singleton that the guide draws from.
        for (EPGEvent e : EPGData.getInstance().getChannel(0).getListings()) {
            if (e.getTitle().equals("Midday Matinee") && e.getStartTime().getTime() > now) {
                pending = e;
                break;
            }
        }
        // The listings mark a pending recording by a non-zero scheduled recording ID.
        assertTrue("the stand-in's pending recording is marked", pending.getScheduledRecordingID() != 0);

        tap(guide.getXFrom(soon()), guide.getTopFrom(1) + 20);
        assertEquals(expected(1, soon()), opened());
        final EPGEvent event = shownEvent();
        assertEquals(0, event.getScheduledRecordingID());
        // The details screen is built on its own and reads the event that the tap left in
        // IntentHelper.
        ShowDetailsActivity details = Robolectric.buildActivity(ShowDetailsActivity.class).setup().get();
        Button recordOnce = details.findViewById(R.id.button2);
        assertEquals("Record Once", recordOnce.getText().toString());
        recordOnce.performClick();
        // The details screen finishing marks the end of the scheduling request.
        await("the scheduling", () -> details.isFinishing());
        assertTrue(ShadowToast.showedToast("Scheduled: " + event.getTitle()));
        // The mark shows up on the same EPGEvent object that the guide holds.
        await("the mark", () -> event.getScheduledRecordingID() != 0);

        // The recording is cancelled first, so the RELOAD_SCHEDULE that follows finds it gone and
        // clears the mark on the same event object.
        assertTrue(ScheduledRecording.cancel(event.getScheduledRecording()));
        EventBus.getInstance().notify("RELOAD_SCHEDULE", null);
        await("the mark gone", () -> event.getScheduledRecordingID() == 0);
    }
}
