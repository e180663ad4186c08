/*
 * Shows market articles in a list under a row of category tabs built from the "market" entries in
 * Config. Tapping a tab or the refresh image calls InforAdapter.updateInforList. That call shows
 * six blank rows, stores the tab URL in the shared url field and starts updateThread. The thread
 * downloads the JSON, or reads a cached copy, and posts the parsed articles to myHandler, which
 * fills articleList on the UI thread. Stopping a scroll with the footer in view runs loadListItem,
 * which fetches images in the background and then shows five more rows or the rest. The flags
 * isFirstLoadListData, isRefresh, scrollAble and footerViewIsVisible are shared by these paths and
 * decide which placeholders, progress bar and footer are shown.
 */
package cn.com.fentara.android.browser.module.market;

import android.app.ListActivity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.AsyncImageLoader;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.information.NavigationTextView;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public class MarketSituationActivity extends ListActivity {
	private static final String TAG = InformationBrowserActivity.class.getSimpleName();
	/**
	 * Tabs are kept in the same order as configList, so a list index here matches the index passed
	 * to updateInforList.
	 */
	private List<NavigationTextView> inforTitles = new ArrayList<NavigationTextView>();
	private DisplayMetrics dm; // 获取屏幕分辨率，布局用
	private int navigationWidth; // 顶菜单的宽度
	private ListView listView; // 列表
	private ProgressBar listProgressBar; // 加载列表时的进度条
	private ProgressBar refreshProgressBar; // 刷新列表
	private ImageView refreshView; // 刷新按钮
	private List<Config.ConfigItem> configList; // 顶菜单数据项
	private LayoutInflater mInflater; // 当前的Activity的Inflater
	/**
	 * Written only by myHandler on the UI thread; getView, onListItemClick and loadListItem all
	 * read from it.
	 */
	private List<HttpLoad.ItemInfor> articleList;
	private HttpLoad httpLoad = new HttpLoad();
	private boolean isRefresh; // 是否是刷新
	/**
	 * URL of the tab requested most recently; myHandler compares results against it to drop ones
	 * from a tab that is no longer current.
	 */
	private String url;
	private View footerView; // 尾部加载更多的视图
	private View footLayout;
	/**
	 * True from a tab request until its articles arrive; meanwhile getView draws empty rows and
	 * row clicks are ignored.
	 */
	private boolean isFirstLoadListData;
	/**
	 * Becomes false once every article is shown, which stops further load-more attempts until a
	 * tab is chosen again.
	 */
	private boolean footerViewIsVisible = true;
	/**
	 * Adapter position of the last visible row; when the footer is visible this equals the adapter
	 * count.
	 */
	private int lastItem;
	private InforAdapter inforAdapter; // 列表适配器
	/**
	 * Cleared while loadListItem runs so that scroll events cannot start a second load at the same
	 * time.
	 */
	private boolean scrollAble;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// updateListView reads the "market" entries from Config, so Config must have entries
		// before the layout is built.
		if (Config.getConfigSize() < 1) {
			Config.initWithoutNetwork(this);
		}
		setContentView(R.layout.market_situation_activity);
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		// The screen width is used below to size the tabs.
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		updateListView();
	}

	/**
	 * 添加尾部View, 是一个"加载更多"的view
	 */
	public void addFooterView() {
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		// Marked not selectable, so tapping the footer never reaches onListItemClick.
		listView.addFooterView(footerView, null, false); // 添加最尾的Footer,在底部现实为"点击加载更多"
		// Kept hidden until myHandler receives the first articles.
		footLayout.setVisibility(View.GONE);
	}

	/**
	 * 初始化ListView及其监听器
	 */
	public void updateListView() {
		configList = Config.getConfig("market");
		listView = getListView();
		listProgressBar = (ProgressBar) findViewById(R.id.market_navigation__refresh_loadprogress);
		refreshProgressBar = (ProgressBar) findViewById(R.id.market_header_refresh_loadprogress);
		// The footer is added before setAdapter at the end of this method, because the list needs
		// it in place before the adapter is set.
		addFooterView();
		LinearLayout layout = (LinearLayout) findViewById(R.id.market_scroll_view_layout);
		HorizontalScrollView view = (HorizontalScrollView) findViewById(R.id.market_title_view);
		view.setBackgroundDrawable(null);
		if (configList != null) {
			// At most five tabs fit across the screen and any more scroll sideways. For example, a
			// 720 px wide screen gives 144 px per tab with eight tabs and 240 px per tab with
			// three.
			if (configList.size() > 5) {
				navigationWidth = dm.widthPixels / 5;
			} else {
				navigationWidth = dm.widthPixels / configList.size();
			}
		}
		for (int i = 0; i < configList.size(); i++) {
			Config.ConfigItem configItem = configList.get(i);
			// Copied into final locals so the click listener below can use this tab's own index
			// and URL.
			final int index = i;
			final String titleUrl = configItem.getUrl();
			NavigationTextView textView = new NavigationTextView(this);
			textView.setText(configItem.getName());
			textView.setTitleUrl(titleUrl);
			ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(navigationWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			textView.setTextSize(this.getResources().getDimension(R.dimen.title_text_size));
			textView.setBackgroundResource(R.drawable.information_top_navigation);
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			layout.addView(textView, p);
			textView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					NavigationTextView tv = (NavigationTextView) v;
					setViewBg(tv);
					inforAdapter.updateInforList(titleUrl, index, false);
					listView.setSelection(0);
					// A tab that was loaded to its end hid the footer, so it is shown again for
					// the new tab.
					if (!footerViewIsVisible) {
						footLayout.setVisibility(View.VISIBLE);
						footerViewIsVisible = true;
					}
				}
			});
			inforTitles.add(textView);
		}

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads more only when rows remain, the footer is the last visible view, scrolling
				// has stopped and no load is running. For example, with 6 rows shown the footer
				// sits at position 6, so lastItem must be 6.
				if (footerViewIsVisible && inforAdapter.getCount() == lastItem && scrollState == SCROLL_STATE_IDLE && scrollAble) {
					if (articleList != null && articleList.size() > 0) {
						loadListItem();
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, with firstVisibleItem 2 and 5 visible views, lastItem = 5 + 2 - 1 =
				// 6.
				lastItem = visibleItemCount + firstVisibleItem - 1;
			}
		});

		refreshView = (ImageView) findViewById(R.id.app_loading);
		refreshView.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Reloads the selected tab with refresh set to true, so the header spinner
				// replaces the refresh image until myHandler answers.
				for (int i = 0; i < inforTitles.size(); i++) {
					NavigationTextView textView = inforTitles.get(i);
					if (textView.isSelected()) {
						setViewBg(textView);
						inforAdapter.updateInforList(textView.getTitleUrl(), i, true);
						listView.setSelection(0);
						if (!footerViewIsVisible) {
							footLayout.setVisibility(View.VISIBLE);
							footerViewIsVisible = true;
						}
						break;
					}
				}
			}
		});
		// Building the adapter starts the first tab's load at once. It must therefore come after
		// the tabs, progress bars, refreshView and footLayout are all set up.
		inforAdapter = new InforAdapter();
		listView.setAdapter(inforAdapter); // 列表初始化
	}
	
	public void loadListItem(){
		// Set back to true by the handler below once the new rows are applied.
		scrollAble = false;
		// Created on the UI thread that runs the scroll callback, so handleMessage updates the
		// views on that thread.
		final Handler handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 0:
					// Message 0 means more than five rows remain, so five more rows are shown.
					inforAdapter.setCount(inforAdapter.getCount() + 5);
					inforAdapter.notifyDataSetChanged();
					break;

				case 1:
					// Message 1 means the remaining articles fit. Every article is shown and the
					// footer is hidden, which ends load-more for this tab.
					inforAdapter.setCount(articleList.size());
					footLayout.setVisibility(View.GONE);
					footerViewIsVisible = false;
					inforAdapter.notifyDataSetChanged();
					break;

				default:
					break;
				}
				scrollAble = true;
			}
		};
		new Thread() {
			@Override
			public void run() {
				int what = 0;
				// For example, with 6 rows shown and 20 articles, 11 < 20 sends message 0 and
				// shows 11 rows. With 16 rows shown, 21 is not below 20, so message 1 sets the
				// count to 20.
				if (inforAdapter.getCount() + 5 < articleList.size()) {
					for (int i = lastItem; i < lastItem + 5 - 1; i++) {
						String imageUrl = articleList.get(i).getImage();
						// Images whose cached file is missing are downloaded here in the
						// background, so getView can later read them from disk.
						if (!AsyncImageLoader.imageFileCache.containsKey(imageUrl) || AsyncImageLoader.imageFileCache.get(imageUrl) == null
								|| !new File(AsyncImageLoader.imageFileCache.get(imageUrl)).exists()) {
							AsyncImageLoader.loadImageByUrl(imageUrl);
						}
					}
				} else {
					for (int i = lastItem; i < articleList.size() - 1; i++) {
						String imageUrl = articleList.get(i).getImage();
						if (!AsyncImageLoader.imageFileCache.containsKey(imageUrl) || AsyncImageLoader.imageFileCache.get(imageUrl) == null
								|| !new File(AsyncImageLoader.imageFileCache.get(imageUrl)).exists()) {
							AsyncImageLoader.loadImageByUrl(imageUrl);
						}
					}
					what = 1;
				}
				handler.sendMessage(handler.obtainMessage(what));
			}
		}.start();
	}

	/**
	 * 设置选中顶级菜单的背景
	 * 
	 * @param v
	 */
	public void setViewBg(NavigationTextView v) {
		// Tabs are matched by their displayed text rather than by identity; the matching tab
		// becomes selected and all others are cleared.
		for (NavigationTextView textView : inforTitles) {
			if (textView.getText().equals(v.getText())) {
				v.setBackgroundResource(R.drawable.information_top_navigation_current);
				textView.setSelected(true);
			} else {
				textView.setBackgroundResource(R.drawable.information_top_navigation);
				textView.setSelected(false);
			}
		}
	}
	
	/**
	 * 在设置listview状态为加载状态的时候会调用，主要进行新闻项目的加载
	 */
	Runnable updateThread = new Runnable() {

		@Override
		public void run() {
			// Reads the current tab URL once at the start, so a tab switch during the download
			// cannot change what this run loads or reports.
			String url = MarketSituationActivity.this.url; // 本线程加载的栏目
			File jsonFile = null;
			boolean isError = false;
			try {
				jsonFile = HttpUtils.downloadWithCache(url, 1, 60 * 60, isRefresh);
			} catch (Exception e) {
				Log.e(TAG, "load json error");
				e.printStackTrace();
				// If the download fails, any cached copy is used whatever its age; a network error
				// is reported only when there is none.
				try {
					jsonFile = HttpUtils.getCacheIgnoreExpire(url);
					if (jsonFile == null) {
						isError = true;
					}
				} catch (IOException err) {
					err.printStackTrace();
					isError = true;
				} catch (Exception err) {
					err.printStackTrace();
					isError = true;
				}
			}
			// Message codes sent to myHandler: 0 carries the articles, 2 means no JSON at all, 3
			// means parsing failed or no articles were found.
			if (isError) {
				Message error = new Message();
				error.what = 2;
				myHandler.sendMessage(error);
			} else {
				String jsonStrByFile = HttpLoad.getJsonStrByFile(jsonFile);
				Map<String, List<HttpLoad.ItemInfor>> inforMap = null;
				try {
					inforMap = HttpLoad.getItemInforMap(jsonStrByFile, "market");
				} catch (JSONException e) {
					Log.e(TAG, "prase json error");
					inforMap = null;
					e.printStackTrace();
				} catch (Exception e) {
					Log.e(TAG, "prase json error");
					inforMap = null;
					e.printStackTrace();
				}
				if (inforMap == null) {
					Message error = new Message();
					error.what = 3;
					myHandler.sendMessage(error);
				} else {
					List<HttpLoad.ItemInfor> list = inforMap.get("article");
					if (list != null && list.size() > 0) {
						Message message = new Message();
						message.what = 0;
						// The URL travels with the list so that myHandler can drop results for a
						// tab the user has already left.
						message.obj = new Object[] { url, list };
						myHandler.sendMessage(message);
					} else {
						Message error = new Message();
						error.what = 3;
						myHandler.sendMessage(error);
					}
				}
			}
		}
	};

	private Handler myHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			Toast toast;
			switch (msg.what) {
			case 0:
				// Results for another tab are dropped here, and so are the progress bar updates
				// below.
				if (!url.equals(((Object[]) msg.obj)[0])) {
					return; // 已切换到其他栏目
				}
				articleList = (List<HttpLoad.ItemInfor>) ((Object[]) msg.obj)[1];
				isFirstLoadListData = false;
				// The first page shows at most six rows, the same count as the placeholders set in
				// updateInforList.
				inforAdapter.setCount(Math.min(6, articleList.size()));
				inforAdapter.notifyDataSetChanged();
				footLayout.setVisibility(View.VISIBLE);
				break;
			case 2:
				toast = Toast.makeText(MarketSituationActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
				toast.show();
				break;
			case 3:
				toast = Toast.makeText(MarketSituationActivity.this, getString(R.string.hit_prase_json_failure), Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
			// Hides whichever indicator updateInforList showed. Errors pass through here too, but
			// they leave isFirstLoadListData true, so the blank rows stay.
			if (!isRefresh) {
				listProgressBar.setVisibility(View.INVISIBLE);
			} else {
				refreshProgressBar.setVisibility(View.INVISIBLE);
				refreshView.setVisibility(View.VISIBLE);
			}
		}
	};

	/**
	 * The row count is the count field rather than articleList's size; the handlers raise it page
	 * by page.
	 */
	public class InforAdapter extends BaseAdapter {
		private final Drawable defaultDrawable = MarketSituationActivity.this.getResources().getDrawable(R.drawable.app_thumb_default_80_60);
		private int count;

		/**
		 * Assumes at least one market config entry and one tab exist, since it loads and selects
		 * index 0.
		 */
		public InforAdapter() {
			// 初始化数据项
			updateInforList(configList.get(0).getUrl(), 0, false);
			setViewBg(inforTitles.get(0));
		}

		class ViewHolder {
			ImageView image;
			TextView pubDate;
			TextView title;
			TextView tags;
			ImageView tagsIcon;
		}

		@Override
		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		@Override
		public Object getItem(int position) {
			// Row data is read from articleList by position, not through getItem.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.market_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.market_article_title);
				holder.image = (ImageView) convertView.findViewById(R.id.market_image);
				holder.tags = (TextView) convertView.findViewById(R.id.market_article_tags);
				holder.tagsIcon = (ImageView) convertView.findViewById(R.id.market_article_tags_icon);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// 更新数据项
			if (!isFirstLoadListData) {
				String imgUrl = articleList.get(position).getImage();
				// The image URL is stored on the view so the async callback can tell whether a
				// reused row still shows the same article.
				holder.image.setTag(imgUrl);
				holder.title.setText(articleList.get(position).getTitle());
				// check image exists:
				if (!AsyncImageLoader.imageFileCache.containsKey(imgUrl) || AsyncImageLoader.imageFileCache.get(imgUrl) == null
						|| !new File(AsyncImageLoader.imageFileCache.get(imgUrl)).exists()) {
					holder.image.setImageDrawable(defaultDrawable);
					final ViewHolder finalHolder = holder;
					AsyncImageLoader.loadDrawable(articleList.get(position).getImage(), new AsyncImageLoader.ImageCallback() {
						@Override
						public void imageLoaded(Drawable imageDrawable, String imageUrl) {
							if (!imageUrl.equals(finalHolder.image.getTag())) {
								return; // 该行已显示其他文章
							}
							if (imageDrawable == null) {
								finalHolder.image.setImageDrawable(defaultDrawable);
							} else if (defaultDrawable.equals(finalHolder.image.getDrawable().getCurrent())) {
								finalHolder.image.setImageDrawable(imageDrawable);
							}
						}
					});
				} else {
					// The image is already cached on disk, so it is read here at once.
					String imageFilePath = AsyncImageLoader.imageFileCache.get(imgUrl);
					File file = new File(imageFilePath);
					Drawable fileDrawable = AsyncImageLoader.getDrawableByFile(file);
					if (fileDrawable == null) {
						holder.image.setImageDrawable(MarketSituationActivity.this.getResources().getDrawable(R.drawable.app_thumb_default_80_60));
					} else {
						holder.image.setImageDrawable(fileDrawable);
					}
				}
				holder.tags.setText(articleList.get(position).getSummary());
				holder.tagsIcon.setImageResource(R.drawable.market_list_item_tags_icon);
			} else {
				// Placeholder row shown while a tab is still loading.
				holder.title.setText("");
				holder.image.setImageDrawable(MarketSituationActivity.this.getResources().getDrawable(R.drawable.app_thumb_default_80_60));
				holder.tagsIcon.setImageDrawable(null);
				holder.tags.setText("");
			}
			return convertView;
		}

		public void updateInforList(String titleUrl, int index, boolean refresh) {
			// Enabled again so that load-more works for the new tab even if a load for the
			// previous tab was still running.
			scrollAble = true;
			isRefresh = refresh;
			isFirstLoadListData = true;
			// Six blank rows are shown first, and the URL is switched before the thread starts so
			// that stale results fail the check in myHandler.
			setCount(6);
			notifyDataSetChanged();
			url = titleUrl;
			if (!isRefresh) {
				listProgressBar.setVisibility(View.VISIBLE);
			} else {
				refreshProgressBar.setVisibility(View.VISIBLE);
				refreshView.setVisibility(View.INVISIBLE);
			}
			Thread update = new Thread(updateThread);
			update.start();
		}
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// 如果列表项已加载且数据不为空
		if (!isFirstLoadListData && articleList != null && articleList.size() > 0) {
			HttpLoad.ItemInfor itemInfor = articleList.get(position);
			Intent intent = new Intent();
			intent.setClass(this, InformationArticleActivity.class);
			Bundle b = new Bundle();
			b.putString("id", itemInfor.getId());
			intent.putExtras(b);
			startActivity(intent);
		}
	}

	@Override
	public void onBackPressed() {
		((FentaraBrowser) getApplication()).exit(getParent());
	}
}
