/*
 * Holds one programme-guide show as plain fields filled through setters, with a few derived reads
 * on top. getEnd turns the end time into milliseconds for comparisons. setScheduledRecording keeps
 * the recording and its id in step. The artwork URLs are built from the show title together with
 * the base URL and session id of the BackendHelper singleton.
 */
package com.allarel.nextpvr;

import java.net.URLEncoder;
import java.util.Date;

/**
 * One show of the programme guide. scheduledRecordingID is not 0 while a recording is scheduled
 * for it.
 */
public class EPGEvent {

    private int id;
    private String title;
    private String subtitle;
    private String description;
    private Date startTime;
    private Date endTime;
    private int channelId;
    /**
     * setScheduledRecordingID changes only this id and leaves scheduledRecording as it was;
     * setScheduledRecording updates both.
     */
    private int scheduledRecordingID;
    private ScheduledRecording scheduledRecording;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Date getStartTime() {
        return startTime;
    }

    public void setStartTime(Date startTime) {
        this.startTime = startTime;
    }

    public Date getEndTime() {
        return endTime;
    }

    public void setEndTime(Date endTime) {
        this.endTime = endTime;
    }

    // End time in milliseconds; an event with no end time (no show on now) never ends
    public long getEnd() {
        // With Long.MAX_VALUE, tests such as getEnd() > visibleStart hold for an open-ended show
        // without a separate null check.
        return endTime == null ? Long.MAX_VALUE : endTime.getTime();
    }

    public int getChannelId() {
        return channelId;
    }

    public void setChannelId(int channelId) {
        this.channelId = channelId;
    }

    public int getScheduledRecordingID() {
        return scheduledRecordingID;
    }

    public void setScheduledRecordingID(int scheduledRecordingID) {
        this.scheduledRecordingID = scheduledRecordingID;
    }

    public ScheduledRecording getScheduledRecording() {
        return scheduledRecording;
    }

    // Also sets scheduledRecordingID from the recording, 0 for none
    public void setScheduledRecording(ScheduledRecording scheduledRecording) {
        this.scheduledRecording = scheduledRecording;
        this.scheduledRecordingID = scheduledRecording == null ? 0 : scheduledRecording.getId();
    }

    public String getPosterArtworkURL() {
        return getArtworkURL(title, "poster");
    }

    public String getLandscapeArtworkURL() {
        return getArtworkURL(title, "landscape");
    }

    // Artwork of a show by its title; prefer is "poster" or "landscape"
    static String getArtworkURL(String name, String prefer) {
        try {
            BackendHelper bh = BackendHelper.getInstance();
            // The title is URL-encoded, so a title such as "Tom & Jerry" becomes "Tom+%26+Jerry"
            // and cannot break the query; prefer is appended unencoded. A null name makes
            // URLEncoder.encode throw, which ends in the catch below.
            return bh.getBaseUrl() + "/services/service?method=channel.show.artwork&name=" + URLEncoder.encode(name, "UTF-8") + "&prefer=" + prefer + "&sid=" + bh.getSid();
        } catch (Exception e) {
            // Any failure here, whether encoding or BackendHelper, is only printed, so callers get
            // null rather than an exception and must check for it.
            e.printStackTrace();
        }
        return null;
    }
}
