/*
 * Callbacks from a guide view for event taps, channel taps and a reset button.
 */
package com.allarel.nextpvr;

public interface EPGClickListener {
	public void onEventClicked(int timebarPosition, int channelIndex, EPGEvent currentEvent);
	public void onChannelClicked(int timebarPosition, Channel currentChannel);
	public void onResetButtonClicked();
}
