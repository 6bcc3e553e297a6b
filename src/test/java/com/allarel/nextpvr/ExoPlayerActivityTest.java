package com.allarel.nextpvr;

import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.net.CacheRequest;
import java.net.CacheResponse;
import java.net.ResponseCache;
import java.net.URI;
import java.net.URLConnection;
import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The player against the stand-ins: its player stand-in opens the stream's URL and runs its
 * position on the Robolectric clock, which only the test advances.
 */
@RunWith(RobolectricTestRunner.class)
public class ExoPlayerActivityTest extends TestSupport {
    /** The URLs of this test's server that the app and the player open over HTTP, in order. */
    private final List<String> opened = new CopyOnWriteArrayList<>();
    /** Those of them that the server has answered. */
    private final List<String> answered = new CopyOnWriteArrayList<>();
    private ActivityController<ExoPlayerActivity> controller;
    private long touchTime;

    @Before
    public void recordOpenedUrls() {
        ResponseCache.setDefault(new ResponseCache() {
            @Override
            public CacheResponse get(URI uri, String method, Map<String, List<String>> headers) {
                if (uri.getPort() == server.getPort()) {
                    opened.add(uri.toString());
                }
                return null;
            }

            @Override
            public CacheRequest put(URI uri, URLConnection connection) {
                if (uri.getPort() == server.getPort()) {
                    answered.add(uri.toString());
                }
                return null;
            }
        });
        touchTime = SystemClock.uptimeMillis();
    }

    /** Pauses, stops and destroys the player, which ends its threads. */
    @After
    public void closePlayer() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
        ResponseCache.setDefault(null);
    }

    private ExoPlayerActivity play(Object watchObject) {
        IntentHelper.addObjectForKey(watchObject, "WATCH_OBJECT");
        controller = Robolectric.buildActivity(ExoPlayerActivity.class).setup();
        return controller.get();
    }

    private boolean opened(String part) {
        return opened.stream().anyMatch(url -> url.contains(part));
    }

    /** How often the player has told the activity that it is ready. */
    private static long readyStates() {
        return ShadowLog.getLogsForTag("PlayerActivity").stream().filter(log -> log.msg.contains("STATE_READY")).count();
    }

    /** Whether the player last told the activity that it is ready and plays. */
    private static boolean playing() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("PlayerActivity");
        String last = logs.get(logs.size() - 1).msg;
        return last.contains("STATE_READY") && last.endsWith("playWhenReady: true");
    }

    /** A remote's key: a key-down, then a key-up; then what they posted runs. */
    private static void press(ExoPlayerActivity player, int keyCode) {
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(ExoPlayerActivity player, int id) {
        return ((TextView) player.findViewById(id)).getText().toString();
    }

    /** A finger from fromX to toX in 60 ms: a tap where they are equal, else a fling. */
    private void touch(View view, float fromX, float toX) {
        touchTime += 1000;
        view.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime, MotionEvent.ACTION_DOWN, fromX, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime + 30, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 300, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(touchTime, touchTime + 60, MotionEvent.ACTION_UP, toX, 300, 0));
    }

    @Test
    public void aLiveChannelPlaysTheServerTranscode() {
        connect();
        Channel channel = Channel.loadAll().get(0);
        ExoPlayerActivity player = play(channel);
        assertEquals("2 - Harbour One", text(player, R.id.textViewTitle));
        assertEquals("Starting channel transcode...", text(player, R.id.textViewStatus));
        await("the transcode's progress", () -> text(player, R.id.textViewStatus).startsWith("Transcoding "));
        await("the player ready", () -> readyStates() == 1);
        assertEquals(View.INVISIBLE, player.findViewById(R.id.textViewStatus).getVisibility());
        assertTrue(opened("method=channel.transcode.initiate&format=json&channel_id=1&"));
        assertTrue(opened.contains(channel.GetStreamURL()));
        await("the lease renewed", () -> opened("method=channel.transcode.lease"));

        // A swipe to the left does not seek live TV: it plays on
        touch(player.findViewById(R.id.controls_parent_layout), 300, 50);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.INVISIBLE, player.findViewById(R.id.textViewStatus).getVisibility());
        assertTrue(playing());
    }

    @Test
    @Config(qualifiers = "+notouch-dpad")
    public void onATvBoxLiveTvPausesOnAnArrowAndPlaysOnPlayPause() {
        connect();
        ExoPlayerActivity player = play(Channel.loadAll().get(0));
        await("the player ready", () -> readyStates() == 1);
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertFalse(playing());
        assertEquals(View.VISIBLE, player.findViewById(R.id.controls_layout).getVisibility());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(playing());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.textViewStatus).getVisibility());
    }

    @Test
    public void directPlayOpensTheMpegTsStream() {
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", 0).edit().putBoolean("directplay", true).commit();
        connect();
        Channel channel = Channel.loadAll().get(1);
        ExoPlayerActivity player = play(channel);
        await("the player ready", () -> readyStates() == 1);
        assertTrue(opened.contains(channel.GetDirectPlayURL()));
        assertFalse(opened("transcode.initiate"));
        assertEquals(View.INVISIBLE, player.findViewById(R.id.textViewStatus).getVisibility());
    }

    @Test
    public void aRecordingResumesSeeksOnASwipeAndSavesItsPosition() {
        connect();
        ScheduledRecording recording = ScheduledRecording.loadAll("ready").get(1);
        assertEquals("Harbour Lives", recording.getName());
        IntentHelper.addObjectForKey(754, "WATCH_FROM");
        ExoPlayerActivity player = play(recording);
        assertEquals("Seeking...", text(player, R.id.textViewStatus));
        await("the player ready", () -> readyStates() == 1);
        assertTrue(opened("method=recording.transcode.initiate&format=json&recording_id=" + recording.getId() + "&seek=754&"));
        assertTrue(opened.contains(recording.GetStreamURL()));
        assertEquals("01:00:00", text(player, R.id.textViewDuration));
        await("the position shown", () -> text(player, R.id.textViewPosition).equals("00:12:34"));

        // A tap hides or shows the controls, a swipe to the left goes on 30 s
        View controls = player.findViewById(R.id.controls_layout);
        int shown = controls.getVisibility();
        touch(player.findViewById(R.id.controls_parent_layout), 300, 300);
        assertNotEquals(shown, controls.getVisibility());
        touch(player.findViewById(R.id.controls_parent_layout), 300, 300);
        assertEquals(shown, controls.getVisibility());
        touch(player.findViewById(R.id.controls_parent_layout), 300, 50);
        assertEquals("Seeking...", text(player, R.id.textViewStatus));
        await("the stream reopened", () -> readyStates() == 2);
        assertTrue(opened("&recording_id=" + recording.getId() + "&seek=784&"));

        // 6 s played, then pause: the clock runs on, the position does not
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        await("the position shown", () -> text(player, R.id.textViewPosition).equals("00:13:10"));
        ImageButton playPause = player.findViewById(R.id.playPauseImageButton);
        playPause.performClick();
        assertEquals(R.drawable.exo_controls_play, shadowOf(playPause.getDrawable()).getCreatedFromResId());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));

        player.findViewById(R.id.stopImageButton).performClick();
        assertTrue(player.isFinishing());
        await("the position saved", () -> ScheduledRecording.loadAll("ready").get(1).getPlaybackPosition() == 790);
        controller.pause().stop().destroy();
        // The stop button's and the pause's stops end this transcode before the next one starts
        await("both stops", () -> answered.stream().filter(url -> url.contains("method=recording.transcode.stop")).count() == 2);

        // Played to its end (a last 6 s), the recording closes the screen
        IntentHelper.addObjectForKey(3594, "WATCH_FROM");
        ExoPlayerActivity ending = play(recording);
        await("the player ready", () -> playing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertFalse(ending.isFinishing());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ending.isFinishing());
    }

    @Test
    public void leavingWithBackOrHomeSavesThePositionToo() throws Exception {
        connect();
        ScheduledRecording recording = ScheduledRecording.loadAll("ready").get(0);
        play(recording);
        await("the player ready", () -> readyStates() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        // Android stops a left activity only once the screen behind it shows
        Thread.sleep(500);
        controller.stop().destroy();
        controller = null;
        await("the position saved", () -> ScheduledRecording.loadAll("ready").get(0).getPlaybackPosition() == 5);
    }

    @Test
    @Config(qualifiers = "+notouch-dpad")
    public void onATvBoxDpadRightAndCentreSeek() {
        connect();
        ScheduledRecording recording = ScheduledRecording.loadAll("ready").get(0);
        assertEquals(3600, recording.getDurationSeconds());
        ExoPlayerActivity player = play(recording);
        await("the player ready", () -> readyStates() == 1);

        // 10 s on: 10 / 3600 of the bar's 1000 steps, truncated to 2 (7 s)
        SeekBar bar = player.findViewById(R.id.seekBarTimeline);
        assertTrue(bar.requestFocus());
        press(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        assertEquals(2, bar.getProgress());
        assertEquals("00:00:07", text(player, R.id.textViewPosition));
        assertEquals(View.VISIBLE, player.findViewById(R.id.controls_layout).getVisibility());

        press(player, KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("Seeking...", text(player, R.id.textViewStatus));
        await("the stream reopened at 7 s", () -> opened("&recording_id=" + recording.getId() + "&seek=7&"));
        await("the transcode done", () -> player.findViewById(R.id.textViewStatus).getVisibility() == View.INVISIBLE);

        // Fast-forward goes on 60 s at once: from the bar at 7 s (1 of 1000), 16 more steps, 17 of
        // 1000 (61 s); then play/pause pauses
        await("the bar at 7 s", () -> bar.getProgress() == 1);
        press(player, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        await("the stream reopened at 61 s", () -> opened("&recording_id=" + recording.getId() + "&seek=61&") && playing());
        press(player, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(playing());
        assertEquals(View.INVISIBLE, player.findViewById(R.id.textViewStatus).getVisibility());
        // A key-up alone, as when its key-down moved the focus onto the bar, steps back 10 s
        int progress = bar.getProgress();
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(progress - 3, bar.getProgress());
    }
}
