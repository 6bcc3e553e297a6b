/*
 * Holds one server recording and makes the server calls that act on recordings, all through the
 * BackendHelper singleton. loadAll turns a recording.list JSON reply into instances and derives
 * the end time and a display period from start and duration. The TranscodeSource methods start,
 * poll and stop a server transcode and build HLS or MPEG-TS URLs from the base URL and session
 * sid. The static schedule and cancel methods all go through requestOk, and server failures are
 * caught and printed, so callers see only false, an empty or partly filled list, or nothing.
 */
package com.allarel.nextpvr;

import java.net.URLEncoder;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A recording on the server: finished ("ready", "failed"...) or still to come ("pending",
 * "recording"). recurringOID is the series it belongs to, 0 for a one-off; epgEventOID is the show
 * it was scheduled from. Times are in seconds.
 */
public class ScheduledRecording implements TranscodeSource {

    /**
     * Sent as recording_id to the transcode, watched.set and delete calls, and as recording in the
     * direct-play URL.
     */
    private int id;
    private String name;
    private String subtitle;
    private String description;
    private String status;
    private String reason;
    /**
     * Display text built once in loadAll: the short date and time of the start, " - ", then only
     * the end time, in the default locale.
     */
    private String period;
    private String channelName;
    private Date startTime;
    private Date endTime;
    private int durationSeconds;
    private int recurringOID;
    private int epgEventOID;
    /**
     * Seconds into the recording; 754 shows in the player as 00:12:34. Changes stay local until
     * SyncPlaybackPosition sends them.
     */
    private int playbackPosition;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getDescription() {
        return description;
    }

    public String getStatus() {
        return status;
    }

    public String getReason() {
        return reason;
    }

    public String getPeriod() {
        return period;
    }

    public String getChannelName() {
        return channelName;
    }

    public Date getStartTime() {
        return startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public int getDurationSeconds() {
        return durationSeconds;
    }

    public int getRecurringOID() {
        return recurringOID;
    }

    public int getEpgEventOID() {
        return epgEventOID;
    }

    public int getPlaybackPosition() {
        return playbackPosition;
    }

    public void setPlaybackPosition(int playbackPosition) {
        this.playbackPosition = playbackPosition;
    }

    public String getPosterArtworkURL() {
        // Artwork is looked up by the recording's name rather than its id.
        return EPGEvent.getArtworkURL(name, "poster");
    }

    public String getLandscapeArtworkURL() {
        return EPGEvent.getArtworkURL(name, "landscape");
    }

    /*
     * "Transcode" Interface Methods
     */

    // Initiate a transcode of the recording from offsetSeconds
    @Override
    public boolean InitStream(int offsetSeconds) {
        try {
            BackendHelper bh = BackendHelper.getInstance();
            String uid = bh.getDeviceIdentifier();
            String profile = bh.getProfile();
            // The profile string is appended straight after the uid value, so any parameters it
            // carries must start with their own '&'.
            String uri = "/services/service?method=recording.transcode.initiate&format=json&recording_id=" + getId() + "&seek=" + offsetSeconds + "&uid=" + uid + profile;
            // The reply is ignored: true means only that the request did not throw; whether the
            // transcode is ready is learned by polling GetStreamStatus.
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
        return Channel.loadStreamStatus("recording.transcode.status");
    }

    // Ask the backend to stop transcoding
    @Override
    public void StopStream() {
        try {
            String uri = "/services/service?method=recording.transcode.stop";
            BackendHelper.getInstance().doBackendRequest(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // URL to be used to play the HLS content
    @Override
    public String GetStreamURL() {
        String sid = BackendHelper.getInstance().getSid();
        // The playlist URL names no recording, only the session sid, so it is opened after
        // InitStream has started a transcode.
        return BackendHelper.getInstance().getBaseUrl() + "/services/service?method=recording.transcode.m3u8&sid=" + sid;
    }

    // URL to be used to play mpeg-ts content
    @Override
    public String GetDirectPlayURL() {
        String sid = BackendHelper.getInstance().getSid();
        // Direct play names the recording by id and needs no transcode to be started first.
        return BackendHelper.getInstance().getBaseUrl() + "/live?recording=" + id + "&sid=" + sid;
    }

    // Save playbackPosition on the server
    public void SyncPlaybackPosition() {
        try {
            // Sends the locally held position; a failure is only printed, so the caller cannot
            // tell whether it was saved.
            String uri = "/services/service?method=recording.watched.set&format=json&recording_id=" + id + "&position=" + playbackPosition;
            BackendHelper.getInstance().doBackendRequest(uri);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
     * Static methods
     */

    // filter: "ready", "recent" or "pending"
    public static List<ScheduledRecording> loadAll(String filter) {

        // Created before the try so the caller always gets a list; a failure partway returns the
        // recordings parsed before it.
        List<ScheduledRecording> recordings = new ArrayList<ScheduledRecording>();

        try {
            String uri = "/services/service?method=recording.list&format=json&filter=" + URLEncoder.encode(filter, "UTF-8");
            String resp = BackendHelper.getInstance().doBackendRequest(uri);
            JSONObject j = new JSONObject(resp);
            // A reply without a recordings array throws here, giving an empty list.
            JSONArray arr = j.getJSONArray("recordings");
            DateFormat df = DateFormat.getDateInstance(DateFormat.SHORT, Locale.getDefault());
            DateFormat df2 = DateFormat.getTimeInstance(DateFormat.SHORT, Locale.getDefault());

            for (int i = 0; i < arr.length(); ++i) {
                JSONObject rj = arr.getJSONObject(i);
                ScheduledRecording r = new ScheduledRecording();
                // id, name, status, startTime and duration are required: a missing one throws and
                // ends the whole loop; the opt reads fall back to "" or 0.
                r.id = rj.getInt("id");
                r.name = rj.getString("name");
                r.subtitle = rj.optString("subtitle");
                r.description = rj.optString("desc");
                r.status = rj.getString("status");
                // An absent reason becomes null rather than "", which the adapter and the tests
                // check for.
                r.reason = rj.optString("reason", null);
                r.channelName = rj.optString("channel");
                r.startTime = new Date(rj.getLong("startTime") * 1000);
                r.durationSeconds = rj.getInt("duration");
                // The long 1000L keeps the product out of int range: 150 min = 9000 s gives
                // 9,000,000 ms, while in int arithmetic anything above 2,147,483 s would wrap.
                r.endTime = new Date(r.startTime.getTime() + r.durationSeconds * 1000L);
                r.period = df.format(r.startTime) + " " + df2.format(r.startTime) + " - " + df2.format(r.endTime);
                r.recurringOID = rj.optInt("recurringParent");
                r.epgEventOID = rj.optInt("epgEventId");
                r.playbackPosition = rj.optInt("playbackPosition");
                recordings.add(r);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return recordings;
    }

    // Cancels a pending recording, deletes a finished one
    public static boolean cancel(ScheduledRecording recording) {
        return requestOk("/services/service?method=recording.delete&format=json&recording_id=" + recording.getId());
    }

    // Cancels the series the recording belongs to
    public static boolean cancelRecurring(ScheduledRecording recording) {
        // Sends the recording's series id; for a one-off that is 0.
        return requestOk("/services/service?method=recording.recurring.delete&format=json&recurring_id=" + recording.getRecurringOID());
    }

    public static boolean scheduleEPGEvent(EPGEvent event) {
        return requestOk("/services/service?method=recording.save&format=json&event_id=" + event.getId());
    }

    public static boolean scheduleRecurring(EPGEvent event) {
        return requestOk("/services/service?method=recording.recurring.save&format=json&event_id=" + event.getId());
    }

    // True when the server answers the request with "stat":"ok"
    static boolean requestOk(String uri) {
        try {
            String resp = BackendHelper.getInstance().doBackendRequest(uri);
            // A missing stat gives "" and so false; a reply that is not JSON throws and also gives
            // false.
            return new JSONObject(resp).optString("stat").equals("ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
