// Stand-in for ExoPlayer 2.7's DefaultRenderersFactory (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2;

import android.content.Context;

public class DefaultRenderersFactory {
    public DefaultRenderersFactory(Context context) {
    }
}
