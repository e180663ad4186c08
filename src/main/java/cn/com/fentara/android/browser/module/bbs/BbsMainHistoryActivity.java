/*
 * Lists up to twenty of the most recently visited forum topics from bbs_history_data, newest
 * first. Each onResume calls loadListView, which finds the views, wires the clear button held by
 * the parent activity, re-queries the data and rebinds a SimpleAdapter. Tapping a row opens the
 * topic browser with the title and URL read from that row's text views. Clearing first checks that
 * any rows exist, then asks for confirmation, deletes every row and reloads the list.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.BbsHistory;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BbsMainHistoryActivity extends BaseActivity {

	/** 清空 按钮 */
	private Button bbsMainClearButton = null;
	/** 空 提示信息 */
	private TextView bbsMainEmptyText = null;

	/** 数据库操作对象 */
	private SQLiteDatabase bbsHistoryDb = null;

	/** 查询记录 */
	private Cursor bbsHistoryCursor = null;

	/**
	 * Each map holds the keys "title" and "url" that the adapter binds.
	 */
	private List<Map<String, String>> bbsHistoryData = null;

	private ListView listView = null;
	private TextView titleTextView = null;
	private TextView idTextView = null;
	private Intent detailsIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_main_history_activity);
	}

	/**
	 * 从数据库中读取历史数据
	 */
	private List<Map<String, String>> getHistoryData() {
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();

		bbsHistoryDb = Env.dbHelper.getWritableDatabase();
		try {
			// 获取前20条记录
			bbsHistoryCursor = bbsHistoryDb.query("bbs_history_data",
					new String[] {"id as id", "topic_url","title", "visit_time" }, null, null,
					null, null, "visit_time desc", "20");
			if (null != bbsHistoryCursor && bbsHistoryCursor.getCount() > 0
					&& bbsHistoryCursor.moveToFirst()) {
				// One BbsHistory object is reused and re-parsed for each row.
				BbsHistory bbsHistory = new BbsHistory();
				do {
					bbsHistory.parse(bbsHistoryCursor);

					Map<String, String> map = new HashMap<String, String>();
					map.put("title", bbsHistory.getTitle());
					// String.valueOf stores the text "null" when a topic URL is missing.
					map.put("url", String.valueOf(bbsHistory.getTopicUrl()));
					list.add(map);
				} while (bbsHistoryCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// 不管是否有错误,都要关闭cursor
			if (bbsHistoryCursor != null) {
				bbsHistoryCursor.close();
			}
		}

		return list;
	}

	/**
	 * 清空
	 */
	public void resetClearButton() {
		// The click only counts rows. A non-empty table leads to the confirmation dialog, and an
		// empty one leads to a toast.
		bbsMainClearButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 从数据库中获取维度数据
				bbsHistoryDb = Env.dbHelper.getWritableDatabase();
				try {
					bbsHistoryCursor = bbsHistoryDb
							.rawQuery("select * from bbs_history_data", null);
					if (bbsHistoryCursor.getCount() > 0) {
						confirmClearAll();
					} else {
						Toast.makeText(BbsMainHistoryActivity.this, "浏览记录为空.",
								Toast.LENGTH_SHORT).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					// 不管是否有错误,都要关闭cursor
					if (bbsHistoryCursor != null) {
						bbsHistoryCursor.close();
					}
				}

			}
		});
	}

	public void loadListView() {
		bbsMainEmptyText = (TextView) findViewById(R.id.bbs_main_history_empty_text);
		// The clear button belongs to the parent activity's layout, so this activity must be
		// hosted inside a parent.
		bbsMainClearButton = (Button) this.getParent().findViewById(
				R.id.bbs_main_edit);
		resetClearButton();
		listView = (ListView) findViewById(R.id.bbs_main_history_list);

		bbsHistoryData = getHistoryData();

		// The empty label shows only when the query returned no rows.
		if (bbsHistoryData.size() > 0) {
			bbsMainEmptyText.setVisibility(android.view.View.GONE);
		} else {
			bbsMainEmptyText.setVisibility(android.view.View.VISIBLE);
		}

		SimpleAdapter adapter = new SimpleAdapter(this, bbsHistoryData,
				R.layout.bbs_main_history_list_item, new String[] { "title",
						"url" }, new int[] { R.id.bbs_main_history_list_item_title,
						R.id.bbs_main_history_list_item_id });
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View view, int arg2,
					long id) {
				// Values come from the clicked row's text views, which the adapter filled from the
				// same map keys.
				titleTextView = (TextView) view.findViewById(R.id.bbs_main_history_list_item_title);
				idTextView = (TextView) view.findViewById(R.id.bbs_main_history_list_item_id);

				detailsIntent = new Intent(BbsMainHistoryActivity.this,
						BbsTopicBrowserActivity.class);
				detailsIntent.putExtra("title", titleTextView.getText());
				detailsIntent.putExtra("url", idTextView.getText());
				
				startActivity(detailsIntent);
			}
		});

	}

	/**
	 * 确认全部清空
	 */
	public void confirmClearAll() {
		// The dialog is built on the parent activity, which hosts this one.
		AlertDialog.Builder builder = new AlertDialog.Builder(this.getParent());
		builder.setTitle("提示").setMessage("确定要清空所有浏览？")
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// 从数据库中获取维度数据
						bbsHistoryDb = Env.dbHelper.getWritableDatabase();
						// Every history row is deleted, then the whole list is rebuilt from the
						// now empty table.
						try {
							// 删除所有数据
							bbsHistoryDb.delete("bbs_history_data", null, null);

							// 刷新
							loadListView();
						} catch (Exception e) {
							e.printStackTrace();
						}

					}
				}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	@Override
	protected void onResume() {

		// Reloading on every resume picks up visits recorded while another screen was shown.
		loadListView();

		super.onResume();
	}
}
