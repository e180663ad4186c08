package server;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the site's comment servers (intf-comment-info, intf-comment-setting, intf-comment-topics,
 * intf-comment-submit) and its passport login (intf-login), from stubs/data/comments.json and the articles of
 * news.json. Every article has a comment topic, id 100000 + article id; its comments are those of the data plus
 * the ones posted since the server started. Logins create sessions that the forum part checks too.
 */
class CommentStub {
    /** session id → the account of the data (without its password) */
    private static final Map<String, JSONObject> sessions = new ConcurrentHashMap<String, JSONObject>();
    /** the comments posted since the start: {"topic","username","content","time"[,"replyFloor"]} */
    private static final List<JSONObject> posted = new ArrayList<JSONObject>();

    static void register(final StubServer s) {
        sessions.clear();
        synchronized (posted) {
            posted.clear();
        }

        // /comment/info?url=<topicUrl>: {"id","total","url43g"} for an article's URL, {} for any other URL
        s.handle("/comment/info", r -> {
            Matcher m = Pattern.compile("/article/page/(\\d+)$").matcher(r.param("url", ""));
            JSONObject a = m.find() ? NewsStub.article(s.readJson("news.json"), m.group(1)) : null;
            if (a == null) {
                r.json(new JSONObject());
                return;
            }
            long topic = topicOf(a.getLong("id"));
            r.json(new JSONObject().put("id", String.valueOf(topic)).put("total", comments(s, topic).size())
                    .put("url43g", NewsStub.webUrl(s, a.getLong("id"))));
        });

        s.handle("/comment/setting", r -> r.json(s.readJson("comments.json").getJSONObject("setting")));

        // /comment/topics/<topicId>: the topic's comments as HTML, newest first, each with a reply link
        s.handle("/comment/topics/", r -> {
            JSONObject a = r.path.matches("\\d+") ? NewsStub.article(s.readJson("news.json"), Long.parseLong(r.path) - 100000) : null;
            if (a == null) {
                r.notFound();
                return;
            }
            long topic = topicOf(a.getLong("id"));
            List<JSONObject> list = comments(s, topic);
            StringBuilder h = new StringBuilder("<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"/><title>评论</title></head>\n<body>\n");
            h.append("<h3>").append(NewsStub.esc(a.getString("title"))).append("</h3>\n<p class='total'>共")
                    .append(list.size()).append("条评论</p>\n");
            if (list.isEmpty()) {
                h.append("<p>暂无评论，快来抢沙发吧！</p>\n");
            }
            for (int floor = list.size(); floor >= 1; floor--) {
                JSONObject c = list.get(floor - 1);
                h.append("<div class='comment'><p class='head'><span class='floor'>").append(floor).append("楼</span> ")
                        .append(NewsStub.esc(c.getString("username"))).append(" ").append(c.getString("time")).append("</p>\n");
                int reply = c.optInt("replyFloor");
                if (reply >= 1 && reply <= list.size()) {
                    JSONObject q = list.get(reply - 1);
                    h.append("<blockquote>引用").append(reply).append("楼 ").append(NewsStub.esc(q.getString("username")))
                            .append("：").append(text(s, q.getString("content"))).append("</blockquote>\n");
                }
                h.append("<p class='content'>").append(text(s, c.getString("content"))).append("</p>\n");
                h.append("<a href='pcaction://webview_comment/").append(topic).append("_").append(c.getLong("id")).append("_")
                        .append(floor).append("'>回复</a></div>\n");
            }
            r.html(h.append("</body></html>\n").toString());
        });

        // POST /comment/submit: checks the form, stores the comment, {"resultCode":n}
        s.handle("/comment/submit", r -> {
            Map<String, String> f = r.form();
            String id = f.containsKey("id") ? f.get("id") : "";
            String sid = f.containsKey("common_session_Id") ? f.get("common_session_Id") : "";
            String name = f.containsKey("username") ? f.get("username").trim() : "";
            String content = f.containsKey("content") ? f.get("content").trim() : "";
            String user = userOfSession(sid);
            boolean anonymous = "1".equals(f.get("anonymous"));
            int code = 1;
            if (!id.matches("\\d+") || NewsStub.article(s.readJson("news.json"), Long.parseLong(id) - 100000) == null) {
                code = -3;
            } else if (f.get("url") == null || f.get("url").isEmpty()) {
                code = -13;
            } else if (user == null && (!sid.isEmpty() || !anonymous)) {
                code = -11;
            } else if (anonymous && name.isEmpty()) {
                code = -4;
            } else if (content.isEmpty()) {
                code = -5;
            } else if (banned(s, content + "\n" + (anonymous ? name : ""))) {
                code = -10;
            }
            if (code == 1) {
                JSONObject c = new JSONObject().put("topic", Long.parseLong(id)).put("username", anonymous ? name : user)
                        .put("content", content).put("time", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date()));
                if (f.containsKey("replyFloor2") && f.get("replyFloor2").matches("\\d+")) {
                    c.put("replyFloor", Integer.parseInt(f.get("replyFloor2")));
                }
                synchronized (posted) {
                    posted.add(c);
                }
            }
            r.json(new JSONObject().put("resultCode", code));
        });

        // POST /passport/login (username, password): a new session for an account of the data
        s.handle("/passport/login", r -> {
            Map<String, String> f = r.form();
            for (JSONObject acc : StubServer.items(s.readJson("comments.json").getJSONArray("accounts"))) {
                if (acc.getString("username").equals(f.get("username")) && acc.getString("password").equals(f.get("password"))) {
                    String sid = UUID.randomUUID().toString().replace("-", "");
                    JSONObject user = new JSONObject(acc.toString());
                    user.remove("password");
                    sessions.put(sid, user);
                    r.json(new JSONObject().put("status", "0").put("common_session_id", sid)
                            .put("username", acc.getString("username")).put("userId", acc.getString("userId")));
                    return;
                }
            }
            r.json(new JSONObject().put("status", "1"));
        });
    }

    /** the account of a live session ({"username","userId"[,"nickname"]}, a copy), or null */
    static JSONObject user(String sid) throws Exception {
        JSONObject user = sid == null ? null : sessions.get(sid);
        return user == null ? null : new JSONObject(user.toString());
    }

    /** the user name of a live session, or null */
    static String userOfSession(String sid) {
        JSONObject user = sid == null ? null : sessions.get(sid);
        return user == null ? null : user.optString("username");
    }

    /** copies of the comments posted since the start, oldest first */
    static List<JSONObject> posted() {
        synchronized (posted) {
            return new ArrayList<JSONObject>(posted);
        }
    }

    static long topicOf(long articleId) {
        return 100000 + articleId;
    }

    /** a topic's comments, oldest first (floor = position + 1); each gets "id" = its place among all comments */
    static List<JSONObject> comments(StubServer s, long topic) throws Exception {
        List<JSONObject> all = new ArrayList<JSONObject>();
        for (JSONObject c : StubServer.items(s.readJson("comments.json").getJSONArray("comments"))) {
            all.add(new JSONObject(c.toString()).put("topic", topicOf(c.getLong("article"))));
        }
        for (JSONObject c : posted()) {
            all.add(new JSONObject(c.toString()));
        }
        List<JSONObject> list = new ArrayList<JSONObject>();
        for (int i = 0; i < all.size(); i++) {
            if (all.get(i).getLong("topic") == topic) {
                list.add(all.get(i).put("id", i + 1));
            }
        }
        return list;
    }

    static boolean banned(StubServer s, String text) throws Exception {
        JSONArray words = s.readJson("comments.json").getJSONArray("bannedWords");
        for (int i = 0; i < words.length(); i++) {
            if (text.contains(words.getString(i))) {
                return true;
            }
        }
        return false;
    }

    /** comment text as HTML, emoticons {201}..{210} as images */
    static String text(StubServer s, String content) {
        return NewsStub.esc(content).replaceAll("\\{(20[1-9]|210)\\}", "<img src='" + s.url("/img/face$1.png") + "'/>");
    }
}
