// Stand-in for ExoPlayer 2.7's DefaultDataSourceFactory (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {
    public DefaultDataSourceFactory(Context context, String userAgent, DefaultBandwidthMeter bandwidthMeter) {
    }
}
