/*
 * Runs a paged product search: the keyword from the launching intent is URL-encoded into a query,
 * and a HandleJsonThread downloads that page, falling back to a cache, then parses it into
 * ProductListBean objects and posts them to myMessageHandler. The handler runs on the UI thread;
 * it appends the beans, records pageCount and total, and grows adapter.count, which decides how
 * many rows the list shows. Scrolling onto the footer row raises pageNo, rewrites the url's
 * trailing page parameter through handleUrl and starts another thread. While a page is loading the
 * footer stays visible, which keeps a second request from starting. Tapping a row opens
 * ProductDetailActivity with that bean's id.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProductSearchResultActivity extends BaseActivity {
	private final String TAG = "ProductSearchResultActivity";
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	private ListView listView;
	private ProgressBar searchProgressBar;
	private LayoutInflater mInflater;
	private ProductSearchResultActivity.ListViewAdapter adapter;
	private String url;
	private TextView searchResultCount;
	private ImageButton backButton;
	/**
	 * Size of the page parsed last; the worker thread writes it just before posting, and the
	 * handler adds it to adapter.count.
	 */
	private int pageItemCount;
	/**
	 * Total hit count from the server; no further page is requested once the last visible row
	 * index reaches it.
	 */
	private int total;
	private int pageCount;
	private int lastItem;
	/**
	 * 1-based number of the page last requested, matching the pageNo parameter at the end of url.
	 */
	private int pageNo;
	private String keyword;
	private List<ProductListBean> beans;
	/**
	 * Loading row inside the list footer; being visible means a page request is running.
	 */
	private View footLayout;
	private View footerView;

	/**
	 * Runs before onCreate, so the adapter exists with count 0 and shows no rows until the first
	 * page arrives.
	 */
	public ProductSearchResultActivity() {
		adapter = new ListViewAdapter(this);
		url = null;
		total = 0;
		pageCount = 0;
		lastItem = 0;
		pageNo = 1;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_searchresult_listview);
		// url stays null unless that interface key is configured in Config.
		if (Config.getInterface("intf-ks-search") != null) {
			url = Config.getInterface("intf-product-choose-search");
		}
		beans = new ArrayList<ProductListBean>();
		mInflater = getLayoutInflater();
		listView = (ListView) findViewById(R.id.product_searchresult_listview);
		backButton = (ImageButton) findViewById(R.id.product_searchresult_back);
		searchResultCount = (TextView) findViewById(R.id.product_search_result_count);
		searchProgressBar = (ProgressBar) findViewById(R.id.product_searchresult_loadprogress);

		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);

		// The footer is added before setAdapter as a non-selectable row, so its index is always
		// adapter.count, which the scroll listener tests for.
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.INVISIBLE);

		keyword = this.getIntent().getExtras().getString("keyword").trim();
		if (keyword != null || !keyword.equals("")) {
			try {
				// Example: keyword "tv set" appends ?q=tv+set&pageNo=1 to the base url; pageNo
				// must stay the last parameter for handleUrl.
				url = url + "?q=" + URLEncoder.encode(keyword, "UTF-8")
						+ "&pageNo=" + 1;
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		searchProgressBar.setVisibility(View.VISIBLE);
		listView.setAdapter(adapter);
		// Fetches the first page off the UI thread; the handler hides the progress bar when a
		// result or an empty answer comes back.
		new HandleJsonThread().start();

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				adapter.notifyDataSetChanged();
				// The footer's position equals beans.size(), so this check keeps a tap on it from
				// opening a detail screen.
				if (position < beans.size() && beans.size() > 0) {
					Intent intent = new Intent();
					intent.setClass(ProductSearchResultActivity.this,
							ProductDetailActivity.class);
					intent.putExtra("id",
							Integer.toString(beans.get(position).getId()));
					startActivity(intent);
				}
			}

		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: 20 rows loaded and rows 12 to 20 visible give 12 + 9 - 1 = 20, which
				// equals adapter.count, so page 2 is requested if total is above 20.
				lastItem = firstVisibleItem + visibleItemCount - 1;
				// load the next page once the footer row becomes visible, unless one is loading
				if (lastItem == adapter.count && lastItem < total && footLayout.getVisibility() != View.VISIBLE) {
					// pageNo goes up before the pageCount check, so once the last page is passed
					// it rises on each footer hit but no request is sent.
					pageNo++;
					if (pageNo <= pageCount) {
						// Showing the footer before starting the thread makes the visibility test
						// above fail until the handler hides it again.
						footLayout.setVisibility(View.VISIBLE);
						url = handleUrl();
						new HandleJsonThread().start();
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

			}

		});

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}

		});

	}

	/**
	 * Cuts url at its last '&' and appends the current pageNo, also storing the result in url;
	 * e.g. ...?q=tv&pageNo=1 with pageNo 2 becomes ...?q=tv&pageNo=2.
	 */
	private String handleUrl() {
		String str = url.substring(0, url.lastIndexOf("&"));
		url = str + "&pageNo=" + pageNo;
		return url;
	}

	/**
	 * A bitmap the loader already holds is set at once; otherwise the placeholder shows and the
	 * callback sets the image later, only if holder.url still equals the loaded url, so a recycled
	 * row does not get another product's picture.
	 */
	private void loadPhoto(String photoUrl, final ViewHolder holder) {
		Bitmap bitmap = asyncImageLoader.loadBitmap(photoUrl,
				new GalleryAsyncImageLoader.ImageCallback() {
					@Override
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						if (null == imageBitmap) {
							holder.image
									.setImageResource(R.drawable.app_thumb_default_640_330);
						} else {
							if (holder.url.equals(imageUrl)
									&& null != imageBitmap)
								holder.image.setImageBitmap(imageBitmap);
						}
					}
				});
		if (null != bitmap) {
			holder.image.setImageBitmap(bitmap);
		} else {
			holder.image
					.setImageResource(R.drawable.app_thumb_default_640_330);

		}
	}

	private class HandleJsonThread extends Thread {

		public HandleJsonThread() {

		}

		@Override
		public void run() {

			// What codes sent to myMessageHandler: 0 is a parsed page with the list in obj,
			// pageCount in arg1 and total in arg2; 1 is a load or parse failure; 2 means no
			// products.
			Message m = Message.obtain();
			File jsonFile = null;
			Log.i(TAG, url);
			try {
				int start = 1;
				int expireTime = 3600;
				// Downloads through HttpUtils' cache with an expiry value of 3600; on any
				// exception it tries the cached copy regardless of expiry.
				jsonFile = HttpUtils.downloadWithCache(url, start, expireTime,
						false);
			} catch (Exception e) {
				try {
					jsonFile = HttpUtils.getCacheIgnoreExpire(url);
					if (jsonFile == null) {
						m.what = 2;// 找不到您需要的产品!
						myMessageHandler.sendMessage(m);
					}
				} catch (IOException e1) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e1.printStackTrace();
				} catch (NullPointerException e2) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e2.printStackTrace();
				}

				e.printStackTrace();
			}

			String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);

			if (jsonStr != null) {
				try {

					JSONObject object = new JSONObject(jsonStr);
					JSONArray array = object.getJSONArray("data");
					if (array.length() == 0) {
						m.what = 2;// 找不到你请求的产品
						myMessageHandler.sendMessage(m);
					} else {
						// pageCount and total are read only for a non-empty page.
						m.arg1 = object.getInt("pageCount");// 在线程中生成新列表和页数，在UI线程中更新
						m.arg2 = object.getInt("total");
						List<ProductListBean> list = new ArrayList<ProductListBean>();
						for (int j = 0; j < array.length(); j++) {
							JSONObject obj = (JSONObject) array.opt(j);
							ProductListBean bean = new ProductListBean();
							bean.setId(obj.optInt("id"));
							bean.setIdxPic(obj.optString("idxPic"));
							List<String> items = new ArrayList<String>();
							JSONArray arr = obj.optJSONArray("items");
							if (null == arr || arr.length() == 0) {

							} else {
								// items come as name/value pairs; keep at most three
								for (int i = 0; i < arr.length(); i += 2) {
									items.add(arr.optString(i) + ":"
											+ arr.optString(i + 1));
									if (items.size() == 3) {
										break;
									}
								}
								bean.setItems(items);
							}
							bean.setNoPriceMsg(obj.optString("noPriceMsg"));
							bean.setPrice(obj.optDouble("price"));
							bean.setShortName(obj.optString("shortName"));
							bean.setUrl(obj.optString("url"));
							list.add(bean);
							// The message goes out only after the last element, so the handler
							// receives the whole page at once.
							if (j == array.length() - 1) {
								pageItemCount = array.length();
								m.what = 0;
								m.obj = list;
								myMessageHandler.sendMessage(m);
							}
						}
					}
				} catch (JSONException e) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Built during activity construction on the main thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler myMessageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				pageCount = msg.arg1;
				total = msg.arg2;
				beans.addAll((List<ProductListBean>) msg.obj);
				searchProgressBar.setVisibility(View.INVISIBLE);
				searchResultCount.setText("共搜索: " + total + " 条");
				footLayout.setVisibility(View.INVISIBLE);
				// Rows appear only here: getCount returns count, so beans beyond it are never
				// drawn.
				adapter.count = adapter.count + pageItemCount;
				adapter.notifyDataSetChanged();
				break;
			case 1:
				footLayout.setVisibility(View.INVISIBLE);// 下次滚动到底时再加载
				Toast loadToast = Toast.makeText(
						ProductSearchResultActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT);
				loadToast.show();
				break;
			case 2:
				// An empty result only shows a toast; adapter.count and the list stay unchanged.
				searchProgressBar.setVisibility(View.INVISIBLE);
				Toast.makeText(ProductSearchResultActivity.this,
						"找不到您需要的产品!", Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * Row count comes from the count field rather than beans.size(); getItem and getItemId return
	 * the position itself, and getView reads beans directly.
	 */
	private class ListViewAdapter extends BaseAdapter {
		int count = 0;

		public ListViewAdapter(Context context) {

		}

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
			// New rows inflate the layout and keep their child views in a ViewHolder tag; recycled
			// rows reuse it.
			if (null == convertView) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(
						R.layout.product_searchresult_listviewrow, null);
				holder.title = (TextView) convertView
						.findViewById(R.id.product_searchresult_title);
				holder.image = (ImageView) convertView
						.findViewById(R.id.product_searchresult_image);
				holder.searchResultText1 = (TextView) convertView
						.findViewById(R.id.proruct_searchresult_pubtext1);
				holder.price = (TextView) convertView
						.findViewById(R.id.product_searchresult_price);
				holder.productConsult = (TextView) convertView
						.findViewById(R.id.product_consult);
				holder.url = null;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			if (beans.size() > 0 && position < beans.size()) {
				// Resets a recycled row to the placeholder so the previous product's image is not
				// shown while the new one loads.
				holder.image
						.setImageResource(R.drawable.app_thumb_default_640_330);
				String url = beans.get(position).getIdxPic();
				holder.url = url;
				String titleStr;
				titleStr = beans.get(position).getShortName();
				// Names longer than 20 characters are cut to their first 18; names of 19 or 20
				// stay whole.
				if (titleStr.length() > 20) {
					titleStr = titleStr.substring(0, 18);
				}
				holder.title.setText(titleStr);
				String strPrice;
				// A price of 0 shows a new-product label in place of an amount.
				if (beans.get(position).getPrice() == 0) {
					holder.productConsult.setText("参考价格: ");
					strPrice = " 新品";
				} else {
					holder.productConsult.setText("参考价格:");
					strPrice = " ￥" + beans.get(position).getPrice();
				}
				holder.price.setText(strPrice);
				List<String> objs = beans.get(position).getItems();
				holder.searchResultText1.setText("");
				String text;
				// Joins the items with newlines, each cut to 25 characters; e.g. two items give
				// "a\nb" with no trailing newline.
				for (int i = 0; objs != null && i < objs.size(); i++) {
					if (objs.get(i).length() > 25) {

						text = objs.get(i).substring(0, 25);
					} else {
						text = objs.get(i);
					}
					if (objs.get(i) != null) {
						holder.searchResultText1.setText(holder.searchResultText1
								.getText() + text);
						if (i != objs.size() - 1) {
							holder.searchResultText1
									.setText(holder.searchResultText1.getText()
											+ "\n");
						}
					}
				}
				loadPhoto(url, holder);
			}
			return convertView;

		}
	}

	/**
	 * Caches a row's child views in its tag; url is the image the row currently expects, which
	 * loadPhoto's callback compares before setting a bitmap.
	 */
	class ViewHolder {

		TextView searchResultText1;
		TextView searchResultText2;
		TextView title;
		ImageView image;// 图片的控件
		String url;// 用于验证图片路径是否相同，如果不同则加载图片
		TextView price;// 价格
		TextView productConsult;// 产品参考
	}
}
