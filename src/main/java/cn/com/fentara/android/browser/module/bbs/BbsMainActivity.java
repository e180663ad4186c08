/*
 * Shows one of three child activities (category, favorite, history) inside a container and
 * switches between them with three tab buttons, using the LocalActivityManager of an
 * ActivityGroup. Each tab click swaps the hosted child and restyles all three buttons so only the
 * chosen one looks selected. The edit button belongs to this layout but serves the favorite and
 * history children: it is hidden for the category tab, and its label is set here.
 * BbsMainFavoriteActivity finds this button through getParent() and sets its click handler.
 * Returning from a stop shows a full-screen ad, and back press exits through the application
 * object.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.ActivityGroup;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.utils.AdUtils;

public class BbsMainActivity extends ActivityGroup {
	
	/**
	 * Assigned in onCreate; setContainerView uses it and containerView, so it must not run before
	 * those lookups.
	 */
	private LocalActivityManager localActivityManager = null;
	private LinearLayout containerView = null;
	private Intent containerIntent = null;
	
	private Button categoryButton = null;
	private Button hotButton = null;
	private Button historyButton = null;
	private Button bbsMainEditButton = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Config is filled from local data only when it holds no entries, before any view or child
		// activity reads it.
		if(Config.getConfigSize()<1){
			Config.initWithoutNetwork(this);
		}
		
		setContentView(R.layout.bbs_main_activity);
		
		bbsMainEditButton = (Button) findViewById(R.id.bbs_main_edit);
		categoryButton = (Button) findViewById(R.id.bbs_main_category_btn);
		hotButton = (Button) findViewById(R.id.bbs_main_favorite_btn);
		historyButton = (Button) findViewById(R.id.bbs_main_history_btn);
		containerView = (LinearLayout) findViewById(R.id.bbs_main_container);
		localActivityManager = getLocalActivityManager();
		
		// Starts hidden because the category tab, shown first, has no use for the edit button.
		bbsMainEditButton.setVisibility(View.GONE);
		setContainerView("category",BbsMainCategoryActivity.class);
		
		// Each tab listener swaps the child first, then gives its own button the selected drawable
		// and white text and the other two the normal drawable and black text.
		categoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				setContainerView("category",BbsMainCategoryActivity.class);
				bbsMainEditButton.setVisibility(View.GONE);
				categoryButton.setBackgroundResource(R.drawable.bbs_main_left_selected);
				hotButton.setBackgroundResource(R.drawable.bbs_main_center_normal);
				historyButton.setBackgroundResource(R.drawable.bbs_main_right_normal);
				categoryButton.setTextColor(Color.WHITE);
				hotButton.setTextColor(Color.BLACK);
				historyButton.setTextColor(Color.BLACK);
			}
		});
		
		hotButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// BbsMainFavoriteActivity.resetEditButton also sets this label and attaches the
				// button's click handler.
				bbsMainEditButton.setText("编辑");
				setContainerView("favorite", BbsMainFavoriteActivity.class);
				bbsMainEditButton.setVisibility(View.VISIBLE);
				categoryButton.setBackgroundResource(R.drawable.bbs_main_left_normal);
				hotButton.setBackgroundResource(R.drawable.bbs_main_center_selected);
				historyButton.setBackgroundResource(R.drawable.bbs_main_right_normal);
				categoryButton.setTextColor(Color.BLACK);
				hotButton.setTextColor(Color.WHITE);
				historyButton.setTextColor(Color.BLACK);
			}
		});
		
		historyButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// No click handler is attached here; only the label and visibility change for the
				// history tab.
				bbsMainEditButton.setText("清空");
				setContainerView("history", BbsMainHistoryActivity.class);
				bbsMainEditButton.setVisibility(View.VISIBLE);
				categoryButton.setBackgroundResource(R.drawable.bbs_main_left_normal);
				hotButton.setBackgroundResource(R.drawable.bbs_main_center_normal);
				historyButton.setBackgroundResource(R.drawable.bbs_main_right_selected);
				categoryButton.setTextColor(Color.BLACK);
				hotButton.setTextColor(Color.BLACK);
				historyButton.setTextColor(Color.WHITE);
			}
		});
	}
	
	/**
	 * Removes every view first, so the container holds only one child's decor view at a time. The
	 * id keys the child inside the LocalActivityManager, and each tab always passes the same fixed
	 * id.
	 */
	public void setContainerView(String id,Class<?> activity){
		containerView.removeAllViews();
		containerIntent = new Intent(this, activity);
		containerView.addView(localActivityManager.startActivity(id, containerIntent).getDecorView());
	}

	/**
	 * Called when the group comes back after being stopped; the ad unit comes from the "ad-reopen"
	 * config entry.
	 */
	@Override
	public void onRestart() {
		super.onRestart();
		//广告
		AdUtils.showFullScreenAd(this, Config.getAdId("ad-reopen")); 
	}
	
	//返回键事件
	@Override
	public void onBackPressed() {
		((FentaraBrowser)getApplication()).exit(getParent());
	}
}
