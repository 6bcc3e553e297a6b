/*
 * Reads the recurring recording rules from the backend as JSON and sends cancel requests for them.
 * The artwork URLs reuse EPGEvent's builder with the rule name as the title, so they can be null.
 */
package com.allarel.nextpvr;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * A recurring recording rule (a series) on the server. period is the rule in words.
 */
public class RecurringRecording {

    private int id;
    private String name;
    private String period;

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPeriod() {
        return period;
    }

    public String getPosterArtworkURL() {
        return EPGEvent.getArtworkURL(name, "poster");
    }

    public String getLandscapeArtworkURL() {
        return EPGEvent.getArtworkURL(name, "landscape");
    }

    /*
     * Static methods
     */

    public static List<RecurringRecording> loadAll() {

        List<RecurringRecording> recurrings = new ArrayList<RecurringRecording>();

        try {
            // The reply must be an object whose "recurrings" array holds objects with "id", "name"
            // and "period"; a missing key throws.
            String uri = "/services/service?method=recording.recurring.list&format=json";
            String resp = BackendHelper.getInstance().doBackendRequest(uri);
            JSONObject j = new JSONObject(resp);
            JSONArray arr = j.getJSONArray("recurrings");

            for (int i = 0; i < arr.length(); ++i) {
                JSONObject rj = arr.getJSONObject(i);
                RecurringRecording r = new RecurringRecording();
                r.id = rj.getInt("id");
                r.name = rj.getString("name");
                r.period = rj.getString("period");
                recurrings.add(r);
            }
        } catch (Exception e) {
            // Any request or parse failure is only printed, and the list is still returned. It
            // holds the entries read before the failure, possibly none, and is never null.
            e.printStackTrace();
        }

        return recurrings;
    }

    // Cancels the rule and its pending recordings
    public static boolean cancel(RecurringRecording recurring) {
        // Only the rule id goes into the request; success is whatever ScheduledRecording.requestOk
        // reports for the reply.
        return ScheduledRecording.requestOk("/services/service?method=recording.recurring.delete&format=json&recurring_id=" + recurring.getId());
    }
}
