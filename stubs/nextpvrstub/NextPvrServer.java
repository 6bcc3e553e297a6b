/*
 * A small working stand-in for a NextPVR server, for the tests and for starting the app, since no
 * such server can be had here. It answers the calls that the app makes (BackendHelper, Channel and
 * the model classes) in the shapes that the app parses, from its data file /nextpvr-data.json on
 * the class path (stubs/nextpvr-data.json): HTTP on 127.0.0.1 and UDP discovery on port 16891.
 * Start: NextPvrServer.start(pin, port) (0 = a free port).
 */
package nextpvrstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.*;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Serves a made-up guide instead of a real tuner's. The shows are nine days of each channel's
 * fixed daily grid from the data file, starting at yesterday's midnight. Recordings, rules, logins
 * and transcodes live only in this object's memory and are gone when the process ends. Nothing is
 * ever recorded: a recording's status is set only when it is loaded from the data file or
 * scheduled as pending, and never advances, whereas a real server moves its recordings on as it
 * records them.
 */
public class NextPvrServer {

    public static final int DISCOVERY_PORT = 16891;
    private static final String ALL_CHANNELS = "All Channels";

    // A show (start, end), a recording (start, end, status...) or a recurring rule (channel, title)
    private static class Item {
        int id, channel, recurring, event, position;
        String title, status, reason;
        long start, end;

        Item(int id, int channel, String title, long start, long end) {
            this.id = id;
            this.channel = channel;
            this.title = title;
            this.start = start;
            this.end = end;
        }
    }

    // The transcode of one session: kind is "channel" or "recording"
    private static class Transcode {
        String kind;
        int id, seek, duration, polls;
        long started = System.currentTimeMillis();
    }

    private static class Response {
        int code;
        String type;
        byte[] body;

        Response(int code, String type, String body) {
            this(code, type, body.getBytes(StandardCharsets.UTF_8));
        }

        Response(int code, String type, byte[] body) {
            this.code = code;
            this.type = type;
            this.body = body;
        }
    }

    private final String pin;
    private final JSONObject data;
    private final JSONObject shows;
    private final Map<Integer, JSONObject> channels = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, Item> events = new LinkedHashMap<Integer, Item>();
    private final Map<Integer, Item> recordings = new LinkedHashMap<Integer, Item>();
    private final Map<Integer, Item> rules = new LinkedHashMap<Integer, Item>();
    private final Map<String, String> salts = new HashMap<String, String>();
    private final Set<String> sids = new HashSet<String>();
    private final Map<String, Transcode> transcodes = new HashMap<String, Transcode>();
    private int nextRecordingId = 1;
    private int nextRuleId = 1;
    private HttpServer http;
    private ExecutorService executor;
    private DatagramSocket udp;

    private NextPvrServer(String pin) throws Exception {
        this.pin = pin;
        InputStream in = NextPvrServer.class.getResourceAsStream("/nextpvr-data.json");
        data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        in.close();
        shows = data.getJSONObject("shows");
        layOut();
    }

    public static NextPvrServer start(String pin, int httpPort) {
        try {
            final NextPvrServer s = new NextPvrServer(pin);
            InetAddress lo = InetAddress.getByName("127.0.0.1");
            s.executor = Executors.newCachedThreadPool(new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread t = new Thread(r, "nextpvr-stub");
                    t.setDaemon(true);
                    return t;
                }
            });
            s.udp = new DatagramSocket(null);
            s.udp.setReuseAddress(true);
            s.udp.bind(new InetSocketAddress(lo, DISCOVERY_PORT));
            s.http = HttpServer.create(new InetSocketAddress(lo, httpPort), 0);
            s.http.setExecutor(s.executor);
            s.http.createContext("/", new HttpHandler() {
                @Override
                public void handle(HttpExchange ex) throws IOException {
                    s.handle(ex);
                }
            });
            // The dispatcher thread takes its daemon flag from the thread that starts it
            s.executor.submit(new Runnable() {
                @Override
                public void run() {
                    s.http.start();
                }
            }).get();
            s.executor.submit(new Runnable() {
                @Override
                public void run() {
                    s.discover();
                }
            });
            return s;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
        executor.shutdownNow();
    }

    // Answers "DISCOVER_REQUEST" with "127.0.0.1:port:pin" and a terminating zero byte
    private void discover() {
        byte[] buf = new byte[1500];
        while (!udp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                udp.receive(p);
                if (new String(buf, 0, p.getLength(), StandardCharsets.UTF_8).trim().equals("DISCOVER_REQUEST")) {
                    byte[] reply = ("127.0.0.1:" + getPort() + ":" + pin + "\0").getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, p.getSocketAddress()));
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }
    }

    /*
     * Data: each channel's daily grid from yesterday's midnight for 9 days, then the recordings
     */

    private void layOut() throws Exception {
        long now = System.currentTimeMillis() / 1000;
        Calendar day = Calendar.getInstance();
        day.set(Calendar.HOUR_OF_DAY, 0);
        day.set(Calendar.MINUTE, 0);
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        day.add(Calendar.DAY_OF_YEAR, -1);
        int id = 1000;
        JSONArray chans = data.getJSONArray("channels");
        for (int c = 0; c < chans.length(); c++) {
            JSONObject ch = chans.getJSONObject(c);
            channels.put(ch.getInt("id"), ch);
            JSONArray grid = ch.getJSONArray("grid");
            for (int d = 0; d < 9; d++) {
                for (int i = 0; i < grid.length(); i++) {
                    long end = i + 1 < grid.length() ? at(day, d, grid.getJSONArray(i + 1).getString(0)) : at(day, d + 1, grid.getJSONArray(0).getString(0));
                    events.put(id, new Item(id++, ch.getInt("id"), grid.getJSONArray(i).getString(1), at(day, d, grid.getJSONArray(i).getString(0)), end));
                }
            }
        }
        JSONArray recs = data.getJSONArray("recordings");
        for (int i = 0; i < recs.length(); i++) {
            JSONObject rj = recs.getJSONObject(i);
            if (rj.optBoolean("next")) {
                schedule(nextAiring(rj.getString("title"), rj.getInt("channel"), now), 0);
            } else {
                long start = now - now % 3600 - rj.getInt("hoursAgo") * 3600L;
                Item r = new Item(nextRecordingId++, rj.getInt("channel"), rj.getString("title"), start, start + rj.getInt("minutes") * 60);
                r.status = rj.getString("status");
                r.reason = rj.optString("reason", null);
                r.position = rj.optInt("position");
                recordings.put(r.id, r);
            }
        }
        JSONArray rec = data.getJSONArray("recurring");
        for (int i = 0; i < rec.length(); i++) {
            scheduleSeries(nextAiring(rec.getJSONObject(i).getString("title"), rec.getJSONObject(i).getInt("channel"), now));
        }
    }

    private static long at(Calendar day, int days, String hhmm) {
        Calendar c = (Calendar) day.clone();
        c.add(Calendar.DAY_OF_YEAR, days);
        c.set(Calendar.HOUR_OF_DAY, Integer.parseInt(hhmm.substring(0, 2)));
        c.set(Calendar.MINUTE, Integer.parseInt(hhmm.substring(3)));
        return c.getTimeInMillis() / 1000;
    }

    private Item nextAiring(String title, int channel, long now) {
        for (Item e : events.values()) {
            if (e.channel == channel && e.title.equals(title) && e.start > now) {
                return e;
            }
        }
        return null;
    }

    private Item pendingFor(Item e) {
        for (Item r : recordings.values()) {
            if (r.event == e.id && r.status.equals("pending")) {
                return r;
            }
        }
        return null;
    }

    // Adds a pending recording of the show; null, or why it was refused
    private String schedule(Item e, int rule) {
        if (e == null) {
            return "Unknown event";
        }
        if (e.end <= System.currentTimeMillis() / 1000) {
            return "The show has ended";
        }
        if (pendingFor(e) != null) {
            return "Already scheduled";
        }
        Item r = new Item(nextRecordingId++, e.channel, e.title, e.start, e.end);
        r.status = "pending";
        r.recurring = rule;
        r.event = e.id;
        recordings.put(r.id, r);
        return null;
    }

    // Adds a rule for the show's title on its channel, and pending recordings of its airings
    private String scheduleSeries(Item e) {
        if (e == null) {
            return "Unknown event";
        }
        for (Item rule : rules.values()) {
            if (rule.title.equals(e.title) && rule.channel == e.channel) {
                return "Already scheduled";
            }
        }
        if (e.end <= System.currentTimeMillis() / 1000) {
            return "The show has ended";
        }
        Item rule = new Item(nextRuleId++, e.channel, e.title, 0, 0);
        rules.put(rule.id, rule);
        for (Item o : events.values()) {
            if (o.channel == e.channel && o.title.equals(e.title)) {
                Item pending = pendingFor(o);
                if (pending != null) {
                    pending.recurring = rule.id;
                } else {
                    schedule(o, rule.id);
                }
            }
        }
        return null;
    }

    /*
     * HTTP
     */

    private void handle(HttpExchange ex) throws IOException {
        Response r;
        try {
            Map<String, String> q = new HashMap<String, String>();
            String query = ex.getRequestURI().getRawQuery();
            for (String pair : (query == null ? "" : query).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
            synchronized (this) {
                r = respond(ex.getRequestURI().getPath(), q);
            }
        } catch (Exception e) {
            e.printStackTrace();
            r = new Response(500, "text/plain", e.toString());
        }
        ex.getResponseHeaders().set("Content-Type", r.type);
        ex.sendResponseHeaders(r.code, r.body.length == 0 ? -1 : r.body.length);
        OutputStream out = ex.getResponseBody();
        out.write(r.body);
        out.close();
    }

    private static Response json(Object o) {
        return new Response(200, "application/json", o.toString());
    }

    private static Response ok() throws Exception {
        return json(new JSONObject().put("stat", "ok"));
    }

    private static Response failed(String msg) throws Exception {
        return json(new JSONObject().put("stat", "failed").put("msg", msg));
    }

    private static Response xml(String body) {
        return new Response(200, "text/xml", "<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n<rsp stat=" + body + "\n</rsp>\n");
    }

    private static int num(Map<String, String> q, String key) {
        try {
            return Integer.parseInt(q.get(key));
        } catch (Exception e) {
            return -1;
        }
    }

    private Response respond(String path, Map<String, String> q) throws Exception {
        String method = q.containsKey("method") ? q.get("method") : "";
        String sid = q.get("sid");
        long now = System.currentTimeMillis() / 1000;
        Response notFound = new Response(404, "text/plain", "Not found");
        if (!path.equals("/services/service") && !path.equals("/live")) {
            return notFound;
        }
        if (method.equals("session.initiate")) {
            String newSid = UUID.randomUUID().toString().replace("-", "");
            String salt = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
            salts.put(newSid, salt);
            return xml("\"ok\">\n<sid>" + newSid + "</sid>\n<salt>" + salt + "</salt>");
        }
        if (method.equals("session.login")) {
            String salt = salts.remove(sid);
            if (salt != null && md5(":" + md5(pin) + ":" + salt).equals(q.get("md5"))) {
                sids.add(sid);
                return xml("\"ok\">\n<sid>" + sid + "</sid>");
            }
            return xml("\"fail\">\n<err code=\"1\" msg=\"Login Failed\" />");
        }
        if (method.equals("channel.icon")) {
            JSONObject ch = channels.get(num(q, "channel_id"));
            // An icon is a plain 32 by 32 tile in a colour taken from the channel name, not the
            // channel's logo.
            return ch != null && ch.getBoolean("icon") ? new Response(200, "image/png", png(32, 32, ch.getString("name"))) : notFound;
        }
        if (!sids.contains(sid)) {
            return new Response(401, "application/json", new JSONObject().put("stat", "failed").put("msg", "Unauthorized").toString());
        }
        if (path.equals("/live")) {
            boolean known = q.containsKey("channeloid") ? channels.containsKey(num(q, "channeloid")) : playable(num(q, "recording"));
            return known ? stream() : notFound;
        }
        if (method.matches("(channel|recording)\\.transcode\\.\\w+")) {
            Response r = transcode(method.substring(0, method.indexOf('.')), method.substring(method.lastIndexOf('.') + 1), sid, q);
            return r == null ? notFound : r;
        }
        if (method.equals("channel.groups")) {
            JSONArray groups = new JSONArray().put(ALL_CHANNELS);
            for (int i = 0; i < data.getJSONArray("groups").length(); i++) {
                groups.put(data.getJSONArray("groups").getString(i));
            }
            return json(new JSONObject().put("groups", groups));
        }
        if (method.equals("channel.list")) {
            String group = q.get("group_id");
            JSONArray arr = new JSONArray();
            for (JSONObject ch : channels.values()) {
                if (group == null || group.equals(ALL_CHANNELS) || group.equals(ch.getString("group"))) {
                    arr.put(new JSONObject().put("channelId", ch.getInt("id")).put("channelName", ch.getString("name"))
                            .put("channelNumberFormated", ch.getString("number")).put("channelIcon", ch.getBoolean("icon")));
                }
            }
            return json(new JSONObject().put("channels", arr));
        }
        if (method.equals("channel.listings") || method.equals("channel.listings.current")) {
            int channel = num(q, "channel_id");
            boolean all = method.equals("channel.listings");
            if (!channels.containsKey(channel)) {
                return all ? failed("Unknown channel") : json(new JSONArray());
            }
            JSONArray arr = new JSONArray();
            for (Item e : events.values()) {
                if (e.channel == channel && (all || (e.start <= now && e.end > now))) {
                    arr.put(listing(e));
                }
            }
            JSONObject listings = new JSONObject().put("listings", arr);
            return json(all ? listings : new JSONArray().put(new JSONObject().put("channel", listings)));
        }
        if (method.equals("channel.listings.search")) {
            // The title pattern has % wildcards
            List<String> parts = new ArrayList<String>();
            for (String part : (q.containsKey("title") ? q.get("title") : "").split("%", -1)) {
                parts.add(Pattern.quote(part));
            }
            Pattern p = Pattern.compile(String.join(".*", parts), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
            List<Item> found = new ArrayList<Item>();
            for (Item e : events.values()) {
                if (e.end > now && p.matcher(e.title).matches()) {
                    found.add(e);
                }
            }
            JSONArray arr = new JSONArray();
            for (Item e : sorted(found, 1)) {
                arr.put(listing(e));
            }
            return json(new JSONObject().put("listings", arr));
        }
        if (method.equals("channel.show.artwork")) {
            String name = q.get("name");
            if (name == null || !shows.has(name)) {
                return notFound;
            }
            // Artwork is a plain tile coloured from the show name, 160 by 90 when landscape is
            // preferred and 60 by 90 otherwise, not a picture of the show.
            return new Response(200, "image/png", "landscape".equals(q.get("prefer")) ? png(160, 90, name) : png(60, 90, name));
        }
        if (method.equals("recording.list")) {
            return recordingList(q.get("filter"), now);
        }
        if (method.equals("recording.save") || method.equals("recording.recurring.save")) {
            Item e = events.get(num(q, "event_id"));
            String refused = method.equals("recording.save") ? schedule(e, 0) : scheduleSeries(e);
            return refused == null ? ok() : failed(refused);
        }
        if (method.equals("recording.delete")) {
            return recordings.remove(num(q, "recording_id")) != null ? ok() : failed("Unknown recording");
        }
        if (method.equals("recording.watched.set")) {
            Item r = recordings.get(num(q, "recording_id"));
            if (r == null || num(q, "position") < 0) {
                return failed("Unknown recording or position");
            }
            r.position = num(q, "position");
            return ok();
        }
        if (method.equals("recording.recurring.list")) {
            JSONArray arr = new JSONArray();
            for (Item rule : rules.values()) {
                arr.put(new JSONObject().put("id", rule.id).put("name", rule.title)
                        .put("period", "All episodes on " + channels.get(rule.channel).getString("name")));
            }
            return json(new JSONObject().put("recurrings", arr));
        }
        if (method.equals("recording.recurring.delete")) {
            int id = num(q, "recurring_id");
            if (rules.remove(id) == null) {
                return failed("Unknown recurring recording");
            }
            for (Iterator<Item> it = recordings.values().iterator(); it.hasNext(); ) {
                Item r = it.next();
                if (r.recurring == id && r.status.equals("pending")) {
                    it.remove();
                }
            }
            return ok();
        }
        return failed("Unknown method " + method);
    }

    private JSONObject listing(Item e) throws Exception {
        return new JSONObject().put("id", e.id).put("name", e.title).put("description", shows.getJSONObject(e.title).getString("description"))
                .put("start", e.start).put("end", e.end).put("channelId", e.channel);
    }

    private static List<Item> sorted(List<Item> list, final int order) {
        Collections.sort(list, new Comparator<Item>() {
            @Override
            public int compare(Item a, Item b) {
                return order * Long.compare(a.start, b.start);
            }
        });
        return list;
    }

    // filter "pending" (pending, recording: soonest first), "ready" (newest first), "recent" (ready
    // or failed, started in the last 3 days, newest first), anything else: all
    private Response recordingList(String filter, long now) throws Exception {
        List<Item> list = new ArrayList<Item>();
        for (Item r : recordings.values()) {
            boolean done = r.status.equals("ready") || r.status.equals("failed");
            if ("pending".equals(filter) ? r.status.equals("pending") || r.status.equals("recording")
                    : "ready".equals(filter) ? r.status.equals("ready")
                    : "recent".equals(filter) ? done && r.start >= now - 3 * 86400 : true) {
                list.add(r);
            }
        }
        JSONArray arr = new JSONArray();
        for (Item r : sorted(list, "pending".equals(filter) ? 1 : -1)) {
            JSONObject show = shows.getJSONObject(r.title);
            JSONObject j = new JSONObject().put("id", r.id).put("name", r.title).put("subtitle", show.getString("subtitle"))
                    .put("desc", show.getString("description")).put("status", r.status)
                    .put("channel", channels.get(r.channel).getString("name")).put("startTime", r.start).put("duration", r.end - r.start)
                    .put("recurringParent", r.recurring).put("epgEventId", r.event).put("playbackPosition", r.position);
            arr.put(r.reason != null ? j.put("reason", r.reason) : j);
        }
        return json(new JSONObject().put("recordings", arr));
    }

    private boolean playable(int id) {
        Item r = recordings.get(id);
        return r != null && !r.status.equals("pending");
    }

    // initiate, status (final with 100 % at the third poll), lease, stop, m3u8 (null: not found)
    private Response transcode(String kind, String call, String sid, Map<String, String> q) throws Exception {
        Transcode t = transcodes.get(sid);
        if (t != null && !t.kind.equals(kind)) {
            t = null;
        }
        if (call.equals("initiate")) {
            t = new Transcode();
            t.kind = kind;
            t.id = num(q, kind + "_id");
            if (kind.equals("channel") ? !channels.containsKey(t.id) : !playable(t.id)) {
                return failed("Unknown " + kind);
            }
            if (kind.equals("recording")) {
                t.seek = Math.max(0, num(q, "seek"));
                t.duration = (int) (recordings.get(t.id).end - recordings.get(t.id).start);
            }
            transcodes.put(sid, t);
            return ok();
        }
        if (call.equals("stop")) {
            if (t != null) {
                transcodes.remove(sid);
            }
            return ok();
        }
        if (t == null) {
            return call.equals("m3u8") ? null : failed("No transcode has been initiated");
        }
        if (call.equals("status")) {
            t.polls++;
            // Progress is counted in polls, not time: the first poll reports 33 %, the second 66
            // %, and the third and every later one report final, Ready and 100 %, however quickly
            // they come. A real server reports how far its transcode has actually got.
            int percentage = t.polls < 3 ? t.polls * 33 : 100;
            return json(new JSONObject().put("final", t.polls >= 3).put("status", t.polls < 3 ? "Transcoding " + percentage + "%" : "Ready")
                    .put("duration", t.duration).put("percentage", percentage));
        }
        if (call.equals("lease")) {
            // The lease changes nothing, because transcodes here never expire. One ends only on
            // stop, or when the same session initiates another.
            return ok();
        }
        if (!call.equals("m3u8")) {
            return failed("Unknown method " + kind + ".transcode." + call);
        }
        String seg = "/live?" + (kind.equals("channel") ? "channeloid=" : "recording=") + t.id + "&sid=" + sid + "&seg=";
        StringBuilder m = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:6\n");
        if (kind.equals("channel")) {
            // A live window of three 6 s segments
            long first = (System.currentTimeMillis() - t.started) / 6000;
            m.append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
            for (long i = first; i < first + 3; i++) {
                m.append("#EXTINF:6.0,\n").append(seg).append(i).append('\n');
            }
        } else {
            m.append("#EXT-X-PLAYLIST-TYPE:VOD\n#EXT-X-MEDIA-SEQUENCE:0\n");
            int left = Math.max(6, t.duration - t.seek);
            for (int i = 0; i * 6 < left; i++) {
                m.append("#EXTINF:").append(Math.min(6, left - i * 6)).append(".0,\n").append(seg).append(i).append('\n');
            }
            m.append("#EXT-X-ENDLIST\n");
        }
        return new Response(200, "application/vnd.apple.mpegurl", m.toString());
    }

    // A finite MPEG-TS stream: 200 null packets
    private static Response stream() {
        // Every segment URL for a channel or recording gets this same body: 200 null packets (PID
        // 0x1FFF, payload only) with no picture or sound, whatever the seg value. A real server
        // sends the programme itself.
        byte[] ts = new byte[188 * 200];
        Arrays.fill(ts, (byte) 0xff);
        for (int i = 0; i < ts.length; i += 188) {
            ts[i] = 0x47;
            ts[i + 1] = 0x1f;
            ts[i + 3] = 0x10;
        }
        return new Response(200, "video/mp2t", ts);
    }

    static String md5(String s) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    // A plain PNG in one colour taken from the name
    private static byte[] png(int w, int h, String name) throws IOException {
        int rgb = name.hashCode() & 0x7f7f7f | 0x404040;
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        DeflaterOutputStream d = new DeflaterOutputStream(z);
        for (int y = 0; y < h; y++) {
            d.write(0);
            for (int x = 0; x < w; x++) {
                d.write(new byte[] {(byte) (rgb >> 16), (byte) (rgb >> 8), (byte) rgb});
            }
        }
        d.close();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
        chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] {8, 2, 0, 0, 0}).array());
        chunk(out, "IDAT", z.toByteArray());
        chunk(out, "IEND", new byte[0]);
        return out.toByteArray();
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] body) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(body);
        out.write(ByteBuffer.allocate(4).putInt(body.length).array());
        out.write(t);
        out.write(body);
        out.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
    }
}
