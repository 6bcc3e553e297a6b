package com.allarel.nextpvr;

/**
 * Stream source for a channel or a recording. InitStream takes the start offset in seconds and
 * reports success as a boolean.
 */
public interface TranscodeSource {
    public abstract boolean InitStream(int offsetSeconds);
    public abstract String GetStreamURL();
    public abstract String GetDirectPlayURL();
    public abstract void StopStream();
    public abstract TranscodeStatus GetStreamStatus();
}
