/*
 * Holds a TV channel's data and drives live-stream transcoding for it over the shared
 * BackendHelper session. It also provides static loaders that fetch channels, groups and programme
 * listings as JSON and map them into Channel and EPGEvent objects. The transcode methods send
 * initiate, status, lease and stop requests, and the stream URLs are built locally from the base
 * URL and the current sid. Most loaders catch every exception, print it and return what they have
 * built so far. loadCurrentListing returns null instead.
 */
package com.allarel.nextpvr;

import android.util.Log;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class Channel implements TranscodeSource {

	private int id;
	private String number;
	private String name;
	/**
	 * Stays null unless the channel list reports an icon. loadAll and loadForGroup set it
	 * directly, since there is no setter.
	 */
	private String iconURL = null;
	/**
	 * Null means listings were never requested. EPGData relies on this to decide when to start a
	 * background load.
	 */
	private List<EPGEvent> listings = null;
	private EPGEvent currentEvent;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNumber() {
		return number;
	}

	public void setNumber(String number) {
		this.number = number;
	}

	public String getName() {
		return name;
	}

	public EPGEvent getCurrentEvent() {
		return currentEvent;
	}

	public void setCurrentEvent(EPGEvent currentEvent) {
		this.currentEvent = currentEvent;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getIconURL() {
		return iconURL;
	}

	public List<EPGEvent> getListings() {
		return listings;
	}

	public void setListings(List<EPGEvent> listings) {
		this.listings = listings;
	}


    /*
 * "Transcode" Interface Methods
 */

	// Initiate a transcode of a stream
	@Override
	public boolean InitStream(int offsetSeconds) {
		// Returns true as soon as the request completes without an exception. The response body is
		// not inspected.
		try {
			BackendHelper bh = BackendHelper.getInstance();
			String uid = bh.getDeviceIdentifier();
			String profile = bh.getProfile();
			// The profile string is appended directly after the uid value.
			String uri = "/services/service?method=channel.transcode.initiate&format=json&channel_id=" + getId() + "&uid=" + uid + profile;
            bh.doBackendRequest(uri);
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// Poll and get status of transcode so we know when it is ready
	@Override
	public TranscodeStatus GetStreamStatus() {
		// Uses the same parsing as any other status method name passed to loadStreamStatus.
		return loadStreamStatus("channel.transcode.status");
	}

	// Status of the transcode that the given status method (of a channel or a recording) reports
	static TranscodeStatus loadStreamStatus(String method) {
		// If any exception occurs, this object is returned as constructed, with none of its fields
		// set here.
		TranscodeStatus st = new TranscodeStatus();

		try {
			BackendHelper bh = BackendHelper.getInstance();
			String uri = "/services/service?method=" + method + "&format=json";
			String resp = bh.doBackendRequest(uri);
			Log.d("STATE", resp);
			// A failed response is detected by substring before parsing. Its message is taken from
			// "msg", and the status is marked final with zero duration and percentage.
			if (resp.contains("\"stat\":\"failed\"")) {
				// extract the error message from JSON
				JSONObject j = new JSONObject(resp);

				st.setFinal(true);
				st.setStatus(j.getString("msg"));
				st.setDuration(0);
				st.setPercentage(0);
			} else {
				JSONObject j = new JSONObject(resp);
				st.setFinal(j.getBoolean("final"));
				st.setStatus(j.getString("status"));
				st.setDuration(j.getInt("duration"));
				st.setPercentage(j.getInt("percentage"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return st;
	}

	// Renew lease to the transcode, retrying up to 5 times on error
	public Boolean RenewLease() {

		Boolean result = false;

		// Makes up to five attempts with no pause between them, and stops at the first request
		// that completes without an exception. The response content is not checked.
		for (int i = 0; i < 5; ++i) {
			try {
				// Current time in whole seconds. For example, 90500 ms gives 90.
				long ticks = System.currentTimeMillis() / 1000;
				String uri = "/services/service?method=channel.transcode.lease&ticks=" + ticks;
				String resp = BackendHelper.getInstance().doBackendRequest(uri);
				Log.d("STATE", resp);
				result = true;
				break;
			} catch (Exception e) {
				e.printStackTrace();
				Log.d("STATE", "unexpected error during renew...retrying");
			}
		}

		return result;
	}

	// Ask the backend to stop transcoding
	@Override
	public void StopStream() {
		// Errors are only printed, so the caller gets no signal of failure.
		try {
			String uri = "/services/service?method=channel.transcode.stop";
			BackendHelper.getInstance().doBackendRequest(uri);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// URL to be used to play the HLS content
	@Override
	public String GetStreamURL() {
		// No request is made. The sid is read at call time, so the URL reflects whichever session
		// is current.
		String sid = BackendHelper.getInstance().getSid();
		return BackendHelper.getInstance().getBaseUrl() + "/services/service?method=channel.transcode.m3u8&sid=" + sid;
	}

	// URL to be used to play mpeg-ts content
	@Override
	public String GetDirectPlayURL() {
		String sid = BackendHelper.getInstance().getSid();
		// Raw MPEG-TS stream addressed by this channel's id, as opposed to the HLS playlist above.
		return	BackendHelper.getInstance().getBaseUrl() + "/live?channeloid=" + id + "&sid=" + sid;
	}

    /*
	 * Static methods
	 */

	public static EPGEvent loadCurrentListing(Channel channel) {

		// Stays as an EPGEvent with unset fields when the channel has no listings. ChannelAdapter
		// tests for a null title to skip such events.
		EPGEvent e = new EPGEvent();

		try {
			BackendHelper bh = BackendHelper.getInstance();
			String uri = "/services/service?method=channel.listings.current&format=json&channel_id=" + channel.getId();
			String resp = bh.doBackendRequest(uri);
			// The response is a top-level array, and only the first element's channel and its
			// first listing are used.
			JSONArray linj = new JSONArray(resp);
			if (linj.length() > 0) {
				JSONObject arr0 = linj.getJSONObject(0);
				JSONObject channelobj = arr0.getJSONObject("channel");
				JSONArray listingj = channelobj.getJSONArray("listings");

				if (listingj.length() > 0) {
					JSONObject listj = listingj.getJSONObject(0);
					e.setId(listj.getInt("id"));
					e.setTitle(listj.getString("name"));
					e.setDescription(listj.getString("description"));
					// Backend times are seconds since the epoch. Multiplying the long by 1000
					// gives Date milliseconds.
					e.setStartTime(new java.util.Date(listj.getLong("start") * 1000));
					e.setEndTime(new java.util.Date(listj.getLong("end") * 1000));
				}
			} else
				return null;
		} catch (Exception ex) {
			ex.printStackTrace();
			return null;
		}

		return e;
	}

	public static List<EPGEvent> loadListings(Channel channel) {

		List<EPGEvent> listings = new ArrayList<EPGEvent>();

		try {
			String uri = "/services/service?method=channel.listings&format=json&channel_id=" + channel.getId();
			String resp = BackendHelper.getInstance().doBackendRequest(uri);

			// Unlike the current-listing call, this response is an object holding a "listings"
			// array. If it fails partway, the events parsed so far are kept and the placeholders
			// are still added.
			JSONObject j = new JSONObject(resp);
			JSONArray listingj = j.getJSONArray("listings");

			for (int i = 0; i < listingj.length(); ++i) {
				JSONObject listj = listingj.getJSONObject(i);
				EPGEvent e = new EPGEvent();
				e.setId(listj.getInt("id"));
				e.setTitle(listj.getString("name"));
				e.setDescription(listj.getString("description"));
				e.setStartTime(new java.util.Date(listj.getLong("start") * 1000));
				e.setEndTime(new java.util.Date(listj.getLong("end") * 1000));
				listings.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Append half-hour placeholder slots from today's midnight for the next 8 days
		Calendar calNow = new GregorianCalendar();
		// Truncates to local midnight in the default time zone.
		calNow.set(Calendar.HOUR_OF_DAY, 0);
		calNow.set(Calendar.MINUTE, 0);
		calNow.set(Calendar.SECOND, 0);
		calNow.set(Calendar.MILLISECOND, 0);

		Calendar calEnd = (Calendar) calNow.clone();
		// Eight days of half-hour slots makes 384 placeholders when no clock change falls in the
		// range. They are appended after the real listings and overlap them in time, so
		// EPGData.getEventAtTime, which returns the first match in list order, finds a real
		// listing before a placeholder.
		calEnd.add(Calendar.DAY_OF_YEAR, 8);

		// Placeholder ids count down from -1 to -384, so each one is distinct.
		int id = -1;

		while (calNow.getTimeInMillis() < calEnd.getTimeInMillis()) {
			EPGEvent e = new EPGEvent();

			e.setId(id);
			e.setTitle("(no show details)");
			e.setStartTime(calNow.getTime());

			id--;

			// The end time comes from a clone so that calNow can advance independently.
			Calendar calNext = (Calendar) calNow.clone();
			calNext.add(Calendar.MINUTE, 30);
			e.setEndTime(calNext.getTime());

			listings.add(e);

			calNow.add(Calendar.MINUTE, 30);
		}

		return listings;
	}

	public static List<String> loadGroupNames() {

		List<String> groups = new ArrayList<String>();

		try {
			BackendHelper bh = BackendHelper.getInstance();
			String uri = "/services/service?method=channel.groups&format=json";
			String resp = bh.doBackendRequest(uri);
			JSONObject groupsj = new JSONObject(resp);
			JSONArray groupsarr = groupsj.getJSONArray("groups");

			for (int i = 0; i < groupsarr.length(); ++i) {
				String groupName = groupsarr.getString(i);
				groups.add(groupName);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return groups;
	}

	/**
	 * A missing key such as channelIcon throws out of the loop, and only the channels parsed
	 * before it are returned.
	 */
	public static List<Channel> loadAll() {

		ArrayList<Channel> channels = new ArrayList<Channel>();

		try {
			String uri = "/services/service?method=channel.list&format=json";
			String resp = BackendHelper.getInstance().doBackendRequest(uri);
			JSONObject j = new JSONObject(resp);
			JSONArray channelArr = j.getJSONArray("channels");


			for (int i = 0; i < channelArr.length(); ++i) {
				JSONObject chanJson = channelArr.getJSONObject(i);
				Channel c = new Channel();
				c.setId(chanJson.getInt("channelId"));
				c.setName(chanJson.getString("channelName"));
				c.setNumber(chanJson.getString("channelNumberFormated"));
				Boolean iconAvail = chanJson.getBoolean("channelIcon");
				if (iconAvail) {
					// The icon URL is only built here. Nothing is fetched.
					c.iconURL = BackendHelper.getInstance().getBaseUrl() + "/services/service?method=channel.icon&t=1&channel_id=" + c.getId();
				}

				channels.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return channels;
	}

	public static List<Channel> loadForGroup(String group) {

		ArrayList<Channel> channels = new ArrayList<Channel>();

		try {
			// The group name is URL-encoded as UTF-8. Parsing is otherwise the same as in loadAll.
			String uri = "/services/service?method=channel.list&group_id=" + URLEncoder.encode(group, "UTF-8") + "&format=json";
			String resp = BackendHelper.getInstance().doBackendRequest(uri);
			JSONObject j = new JSONObject(resp);
			JSONArray channelArr = j.getJSONArray("channels");

			for (int i = 0; i < channelArr.length(); ++i) {
				JSONObject chanJson = channelArr.getJSONObject(i);
				Channel c = new Channel();
				c.setId(chanJson.getInt("channelId"));
				c.setName(chanJson.getString("channelName"));
				c.setNumber(chanJson.getString("channelNumberFormated"));
				Boolean iconAvail = chanJson.getBoolean("channelIcon");
				if (iconAvail) {
					c.iconURL = BackendHelper.getInstance().getBaseUrl() + "/services/service?method=channel.icon&t=1&channel_id=" + c.getId();
				}

				channels.add(c);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return channels;
	}

	public static List<EPGEvent> searchListings(String title) {

		List<EPGEvent> listings = new ArrayList<EPGEvent>();

		try {
			// %<TITLE>%
			String pattern = "%" + title + "%";
			// The title is wrapped in % wildcards before encoding, so "news" becomes "%news%" and
			// then "%25news%25" in the URL.
			String uri = "/services/service?method=channel.listings.search&format=json&title=" + URLEncoder.encode(pattern, "UTF-8");
			String resp = BackendHelper.getInstance().doBackendRequest(uri);

			JSONObject j = new JSONObject(resp);
			JSONArray listingj = j.getJSONArray("listings");

			for (int i = 0; i < listingj.length(); ++i) {
				JSONObject listj = listingj.getJSONObject(i);
				EPGEvent e = new EPGEvent();
				e.setId(listj.getInt("id"));
				e.setTitle(listj.getString("name"));
				e.setDescription(listj.getString("description"));
				e.setStartTime(new java.util.Date(listj.getLong("start") * 1000));
				e.setEndTime(new java.util.Date(listj.getLong("end") * 1000));
				// Only search results set channelId, since they can span channels.
				e.setChannelId(listj.getInt("channelId"));

				listings.add(e);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return listings;
	}
}
