package server;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the site's news servers: the channel article lists (intf-mrobot-article-list), the market lists,
 * the article pages (intf-mrobot-article), the article search (intf-mrobot-article-search) and the offline
 * download lists and zips, all computed from stubs/data/news.json.
 */
class NewsStub {
    static void register(final StubServer s) {
        // /article/list/<channelId>?pageNo=n: pinned items and focus on page 1, then pageSize normal items a page
        s.handle("/article/list/", r -> {
            JSONObject news = s.readJson("news.json");
            JSONObject channel = channel(news, r.path);
            if (channel == null) {
                r.notFound();
                return;
            }
            int size = news.optInt("pageSize", 5), page = r.intParam("pageNo", 1);
            long cid = channel.getLong("id");
            JSONArray top = channel.optJSONArray("top") == null ? new JSONArray() : channel.getJSONArray("top");
            List<JSONObject> normal = new ArrayList<JSONObject>();
            for (JSONObject a : StubServer.items(news.getJSONArray("articles"))) {
                if (contains(a.getJSONArray("channels"), cid) && !contains(top, a.getLong("id"))) {
                    normal.add(a);
                }
            }
            JSONArray list = new JSONArray(), focus = new JSONArray();
            if (page == 1) {
                for (int i = 0; i < top.length(); i++) {
                    list.put(item(s, article(news, top.getLong(i)), 1, null));
                }
                JSONArray f = channel.optJSONArray("focus");
                for (int i = 0; f != null && i < f.length(); i++) {
                    focus.put(f.get(i) instanceof JSONObject ? focusAd(s, f.getJSONObject(i))
                            : item(s, article(news, f.getLong(i)), 0, null));
                }
            }
            for (int i = Math.max(0, (page - 1) * size); i < Math.min(normal.size(), page * size); i++) {
                list.put(item(s, normal.get(i), 0, null));
            }
            r.json(new JSONObject().put("focus", focus).put("articleList", list));
        });

        // /article/market/<n>[?pageNo=n]: the articles of market section n, tags as summary
        s.handle("/article/market/", r -> {
            JSONObject news = s.readJson("news.json");
            if (!r.path.matches("\\d+")) {
                r.notFound();
                return;
            }
            int market = Integer.parseInt(r.path), size = news.optInt("pageSize", 5), page = r.intParam("pageNo", 0);
            List<JSONObject> all = new ArrayList<JSONObject>();
            for (JSONObject a : StubServer.items(news.getJSONArray("articles"))) {
                if (a.optInt("market") == market) {
                    all.add(a);
                }
            }
            int from = page > 0 ? (page - 1) * size : 0, to = page > 0 ? Math.min(all.size(), page * size) : all.size();
            JSONArray list = new JSONArray();
            for (int i = from; i < to; i++) {
                list.put(item(s, all.get(i), 0, all.get(i).optString("tags", all.get(i).optString("summary"))));
            }
            r.json(new JSONObject().put("article", list));
        });

        // /article/page/<id>[?pageNo=N]: page N of the article as HTML
        s.handle("/article/page/", r -> {
            JSONObject a = article(s.readJson("news.json"), r.path);
            int page = r.intParam("pageNo", 1);
            if (a == null || page < 1 || page > a.getJSONArray("pages").length()) {
                r.notFound();
            } else {
                r.html(page(s, a, page));
            }
        });

        // /article/search?q=kw[&clusterQuery=(cluster_channel:cat)]: counts by category, or the hits of one category
        s.handle("/article/search", r -> {
            String q = r.param("q", "").trim().toLowerCase(Locale.ROOT);
            String cluster = r.param("clusterQuery", null);
            Matcher m = Pattern.compile("\\(cluster_channel:(.*)\\)").matcher(cluster == null ? "" : cluster);
            String category = m.matches() ? m.group(1) : null;
            Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
            JSONArray hits = new JSONArray();
            for (JSONObject a : StubServer.items(s.readJson("news.json").getJSONArray("articles"))) {
                String text = (a.getString("title") + "\n" + a.optString("summary")).toLowerCase(Locale.ROOT);
                if (q.isEmpty() || !text.contains(q)) {
                    continue;
                }
                String cat = a.getString("category");
                counts.put(cat, counts.containsKey(cat) ? counts.get(cat) + 1 : 1);
                if (cat.equals(category)) {
                    hits.put(new JSONObject().put("id", String.valueOf(a.getLong("id")))
                            .put("title", a.getString("title")).put("url", webUrl(s, a.getLong("id"))));
                }
            }
            if (cluster != null) {
                r.json(new JSONObject().put("articleList", hits));
                return;
            }
            JSONArray stats = new JSONArray();
            for (Map.Entry<String, Integer> e : counts.entrySet()) {
                stats.put(e.getKey() + "_" + e.getValue());
            }
            r.json(new JSONObject().put("statistic", new JSONObject().put("cluster_channel", stats)));
        });

        // /offline/channels: the channels marked "offline"
        s.handle("/offline/channels", r -> {
            JSONArray ids = new JSONArray();
            for (JSONObject c : StubServer.items(s.readJson("news.json").getJSONArray("channels"))) {
                if (c.optBoolean("offline")) {
                    ids.put(c.getLong("id"));
                }
            }
            r.json(new JSONObject().put("channels", ids));
        });

        // /offline/articles/<channelId>: every article of the channel, with the URL of its zip
        s.handle("/offline/articles/", r -> {
            JSONObject news = s.readJson("news.json");
            JSONObject channel = channel(news, r.path);
            if (channel == null) {
                r.notFound();
                return;
            }
            JSONArray list = new JSONArray();
            for (JSONObject a : StubServer.items(news.getJSONArray("articles"))) {
                if (contains(a.getJSONArray("channels"), channel.getLong("id"))) {
                    list.put(new JSONObject().put("id", a.getLong("id"))
                            .put("url", s.url("/offline/zip/" + a.getLong("id") + ".zip")).put("image", s.url(a.optString("image"))));
                }
            }
            r.json(new JSONObject().put("articles", list));
        });

        // /offline/zip/<id>.zip: meta.json {"html":["1.html",...]} and the pages; honours "Range: bytes=N-"
        s.handle("/offline/zip/", r -> {
            JSONObject a = article(s.readJson("news.json"), r.path.replace(".zip", ""));
            if (a == null) {
                r.notFound();
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ZipOutputStream zip = new ZipOutputStream(out);
            JSONArray names = new JSONArray();
            for (int i = 1; i <= a.getJSONArray("pages").length(); i++) {
                entry(zip, i + ".html", page(s, a, i));
                names.put(i + ".html");
            }
            entry(zip, "meta.json", new JSONObject().put("html", names).toString());
            zip.close();
            byte[] bytes = out.toByteArray();
            String range = r.exchange.getRequestHeaders().getFirst("Range");
            r.exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
            if (range == null || !range.trim().matches("bytes=\\d+-")) {
                r.send(200, "application/zip", bytes);
                return;
            }
            int from = Integer.parseInt(range.trim().substring(6, range.trim().length() - 1));
            if (from >= bytes.length) {
                r.exchange.getResponseHeaders().set("Content-Range", "bytes */" + bytes.length);
                r.send(416, "application/zip", new byte[0]);
            } else {
                r.exchange.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (bytes.length - 1) + "/" + bytes.length);
                r.send(206, "application/zip", Arrays.copyOfRange(bytes, from, bytes.length));
            }
        });
    }

    /** the article's web URL (also its comment key, topicUrl) */
    static String webUrl(StubServer s, long id) {
        return s.url("/article/page/" + id);
    }

    static JSONObject article(JSONObject news, Object id) throws Exception {
        for (JSONObject a : StubServer.items(news.getJSONArray("articles"))) {
            if (String.valueOf(a.getLong("id")).equals(String.valueOf(id))) {
                return a;
            }
        }
        return null;
    }

    static JSONObject channel(JSONObject news, String id) throws Exception {
        for (JSONObject c : StubServer.items(news.getJSONArray("channels"))) {
            if (String.valueOf(c.getLong("id")).equals(id)) {
                return c;
            }
        }
        return null;
    }

    static boolean contains(JSONArray ids, long id) throws Exception {
        for (int i = 0; i < ids.length(); i++) {
            if (ids.getLong(i) == id) {
                return true;
            }
        }
        return false;
    }

    /** a list item of an article; type 0 = normal, 1 = pinned */
    static JSONObject item(StubServer s, JSONObject a, int type, String summary) throws Exception {
        return new JSONObject().put("id", String.valueOf(a.getLong("id"))).put("title", a.getString("title"))
                .put("url", webUrl(s, a.getLong("id"))).put("image", s.url(a.optString("image")))
                .put("pubDate", a.optString("pubDate")).put("summary", summary != null ? summary : a.optString("summary"))
                .put("type", type).put("counter", "").put("viewCounter", "").put("clickCounter", "");
    }

    /** a focus item of the data that is not an article (an ad): its paths made into URLs */
    static JSONObject focusAd(StubServer s, JSONObject f) throws Exception {
        JSONObject item = new JSONObject().put("id", f.getString("id")).put("title", f.getString("title"))
                .put("pubDate", f.optString("pubDate")).put("summary", f.optString("summary")).put("type", 0);
        for (String key : new String[] {"url", "image", "counter", "viewCounter", "clickCounter"}) {
            item.put(key, s.url(f.optString(key)));
        }
        return item;
    }

    /** page n of an article as the app shows it */
    static String page(StubServer s, JSONObject a, int n) throws Exception {
        JSONArray pages = a.getJSONArray("pages");
        String title = esc(a.getString("title")), url = webUrl(s, a.getLong("id")), image = s.url(a.optString("image"));
        StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/>\n");
        h.append("<meta name=\"pageCount\" content=\"").append(pages.length()).append("\"/>\n");
        h.append("<meta name=\"title\" content=\"").append(title).append("\"/>\n");
        h.append("<meta name=\"url\" content=\"").append(url).append("\"/>\n");
        h.append("<meta name=\"topicUrl\" content=\"").append(url).append("\"/>\n");
        h.append("<title>").append(title).append("</title>\n<script>\n");
        h.append("var APP = {env: {}, setEnv: function(o) { APP.env = o; }};\n");
        h.append("function firstPic() { return ").append(image.isEmpty() ? "null" : "'" + image + "'").append("; }\n");
        h.append("</script></head>\n<body>\n<h1>").append(title).append("</h1>\n");
        h.append("<div class='info'>").append(esc(a.optString("pubDate"))).append(" 来源：").append(esc(a.optString("source")))
                .append(" 作者：").append(esc(a.optString("author"))).append("</div>\n");
        if (a.optBoolean("adTitle")) {
            h.append("<div class='ad_btxwz' style='display:none;'></div>\n");
        }
        if (n == 1 && !image.isEmpty()) {
            h.append("<p><img src='").append(image).append("'/></p>\n");
        }
        for (String p : pages.getString(n - 1).split("\n")) {
            h.append("<p>").append(esc(p)).append("</p>\n");
        }
        h.append("<div class='pages'>");
        for (int i = 1; i <= pages.length(); i++) {
            h.append(i == n ? "<b>" + i + "</b> " : "<a href='pcaction://webview_pageTo/" + i + "'>" + i + "</a> ");
        }
        h.append("</div>\n<a href='pcaction://webview_fullscreen/'>全屏阅读</a>\n</body></html>\n");
        return h.toString();
    }

    static void entry(ZipOutputStream zip, String name, String text) throws Exception {
        ZipEntry e = new ZipEntry(name);
        e.setTime(1336406400000L); // fixed, so that the same article always gives the same bytes (Range)
        zip.putNextEntry(e);
        zip.write(text.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
