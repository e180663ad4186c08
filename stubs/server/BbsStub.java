package server;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the car site's forum (BBS) server of the forum module: the forum tree (intf-bbs-get-all-forums),
 * the topics of a forum (intf-bbs-get-topics), the HTML pages of a topic (intf-bbs-get-posts and the topic's web
 * URL intf-bbs-web-posts), picture upload (intf-bbs-upload-image), new topics (intf-bbs-post), replies
 * (intf-bbs-reply) and the recommend banner (intf-bbs-recommend-icon). Computed from stubs/data/bbs.json (forum
 * tree, hot forums, banner, users, topics with their posts) and from what was posted, kept in memory. Posting
 * needs the cookie common_session_id of a session that CommentStub's login handed out.
 */
class BbsStub {
    static final int POSTS_PER_PAGE = 10;

    private final StubServer s;
    private JSONObject data;
    private final Map<Long, JSONObject> forums = new HashMap<Long, JSONObject>();
    private final Map<Long, String[]> users = new HashMap<Long, String[]>();
    private final List<Topic> topics = new ArrayList<Topic>();
    private final List<byte[]> uploads = new ArrayList<byte[]>();
    private final List<String> uploadTypes = new ArrayList<String>();

    static class Topic {
        long id;
        long forum;
        String title;
        boolean digest;
        long views;
        final List<Post> posts = new ArrayList<Post>();

        long lastTime() {
            return posts.get(posts.size() - 1).time;
        }
    }

    static class Post {
        long user;
        long time;
        String text;

        Post(long user, long time, String text) {
            this.user = user;
            this.time = time;
            this.text = text;
        }
    }

    private BbsStub(StubServer s) {
        this.s = s;
    }

    static void register(StubServer s) {
        BbsStub b = new BbsStub(s);
        s.handle("/bbs/forums", b::forums);
        s.handle("/bbs/topics/", b::topics);
        s.handle("/bbs/posts/", b::posts);
        s.handle("/bbs/topic/", b::webPage);
        s.handle("/bbs/upload", b::upload);
        s.handle("/bbs/post/", b::post);
        s.handle("/bbs/reply/", b::reply);
        s.handle("/bbs/recommend", b::recommend);
    }

    private void load() throws Exception {
        if (data != null) {
            return;
        }
        data = s.readJson("bbs.json");
        index(data.getJSONObject("forums"));
        JSONObject u = data.getJSONObject("users");
        for (Iterator<?> it = u.keys(); it.hasNext();) {
            String id = (String) it.next();
            users.put(Long.parseLong(id), new String[] {u.getJSONObject(id).getString("name"),
                    u.getJSONObject(id).getString("nickname")});
        }
        SimpleDateFormat time = format();
        for (JSONObject t : StubServer.items(data.getJSONArray("topics"))) {
            Topic topic = new Topic();
            topic.id = t.getLong("id");
            topic.forum = t.getLong("forum");
            topic.title = t.getString("title");
            topic.digest = t.optBoolean("digest");
            topic.views = t.optLong("views");
            JSONArray posts = t.getJSONArray("posts");
            for (int i = 0; i < posts.length(); i++) {
                JSONArray p = posts.getJSONArray(i);
                topic.posts.add(new Post(p.getLong(0), time.parse(p.getString(1)).getTime(), p.getString(2)));
            }
            topics.add(topic);
        }
    }

    private void index(JSONObject node) throws Exception {
        forums.put(node.getLong("id"), node);
        JSONArray children = node.optJSONArray("children");
        for (int i = 0; children != null && i < children.length(); i++) {
            index(children.getJSONObject(i));
        }
    }

    static SimpleDateFormat format() {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        f.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        return f;
    }

    /** [id, name, logo URL]: a forum as the app's tree names it */
    private JSONArray me(JSONObject node) throws Exception {
        return new JSONArray().put(node.getLong("id")).put(node.getString("name"))
                .put(s.url(node.optString("logo", "")));
    }

    private JSONObject tree(JSONObject node) throws Exception {
        JSONObject out = new JSONObject().put("me", me(node));
        JSONArray children = node.optJSONArray("children");
        if (children != null) {
            JSONArray list = new JSONArray();
            for (int i = 0; i < children.length(); i++) {
                list.put(tree(children.getJSONObject(i)));
            }
            out.put("children", list);
        }
        return out;
    }

    /** GET /bbs/forums: the forum tree; the root's "hot" forums seed the favourites */
    synchronized void forums(StubServer.Request r) throws Exception {
        load();
        JSONObject root = tree(data.getJSONObject("forums"));
        JSONArray hot = new JSONArray();
        JSONArray ids = data.optJSONArray("hot");
        for (int i = 0; ids != null && i < ids.length(); i++) {
            JSONObject node = forums.get(ids.getLong(i));
            if (node != null) {
                hot.put(me(node));
            }
        }
        root.put("hot", hot);
        r.json(root);
    }

    private Long id(String text) {
        return text.matches("\\d{1,18}") ? Long.valueOf(text) : null;
    }

    private Topic topic(String idText) {
        Long id = id(idText);
        for (Topic t : topics) {
            if (id != null && t.id == id) {
                return t;
            }
        }
        return null;
    }

    String webUrl(Topic t) {
        return s.url("/bbs/topic/" + t.id + ".html");
    }

    private String[] user(long id) {
        String[] u = users.get(id);
        return u != null ? u : new String[] {"user" + id, "user" + id};
    }

    /** GET /bbs/topics/<forumId>[?[filter=pick&]pageSize=20&pageNo=n]: newest activity first */
    synchronized void topics(StubServer.Request r) throws Exception {
        load();
        Long forumId = id(r.path);
        JSONObject forum = forumId == null || forumId == 0 ? null : forums.get(forumId);
        if (forum == null) {
            r.notFound();
            return;
        }
        boolean pick = "pick".equals(r.param("filter", null));
        List<Topic> list = new ArrayList<Topic>();
        for (Topic t : topics) {
            if (t.forum == forumId && (!pick || t.digest)) {
                list.add(t);
            }
        }
        Collections.sort(list, new Comparator<Topic>() {
            public int compare(Topic a, Topic b) {
                return Long.compare(b.lastTime(), a.lastTime());
            }
        });
        int pageSize = Math.max(1, r.intParam("pageSize", 20));
        int pageNo = Math.max(1, r.intParam("pageNo", 1));
        JSONArray topicList = new JSONArray();
        for (int i = (pageNo - 1) * pageSize; i < list.size() && i < pageNo * pageSize; i++) {
            Topic t = list.get(i);
            Post first = t.posts.get(0);
            String[] author = user(first.user);
            boolean picture = false;
            for (Post p : t.posts) {
                picture |= p.text.contains("[img]");
            }
            topicList.put(new JSONObject()
                    .put("author", new JSONObject().put("name", author[0]).put("nickname", author[1])
                            .put("userId", first.user))
                    .put("createAt", first.time).put("flag", t.digest ? "精" : picture ? "图" : "")
                    .put("replyCount", t.posts.size() - 1).put("title", t.title).put("topicId", t.id)
                    .put("uri", webUrl(t)).put("view", t.views));
        }
        r.json(new JSONObject().put("forum", new JSONObject().put("id", forumId).put("name", forum.getString("name")))
                .put("pageNo", pageNo).put("pageSize", pageSize).put("total", list.size())
                .put("topicList", topicList));
    }

    /** GET /bbs/posts/<topicId>?[authorId=uid&][pageNo=N]: one page of a topic's posts */
    synchronized void posts(StubServer.Request r) throws Exception {
        load();
        page(r, r.path);
    }

    /** GET /bbs/topic/<topicId>.html: the topic's web URL, its first page */
    synchronized void webPage(StubServer.Request r) throws Exception {
        load();
        page(r, r.path.replaceFirst("\\.html$", ""));
    }

    private void page(StubServer.Request r, String idText) throws Exception {
        Topic t = topic(idText);
        if (t == null) {
            r.notFound();
            return;
        }
        String authorId = r.param("authorId", null);
        List<Integer> floors = new ArrayList<Integer>();
        for (int i = 0; i < t.posts.size(); i++) {
            if (authorId == null || String.valueOf(t.posts.get(i).user).equals(authorId)) {
                floors.add(i);
            }
        }
        int pageCount = Math.max(1, (floors.size() + POSTS_PER_PAGE - 1) / POSTS_PER_PAGE);
        int pageNo = Math.min(pageCount, Math.max(1, r.intParam("pageNo", 1)));
        if (pageNo == 1) {
            t.views++;
        }
        SimpleDateFormat time = format();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/>\n");
        html.append("<meta name=\"pageCount\" content=\"").append(pageCount).append("\"/>\n");
        html.append("<meta name=\"title\" content=\"").append(escape(t.title)).append("\"/>\n");
        html.append("<meta name=\"webUrl\" content=\"").append(escape(webUrl(t))).append("\"/>\n");
        html.append("<meta name=\"userId\" content=\"").append(t.posts.get(0).user).append("\"/>\n");
        html.append("<title>").append(escape(t.title)).append("</title></head><body>\n");
        html.append("<h3>").append(escape(t.title)).append("</h3>\n");
        for (int i = (pageNo - 1) * POSTS_PER_PAGE; i < floors.size() && i < pageNo * POSTS_PER_PAGE; i++) {
            int floor = floors.get(i);
            Post p = t.posts.get(floor);
            html.append("<div class=\"post\"><p class=\"floor\">").append(floor == 0 ? "楼主" : (floor + 1) + "楼")
                    .append(" ").append(escape(user(p.user)[1])).append(" ").append(time.format(p.time))
                    .append("</p>\n<div class=\"message\">").append(message(p.text)).append("</div></div>\n");
        }
        html.append("<p class=\"page\">").append(pageNo).append("/").append(pageCount).append("</p>\n</body></html>\n");
        r.html(html.toString());
    }

    static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** a post's text as HTML: [img]url[/img] becomes the picture */
    private String message(String text) {
        Matcher m = Pattern.compile("\\[img\\](.*?)\\[/img\\]").matcher(escape(text));
        StringBuffer out = new StringBuffer();
        while (m.find()) {
            m.appendReplacement(out, Matcher.quoteReplacement("<img src=\"" + s.url(m.group(1)) + "\"/>"));
        }
        m.appendTail(out);
        return out.toString().replace("\n", "<br/>\n");
    }

    /** the logged-in user of the request's session: [userId, name, nickname], or null */
    private String[] sessionUser(StubServer.Request r) throws Exception {
        String sid = r.cookie("common_session_id");
        JSONObject account = sid == null ? null : CommentStub.user(sid);
        if (account == null) {
            return null;
        }
        long id = account.getLong("userId");
        String name = account.getString("username");
        if (!users.containsKey(id)) {
            users.put(id, new String[] {name, account.optString("nickname", name)});
        }
        return new String[] {String.valueOf(id), name};
    }

    private boolean refused(StubServer.Request r, String[] user) throws Exception {
        if (!"POST".equals(r.method())) {
            r.send(405, "text/plain", "POST only".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        if (user == null) {
            r.send(401, "application/json; charset=utf-8",
                    "{\"error\":\"not logged in\"}".getBytes(StandardCharsets.UTF_8));
            return true;
        }
        return false;
    }

    private static boolean blank(String text) {
        return text == null || text.trim().isEmpty();
    }

    private void created(StubServer.Request r, Topic t) throws Exception {
        r.exchange.getResponseHeaders().set("Location", webUrl(t));
        r.send(201, "application/json; charset=utf-8",
                new JSONObject().put("Location", webUrl(t)).toString().getBytes(StandardCharsets.UTF_8));
    }

    /** POST /bbs/post/<forumId>, form title, message, agent: a new topic; 201 {"Location": its web URL} */
    synchronized void post(StubServer.Request r) throws Exception {
        load();
        String[] user = sessionUser(r);
        if (refused(r, user)) {
            return;
        }
        Long forumId = id(r.path);
        if (forumId == null || forumId == 0 || !forums.containsKey(forumId)) {
            r.notFound();
            return;
        }
        Map<String, String> form = r.form();
        if (blank(form.get("title")) || blank(form.get("message"))) {
            r.send(400, "text/plain", "title and message needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        Topic t = new Topic();
        for (Topic other : topics) {
            t.id = Math.max(t.id, other.id);
        }
        t.id++;
        t.forum = forumId;
        t.title = form.get("title").trim();
        t.posts.add(new Post(Long.parseLong(user[0]), System.currentTimeMillis(), form.get("message").trim()));
        topics.add(t);
        created(r, t);
    }

    /** POST /bbs/reply/<topicId>, form message, agent: appends a post; 201 */
    synchronized void reply(StubServer.Request r) throws Exception {
        load();
        String[] user = sessionUser(r);
        if (refused(r, user)) {
            return;
        }
        Topic t = topic(r.path);
        if (t == null) {
            r.notFound();
            return;
        }
        String message = r.form().get("message");
        if (blank(message)) {
            r.send(400, "text/plain", "message needed".getBytes(StandardCharsets.UTF_8));
            return;
        }
        t.posts.add(new Post(Long.parseLong(user[0]), System.currentTimeMillis(), message.trim()));
        created(r, t);
    }

    /**
     * POST /bbs/upload, multipart part "file": stores the picture, answers {"files":[{"url":..}]};
     * GET /bbs/upload/<n>.<ext> serves it
     */
    synchronized void upload(StubServer.Request r) throws Exception {
        load();
        if ("GET".equals(r.method())) {
            Matcher m = Pattern.compile("/(\\d+)(\\.\\w+)?").matcher(r.path);
            int n = m.matches() ? Integer.parseInt(m.group(1)) : 0;
            if (n < 1 || n > uploads.size()) {
                r.notFound();
            } else {
                r.send(200, uploadTypes.get(n - 1), uploads.get(n - 1));
            }
            return;
        }
        if (refused(r, sessionUser(r))) {
            return;
        }
        String[] part = filePart(r.exchange.getRequestHeaders().getFirst("Content-Type"), r.body());
        if (part == null) {
            r.send(400, "text/plain", "no part \"file\"".getBytes(StandardCharsets.UTF_8));
            return;
        }
        uploads.add(part[0].getBytes(StandardCharsets.ISO_8859_1));
        uploadTypes.add(part[2]);
        Matcher ext = Pattern.compile("(\\.\\w+)$").matcher(part[1]);
        String url = s.url("/bbs/upload/" + uploads.size() + (ext.find() ? ext.group(1) : ""));
        r.json(new JSONObject().put("files", new JSONArray().put(new JSONObject().put("url", url))));
    }

    /** the part named "file" of a multipart body: [bytes as ISO-8859-1 text, file name, content type], or null */
    static String[] filePart(String contentType, byte[] body) {
        Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(contentType == null ? "" : contentType);
        if (!b.find()) {
            return null;
        }
        String text = new String(body, StandardCharsets.ISO_8859_1);
        String delimiter = "--" + b.group(1);
        int at = text.indexOf(delimiter);
        while (at >= 0) {
            int head = at + delimiter.length() + 2;
            int content = text.indexOf("\r\n\r\n", head);
            int end = text.indexOf("\r\n" + delimiter, head);
            if (content < 0 || end < 0 || content > end) {
                return null;
            }
            String headers = text.substring(head, content);
            if (Pattern.compile("name=\"file\"").matcher(headers).find()) {
                Matcher name = Pattern.compile("filename=\"([^\"]*)\"").matcher(headers);
                Matcher type = Pattern.compile("(?i)content-type:\\s*(\\S+)").matcher(headers);
                return new String[] {text.substring(content + 4, end), name.find() ? name.group(1) : "",
                        type.find() ? type.group(1) : "application/octet-stream"};
            }
            at = end + 2;
        }
        return null;
    }

    /** GET /bbs/recommend: the banner; pcaction links carry {"topicId":..} or {"bbsId":..} */
    synchronized void recommend(StubServer.Request r) throws Exception {
        load();
        StringBuilder html = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/></head>"
                + "<body style=\"margin:0\">\n");
        JSONArray items = data.optJSONArray("recommend");
        for (int i = 0; items != null && i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONObject link = new JSONObject();
            String caption;
            if (item.has("topicId")) {
                Topic t = topic(String.valueOf(item.get("topicId")));
                if (t == null) {
                    continue;
                }
                link.put("topicId", String.valueOf(t.id));
                caption = t.title;
            } else {
                JSONObject forum = forums.get(item.getLong("bbsId"));
                if (forum == null) {
                    continue;
                }
                link.put("bbsId", String.valueOf(forum.getLong("id")));
                caption = forum.getString("name");
            }
            html.append("<a href=\"pcaction://bbs_recommend/").append(URLEncoder.encode(link.toString(), "UTF-8"))
                    .append("\"><img src=\"").append(escape(s.url(item.getString("image")))).append("\" alt=\"")
                    .append(escape(caption)).append("\"/>").append(escape(caption)).append("</a>\n");
        }
        r.html(html.append("</body></html>\n").toString());
    }
}
