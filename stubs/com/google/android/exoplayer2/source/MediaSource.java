// Stand-in for ExoPlayer 2.7's MediaSource (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.source;

import android.net.Uri;

public interface MediaSource {
    /** The URL that SimpleExoPlayer.prepare opens. */
    Uri getUri();
}
