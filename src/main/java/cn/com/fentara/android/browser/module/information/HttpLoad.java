/*
 * Turns downloaded files or URLs into text or streams, and parses JSON article lists and comment
 * settings into ItemInfor and CommentInfor. Read failures are logged and return null. JSON errors,
 * including missing required keys, are thrown for the caller to handle.
 */
package cn.com.fentara.android.browser.module.information;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.util.Log;

import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;

/**
 * 读取下载的数据，解析文章列表和评论设置
 */
public class HttpLoad {
	private static final String TAG = Env.logTagPrefix + "HttpLoad";

	/** 文件的文本内容，文件为空或读不出时返回null */
	public static String getJsonStrByFile(File file) {
		// A null file gives null without logging; a read error is logged and also gives null.
		if (file == null) {
			return null;
		}
		try {
			return FileUtils.readTextFile(file);
		} catch (IOException e) {
			Log.w(TAG, "read " + file, e);
			return null;
		}
	}

	public static InputStream getInputStreamByUrl(String url) {
		try {
			// The caller owns the returned stream and must close it; it is null when opening
			// fails.
			return new URL(url).openStream();
		} catch (IOException e) {
			Log.w(TAG, "open " + url, e);
			return null;
		}
	}

	/** 文章列表：键 articleList 为文章，focus 为焦点图 */
	public static Map<String, List<ItemInfor>> getItemInforMap(String json) throws JSONException {
		return getItemInforMap(json, "articleList");
	}

	/** type为market时，文章在键article下，结果的键也为article */
	public static Map<String, List<ItemInfor>> getItemInforMap(String json, String type) throws JSONException {
		JSONObject object = new JSONObject(json);
		Map<String, List<ItemInfor>> map = new HashMap<String, List<ItemInfor>>();
		// Any type other than "market", null included, reads "articleList".
		String key = "market".equals(type) ? "article" : "articleList";
		// The list key is required and a missing one throws. focus is optional; when it is absent
		// the map has no "focus" entry, so get returns null, not an empty list.
		map.put(key, getItemList(object.getJSONArray(key)));
		if (object.has("focus")) {
			map.put("focus", getItemList(object.getJSONArray("focus")));
		}
		return map;
	}

	private static List<ItemInfor> getItemList(JSONArray array) throws JSONException {
		List<ItemInfor> list = new ArrayList<ItemInfor>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			ItemInfor item = new ItemInfor();
			// id, viewCounter and clickCounter become null when missing, while the other optional
			// text fields become empty strings. title is required.
			item.id = json.optString("id", null);
			item.title = json.getString("title");
			item.url = json.optString("url");
			item.image = json.optString("image");
			item.pubDate = json.optString("pubDate");
			item.summary = json.optString("summary");
			// A missing type becomes 0, an ordinary article.
			item.type = json.optInt("type");
			item.counter = json.optString("counter");
			item.viewCounter = json.optString("viewCounter", null);
			item.clickCounter = json.optString("clickCounter", null);
			list.add(item);
		}
		return list;
	}

	public static CommentInfor getCommentInfor(String json) throws JSONException {
		JSONObject object = new JSONObject(json);
		CommentInfor infor = new CommentInfor();
		// Every setting is required except briefLimit, which becomes an empty string when missing.
		infor.setCommentAnonymous(object.getString("commentAnonymous"));
		infor.setCommentLogin(object.getString("commentLogin"));
		infor.setContentLimit(object.getString("contentLimit"));
		infor.setBriefLimit(object.optString("briefLimit"));
		infor.setInForbidTime(object.getString("inForbidTime"));
		return infor;
	}

	/** 文章列表的一项 */
	public static class ItemInfor {
		private String id;
		private String title;
		private String url;
		private String image;
		private String pubDate;
		private String summary;
		/** 0 普通文章，其他为置顶 */
		private int type;
		private String counter;
		private String viewCounter;
		private String clickCounter;

		public String getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public String getUrl() {
			return url;
		}

		public String getImage() {
			return image;
		}

		public String getPubDate() {
			return pubDate;
		}

		public String getSummary() {
			return summary;
		}

		public int getType() {
			return type;
		}

		public String getCounter() {
			return counter;
		}

		public String getViewCounter() {
			return viewCounter;
		}

		public String getClickCounter() {
			return clickCounter;
		}
	}
}
