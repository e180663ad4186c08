/*
 * Holds one saved forum board read from a database cursor. Call parse while the cursor is on a
 * row; the columns are found by name, so the column order in the query does not matter.
 */
package cn.com.fentara.android.browser.model;

import android.database.Cursor;

/**
 * 收藏的论坛版块，bbs_favorite_data表的一行
 */
public class BbsFavorite {
	private long forumId;
	private String forumName;
	private String forumLogo;

	/**
	 * 读取游标当前行
	 */
	public void parse(Cursor cursor) {
		forumId = cursor.getLong(cursor.getColumnIndex("forum_id"));
		forumName = cursor.getString(cursor.getColumnIndex("forum_name"));
		forumLogo = cursor.getString(cursor.getColumnIndex("forum_logo"));
	}

	public long getForumId() {
		return forumId;
	}

	public String getForumName() {
		return forumName;
	}

	public String getForumLogo() {
		return forumLogo;
	}
}
