/*
 * Holds one transcode status reading, set field by field and read through the getters.
 */
package com.allarel.nextpvr;

/**
 * State of a server transcode as reported by a transcode.status call.
 */
public class TranscodeStatus {

    /**
     * Read as getFinal; the tests find it true, with the server's message in status, when no
     * transcode was started.
     */
    private boolean isFinal;
    private String status;
    private int duration;
    /**
     * 0 in that case.
     */
    private int percentage;

    public boolean getFinal() {
        return isFinal;
    }

    public void setFinal(boolean isFinal) {
        this.isFinal = isFinal;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public int getDuration() {
        return duration;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public int getPercentage() {
        return percentage;
    }

    public void setPercentage(int percentage) {
        this.percentage = percentage;
    }
}
