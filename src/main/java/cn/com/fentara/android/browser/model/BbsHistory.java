/*
 * Holds one forum browsing-history row. parse fills the title and topic url from the cursor's
 * current row, and the two getters read them back.
 */
package cn.com.fentara.android.browser.model;

import android.database.Cursor;

/**
 * 论坛浏览记录，bbs_history_data表的一行
 */
public class BbsHistory {
	private String title;
	/**
	 * 帖子地址/楼主ID
	 */
	private String topicUrl;

	/**
	 * 读取游标当前行
	 */
	public void parse(Cursor cursor) {
		title = cursor.getString(cursor.getColumnIndex("title"));
		topicUrl = cursor.getString(cursor.getColumnIndex("topic_url"));
	}

	public String getTitle() {
		return title;
	}

	public String getTopicUrl() {
		return topicUrl;
	}
}
