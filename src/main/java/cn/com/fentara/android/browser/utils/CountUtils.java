/*
 * Sends usage counts to the server. incCounterAsyn fires one counter request per call on its own
 * thread. sendUserActivityData batches the stored activity events into one JSON array, posts it,
 * and deletes the sent rows once the server answers 200.
 */
package cn.com.fentara.android.browser.utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 计数器：按计数器id计数，上传用户行为数据(user_activity_data)
 */
public class CountUtils {

	public static void incCounterAsyn(final int counterId) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpUtils.invokeData(Config.getInterface("intf-counter") + "?id=" + counterId);
				} catch (IOException e) {
					Log.w(Env.logTagPrefix + "CountUtils", "counter " + counterId, e);
				}
			}
		}.start();
	}

	/** 上传user_activity_data中的事件，上传成功后删除 */
	public static void sendUserActivityData() {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		StringBuilder events = new StringBuilder("[");
		long lastId = -1;
		// Rows are read in id order, so the last id seen bounds exactly the rows that went into
		// the upload.
		Cursor cursor = db.rawQuery("select id, event from user_activity_data order by id", null);
		try {
			while (cursor.moveToNext()) {
				// Each stored event is wrapped in braces, so rows a, b, c give [{a},{b},{c}]; with
				// no rows lastId stays -1 and nothing is posted.
				events.append(lastId < 0 ? "{" : ",{").append(cursor.getString(1)).append("}");
				lastId = cursor.getLong(0);
			}
		} finally {
			cursor.close();
		}
		if (lastId < 0) {
			return;
		}
		events.append("]");
		try {
			HttpURLConnection conn = HttpUtils.post(Config.getInterface("intf-user-activity"), "events", events.toString());
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				// Deleting by id<=lastId keeps any event inserted after the query for the next
				// upload.
				db.delete("user_activity_data", "id<=?", new String[] { Long.toString(lastId) });
			}
			conn.disconnect();
		} catch (IOException e) {
			Log.w(Env.logTagPrefix + "CountUtils", "user activity", e);
		}
	}
}
