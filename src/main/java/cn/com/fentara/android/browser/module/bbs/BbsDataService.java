/*
 * Stores favorite forums in a bbs_favorite_data table in the database from Env.dbHelper. Adding
 * first checks membership, so each forum id is inserted at most once through this path. Errors are
 * printed, not rethrown.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import cn.com.fentara.android.common.config.Env;

public class BbsDataService {
	/**
	 * 添加论坛收藏  
	 * @return 插入状态
	 */
	public static int AddNewFavoriteForum(long forum_id, String forum_name, String forum_logo) {
		int rtn = 0;
		// A forum that is already a favorite returns 0, distinct from 1 (inserted) and -1 (insert
		// failed).
		if (isFavoriteForum(forum_id)) {
			return 0;
		}
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			// New rows always get forum_order 0.
			db.execSQL("insert into bbs_favorite_data(forum_id,forum_name,forum_logo,forum_order)" +
					" values(?,?,?,0)", new Object[] { forum_id, forum_name, forum_logo });
			rtn = 1;
		} catch (Exception e1) {
			e1.printStackTrace();
			rtn = -1;
		}		
		return rtn;
	}
	
	
	/**
	 * 是否已关注该论坛
	 * @param forumId 论坛id
	 * @return 是否已关注  true:已关注
	 */
	public static boolean isFavoriteForum(long forumId) {
		SQLiteDatabase db = null;
		Cursor cursor = null;
		int rtn = 0;
		db = Env.dbHelper.getWritableDatabase();
		try {
			cursor = db.rawQuery("select * from bbs_favorite_data where forum_id=" + forumId, null);
			
			// If the query throws, rtn stays 0, so the forum reads as not a favorite.
			rtn = cursor.getCount();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return rtn > 0;
	}
	
	
	/**
	 * 删除论坛收藏
	 * @param forum_id 论坛ID
	 */
	public static void delFavoriteForum(long forum_id) {
		SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
		try {
			// On failure the caller gets no signal.
			db.execSQL("delete from bbs_favorite_data where forum_id="+ forum_id);
		}catch (Exception e1) {
			e1.printStackTrace();
		}
	}
}
