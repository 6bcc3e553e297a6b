/*
 * Robolectric tests of the five-tab main screen. Each test connects, builds the activity through a
 * controller, taps tabs as a user would and reads rows back from the RecyclerViews.
 * AsyncTask.SERIAL_EXECUTOR runs tasks one at a time in queue order. So a marker task queued
 * behind the app's tasks runs only after their background work, and the settle and background
 * helpers use this to pick points in time. Expected text is derived from the HARBOUR_ONE grid and
 * the device clock and locale, so the checks hold at any hour. Results are checked through toasts,
 * saved settings, started intents and IntentHelper objects.
 */
package com.allarel.nextpvr;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.DateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainTabsActivityTest extends TestSupport {

    // Harbour One's daily grid in stubs/nextpvr-data.json
    private static final String[] HARBOUR_ONE = {"06:00 Morning Coffee", "09:00 Garden Time",
            "10:00 Cooking Together", "12:00 Midday Matinee", "14:00 Nature Hour", "15:00 Garden Time",
            "16:00 Cooking Together", "17:00 Nature Hour", "19:00 Evening Quiz", "19:30 Harbour Lives",
            "20:30 Late Movie", "23:00 Night Shift Stories"};

    /**
     * The controller is kept so that a test can pause, stop and destroy the activity.
     */
    private ActivityController<MainTabsActivity> controller;
    private MainTabsActivity activity;

    private void open() {
        controller = Robolectric.buildActivity(MainTabsActivity.class).setup();
        activity = controller.get();
    }

    private static SharedPreferences settings() {
        // Mode 0 is MODE_PRIVATE; the app saves its profile, group and recordings mode in this
        // file.
        return RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0);
    }

    private Fragment fragment(int position) {
        // FragmentPagerAdapter tags each page's fragment "android:switcher:<pager id>:<position>",
        // so a page is found without its adapter.
        return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
    }

    /** Taps the tab as a user would and returns its fragment's view. */
    private View tab(int position) {
        TabLayout tabs = activity.findViewById(R.id.tabs);
        ((ViewGroup) tabs.getChildAt(0)).getChildAt(position).performClick();
        // Idling the main looper runs the queued page switch before the checks.
        shadowOf(getMainLooper()).idle();
        assertEquals(position, ((ViewPager) activity.findViewById(R.id.viewpager)).getCurrentItem());
        // Only the current page's fragment has its user-visible hint set.
        assertTrue(fragment(position).getUserVisibleHint());
        return fragment(position).getView();
    }

    private String nextStarted() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    /** Lets the AsyncTasks queued so far finish and deliver their results. */
    private static void settle() {
        CountDownLatch done = new CountDownLatch(1);
        // The latch counts down only after every task queued earlier has ended its background
        // work.
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        await("the background work", () -> done.getCount() == 0);
    }

    /** Waits for the AsyncTasks queued so far to end their background work, running no results. */
    private static void background() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        // This waits on the test thread for up to 15 s and leaves the main looper alone, so the
        // tasks' onPostExecute results stay queued.
        assertTrue(done.await(15, TimeUnit.SECONDS));
    }

    private static View row(RecyclerView list, int position) {
        // The result is null when the row for that position is not laid out.
        RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(position);
        return holder == null ? null : holder.itemView;
    }

    private static String text(RecyclerView list, int position, int id) {
        View row = row(list, position);
        return row == null ? null : ((TextView) row.findViewById(id)).getText().toString();
    }

    private static List<String> headers(RecyclerView list) {
        List<String> headers = new ArrayList<String>();
        // A row that is not laid out adds a null entry, and a list with no adapter yet gives an
        // empty list.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getItemCount(); i++) {
            headers.add(text(list, i, R.id.firstLine));
        }
        return headers;
    }

    /** A search row's state: "marked " when coloured as scheduled, then its first button. */
    private static String state(RecyclerView list, int position) {
        View row = row(list, position);
        // #930300 is the background colour of a scheduled row; the cast expects a ColorDrawable
        // background.
        boolean marked = ((ColorDrawable) row.getBackground()).getColor() == Color.parseColor("#930300");
        return (marked ? "marked " : "") + ((TextView) row.findViewById(R.id.button1)).getText();
    }

    /** Swipes the row to the right with touch events, through the list's ItemTouchHelper. */
    private static void swipe(RecyclerView list, int position) {
        View row = row(list, position);
        float y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // The drag starts at x 20 and moves 30 pixels every 10 ms, to 320, so it travels 300
        // pixels to the right; the second of idling afterwards lets the swipe animation and its
        // callback finish.
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, y, 0));
        for (int i = 1; i <= 10; i++) {
            list.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, 20 + i * 30, y, 0));
        }
        list.dispatchTouchEvent(MotionEvent.obtain(t, t + 110, MotionEvent.ACTION_UP, 320, y, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private static String time(Calendar day, String hhmm) {
        // Cloning leaves the caller's day unchanged.
        Calendar c = (Calendar) day.clone();
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3, 5)));
        // A short time in the default locale, the same form the app's rows show.
        return DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault()).format(c.getTime());
    }

    private static String harbourOneNow() {
        Calendar now = Calendar.getInstance();
        String hhmm = String.format(Locale.ROOT, "%02d:%02d", now.get(Calendar.HOUR_OF_DAY), now.get(Calendar.MINUTE));
        // Before 06:00 the show still on is the last entry, 23:00 from the previous evening, so
        // that is the starting value.
        int show = HARBOUR_ONE.length - 1;
        for (int i = 0; i < HARBOUR_ONE.length; i++) {
            if (HARBOUR_ONE[i].compareTo(hhmm) <= 0) {
                show = i;
            }
        }
        // The modulo wraps around, so after the 23:00 show the next start is 06:00.
        String next = HARBOUR_ONE[(show + 1) % HARBOUR_ONE.length];
        // For example, at 13:05 the show is index 3, Midday Matinee, and the next entry starts at
        // 14:00, giving "Midday Matinee (12:00 - 14:00)" with both times in the locale's short
        // form.
        return HARBOUR_ONE[show].substring(6) + " (" + time(now, HARBOUR_ONE[show]) + " - " + time(now, next) + ")";
    }

    @Test
    public void showsTheFiveTabsAndTheChannelsWithTheShowOnNow() {
        connect();
        open();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        List<String> titles = Arrays.asList("Channels", "Guide", "Recordings", "Search", "Settings");
        Class<?>[] types = {TabChannels.class, TabGuide.class, TabRecordings.class, TabSearch.class, TabSettings.class};
        assertEquals(5, tabs.getTabCount());
        // Going from the last tab to the first makes each page load through a tap.
        for (int i = 4; i >= 0; i--) {
            assertEquals(titles.get(i), tabs.getTabAt(i).getText());
            assertTrue(tab(i) != null && types[i].isInstance(fragment(i)));
        }

        RecyclerView channels = fragment(0).getView().findViewById(R.id.recyclerView);
        // The rows load asynchronously, so the test waits for all five rows and for the second
        // lines of rows 0 and 3 to be filled.
        await("the channels and their shows on now", () -> headers(channels).size() == 5
                && !text(channels, 0, R.id.secondLine).isEmpty() && !text(channels, 3, R.id.secondLine).isEmpty());
        assertEquals(Arrays.asList("2 - Harbour One", "3 - Meadow TV", "10 - City News 24", "11 - World Report", "20 - Coast Radio"), headers(channels));
        assertEquals(harbourOneNow(), text(channels, 0, R.id.secondLine));
        // Coast Radio has no show on now; the tab shown again keeps its row
        settle();
        tab(1);
        tab(0);
        assertEquals("20 - Coast Radio", text(channels, 4, R.id.firstLine));
        assertEquals("", text(channels, 4, R.id.secondLine));

        // A tap on a channel row starts playback of that channel, which is handed over in
        // IntentHelper.
        row(channels, 0).performClick();
        assertEquals(ExoPlayerActivity.class.getName(), nextStarted());
        assertEquals("Harbour One", ((Channel) IntentHelper.getObjectForKey("WATCH_OBJECT")).getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void recordingsShowEachModeOpenAGroupAndCancelOnASwipe() {
        connect();
        open();
        View view = tab(2);
        Spinner modes = view.findViewById(R.id.recording_list);
        RecyclerView list = view.findViewById(R.id.recordings_recycler);
        // In "All Recordings" mode the list uses the grouped adapter and shows one tile per show
        // name.
        await("the grouped tiles", () -> list.getAdapter() instanceof ScheduledRecordingGroupedAdapter && headers(list).size() == 3);
        settle();
        assertEquals("All Recordings", modes.getSelectedItem());
        assertEquals(Arrays.asList("Harbour Lives", "Late Movie", "Nature Hour"), headers(list));
        row(list, 0).performClick();
        assertEquals(ShowDetailsActivity.class.getName(), nextStarted());
        // A tile opens details with the list of recordings in its group.
        List<ScheduledRecording> group = (List<ScheduledRecording>) IntentHelper.getObjectForKey("DETAILS_RECORDING");
        assertEquals(1, group.size());
        assertEquals("Harbour Lives", group.get(0).getName());

        // Position 1 is the recent mode, which is saved as "recent".
        modes.setSelection(1);
        await("the recent recordings", () -> headers(list).contains("World Tonight"));
        assertEquals("recent", settings().getString("recordings_mode", null));
        assertEquals(Arrays.asList("Nature Hour", "World Tonight", "Harbour Lives"), headers(list));
        // A recent row's second line ends with the channel in brackets, then a line with the
        // failure reason.
        assertTrue(text(list, 1, R.id.secondLine).endsWith(" (World Report)\nNo tuner was available"));

        modes.setSelection(2);
        await("the pending recordings", () -> headers(list).contains("Midday Matinee"));
        settle();
        assertEquals("pending", settings().getString("recordings_mode", null));
        // The item decoration's top height must still equal recording_spacing after several mode
        // changes.
        assertEquals("the spacing stays as the modes change", activity.getResources().getDimensionPixelSize(R.dimen.recording_spacing),
                list.getLayoutManager().getTopDecorationHeight(row(list, 0)));
        int pending = headers(list).size();
        // Swiping a pending row cancels that recording, and the row goes away.
        swipe(list, headers(list).indexOf("Midday Matinee"));
        await("the cancel", () -> ShadowToast.showedToast("Cancelled 'Midday Matinee'") && headers(list).size() == pending - 1);
        assertFalse(headers(list).contains("Midday Matinee"));
        assertEquals(pending - 1, ScheduledRecording.loadAll("pending").size());

        modes.setSelection(0);
        await("the tiles again", () -> list.getAdapter() instanceof ScheduledRecordingGroupedAdapter && headers(list).size() == 3);
        // In grouped mode a swipe on a tile must leave all three ready recordings in place.
        swipe(list, 0);
        settle();
        assertEquals("a swipe on a tile cancels nothing", 3, ScheduledRecording.loadAll("ready").size());

        modes.setSelection(3);
        // Position 3 shows recurring series through the recurring adapter.
        await("the series", () -> list.getAdapter() instanceof ScheduledRecordingRecurringAdapter && headers(list).size() == 1);
        settle();
        assertEquals("recurring", settings().getString("recordings_mode", null));
        assertEquals("Evening Quiz", text(list, 0, R.id.firstLine));
        assertEquals("All episodes on Harbour One", text(list, 0, R.id.secondLine));
        swipe(list, 0);
        // Cancelling the series removes the series and also its pending episodes.
        await("the series cancel", () -> ShadowToast.showedToast("Cancelled Series 'Evening Quiz'") && headers(list).isEmpty());
        assertTrue(RecurringRecording.loadAll().isEmpty());
        assertTrue(ScheduledRecording.loadAll("pending").isEmpty());

        // A fresh activity restores the saved "recurring" mode into the spinner.
        open();
        assertEquals("Recurring Recordings", ((Spinner) tab(2).findViewById(R.id.recording_list)).getSelectedItem());
    }

    @Test
    @SuppressWarnings("unchecked")
    public void aTileTappedWhileTheRecordingsReloadOpensItsGroup() throws Exception {
        connect();
        open();
        RecyclerView list = tab(2).findViewById(R.id.recordings_recycler);
        await("the grouped tiles", () -> list.getAdapter() instanceof ScheduledRecordingGroupedAdapter && headers(list).size() == 3);
        settle();
        // Late Movie is deleted elsewhere, which reloads the recordings; the tile is tapped meanwhile
        ScheduledRecording.cancel(ScheduledRecording.loadAll("ready").stream().filter(r -> r.getName().equals("Late Movie")).findFirst().get());
        EventBus.getInstance().notify("RELOAD_RECORDINGS", null);
        // The reload's background work ends but its result is not delivered, so row 1 still holds
        // the old Late Movie tile.
        background();
        row(list, 1).performClick();
        List<ScheduledRecording> group = (List<ScheduledRecording>) IntentHelper.getObjectForKey("DETAILS_RECORDING");
        // The tap opens the group of the data still shown, not of the reload in progress.
        assertEquals("Late Movie", group.get(0).getName());
        await("the reloaded tiles", () -> headers(list).equals(Arrays.asList("Harbour Lives", "Nature Hour")));
    }

    @Test
    public void searchMarksTheScheduledShowsAndItsButtonsActOnTheServer() {
        connect();
        open();
        View view = tab(3);
        EditText query = view.findViewById(R.id.editTextSearch);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        // A query with no match shows a zero-count toast and an empty list.
        query.setText("no such show");
        view.findViewById(R.id.buttonSearch).performClick();
        await("no match", () -> ShadowToast.showedToast("Got 0 matches"));
        assertEquals(0, list.getAdapter().getItemCount());

        // Midday Matinee airs 12:00-14:00 on Harbour One each day of the grid (yesterday + 8 days);
        // its next airing is scheduled.
        Calendar day = Calendar.getInstance();
        int hour = day.get(Calendar.HOUR_OF_DAY);
        // From 14:00 on, today's airing has ended, so the first match is tomorrow's and there is
        // one match fewer.
        if (hour >= 14) {
            day.add(Calendar.DAY_OF_YEAR, 1);
        }
        // marked is the row of the scheduled airing: row 0 before 12:00, and row 1 between 12:00
        // and 14:00, when row 0 is the airing in progress.
        int marked = hour >= 12 && hour < 14 ? 1 : 0;
        query.setText("matinee");
        view.findViewById(R.id.buttonSearch).performClick();
        await("the matches", () -> ShadowToast.showedToast("Got " + (hour >= 14 ? 7 : 8) + " matches") && row(list, 2) != null);
        assertEquals("Midday Matinee", text(list, 0, R.id.id));
        assertEquals("Harbour One: " + DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault()).format(day.getTime())
                + " " + time(day, "12:00") + " - " + time(day, "14:00"), text(list, 0, R.id.subtitle));
        assertEquals(marked == 0 ? "marked Cancel" : "Record Series", state(list, 0));
        assertEquals(marked == 1 ? "marked Cancel" : "Record Series", state(list, 1));

        // other is the row after the marked one, which is not scheduled.
        int other = marked + 1;
        row(list, other).findViewById(R.id.button2).performClick();
        await("Record Once", () -> ShadowToast.showedToast("Scheduled: Midday Matinee") && state(list, other).equals("marked Cancel"));

        // On a marked row, button1 reads Cancel.
        row(list, marked).findViewById(R.id.button1).performClick();
        await("Cancel", () -> ShadowToast.showedToast("Canceled: Midday Matinee") && state(list, marked).equals("Record Series"));
        assertEquals("marked Cancel", state(list, other));

        // After the cancel, that same button1 reads Record Series.
        row(list, marked).findViewById(R.id.button1).performClick();
        await("Record Series", () -> ShadowToast.showedToast("Scheduled Series: Midday Matinee")
                && state(list, 0).equals("marked Cancel Series") && state(list, 2).equals("marked Cancel Series"));
        assertEquals("marked Cancel Series", state(list, 1));

        // Cancelling the series from any one row clears the mark on every row.
        row(list, 1).findViewById(R.id.button1).performClick();
        await("Cancel Series", () -> ShadowToast.showedToast("Canceled Series: Midday Matinee") && !state(list, 0).startsWith("marked"));
        for (int i = 0; i < 3; i++) {
            assertEquals("Record Series", state(list, i));
        }
    }

    @Test
    public void answersComingAfterTheTabsCloseShowNothing() throws Exception {
        connect();
        open();
        View view = tab(3);
        RecyclerView list = view.findViewById(R.id.recyclerView);
        ((EditText) view.findViewById(R.id.editTextSearch)).setText("matinee");
        view.findViewById(R.id.buttonSearch).performClick();
        await("the matches", () -> row(list, 1) != null);
        // a Record Once and a search are answered; their results wait for the tabs to close
        row(list, state(list, 0).equals("Record Series") ? 0 : 1).findViewById(R.id.button2).performClick();
        view.findViewById(R.id.buttonSearch).performClick();
        // Both requests end their background work, but their results stay queued on the main
        // looper.
        background();
        // the channels of another group are asked for, but load only once the tabs have closed
        Semaphore closed = new Semaphore(0);
        // The blocking task holds the serial executor, so the channel reload queued next cannot
        // start until release.
        AsyncTask.SERIAL_EXECUTOR.execute(closed::acquireUninterruptibly);
        settings().edit().putString("group", "News").commit();
        EventBus.getInstance().notify("RELOAD_CHANNELS", "News");
        int toasts = ShadowToast.shownToastCount();
        // The activity is destroyed while the results are still queued; release and settle then
        // let them all run.
        controller.pause().stop().destroy();
        closed.release();
        settle();
        // No toast appears once the tabs are closed.
        assertEquals(toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void settingsSaveTheProfileGroupAndDirectPlay() {
        connect();
        open();
        View view = tab(4);
        SeekBar profile = view.findViewById(R.id.seekBarProfile);
        // The profile bar starts at position 5.
        assertEquals(5, profile.getProgress());
        profile.setProgress(2);
        assertEquals("480p - 700Kbps", ((TextView) view.findViewById(R.id.textViewSelectedProfile)).getText().toString());
        assertEquals("480p - 700Kbps", settings().getString("profile", null));
        // The profile goes into the request URL form-encoded, with spaces as "+".
        assertEquals("&profile=480p+-+700Kbps", BackendHelper.getInstance().getProfile());

        ((CheckBox) view.findViewById(R.id.checkBoxDirectPlay)).performClick();
        // Ticking Direct Play saves it at once and shows a warning dialog.
        assertTrue(settings().getBoolean("directplay", false));
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals("Warning", shadowOf(warning).getTitle().toString());
        assertTrue(shadowOf(warning).getMessage().toString().startsWith("You have enabled Direct Play."));

        assertEquals("1.0 (1)", ((TextView) view.findViewById(R.id.textViewBuild)).getText().toString());

        Spinner groups = view.findViewById(R.id.spinner_channel_group);
        await("the groups", () -> groups.getAdapter() != null);
        assertEquals(3, groups.getCount());
        assertEquals(Arrays.asList("All Channels", "Entertainment", "News"),
                Arrays.asList(groups.getItemAtPosition(0), groups.getItemAtPosition(1), groups.getItemAtPosition(2)));
        // Choosing the News group saves it and reloads the Channels tab with that group's
        // channels.
        groups.setSelection(2);
        RecyclerView channels = tab(0).findViewById(R.id.recyclerView);
        await("the News channels", () -> headers(channels).equals(Arrays.asList("10 - City News 24", "11 - World Report")));
        assertEquals("News", settings().getString("group", null));

        TextView label = tab(4).findViewById(R.id.textViewNextPVRServer);
        // The label shows the address of the server the test connected to; tapping it finishes the
        // tabs.
        assertEquals("http://127.0.0.1:" + server.getPort(), label.getText().toString());
        label.performClick();
        assertTrue(activity.isFinishing());
    }
}
