/*
 * Opens the app's SQLite database at version 1 and creates its six tables on first open.
 */
package cn.com.fentara.android.common.config;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * 应用数据库
 */
public class DbHelper extends SQLiteOpenHelper {
	private static final String NAME = "fentara.db";
	private static final int VERSION = 1;

	public DbHelper(Context context) {
		super(context, NAME, null, VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// name is the primary key, so the replace calls in ChannelUtils keep one value per name.
		db.execSQL("create table app_info(name text primary key, value text)");
		// Keyed by type rather than user name, so at most one account per type can exist.
		db.execSQL("create table account_data(username text, password text, type text primary key, session_id text, login_time integer, user_id text)");
		// The remaining tables use autoincrement ids.
		db.execSQL("create table bbs_favorite_data(id integer primary key autoincrement, forum_id integer, forum_name text, forum_logo text, forum_order integer)");
		db.execSQL("create table bbs_history_data(id integer primary key autoincrement, topic_id integer, title text, topic_url text, visit_time text)");
		db.execSQL("create table favorites_data(id integer primary key autoincrement, org_id text, org_url text, url text, title text, type integer, time integer)");
		db.execSQL("create table user_activity_data(id integer primary key autoincrement, event text)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}
}
