// Stand-in for ExoPlayer 2.7's DefaultTrackSelector (ExoPlayer 2.7 is not served here); it decodes and draws nothing.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector extends TrackSelector {
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {
    }
}
