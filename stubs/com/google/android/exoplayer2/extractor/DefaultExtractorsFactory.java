// Stand-in for ExoPlayer 2.7's DefaultExtractorsFactory (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.extractor;

public class DefaultExtractorsFactory implements ExtractorsFactory {
    public void setTsExtractorFlags(int flags) {
        // Nothing is extracted, so the flags change nothing.
    }
}
