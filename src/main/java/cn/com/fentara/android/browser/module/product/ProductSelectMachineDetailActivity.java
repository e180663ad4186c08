/*
 * Lets the user toggle the options under one criterion and records the choice in the static
 * recordSelected map shared with the list screen. onCreate finds the criterion key and its option
 * list in ProductSelectMachineActivity.productSelectMap by matching names. It then seeds a working
 * list from any options already recorded for that key. Taps, recognised from raw touch events,
 * edit only that working list. Complete writes it (or null when empty) into recordSelected and
 * returns result 2 with productId, while back leaves recordSelected unchanged.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * 选择机型详情页面
 */
public class ProductSelectMachineDetailActivity extends BaseActivity {
	// 展示该条件下产品详情
	private ListView selectMachineDetailListview;
	/**
	 * Static, so it survives between instances of this screen. The list screen reads it and is the
	 * one that clears it.
	 */
	public static HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> recordSelected = new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>();
	// 该条件下的产品条件集合
	private List<ProductSelectAttribute> lists = null;
	private LayoutInflater inflater;
	// 该条件下的选择的分类
	private String selectKey = null;
	private ProductSelectAttribute productSelectAttribute;
	// 该条件选择的行数
	private List<ProductSelectAttribute> selectedItems = null;
	// listView数据适配器
	private ListViewAdapter adapter = null;
	// 完成按钮
	private Button completeButton;
	// 返回上一级选择机型展示页面
	private ImageButton backButton;
	// 记录up（松开时的y坐标）
	private int upY;
	// 记录down（按下时的y坐标）
	private int downY;
	
	private String productId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_selectmachine_detail_activity);

		inflater = getLayoutInflater();
		selectMachineDetailListview = (ListView) findViewById(R.id.product_selectmachine_detail_listview);
		backButton = (ImageButton) findViewById(R.id.product_selectmachine_detail_back);
		completeButton = (Button) findViewById(R.id.product_selectMachine_complete);
		Bundle bundle = this.getIntent().getExtras();// 得到传过来的bundle
		selectKey = (String) bundle
				.get("selectItem");
		productId = bundle.getString("productId");
		// This needs the list screen to have already loaded productSelectMap, and selectKey to
		// equal the name of one of its keys.
		Map<ProductSelectAttribute, List<ProductSelectAttribute>> productSelectMaps = ProductSelectMachineActivity.productSelectMap;
		Iterator<Map.Entry<ProductSelectAttribute,List<ProductSelectAttribute>>> iters = productSelectMaps.entrySet().iterator();
		while (iters.hasNext()) {
			Map.Entry<ProductSelectAttribute,List<ProductSelectAttribute>> entrys = iters.next();
			// If several keys share the name, the last one iterated wins.
			if (selectKey.equals(entrys.getKey().getName())) {
				productSelectAttribute = entrys.getKey();
				lists = productSelectMaps.get(entrys.getKey());
			}
		}
		selectedItems = new ArrayList<ProductSelectAttribute>();
		Iterator<Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>>> recordSelectedItems = recordSelected
				.entrySet().iterator();
		while (recordSelectedItems.hasNext()) {
			Map.Entry<ProductSelectAttribute, List<ProductSelectAttribute>> entry = recordSelectedItems
					.next();
			if (productSelectAttribute.equals(entry.getKey())) {// 先保存该手机型号下存在值得形成首次画面展示数据
				if(!"不选".equals(entry.getKey().getName()) && entry.getValue()!=null){//如果存在选项的话
					selectedItems = new ArrayList<ProductSelectAttribute>(entry.getValue());// 副本，按返回时不改动已保存的选项
				}
			}
		}
		adapter = new ListViewAdapter(this);
		// 设置listView适配器
		selectMachineDetailListview.setAdapter(adapter);
		// 设置listen事件
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ProductSelectMachineDetailActivity.this.onBackPressed();
			}
		});
		// 完成按钮 设置监听事件
		completeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// An empty selection is stored as null, which the list screen shows as "不选".
				if (selectedItems.size() == 0) {// 如果没有由选择的条件
					selectedItems = null;
				}
				recordSelected.put(productSelectAttribute, selectedItems);// 把选择的条件和值放入map中
				Intent intent = new Intent(
						ProductSelectMachineDetailActivity.this,
						ProductSelectMachineActivity.class);
				intent.putExtra("selectKey", selectKey);
				intent.putExtra("productId", productId);
				// Code 2 is the value the list screen's onActivityResult checks for.
				ProductSelectMachineDetailActivity.this.setResult(2, intent);
				ProductSelectMachineDetailActivity.this.finish();

			}
		});
		// 对listvew添加触摸事件
		selectMachineDetailListview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// Taps are detected from down and up y positions instead of an item click
				// listener. Example: down at y=100 and up at y=150 differ by 50, which counts as a
				// tap; up at y=170 differs by 70 and is ignored as a scroll.
				ListView list = (ListView) v;
				int x = (int) event.getX(); // 获取触摸x坐标
				int y = (int) event.getY();// 获取触摸y坐标
				int position = list.pointToPosition(x, y);// 根据坐标返回position
				if ((position >= 0) && (position < list.getAdapter().getCount())) {// 该触摸事件发生在listview上面
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:// 按下时
						downY = y;
						break;
					case MotionEvent.ACTION_UP:// 松开时
						upY = y;
						if (Math.abs(upY - downY) > 60) {// 防止点击事件变为滑动事件。
							break;
						} else {// 实现点击事件的代码，应该改变背景点击的行
							// 判断选择了这些条件，或者是取消了这些条件的选择
							if (position == 0) {// 恢复该行初始状态的时候
								selectedItems.clear();// 清空选择过的
								selectedItems.add(lists.get(position));
							} else if (position != 0) {// 选择了第一项以外的部分
								if (!"不选".equals(lists.get(position))) {
									// Tapping any other row removes row 0 from the selection.
									selectedItems.remove(lists.get(0));
								}
								// Tapping a row that is already selected removes it, so a second
								// tap undoes the first.
								if (!selectedItems.contains(lists.get(position))) {// 之前没有选择过改条件
									selectedItems.add(lists.get(position));
								} else {// 选择了之前一选择过的条件
									selectedItems.remove(lists.get(position));
								}
							}
							adapter.notifyDataSetChanged();
						}
						break;
					case MotionEvent.ACTION_MOVE:// 移动时
						break;
					}
				}
				// Returning false leaves normal ListView scrolling and touch handling in place.
				return false;
			}

		});

	}

	// mainListview适配器
	private class ListViewAdapter extends BaseAdapter {

		public ListViewAdapter(Context c) {

		}

		@Override
		public int getCount() {
			if (lists == null) {
				return 0;
			} else {
				return lists.size();
			}
		}

		@Override
		public Object getItem(int position) {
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
						R.layout.product_selectmachine_detail_listviewrow,
						null);
				holder.productSelectionName = (TextView) itemView
						.findViewById(R.id.product_selection_name);
				holder.productSelectionNumber = (TextView) itemView
						.findViewById(R.id.product_selection_detailnum);
				holder.imageView = (ImageView) itemView
						.findViewById(R.id.product_select_detail_indicator);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			// Recycled rows keep their old indicator, so it is reset to the default before the
			// selection check.
			holder.imageView
					.setBackgroundResource(R.drawable.product_selectmachin_detaildefault);
			if (lists.size() > 0) {
				holder.productSelectionName.setText(lists.get(position)
						.getName());
				// Example: a count of "12" shows as "(12)", and a null or empty count shows
				// nothing.
				holder.productSelectionNumber
						.setText(lists.get(position).getCount() != null && !"".equals(lists.get(position).getCount()) ? "("
								+ lists.get(position).getCount() + ")"
								: "");
			}

			if (selectedItems != null && !selectedItems.isEmpty()) {
				if (selectedItems.size() > 0) {// 已选项不为空时设置选中的背景
					for (int i = 0; i < selectedItems.size(); i++) {
						// Selected items are matched to rows by name, so copies restored from
						// recordSelected still highlight the right rows.
						if (selectedItems.get(i).getName()
								.equals(lists.get(position).getName())) {
							holder.imageView
									.setBackgroundResource(R.drawable.product_selectmachin_detailselectedbg);
						}
					}
				}
			}
			return itemView;
		}
	}

	class ViewHolder {
		TextView productSelectionName;
		TextView productSelectionNumber;
		ImageView imageView;
	}

}
