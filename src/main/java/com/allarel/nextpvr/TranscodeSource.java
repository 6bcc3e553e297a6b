package com.allarel.nextpvr;

/**
 * Stream source for a channel. InitStream takes the channel id and reports success as a boolean.
 */
public interface TranscodeSource {
    public abstract boolean InitStream(int channelId);
    public abstract String GetStreamURL();
    public abstract String GetDirectPlayURL();
    public abstract void StopStream();
    public abstract TranscodeStatus GetStreamStatus();
}
