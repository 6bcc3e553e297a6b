/*
 * Full-screen ExoPlayer activity that plays a scheduled recording or a live channel, taken from
 * IntentHelper under "WATCH_OBJECT". In direct-play mode it streams the source's direct-play URL
 * through an extractor media source. Otherwise it asks the source to start a server-side
 * transcode, polls its status on a worker thread, and then plays the resulting HLS URL. Every user
 * seek computes a new playbackOffset in seconds and calls startPlayback again, so the absolute
 * position is the player position plus that offset. A once-per-second monitor loop on a worker
 * thread renews channel leases, hides the overlay controls and moves the recording timeline,
 * sharing fields such as stopping, tracking, paused and controlHideTime with UI-thread handlers.
 */
package com.allarel.nextpvr;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.constraint.ConstraintLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.decoder.DecoderCounters;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.extractor.ts.DefaultTsPayloadReaderFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoRendererEventListener;
import com.allarel.nextpvr.Utility.DeviceType;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Date;
import java.util.Timer;

/** An activity that plays media using {@link SimpleExoPlayer}. */
public class ExoPlayerActivity extends AppCompatActivity {

    /**
     * Log tag for player state changes and playback errors written by ComponentListener.
     */
    private static final String TAG = "PlayerActivity";
    private static final boolean AUTO_HIDE = true;
    private static final int AUTO_HIDE_DELAY_MILLIS = 3000;
    /**
     * Shared by every instance of the activity; it feeds the adaptive track selection built in
     * initializePlayer.
     */
    private static final DefaultBandwidthMeter BANDWIDTH_METER = new DefaultBandwidthMeter();

    /**
     * View that renders the video; initializePlayer attaches each new player to it, and
     * hideSystemUi sets the immersive flags on it.
     */
    private SimpleExoPlayerView playerView;

    private ProgressDialog progressDialog;
    private SimpleExoPlayer player;
    /**
     * The item being played, set to the recording or the channel in onCreate; startPlayback does
     * nothing while this is null.
     */
    private TranscodeSource source;
    /**
     * At most one of channel and recording is set by onCreate, and many branches test them to
     * choose between live and recorded behaviour; onPause's stop thread sets channel back to null.
     */
    private Channel channel;
    private ScheduledRecording recording;
    /**
     * Saved from the player in releasePlayer and applied again when initializePlayer creates the
     * next player.
     */
    private boolean playWhenReady = true;
    /**
     * The user's own pause state, toggled by the play/pause button and the remote; a seek that
     * restarts playback through the remote clears it.
     */
    private boolean paused = false;
    /**
     * releasePlayer saves currentWindow and playbackPosition, and initializePlayer passes them to
     * seekTo; playbackPosition holds the absolute position in whole seconds, which is also written
     * to the recording.
     */
    private int currentWindow;
    private long playbackPosition;
    private SeekBar seekBarTimeline;
    private TextView textViewStatus;
    private TextView textViewTitle;
    private TextView textViewDescription;
    private TextView textViewDuration;
    private TextView textViewPosition;
    private ImageButton playPauseImageButton;
    private ImageButton stopImageButton;
    private ImageView posterArtworkImageView;
    private final Timer timer = new Timer();
    /**
     * True while the user is choosing a position on the timeline; the monitor loop then leaves the
     * bar and the position label alone, and onProgressChanged shows the chosen time instead.
     */
    private boolean tracking = false;
    /**
     * Seconds from the start of the item at which the current stream begins; it is sent to
     * InitStream or as the direct-play seek parameter, and added to the player position to get the
     * absolute position.
     */
    private int playbackOffset = 0;
    private String title = "";
    /**
     * Ends the monitor loop when true; onPause sets it, and both the transcode thread and
     * onStartTrackingTouch reset it to false.
     */
    private boolean stopping = false;
    private ConstraintLayout controlsParentLayout = null;
    /**
     * Deadline after which the monitor loop hides the overlay controls; null means nothing is
     * pending. Handlers normally set it to now plus 5000 ms, or to now plus 125000 ms while the
     * remote is seeking.
     */
    private Date controlHideTime = null;
    private boolean directPlay = false;
    /**
     * Set when DeviceType reports an Android box; it enables the remote-control handling in
     * onKeyUp and on the seek bar.
     */
    private boolean androidTVMode = false;
    /**
     * Once set it is never cleared, so only the first monitorPlayback call loops; later calls
     * return after their initial sleep.
     */
    private boolean playbackThreadStarted = false;
    /**
     * Time of the first ACTION_DOWN of the current D-pad left/right press on the seek bar, or null
     * between presses; it chooses the seek step size.
     */
    private Date keyDownTime = null;

    /**
     * One listener instance is reused for every player this activity creates, so it can be removed
     * again in releasePlayer.
     */
    private ComponentListener componentListener;

    /**
     * Acts only below KitKat: it applies the plain hide flags, which the system clears on the next
     * touch, and hides the action bar. On KitKat and later it does nothing, and hideSystemUi's
     * immersive flags are used instead.
     */
    private void hideNavigation() {
        // Hide the nav bar and title bar
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            Log.d("PLAYER", "Hiding");
            View decorView = getWindow().getDecorView();
            // Hide both the navigation bar and the status bar.
            int uiOptions = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN;
            decorView.setSystemUiVisibility(uiOptions);

            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
        }
    }

    /**
     * Remote-control handling for TV mode, run on key release. Left/right pauses and arms timeline
     * tracking for recordings, and center/play-pause either applies the chosen position or toggles
     * playback; both make the overlay visible.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (androidTVMode && player != null) {
            // The remote has been pressed - show the controls (if not hidden)
            controlsParentLayout = findViewById(R.id.controls_parent_layout);

            boolean showControls = false;

            // Left / right start seeking, center / play-pause toggles playback
            if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                // The first left or right press pauses and, for a recording, switches to tracking,
                // so the monitor loop stops moving the bar. Live TV has no point to seek to.
                if (!paused) {
                    // pause playback and control seeking manually
                    player.setPlayWhenReady(false);
                    paused = true;
                }

                // Only recordings track a chosen position; for a live channel the left/right keys
                // just pause.
                tracking = recording != null;
                showControls = true;
            } else if (event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || event.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
                if (tracking) {
                    tracking = false;
                    // The seek bar runs from 0 to 1000, so each step is a thousandth of the
                    // duration. For example, a 3600 s recording at progress 250 gives 3.6 * 250 =
                    // 900 s.
                    double seconds = (recording.getDurationSeconds() / 1000.0) * seekBarTimeline.getProgress();
                    playbackOffset = (int) seconds;
                    paused = false;
                    // The new position is reached by restarting the stream at playbackOffset, not
                    // by seeking inside the current player.
                    startPlayback();
                } else {
                    if (paused) {
                        paused = false;
                        player.setPlayWhenReady(true);
                    } else {
                        paused = true;
                        player.setPlayWhenReady(false);
                    }
                }

                showControls = true;
            }

            if (showControls) {
                findViewById(R.id.controls_layout).setVisibility(View.VISIBLE);
                controlsParentLayout.setVisibility(View.VISIBLE);
                posterArtworkImageView.setVisibility(View.VISIBLE);
                playPauseImageButton.setVisibility(View.VISIBLE);
                Date date = new Date();
                // Controls normally stay up for 5 seconds after a key press.
                controlHideTime = new Date(date.getTime() + 5000);

                if (tracking) {
                    // While a position is being chosen the deadline is pushed out to 125 seconds,
                    // so the bar does not vanish mid-seek.
                    controlHideTime = new Date(date.getTime() + 125000);
                }

                // The timeline and time labels are only shown for recordings, matching onCreate,
                // which hides them for channels.
                if (recording != null) {
                    textViewDuration.setVisibility(View.VISIBLE);
                    textViewPosition.setVisibility(View.VISIBLE);
                    seekBarTimeline.setVisibility(View.VISIBLE);
                }
            }
        }
        // The event is always passed on to the superclass, so the activity never consumes it here.
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Sets up the window, reads the direct-play preference, wires every touch, key and seek-bar
     * handler, fills the title, description and artwork from the watch object, and starts playback
     * when that object is a recording or a channel.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the display awake for the whole time the activity is shown.
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        setContentView(R.layout.activity_exo_player);

        // Load shared preferences
        SharedPreferences pref = getSharedPreferences("settings", MODE_PRIVATE);
        directPlay = pref.getBoolean("directplay", false);

        if (DeviceType.isAndroidBox(this)) {
            androidTVMode = true;
        }

        // Observe the visibility changes to restore the fullscreen mode
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            getWindow().getDecorView().setOnSystemUiVisibilityChangeListener
                    (new View.OnSystemUiVisibilityChangeListener() {
                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            Log.d("PLAYER", "Visibility: " + visibility);

                            // SYSTEM_UI_FLAG_VISIBLE is zero, so this matches only when no hide
                            // flag remains set.
                            if (visibility == View.SYSTEM_UI_FLAG_VISIBLE) {
                                // Tap to show the user interface.
                                findViewById(R.id.controls_layout).setVisibility(View.VISIBLE);
                                posterArtworkImageView.setVisibility(View.VISIBLE);
                                playPauseImageButton.setVisibility(View.VISIBLE);
                                Date date = new Date();
                                controlHideTime = new Date(date.getTime() + 5000);
                            }
                        }
                    });
        }

        playPauseImageButton = findViewById(R.id.playPauseImageButton);
        // Toggles the pause state and swaps the icon to match; it does nothing until a player
        // exists.
        playPauseImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (player != null) {
                    if (paused) {
                        paused = false;
                        playPauseImageButton.setImageResource(R.drawable.exo_controls_pause);
                        player.setPlayWhenReady(true);
                    } else {
                        paused = true;
                        playPauseImageButton.setImageResource(R.drawable.exo_controls_play);
                        player.setPlayWhenReady(false);
                    }
                }
            }
        });

        stopImageButton = findViewById(R.id.stopImageButton);
        stopImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // releasePlayer runs first so the recording position is saved and the stream is
                // stopped before the activity closes.
                releasePlayer();
                finish();
            }
        });

        controlsParentLayout = findViewById(R.id.controls_parent_layout);
        // Swipes on the overlay jump 30 seconds by restarting the stream at a new offset, and a
        // tap toggles the overlay; each gesture also resets the 5-second hide deadline.
        controlsParentLayout.setOnTouchListener(new OnSwipeTouchListener(this) {
            @Override
            public void onSwipeLeft() {
                if (player != null && recording != null) {
                    // The current player is stopped before startPlayback prepares the new stream.
                    player.stop();

                    // Calculate limits
                    double currentPositionSeconds = player.getContentPosition() / 1000.0;
                    // The position is truncated to whole seconds. For example, at 125.4 s into a
                    // stream that began at offset 600, the new offset is 725 + 30 = 755 s.
                    long newOffset = (long) (currentPositionSeconds + playbackOffset) + 30;

                    // This keeps the jump at least 10 s before the end; on a 760 s recording the
                    // 755 s example becomes 750 s.
                    if (newOffset > (recording.getDurationSeconds() - 10)) {
                        newOffset = recording.getDurationSeconds() - 10;
                    }

                    playbackOffset = (int) newOffset;
                    startPlayback();
                }

                Date date = new Date();
                controlHideTime = new Date(date.getTime() + 5000);
            }

            @Override
            public void onSwipeRight() {
                // Unlike the forward swipe, this also runs for live channels, because it does not
                // check recording.
                if (player != null) {
                    player.stop();

                    // Calculate limits
                    double currentPositionSeconds = player.getContentPosition() / 1000.0;
                    long newOffset = (long) (currentPositionSeconds + playbackOffset);
                    // For example, 12 s into a stream started at offset 0 gives -18, which is
                    // clamped to 0 below.
                    newOffset -= 30;

                    if (newOffset < 0) {
                        newOffset = 0;
                    }

                    playbackOffset = (int) newOffset;
                    startPlayback();
                }

                Date date = new Date();
                controlHideTime = new Date(date.getTime() + 5000);
            }

            @Override
            public void onTap() {
                // Reapplies the hide flags before toggling, because below KitKat the tap itself
                // may have brought the system bars back.
                hideNavigation();

                ConstraintLayout controlsLayout = findViewById(R.id.controls_layout);
                int visibility = controlsLayout.getVisibility();

                if (visibility == View.VISIBLE) {
                    // Hiding here leaves controlHideTime as it is, so the monitor loop may run its
                    // hide step again later.
                    controlsLayout.setVisibility(View.INVISIBLE);
                    posterArtworkImageView.setVisibility(View.INVISIBLE);
                    playPauseImageButton.setVisibility(View.INVISIBLE);
                } else {
                    controlsLayout.setVisibility(View.VISIBLE);
                    posterArtworkImageView.setVisibility(View.VISIBLE);
                    playPauseImageButton.setVisibility(View.VISIBLE);
                    Date date = new Date();
                    controlHideTime = new Date(date.getTime() + 5000);
                }
            }
        });

        posterArtworkImageView = findViewById(R.id.imageViewPoster);

        textViewStatus = findViewById(R.id.textViewStatus);
        textViewTitle = findViewById(R.id.textViewTitle);
        textViewDescription = findViewById(R.id.textViewDescription);
        textViewDuration = findViewById(R.id.textViewDuration);
        textViewDuration.setText("00:00:00");
        textViewPosition = findViewById(R.id.textViewPosition);
        textViewPosition.setText("00:00:00");
        seekBarTimeline = findViewById(R.id.seekBarTimeline);
        // Progress is in thousandths of the recording duration, and every conversion in this class
        // uses 1000 as the scale.
        seekBarTimeline.setMax(1000);

        // In TV mode the focused seek bar receives the remote keys first. Fast-forward and rewind
        // jump and restart at once, while left/right only move the bar until center or play-pause
        // confirms.
        if (androidTVMode) {
            seekBarTimeline.setOnKeyListener(new View.OnKeyListener() {
                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    // Only the key release acts; the press itself falls through and is not
                    // consumed.
                    if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD || keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                        if (player != null) {
                            if (event.getAction() == KeyEvent.ACTION_UP) {
                                // Pause playback and control seeking manually
                                tracking = true;
                                player.setPlayWhenReady(false);
                                double durationInSeconds = recording.getDurationSeconds();
                                // For example, a 3600 s recording gives about 0.278 progress per
                                // second, so a 60 s jump is about 16.7 steps.
                                double progressPerSecond = 1000 / durationInSeconds;
                                int progress = seekBarTimeline.getProgress();
                                if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
                                    // The compound assignment truncates back to int, so progress
                                    // 250 becomes 266 in the 3600 s example; setProgress also
                                    // keeps the value within 0 to 1000.
                                    progress += (60 * progressPerSecond);
                                } else if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
                                    progress -= (60 * progressPerSecond);

                                    if (progress < 0) {
                                        progress = 0;
                                    }
                                }
                                seekBarTimeline.setProgress(progress);
                                onKeyUp(keyCode, event);
                                // The bar position is converted back to seconds; in the example,
                                // 3600 / 1000 * 266 is about 957 s.
                                playbackOffset = (int) (durationInSeconds / 1000 * seekBarTimeline.getProgress());
                                tracking = false;
                                paused = false;
                                // Tracking and pause are cleared before the restart, so the
                                // monitor loop resumes moving the bar once the new stream plays.
                                startPlayback();
                                keyDownTime = null;
                            }
                            // Returning false leaves the key unconsumed, so the seek bar and the
                            // activity still see it.
                            return false;
                        }
                    } else if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) && player != null) {
                        if (event.getAction() == KeyEvent.ACTION_UP) {
                            Log.d("key","ACTION_UP");
                            // Pause playback and control seeking manually
                            tracking = true;
                            // The player is paused, but the stream keeps its place until the
                            // position is confirmed through onKeyUp.
                            player.setPlayWhenReady(false);
                            double durationInSeconds = recording.getDurationSeconds();
                            double progressPerSecond = 1000 / durationInSeconds;
                            int progress = seekBarTimeline.getProgress();

                            // This is the time since the first ACTION_DOWN of this press. Key
                            // repeats do not reset it, because keyDownTime is only set when it is
                            // null. A key-up whose key-down moved the focus here counts as a tap.
                            int totalMillis = keyDownTime == null ? 0 : (int) (new Date().getTime() - keyDownTime.getTime());

                            // Step size in seconds: a quick tap moves 10 s, and a press held
                            // longer than 600 ms moves 60 s.
                            int increment = 10;

                            if (totalMillis > 600) {
                                // Fast seek
                                increment = 60;
                            }

                            if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
                                // On a 3600 s recording a 10 s step is about 2.78 steps of
                                // progress, which truncates to 2.
                                progress += (increment * progressPerSecond);
                            } else if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                                progress -= (increment * progressPerSecond);

                                if (progress < 0) {
                                    progress = 0;
                                }
                            }

                            seekBarTimeline.setProgress(progress);
                            // Handing the event to onKeyUp pauses if needed, sets tracking for
                            // recordings and shows the controls with the 125-second deadline. The
                            // new position is applied only when center or play-pause is pressed.
                            onKeyUp(keyCode, event);
                            // Cleared so that the next press starts its own hold timing.
                            keyDownTime = null;
                        } else if (event.getAction() == KeyEvent.ACTION_DOWN) {
                            Log.d("key", "ACTION_DOWN");
                            if (keyDownTime == null) {
                                keyDownTime = new Date();
                            }
                        }
                        return true;
                    }

                    return false;
                }
            });
        }

        // Touch dragging on the timeline: the stream is stopped when the drag starts, the label
        // follows the thumb, and playback restarts at the chosen offset when the finger lifts.
        seekBarTimeline.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                tracking = false;

                int recordingDurationSeconds = recording.getDurationSeconds();
                // For example, progress 500 on a 5400 s recording gives 5.4 * 500 = 2700 s.
                double seconds = (recordingDurationSeconds / 1000.0) * seekBarTimeline.getProgress();
                playbackOffset = (int) seconds;

                startPlayback();

                Date date = new Date();
                controlHideTime = new Date(date.getTime() + 5000);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                tracking = true;
                // Clearing stopping here lets the monitor loop keep running through the restart
                // that follows.
                stopping = false;

                if (player != null) {
                    player.stop();
                }
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The monitor loop only calls setProgress while tracking is false, so its own
                // updates pass through here without touching the deadline or the label.
                if (tracking) {
                    Date date = new Date();
                    controlHideTime = new Date(date.getTime() + 5000);

                    // Display the new time
                    int recordingDurationSeconds = recording.getDurationSeconds();
                    int offset = (int) (recordingDurationSeconds / 1000.0 * seekBarTimeline.getProgress());
                    // The offset is split into hours, minutes and seconds; for example, 3725 s is
                    // shown as 01:02:05.
                    int hours = offset / (60 * 60);
                    int mins = (offset / 60) % 60;
                    int secs = offset % 60;
                    String formattedTime = String.format("%02d:%02d:%02d", hours, mins, secs);
                    textViewPosition.setText(formattedTime);
                }
            }
        });

        componentListener = new ComponentListener();
        playerView = findViewById(R.id.video_view);
        // Up to and including KitKat, a tap on the video reapplies the immersive flags through
        // hideSystemUi.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            playerView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    hideSystemUi();
                }
            });
        }

        // Set up the user interface
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);

        // The object to play is handed over through IntentHelper and not through intent extras;
        // anything other than a recording or a channel leaves source null, and nothing plays.
        Object watchObject = IntentHelper.getObjectForKey("WATCH_OBJECT");
        if (watchObject instanceof ScheduledRecording) {
            recording = (ScheduledRecording)watchObject;
            source = recording;
            this.title = recording.getName();

            // An optional start offset for recordings in whole seconds, used directly as
            // playbackOffset.
            Object watchPosition = IntentHelper.getObjectForKey("WATCH_FROM");
            if (watchPosition != null && watchPosition instanceof Integer) {
                this.playbackOffset = (Integer)watchPosition;
            }

            textViewTitle.setText(title);
            textViewDescription.setText(recording.getDescription());

            Glide.with(posterArtworkImageView.getContext())
                    .load(recording.getPosterArtworkURL())
                    .into(posterArtworkImageView);
        } else if (watchObject instanceof Channel) {
            channel = (Channel) watchObject;
            source = channel;
            // For example, channel 7 named News with a current event Evening gives the title "7 -
            // News: Evening".
            title = channel.getNumber() + " - " + channel.getName();

            if (channel.getCurrentEvent() != null && channel.getCurrentEvent().getTitle() != null) {
                title += ": " + channel.getCurrentEvent().getTitle();
                textViewTitle.setText(title);
                textViewDescription.setText(channel.getCurrentEvent().getDescription());
            } else {
                textViewTitle.setText(title);
                textViewDescription.setText("");
            }

            // Live channels have no known duration, so the timeline and time labels are hidden.
            textViewDuration.setVisibility(View.INVISIBLE);
            textViewPosition.setVisibility(View.INVISIBLE);
            seekBarTimeline.setVisibility(View.INVISIBLE);

            Glide.with(posterArtworkImageView.getContext())
                    .load(channel.getIconURL())
                    .into(posterArtworkImageView);
        }

        if (source != null) {
            startPlayback();
        }
    }

    /**
     * Starts or restarts the stream at playbackOffset. It runs from onCreate and after every seek,
     * and either prepares the direct-play URL at once or waits on a worker thread for the
     * transcode to finish before preparing the HLS stream.
     */
    public void startPlayback() {
        if (source != null) {
            String status;
            if (channel != null) {
                status = "Starting channel transcode...";

                if (directPlay) {
                    status = "Requesting channel stream...";
                }
            } else if (recording != null) {
                status = "Starting transcode...";

                if (directPlay) {
                    status = "Requesting stream...";
                }
            } else {
                status = "Starting channel transcode...";
            }

            // A non-zero offset means a seek or a resume, so a generic "Seeking..." replaces the
            // source-specific message.
            if (playbackOffset == 0) {
                textViewStatus.setText(status);
            } else {
                textViewStatus.setText("Seeking...");
            }
            textViewStatus.setVisibility(View.VISIBLE);

            if (directPlay) {
                // Stream directly with ExoPlayer
                initializePlayer();

                if (playbackOffset != 0) {
                    // Seek the stream before preparing the player
                    final String seekURL = source.GetDirectPlayURL() + "&seek=" + (playbackOffset * 1000);

                    // Requesting the seek URL and reading one byte sends the seek to the server.
                    // Failures are ignored, and nothing waits for this thread, so it runs
                    // alongside the prepare below.
                    new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                URL url = new URL(seekURL);
                                HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                                try {
                                    InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                                    in.read();
                                } finally {
                                    urlConnection.disconnect();
                                }
                            } catch (Exception e) {
                                // Ignore
                            }
                        }
                    }).start();
                }

                DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();

                // Produces DataSource instances through which media data is loaded.
                DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                        Util.getUserAgent(this, "NextPVR"), bandwidthMeter);

                DefaultExtractorsFactory extractorFactory = new DefaultExtractorsFactory();
                // This lets the transport-stream extractor treat keyframes that are not IDR frames
                // as places where playback may begin.
                extractorFactory.setTsExtractorFlags(DefaultTsPayloadReaderFactory.FLAG_ALLOW_NON_IDR_KEYFRAMES);

                // This is the MediaSource representing the media to be played.
                MediaSource dataSource = new ExtractorMediaSource.Factory(dataSourceFactory).setExtractorsFactory(extractorFactory).createMediaSource(Uri.parse(source.GetDirectPlayURL()));

                // Prepare the player with the source.
                player.addListener(componentListener);
                // resetPosition is true, so the player's position starts at zero for each new
                // stream and playbackOffset supplies the absolute part.
                player.prepare(dataSource, true, false);
                player.setPlayWhenReady(true);

                // The status text is hidden at once, because prepare only starts loading
                // asynchronously.
                textViewStatus.setVisibility(View.INVISIBLE);
                textViewStatus.setText("");

                // Start monitoring playback
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try  {
                            Date date = new Date();
                            controlHideTime = new Date(date.getTime() + 5000);

                            // Call the monitorPlayback method
                            monitorPlayback();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            } else {
                // The stream requires a transcode
                // Start monitoring the status of the NextPVR transcode
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Reset so that a monitor loop started by this thread is not ended by
                            // an earlier stop.
                            stopping = false;

                            // The server begins producing the stream at the requested offset in
                            // seconds, and the first status poll waits half a second.
                            source.InitStream(playbackOffset);
                            // Wait for 0.5 sec before starting
                            Thread.sleep(500);

                            // Monitor the initialized stream
                            TranscodeStatus status = source.GetStreamStatus();
                            // Polls every 200 ms until the server reports a final state. Each poll
                            // posts the message to the UI and pushes the hide deadline forward, so
                            // the overlay stays up while waiting.
                            while (!status.getFinal()) {
                                final String statusMessage = status.getStatus();

                                // Run on the UI thread so we can change the UI
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewStatus.setText(statusMessage);
                                    }
                                });

                                Thread.sleep(200);
                                status = source.GetStreamStatus();

                                Date date = new Date();
                                controlHideTime = new Date(date.getTime() + 5000);
                            }

                            // Take down the status
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    textViewStatus.setVisibility(View.INVISIBLE);
                                }
                            });

                            // A final status at 100 percent means the stream is ready; any other
                            // final status is treated as an error.
                            if (status.getPercentage() == 100) {
                                // Successfully transcoded, play the files
                                // Run on the UI thread so we can change the UI
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Player calls are posted to the UI thread, the thread on
                                        // which initializePlayer created the player.
                                        MediaSource videoSource = buildMediaSource(Uri.parse(source.GetStreamURL()));

                                        // Prepare the player with the source.
                                        player.prepare(videoSource, true, false);

                                        // Only TV mode starts playing here; elsewhere the
                                        // playWhenReady that initializePlayer restored decides.
                                        if (androidTVMode) {
                                            player.setPlayWhenReady(true);
                                        }
                                    }
                                });

                                // Call the monitorPlayback method
                                monitorPlayback();
                            } else {
                                // The status is fetched again so that the message shown is the
                                // server's latest.
                                final TranscodeStatus finalStatus = source.GetStreamStatus();

                                // Display the error to the user
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        textViewStatus.setText(finalStatus.getStatus());
                                        textViewStatus.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        }
    }

    /**
     * Sleeps half a second and then, on the first call only, loops once per second until stopping
     * is set. Each pass renews a channel lease and posts a UI update that hides expired controls
     * and refreshes the recording's duration, position and timeline. It blocks its caller, so
     * callers run it on worker threads.
     */
    public void monitorPlayback() throws InterruptedException {
        Thread.sleep(500);

        if (!playbackThreadStarted) {
            // Mark the playback thread as started, prevents starting multiple threads
            playbackThreadStarted = true;

            // Allow the monitoring loop to run while not stopping
            while (!stopping) {
                if (channel != null) {
                    // Live channels renew their lease every second while the loop runs.
                    channel.RenewLease();
                }

                Thread.sleep(1000);

                // Run on the UI thread so we can change the UI
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Date date = new Date();

                        if (controlHideTime != null) {
                            // Runs once per deadline, because the deadline is cleared after
                            // hiding.
                            if (controlHideTime.before(date)) {
                                findViewById(R.id.controls_layout).setVisibility(View.INVISIBLE);
                                posterArtworkImageView.setVisibility(View.INVISIBLE);
                                playPauseImageButton.setVisibility(View.INVISIBLE);
                                controlHideTime = null;
                                hideNavigation();
                            }
                        }

                        if (recording != null && player != null) {
                            if (!stopping) {
                                // Update the duration
                                int offset = recording.getDurationSeconds();
                                int hours = offset / (60 * 60);
                                int mins = (offset / 60) % 60;
                                int secs = offset % 60;
                                String formattedTime = String.format("%02d:%02d:%02d", hours, mins, secs);
                                textViewDuration.setText(formattedTime);

                                offset = (int) (player.getContentPosition() / 1000);

                                // Absolute position is the player's whole seconds plus the
                                // stream's start offset; 65 s into a stream started at 900 gives
                                // 965 s, shown as 00:16:05.
                                offset += playbackOffset;
                                hours = offset / (60 * 60);
                                mins = (offset / 60) % 60;
                                secs = offset % 60;
                                formattedTime = String.format("%02d:%02d:%02d", hours, mins, secs);

                                if (!tracking) {
                                    // In the same example on a 3600 s recording, 1000 / 3600 * 965
                                    // gives progress 268.
                                    int x = (int) (1000 / (double) recording.getDurationSeconds() * offset);
                                    seekBarTimeline.setProgress(x);
                                    textViewPosition.setText(formattedTime);
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            initializePlayer();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            hideSystemUi();
        }
        // This also recreates the player on later API levels if none exists at this point.
        if (Util.SDK_INT <= Build.VERSION_CODES.M || player == null) {
            initializePlayer();
        }

        // Below KitKat the action bar is hidden and the controls are shown for 5 seconds when the
        // activity resumes.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            ActionBar actionBar = getSupportActionBar();
            if (actionBar != null) {
                actionBar.hide();
            }
            findViewById(R.id.controls_layout).setVisibility(View.VISIBLE);
            posterArtworkImageView.setVisibility(View.VISIBLE);
            playPauseImageButton.setVisibility(View.VISIBLE);
            Date date = new Date();
            controlHideTime = new Date(date.getTime() + 5000);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (Util.SDK_INT <= Build.VERSION_CODES.M) {
            releasePlayer();
        }

        stopping = true;

        // Stop the stream
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (channel != null) {
                        channel.StopStream();
                        channel = null;
                    }
                    if (recording != null) {
                        recording.StopStream();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }).start();

        finish();
    }

    @Override
    public void onStop() {
        super.onStop();
        if (Util.SDK_INT > Build.VERSION_CODES.M) {
            releasePlayer();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the timer so its thread does not outlive the activity.
        timer.cancel();
    }

    @SuppressLint("InlinedApi")
    private void hideSystemUi() {
        playerView.setSystemUiVisibility(
                View.SYSTEM_UI_FLAG_LOW_PROFILE
                        | View.SYSTEM_UI_FLAG_FULLSCREEN
                        | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
    }

    /**
     * Creates the player only when none exists. It uses adaptive track selection on the shared
     * bandwidth meter, attaches the one listener for player, video and audio events, and restores
     * the play state, window and position that releasePlayer saved, which start as true, 0 and 0.
     */
    private void initializePlayer() {
        if (player == null) {
            TrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory(BANDWIDTH_METER);
            TrackSelector trackSelector =
                    new DefaultTrackSelector(videoTrackSelectionFactory);

            // Create the player
            DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(this);
            player = ExoPlayerFactory.newSimpleInstance(renderersFactory, trackSelector, new DefaultLoadControl());

            player.addListener(componentListener);
            player.setVideoDebugListener(componentListener);
            player.setAudioDebugListener(componentListener);
            playerView.setPlayer(player);
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindow, playbackPosition);
        }
    }

    /**
     * Saves state and releases the player when one exists. Outside direct play it first asks the
     * server to stop the stream on a background thread, and for recordings it stores the absolute
     * position and syncs it on an AsyncTask.
     */
    private void releasePlayer() {
        if (player != null) {
            // Stop the stream
            if (!directPlay) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        source.StopStream();
                    }
                }).start();
            }

            // For example, offset 900 s with the player at 65432 ms gives 965.432, stored as 965.
            playbackPosition = (int) (playbackOffset + (double) player.getCurrentPosition() / 1000);
            currentWindow = player.getCurrentWindowIndex();
            playWhenReady = player.getPlayWhenReady();
            player.removeListener(componentListener);
            player.release();
            // Cleared so that initializePlayer builds a new player next time and later calls here
            // do nothing.
            player = null;

            // Store the position on the recording
            if (recording != null) {
                recording.setPlaybackPosition((int) playbackPosition);
                // The task captures the recording reference as it is now; its result is ignored.
                final ScheduledRecording localRecording = recording;

                new AsyncTask<Void, Void, Boolean>() {
                    @Override
                    protected Boolean doInBackground(Void... params) {
                        localRecording.SyncPlaybackPosition();
                        return true;
                    }

                    @Override
                    protected void onPostExecute(final Boolean success) {

                    }
                }.execute();
            }
        }
    }

    /**
     * Builds an HLS media source for the transcoded stream URL. The no-argument Handler binds to
     * the calling thread's looper, which is the UI thread here because startPlayback calls this
     * from runOnUiThread.
     */
    private MediaSource buildMediaSource(Uri uri) {
        Handler mainHandler = new Handler();

        // Set up the data source factory for the HLS stream.
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                Util.getUserAgent(this, "Exo2"), bandwidthMeter);

        // HLS media source:
        return new HlsMediaSource(uri, dataSourceFactory, mainHandler,
                new AdaptiveMediaSourceEventListener() {
                    @Override
                    public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {
                    }

                    @Override
                    public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

                    }

                    @Override
                    public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

                    }

                    @Override
                    public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

                    }

                    @Override
                    public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

                    }

                    @Override
                    public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

                    }
                });
    }

    /**
     * One object receives player state, error, video and audio events for every player; only state
     * changes and errors are acted on.
     */
    private class ComponentListener implements ExoPlayer.EventListener, VideoRendererEventListener, AudioRendererEventListener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            String stateString;
            switch (playbackState) {
                case ExoPlayer.STATE_IDLE:
                    stateString = "ExoPlayer.STATE_IDLE      -";
                    break;
                case ExoPlayer.STATE_BUFFERING:
                    stateString = "ExoPlayer.STATE_BUFFERING -";
                    break;
                // Each time playback becomes ready, the duration label for a recording is
                // refreshed.
                case ExoPlayer.STATE_READY:
                    stateString = "ExoPlayer.STATE_READY     -";

                    // Update with the current length
                    if (recording != null) {
                        int offset = recording.getDurationSeconds();
                        int hours = offset / (60 * 60);
                        int mins = (offset / 60) % 60;
                        int secs = offset % 60;
                        String formattedTime = String.format("%02d:%02d:%02d", hours, mins, secs);
                        textViewDuration.setText(formattedTime);
                    }
                    break;
                case ExoPlayer.STATE_ENDED:
                    stateString = "ExoPlayer.STATE_ENDED     -";
                    // Reaching the end saves the position and stops the stream through
                    // releasePlayer, and then closes the activity.
                    releasePlayer();
                    finish();
                    break;
                default:
                    stateString = "UNKNOWN_STATE             -";
                    break;
            }
            Log.d(TAG, "changed state to " + stateString
                    + " playWhenReady: " + playWhenReady);
        }

        @Override
        public void onPlayerError(ExoPlaybackException e) {
            String errorString = null;
            // Each exception getter matches its error type, so the message comes from the right
            // cause; other types leave errorString null and nothing is logged.
            switch (e.type) {
                case ExoPlaybackException.TYPE_RENDERER:
                    errorString = "TYPE_RENDERER: " + e.getRendererException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_SOURCE:
                    errorString = "TYPE_SOURCE: " + e.getSourceException().getMessage();
                    break;
                case ExoPlaybackException.TYPE_UNEXPECTED:
                    errorString = "TYPE_UNEXPECTED: " + e.getUnexpectedException().getMessage();
                    break;
            }

            if (errorString != null) {
                // Errors are only logged; the status text on screen does not change.
                Log.e(TAG, errorString);
            }
        }

        @Override
        public void onLoadingChanged(boolean isLoading) {
        }

        @Override
        public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
        }

        @Override
        public void onPositionDiscontinuity(int reason) {
        }

        @Override
        public void onRepeatModeChanged(int repeatMode) {
        }

        @Override
        public void onSeekProcessed() {
        }

        @Override
        public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
        }

        @Override
        public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
        }

        @Override
        public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
        }

        @Override
        public void onAudioEnabled(DecoderCounters counters) {
        }

        @Override
        public void onAudioDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        }

        @Override
        public void onAudioInputFormatChanged(Format format) {
        }

        @Override
        public void onAudioDisabled(DecoderCounters counters) {

        }

        @Override
        public void onAudioSessionId(int audioSessionId) {

        }

        @Override
        public void onVideoEnabled(DecoderCounters counters) {

        }

        @Override
        public void onVideoDecoderInitialized(String decoderName, long initializedTimestampMs, long initializationDurationMs) {

        }

        @Override
        public void onVideoInputFormatChanged(Format format) {

        }

        @Override
        public void onDroppedFrames(int count, long elapsedMs) {

        }

        @Override
        public void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {

        }

        @Override
        public void onVideoDisabled(DecoderCounters counters) {

        }

        @Override
        public void onRenderedFirstFrame(Surface surface) {

        }

        @Override
        public void onAudioSinkUnderrun(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {

        }
    }
}
