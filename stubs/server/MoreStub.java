package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the site's ad servers (intf-ad-info, intf-ad-cms), its counters (intf-counter, intf-user-activity),
 * the about page (intf-cms-about-us) and the push messages (intf-message), from stubs/data/more.json. Counter hits
 * and activity events are kept in memory; tests read them with hits(id) and activities().
 */
public class MoreStub {
    private static final Map<Integer, Integer> hits = new HashMap<Integer, Integer>();
    private static final List<JSONObject> activities = new ArrayList<JSONObject>();
    private static long start;

    static void register(final StubServer s) {
        synchronized (hits) {
            hits.clear();
            activities.clear();
        }
        start = System.currentTimeMillis();

        // /ad/info?id=<adId>&media=js: the ad of that id
        s.handle("/ad/info", r -> {
            for (JSONObject ad : StubServer.items(s.readJson("more.json").getJSONArray("ads"))) {
                if (ad.getString("id").equals(r.param("id", ""))) {
                    r.json(urls(s, ad));
                    return;
                }
            }
            r.notFound();
        });

        s.handle("/ad/cms", r -> r.json(urls(s, s.readJson("more.json").getJSONObject("adCms"))));

        // /counter/count?id=n: one hit of counter n
        s.handle("/counter/count", r -> {
            if (!r.param("id", "").matches("\\d+")) {
                r.send(400, "text/plain", "bad id".getBytes("UTF-8"));
                return;
            }
            int id = Integer.parseInt(r.param("id", ""));
            synchronized (hits) {
                hits.put(id, hits(id) + 1);
            }
            r.json(new JSONObject().put("status", 0));
        });

        // POST /counter/activity, form field "events" = a JSON array of events
        s.handle("/counter/activity", r -> {
            JSONArray events;
            try {
                events = new JSONArray(r.form().get("events"));
            } catch (Exception e) {
                r.send(400, "text/plain", "bad events".getBytes("UTF-8"));
                return;
            }
            synchronized (hits) {
                for (int i = 0; i < events.length(); i++) {
                    activities.add(events.getJSONObject(i));
                }
            }
            r.json(new JSONObject().put("status", 0));
        });

        s.handle("/cms/about", r -> {
            JSONObject about = s.readJson("more.json").getJSONObject("about");
            String title = NewsStub.esc(about.getString("title"));
            StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>")
                    .append(title).append("</title></head>\n<body>\n<h2>").append(title).append("</h2>\n");
            JSONArray ps = about.getJSONArray("paragraphs");
            for (int i = 0; i < ps.length(); i++) {
                h.append("<p>").append(NewsStub.esc(ps.getString(i))).append("</p>\n");
            }
            h.append("<p class='contact'>").append(NewsStub.esc(about.optString("contact"))).append("</p>\n</body></html>\n");
            r.html(h.toString());
        });

        // /message/list?latestTime=ms: the messages newer than latestTime, newest first; a message's time is
        // the server's start plus its "minutes"
        s.handle("/message/list", r -> {
            long latest = r.param("latestTime", "").matches("-?\\d+") ? Long.parseLong(r.param("latestTime", "")) : 0;
            List<JSONObject> list = new ArrayList<JSONObject>();
            for (JSONObject m : StubServer.items(s.readJson("more.json").getJSONArray("messages"))) {
                long time = start + m.getLong("minutes") * 60000;
                if (time > latest) {
                    list.add(new JSONObject().put("id", m.getLong("id")).put("title", m.getString("title"))
                            .put("text", m.getString("text")).put("time", time));
                }
            }
            list.sort((a, b) -> Long.compare(b.optLong("time"), a.optLong("time")));
            r.json(new JSONObject().put("messages", new JSONArray(list)));
        });
    }

    /** the hits of counter id since the start */
    public static int hits(int id) {
        synchronized (hits) {
            Integer n = hits.get(id);
            return n == null ? 0 : n;
        }
    }

    /** the user-activity events received since the start, oldest first */
    public static List<JSONObject> activities() {
        synchronized (hits) {
            return new ArrayList<JSONObject>(activities);
        }
    }

    /** a copy of the data with every path ("/...") made into a URL of this server */
    static Object urls(StubServer s, Object json) throws Exception {
        if (json instanceof JSONObject) {
            JSONObject in = (JSONObject) json, out = new JSONObject();
            for (Iterator<String> keys = in.keys(); keys.hasNext();) {
                String key = keys.next();
                out.put(key, urls(s, in.get(key)));
            }
            return out;
        }
        if (json instanceof JSONArray) {
            JSONArray in = (JSONArray) json, out = new JSONArray();
            for (int i = 0; i < in.length(); i++) {
                out.put(urls(s, in.get(i)));
            }
            return out;
        }
        return json instanceof String && ((String) json).startsWith("/") ? s.url((String) json) : json;
    }
}
