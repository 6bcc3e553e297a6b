// Stand-in for ExoPlayer 2.7's DefaultTsPayloadReaderFactory (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.extractor.ts;

public final class DefaultTsPayloadReaderFactory {
    public static final int FLAG_ALLOW_NON_IDR_KEYFRAMES = 1;

    private DefaultTsPayloadReaderFactory() {
    }
}
