/*
 * Robolectric tests that log in before each test and call BackendHelper, Channel,
 * ScheduledRecording and RecurringRecording against a local server with known data, checking the
 * lists, order and fields the parsing produces. Several tests schedule, cancel or save positions
 * and then expect exact names and counts, so each relies on the server's data being the same at
 * the start of every test. Helpers list names, find a recording by name, and collect pending
 * recordings by series id.
 */
package com.allarel.nextpvr;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * BackendHelper, Channel and the model classes (ScheduledRecording, RecurringRecording, EPGEvent,
 * TranscodeStatus) against the NextPVR stand-in and its data (stubs/nextpvr-data.json).
 */
@RunWith(RobolectricTestRunner.class)
public class BackendTest extends TestSupport {

    /**
     * Runs before every test, so each starts with an open session.
     */
    @Before
    public void login() {
        connect();
    }

    /**
     * Keeps the server's order, so list equality checks the order too.
     */
    private static List<String> names(List<ScheduledRecording> recordings) {
        List<String> names = new ArrayList<String>();
        for (ScheduledRecording r : recordings) {
            names.add(r.getName());
        }
        return names;
    }

    /**
     * First recording with that exact name, or null, which tests use to show one is gone.
     */
    private static ScheduledRecording find(List<ScheduledRecording> recordings, String name) {
        for (ScheduledRecording r : recordings) {
            if (r.getName().equals(name)) {
                return r;
            }
        }
        return null;
    }

    /**
     * Reloads the pending list on each call; 0 selects the one-off recordings.
     */
    private static List<ScheduledRecording> ofSeries(int recurringOID) {
        List<ScheduledRecording> episodes = new ArrayList<ScheduledRecording>();
        for (ScheduledRecording r : ScheduledRecording.loadAll("pending")) {
            if (r.getRecurringOID() == recurringOID) {
                episodes.add(r);
            }
        }
        return episodes;
    }

    @Test
    public void connectTakesOnlyTheRightPin() {
        // A failed login also drops the session opened before it
        BackendHelper bh = BackendHelper.getInstance();
        assertFalse(bh.connect("127.0.0.1", server.getPort(), "4321"));
        assertFalse(bh.isConnected());
        assertNull(bh.getSid());

        assertTrue(bh.connect("127.0.0.1", server.getPort(), PIN));
        assertTrue(bh.isConnected());
        // The base URL has no trailing slash, so the paths the model classes append, which start
        // with '/', join cleanly.
        assertEquals("http://127.0.0.1:" + server.getPort(), bh.getBaseUrl());
    }

    @Test
    public void channelsOfAllAndOfOneGroupWithWhatIsOnNow() throws Exception {
        assertEquals(Arrays.asList("All Channels", "Entertainment", "News"), Channel.loadGroupNames());

        List<Channel> all = Channel.loadAll();
        assertEquals(5, all.size());
        assertEquals("Harbour One", all.get(0).getName());
        assertEquals("2", all.get(0).getNumber());
        // A channel without an icon gives null, not an empty string.
        assertNull(all.get(1).getIconURL());
        // The icon URL carries no sid, as Glide requests it
        HttpURLConnection icon = (HttpURLConnection) new URL(all.get(0).getIconURL()).openConnection();
        assertEquals(200, icon.getResponseCode());
        assertEquals("image/png", icon.getContentType());
        icon.disconnect();

        List<Channel> news = Channel.loadForGroup("News");
        assertEquals(2, news.size());
        assertEquals("City News 24", news.get(0).getName());
        assertEquals("World Report", news.get(1).getName());
        // The "All Channels" group returns the same five channels as loadAll.
        assertEquals(5, Channel.loadForGroup("All Channels").size());

        long now = System.currentTimeMillis();
        EPGEvent current = Channel.loadCurrentListing(news.get(0));
        assertNotNull(current);
        // The current listing is the one that starts at or before now and ends after it.
        assertTrue(current.getStartTime().getTime() <= now && current.getEnd() > now);
        assertTrue(current.getTitle().length() > 0 && current.getDescription().length() > 0);
    }

    @Test
    public void searchFindsComingShowsByPartOfTheTitle() {
        long now = System.currentTimeMillis();
        List<EPGEvent> found = Channel.searchListings("garden");
        // A lower-case part of the title matches; results end after now and come in ascending
        // start order.
        assertTrue(found.size() >= 14);
        long start = 0;
        for (EPGEvent e : found) {
            assertEquals("Garden Time", e.getTitle());
            assertEquals(1, e.getChannelId());
            assertTrue(e.getEnd() > now);
            assertTrue(e.getStartTime().getTime() >= start);
            start = e.getStartTime().getTime();
        }
        // No match gives an empty list.
        assertEquals(0, Channel.searchListings("Snooker").size());
    }

    @Test
    public void aScheduledShowIsPendingAndMarkedInTheSearch() {
        EPGEvent show = Channel.searchListings("garden").get(0);
        assertTrue(ScheduledRecording.scheduleEPGEvent(show));

        // TabSearch keys the pending recordings on their show; the adapter sets each row's recording
        Map<Integer, ScheduledRecording> lookup = new HashMap<Integer, ScheduledRecording>();
        for (ScheduledRecording r : ScheduledRecording.loadAll("pending")) {
            // Recordings not made from a show have epgEventOID 0 and are left out of the lookup.
            if (r.getEpgEventOID() != 0) {
                lookup.put(r.getEpgEventOID(), r);
            }
        }
        ScheduledRecording pending = lookup.get(show.getId());
        assertNotNull(pending);
        assertEquals("Garden Time", pending.getName());
        assertEquals("pending", pending.getStatus());
        // A single show is a one-off, with series id 0.
        assertEquals(0, pending.getRecurringOID());
        assertEquals(show.getStartTime(), pending.getStartTime());
        // Start and end come from the show, so the derived end time equals the show's end.
        assertEquals(show.getEnd(), pending.getEndTime().getTime());

        List<EPGEvent> again = Channel.searchListings("garden");
        for (EPGEvent e : again) {
            e.setScheduledRecording(lookup.get(e.getId()));
        }
        assertEquals(pending.getId(), again.get(0).getScheduledRecordingID());
        // The second showing has no recording, so lookup.get gives null and the ID reads 0.
        assertEquals(0, again.get(1).getScheduledRecordingID());

        // The same show again is refused
        assertFalse(ScheduledRecording.scheduleEPGEvent(show));
        // Still two one-offs: the data's Midday Matinee and the show scheduled above.
        assertEquals(2, ofSeries(0).size());
    }

    @Test
    public void aSeriesSchedulesItsEpisodesAndCancellingItDropsThem() {
        EPGEvent show = Channel.searchListings("science now").get(0);
        assertTrue(ScheduledRecording.scheduleRecurring(show));

        List<RecurringRecording> rules = RecurringRecording.loadAll();
        // The new series follows the one already in the data.
        assertEquals(Arrays.asList("Evening Quiz", "Science Now"), Arrays.asList(rules.get(0).getName(), rules.get(1).getName()));
        RecurringRecording quiz = rules.get(0);
        RecurringRecording science = rules.get(1);
        assertTrue(science.getPeriod().length() > 0);

        List<ScheduledRecording> episodes = ofSeries(science.getId());
        // Scheduling a series adds at least seven pending episodes, the first being the show it
        // was scheduled from.
        assertTrue(episodes.size() >= 7);
        assertEquals(show.getId(), episodes.get(0).getEpgEventOID());
        for (ScheduledRecording r : episodes) {
            assertEquals("Science Now", r.getName());
            assertEquals(episodes.get(0).getChannelName(), r.getChannelName());
        }

        // Cancel Series from an episode (TabSearch, ShowDetailsActivity)
        assertTrue(ScheduledRecording.cancelRecurring(episodes.get(0)));
        // Cancelling through an episode removes the rule and all of its pending episodes.
        assertEquals(1, RecurringRecording.loadAll().size());
        assertEquals(0, ofSeries(science.getId()).size());

        // Cancel a series from the Recurring list (TabRecordings)
        assertTrue(ofSeries(quiz.getId()).size() > 0);
        assertTrue(RecurringRecording.cancel(quiz));
        assertEquals(0, RecurringRecording.loadAll().size());
        // With both series gone, only the one-off is pending.
        assertEquals(Arrays.asList("Midday Matinee"), names(ScheduledRecording.loadAll("pending")));
    }

    @Test
    public void cancelDropsAPendingRecordingAndDeletesAFinishedOne() {
        ScheduledRecording matinee = find(ScheduledRecording.loadAll("pending"), "Midday Matinee");
        assertTrue(ScheduledRecording.cancel(matinee));
        assertNull(find(ScheduledRecording.loadAll("pending"), "Midday Matinee"));

        ScheduledRecording movie = find(ScheduledRecording.loadAll("ready"), "Late Movie");
        // The same call deletes a finished recording; the others keep their order.
        assertTrue(ScheduledRecording.cancel(movie));
        assertEquals(Arrays.asList("Nature Hour", "Harbour Lives"), names(ScheduledRecording.loadAll("ready")));
    }

    @Test
    public void eachFilterListsWhatTheServerHolds() {
        List<ScheduledRecording> ready = ScheduledRecording.loadAll("ready");
        assertEquals(Arrays.asList("Nature Hour", "Harbour Lives", "Late Movie"), names(ready));
        // 754 s, the saved position of Harbour Lives.
        assertEquals(754, ready.get(1).getPlaybackPosition());
        // Late Movie lasts 150 minutes, 9000 s.
        assertEquals(150 * 60, ready.get(2).getDurationSeconds());

        // The last three days, failed ones too
        List<ScheduledRecording> recent = ScheduledRecording.loadAll("recent");
        assertEquals(Arrays.asList("Nature Hour", "World Tonight", "Harbour Lives"), names(recent));
        assertEquals("failed", recent.get(1).getStatus());
        assertEquals("No tuner was available", recent.get(1).getReason());
        // A recording with no reason reads null, not an empty string.
        assertNull(recent.get(0).getReason());

        List<ScheduledRecording> pending = ScheduledRecording.loadAll("pending");
        long now = System.currentTimeMillis();
        long start = 0;
        for (ScheduledRecording r : pending) {
            assertEquals("pending", r.getStatus());
            // Every pending recording still ends after now, in ascending start order.
            assertTrue(r.getEndTime().getTime() > now && r.getStartTime().getTime() >= start);
            start = r.getStartTime().getTime();
        }
        // One one-off, the rest are the episodes of the data's series
        assertEquals(Arrays.asList("Midday Matinee"), names(ofSeries(0)));
        // All other pending recordings belong to the data's only series.
        assertEquals(pending.size() - 1, ofSeries(RecurringRecording.loadAll().get(0).getId()).size());
    }

    @Test
    public void aSavedPlaybackPositionComesBackInTheNextList() {
        ScheduledRecording nature = ScheduledRecording.loadAll("ready").get(0);
        // Starts unwatched, then the saved 1234 s comes back on a fresh load.
        assertEquals(0, nature.getPlaybackPosition());
        nature.setPlaybackPosition(1234);
        nature.SyncPlaybackPosition();
        assertEquals(1234, find(ScheduledRecording.loadAll("ready"), "Nature Hour").getPlaybackPosition());
    }

    @Test
    public void streamStatusWithoutATranscodeIsFinalWithTheServersMessage() {
        // A channel and a recording share the TranscodeSource status path.
        TranscodeSource[] sources = {Channel.loadAll().get(0), ScheduledRecording.loadAll("ready").get(0)};
        for (TranscodeSource source : sources) {
            TranscodeStatus status = source.GetStreamStatus();
            assertTrue(status.getFinal());
            assertEquals("No transcode has been initiated", status.getStatus());
            assertEquals(0, status.getPercentage());
        }
    }

    @Test
    public void aLeaseRenewalFailsWhenTheServerIsGone() {
        Channel channel = Channel.loadAll().get(0);
        assertTrue(channel.RenewLease());
        // Port 1 has no server: the failed connect drops the session, so the lease renewal that
        // worked before now fails.
        assertFalse(BackendHelper.getInstance().connect("127.0.0.1", 1, PIN));
        assertFalse(channel.RenewLease());
    }
}
