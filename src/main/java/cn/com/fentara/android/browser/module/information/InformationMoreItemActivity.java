/*
 * Shows one channel's article list and reveals more rows when the user scrolls to the bottom.
 * Creating the adapter starts a background thread that downloads the channel JSON through a cache,
 * parses it and posts the result to myHandler. The handler runs on the UI thread: code 0 carries
 * the new list, 2 means the download failed and 3 means parsing failed. The handler then ends the
 * loading state. The worker thread, the adapter and the handler share articleList, isRefresh,
 * isFirstLoadListData and the footer flags. A refresh repeats the same path with isRefresh set to
 * true.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.graphics.drawable.Drawable;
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class InformationMoreItemActivity extends BaseActivity {
	private static final String TAG = InformationMoreItemActivity.class
			.getSimpleName();

	/**
	 * Replaced as a whole by the handler and null until the first successful load, so the click
	 * and scroll handlers check it before use.
	 */
	private List<HttpLoad.ItemInfor> articleList; // 文章列表
	private String channelUrl; // 频道的URL
	private String channelName; // 频道名字
	private String channelAdvert; // 频道对应的广告
	private String selectedChannelId; // 频道选择的的频道id

	private boolean isRefresh; // 是否为刷新

	public static final int INFORMATION_ARTICLE = 1;

	private int pageSize; // 加载完成后显示的条目个数
	/**
	 * Last visible row index, set in onScroll, with the footer counted as a row: when the footer
	 * is on screen this equals inforAdapter.getCount().
	 */
	private int lastItem; // 最后一个Item

	private boolean scrollAble;

	/**
	 * Gates load-more; the handler sets it to whether the loaded list is non-empty, and
	 * loadListItemAsy clears it.
	 */
	private boolean footerViewIsVisible = true;

	// 用来判断是不是第一次加载数据
	private boolean isFirstLoadListData;

	// header
	private ImageView backImageView;
	private ImageView refreshView;
	private TextView channelNameView;
	private ProgressBar refreshProgressBar;

	private ListView listView;
	private InforAdapter inforAdapter;
	private DisplayMetrics dm;
	private LayoutInflater mInflater;
	private ProgressBar listProgressBar;
	private View footerView;
	private View footLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// 配置未初始化时先在无网络情况下初始化
		if (Config.getConfigSize() < 1) {
			// Runs only while Config holds no entries, so later interface and layout lookups have
			// values on a cold start.
			Config.initWithoutNetwork(this);
		}

		setContentView(R.layout.information_more_item_activity);
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// 初始化列表
		updateListView();
	}

	/**
	 * 添加脚布局
	 */
	public void addFooterView() {
		// Inflated with a null root; it starts GONE and only the handler makes it visible after a
		// non-empty load.
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		// Added as non-selectable, so taps on it never reach the item listener, and added before
		// setAdapter, which older ListView versions require.
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.GONE);
	}

	/**
	 * 初始化listview
	 */
	public void updateListView() {

		channelNameView = (TextView) findViewById(R.id.information_more_channel_name);
		listView = (ListView) findViewById(R.id.information_more_listview);
		listProgressBar = (ProgressBar) findViewById(R.id.information_more_item_loadprogress);
		backImageView = (ImageView) findViewById(R.id.information_more_back_image);
		refreshProgressBar = (ProgressBar) findViewById(R.id.information_more_refresh_loadprogress);
		refreshView = (ImageView) findViewById(R.id.information_more_refresh_btn);
		// 获取传递过来的Bundle参数
		Bundle bundle = getIntent().getExtras();
		// These extras decide whether an adapter is created at all; the channel id and advert are
		// only passed on to the article screen.
		channelName = bundle.getString("channelName");
		channelUrl = bundle.getString("channelUrl");
		selectedChannelId = bundle.getString("channelId");
		channelAdvert = bundle.getString("channelAdvert");

		// 添加脚布局
		addFooterView();
		// 设置列表监听器
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View v,
					final int position, long id) {
				// 点击item跳转文章
				if (articleList != null && articleList.size() > 0) {
					// The position indexes articleList directly because the list has no header and
					// the footer cannot be clicked.
					HttpLoad.ItemInfor article = articleList.get(position);
					Intent intent = new Intent();
					intent.setClass(InformationMoreItemActivity.this,
							InformationArticleActivity.class);

					// 用Bundle向Activity传参
					Bundle b = new Bundle();
					b.putString("id", article.getId());
					b.putString("channelId", selectedChannelId);
					b.putString("channelAdvert", channelAdvert);
					intent.putExtras(b);
					InformationMoreItemActivity.this.startActivity(intent);
				}

			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Load-more fires only when scrolling stops with the footer as the last visible row;
			// with 20 adapter rows the footer sits at index 20, so lastItem must equal 20.
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// 判断在Listview在滑动到底部的时候
				if (footerViewIsVisible
						&& inforAdapter.getCount() == lastItem
						&& scrollState == SCROLL_STATE_IDLE) {
					// 向数组中添加数据
					if (articleList != null && articleList.size() > 0) {
						loadListItemAsy();
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// Example: firstVisibleItem 15 and 6 visible rows give 15 + 6 - 1 = 20.
				lastItem = firstVisibleItem + visibleItemCount - 1;
			}
		});
		refreshView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Reloads on a new thread with isRefresh true and jumps back to the top.
				inforAdapter.updateInforList(true);
				listView.setSelection(0);
			}
		});

		// 返回键事件
		backImageView.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				onBackPressed();
			}
		});

		// 加载数据
		if (channelName != null && !"".equals(channelName) && channelUrl != null
				 && !"".equals(channelUrl)) {
			// The adapter exists only when both name and URL are non-empty, and its constructor
			// starts the first load.
			channelNameView.setText(channelName);
			inforAdapter = new InforAdapter();
			listView.setAdapter(inforAdapter);
		} 
	}

	/**
	 * 滑动到底部时加载更多
	 */
	public void loadListItemAsy() {

		// The handler already sets count to the full list size, so count is normally equal here
		// and the else branch hides the footer for good; the first branch only grows count when
		// the list holds more than is shown.
		if (inforAdapter.getCount() < articleList.size()) {
			inforAdapter.setCount(articleList.size());
		} else {
			inforAdapter.setCount(articleList.size());
			footLayout.setVisibility(View.GONE);
			footerViewIsVisible = false;
		}
		inforAdapter.notifyDataSetChanged();
	}

	/**
	 * listView适配器内部类
	 */
	public class InforAdapter extends BaseAdapter {
		/**
		 * Loaded once per adapter and reused for placeholders and failed async loads.
		 */
		private final Drawable defaultDrawable = getResources().getDrawable(
				R.drawable.app_thumb_default_80_60);

		/**
		 * Number of rows shown, set explicitly rather than read from articleList; it stays 0 until
		 * the handler delivers a list.
		 */
		private int count;

		public InforAdapter() {
			// Starts the first, non-refresh load as soon as the adapter is built.
			updateInforList(false);
		}

		public int getCount() {
			return count;
		}

		/**
		 * 设置显示的条目个数
		 */
		public void setCount(int count) {
			this.count = count;
		}

		/**
		 * Returns the position, not the article; the callers read articleList themselves.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.information_list_item, null);

				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.article_title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.pubDate = (TextView) convertView
						.findViewById(R.id.article_pubdate);
				holder.preView = (TextView) convertView
						.findViewById(R.id.article_preview);
				holder.url = "";
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// While a load is running, every row is blanked with the default image, so rows from
			// the old list are not shown.
			if (!isFirstLoadListData) {
				// Rows beyond the current list are returned as inflated or recycled, without new
				// content.
				if (position <= articleList.size() - 1) {
					String imgUrl = articleList.get(position).getImage();
					if (imgUrl != null && !"".equals(imgUrl)) {
						// Records which image this row now wants, so the async callback can tell
						// whether the view has since been reused.
						holder.url = imgUrl;
						// 图片已缓存到文件时直接读取
						if (AsyncImageLoader.imageFileCache
								.containsKey(imgUrl)
								&& AsyncImageLoader.imageFileCache.get(imgUrl) != null
								&& new File(AsyncImageLoader.imageFileCache
										.get(imgUrl)).exists()) {
							// The cached file is used only when its map entry is non-null and the
							// file exists; if it yields no drawable, the default thumbnail is
							// shown.
							String imageFilePath = AsyncImageLoader.imageFileCache
									.get(imgUrl);

							File file = new File(imageFilePath);
							Drawable cachedDrawable = AsyncImageLoader
									.getDrawableByFile(file);
							if (cachedDrawable == null) {
								holder.image.setImageDrawable(getResources()
										.getDrawable(
												R.drawable.app_thumb_default_80_60));
							} else {
								holder.image.setImageDrawable(cachedDrawable);
							}

						} else {
							// 否则先显示默认图片，再异步加载图片
							holder.image.setImageDrawable(defaultDrawable);
							// The placeholder is shown first; the callback may run later, after
							// the view has been recycled.
							AsyncImageLoader.loadDrawable(articleList.get(
									position).getImage(),
									new AsyncImageLoader.ImageCallback() {
										public void imageLoaded(
												Drawable imageDrawable,
												String imageUrl) {

											if (imageDrawable == null) {
												holder.image
														.setImageDrawable(defaultDrawable);
												return;
											}

											// Example: if the view started loading row 3's image
											// and was then reused for row 8, holder.url now holds
											// row 8's URL and row 3's image is dropped.
											if (holder.url.equals(imageUrl)) {
												holder.image
														.setImageDrawable(imageDrawable);
											}
										}
									});
						}
					} else {
						holder.image.setImageDrawable(getResources()
								.getDrawable(
										R.drawable.app_thumb_default_80_60));
					}
					holder.title.setText(articleList.get(position).getTitle());
					holder.pubDate.setText(articleList.get(position).getPubDate());
					holder.preView.setText(articleList.get(position).getSummary());
				}

			} else {
				holder.title.setText("");
				holder.image.setImageDrawable(getResources().getDrawable(
						R.drawable.app_thumb_default_80_60));
				holder.pubDate.setText("");
				holder.preView.setText("");
			}
			return convertView;
		}

		/**
		 * 加载文章列表数据
		 */
		public void updateInforList(boolean isRefresh) {
			// Only the empty string is checked; the constructor is reached only when channelUrl is
			// non-empty.
			if ("".equals(channelUrl)) {
				return;
			}
			scrollAble = true;
			// Stored on the activity because the worker passes it to the download and the handler
			// uses it to pick which progress indicator to hide.
			InformationMoreItemActivity.this.isRefresh = isRefresh;
			isFirstLoadListData = true;
			// Blanks the visible rows before the thread starts, so stale content disappears at
			// once.
			notifyDataSetChanged();

			if (!InformationMoreItemActivity.this.isRefresh) {
				listProgressBar.setVisibility(View.VISIBLE);
			} else {
				refreshProgressBar.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.INVISIBLE);
			}
			// A new thread on every call, so a refresh tapped during a load runs alongside the
			// earlier one.
			Thread update = new Thread(updateThread);
			update.start();
		}

		class ViewHolder {
			TextView title;
			ImageView image;
			TextView pubDate;
			TextView preView;
			String url;
		}
	}

	/**
	 * Built during activity construction on the UI thread, so worker messages are handled there
	 * and may touch views.
	 */
	private Handler myHandler = new Handler() {

		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 0:
				// 在UI线程中放入加载线程生成的新列表
				articleList = (List<HttpLoad.ItemInfor>) msg.obj;
				pageSize = articleList.size();
				inforAdapter.setCount(pageSize);
				// Load-more is offered only when at least one article arrived.
				footerViewIsVisible = pageSize > 0;// 没有文章时不显示加载更多
				footLayout.setVisibility(footerViewIsVisible ? View.VISIBLE : View.GONE);
				break;
			case 2:
				Toast loadToast = Toast.makeText(InformationMoreItemActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT);
				loadToast.show();
				break;

			case 3:
				Toast praseToast = Toast.makeText(InformationMoreItemActivity.this,
						getString(R.string.hit_prase_json_failure),
						Toast.LENGTH_SHORT);
				praseToast.show();
				break;

			}
			// 加载完成或失败后，把flag置为false，显示列表，去掉进度条等页面动画
			isFirstLoadListData = false;
			// Every code, failures included, ends the loading state; on failure articleList keeps
			// its previous value.
			inforAdapter.notifyDataSetChanged();
			if (!isRefresh) {
				listProgressBar.setVisibility(View.INVISIBLE);
			} else {
				refreshProgressBar.setVisibility(View.INVISIBLE);
				refreshView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * Worker body: download through the cache, fall back to any cached copy, parse, then post one
	 * outcome code to myHandler.
	 */
	Runnable updateThread = new Runnable() {

		public void run() {
			boolean isError = false;
			File jsonFile = null;
			try {
				// isRefresh is read here from the activity field set by updateInforList just
				// before this thread started.
				jsonFile = HttpUtils.downloadWithCache(channelUrl,
						1, 3600, isRefresh);
			} catch (Exception e) {
				Log.e(TAG, "load json(" + channelUrl + ") error");
				e.printStackTrace();
				try {
					// On download failure, a cached copy is used whatever its age; code 2 is sent
					// only if that is null or also throws.
					jsonFile = HttpUtils.getCacheIgnoreExpire(channelUrl);
					if (jsonFile == null) {
						isError = true;
					}
				} catch (IOException e1) {
					e1.printStackTrace();
					isError = true;
				} catch (Exception e1) {
					e1.printStackTrace();
					isError = true;
				}
			}
			if (isError) {
				Message error = new Message();
				error.what = 2;
				myHandler.sendMessage(error);
			} else {
				String jsonStrByFile = HttpLoad.getJsonStrByFile(jsonFile);

				Map<String, List<HttpLoad.ItemInfor>> inforMap = null;
				try {
					inforMap = HttpLoad.getItemInforMap(jsonStrByFile);

				} catch (JSONException e) {
					Log.e(TAG, "prase json error");
					inforMap = null;
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "load jsonstring error");
					inforMap = null;
					e.printStackTrace();
				}
				// Any exception while parsing leaves inforMap null and is reported as code 3.
				if (inforMap == null) {
					Message error = new Message();
					error.what = 3;
					myHandler.sendMessage(error);
				} else {
					List<HttpLoad.ItemInfor> list = inforMap.get("articleList");
					// When the parsed map has no articleList entry, no message is posted.
					if (list != null) {
						// 新列表交给Handler在UI线程中放入，没有文章时也要结束加载
						Message message = new Message();
						message.what = 0;
						message.obj = list;
						myHandler.sendMessage(message);
					}
				}
			}

		}
	};

}
