/*
 * A singleton, created lazily, that caches the guide's channel list and each channel's listings.
 * The channel list is loaded through Channel.loadAll on the calling thread the first time it is
 * needed, unless setChannels supplies a group's list first. getEvents returns a channel's
 * listings. On the first call for a channel it starts a background load and hands back an empty
 * list, which the job replaces before calling the listings callback on the UI thread.
 */
package com.allarel.nextpvr;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class EPGData {

	private static EPGData _instance = null;
	private List<Channel> channels = null;
    private ListingsAvailableCallback callback = null;
	private String group = "";

	private EPGData() {
	}

    public static EPGData getInstance()
	{
		if (_instance == null)
			_instance = new EPGData();
		return _instance;
	}

    public void setCallback(ListingsAvailableCallback callback) {
        this.callback = callback;
    }

	/**
	 * Nulling each list makes the next getEvents fetch again. This expects channels to be set or
	 * loaded already.
	 */
	public void ClearCachedData() {
		// clear all listing data
        for (Channel c : channels) {
            c.setListings(null);
        }
	}

    void setChannels(List<Channel> channelsIn, String groupIn) {
        channels = channelsIn;
		group = groupIn;
    }

	public String getGroup() {
		return group;
	}

	List<Channel> getChannels() {
        // loadAll makes a network request on whatever thread calls this.
        if (channels == null)
            channels = Channel.loadAll();
        return channels;
    }

	int getChannelCount() {
        if (channels == null)
            channels = Channel.loadAll();
		if (channels == null)
			return 0;
		return channels.size();
	}

	Channel getChannel(int index) {
        // Returns null past the end of the list. The index must be non-negative.
        if (channels == null || index >= channels.size())
            return null;
        return channels.get(index);
    }

	List<EPGEvent> getEvents(int index) {
		List<EPGEvent> eventList = new ArrayList<EPGEvent>();
		if (channels == null)
			return eventList;
		Channel channel = channels.get(index);

        // The empty list stored first marks a load as in progress, so repeated calls before the
        // job finishes start no second job.
        if (channel.getListings() == null) {

            // Create an empty results list for now we are loading asyncronously
            channel.setListings(new ArrayList<EPGEvent>());

            // Asyncronously load listing data if not available
            LoadListingsJob loadJob = new LoadListingsJob(channel, callback);
            loadJob.execute();
        }

        // Returns the channel's current list, which is still the empty placeholder until the job
        // replaces it.
        eventList = channel.getListings();
        return eventList;
    }

    public EPGEvent getEventAtTime(int index, Date time) {
        if (channels == null)
            return null;
        Channel channel = channels.get(index);
        List<EPGEvent> listings = channel.getListings();

        // Returns the first listing whose start-inclusive, end-exclusive range contains the time.
        // getEvents must have run for this index, or listings is null.
        for (EPGEvent listingitem : listings)
        {
            if (listingitem.getEndTime().getTime() > time.getTime() && listingitem.getStartTime().getTime() <= time.getTime())
            {
                return listingitem;
            }
        }
        return null;
    }

    Boolean hasData() {
        return true;
    }

	private class LoadListingsJob extends AsyncTask<String, Void, Boolean> {

		private Channel channel;
        private ListingsAvailableCallback callback;

		public LoadListingsJob(Channel channel, ListingsAvailableCallback callback) {
			this.channel = channel;
            this.callback = callback;
		}


		@Override
		protected Boolean doInBackground(String[] params) {
			// Runs off the UI thread. The channel's list is swapped here, before onPostExecute
			// runs.
			List<EPGEvent> listings = Channel.loadListings(channel);
			channel.setListings(listings);
			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {

            // Runs on the UI thread. The callback must have been non-null when the job was
            // created.
            if (result)
                callback.listingsAvailable(channel);
		}
	}

}
