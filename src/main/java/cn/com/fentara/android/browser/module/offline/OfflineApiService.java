/*
 * Fetches the channel id list and, for each channel, its article packages from two JSON
 * interfaces. Both go through get(), which records in offlineApiException whether the latest HTTP
 * fetch and parse failed, then rethrows.
 */
package cn.com.fentara.android.browser.module.offline;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 离线下载接口：要下载的频道，及每个频道的离线文章包
 */
public class OfflineApiService {
	/** 最近一次接口调用是否失败，失败时不清理本地离线文章 */
	public static boolean offlineApiException = false;

	public static List<Long> getChannels() throws Exception {
		// A missing channels key throws after get() has returned, so the flag stays false.
		JSONArray array = get(Config.getInterface("intf-offline-channels")).getJSONArray("channels");
		List<Long> channels = new ArrayList<Long>();
		for (int i = 0; i < array.length(); i++) {
			channels.add(array.getLong(i));
		}
		return channels;
	}

	public static List<OfflineZip> getArticleList(Long channelId) throws Exception {
		// The channel id is appended to the base address as is, e.g. base + "12".
		JSONArray array = get(Config.getInterface("intf-offline-articles") + channelId).getJSONArray("articles");
		List<OfflineZip> articles = new ArrayList<OfflineZip>();
		for (int i = 0; i < array.length(); i++) {
			JSONObject json = array.getJSONObject(i);
			OfflineZip zip = new OfflineZip();
			zip.setId(json.getLong("id"));
			zip.setUrl(json.getString("url"));
			// image is null when the field is absent.
			zip.setImage(json.optString("image", null));
			articles.add(zip);
		}
		return articles;
	}

	private static JSONObject get(String url) throws Exception {
		try {
			JSONObject json = new JSONObject(HttpUtils.invokeText(url));
			offlineApiException = false;
			return json;
		} catch (Exception e) {
			offlineApiException = true;
			throw e;
		}
	}
}
