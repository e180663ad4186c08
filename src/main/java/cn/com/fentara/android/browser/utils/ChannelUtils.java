/*
 * Reads channel groups from assets/channels.json and stores user choices as name/value rows in
 * app_info. getNavAndEventChannel reloads a group, then reorders it by the comma-separated ids
 * that setNavChannels saved under nav_channels_ plus the group number. getValue and setValue are
 * the only database access here.
 */
package cn.com.fentara.android.browser.utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.FileUtils;

/**
 * 客户端频道：随应用发布在assets/channels.json，按组号分组（0 资讯频道, 3 城市）；
 * 用户自定义的导航频道和选择的城市保存在app_info表
 */
public class ChannelUtils {
	private static final String NAV_KEY = "nav_channels_";
	private static final String CITY_KEY = "select_city";

	/** 一组频道，按发布时的设置 */
	public static List<Channel> getClientChannelByIndex(Context context, int index) {
		List<Channel> channels = new ArrayList<Channel>();
		// The top-level key is the group number as text, e.g. "0". A missing group, a missing
		// required field or an unreadable file is logged, and the channels read so far are
		// returned.
		try {
			JSONArray array = new JSONObject(FileUtils.readTextInputStream(context.getAssets().open("channels.json")))
					.getJSONArray(String.valueOf(index));
			for (int i = 0; i < array.length(); i++) {
				JSONObject json = array.getJSONObject(i);
				Channel channel = new Channel();
				channel.setChannelId(json.getLong("channelId"));
				channel.setChannelName(json.getString("channelName"));
				// channelAdvert defaults to 0 and channelDisplay to an empty string when absent.
				channel.setChannelAdvert(json.optInt("channelAdvert"));
				channel.setChannelDisplay(json.optString("channelDisplay"));
				channels.add(channel);
			}
		} catch (IOException e) {
			Log.e(Env.logTagPrefix + "ChannelUtils", "channels.json", e);
		} catch (JSONException e) {
			Log.e(Env.logTagPrefix + "ChannelUtils", "channels.json", e);
		}
		return channels;
	}

	/** 一组频道：导航频道（用户自定义过时按用户的选择和顺序）在前，其余为更多频道 */
	public static List<Channel> getNavAndEventChannel(Context context, int index) {
		List<Channel> channels = getClientChannelByIndex(context, index);
		String custom = getValue(NAV_KEY + index);
		if (custom == null) {
			return channels;
		}
		List<Channel> result = new ArrayList<Channel>();
		// The saved order wins: e.g. saved "3,1" over channels 1,2,3 gives 3 and 1 as nav, then 2
		// as more. Unknown ids are skipped, and a repeated id adds its channel twice.
		for (String id : custom.split(",")) {
			for (Channel channel : channels) {
				if (id.equals(String.valueOf(channel.getChannelId()))) {
					channel.setChannelDisplay("nav");
					result.add(channel);
				}
			}
		}
		for (Channel channel : channels) {
			// The same Channel objects were added above, so contains finds them.
			if (!result.contains(channel)) {
				channel.setChannelDisplay("more");
				result.add(channel);
			}
		}
		return result;
	}

	/** 保存用户选择的导航频道 */
	public static void setNavChannels(int index, List<Channel> navChannels) {
		StringBuilder ids = new StringBuilder();
		for (Channel channel : navChannels) {
			ids.append(ids.length() == 0 ? "" : ",").append(channel.getChannelId());
		}
		// An empty list stores an empty string, not null, so every channel later comes back as
		// more.
		setValue(NAV_KEY + index, ids.toString());
	}

	/** 用户选择的城市名，没有选择时返回null */
	public static String getCacheCity() {
		return getValue(CITY_KEY);
	}

	public static void setCacheCity(String cityName) {
		setValue(CITY_KEY, cityName);
	}

	private static String getValue(String name) {
		Cursor cursor = Env.dbHelper.getWritableDatabase().rawQuery("select value from app_info where name=?",
				new String[] { name });
		try {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		} finally {
			cursor.close();
		}
	}

	private static void setValue(String name, String value) {
		ContentValues values = new ContentValues();
		values.put("name", name);
		values.put("value", value);
		// replace keys on name, the primary key, so a second write overwrites the first.
		Env.dbHelper.getWritableDatabase().replace("app_info", null, values);
	}
}
