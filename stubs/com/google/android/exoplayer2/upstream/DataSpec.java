// Stand-in for ExoPlayer 2.7's DataSpec (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.upstream;

public class DataSpec {
}
