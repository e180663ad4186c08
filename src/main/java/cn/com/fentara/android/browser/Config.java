/*
 * Loads app-wide settings once from the bundled config.json asset into static maps: interface
 * paths, ad ids and the "market" section's name and path pairs. Interface and market paths are
 * kept relative and joined to the server address only when looked up. Setting the fentara.server
 * system property therefore redirects every URL without a reload. initWithoutNetwork must run
 * first; until it does, every lookup returns null. The public static fields are shared, mutable
 * state that other screens read and write directly.
 */
package cn.com.fentara.android.browser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.Context;
import android.util.Log;

import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.common.utils.FileUtils;

/**
 * 全局配置：接口地址、广告位、行情导航，从assets/config.json加载。
 * 所有接口地址都建立在一个服务器地址上：系统属性fentara.server，缺省为配置文件的server
 */
public class Config {
	/** 1 IT产品, 2 汽车, 3 syrerel */
	public static int WEBSITE = 2;
	public static int COUNTER_GALLERY = 7;
	public static int COUNTER_ARTICLE_SEARCH = 8;

	public static int tabContentHeight;
	/** 自定义频道返回后的动作：1 选中更多, 2 选中第一个频道 */
	public static int backFlag;
	public static CommentInfor commentInfor;

	private static String server;
	private static Map<String, String> interfaces = new HashMap<String, String>();
	private static Map<String, String> ads = new HashMap<String, String>();
	private static Map<String, List<ConfigItem>> sections = new HashMap<String, List<ConfigItem>>();

	/**
	 * The guard counts only interface entries. If an exception is thrown after the interface map
	 * is filled, the ad and market data stay empty and later calls return here without reading
	 * again.
	 */
	public static synchronized void initWithoutNetwork(Context context) {
		// If the file's interface object is empty, this stays 0 and every call reads the asset
		// again.
		if (getConfigSize() > 0) {
			return;
		}
		try {
			JSONObject json = new JSONObject(FileUtils.readTextInputStream(context.getAssets().open("config.json")));
			// server, interface, ad and market are all required, and name and url are required in
			// each market item; a missing key throws JSONException, which is only logged.
			server = json.getString("server");
			readMap(json.getJSONObject("interface"), interfaces);
			readMap(json.getJSONObject("ad"), ads);
			JSONArray market = json.getJSONArray("market");
			List<ConfigItem> items = new ArrayList<ConfigItem>();
			for (int i = 0; i < market.length(); i++) {
				JSONObject item = market.getJSONObject(i);
				items.add(new ConfigItem(item.getString("name"), item.getString("url")));
			}
			// Only the "market" section is ever stored, so getConfig returns null for any other
			// name.
			sections.put("market", items);
		} catch (IOException e) {
			Log.e("Config", "config.json", e);
		} catch (JSONException e) {
			Log.e("Config", "config.json", e);
		}
	}

	/**
	 * Copies every key of the object as a string value; a key already in the map is overwritten.
	 */
	private static void readMap(JSONObject json, Map<String, String> map) throws JSONException {
		Iterator<?> keys = json.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			map.put(key, json.getString(key));
		}
	}

	public static int getConfigSize() {
		return interfaces.size();
	}

	private static String getServer() {
		// The system property, when set, wins over the file's value. If neither exists, the server
		// is null and string concatenation gives "null" + path.
		return System.getProperty("fentara.server", server);
	}

	public static String getInterface(String key) {
		String path = interfaces.get(key);
		// An unknown key yields null rather than a server-prefixed string; for example, with
		// server "S" and path "/list.json" the result is "S/list.json".
		return path == null ? null : getServer() + path;
	}

	public static String getAdId(String name) {
		return ads.get(name);
	}

	public static List<ConfigItem> getConfig(String name) {
		return sections.get(name);
	}

	/**
	 * One market entry; the path stays relative so getUrl follows the current server.
	 */
	public static class ConfigItem {
		private String name;
		private String path;

		public ConfigItem(String name, String path) {
			this.name = name;
			this.path = path;
		}

		public String getName() {
			return name;
		}

		public String getUrl() {
			return getServer() + path;
		}
	}
}
