// Stand-in for ExoPlayer 2.7's SimpleExoPlayer (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A player that loads but does not render: prepare() opens the source's URL over HTTP and reports
 * STATE_BUFFERING, then STATE_READY or a source error; the position runs with SystemClock while
 * playWhenReady is set and the state is READY. A finished HLS playlist (#EXT-X-ENDLIST) lasts as
 * long as its #EXTINF durations, and STATE_ENDED follows once the position reaches that; live
 * playlists and other streams never end. Listeners are called on the main thread.
 */
public class SimpleExoPlayer implements ExoPlayer {
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // A set, because the activity adds the same listener more than once.
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private boolean playWhenReady = false;
    private int playbackState = STATE_IDLE;
    private int windowIndex = 0;
    // The position when the clock was last read, and that clock reading.
    private long positionMs = 0;
    private long positionClockMs = SystemClock.elapsedRealtime();
    // Counts prepare, stop and release calls, so a load that answers late is ignored.
    private int preparation = 0;
    // The length of the finished playlist prepared, or -1
    private long durationMs = -1;

    SimpleExoPlayer() {
    }

    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    public void removeListener(EventListener listener) {
        listeners.remove(listener);
    }

    public void setVideoDebugListener(VideoRendererEventListener listener) {
        // Nothing is decoded, so there is nothing to report.
    }

    public void setAudioDebugListener(AudioRendererEventListener listener) {
        // Nothing is decoded, so there is nothing to report.
    }

    public void prepare(MediaSource mediaSource, boolean resetPosition, boolean resetState) {
        final int thisPreparation = ++preparation;
        setState(playWhenReady, STATE_BUFFERING);
        if (resetPosition) {
            windowIndex = 0;
            positionMs = 0;
        }

        durationMs = -1;
        final boolean hls = mediaSource instanceof HlsMediaSource;
        final Uri uri = mediaSource.getUri();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                long length = -1;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    try {
                        int code = connection.getResponseCode();
                        if (code < 200 || code > 299) {
                            error = new IOException("HTTP " + code + " from " + uri);
                        } else if (hls) {
                            String playlist = new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                            if (playlist.contains("#EXT-X-ENDLIST")) {
                                double seconds = 0;
                                for (Matcher m = Pattern.compile("#EXTINF:([0-9.]+)").matcher(playlist); m.find(); ) {
                                    seconds += Double.parseDouble(m.group(1));
                                }
                                length = (long) (seconds * 1000);
                            }
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    error = e;
                }

                final IOException sourceError = error;
                final long playlistLength = length;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisPreparation != preparation) {
                            return;
                        }
                        if (sourceError == null) {
                            durationMs = playlistLength;
                            setState(playWhenReady, STATE_READY);
                        } else {
                            // The IDLE notification is posted, so listeners hear of the error first.
                            setState(playWhenReady, STATE_IDLE);
                            ExoPlaybackException exception = ExoPlaybackException.createForSource(sourceError);
                            for (EventListener listener : listeners) {
                                listener.onPlayerError(exception);
                            }
                        }
                    }
                });
            }
        }).start();
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        setState(playWhenReady, playbackState);
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void seekTo(int windowIndex, long positionMs) {
        this.windowIndex = windowIndex;
        this.positionMs = positionMs;
        positionClockMs = SystemClock.elapsedRealtime();
        scheduleEnd();
    }

    public int getCurrentWindowIndex() {
        return windowIndex;
    }

    public long getCurrentPosition() {
        if (playWhenReady && playbackState == STATE_READY) {
            return positionMs + SystemClock.elapsedRealtime() - positionClockMs;
        }
        return positionMs;
    }

    public long getContentPosition() {
        return getCurrentPosition();
    }

    public void stop() {
        preparation++;
        setState(playWhenReady, STATE_IDLE);
    }

    public void release() {
        listeners.clear();
        stop();
    }

    private void setState(final boolean newPlayWhenReady, final int newState) {
        positionMs = getCurrentPosition();
        positionClockMs = SystemClock.elapsedRealtime();
        if (newPlayWhenReady == playWhenReady && newState == playbackState) {
            return;
        }
        playWhenReady = newPlayWhenReady;
        playbackState = newState;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (EventListener listener : listeners) {
                    listener.onPlayerStateChanged(newPlayWhenReady, newState);
                }
            }
        });
        scheduleEnd();
    }

    // While a finished playlist plays, checks for its end when the position should reach it
    private void scheduleEnd() {
        if (durationMs < 0 || !playWhenReady || playbackState != STATE_READY) {
            return;
        }
        final int thisPreparation = preparation;
        mainHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (thisPreparation == preparation && playbackState == STATE_READY && getCurrentPosition() >= durationMs) {
                    setState(playWhenReady, STATE_ENDED);
                }
            }
        }, Math.max(0, durationMs - getCurrentPosition()));
    }
}
