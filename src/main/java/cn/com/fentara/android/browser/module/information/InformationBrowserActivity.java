/*
 * Shows a channel-tabbed news list: a horizontal strip of navigation tabs, a focus-image gallery
 * header, a paged article list with a load-more footer, and a popup menu for refresh, offline
 * download, channel customisation, city choice and other screens. A tab click calls
 * InforAdapter.updateInforList, which clears the shared articleList and articleMap under the
 * list's lock, bumps the updateFlag generation and starts an ArticleUpdateThread. That thread runs
 * readArticleData and reports to myHandler, whose message codes set the adapter counts, footer and
 * gallery on the UI thread. Scrolling onto the footer calls loadListItemAsy, which fetches the
 * next page the same way and reports with message 4. readArticleData checks the generation it was
 * given against updateFlag before each write, and ArticleUpdateThread checks again before
 * reporting, so results for a channel left mid-load are dropped.
 */
package cn.com.fentara.android.browser.module.information;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.AsyncImageLoader.ImageCallback;
import cn.com.fentara.android.browser.module.information.HttpLoad.ItemInfor;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.browser.module.offline.OfflineDownload;
import cn.com.fentara.android.browser.module.offline.OfflineService;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.browser.utils.ChannelUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

/**
 * 资讯子栏目
 */
public class InformationBrowserActivity extends BaseActivity {
	
	private static final String TAG = InformationBrowserActivity.class.getSimpleName();
	/**
	 * Prefix for every article-list URL built here; a channel's list URL is this prefix, a slash
	 * and the channel id.
	 */
	private static String INFOR_INTER_PREFIX = Config.getInterface("intf-mrobot-article-list");
	
	/**
	 * The navigation or more-list channel whose name equals this string gets a city-dependent URL
	 * from getMarketUrlByCity instead of its own id.
	 */
	private static final String marketChannelName = "行情";
	/**
	 * City name used when no city is cached or the chosen name is not in cityList; with it
	 * selected, getMarketUrlByCity falls back to the market channel's own id.
	 */
	private static final String wholeCountryName = "全国";
	
	private LayoutInflater mInflater;
	private ListView listView;
	private ListView moreListView;
	private ProgressBar progressBar;
	private ProgressBar listProgressBar;
	private TextView cityMenuText;
	private LinearLayout moreNaviListLayout;
	private ImageView menuNaviBtn;
	private LinearLayout titleViewLayout;
	private Button customBtn;
	private Button selectCityBtn;
	private HorizontalScrollView scrollView;
	private ImageView navileftImage;
	private ImageView naviRightImage;
	private LinearLayout mainLayout;
	private FrameLayout headerLayout;
	
	private PopupWindow mPopupWindow;
	private RelativeLayout favoriteMenu;
	private RelativeLayout refreshMenu;
	private RelativeLayout offineDownloadMenu;
	private RelativeLayout customChannelMenu;
	private RelativeLayout selectCityMenu;
	private RelativeLayout settingMenu;
	private RelativeLayout searchMenu;
	private RelativeLayout exitMenu;
	private LinearLayout menuTopLayout;

	private Gallery focusGallery;
	private ImageAdapter imageAdapter;
	
	private InforAdapter inforAdapter;
	private NaviMoreAdapter naviMoreAdapter;
	
	/**
	 * Focus-gallery items; replaced by readArticleData on a loader thread when the JSON has a
	 * focus entry, set again from message 1 on the UI thread, and nulled on each channel switch.
	 */
	private List<ItemInfor> focusList;
	/**
	 * Indicator dots laid over the gallery, one per focus item; onItemSelected highlights the dot
	 * at the gallery's position.
	 */
	private List<ImageView>pointImageList = new ArrayList<ImageView>();
	
	/**
	 * Compound steps (clearing plus generation bump, deduplicated append) also lock on this list,
	 * so they do not interleave.
	 */
	private List<ItemInfor>articleList = Collections.synchronizedList(new ArrayList<ItemInfor>());//加载线程写入，UI线程读取
	/**
	 * Article id to item, used to skip an article already added from an earlier page; cleared
	 * together with articleList.
	 */
	private Map<String, ItemInfor>articleMap = new HashMap<String, ItemInfor>();
	private List<Config.ConfigItem> configList;
	/**
	 * City channels searched by name in getSelectChannel.
	 */
	private List<Channel>cityList;
	/**
	 * Channels whose display value is not "nav"; listed in the more view, with URLs assigned by
	 * updateMoreMarketUrl.
	 */
	private List<Channel>moreChannelList;
	/**
	 * Channels with display value "nav", followed by one extra entry named naviMoreText whose tab
	 * has an empty URL.
	 */
	private List<Channel>naviChannelList;
	/**
	 * Navigation tabs in the same order as naviChannelList; the tab with isSelected true is the
	 * current channel for getNavigationTextView.
	 */
	private List<NavigationTextView>inforTitles;
	private String naviMoreText;
	private String firstNaviText;
	
	/**
	 * pageSize counts type-0 items and topSize all others in the first page of a channel;
	 * loadListItemAsy uses both to work out the next page number.
	 */
	private int pageSize;
	private int topSize;
	/**
	 * Highest page requested for the current channel; reset to 1 on every updateInforList call and
	 * appended as the pageNo query parameter.
	 */
	private int pageNo;
	/**
	 * Generation counter, incremented under the articleList lock on each channel switch; a loader
	 * whose generation no longer matches stops writing and reporting.
	 */
	private int updateFlag = 0;
	/**
	 * Taken from the launching intent and consumed once by the InforAdapter constructor to force a
	 * refreshing first load.
	 */
	private boolean refresh = false;
	/**
	 * List URL of the channel being shown; readArticleData appends the page query to it.
	 */
	private String url;
	
	private DisplayMetrics dm;
	
	private View footerView;
	private View headerView;
	private View footLayout;
	/**
	 * True while the load-more footer is active; only then does the scroll listener request the
	 * next page.
	 */
	private boolean footerViewIsVisible = true;
	
	/**
	 * Total width of all tabs, navigationWidth times the tab count; compared with scrollX +
	 * scrollWidth to tell when the strip is scrolled to its end.
	 */
	private int scrollRightDistance;
	/**
	 * Visible width of the tab strip, the screen width minus both arrow areas; five tabs fit in
	 * it.
	 */
	private int scrollWidth;
	private int navigationWidth;
	private int scrollX;
	
	/**
	 * Channel named marketChannelName, found in the navigation or more list; getMarketUrlByCity
	 * reads its id when no specific city applies.
	 */
	private Channel marketChannel;
	private Channel selectCity;
	/**
	 * Scratch values written by getMarketUrlByCity and the tab-building loop, then copied into
	 * each tab; a tab keeps the values left by the last channel processed before it.
	 */
	private String selectedChannelId;
	private String channelAdvert;
	private boolean updateMarketUrl;
	
	/**
	 * True from a channel switch until message 0 arrives; while set, list rows render blank and
	 * ArticleUpdateThread recounts pageSize and topSize.
	 */
	private boolean isFirstLoadListData;
	private boolean isRefresh;
	/**
	 * Adapter index derived in onScroll from the last visible row; equal to the adapter count when
	 * the footer is on screen.
	 */
	private int lastItem;
	
	private Map<String,String>channelMap = new HashMap<String, String>();
	
	/**
	 * Index passed to the last updateInforList call; myHandler shows the focus gallery only when
	 * it is 0.
	 */
	private int channelIndex;
	
	/**
	 * False while the gallery shows a single placeholder; set true by message 1 once focus items
	 * exist.
	 */
	private boolean displayDefaultGallery = false;
	private boolean scrollAble;
	
	/**
	 * Screen metrics must be read before updateListView, because updateNaviView sizes the tabs and
	 * the gallery sizes its images from dm.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Config is filled without network only when it holds no entries.
		if (Config.getConfigSize() < 1) {
			Config.initWithoutNetwork(this);
		}
		
		setContentView(R.layout.information_browser_activity);
		mInflater = getLayoutInflater();
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Read here and cleared by the InforAdapter constructor after its first load.
		refresh = getIntent().getBooleanExtra("refresh", false);
		//加载列表
		updateListView();
	}

	/**
	 * The footer is not selectable and starts hidden; message 0 shows it once a channel has
	 * articles. On older Android versions headers and footers must be added before setAdapter,
	 * which updateListView keeps.
	 */
	public void addFooterView() {
		footerView = mInflater.inflate(R.layout.information_list_footer, null);
		footLayout = footerView.findViewById(R.id.footer_layout);
		listView.addFooterView(footerView, null, false);
		footLayout.setVisibility(View.GONE);
	}

	/**
	 * The header occupies list position 0, which is why the item click handler reads articleList
	 * at position - 1.
	 */
	public void addHeaderView() {
		headerView = mInflater.inflate(R.layout.information_list_header, null);
		headerLayout = (FrameLayout) headerView.findViewById(R.id.show_picture_layout);
		focusGallery = (Gallery) headerView.findViewById(R.id.show_picture);
		progressBar = (ProgressBar)headerView.findViewById(R.id.header_gallery_loadprogress);
		focusGallery.setFadingEdgeLength(0);
		listView.addHeaderView(headerView);
	}

	/**
	 * Adds size dots over the gallery, placed by left padding: dot i gets 118 + (i + 1) * 13 + 1
	 * dip, so dot 0 sits at 132 dip and dot 1 at 145 dip, 121 dip from the top.
	 */
	public void addHeaderPointImage(int size) {
		LayoutParams p = new LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);

		for (int i = 0; i < size; i++) {
			ImageView focusView = new ImageView(this);

			focusView.setPadding(DisplayUtils.convertDIP2PX(this, 118
					+ (i + 1) * 13 + 1), DisplayUtils.convertDIP2PX(this, 121),
					0, 0);
			headerLayout.addView(focusView, p);
			pointImageList.add(focusView);
		}
	}

	/**
	 * Clears dots from a previous channel so message 1 can add a fresh set sized to the new focus
	 * list.
	 */
	public void removeHeaderPointImage() {
		for (ImageView imageView : pointImageList) {
			headerLayout.removeView(imageView);
		}
		pointImageList.clear();
	}

	/**
	 * Order matters: header and footer before setAdapter; registerMenu before initCity, which
	 * writes cityMenuText; updateNaviView before the InforAdapter constructor, which reads
	 * inforTitles.get(0).
	 */
	public void updateListView() {
		naviMoreText = getString(R.string.information_navi_more_text);
		moreListView = (ListView) findViewById(R.id.information_more_list);
		listView = (ListView) findViewById(R.id.information_infor_list);
		listProgressBar = (ProgressBar)findViewById(R.id.information_navigation__refresh_loadprogress);
		
		moreNaviListLayout = (LinearLayout) findViewById(R.id.information_more_list_layout);
		menuNaviBtn = (ImageView) findViewById(R.id.information_menu_navi_img);
		mainLayout = (LinearLayout) findViewById(R.id.information_main_layout);
		addHeaderView();
		addFooterView();

		navileftImage = (ImageView) findViewById(R.id.information_navi_to_left);
		naviRightImage = (ImageView) findViewById(R.id.information_navi_to_right);
		titleViewLayout = (LinearLayout) findViewById(R.id.information_title_view_layout);
		scrollView = (HorizontalScrollView) findViewById(R.id.information_scroll_view);
		
		scrollView.setBackgroundDrawable(null);
		registerMenu();
		initCity();
		updateNaviView();
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v,
					int position, long id) {

				if (articleList != null && articleList.size() > 0) {
					NavigationTextView naviTextView = getNavigationTextView();
					if(naviTextView != null){
						// Position 0 is the header view, so article index is position - 1; for
						// example, the first article row is position 1 and reads articleList index
						// 0.
						ItemInfor itemInfor = articleList.get(position - 1);
						// Click counters are bumped before navigating, whether the item opens by
						// URI or in the article screen.
						if(itemInfor.getClickCounter() != null){
							AdUtils.incCounterAsyn(itemInfor.getClickCounter());
						}
						if(URIUtils.hasURI(itemInfor.getUrl())){
							URIUtils.gotoURI(itemInfor.getUrl(),InformationBrowserActivity.this);
						}else{
							Intent intent = new Intent();
							intent.setClass(InformationBrowserActivity.this,InformationArticleActivity.class);
							Bundle b = new Bundle();
							b.putString("id", itemInfor.getId());
							b.putString("channelId", naviTextView.getChannelId());
							b.putString("channelAdvert", naviTextView.getChannelAdvert());
							intent.putExtras(b);
							startActivity(intent);
						}
					}
				}
			}
		});

		listView.setOnScrollListener(new AbsListView.OnScrollListener() {

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {

				// With the header at index 0, articles at 1..count and the footer at count + 1, a
				// visible footer gives firstVisible + visibleCount - 1 = count + 1, so lastItem
				// equals the count and the next page is requested.
				if (footerViewIsVisible  
						&& inforAdapter.getCount() == lastItem
						&& articleList != null && articleList.size() > 0){
					loadListItemAsy();
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

				// Subtracting 2 removes one for the inclusive end and one for the header, giving
				// the adapter index of the last visible row.
				lastItem = firstVisibleItem + visibleItemCount - 2;
			}
		});
		

		moreListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View v,int position, long id) {

						// Opens the chosen more-list channel, passing the URL set by
						// updateMoreMarketUrl and its id and advert as strings.
						if (moreChannelList != null && moreChannelList.size() > 0) {
							Channel channel = moreChannelList.get(position);
							Intent intent = new Intent();
							intent.setClass(InformationBrowserActivity.this,InformationMoreItemActivity.class);
							Bundle b = new Bundle();

							b.putString("channelName", channel.getChannelName());
							b.putString("channelUrl", channel.getUrl());
							b.putString("channelId",new StringBuilder(String.valueOf(channel.getChannelId())).toString());
							b.putString("channelAdvert",new StringBuilder(String.valueOf(channel.getChannelAdvert())).toString());
							
							intent.putExtras(b);
							startActivity(intent);
						}
					}
				});

		focusGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onNothingSelected(AdapterView<?> parent) {

					}

					@Override
					public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
						
						// Highlights only the dot whose index equals the selected gallery
						// position; the rest get the plain circle.
						for (int i = 0; i < pointImageList.size(); i++) {
							if (position == i) {
								pointImageList.get(i).setImageResource(R.drawable.information_focus_cirlce_current);
							} else {
								pointImageList.get(i).setImageResource(R.drawable.information_focus_cirlce);
							}
						}
					}
				});

		focusGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView parent, View v, int position,long id) {

				if (focusList != null && focusList.size() > 0) {
					
					NavigationTextView naviTextView = getNavigationTextView();
					if(naviTextView != null){
						ItemInfor itemInfor = focusList.get(position);
						
						if(itemInfor.getClickCounter() != null){
							AdUtils.incCounterAsyn(itemInfor.getClickCounter());
						}
						if(URIUtils.hasURI(itemInfor.getUrl())){
							URIUtils.gotoURI(itemInfor.getUrl(),InformationBrowserActivity.this);
						}else {
							Intent intent = null;
							String counter = itemInfor.getCounter();
							String url = itemInfor.getUrl();
							// A focus item with a blank counter opens in the article screen; any
							// other item with a non-URI URL is handed to the system as a view
							// intent.
							if (counter == null || "".equals(counter.trim())) {
								intent = new Intent();
								intent.setClass(InformationBrowserActivity.this,InformationArticleActivity.class);
								Bundle b = new Bundle();
								b.putString("id", itemInfor.getId());
								b.putString("channelId", naviTextView.getChannelId());
								b.putString("channelAdvert", naviTextView.getChannelAdvert());
								intent.putExtras(b);
							} else {
								Uri uri = Uri.parse(url);
								intent = new Intent(Intent.ACTION_VIEW, uri);
							}
							startActivity(intent);
						}
					}
				}
			}
		});

		menuNaviBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showOrHideMenuView();
			}
		});

		customBtn = (Button) findViewById(R.id.information_more_list_custom_navi_btn);
		customBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The strip is emptied before leaving because updateNaviView adds tabs without
				// removing old ones when onResume rebuilds it.
				titleViewLayout.removeAllViews();
				Intent intent = new Intent();
				intent.setClass(InformationBrowserActivity.this,CustomChannelActivity.class);
				Bundle b = new Bundle();
				b.putInt("backFlag", 1);
				intent.putExtras(b);
				startActivity(intent);
			}
		});

		// imageAdapter and naviMoreAdapter must exist before InforAdapter, whose constructor calls
		// updateInforList and may use either one.
		imageAdapter = new ImageAdapter(this);
		naviMoreAdapter = new NaviMoreAdapter();
		inforAdapter = new InforAdapter();
		listView.setAdapter(inforAdapter);
	}

	/**
	 * Handles every popup menu item; all branches fall through to the dismiss at the end, so the
	 * popup closes after any choice.
	 */
	private RelativeLayout.OnClickListener listener = new RelativeLayout.OnClickListener() {
		public void onClick(View v) {
			int viewId = v.getId();
				if (viewId == R.id.information_menu_child_refresh) {

					NavigationTextView textView;
					// Reloads the selected tab with refresh set to true, hiding the footer and
					// jumping to the top, as a tab click does.
					for (int i = 0; i < inforTitles.size(); i++) {
						textView = inforTitles.get(i);
						if (textView.isSelected()) {
							setViewBg(textView);
							if (footerViewIsVisible) {
								footLayout.setVisibility(View.GONE);
								footerViewIsVisible = false;
							}
							inforAdapter.updateInforList(textView.getTitleUrl(),i, true);
							listView.setSelection(0);
							break;
						}
					}
				} else if (viewId == R.id.information_menu_child_offine_download) {
					down();
				} else if (viewId == R.id.information_menu_child_custom_channel) {
					
					Intent cusIntent = new Intent();
					cusIntent.setClass(InformationBrowserActivity.this,CustomChannelActivity.class);
					Bundle b = new Bundle();
					int backFlag;
					// backFlag 1 is passed when the more list is visible and 2 otherwise; onResume
					// restores the more tab or the first tab for these two values of
					// Config.backFlag.
					if(moreNaviListLayout.getVisibility() == LinearLayout.VISIBLE){
						backFlag = 1;
					}else{
						backFlag = 2;
					}
					b.putInt("backFlag",backFlag);
					cusIntent.putExtras(b);
					startActivity(cusIntent);
					// Tabs are cleared so the rebuild on return does not duplicate them.
					titleViewLayout.removeAllViews();
				} else if (viewId == R.id.information_menu_child_favorite) {
					Intent favoriteIntent = new Intent(InformationBrowserActivity.this,MoreFavoriteActivity.class);
					startActivity(favoriteIntent);
				} else if (viewId == R.id.information_menu_child_setting) {
					Intent settingIntent = new Intent(InformationBrowserActivity.this,MoreSettingActivity.class);
					startActivity(settingIntent);
				} else if (viewId == R.id.information_menu_child_select_city) {
					changeCity();
				} else if (viewId == R.id.information_menu_child_search) {
					Intent searchIntent = new Intent(InformationBrowserActivity.this,InformationCategorySearchResultActivity.class);
					startActivity(searchIntent);
				} else if (viewId == R.id.information_menu_child_exit) {
					onBackPressed();
				}else if(viewId == R.id.information_menu_top_layout){
					mPopupWindow.dismiss();
				}
				mPopupWindow.dismiss();
		}
	};

	/**
	 * Builds the full-screen popup menu; for appID 7 the other layout is used and the favorite and
	 * city items, including cityMenuText, are never looked up. The remaining items and the top
	 * area are wired to listener in both layouts.
	 */
	public void registerMenu() {
		View view;
		if(Env.appID==7){
			view = mInflater.inflate(R.layout.syrerel_information_menu, null);
			mPopupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
		}else{
			view = mInflater.inflate(R.layout.information_menu, null);
			mPopupWindow = new PopupWindow(view, LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
			
			favoriteMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_favorite);
			selectCityMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_select_city);
			cityMenuText = (TextView) view.findViewById(R.id.information_menu_child_select_city_text);
			favoriteMenu.setOnClickListener(listener);
			selectCityMenu.setOnClickListener(listener);
		}
		
		refreshMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_refresh);
		offineDownloadMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_offine_download);
		customChannelMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_custom_channel);
		settingMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_setting);
		searchMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_search);
		exitMenu = (RelativeLayout) view.findViewById(R.id.information_menu_child_exit);
		menuTopLayout = (LinearLayout)view.findViewById(R.id.information_menu_top_layout);
		
		refreshMenu.setOnClickListener(listener);
		offineDownloadMenu.setOnClickListener(listener);
		customChannelMenu.setOnClickListener(listener);
		settingMenu.setOnClickListener(listener);
		searchMenu.setOnClickListener(listener);
		exitMenu.setOnClickListener(listener);
		menuTopLayout.setOnClickListener(listener);
		
		mPopupWindow.setAnimationStyle(R.style.menuPopupWindowAnimation);
	}
	/**
	 * 加载列表项数据并显示列表项数据
	 */
	public void loadListItemSyn() {
		//列表加载过程中不允许滑动
		scrollAble = false;
		//多线程下的消息机制
		final Handler handler = new Handler() {
			// Message 0 shows five more rows; message 1 shows all loaded articles and retires the
			// footer.
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				//更新列表
				case 0: 
					inforAdapter.setCount(inforAdapter.getCount()+ 5);
					inforAdapter.notifyDataSetChanged();
					break;
				//最后一页，隐藏加载效果
				case 1: 
					inforAdapter.setCount(articleList.size());
					footLayout.setVisibility(View.GONE);
					footerViewIsVisible = false;
					inforAdapter.notifyDataSetChanged();
					break;
				}
				//加载列表完毕后允许滑动
				scrollAble = true;
			}
		};
		new Thread(){
			@Override
			public void run() {
				// Prefetches images into the file cache from lastItem in the background; if more
				// than five articles remain beyond the count, indices lastItem to lastItem + 3 are
				// fetched, else up to size - 2. An image is fetched only when missing from the
				// cache map or its file no longer exists.
				int flag = 0;
				
				//判示是否到最后一页
				if(inforAdapter.getCount()+5 < articleList.size()){
					for(int i=lastItem;i<lastItem+5-1;i++){
						String imageUrl = articleList.get(i).getImage();
						if(imageUrl != null){
							if(!AsyncImageLoader.imageFileCache.containsKey(imageUrl) ||
									AsyncImageLoader.imageFileCache.get(imageUrl) == null ||
									!new File(AsyncImageLoader.imageFileCache.get(imageUrl)).exists()){
								AsyncImageLoader.loadImageByUrl(imageUrl);
							}
						}
					}
					flag = 0;
				}else{
					for(int i=lastItem;i<articleList.size()-1;i++){
						String imageUrl = articleList.get(i).getImage();
						if(imageUrl != null){
							if(!AsyncImageLoader.imageFileCache.containsKey(imageUrl) ||
									AsyncImageLoader.imageFileCache.get(imageUrl) == null ||
									!new File(AsyncImageLoader.imageFileCache.get(imageUrl)).exists()){
								AsyncImageLoader.loadImageByUrl(imageUrl);
							}
						}
					}
					flag = 1;
				}
				
				handler.sendMessage(handler.obtainMessage(flag));
			};
		}.start();
	}
	
	/**
	 * Computes the next page from rows already counted: with count 25, topSize 5 and pageSize 20,
	 * ceil(20 / 20) = 1 gives page 2. When pageSize is 0 the float division yields NaN or
	 * infinity, and the result never exceeds pageNo, so nothing is requested.
	 */
	public synchronized void loadListItemAsy(){
		
		float listOffset = inforAdapter.getCount() - topSize;
		int currentPageNo = (int)Math.ceil(listOffset / pageSize);
		final int pageNo = currentPageNo + 1;
		
		// Only a page higher than any already requested starts a load, so repeated scroll events
		// on the footer do not fetch the same page twice.
		if(pageNo > InformationBrowserActivity.this.pageNo){
			InformationBrowserActivity.this.pageNo = pageNo;
			new Thread(){
				@Override
				public void run() {
					boolean isError = false;
					try {
						// Passes the generation current when the thread runs; a channel switch
						// during the read makes readArticleData stop writing.
						readArticleData(updateFlag);
					} catch (IOException e) {
						isError = true;
						e.printStackTrace();
					} catch (JSONException e) {
						isError = true;
						e.printStackTrace();
					}catch (Exception e) {
						isError = true;
						e.printStackTrace();
					} 
					// Message 2 shows a network-failure toast; message 4 grows the count to the
					// loaded size or, when nothing new arrived, hides the footer.
					if (isError) {
						Message error = new Message();
						error.what = 2;
						myHandler.sendMessage(error);
					} else {
						Message done = new Message();
						done.what = 4;
						myHandler.sendMessage(done);
					}
				}
			}.start();
		}
	}
	/**
	 * 显示焦点图片列表项数据
	 */
	public void displayGallery() {
		// A new ImageAdapter starts with count 0, so the gallery shows no items until setCount is
		// called on it; the imageAdapter field is untouched.
		focusGallery.setAdapter(new ImageAdapter(this));
	}

	/**
	 * Fetches page pageNo of url through the HTTP cache and appends new articles. Page 1 falls
	 * back to an expired cached copy when the download fails; other pages rethrow. A JSON parse
	 * error sends message 3 and returns normally, so the caller reports success.
	 */
	private void readArticleData(int updateFlag) throws Exception, JSONException {

		String jsonString = null;
		String pageUrl = new StringBuilder(String.valueOf(url)).append("?pageNo=").append(pageNo).toString();

		if (updateFlag == this.updateFlag ){
			File jsonFile;
			try {
				jsonFile = HttpUtils.downloadWithCache(pageUrl, 1, 3600, true);
			} catch (Exception e) {
				// Only the first page may come from a stale cache; a later page failing is
				// reported as an error.
				if (pageNo > 1) {
					throw e;
				}
				e.printStackTrace();
				jsonFile = HttpUtils.getCacheIgnoreExpire(pageUrl);
				if (jsonFile == null) throw e;
			}
			jsonString = HttpLoad.getJsonStrByFile(jsonFile);
		}
		
		if(jsonString != null){
			Map<String, List<ItemInfor>> inforMap = null;
			
			try {
				if (updateFlag == this.updateFlag ){
					inforMap = HttpLoad.getItemInforMap(jsonString);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				myHandler.sendEmptyMessage(3);
				return;
			}
			
			if(inforMap != null){
				List<ItemInfor> artList = inforMap.get("articleList");
				// Holding the lock across the loop means the generation cannot change mid-loop,
				// because updateInforList bumps updateFlag under the same lock.
				synchronized (articleList) {
				for(ItemInfor itemInfo : artList){
					if (updateFlag == this.updateFlag ){
						// An article whose id is already in articleMap is skipped; one with a null
						// id is always added.
						if (itemInfo.getId() == null || articleMap.get(itemInfo.getId()) == null) {
							articleList.add(itemInfo);
							articleMap.put(itemInfo.getId(), itemInfo);
						}
					} else {
						return;
					}
				}
				}
			}
			//获取焦点图
			if (updateFlag == this.updateFlag ){
				// focusList is replaced only when the response carries focus items, so a page
				// without them keeps the earlier list.
				if(inforMap.get("focus") != null){
					focusList = inforMap.get("focus");
				}
			} else {
				return;
			}
		}
	}
	
	/**
	 * Decodes on the calling thread; BitmapFactory returns null when the stream cannot be decoded.
	 */
	public Bitmap getBitmap(String imageUrl){
		return BitmapFactory.decodeStream(HttpLoad.getInputStreamByUrl(imageUrl));
	}

	/**
	 * Matches tabs by their text rather than identity; the matching one gets the current
	 * background, navigation text colour and selected state, every other one is reset to white
	 * text with no background.
	 */
	public void setViewBg(NavigationTextView v) {
		
		NavigationTextView textView = null;
		for (int i = 0; i < inforTitles.size(); i++) {
			textView = inforTitles.get(i);
			if (textView.getText().equals(v.getText())) {
				v.setBackgroundResource(R.drawable.information_top_navi_current);
				textView.setTextColor(getResources().getColor(R.color.navi_text));
				textView.setSelected(true);
			} else {
				textView.setBackgroundResource(0);
				textView.setTextColor(Color.WHITE);
				textView.setSelected(false);
			}
		}
	}

	/**
	 * Leaves through the application's exit routine with the hosting parent activity, instead of
	 * finishing only this screen.
	 */
	@Override
	public void onBackPressed()
	{
		((FentaraBrowser) getApplication()).exit(getParent());
	}

	/**
	 * Splits channels into navigation tabs and the more list, appends the more tab, sizes tabs to
	 * a fifth of the strip and builds one NavigationTextView per entry. For example, a 480 px
	 * screen with arrow areas of 30 px each side gives scrollWidth 420 and tabs 84 px wide; seven
	 * tabs make scrollRightDistance 588.
	 */
	public void updateNaviView() {

		updateMarketUrl = false;
		List<Channel>channelList = ChannelUtils.getNavAndEventChannel(this,0);
		naviChannelList = new ArrayList<Channel>();
		moreChannelList = new ArrayList<Channel>();
		inforTitles = new ArrayList<NavigationTextView>();
		
		String url;
		for(Channel channel : channelList){
			if("nav".equals(channel.getChannelDisplay())){
				naviChannelList.add(channel);
			}else{
				moreChannelList.add(channel);
			}
		}
		
		//添加更多栏目
		Channel channel = new Channel();
		channel.setChannelName(naviMoreText);
		naviChannelList.add(channel);

		scrollWidth = (int) (dm.widthPixels - (getResources().getDimension(
				R.dimen.information_navi_arr_width)
				+ getResources().getDimension(
						R.dimen.infromation_navi_arr_margin_left) + getResources()
				.getDimension(R.dimen.information_navi_arr_margin_right)) * 2);

		if (naviChannelList != null) {
			if (naviChannelList.size() > 5) {
				// The right arrow appears only when there are more tabs than the five that fit in
				// the strip.
				naviRightImage.setVisibility(View.VISIBLE);
			}
			navigationWidth = scrollWidth / 5;
		}

		scrollRightDistance = navigationWidth * naviChannelList.size();

		Channel navChannel;
		for (int i = 0; i < naviChannelList.size(); i++) {
			navChannel = naviChannelList.get(i);
			
			if(i==0){
				// Remembered so onResume can reselect the first tab by its text.
				firstNaviText = navChannel.getChannelName();
			}
			
			final int index = i;
			final NavigationTextView textView = new NavigationTextView(this);
			// The last entry is the appended more tab; its empty URL makes updateInforList show
			// the more list instead of loading articles.
			if(i != naviChannelList.size() -1){
				if(marketChannelName.equals(navChannel.getChannelName())){
					marketChannel = navChannel;
					updateMarketUrl = true;
					// getMarketUrlByCity also sets selectedChannelId and channelAdvert for the
					// market tab.
					url = getMarketUrlByCity();
				}else{
					url = new StringBuilder(String.valueOf(INFOR_INTER_PREFIX)).append("/").append(navChannel.getChannelId()).toString();
					channelAdvert = String.valueOf(navChannel.getChannelAdvert());
					selectedChannelId = String.valueOf(navChannel.getChannelId());
				}
			}else{
				url = "";
			}
			
			final String naviUrl = url;
			textView.setText(navChannel.getChannelName());
			textView.setChannelAdvert(channelAdvert);
			textView.setChannelId(selectedChannelId);
			textView.setTitleUrl(naviUrl);

			ViewGroup.MarginLayoutParams p = new ViewGroup.MarginLayoutParams(navigationWidth,
					LayoutParams.FILL_PARENT);
			textView.setTextSize(getResources().getDimension(
					R.dimen.title_text_size));
			textView.setTextColor(Color.WHITE);
			textView.setGravity(Gravity.CENTER);
			titleViewLayout.addView(textView, p);
			// Reads the tab's URL at click time, so a URL changed later by updateSelectCity is
			// used.
			textView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							NavigationTextView tv = (NavigationTextView) v;
							setViewBg(tv);
							if (footerViewIsVisible) {
								footLayout.setVisibility(View.GONE);
								footerViewIsVisible = false;
							}
							// The tab index becomes channelIndex; only index 0 shows the focus
							// gallery.
							inforAdapter.updateInforList(textView.getTitleUrl(), index,
									false);
							listView.setSelection(0);
						}
					});

			inforTitles.add(textView);
		}
		//如果栏目添加项没有包含行情
		if(!updateMarketUrl){
			for(Channel mChannel : moreChannelList){
				if(marketChannelName.equals(mChannel.getChannelName())){
					marketChannel = mChannel;
					break;
				}
			}
		}
		// Assigns every more-list channel its URL, the city-dependent one for the market channel.
		updateMoreMarketUrl(marketChannelName);
		
		scrollView
				.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent motionEvent) {
						
						// The left arrow shows whenever the strip is scrolled away from its start.
						scrollX = view.getScrollX();
						if(scrollX > 0){
							navileftImage.setVisibility(View.VISIBLE);
						}else{
							navileftImage.setVisibility(View.INVISIBLE);
						}
						if(naviChannelList.size()>5){
							// The right arrow hides once the visible end is within 2.5 px of the
							// total tab width, for example scrollX 168 with widths 420 and 588.
							if( Math.abs(scrollX + scrollWidth - scrollRightDistance) < 2.5){
								naviRightImage.setVisibility(View.INVISIBLE);
							}else{
								naviRightImage.setVisibility(View.VISIBLE);
							}
						}else{
							naviRightImage.setVisibility(View.INVISIBLE);
						}
						// Returning false lets the scroll view handle the touch itself.
						return false;
					}
				});
	}
	
	/**
	 * 改变选择城市
	 */
	public void changeCity(){
		
		// Request code 0; the result arrives in onActivityResult, which re-reads the cached city.
		Intent intent = new Intent();
		intent.setClass(this, InformationSelectCityActivity.class);
		startActivityForResult(intent, 0);
	}
	
	/**
	 * 更新选择城市
	 */
	public void updateSelectCity(String cityName){
		
		// When the market channel is a tab, only its URL, id and advert change, and the list
		// reloads if that tab is showing; index 10 keeps the gallery hidden. Otherwise the
		// more-list URLs are rebuilt.
		displayCity(cityName);
		if(updateMarketUrl){
			NavigationTextView textView;
			for(int j=0;j<inforTitles.size();j++) {
				textView = inforTitles.get(j);
				if(marketChannelName.equals(textView.getText())){
					textView.setTitleUrl(getMarketUrlByCity());
					textView.setChannelId(selectedChannelId);
					textView.setChannelAdvert(channelAdvert);
					
					if(textView.isSelected()){
						inforAdapter.updateInforList(textView.getTitleUrl(), 10,false);
					}
					break;
				}
			}
		}else{
			updateMoreMarketUrl(marketChannelName);
		}
	}
	
	/**
	 * Rebuilds the URL of every more-list channel; the one named channelName gets the
	 * city-dependent URL, the rest prefix plus their own id.
	 */
	public void updateMoreMarketUrl(String channelName){
		for(Channel channel : moreChannelList){
			if(channelName.equals(channel.getChannelName())){
				channel.setUrl(getMarketUrlByCity());
			}else{
				channel.setUrl(new StringBuilder(String.valueOf(INFOR_INTER_PREFIX)).append("/").append(channel.getChannelId()).toString());
			}
		}
	}
	
	/**
	 * Returns the market list URL and, as a side effect, sets selectedChannelId and channelAdvert.
	 * With no city or the whole-country name, the market channel's id is used, so marketChannel
	 * must be set on that path.
	 */
	public String getMarketUrlByCity(){
		String url;
		if(selectCity == null || wholeCountryName.equals(selectCity.getChannelName())){
			url = new StringBuilder(String.valueOf(INFOR_INTER_PREFIX)).append("/").append(marketChannel.getChannelId()).toString();
			selectedChannelId = String.valueOf(marketChannel.getChannelId());
			channelAdvert = String.valueOf(marketChannel.getChannelAdvert());
		}else{
			url = new StringBuilder(String.valueOf(INFOR_INTER_PREFIX)).append("/").append(selectCity.getChannelId()).toString();
			selectedChannelId = String.valueOf(selectCity.getChannelId());
			channelAdvert = String.valueOf(selectCity.getChannelAdvert());
		}
		return url;
	}
	
	public void initCity(){
		
		cityList = ChannelUtils.getClientChannelByIndex(this,3);
		String cacheCity = ChannelUtils.getCacheCity();
		// For appID 7 the city is not shown, since registerMenu never looked up cityMenuText in
		// that layout.
		if(Env.appID != 7 ){
			displayCity(cacheCity);
		}
	}
	/**
	 * A null or empty name becomes the whole-country name; a name not in cityList yields a
	 * placeholder channel with that name, so getMarketUrlByCity takes the market-channel path.
	 */
	public void displayCity(String cacheCity){
		
		if(cacheCity ==null || "".equals(cacheCity)){
			cacheCity = wholeCountryName;
		}
		cityMenuText.setText(cacheCity);
		selectCity = getSelectChannel(cityMenuText.getText().toString());
		if(selectCity == null){
			selectCity = new Channel();
			selectCity.setChannelName(wholeCountryName);
		}
	}
	
	/**
	 * Returns the first city whose name equals the given one, or null when none matches.
	 */
	public Channel getSelectChannel(String selectCityName){
		
		Channel channel;
		Iterator<Channel> iterator = cityList.iterator();
		while(iterator.hasNext()){
			channel = iterator.next();
			if(selectCityName.equals(channel.getChannelName())){
				return channel;
			}
		}
		return null;
	}
	
	/**
	 * Config.backFlag 1 rebuilds the tabs and shows the more tab scrolled to the end; 2 rebuilds
	 * and shows the first tab. The flag is reset only when the wanted tab is found. A true
	 * "finish" flag in the offline preferences reloads the first tab with refresh.
	 */
	@Override
    protected void onResume() {
	    super.onResume();
	   switch (Config.backFlag) {
		case 1:
			updateNaviView();
			NavigationTextView ntvMore = getNavigationTextViewByText(naviMoreText);
			if(ntvMore != null){
				setViewBg(ntvMore);
				scrollNavi(scrollRightDistance,0,true);
				inforAdapter.updateInforList(ntvMore.getTitleUrl(), 10, false);
				Config.backFlag = 0;
			}
			break;		
		case 2:
			updateNaviView();
			NavigationTextView ntvFirst = getNavigationTextViewByText(firstNaviText);
			if(ntvFirst != null){
				setViewBg(ntvFirst);
				scrollNavi(0,0,false);
				inforAdapter.updateInforList(ntvFirst.getTitleUrl(), 0, false);
				Config.backFlag = 0;
			}
			break;
		default:
			break;
		}
	   
	   SharedPreferences settings = this.getSharedPreferences("offline", Context.MODE_PRIVATE);
	   if(settings.getBoolean("finish", false)){
		   inforAdapter.updateInforList(inforTitles.get(0).getTitleUrl(), 0, true);
		   setViewBg(inforTitles.get(0));
	   }
    }
	
	/**
	 * Runs 100 ms later on the main thread; HorizontalScrollView clamps scrollTo to its child's
	 * measured width, so scrolling before the rebuilt strip is laid out could land short. Arrows
	 * are set for the end or start position.
	 */
	public void scrollNavi(final int x,final int y,final boolean isMoreNavi){
		
		myHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				scrollView.scrollTo(x,y);
				if(isMoreNavi){
					naviRightImage.setVisibility(View.INVISIBLE);
					if(inforTitles.size()>5){
						navileftImage.setVisibility(View.VISIBLE);
					}
				}else{
					if(inforTitles.size()>5){
						naviRightImage.setVisibility(View.VISIBLE);
					}
					
					navileftImage.setVisibility(View.INVISIBLE);
				}
			}
		}, 100);
	}
	
	/**
	 * Returns the first tab whose text equals the given text, or null.
	 */
	public NavigationTextView getNavigationTextViewByText(String text){
		
		NavigationTextView navi;
		Iterator<NavigationTextView> iterator = inforTitles.iterator();
		while(iterator.hasNext()){
			navi = iterator.next();
			if(text.equals(navi.getText())){
				return navi;
			}
		}
		return null;
	}
	
	/**
	 * Returns the first selected tab, or null when none is selected, in which case click handlers
	 * do nothing.
	 */
	public NavigationTextView getNavigationTextView(){
		
		NavigationTextView navi;
		Iterator<NavigationTextView> iterator = inforTitles.iterator();
		while(iterator.hasNext()){
			navi = iterator.next();
			if(navi.isSelected()){
				return navi;
			}
		}
		return null;
	}

	/**
	 * Feeds the focus gallery; its count is set from outside, not from focusList. Each call builds
	 * a new ImageView, showing a placeholder until displayDefaultGallery is true, then the cached
	 * image or an async load for that position.
	 */
	public class ImageAdapter extends BaseAdapter {

		private Context mContext;
		private int count;
		int mGalleryItemBackground;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			final ImageView i = new ImageView(mContext);

			if(!displayDefaultGallery){
				i.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_640_330));
			}else{
			
				// Positions past the end of focusList keep the placeholder.
				if (focusList != null && position <= focusList.size() - 1) {
					final ItemInfor itemInfo = focusList.get(position);
					// The view counter is bumped each time the gallery builds this item's view.
					if(itemInfo.getViewCounter() != null){
						AdUtils.incCounterAsyn(itemInfo.getViewCounter());
					}
					String imgUrl = itemInfo.getImage();
					
					if (AsyncImageLoader.imageFileCache.containsKey(imgUrl) &&
							AsyncImageLoader.imageFileCache.get(imgUrl) != null
							&& new File(AsyncImageLoader.imageFileCache.get(imgUrl)).exists()) {
						
						String imageFilePath = AsyncImageLoader.imageFileCache.get(imgUrl);
						File file = new File(imageFilePath);
						Drawable drawable = AsyncImageLoader.getDrawableByFile(file);
						if (drawable == null) {
							i.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_640_330));
						} else {
							i.setImageDrawable(drawable);
						}
					} else {
						i.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_640_330));
						
						// The progress bar is toggled for positions other than 0 only.
						if(position != 0){
							progressBar.setVisibility(View.VISIBLE);
						}
						AsyncImageLoader.loadDrawable(itemInfo.getImage(),new ImageCallback() {
							
								@Override
								public void imageLoaded(Drawable imageDrawable,	String imageUrl) {
									if(position != 0){
										progressBar.setVisibility(View.GONE);
									}
									
									if (imageDrawable == null) {
										i.setImageDrawable(getResources(). getDrawable(R.drawable.app_thumb_default_640_330));
									} else {
										i.setImageDrawable(imageDrawable);
									}
								}
							});
						// This counter is bumped only when the image was not found in the file
						// cache.
						if (itemInfo.getCounter() != null) {
							AdUtils.incCounterAsyn(itemInfo.getCounter());
						}
					}
				} else {
					i.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_640_330));
				}
			}
			i.setScaleType(ImageView.ScaleType.FIT_XY);

			// Image height keeps a 640:330 ratio with integer maths; a 480 px wide screen gives
			// 480 * 330 / 640 = 247.
			i.setLayoutParams(new Gallery.LayoutParams(dm.widthPixels,dm.widthPixels*330/640));
			return i;
		}
	}

	/**
	 * Article list adapter whose count is set by myHandler messages, not read from articleList, so
	 * loaded items appear only after a message. The constructor starts loading the first tab;
	 * updateNaviView always adds at least the more tab, so inforTitles.get(0) exists.
	 */
	public class InforAdapter extends BaseAdapter {

		private int count;
		private final Drawable defaultDrawable;
		
		public InforAdapter(){
			defaultDrawable = getResources().getDrawable(R.drawable.app_thumb_default_80_60);
			if(refresh){
				updateInforList(inforTitles.get(0).getTitleUrl(),0,true);
				refresh = false;
			}else{
				updateInforList(inforTitles.get(0).getTitleUrl(), 0, false);
			}
			setViewBg(inforTitles.get(0));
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
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final ViewHolder holder;
			// Rows are recycled through the holder; holder.url remembers the image this row last
			// asked for.
			if (convertView == null) {

				convertView = mInflater.inflate(R.layout.information_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.article_title);
				holder.image = (ImageView) convertView.findViewById(R.id.image);
				holder.pubDate = (TextView) convertView.findViewById(R.id.article_pubdate);
				holder.preView = (TextView) convertView.findViewById(R.id.article_preview);
				holder.url = "";
				convertView.setTag(holder);
			} else {
				
				holder = (ViewHolder) convertView.getTag();
			}
			
			// During the first load of a channel every row is blanked, so rows recycled from the
			// previous channel show no stale text or images.
			if(!isFirstLoadListData){
				
				// Positions past the loaded list leave the row as it was.
				if (position <= articleList.size() - 1) {
					
					ItemInfor itemInfor = articleList.get(position);
					
					if(itemInfor.getViewCounter() != null){
						AdUtils.incCounterAsyn(itemInfor.getViewCounter());
					}
					
					String imgUrl = itemInfor.getImage();
					if (imgUrl != null && !"".equals(imgUrl)) {
						holder.url = imgUrl;
						if (AsyncImageLoader.imageFileCache.containsKey(imgUrl) &&
								AsyncImageLoader.imageFileCache.get(imgUrl) !=null
								&& new File(AsyncImageLoader.imageFileCache.get(imgUrl)).exists()) {
							
							String imageFilePath = AsyncImageLoader.imageFileCache.get(imgUrl);
							File file = new File(imageFilePath);
							Drawable drawable = AsyncImageLoader.getDrawableByFile(file);
							if (drawable == null) {
								holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
							} else {
								holder.image.setImageDrawable(drawable);
							}
						} else {
							holder.image.setImageDrawable(defaultDrawable);
							
							AsyncImageLoader.loadDrawable(imgUrl, new ImageCallback() {

								@Override
								public void imageLoaded(Drawable imageDrawable,	String imageUrl) {

									if (imageDrawable == null) {
										holder.image.setImageDrawable(defaultDrawable);
									} else {
										// The async result is applied only if the row still wants
										// this URL, so a recycled row does not get another
										// article's image; a null result sets the placeholder
										// regardless.
										if (holder.url.equals(imageUrl)) {
											holder.image.setImageDrawable(imageDrawable);
										}
									}
								}
							});
						}
					} else {
						holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
					}
					holder.title.setText(itemInfor.getTitle());
					holder.pubDate.setText(itemInfor.getPubDate());
					holder.preView.setText(itemInfor.getSummary());
				}
			}else{
				
				holder.title.setText("");
				holder.image.setImageDrawable(getResources().getDrawable(R.drawable.app_thumb_default_80_60));
				holder.pubDate.setText("");
				holder.preView.setText("");
			}
			
			return convertView;
		}

		/**
		 * An empty URL shows the more list. Otherwise it resets paging, clears both article
		 * collections and bumps updateFlag under the lock so older loaders stop, shows a one-item
		 * placeholder gallery for index 0, and starts an ArticleUpdateThread with the new
		 * generation.
		 */
		public void updateInforList(String titleUrl, int index,boolean refresh) {

			pageNo = 1;
			channelIndex = index;
			if (!"".equals(titleUrl)) {
				
				moreNaviListLayout.setVisibility(LinearLayout.INVISIBLE);
				listView.setVisibility(LinearLayout.VISIBLE);
				
				scrollAble = true;
				isRefresh = refresh;
				focusList = null;
				synchronized (articleList) {//清空列表并作废正在加载的旧频道，旧的加载线程不再写入
					articleMap.clear();
					articleList.clear();
					updateFlag++;
				}
				isFirstLoadListData = true;
				
				if(index == 0){
					focusGallery.setVisibility(View.VISIBLE);
					// One placeholder item until message 1 supplies the real focus count.
					imageAdapter.setCount(1);
					displayDefaultGallery = false;
					focusGallery.setAdapter(imageAdapter);
				}else{
					focusGallery.setVisibility(View.GONE);
					progressBar.setVisibility(View.GONE);
				}
				notifyDataSetChanged();
				
				removeHeaderPointImage();
				url = titleUrl;
				
				listProgressBar.setVisibility(View.VISIBLE);
				
				ArticleUpdateThread thread = new ArticleUpdateThread(updateFlag);
				Thread update = new Thread(thread);
				update.start();
			}else{
				// The more list's count is the current size of moreChannelList.
				naviMoreAdapter.setCount(moreChannelList.size());
				moreNaviListLayout.setVisibility(LinearLayout.VISIBLE);
				moreListView.setAdapter(naviMoreAdapter);
				listView.setVisibility(LinearLayout.INVISIBLE);
				listProgressBar.setVisibility(View.INVISIBLE);
			}
		}

		class ViewHolder {
			String url;
			TextView title;
			ImageView image;
			TextView pubDate;
			TextView preView;
			
		}
	}

	/**
	 * Lists the more channels; its count is set in updateInforList to the size of moreChannelList.
	 */
	public class NaviMoreAdapter extends BaseAdapter {

		private int count;

		@Override
		public int getCount() {
			return count;
		}

		public void setCount(int count) {
			this.count = count;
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

			ViewHolder holder;
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.information_more_list_item, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.navi_title);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Positions past moreChannelList leave the recycled title unchanged.
			if (position <= moreChannelList.size() - 1) {
				holder.title.setText(moreChannelList.get(position).getChannelName());
			}
			return convertView;
		}

		class ViewHolder {
			TextView title;
		}
	}

	/**
	 * Applies loader results on the UI thread: 0 first page ready, 1 focus items ready, 2 network
	 * failure, 3 JSON parse failure, 4 next page done. After each message the gallery's visibility
	 * follows channelIndex.
	 */
	private Handler myHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case 0:
				isFirstLoadListData = false;
				inforAdapter.setCount(articleList.size());
				inforAdapter.notifyDataSetChanged();
				footerViewIsVisible = articleList.size() > 0;//没有文章时不显示加载更多
				footLayout.setVisibility(footerViewIsVisible ? View.VISIBLE : View.GONE);
				listProgressBar.setVisibility(View.INVISIBLE);
				break;
			case 1:
				displayDefaultGallery = true;
				// The cast is unchecked; ArticleUpdateThread sends focusList as this message's
				// object.
				focusList = (List<ItemInfor>) msg.obj;
				if (focusList != null && focusList.size() > 0) {
					imageAdapter.setCount(focusList.size());
					focusGallery.setAdapter(imageAdapter);
					addHeaderPointImage(focusList.size());
				}
				break;
			case 2:
				Toast loadToast = Toast.makeText(InformationBrowserActivity.this,
						getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
				loadToast.show();
				listProgressBar.setVisibility(View.INVISIBLE);
				break;
			case 3:
				Toast praseToast = Toast.makeText(
						InformationBrowserActivity.this,
						getString(R.string.hit_prase_json_failure), Toast.LENGTH_SHORT);
				praseToast.show();
				break;
			case 4:
				if (inforAdapter.getCount() < articleList.size()) {
					inforAdapter.setCount(articleList.size());
				} else {
					footLayout.setVisibility(View.GONE);
					footerViewIsVisible = false;
				}
				inforAdapter.notifyDataSetChanged();
				break;
			}
			
			if(channelIndex == 0){
				focusGallery.setVisibility(View.VISIBLE);
			}else{
				focusGallery.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Loads the first page for the generation captured at construction and reports it; a mismatch
	 * with updateFlag after the read drops the report.
	 */
	private class ArticleUpdateThread implements Runnable {

		private int updateFlag;

		public ArticleUpdateThread(int updateFlag) {
			this.updateFlag = updateFlag;
		}

		@Override
		public void run() {

			boolean isError = false;
			try {
				readArticleData(updateFlag);
			} catch (Exception e) {
				e.printStackTrace();
				isError = true;
			}
			
			if (updateFlag != InformationBrowserActivity.this.updateFlag) {
				return;//已切换到别的频道时不再报告
			}
			if (isError) {
				Message error = new Message();
				error.what = 2;
				myHandler.sendMessage(error);
			} else {
				
				if (articleList != null) {
					
					if(isFirstLoadListData ){
						
						synchronized (articleList) {
						// Counts come from the first page only; for example three top items and
						// twenty regular ones give topSize 3 and pageSize 20.
						pageSize = 0;//每次加载重新统计
						topSize = 0;
						for (ItemInfor item : articleList) {
							if (item.getType() == 0) {
								pageSize++;
							} else {
								topSize++;
							}
						}
						}
					}
					
					// Message 0 is sent even when nothing was added, so the progress bar is hidden
					// and the footer reflects an empty list.
					Message message1 = new Message();
					message1.what = 0;
					message1.obj = articleList;
					myHandler.sendMessage(message1);
				}

				// Message 1 is sent only when focus items exist, so the placeholder stays
				// otherwise.
				if (focusList != null && focusList.size() > 0) {
					Message message2 = new Message();
					message2.what = 1;
					message2.obj = focusList;
					myHandler.sendMessage(message2);
				}
			}
		}
	}
	
	/**
	 * && binds tighter than ||, so MENU always toggles the popup and BACK toggles it only while it
	 * is showing; any other key returns false.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean bKeyProcessed = false;
		if (keyCode == KeyEvent.KEYCODE_MENU
				|| keyCode == KeyEvent.KEYCODE_BACK && mPopupWindow.isShowing()) {
			showOrHideMenuView();
			bKeyProcessed = true;
		}
		return bKeyProcessed;
	}
	
	public void showOrHideMenuView() {
		if (!mPopupWindow.isShowing()) {
			// Shown full-screen, anchored to the bottom of mainLayout.
			mPopupWindow.showAtLocation(mainLayout, Gravity.BOTTOM, 0, 0);// 有偏移时需设置offsetx , offsety
		} else {
			mPopupWindow.dismiss();
		}
	}
	
	/**
	 * Network state 0 gets the no-network toast, an unmounted external storage gets the SD card
	 * toast, and state 2 asks for confirmation with a warning about non-Wi-Fi traffic before
	 * offlineDownload; other states start it directly.
	 */
	public void down(){
        if (NetworkUtils.getNetworkState(getApplicationContext()) == 0) {
            Toast.makeText(getApplicationContext(), "未发现网络连接.", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if (!Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED)) {
            Toast.makeText(getApplicationContext(), "离线下载失败，请插入SD卡", Toast.LENGTH_SHORT).show();
            return;
        }
        
        if(NetworkUtils.getNetworkState(getApplicationContext()) == 2){
            AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
            alertBuilder.setMessage("你现在处于非Wi-Fi网络，执行离线下载会导致较大流量，确认继续吗？")
                   .setPositiveButton("继续", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           offlineDownload();
                       }
                   })
                   .setNegativeButton("不", new DialogInterface.OnClickListener() {
                       public void onClick(DialogInterface dialog, int id) {
                           dialog.cancel();
                       }
                   });
           alertBuilder.create().show();
        }else{
        	offlineDownload();
        }
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Any request that returns RESULT_OK re-reads the cached city and updates the market URLs.
    	if(resultCode == RESULT_OK){
    		updateSelectCity(ChannelUtils.getCacheCity());
		}
    }
    
    private void offlineDownload(){
		// While OfflineDownload.switcher is true a toast reports a download already running;
		// otherwise OfflineService is started with type 0.
		if (!OfflineDownload.switcher) {
		    Intent intent = new Intent(this, OfflineService.class);
		    intent.putExtra("type", 0);
		    startService(intent);
		  } else {
		        Toast.makeText(getApplicationContext(), 
		            "已经在下载中.", Toast.LENGTH_SHORT).show();
		  }
    }
}
