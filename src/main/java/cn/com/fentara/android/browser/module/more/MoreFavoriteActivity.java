/*
 * Shows the rows saved in the favorites_data table as a list, split into two kinds by an integer
 * type. Type 0 rows open InformationArticleActivity and type 1 rows open BbsTopicBrowserActivity.
 * showFavoriteActicleList is the single reload path: it queries rows of one type, copies them into
 * maps for a SimpleAdapter and toggles an empty-list message. onCreate, onResume, both tab buttons
 * and both delete dialogs call it, and they all read the shared favoriteType field. A tab
 * therefore has to set that field before reloading. Tapping a row opens it, long-pressing deletes
 * it by URL, and the delete button clears every row of the current type.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicBrowserActivity;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.common.config.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 更多－收藏
 */
public class MoreFavoriteActivity extends BaseActivity {

	private ListView favoriteActicleList = null;
	private ListAdapter adapter = null;
	/**
	 * Reassigned by each reload and closed in that reload's finally block, so it never holds an
	 * open cursor outside showFavoriteActicleList.
	 */
	private Cursor favoriteActicleCursor = null;
	private SQLiteDatabase favoriteActicleDb = null;
	private Intent favoriteIntent = null;

	/**
	 * These views are looked up again from the tapped row on every click, so their values only
	 * reflect the row touched last.
	 */
	private TextView itemTitleTextView = null;
	private TextView itemUrlTextView = null;
	private TextView itemIdTextView = null;
	private TextView itemOrgUrlTextView = null;
	/**
	 * Captured on long press and read later by the dialog's confirm handler; a second long press
	 * before confirming overwrites it.
	 */
	private String itemUrlTextValue = null;

	/**
	 * The tab buttons are the only code that sets this, to 0 or 1, and the click handler branches
	 * on those two values.
	 */
	private int favoriteType = 0; // 收藏夹类型：0：文章；1：帖子
	private Button favoriteArticleButton = null;
	private Button favoritePostButton = null;

	private LinearLayout category_layout = null;
	private ImageButton backImageButton = null;
	private TextView title = null;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_favorite_activity);

		favoriteActicleList = (ListView) findViewById(R.id.more_favorite_activity_list);
		favoriteArticleButton = (Button) findViewById(R.id.more_favorite_article_btn);
		favoritePostButton = (Button) findViewById(R.id.more_favorite_post_btn);
		category_layout = (LinearLayout) findViewById(R.id.more_favorite_category_layout);
		backImageButton = (ImageButton) findViewById(R.id.more_favorite_activity_back);
		title = (TextView) findViewById(R.id.more_favorite_activity_title);
		
		// When Env.appID equals 7, the category switch and back button are hidden and the title is
		// fixed, so only type 0 favorites can be reached.
		if(Env.appID == 7){
			category_layout.setVisibility(View.GONE);
			backImageButton.setVisibility(View.GONE);
			title.setText("文章收藏");
		}else{
			category_layout.setVisibility(View.VISIBLE);
			backImageButton.setVisibility(View.VISIBLE);
		}
		
		
		// Android calls onResume right after onCreate, and onResume reloads again, so the list is
		// queried twice on first launch.
		showFavoriteActicleList(favoriteType);
		setFavoriteActicleListListener();
		setBackListener();
		setDeleteListener();
		setTagButtonListener();
	}

	protected void showFavoriteActicleList(int favoriteType) {

		favoriteActicleDb = Env.dbHelper.getWritableDatabase();

		try {
			// Aliasing id as _id gives the usual Android list row id; descending id order puts
			// rows with higher ids first.
			favoriteActicleCursor = favoriteActicleDb
					.rawQuery(
							"select id as _id,org_id,url,org_url,title,type from favorites_data where type="
									+ favoriteType + " order by id desc", null);

			List<Map<String, String>> result = new ArrayList<Map<String, String>>();
			TextView emptyTipTextView = (TextView) findViewById(R.id.more_favorite_activity_list_empty);

			// moveToFirst returns false for an empty result, which leads to the branch that clears
			// the adapter.
			if (favoriteActicleCursor.moveToFirst()) {
				do {
					Map<String, String> map = new HashMap<String, String>();// 新建一個map
					// The row's org_id is stored under the key "id"; the click handler later reads
					// it back from the row's id view and sends it as the article id.
					map.put("id", favoriteActicleCursor.getString(favoriteActicleCursor
							.getColumnIndex("org_id")));
					map.put("title", favoriteActicleCursor.getString(favoriteActicleCursor
							.getColumnIndex("title")));
					map.put("url", favoriteActicleCursor.getString(favoriteActicleCursor
							.getColumnIndex("url")));
					map.put("orgUrl", favoriteActicleCursor.getString(favoriteActicleCursor
							.getColumnIndex("org_url")));
					result.add(map);
				} while (favoriteActicleCursor.moveToNext());

				// The key array and view-id array are parallel, so each map value is bound into
				// the matching TextView of each row layout.
				adapter = new SimpleAdapter(this, result,
						R.layout.more_favorite_activity_item, new String[] {
								"id", "title", "url", "orgUrl" }, new int[] {
								R.id.more_favorite_activity_item_id,
								R.id.more_favorite_activity_item_title,
								R.id.more_favorite_activity_item_url,
								R.id.more_favorite_activity_item_orgurl });
				favoriteActicleList.setAdapter(adapter);
				emptyTipTextView.setVisibility(View.GONE);

			} else {
				// A null adapter is the signal the delete button checks to report that this type
				// has no favorites.
				favoriteActicleList.setAdapter(null);
				emptyTipTextView.setVisibility(View.VISIBLE);
			}

		} catch (Exception ex) {
			ex.printStackTrace();
			// Any failure during the query leaves the list empty and replaces the empty-list text
			// with an error message.
			favoriteActicleList.setAdapter(null);
			// 添加提示信息
			TextView emptyTipTextView = (TextView) findViewById(R.id.more_favorite_activity_list_empty);
			emptyTipTextView.setText("出错了！");
			emptyTipTextView.setVisibility(View.VISIBLE);

		} finally {
			// Closing here does not affect the list because the adapter holds copied maps, not the
			// cursor.
			if (favoriteActicleCursor != null) {
				favoriteActicleCursor.close();
			}
		}
	}

	// 收藏夹列表事件
	protected void setFavoriteActicleListListener() {

		favoriteActicleList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,
					long arg3) {
				
				// The row data is recovered from the bound TextViews of the tapped row rather than
				// from the adapter or position.
				itemTitleTextView = (TextView) arg1
						.findViewById(R.id.more_favorite_activity_item_title);
				itemUrlTextView = (TextView) arg1
						.findViewById(R.id.more_favorite_activity_item_url);
				itemIdTextView = (TextView) arg1
						.findViewById(R.id.more_favorite_activity_item_id);
				itemOrgUrlTextView = (TextView) arg1
						.findViewById(R.id.more_favorite_activity_item_orgurl);

				if (itemUrlTextView != null && itemUrlTextView.getText() != null) {

					if (favoriteType == 0) {
						// 文章
						favoriteIntent = new Intent(
								MoreFavoriteActivity.this,
								InformationArticleActivity.class);
						// Passes the CharSequence text of the id view, which holds org_id, under
						// the extra "id".
						favoriteIntent.putExtra("id", itemIdTextView
								.getText());
					} else if (favoriteType == 1) {
						// 帖子
						favoriteIntent = new Intent(
								MoreFavoriteActivity.this,
								BbsTopicBrowserActivity.class);
						// Posts are opened by URL and title rather than by id.
						favoriteIntent.putExtra("url", itemUrlTextView
								.getText());
						favoriteIntent
								.putExtra("title", itemTitleTextView.getText());
					}
					startActivity(favoriteIntent);
				}
			}
		});

		favoriteActicleList
				.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

					@Override
					public boolean onItemLongClick(AdapterView<?> arg0,
							View arg1, int arg2, long arg3) {

						AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
								MoreFavoriteActivity.this);

						// Reset first so that a row without a URL view leaves the value null, and
						// confirming then does nothing.
						itemUrlTextValue = null;
						itemUrlTextView = (TextView) arg1
								.findViewById(R.id.more_favorite_activity_item_url);
						if (itemUrlTextView != null
								&& itemUrlTextView.getText() != null) {
							itemUrlTextValue = (String) itemUrlTextView
									.getText();
						}

						alertBuilder
								.setTitle("提示")
								.setMessage("确定要删除此收藏？")
								.setPositiveButton("确定",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												if (itemUrlTextValue != null) {
													try {
														favoriteActicleDb = Env.dbHelper
																.getWritableDatabase();

														boolean isDelete = false;
														// The where clause matches on URL only, so rows of
														// either type with the same URL are removed
														// together. A count above zero counts as success.
														if (favoriteActicleDb
																.delete(
																		"favorites_data",
																		"url=?",
																		new String[] { itemUrlTextValue }) > 0) {
															isDelete = true;
														}
														if (isDelete) {
															Toast.makeText(
																	MoreFavoriteActivity.this,
																	"删除成功！",
																	Toast.LENGTH_SHORT)
																	.show();
															// 重新绑定列表信息
															showFavoriteActicleList(favoriteType);
														} else {
															Toast.makeText(
																	MoreFavoriteActivity.this,
																	"删除失败！",
																	Toast.LENGTH_SHORT)
																	.show();
														}
													} catch (Exception e) {
														Toast.makeText(
																MoreFavoriteActivity.this,
																"删除失败！",
																Toast.LENGTH_SHORT)
																.show();
													}
												}
											}
										})
								.setNegativeButton("取消",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int id) {
												dialog.cancel();
											}
										});
						AlertDialog build = alertBuilder.create();
						build.show();
						// Returning true consumes the long press so the item click listener does
						// not also open the row.
						return true;
					}
				});
	}

	/**
	 * 设置删除事件
	 */
	protected void setDeleteListener() {
		ImageButton deleteImageButton = (ImageButton) findViewById(R.id.more_favorite_activity_delete);
		deleteImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// The adapter is null only after a reload that found no rows or failed.
				if (favoriteActicleList.getAdapter() == null) {
					Toast.makeText(MoreFavoriteActivity.this, "此类收藏无内容！",
							Toast.LENGTH_SHORT).show();
				} else {
					AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
							MoreFavoriteActivity.this);
					alertBuilder
							.setTitle("提示")
							.setMessage("清空所有该类收藏吗？")
							.setPositiveButton("确定",
									new DialogInterface.OnClickListener() {

										@Override
										public void onClick(
												DialogInterface arg0, int arg1) {
											try {
												favoriteActicleDb = Env.dbHelper
														.getWritableDatabase();
												// The row count is not checked here, so the success
												// toast appears even if nothing was deleted.
												favoriteActicleDb.delete(
														"favorites_data",
														"type=" + favoriteType,
														null);
												Toast.makeText(
														MoreFavoriteActivity.this,
														"清空成功！",
														Toast.LENGTH_SHORT)
														.show();
												// 重新绑定列表信息
												showFavoriteActicleList(favoriteType);
											} catch (Exception e) {
												Toast.makeText(
														MoreFavoriteActivity.this,
														"清空失败！",
														Toast.LENGTH_SHORT)
														.show();
											}
										}
									})
							.setNegativeButton("取消",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
					AlertDialog build = alertBuilder.create();
					build.show();
				}
			}
		});
	}

	/**
	 * 设置返回事件
	 */
	protected void setBackListener() {
		// 返回按钮事件
		ImageButton backImageButton = (ImageButton) findViewById(R.id.more_favorite_activity_back);
		backImageButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Uses the activity's normal back handling, so the result matches the system back
				// key.
				onBackPressed();
			}
		});
	}

	public void setTagButtonListener() {
		// 头部栏目切换
		favoriteArticleButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				// The selected tab gets the selected drawable and white text, and the other tab is
				// switched to its normal drawable with black text.
				favoriteArticleButton.setBackgroundResource(R.drawable.bbs_main_left_selected);
				favoriteArticleButton.setTextColor(Color.WHITE);

				favoritePostButton.setBackgroundResource(R.drawable.bbs_main_right_normal);
				favoritePostButton.setTextColor(Color.BLACK);
				
				// The field must be set before reloading because the click and delete handlers
				// read it later.
				favoriteType = 0;
				showFavoriteActicleList(favoriteType);

			}
		});

		favoritePostButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {

				favoritePostButton.setBackgroundResource(R.drawable.bbs_main_right_selected);
				favoritePostButton.setTextColor(Color.WHITE);

				favoriteArticleButton.setBackgroundResource(R.drawable.bbs_main_left_normal);
				favoriteArticleButton.setTextColor(Color.BLACK);
				
				favoriteType = 1;
				// Switching to posts uses the same reload path; only the type value passed
				// differs.
				showFavoriteActicleList(favoriteType);

			}
		});

	}
	
	@Override
	protected void onResume() {
		// Reloading on every resume picks up favorites added or removed on other screens before
		// this one becomes visible again.
		showFavoriteActicleList(favoriteType);
		super.onResume();
	}
}
