/*
 * Shows a paged, sortable list of products for one category, fetched as JSON. onCreate builds the
 * first request URL, either from the intent's category alias or from a filter-result URL passed in
 * the intent, and then starts a HandleJson thread. That thread parses one page and posts it to
 * myMessageHandler, which appends the rows on the UI thread and raises the adapter's count.
 * Reaching the footer while idle fetches the next page, and each sort header clears the list, sets
 * order to a value from 1 to 6 and refetches page 1 through handleUrl. The shared counter index
 * tags every fetch, so results from a superseded fetch are dropped.
 */
package cn.com.fentara.android.browser.module.product;

import android.app.ActivityGroup;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 产品列表界面类
 */
public class ProductSortListViewActivity extends ActivityGroup {
	private ListView listView;
	private ImageButton productListBack;
	private LayoutInflater mInflater;
	private Button selectionButton;
	private ProgressBar progressBar;
	private ImageView heatAscSort;
	private ImageView heatDesSort;
	private ImageView priceDesSort;
	private ImageView priceAscSort;
	private ImageView DateDesSort;
	private ImageView DateAscSort;
	private TextView heatSort;
	private TextView priceSort;
	private TextView dateSort;
	private TextView titleName;
	private View footerView;// 底部布局视图
	private View footLayout;// 底部loading布局视图
	/**
	 * Shared image loader used by loadPhoto for every row.
	 */
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	private DisplayMetrics dm;
	/**
	 * Rows backing the adapter; they are appended only in handler case 0 and cleared by the sort
	 * clicks.
	 */
	private List<ProductListBean> beans;
	/**
	 * Category alias to id string, filled in onCreate and read both there and by the select
	 * button.
	 */
	private Map<String, String> dataMap = new HashMap<String, String>();
	private ImageView listview_indicator;
	/** 列表页面的json接口基本url */
	private String jsonUrl = null;

	/**
	 * Each mode holds the direction the next click on that header applies. Heat compares against
	 * "asce" while price and date compare against "asc", so each flip must write the same spelling
	 * its equals check reads.
	 */
	private String heatSortMode = "asce";
	private String priceSortMode = "asc";
	private String dateSortMode = "desc";
	/**
	 * Position of the last visible row as reported by onScroll; the footer counts as a position.
	 */
	private int lastItem = 0; // 记录作后一个item的ID
	/**
	 * pageCount and total are written by the worker thread from the response and read by the
	 * scroll listener.
	 */
	private int pageCount;
	private int total;

	/** 记录产品类别对应的Id */
	private String productId;
	/** 记录被点击产品的名称即栏目标题 */
	private String productName;
	/** 记录产品的类别拼音字母简称 */
	private String category;
	/**
	 * Row count lives in adapter.count, not beans.size(); the handler and the sort clicks keep the
	 * two in step.
	 */
	private ListViewAdapter adapter = new ListViewAdapter(this);
	/**
	 * 1-based page number sent as pageNo; it is reset to 1 by every sort click.
	 */
	private int pageNo = 1;
	/** 记录筛选结果页的url地址 */
	private String selectResultUrl = null;
	/** 记录列表页面排序字段的Id */
	private int order = 1;
	/**
	 * Fetch generation, incremented before every HandleJson start; a thread's flag equals index
	 * only while it is the newest fetch.
	 */
	private int index = 0;

	/**
	 * Created in a field initializer on the main thread, so messages from the worker threads are
	 * handled on the UI thread.
	 */
	Handler myMessageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				// arg1 carries the generation of the fetch. For example, if the user taps two
				// sorts quickly, index goes 2 then 3; a page arriving with arg1 2 is discarded.
				if (msg.arg1 != index) {
					break;// 已重新加载，丢弃旧的结果
				}
				// Rows are added before count grows, so getView never sees a position without a
				// bean.
				beans.addAll((List<ProductListBean>) msg.obj);
				progressBar.setVisibility(View.INVISIBLE);
				footLayout.setVisibility(View.INVISIBLE);
				// For example, after a reset count is 0, and a page of 3 products makes it 3.
				adapter.count = adapter.count + ((List<ProductListBean>) msg.obj).size();
				adapter.notifyDataSetChanged();
				// Page 1 follows a reset, so the list is returned to the top.
				if(pageNo == 1){
					listView.setSelection(0);
				}
				break;

			// Network or JSON failure. Hiding the footer re-enables the scroll listener's
			// visibility check, so the next scroll to the end retries.
			case 1:
				progressBar.setVisibility(View.INVISIBLE);
				footLayout.setVisibility(View.INVISIBLE);// 下次滚动到底时再加载
				Toast loadToast = Toast.makeText(ProductSortListViewActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
				loadToast.show();
				break;
			// The response had an empty data array; the footer's visibility is not touched here.
			case 2:
				progressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ProductSortListViewActivity.this, "无相关产品!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Aliases arrive as the intent's "alias" extra; the id found here becomes the path segment
		// of the list URL.
		dataMap.put("mobile", "20937");
		dataMap.put("dc", "20928");
		dataMap.put("dv", "20912");
		dataMap.put("mp4", "25850");
		dataMap.put("notebook", "20807");
		dataMap.put("pc", "20806");
		dataMap.put("tabletpc", "79849");
		dataMap.put("earphone", "20990");
		dataMap.put("lcd_tv", "39957");
		dataMap.put("ebook", "20961");
		dataMap.put("car_gps", "42377");
		dataMap.put("cpu", "20812");
		dataMap.put("memory", "20813");
		dataMap.put("harddisk", "20814");
		dataMap.put("mb", "20811");
		dataMap.put("vga", "20817");
		dataMap.put("lcd", "20950");
		dataMap.put("writer", "20874");
		dataMap.put("case", "20872");
		dataMap.put("keyboard", "20873");
		super.onCreate(savedInstanceState);

		// With an empty config, load it without the network so getInterface below can return the
		// list endpoint.
		if (Config.getConfigSize() < 1) {
			Config.initWithoutNetwork(this);
		}

		setContentView(R.layout.product_sort_listview);
		beans = new ArrayList<ProductListBean>();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		mInflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.product_sort_listview);
		productListBack = (ImageButton) findViewById(R.id.product_listview_back);
		selectionButton = (Button) findViewById(R.id.product_selectMachine);
		titleName = (TextView) findViewById(R.id.product_list_title);
		progressBar = (ProgressBar) findViewById(R.id.product_list_loadprogress);

		// 取产品列表接口
		if (Config.getInterface("intf-product-list-json") != null) {
			jsonUrl = Config.getInterface("intf-product-list-json");
		}

		// Extras are read without a null check, so this screen expects to be started with a
		// Bundle.
		Bundle intentData = getIntent().getExtras();
		productName = intentData.getString("name");
		titleName.setText(productName);
		category = intentData.getString("alias");
		// An alias that is not in dataMap yields null, and the URL then gets only the query part.
		productId = dataMap.get(category);
		StringBuilder sb = new StringBuilder();
		if (productId != null) {
			sb.append(productId);
		}
		sb.append("?orderId=1");
		sb.append("&itemSize=3");
		sb.append("&pageNo=1");
		sb.append("&fmt=json");
		String url = jsonUrl;
		// Produces base + id + query. For example, alias "mobile" gives base +
		// "20937?orderId=1&itemSize=3&pageNo=1&fmt=json".
		jsonUrl = new StringBuilder(String.valueOf(url)).append(sb.toString()).toString();
		// 底部布局视图初始化
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		// Added with isSelectable false before setAdapter runs below, which older ListView
		// versions require for footers.
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.INVISIBLE);
		heatAscSort = (ImageView) findViewById(R.id.product_default_heatascsort);
		heatDesSort = (ImageView) findViewById(R.id.product_default_heatdescsort);
		priceDesSort = (ImageView) findViewById(R.id.product_default_pricedescsort);
		priceAscSort = (ImageView) findViewById(R.id.product_default_priceascsort);
		DateDesSort = (ImageView) findViewById(R.id.product_default_datedescsort);
		DateAscSort = (ImageView) findViewById(R.id.product_default_dateascsort);
		heatSort = (TextView) findViewById(R.id.product_heatsortbutton);
		priceSort = (TextView) findViewById(R.id.product_pricesortbutton);
		dateSort = (TextView) findViewById(R.id.product_datesortbutton);
		// Each of the three sort headers takes a third of the screen width, e.g. 480px gives
		// 160px.
		heatSort.setWidth(dm.widthPixels / 3);
		priceSort.setWidth(dm.widthPixels / 3);
		dateSort.setWidth(dm.widthPixels / 3);

		Bundle data = getIntent().getExtras();
		selectResultUrl = data.getString("selectResultUrl");//筛选结果页url
		StringBuilder result = new StringBuilder();
		selectionButton.setVisibility(View.VISIBLE);
		// Filter-result mode discards the category URL and uses selectResultUrl plus pageNo and
		// orderId; the select button is hidden, since the filter has already been applied.
		if (selectResultUrl != null) {
			titleName.setText("筛选结果");
			selectionButton.setVisibility(View.INVISIBLE);
			result.append("&pageNo=" + pageNo);
			result.append("&orderId=" + order);
			jsonUrl = new StringBuilder(selectResultUrl).append(result.toString()).toString();
		}
		progressBar.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		// ++index makes this fetch generation 1 before the thread compares its flag.
		new HandleJson(++index).start();
		listView.setVisibility(View.VISIBLE);

		// The initial header state matches orderId=1: heat is highlighted with the descending
		// arrow.
		heatAscSort.setVisibility(View.INVISIBLE);
		heatDesSort.setVisibility(View.VISIBLE);
		heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
		priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
		dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);
		productListBack.setOnClickListener(listener);
		selectionButton.setOnClickListener(listener);
		heatSort.setOnClickListener(listener);
		priceSort.setOnClickListener(listener);
		dateSort.setOnClickListener(listener);

		/*
		 * listview的点击事件
		 */
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions at or beyond beans.size(), such as the footer, are ignored.
				if (position < beans.size() && beans.size() > 0) {
					int productId = beans.get(position).getId();
					Intent intent = new Intent();
					intent.setClass(ProductSortListViewActivity.this, ProductDetailActivity.class);
					intent.putExtra("id", Integer.toString(productId));
					startActivity(intent);

				}
			}
		});

		/**
		 * 监听滑动事件
		 */
		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// 记录最后一个item的ID
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// A page is loaded only when the footer is on screen, fewer rows than total are
				// shown, scrolling has stopped and no load is running, which the visible footer
				// layout signals.
				if (lastItem == adapter.count && lastItem < total && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE
						&& footLayout.getVisibility() != View.VISIBLE) {// 不在加载下一页时
					pageNo = pageNo + 1;
					// pageNo stays incremented even when it passes pageCount; no request is made.
					if (pageNo > pageCount) {
						footLayout.setVisibility(View.INVISIBLE);
					} else {
						// jsonUrl must be rebuilt before the thread starts, because run reads the
						// field rather than a parameter.
						jsonUrl = handleUrl();
						footLayout.setVisibility(View.VISIBLE);
						new HandleJson(++index).start();
					}
				}
			}
		});
	}

	/*
	 * 根据排序方式进行不同的url拼接
	 */

	private String handleUrl() {
		// Keeps everything up to and including the '?'. For example, "base/20937?orderId=1&..."
		// becomes "base/20937?". Without a '?', indexOf gives -1 and the base is empty.
		String url = jsonUrl.substring(0, jsonUrl.indexOf("?") + 1);
		StringBuilder sb = new StringBuilder();
		// Filter mode rebuilds from selectResultUrl and ignores the base computed above.
		if (selectResultUrl != null) {
			sb.append("&pageNo=" + pageNo);
			sb.append("&orderId=" + order);
			jsonUrl = new StringBuilder(selectResultUrl).append(sb.toString()).toString();
		} else {
			// No leading '?' is added because the base already ends with it.
			sb.append("orderId=" + order);
			sb.append("&itemSize=3");
			sb.append("&pageNo=" + pageNo);
			sb.append("&fmt=json");
			jsonUrl = new StringBuilder(url).append(sb.toString()).toString();
		}
		// Returns the field it has just assigned, so callers that assign the result to jsonUrl
		// again see no change.
		return jsonUrl;
	}

	/**
	 * 监听事件
	 */
	View.OnClickListener listener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			/**
			 * 返回事件
			 */
			case R.id.product_listview_back:
				// The back button behaves like the system back key.
				onBackPressed();
				break;

			case R.id.product_selectMachine:
				// Clears the filter screen's static selections before opening it, so it starts
				// empty.
				if (ProductSelectMachineActivity.productSelectMap != null) {
					ProductSelectMachineActivity.productSelectMap.clear();
				}
				productId = dataMap.get(category);
				Intent intent = new Intent(ProductSortListViewActivity.this, ProductSelectMachineActivity.class);
				intent.putExtra("productId", productId);
				intent.putExtra("category", category);
				startActivity(intent);
				break;
			case R.id.product_heatsortbutton:
				// Every sort click first resets paging: beans emptied, count 0, adapter re-set so
				// the list redraws empty while the new page loads.
				beans.clear();
				pageNo = 1;
				adapter.count = 0;
				listView.setAdapter(adapter);
				// Mode "desc" requests order 1 and shows the descending arrow; mode "asce"
				// requests order 2 and shows the ascending arrow. The mode then flips, so clicks
				// alternate between the two.
				if ("desc".equals(heatSortMode)) {
					order = 1;
					heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					heatDesSort.setImageResource(R.drawable.product_descsort);
					heatAscSort.setVisibility(View.INVISIBLE);
					heatDesSort.setVisibility(View.VISIBLE);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					heatSortMode = "asce";
					new HandleJson(++index).start();
				} else if ("asce".equals(heatSortMode)) {
					order = 2;
					heatSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					heatAscSort.setImageResource(R.drawable.product_ascsort);
					heatAscSort.setVisibility(View.VISIBLE);
					heatDesSort.setVisibility(View.INVISIBLE);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					heatSortMode = "desc";
					new HandleJson(++index).start();
				}
				// The two other headers go back to their default icons with both arrows visible
				// and the plain background.
				priceDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				priceAscSort.setImageResource(R.drawable.product_sortasc);
				DateDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				DateAscSort.setImageResource(R.drawable.product_sortasc);
				priceDesSort.setVisibility(View.VISIBLE);
				priceAscSort.setVisibility(View.VISIBLE);
				DateDesSort.setVisibility(View.VISIBLE);
				DateAscSort.setVisibility(View.VISIBLE);
				priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				break;
			case R.id.product_pricesortbutton:
				beans.clear();
				pageNo = 1;
				adapter.count = 0;
				listView.setAdapter(adapter);
				// Same toggle for price: order 3 for descending, 4 for ascending.
				if ("desc".equals(priceSortMode)) {
					order = 3;
					priceDesSort.setImageResource(R.drawable.product_descsort);
					priceDesSort.setVisibility(View.VISIBLE);
					priceAscSort.setVisibility(View.INVISIBLE);
					priceSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					priceSortMode = "asc";
					new HandleJson(++index).start();
				} else if ("asc".equals(priceSortMode)) {
					order = 4;
					priceAscSort.setImageResource(R.drawable.product_ascsort);
					priceAscSort.setVisibility(View.VISIBLE);
					priceDesSort.setVisibility(View.INVISIBLE);
					priceSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					priceSortMode = "desc";
					new HandleJson(++index).start();
				}
				heatDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				heatAscSort.setImageResource(R.drawable.product_sortasc);
				DateDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				DateAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setVisibility(View.VISIBLE);
				heatAscSort.setVisibility(View.VISIBLE);
				DateDesSort.setVisibility(View.VISIBLE);
				DateAscSort.setVisibility(View.VISIBLE);
				heatSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				dateSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				break;
			case R.id.product_datesortbutton:
				beans.clear();
				pageNo = 1;
				adapter.count = 0;
				listView.setAdapter(adapter);
				// Same toggle for date: order 5 for descending, 6 for ascending. dateSortMode
				// starts at "desc", so the first click gives 5.
				if ("desc".equals(dateSortMode)) {
					order = 5;
					DateDesSort.setImageResource(R.drawable.product_descsort);
					DateDesSort.setVisibility(View.VISIBLE);
					DateAscSort.setVisibility(View.INVISIBLE);
					dateSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					dateSortMode = "asc";
					new HandleJson(++index).start();
				} else if ("asc".equals(dateSortMode)) {
					order = 6;
					DateAscSort.setImageResource(R.drawable.product_ascsort);
					DateAscSort.setVisibility(View.VISIBLE);
					DateDesSort.setVisibility(View.INVISIBLE);
					dateSort.setBackgroundResource(R.drawable.product_list_sortdefaultbutton);
					jsonUrl = handleUrl();
					progressBar.setVisibility(View.VISIBLE);
					dateSortMode = "desc";
					new HandleJson(++index).start();
				}
				priceDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				priceAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setImageResource(R.drawable.product_defaultsortdesc);
				heatAscSort.setImageResource(R.drawable.product_sortasc);
				heatDesSort.setVisibility(View.VISIBLE);
				heatAscSort.setVisibility(View.VISIBLE);
				priceDesSort.setVisibility(View.VISIBLE);
				priceAscSort.setVisibility(View.VISIBLE);
				heatSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				priceSort.setBackgroundResource(R.drawable.product_list_sortbutton);
				break;
			}
		}
	};

	/**
	 * Worker that fetches the current jsonUrl, parses one page and reports the result to
	 * myMessageHandler; flag is the generation that was current when it was created.
	 */
	private class HandleJson extends Thread {
		int flag = 0;

		public HandleJson(int flag) {
			this.flag = flag;
		}

		@Override
		public void run() {
			Message message = new Message();
			String jsonStr = null;
			Log.i("ProductSortListViewActivity", jsonUrl);
			try {
				// Blocking network call, kept off the UI thread. After an IOException jsonStr
				// stays null, so only the failure message is sent.
				jsonStr = HttpUtils.invokeText(jsonUrl);
			} catch (IOException e1) {
				message.what = 1;// 1代表网络连接失败
				myMessageHandler.sendMessage(message);
				e1.printStackTrace();
			}
			if (jsonStr != null) {
				try {
					JSONObject jsonObject = new JSONObject(jsonStr);
					// A missing "data" key throws JSONException and is reported as what 1.
					JSONArray jsonArray = jsonObject.getJSONArray("data");
					if (jsonArray.length() == 0) {
						message.what = 2;// 2代表无相关信息
						myMessageHandler.sendMessage(message);
					} else {
						// Paging limits come from every non-empty response and overwrite the
						// previous values.
						pageCount = jsonObject.getInt("pageCount");
						total = jsonObject.getInt("total");
						List<ProductListBean> list = new ArrayList<ProductListBean>();// 在线程中生成新列表，在UI线程中加入
						for (int i = 0; i < jsonArray.length(); i++) {
							// A newer fetch has started, so parsing stops; no message is sent,
							// because sending happens only at the last element.
							if (flag != index) {
								break;
							}
							JSONObject object = (JSONObject) jsonArray.opt(i);
							ProductListBean listBean = new ProductListBean();
							listBean.setId(object.optInt("id"));
							listBean.setHotNew(object.optInt("hotNew"));
							listBean.setIdxPic(object.optString("idxPic"));
							List<String> infoList = new ArrayList<String>();
							JSONArray info = object.optJSONArray("items");
							if (info != null && info.length() != 0) {
								// "items" alternates label and value, so each pair becomes
								// "label:value", keeping at most three. For example,
								// ["a","1","b","2"] gives ["a:1","b:2"]; an odd last label gets an
								// empty value from optString.
								for (int j = 0; j < info.length(); j += 2) {
									infoList.add(info.optString(j) + ":" + info.optString(j + 1));
									if (infoList.size() == 3) {
										break;
									}
								}
								listBean.setItems(infoList);
							}
							listBean.setNoPriceMsg(object.optString("noPriceMsg"));
							listBean.setPrice(object.optDouble("price"));
							listBean.setShortName(object.optString("shortName"));
							listBean.setUrl(object.optString("url"));
							list.add(listBean);
							// The whole page is posted once, after its last element, with the
							// generation in arg1.
							if (i == jsonArray.length() - 1) {
								message.what = 0;// 0代表数据获取并处理成功
								message.arg1 = flag;
								message.obj = list;
								myMessageHandler.sendMessage(message);
							}
						}
					}
				} catch (JSONException e) {
					message.what = 1;
					myMessageHandler.sendMessage(message);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Row count comes from the count field, not from beans, and getItem returns only the position;
	 * rows read beans directly.
	 */
	private class ListViewAdapter extends BaseAdapter {
		public ListViewAdapter(Context context) {
		}

		int count = 0;

		@Override
		public int getCount() {
			return count;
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
			ViewHolder holder = null;
			// Rows are inflated once and their child views cached in a ViewHolder tag; recycled
			// views reuse it.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.product_sort_listviewrow, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.image);
				holder.consultPrice = (TextView) convertView.findViewById(R.id.product_consult_price);
				holder.pubText1 = (TextView) convertView.findViewById(R.id.product_listitem_text1);
				// Stored in an activity field that each newly inflated row overwrites.
				listview_indicator = (ImageView) convertView.findViewById(R.id.listview_indicator);
				listview_indicator.setVisibility(View.VISIBLE);
				holder.name = (TextView) convertView.findViewById(R.id.product_name);
				holder.price = (TextView) convertView.findViewById(R.id.product_price);
				holder.url = null;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Resetting to the placeholder first keeps a recycled row from showing the previous
			// product's image.
			holder.imageView.setImageResource(R.drawable.app_thumb_default_640_330);
			if (beans.size() > 0 && position < beans.size()) {
				String imgUrl = beans.get(position).getIdxPic();
				holder.url = imgUrl;
				List<String> objs = beans.get(position).getItems();
				if (objs == null || objs.isEmpty()) {
					holder.pubText1.setText("");
				} else {
					holder.pubText1.setText("");
					// Joins the item lines with newlines and adds none after the last, e.g.
					// "a:1\nb:2\nc:3".
					for (int i = 0; i < objs.size(); i++) {
						if (objs.get(i) != null) {
							holder.pubText1.setText(holder.pubText1.getText() + objs.get(i));
							if (i != objs.size() - 1) {
								holder.pubText1.setText(holder.pubText1.getText() + "\n");
							}

						}

					}
				}
				holder.name.setText(beans.get(position).getShortName());
				// A price of 0 shows "no quote" for hotNew 0, "new product" for other hotNew
				// values up to 2, and an empty price otherwise; a non-zero price is shown after
				// the label.
				if (beans.get(position).getPrice() == 0) {
					if (beans.get(position).getHotNew() == 0) {
						holder.consultPrice.setText("参考价格:");
						holder.price.setText(" ￥无报价");
					} else if (beans.get(position).getHotNew() <= 2) {
						holder.consultPrice.setText("参考价格:");
						holder.price.setText(" ￥ 新品");
					} else {
						holder.price.setText("");
					}

				} else {
					holder.consultPrice.setText("参考价格:");
					// Uses String.valueOf(double), so 1999 shows as "￥1999.0".
					holder.price.setText("￥" + String.valueOf(beans.get(position).getPrice()));
				}
				loadPhoto(imgUrl, holder);
			}

			return convertView;
		}
	}

	/**
	 * 动态加载图片
	 */
	private void loadPhoto(String imgUrl, final ViewHolder holder) {
		// A non-null return is shown at once; otherwise the placeholder stays and the callback may
		// set the image later.
		Bitmap bitmap = asyncImageLoader.loadBitmap(imgUrl, new GalleryAsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				if (imageBitmap == null) {
					holder.imageView.setImageResource(R.drawable.app_thumb_default_640_330);
				} else {
					// A recycled row whose holder now asks for another URL ignores a late bitmap
					// for its old product.
					if (holder.url.equals(imageUrl)) {
						if (imageBitmap != null) {
							holder.imageView.setImageBitmap(imageBitmap);
						}
					}
				}
			}
		});
		if (bitmap != null) {
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setImageResource(R.drawable.app_thumb_default_640_330);
		}
	}

	/**
	 * Caches one row's child views; url is the image URL the row currently expects, which
	 * loadPhoto's callback checks.
	 */
	class ViewHolder {
		TextView pubText1;
		TextView title;
		TextView pubText2;
		TextView name;
		TextView price;
		ImageView imageView;
		TextView consultPrice;
		String url;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		// Show AD
		AdUtils.showFullScreenAd(this, Config.getAdId("ad-reopen"));
	}
}
