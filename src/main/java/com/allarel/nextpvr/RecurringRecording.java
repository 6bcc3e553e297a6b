package com.allarel.nextpvr;

import java.net.URLEncoder;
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
        try {
            BackendHelper bh = BackendHelper.getInstance();
            return bh.getBaseUrl() + "/services/service?method=channel.show.artwork&name=" + URLEncoder.encode(name, "UTF-8") + "&prefer=poster&sid=" + bh.getSid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public String getLandscapeArtworkURL() {
        try {
            BackendHelper bh = BackendHelper.getInstance();
            return bh.getBaseUrl() + "/services/service?method=channel.show.artwork&name=" + URLEncoder.encode(name, "UTF-8") + "&prefer=landscape&sid=" + bh.getSid();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /*
     * Static methods
     */

    public static List<RecurringRecording> loadAll() {

        List<RecurringRecording> recurrings = new ArrayList<RecurringRecording>();

        try {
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
            e.printStackTrace();
        }

        return recurrings;
    }

    // Cancels the rule and its pending recordings
    public static boolean cancel(RecurringRecording recurring) {
        try {
            String uri = "/services/service?method=recording.recurring.delete&format=json&recurring_id=" + recurring.getId();
            String resp = BackendHelper.getInstance().doBackendRequest(uri);
            return new JSONObject(resp).optString("stat").equals("ok");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }
}
