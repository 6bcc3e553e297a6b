/*
 * Robolectric tests of ShowDetailsActivity, opened in one of two ways. It can come from a tap on a
 * guide event, replaying the intent the guide started. It can also come from a list of
 * ScheduledRecording left in IntentHelper under "DETAILS_RECORDING". Each test connects
 * BackendHelper to the test server, and the assertions depend on that server's data: channel 0 is
 * Harbour One, channel 1 is Meadow TV, Evening Quiz is a series and Midday Matinee a one-off. Rows
 * of the episodes fragment's RecyclerView carry three buttons, whose labels and visibility depend
 * on the show's state and are checked before a button is clicked.
 */
package com.allarel.nextpvr;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShowDetailsActivityTest extends TestSupport {
    /**
     * Set by guideShows and used by details(), which sends the tap to this guide.
     */
    private EPGViewGroup guide;
    /**
     * Kept so details() reports the tap on the same channel the shows came from.
     */
    private int channelIndex;

    /** A guide on an activity, with the shows of one of its channels loaded. */
    private List<EPGEvent> guideShows(int channelIndex) {
        // Both fields are overwritten, so only the latest guideShows call's guide and channel are
        // used by details().
        this.channelIndex = channelIndex;
        connect();
        guide = new EPGViewGroup(Robolectric.buildActivity(Activity.class).setup().get());
        guide.refresh();
        // The guide loads in the background, so the test waits until the channel's event list is
        // filled.
        await("the channel's shows", () -> !EPGData.getInstance().getEvents(channelIndex).isEmpty());
        // The list and its events are read again later, so marks the guide adds afterwards show up
        // in them.
        return EPGData.getInstance().getEvents(channelIndex);
    }

    /** Harbour One's shows, once the guide has marked the scheduled ones. */
    private List<EPGEvent> markedShows() {
        List<EPGEvent> shows = guideShows(0);
        // Scheduled IDs are set after the shows appear; without this wait, a scheduled show could
        // be picked as unscheduled.
        await("the scheduled shows marked", () -> shows.stream().anyMatch(e -> e.getScheduledRecordingID() != 0));
        return shows;
    }

    private static EPGEvent find(List<EPGEvent> shows, Predicate<EPGEvent> which) {
        // Only events with a positive id are chosen; get() throws when nothing matches, failing
        // the test.
        return shows.stream().filter(e -> e.getId() > 0 && which.test(e)).findFirst().get();
    }

    /** The details of a show, opened as a tap on it in the guide opens them. */
    private ShowDetailsActivity details(List<EPGEvent> shows, EPGEvent show) {
        // The event's index in the list is passed as its position, and the activity the guide
        // started is then built from that very intent.
        guide.onEventClicked(shows.indexOf(show), channelIndex, show);
        Intent intent = shadowOf((Activity) guide.getContext()).getNextStartedActivity();
        return Robolectric.buildActivity(ShowDetailsActivity.class, intent).setup().get();
    }

    private static ShowDetailsActivity details(List<ScheduledRecording> recordings) {
        // Recordings go through IntentHelper's static store rather than the intent, so the
        // activity is built with no intent; TestSupport clears the store before each test.
        IntentHelper.addObjectForKey(recordings, "DETAILS_RECORDING");
        return Robolectric.buildActivity(ShowDetailsActivity.class).setup().get();
    }

    private static RecyclerView list(ShowDetailsActivity details) {
        // The episode list is the root view of the R.id.episodes fragment.
        return (RecyclerView) details.getSupportFragmentManager().findFragmentById(R.id.episodes).getView();
    }

    private static EpisodeRecyclerViewAdapter.ViewHolder row(ShowDetailsActivity details, int position) {
        // Returns null for a row that is not laid out; tests only use rows visible at once.
        return (EpisodeRecyclerViewAdapter.ViewHolder) list(details).findViewHolderForAdapterPosition(position);
    }

    private static String subtitle(ShowDetailsActivity details) {
        return ((TextView) details.findViewById(R.id.textView)).getText().toString();
    }

    /** A finger drawn from right to left across a row, then the swipe's animation run and the list drawn. */
    private static void swipe(ShowDetailsActivity details, int position) {
        RecyclerView list = list(details);
        View row = row(details, position).itemView;
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 300, y, 0));
        // Seven moves, at x = 280, 240, …, 40, with event times rising from t+20 to t+260 ms,
        // before the up at x=20.
        for (int x = 280; x >= 20; x -= 40) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300 - x, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 300, MotionEvent.ACTION_UP, 20, y, 0));
        // One second of looper time lets the swipe animation finish.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Robolectric does not draw by itself, so the list is drawn once into an offscreen bitmap
        // to run anything done while drawing.
        list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void aShowOnNowOffersRecordingAndWatchesItsChannel() {
        // Taken before the guide loads, so "on now" is judged against one fixed moment.
        long now = System.currentTimeMillis();
        // Meadow TV: no show of it is ever scheduled
        List<EPGEvent> shows = guideShows(1);
        // On now means start ≤ now < end.
        EPGEvent onNow = find(shows, e -> e.getStartTime().getTime() <= now && e.getEnd() > now);
        ShowDetailsActivity details = details(shows, onNow);
        assertEquals(onNow.getTitle(), details.getSupportActionBar().getTitle());
        EpisodeRecyclerViewAdapter.ViewHolder row = row(details, 0);
        assertEquals("Record Series", row.mButton1.getText().toString());
        assertEquals("Record Once", row.mButton2.getText().toString());
        assertEquals("Watch", row.mButton3.getText().toString());
        assertEquals(View.VISIBLE, row.mButton3.getVisibility());

        // Watch opens the player on the whole channel, object 1 of EPGData, and closes the
        // details.
        row.mButton3.performClick();
        assertEquals(ExoPlayerActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertSame(EPGData.getInstance().getChannel(1), IntentHelper.getObjectForKey("WATCH_OBJECT"));
        assertTrue(details.isFinishing());
    }

    @Test
    @Config(qualifiers = "+notouch-dpad")
    public void onATvBoxTheDpadMovesAlongTheButtonsAsTheyStand() {
        long now = System.currentTimeMillis();
        List<EPGEvent> shows = guideShows(1);
        ShowDetailsActivity details = details(shows, find(shows, e -> e.getStartTime().getTime() <= now && e.getEnd() > now));
        EpisodeRecyclerViewAdapter.ViewHolder row = row(details, 0);
        // Index 0 is unused, so mSelectedButton (1–3) indexes the matching button directly.
        View[] buttons = {null, row.mButton1, row.mButton2, row.mButton3};
        assertTrue(row.itemView.requestFocus());
        // Three rights, then one left; each key is sent as a down and an up.
        for (int key : new int[] {KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_RIGHT, KeyEvent.KEYCODE_DPAD_LEFT}) {
            if (key == KeyEvent.KEYCODE_DPAD_LEFT) {
                // Checked just before the left: three rights land on whichever button sits
                // furthest right on screen, whatever its number.
                assertEquals("Right stays at the rightmost button", Math.max(row.mButton1.getLeft(), Math.max(row.mButton2.getLeft(), row.mButton3.getLeft())),
                        buttons[row.mSelectedButton].getLeft());
            }
            details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            details.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        // After the left, the selection sits directly left of mButton1: its right edge is
        // mButton1's left edge.
        assertEquals("Left goes to the button beside it on its left", row.mButton1.getLeft(), buttons[row.mSelectedButton].getRight());
    }

    @Test
    public void recordOnceSchedulesALaterShowAndTheGuideMarksIt() {
        List<EPGEvent> shows = markedShows();
        // A show still to come that nothing has scheduled.
        EPGEvent later = find(shows, e -> e.getStartTime().getTime() > System.currentTimeMillis() && e.getScheduledRecordingID() == 0);
        ShowDetailsActivity details = details(shows, later);
        EpisodeRecyclerViewAdapter.ViewHolder row = row(details, 0);
        assertEquals(View.VISIBLE, row.mButton2.getVisibility());
        // Watch is hidden for a show that has not started.
        assertEquals(View.INVISIBLE, row.mButton3.getVisibility());

        row.mButton2.performClick();
        await("the toast", () -> ShadowToast.showedToast("Scheduled: " + later.getTitle()));
        assertTrue(details.isFinishing());
        // The server's pending list now holds a recording for this event's id.
        assertTrue(ScheduledRecording.loadAll("pending").stream().anyMatch(r -> r.getEpgEventOID() == later.getId()));
        // The guide marks the event on its own later refresh, hence the wait.
        await("the guide marking it", () -> later.getScheduledRecordingID() != 0);
    }

    @Test
    public void scheduledShowsOfferCancelOrCancelSeries() {
        List<EPGEvent> shows = markedShows();
        EPGEvent episode = find(shows, e -> e.getTitle().equals("Evening Quiz") && e.getScheduledRecordingID() != 0);
        // An episode scheduled as part of a series offers Cancel Series.
        assertEquals("Cancel Series", row(details(shows, episode), 0).mButton1.getText().toString());

        EPGEvent once = find(shows, e -> e.getTitle().equals("Midday Matinee") && e.getScheduledRecordingID() != 0);
        ShowDetailsActivity details = details(shows, once);
        EpisodeRecyclerViewAdapter.ViewHolder row = row(details, 0);
        assertEquals("Cancel", row.mButton1.getText().toString());
        // A show scheduled once offers only Cancel.
        assertEquals(View.INVISIBLE, row.mButton2.getVisibility());
        assertEquals(View.INVISIBLE, row.mButton3.getVisibility());

        row.mButton1.performClick();
        await("the toast", () -> ShadowToast.showedToast("Canceled: Midday Matinee"));
        assertTrue(details.isFinishing());
        assertFalse(ScheduledRecording.loadAll("pending").stream().anyMatch(r -> r.getEpgEventOID() == once.getId()));
    }

    @Test
    public void aRecordingGroupOffersWatchAndResumePastTenSeconds() {
        connect();
        // Nature Hour, Harbour Lives (saved at 754 s), Late Movie
        List<ScheduledRecording> ready = ScheduledRecording.loadAll("ready");
        // Ten seconds is too little: this recording still offers only Watch, while one saved at
        // 754 s offers Resume.
        ready.get(0).setPlaybackPosition(10);
        ShowDetailsActivity details = details(ready);
        // The title comes from the first recording, and the subtitle counts them all.
        assertEquals("Nature Hour", details.getSupportActionBar().getTitle());
        assertEquals(": 3 recordings", subtitle(details));
        assertEquals("Watch", row(details, 0).mButton1.getText().toString());
        assertEquals(View.VISIBLE, row(details, 0).mButton1.getVisibility());
        assertEquals(View.INVISIBLE, row(details, 0).mButton2.getVisibility());

        EpisodeRecyclerViewAdapter.ViewHolder resume = row(details, 1);
        assertEquals("Resume", resume.mButton2.getText().toString());
        resume.mButton2.performClick();
        assertEquals(ExoPlayerActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertSame(ready.get(1), IntentHelper.getObjectForKey("WATCH_OBJECT"));
        // Compared as objects, so the stored value must be an Integer; a Long 754 would not be
        // equal.
        assertEquals(754, IntentHelper.getObjectForKey("WATCH_FROM"));
        assertTrue(details.isFinishing());
    }

    @Test
    public void aSwipeDeletesARecordingOrCancelsAPendingSeries() {
        connect();
        ShowDetailsActivity details = details(ScheduledRecording.loadAll("ready"));
        swipe(details, 0);
        await("the toast", () -> ShadowToast.showedToast("Deleted: Nature Hour"));
        // The swiped row leaves the list, 3 rows becoming 2, and the server no longer has the
        // recording.
        assertEquals(2, list(details).getAdapter().getItemCount());
        assertTrue(ScheduledRecording.loadAll("ready").stream().noneMatch(r -> r.getName().equals("Nature Hour")));
        assertTrue(details.isFinishing());

        // Only pending recordings that belong to a series.
        List<ScheduledRecording> series = ScheduledRecording.loadAll("pending").stream()
                .filter(r -> r.getRecurringOID() != 0).collect(Collectors.toList());
        details = details(series);
        assertEquals("Recurring Recording: " + series.size() + " recordings pending", subtitle(details));
        swipe(details, 0);
        // A series row springs back to x offset 0 instead of sliding out.
        assertEquals("the row stays in place", 0, row(details, 0).itemView.getTranslationX(), 0);
        await("the toast", () -> ShadowToast.showedToast("Canceled Series: Evening Quiz"));
        // Cancelling the series removes every pending series recording from the server.
        assertTrue(ScheduledRecording.loadAll("pending").stream().noneMatch(r -> r.getRecurringOID() != 0));
        assertTrue(details.isFinishing());
    }
}
