// Stand-in for ExoPlayer 2.7's SimpleExoPlayer (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * A player that loads but does not render: prepare() opens the source's URL over HTTP and reports
 * STATE_BUFFERING, then STATE_READY or a source error; the position runs with SystemClock while
 * playWhenReady is set and the state is READY. Listeners are called on the main thread.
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

        final Uri uri = mediaSource.getUri();
        new Thread(new Runnable() {
            @Override
            public void run() {
                IOException error = null;
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
                    connection.setConnectTimeout(8000);
                    connection.setReadTimeout(8000);
                    try {
                        int code = connection.getResponseCode();
                        if (code < 200 || code > 299) {
                            error = new IOException("HTTP " + code + " from " + uri);
                        }
                    } finally {
                        connection.disconnect();
                    }
                } catch (IOException e) {
                    error = e;
                }

                final IOException sourceError = error;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (thisPreparation != preparation) {
                            return;
                        }
                        if (sourceError == null) {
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
    }
}
