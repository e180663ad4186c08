/*
 * Manages the stored account of each type in account_data. login posts the credentials, checks the
 * JSON status and writes one row with the session and user ids. getAccout reads that row back,
 * isLogin tests for it, and logout deletes it. login reports each outcome as an integer code
 * rather than throwing.
 */
package cn.com.fentara.android.common.utils;

import java.io.IOException;
import java.net.HttpURLConnection;

import org.json.JSONException;
import org.json.JSONObject;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.model.Account;
import cn.com.fentara.android.common.config.Env;

/**
 * 太平洋通行证账号：登录、注销，账号保存在account_data表
 */
public class AccoutUtils {
	public static final String TYPE_COMMON = "common";

	/**
	 * 登录并保存账号
	 * @return 1 成功, -1 用户名或密码错误, -2 服务器出错, -3 用户名或密码为空, -4 网络不可用, -5 数据解析出错
	 */
	public static int login(String username, String password) {
		// A username of only spaces counts as empty, but the password is not trimmed, so " " is
		// accepted as a password.
		if (username == null || username.trim().length() == 0 || password == null || password.length() == 0) {
			return -3;
		}
		String text;
		try {
			HttpURLConnection conn = HttpUtils.post(Config.getInterface("intf-login"), "username", username, "password", password);
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return -2;
			}
			text = FileUtils.readTextInputStream(conn.getInputStream());
		} catch (IOException e) {
			return -4;
		}
		try {
			JSONObject json = new JSONObject(text);
			// Any status other than the string "0" is reported as a wrong username or password,
			// even a well-formed reply.
			if (!"0".equals(json.getString("status"))) {
				return -1;
			}
			ContentValues values = new ContentValues();
			values.put("username", json.getString("username"));
			values.put("password", password);
			values.put("session_id", json.getString("common_session_id"));
			values.put("user_id", json.getString("userId"));
			values.put("login_time", System.currentTimeMillis());
			values.put("type", TYPE_COMMON);
			// replace is SQLite's insert-or-replace, so a row that clashes on a unique key of the
			// table overwrites the old one instead of failing.
			Env.dbHelper.getWritableDatabase().replace("account_data", null, values);
			return 1;
		} catch (JSONException e) {
			return -5;
		}
	}

	public static boolean logout(String type) {
		return Env.dbHelper.getWritableDatabase().delete("account_data", "type=?", new String[] { type }) > 0;
	}

	public static boolean isLogin(String type) {
		return getAccout(type) != null;
	}

	/** 保存的账号，没有时返回null */
	public static Account getAccout(String type) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		Cursor cursor = db.query("account_data", new String[] { "username", "password", "session_id", "user_id" },
				"type=?", new String[] { type }, null, null, null);
		try {
			// Only the first matching row is read; with none, null tells the caller there is no
			// login.
			if (!cursor.moveToFirst()) {
				return null;
			}
			Account account = new Account();
			account.setUsername(cursor.getString(0));
			account.setPassword(cursor.getString(1));
			account.setSessionId(cursor.getString(2));
			account.setUserId(cursor.getString(3));
			return account;
		} finally {
			cursor.close();
		}
	}
}
