/*
 * Shows the list of filter criteria for choosing a product model, each row summarising the options
 * picked so far. A worker thread fetches and parses the criteria JSON into the static
 * productSelectMap, then posts the criterion names to the handler, which installs them in the
 * adapter on the UI thread. Tapping a row opens the detail screen for that criterion. When that
 * screen returns result code 2, the rows are redrawn from its static recordSelected map. Save
 * turns recordSelected into a query URL and opens the result page, while cancel clears every
 * selection.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 选择机型列表展示页面
 */
public class ProductSelectMachineActivity extends BaseActivity {

	// 展示机型参数条件列表
	private ListView selectMachineListview;
	// 存储每个条件下已经选择的几行
	private HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> recordSelectedItems = null;
	// 存放选择机型的条件

	private List<String> selectItems = null;
	//存放解析后每个条件下行的指标集合
	protected static  HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> productSelectMap = null;

	private LayoutInflater inflater;
	private String productId = null;
	// listView数据适配器
	private ListViewAdapter adapter = null;
	// 保存更改button，点击后展示选择完条件下的产品
	private ImageButton saveButton;
	// 取消按钮，清空已选择的条件
	private ImageButton cancelButton;

	// 返回上一级选择机型页面
	private ImageButton backButton;
	// 保存改变按钮文本提示
	private TextView saveText;
	// 取消按钮文本提示
	private TextView cancelText;
	//产品类别，从上一级页面传入
	private String category;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_selectmachine_activity);
		inflater = getLayoutInflater();
		selectMachineListview = (ListView) findViewById(R.id.product_selectmachine_listview);
		saveButton = (ImageButton) findViewById(R.id.product_indicator_savebutton);
		cancelButton = (ImageButton) findViewById(R.id.product_indicator_canclebutton);
		saveText = (TextView) findViewById(R.id.prodcut_selectmachine_defaultsavetext);
		cancelText = (TextView) findViewById(R.id.prodcut_selectmachine_defaultcancletext);
		backButton = (ImageButton) findViewById(R.id.product_select_button);

		// recordSelected is static and outlives activity instances, so it is emptied here to stop
		// choices from an earlier visit showing up on this one.
		ProductSelectMachineDetailActivity.recordSelected.clear();
		Bundle b;
		if ((b = this.getIntent().getExtras()) != null) {
			category= b.getString("category");
			productId = b.getString("productId");
		}
		adapter = new ListViewAdapter(this);
		selectMachineListview.setAdapter(adapter);// 设置adapter
		// Until the worker's message arrives selectItems is null, so getCount returns 0 and the
		// list starts empty.
		new HandleJson().start();
		//设置监听
		saveButton.setOnClickListener(listener);
		cancelButton.setOnClickListener(listener);
		// The touch listeners only recolour the label under each button on press and release;
		// returning false lets the click listener still receive the click.
		saveButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					saveText.setTextColor(Color.WHITE);
				}
				if (action == MotionEvent.ACTION_UP) {
					saveText.setTextColor(Color.parseColor("#be1f00"));
				}
				return false;
			}
		});
		cancelButton.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				int action = event.getAction();

				if (action == MotionEvent.ACTION_DOWN) {
					cancelText.setTextColor(Color.WHITE);
				}
				if (action == MotionEvent.ACTION_UP) {
					cancelText.setTextColor(Color.parseColor("#3e3e3e"));
				}
				return false;
			}
		});
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductSelectMachineDetailActivity.recordSelected.clear();
				ProductSelectMachineActivity.this.onBackPressed();
			}
		});
		selectMachineListview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				Intent intent = new Intent(ProductSelectMachineActivity.this,
						ProductSelectMachineDetailActivity.class);
				// The position indexes selectItems. The detail screen looks this name up among the
				// keys of productSelectMap by getName.
				intent.putExtra("selectItem", selectItems.get(position));
				intent.putExtra("productId", productId);
				// Request code 0 is not checked later; onActivityResult reacts only to the result
				// code.
				startActivityForResult(intent, 0);
			}

		});
	}
	
	/**
	 * Created during field initialisation on the UI thread, so handleMessage runs there. what 0
	 * carries the List<String> of criterion names and what 1 reports a failed load.
	 */
	Handler myMessageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				selectItems = (List<String>) msg.obj;
				adapter.notifyDataSetChanged();
				break;

			case 1:
				Toast loadToast = Toast.makeText(ProductSelectMachineActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT);
				loadToast.show();
				break;
			}
			super.handleMessage(msg);
		}
	};

	private View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			if (id == R.id.product_indicator_savebutton) {
				// 展示选择结果页面
				String jsonUrl = null;
				// Example: with productId "7" the URL becomes base + "/7?queryJson=", and without
				// a productId it becomes base + "?queryJson=". The encoded JSON is appended after
				// that.
				if (ProductApiService.GET_SELECT_RESULT_URL != null) {
					jsonUrl = ProductApiService.GET_SELECT_RESULT_URL;
					if (productId != null) {
						jsonUrl += "/" + productId + "?queryJson=";
					} else {
						jsonUrl += "?queryJson=";
					}
				}

				ProductApiService productService = ProductApiService
						.getInstance(ProductSelectMachineActivity.this);
				// A null result is treated as nothing chosen and shows a prompt instead of opening
				// the result page.
				String urlJsonParameter = productService
						.createJson(ProductSelectMachineDetailActivity.recordSelected);
				if (urlJsonParameter != null) {
					//拼接成url请求的参数
					String selectResultUrl = null;
					try {
						// The JSON is URL-encoded as UTF-8 so it can sit inside the query string.
						selectResultUrl = jsonUrl
								+ URLEncoder.encode(urlJsonParameter, "UTF-8");
					} catch (UnsupportedEncodingException e1) {
						e1.printStackTrace();
					}
					Intent intent = new Intent();
					// The target activity's class name comes from a string resource, not a class
					// literal.
					intent.setClassName(ProductSelectMachineActivity.this, getString(R.string.product_result));
					Bundle bundle = new Bundle();
					bundle.putString("selectResultUrl", selectResultUrl);
					bundle.putString("alias", category);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {

					Toast.makeText(ProductSelectMachineActivity.this,
							"请选择条件!", Toast.LENGTH_SHORT).show();
				}

			} else if (id == R.id.product_indicator_canclebutton) {
				// Once onActivityResult has run, recordSelectedItems refers to this same map, so
				// clearing it makes every row fall back to "不选" on the redraw.
				ProductSelectMachineDetailActivity.recordSelected.clear();
				adapter.notifyDataSetChanged();
			}
		}

	};
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only the detail screen's complete button sets code 2. Leaving it with back returns a
		// different code, so the summaries stay as they were.
		if(resultCode == 2){
			String productId = data.getStringExtra("productId");
			this.productId = productId;
			// This is the same static map object, not a copy, so later changes to recordSelected
			// show up here directly.
			recordSelectedItems=ProductSelectMachineDetailActivity.recordSelected;
			adapter.notifyDataSetChanged();
		}
	}

	// 处理机型列表json 展示在UI上
	private class HandleJson extends Thread {
		/**
		 * productId is appended straight onto the list URL with no separator. Exactly one message
		 * is sent on every path: what 0 with the names on success, what 1 on a null map or a
		 * JSONException.
		 */
		public void run() {
			String jsonUrl = null;
			if (ProductApiService.GET_SELECTMACHINE_LIST_URL != null) {
				jsonUrl = ProductApiService.GET_SELECTMACHINE_LIST_URL;
				if (productId != null) {
					jsonUrl += productId;
				}
			}
			Message m = myMessageHandler.obtainMessage();
			ProductApiService productService = ProductApiService
					.getInstance(ProductSelectMachineActivity.this);
			try {
				// Assigned from the worker thread. The detail screen reads this static map to find
				// the options for a criterion.
				productSelectMap = productService
						.handleJsonData(jsonUrl);
				if (productSelectMap != null) {
					m.what = 0;
					// getSelectItems is read only after handleJsonData has returned a non-null
					// map.
					m.obj = productService.getSelectItems();//条件列表在UI线程中换上
					myMessageHandler.sendMessage(m);
					return;
				} else {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					return;
				}

			} catch (JSONException e) {
				e.printStackTrace();
				m.what = 1;
				myMessageHandler.sendMessage(m);
				return;
			}
		}
	}

	// mainListview适配器
	private class ListViewAdapter extends BaseAdapter {

		public ListViewAdapter(Context c) {

		}

		@Override
		public int getCount() {
			if (selectItems == null) {
				return 0;
			} else {
				return selectItems.size();
			}
		}

		@Override
		public Object getItem(int position) {
			// Returns the position, not the criterion name. Row data is read straight from
			// selectItems in getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			if (itemView == null) {
				holder = new ViewHolder();
				itemView = inflater.inflate(
						R.layout.product_selectmachine_listviewrow, null);
				holder.productSelection = (TextView) itemView
						.findViewById(R.id.product_selection);
				holder.productSelectionDetail = (TextView) itemView
						.findViewById(R.id.product_selectiondetail);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			if (selectItems.size() > 0) {
				holder.productSelection.setText(selectItems.get(position));
			}
			// Recycled row views keep old text, so the summary is reset before any match is
			// applied.
			holder.productSelectionDetail.setText("不选");// 重置该条件下的统计结果
			if (recordSelectedItems != null && !recordSelectedItems.isEmpty()) {
				Iterator<Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>>> iter = recordSelectedItems
						.entrySet().iterator();
				while (iter.hasNext()) {
					Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry = iter
							.next();
					// Criteria are matched by display name. Example: selected options A and B give
					// "A,B," and setLength drops the trailing comma to give "A,B".
					if (selectItems.get(position).equals(
							entry.getKey().getName())) {// 如果该条件下有选项
						StringBuilder sb = new StringBuilder();
						List<ProductSelectAttribute> lists = entry.getValue();
						// The detail screen stores null for a criterion with nothing chosen, so
						// such an entry leaves "不选" showing.
						if (lists != null && lists.size() != 0) {
							for (int i = 0; i < lists.size(); i++) {
								sb.append(lists.get(i).getName());
								sb.append(",");
							}
							sb.setLength(sb.length() - 1);
							holder.productSelectionDetail.setText(sb
									.toString());
						}
					}
				}
			} else {
				holder.productSelectionDetail.setText("不选");
			}
			return itemView;
		}
	}

	class ViewHolder {
		TextView productSelection;
		TextView productSelectionDetail;
	}
}
