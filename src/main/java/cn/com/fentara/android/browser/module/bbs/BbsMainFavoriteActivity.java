/*
 * Shows favorite forums that are stored in the bbs_favorite_data table and drawn by a
 * BbsMainFavoriteView. On first creation, an empty table is seeded from the root forum's hot list.
 * On every resume the view is re-initialised. Then one of two things happens: a pending addition
 * handed over through the static fields is applied, or the view is re-prepared when its logo count
 * disagrees with the table. Finally edit mode is switched off and the parent's edit button is
 * rebound as an edit/done toggle.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;

import java.util.List;

public class BbsMainFavoriteActivity extends BaseActivity {
	
	//用于新增栏目标识
	public static long forumId = 0;
	/**
	 * Set together before this activity resumes; addNewFavorite reads them once and clears only
	 * fromActivity.
	 */
	public static String forumName = null;
	public static String forumLogoUrl = null;
	public static String fromActivity = null;
	
	private BbsMainFavoriteView bbsMainFavoriteView = null;
	private Button bbsMainEditButton = null;
	private SQLiteDatabase bbsMainFavoriteDb = null;	
	private Cursor bbsMainFavoriteCursor = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_main_favorite_activity);
		bbsMainFavoriteView = (BbsMainFavoriteView) findViewById(R.id.bbs_main_favorite_view);
		initHotData();
	}
	
	/**
	 * Looks up both views on every call because the button lives in the parent group's layout.
	 * This must run while hosted by a parent activity.
	 */
	public void resetEditButton(boolean isEdit){
		bbsMainFavoriteView = (BbsMainFavoriteView) findViewById(R.id.bbs_main_favorite_view);
		bbsMainEditButton = (Button) getParent().findViewById(R.id.bbs_main_edit);
		bbsMainFavoriteView.isEdit = isEdit;
		if(isEdit){
			bbsMainEditButton.setText("完成");
		}else{
			bbsMainEditButton.setText("编辑");
		}
		// Replaces any earlier handler. Each click flips isEdit and the label, then invalidates so
		// the view redraws in the new mode.
		bbsMainEditButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if(bbsMainFavoriteView.isEdit){
					bbsMainEditButton.setText("编辑");
					bbsMainFavoriteView.isEdit = false;
				}else{
					bbsMainEditButton.setText("完成");
					bbsMainFavoriteView.isEdit = true;
				}
				bbsMainFavoriteView.invalidate();
			}
		});
	}
	
	/**
	 * Seeds only an empty table, so later rows survive restarts. With no root forum or no hot
	 * list, nothing is inserted.
	 */
	public void initHotData(){
		BbsApiService bbsApiService = BbsApiService.getInstance(this);
		Forum rootForum = bbsApiService.getRootForum();
		List<Forum> hotForums = null;
		if(rootForum != null){
			hotForums = rootForum.getHots();
		}
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {
			bbsMainFavoriteCursor = bbsMainFavoriteDb.rawQuery("select * from bbs_favorite_data",null);
			if(bbsMainFavoriteCursor.getCount() == 0){
				// Order follows the hot list starting at 1: three hot forums get orders 1, 2 and
				// 3.
				int order = 1;
				if(hotForums != null){
					for (Forum forum : hotForums) {
						bbsMainFavoriteDb.execSQL("insert into bbs_favorite_data(forum_id,forum_name,forum_logo,forum_order) " +
								"values(?,?,?,?)",
								new Object[]{forum.getPid(), forum.getPname(), forum.getLogo(), order++});
					}
				}
			}
		} catch (Exception e) {
			// A failure is printed and skipped, and any rows inserted before the failing one stay
			// in the table.
			e.printStackTrace();
		}finally{
			if (bbsMainFavoriteCursor != null)
				bbsMainFavoriteCursor.close();
		}
	}
	
	@Override
	protected void onResume() {
		// The view is re-initialised before addNewFavorite reads its state.
		bbsMainFavoriteView.init();
		addNewFavorite();
		bbsMainFavoriteView.isEdit = false;
		bbsMainFavoriteView.invalidate();
		resetEditButton(false);
		super.onResume();
	}
	
	//新增栏目
	private void addNewFavorite(){
		// Clearing fromActivity keeps the same addition from being applied again on the next
		// resume.
		if(fromActivity != null && "BbsCategoryListActivity".equals(fromActivity)){
			bbsMainFavoriteView.actionAdd = true;
			bbsMainFavoriteView.forumLogoUrl = forumLogoUrl;
			bbsMainFavoriteView.forumId = forumId;
			bbsMainFavoriteView.forumName = forumName;
			fromActivity = null;
			bbsMainFavoriteView.prepare();
		}else if(isUpdateFavorite()){
			setContentView(R.layout.bbs_main_favorite_activity);
			bbsMainFavoriteView.prepare();
		}
	}
	
	//判断数据库是否有更新
	public boolean isUpdateFavorite(){
		// Compares favoriteLogos size minus one with the table's row count. For example, 6 logos
		// and 5 rows give false, and 6 logos and 4 rows give true. A null list or a query error
		// also gives false.
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {
			bbsMainFavoriteCursor = bbsMainFavoriteDb.rawQuery("select * from bbs_favorite_data",null);
			if(bbsMainFavoriteView.favoriteLogos == null){
				return false;
			}
			if(bbsMainFavoriteView.favoriteLogos.size()-1 == bbsMainFavoriteCursor.getCount()){
				return false;
			}else{
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}finally{
			// Runs even after the early returns above, so the cursor is closed on every path.
			if (bbsMainFavoriteCursor != null)
				bbsMainFavoriteCursor.close();
		}
		return false;
	}
}
