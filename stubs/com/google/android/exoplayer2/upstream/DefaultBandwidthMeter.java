// Stand-in for ExoPlayer 2.7's DefaultBandwidthMeter (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.upstream;

public class DefaultBandwidthMeter {
}
