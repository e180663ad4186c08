/*
 * Shows one forum topic: it downloads the topic's first page as HTML on a worker thread, reads its
 * page count and metadata, and pages through it in a WebView. The first page is rendered from the
 * downloaded string, and later pages are loaded by URL with a pageNo parameter. A background
 * Runnable and a main-thread Handler share the fields for content, page count, title and user id,
 * and the Handler decides which page to show once the download ends. The same topic key (topic URL
 * plus "/" plus user id) marks rows in the recent-view and favorites tables, and is also passed to
 * the reply screen.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Account;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.MetadataUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class BbsTopicBrowserActivity extends BaseActivity {
	private static final String TAG = BbsTopicBrowserActivity.class
			.getSimpleName();

	/**
	 * Set by refreshTopic and read by the handler after a download: true jumps to the last page,
	 * false to the first.
	 */
	private boolean isReply;// 是否回复
	private boolean isLandlord;// 是否只看楼主
	private boolean isFavorite;// 是否已添加收藏
	/**
	 * Stays false until the first download succeeds, so the paging buttons do nothing before the
	 * page count is known.
	 */
	private boolean allowGetPage;// 允许翻页

	private final String mimeType = "text/html";// web获取的文件类型
	private final String encoding = "utf-8";// web获取文件的编码
	/**
	 * Topic key in the form topicUrl + "/" + userId, split by filterUrl and used as the database
	 * key for history and favorites.
	 */
	private String urlAndUserId;// url和用户id
	private String userId;// 用户Id
	private String title;// 帖子标题
	/**
	 * Zero-based index of the page on screen; the server's pageNo is always pageIndex + 1.
	 */
	private int pageIndex = 0;// 页数索引位
	private int pageTotal;// 总页数
	/**
	 * String copy of pageTotal; the paging methods test it for null to know whether any download
	 * has finished.
	 */
	private String totalPage;// 总页数String

	// UI控件
	private WebView topicWebView;// 帖子内容载体
	private ImageView backImageView;// 返回图像控件
	private ImageView pageUpImage; // 上翻图像控件
	private ImageView pageDownImage;// 下翻图像控件
	private ImageView pageFirstImage;// 顶部图片控件
	private ImageView pageEndImage;// 底部图片控件
	private ImageView dealMoreImage; // 顶端处理图像控件
	private TextView bbsTopicPageNumText;// 当前页码控件
	private TextView defaultMessage; // 加载失败提示语控件
	private ProgressBar topicLoadingProgressBar;// 加载中图标控件
	private Button replyBtn;// 回复按钮

	// UI控件结束

	private String bbsTopicId;// 帖子id
	private String bbsTopicBrowserPrefix;// 帖子浏览接口
	private String topicUrl;// 帖子url
	/**
	 * HTML of page 1 of the current topicContentUrl, reused to show the first page without another
	 * request.
	 */
	private String bbsTopicBrowserStr;// 帖子内容
	/**
	 * Interface prefix + id + "?", so query parts such as "authorId=..&" and "pageNo=.." can be
	 * appended directly.
	 */
	private String topicContentUrl;// 拼装帖子内容url地址

	private Handler handler;
	private Runnable updateThread;

	private HttpClient httpClient;
	private HttpGet request;
	private HttpResponse response;
	private HttpParams params;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_topic_browser_activity);
		updateView();// 刷新界面
	}

	/**
	 * 刷新界面
	 */
	public void updateView() {
		// Opened with either "url" (a topic key, with "title") or "id"; with "id", title and
		// userId are filled in later from the downloaded metadata.
		Bundle bundle = this.getIntent().getExtras();
		bbsTopicBrowserPrefix = Config.getInterface("intf-bbs-get-posts");
		urlAndUserId = bundle.getString("url");// 接收帖子url地址
		if (urlAndUserId != null) {// 如果从我的发帖点进来url地址不为空
			filterUrl(urlAndUserId);// 过滤url地址
			title = bundle.getString("title");// 接收帖子标题
			bbsTopicId = getTopicId(topicUrl);// 根据url获取id
		} else {
			bbsTopicId = bundle.getString("id");// 接收帖子获取帖子id
			topicUrl = Config.getInterface("intf-bbs-web-posts") + bbsTopicId
					+ ".html";// 拼装帖子url地址
		}
		backImageView = (ImageView) findViewById(R.id.bbs_topic_browser_back_image);
		topicLoadingProgressBar = (ProgressBar) findViewById(R.id.bbs_topic_browser_loadprogress);
		defaultMessage = (TextView) findViewById(R.id.bbs_topic_browser_default_message);
		bbsTopicPageNumText = (TextView) findViewById(R.id.bbs_topic_browser_page_num);// 当前页码
		pageUpImage = (ImageView) findViewById(R.id.bbs_topic_browser_pageup_img);// 上翻页码图片
		pageDownImage = (ImageView) findViewById(R.id.bbs_topic_browser_pagedown_img);// 下翻页码图片
		pageFirstImage = (ImageView) findViewById(R.id.bbs_topic_browser_page_top_img);// 顶部图片
		pageEndImage = (ImageView) findViewById(R.id.bbs_topic_browser_page_end_img);// 底部图片
		dealMoreImage = (ImageView) findViewById(R.id.bbs_topic_browser_deal_img);// 处理图片
		topicWebView = (WebView) findViewById(R.id.bbs_topic_browser_webview);// 帖子body内容
		topicWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);// 指定滚动条的风格
		replyBtn = (Button) findViewById(R.id.bbs_topic_browser_reply_button);
		// 设置Web视图
		WebSettings webSettings = topicWebView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		// 设置WebViewClient以支持覆盖原始页面
		topicWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				if (URIUtils.hasURI(url))
					URIUtils.gotoURI(url, BbsTopicBrowserActivity.this);
				topicWebView.clearFocus();
				return true;
			}

			@Override
			public void onPageStarted(WebView webView, String url, Bitmap favicon) {
				super.onPageStarted(webView, url, favicon);
				topicLoadingProgressBar.setVisibility(View.VISIBLE);
				topicWebView.setVisibility(View.VISIBLE);// 上次加载失败后重新显示
				defaultMessage.setVisibility(View.GONE);
			}

			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
				topicLoadingProgressBar.setVisibility(View.INVISIBLE);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				topicLoadingProgressBar.setVisibility(View.INVISIBLE);
				topicWebView.setVisibility(View.INVISIBLE);
			}
		});

		pageUpImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageUp();
			}
		});

		pageDownImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageDown();
			}
		});

		pageFirstImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageFirst();
			}
		});

		pageEndImage.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				pageEnd();
			}
		});

		dealMoreImage.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				dealMore();
			}
		});

		replyBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				replyTopic();
			}
		});

		// With no usable id, nothing is downloaded and paging stays disabled.
		if (bbsTopicId != null && !"".equals(bbsTopicId)) {
			topicContentUrl = bbsTopicBrowserPrefix + bbsTopicId + "?";

			updateData();// 更新数据
		}

		backImageView.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * 过滤url
	 */
	public void filterUrl(String url) {
		// The url must contain "/": with none, lastIndexOf gives -1 and substring(0, -1) throws.
		// Everything before the last "/" becomes topicUrl and the rest becomes userId.
		if (url != null && !"".equals(url)) {
			int index = url.lastIndexOf("/");// 获取最后一个“/”的位置
			topicUrl = url.substring(0, index);
			userId = url.substring(index + 1);
		}
	}

	/**
	 * 添加最近浏览
	 */
	public void addRecentView() {
		// Upserts one history row per topic key: a row is inserted when none matches urlAndUserId,
		// otherwise its title and visit time are updated. Runs on the download thread.
		if (urlAndUserId != null && !"".equals(urlAndUserId)
				&& topicUrl != null && !"".equals(topicUrl) && title != null
				&& !"".equals(title)) {
			SQLiteDatabase db = Env.dbHelper.getWritableDatabase();

			ContentValues contentValues = new ContentValues();
			contentValues.put("title", title.trim());
			contentValues.put("visit_time", System.currentTimeMillis() + "");
			Cursor cursor = db.query("bbs_history_data", new String[] { "id",
					"topic_id", "title", "topic_url", "visit_time" },
					"topic_url=?1", new String[] { urlAndUserId }, null, null,
					null);

			if (!cursor.moveToNext() || cursor.getCount() <= 0) {
				contentValues.put("topic_url", urlAndUserId);
				db.insert("bbs_history_data", null, contentValues);
			} else {
				db.update("bbs_history_data", contentValues, "topic_url=?",
						new String[] { urlAndUserId });
			}
			cursor.close();
		}
	}

	/**
	 * 获取帖子id
	 * 
	 * @param topicUrl
	 * @return topicId
	 */
	public String getTopicId(String topicUrl) {
		if (topicUrl != null && !"".equals(topicUrl)) {
			String id = "";
			Pattern idPattern = Pattern.compile("\\d+");
			Matcher idMatcher = idPattern.matcher(topicUrl);
			while (idMatcher.find()) {
				id = idMatcher.group(0);
			}
			return id;
		}
		return null;
	}

	/**
	 * 更新数据
	 */
	public void updateData() {
		// Each call starts a new thread running the shared updateThread; its result comes back
		// through handler.
		Thread update = new Thread(updateThread);
		update.start();
	}

	/**
	 * 上翻页
	 */
	public void pageUp() {
		// The counter text is set before the decrement, so it shows the old zero-based index,
		// which is the new one-based page number. From index 2 of 5 it shows "2/5", moves to index
		// 1 and loads pageNo=2.
		if (totalPage != null && allowGetPage && pageIndex >= 1) {
			bbsTopicPageNumText.setText(pageIndex + "" + "/" + totalPage);
			pageEndImage.setImageResource(R.drawable.app_page_last);
			pageIndex--;
			// Page 1 is shown from the cached HTML with a null base URL instead of fetching it
			// again.
			if (pageIndex == 0) {
				pageFirstImage
						.setImageResource(R.drawable.app_page_top_button_disable);
				topicWebView.loadDataWithBaseURL(null, bbsTopicBrowserStr,
						mimeType, encoding, null);
			} else {
				String currentUrl = topicContentUrl + "pageNo=" + (pageIndex + 1);
				topicWebView.loadUrl(currentUrl);
			}
		}
	}

	/**
	 * 下翻页
	 */
	public void pageDown() {
		// Allowed only while not on the last page. With pageTotal 3 and index 1, the index becomes
		// 2, the text reads "3/3", the last-page button is disabled and pageNo=3 is loaded.
		if (totalPage != null && allowGetPage && pageIndex <= pageTotal - 2) {
			pageIndex++;
			bbsTopicPageNumText.setText(pageIndex + 1 + "" + "/" + pageTotal);
			pageFirstImage.setImageResource(R.drawable.app_page_top_button);

			if (pageIndex == pageTotal - 1)
				pageEndImage
						.setImageResource(R.drawable.app_page_last_disable);
			String currentUrl = topicContentUrl + "pageNo=" + (pageIndex + 1);
			topicWebView.loadUrl(currentUrl);
		}
	}

	/**
	 * 顶端页
	 */
	public void pageFirst() {
		if (totalPage != null && allowGetPage && pageIndex > 0) {
			invokePageFirst();
		}
	}

	/**
	 * 顶端页实现
	 */
	public void invokePageFirst() {
		// Resets to page 1 and renders the cached first-page HTML; the handler calls it after
		// every normal download.
		pageIndex = 0;
		pageFirstImage
				.setImageResource(R.drawable.app_page_top_button_disable);
		pageEndImage.setImageResource(R.drawable.app_page_last);
		bbsTopicPageNumText.setText((pageIndex + 1) + "" + "/" + pageTotal);
		topicWebView.loadDataWithBaseURL(null, bbsTopicBrowserStr, mimeType,
				encoding, null);
	}

	/**
	 * 底端页
	 */
	public void pageEnd() {
		if (totalPage != null && allowGetPage && pageIndex <= pageTotal - 2) {
			invokePageEnd();
		}
	}

	/**
	 * 底端页实现
	 */
	public void invokePageEnd() {
		// Jumps to pageNo=pageTotal. With a pageCount of 0 from the metadata, the index becomes -1
		// and pageNo=0 is requested.
		pageIndex = pageTotal - 1;// 将当前页码置最后一页
		bbsTopicPageNumText.setText((pageIndex + 1) + "" + "/" + pageTotal);
		pageFirstImage.setImageResource(R.drawable.app_page_top_button);
		pageEndImage.setImageResource(R.drawable.app_page_last_disable);
		String currentUrl = topicContentUrl + "pageNo=" + (pageIndex + 1);
		topicWebView.loadUrl(currentUrl);
	}

	/**
	 * 回复帖子
	 */
	public void replyTopic() {
		// All three values must be present; with an "id" start, title and urlAndUserId exist only
		// after a successful download. The result returns to onActivityResult.
		if (bbsTopicId != null && title != null && urlAndUserId != null) {
			Intent intent = new Intent();
			intent.setClass(BbsTopicBrowserActivity.this,
					BbsTopicNewActivity.class);
			Bundle b = new Bundle();
			b.putString("id", bbsTopicId);
			b.putString("title", title);
			b.putString("url", urlAndUserId);
			b.putString("flag", "replyTopic");
			intent.putExtras(b);
			startActivityForResult(intent, 0);
		}
	}

	/**
	 * 处理更多帖子
	 */
	public void dealMore() {
		// The favorite state is read from the database each time the menu opens, so the dialog
		// matches the table. Only the item array differs between the four cases; items 0 to 3
		// always mean refresh, share, toggle favorite and toggle author-only.
		isFavorite = isFavorite();// 判断帖子是否是收藏
		if (isFavorite) {
			int select_item;
			if (isLandlord)
				select_item = R.array.select_dialog_item8;
			else
				select_item = R.array.select_dialog_item4;

			new AlertDialog.Builder(BbsTopicBrowserActivity.this)
					.setTitle("请选择操作")
					.setItems(select_item,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0: {
										refreshTopic(false);// 刷新帖子
										break;
									}
									case 1: {// 分享
										shareTopic();
										break;
									}
									case 2: {
										if (isFavorite) {// 取消收藏
											cancelFavorite();
										} else {// 收藏帖子
											addFavorite();
										}
										break;
									}
									case 3: {// 只看楼主
										// The field is flipped before the call; the URL is rebuilt
										// only if userId is a positive number.
										if (isLandlord) {
											isLandlord = false;
										} else {
											isLandlord = true;
										}

										viewTopicByIsLandlord(isLandlord, false);
										break;
									}
									default:
										break;
									}

								}
							}).create().show();
		} else {
			int select_item;
			if (isLandlord)
				select_item = R.array.select_dialog_item7;
			else
				select_item = R.array.select_dialog_item3;

			new AlertDialog.Builder(BbsTopicBrowserActivity.this)
					.setTitle("请选择操作")
					.setItems(select_item,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0: {// 刷新帖子
										refreshTopic(false);
										break;
									}
									case 1: {// 分享
										shareTopic();
										break;
									}
									case 2: {

										if (isFavorite) {// 取消收藏
											cancelFavorite();
										} else {// 收藏帖子
											addFavorite();
										}
										break;
									}
									case 3: {
										if (isLandlord) {
											isLandlord = false;
										} else {
											isLandlord = true;
										}

										viewTopicByIsLandlord(isLandlord, false);// 只看楼主
										break;
									}
									default:
										break;
									}

								}
							}).create().show();
		}
	}

	/**
	 * 处理是否只看楼主
	 * 
	 * @param isReply
	 *            是否回复
	 */
	public void viewTopicByIsLandlord(boolean isLandlord, boolean isReply) {
		// Integer.parseInt throws NumberFormatException if userId is not numeric. A user id of 0,
		// the metadata default, leaves the URL and page unchanged.
		if (userId != null && userId.length() > 0 && Integer.parseInt(userId) > 0) {
			assemblyUrl(isLandlord);// 拼装url
			refreshTopic(isReply);// 刷新帖子
		}
	}

	/**
	 * 拼装url
	 */
	public void assemblyUrl(boolean isLandlord) {
		// Adding turns "…/345?" into "…/345?authorId=456&", so a later pageNo gives
		// "…/345?authorId=456&pageNo=2". Removing strips every authorId part with the regex.
		if (isLandlord) {
			topicContentUrl = topicContentUrl + "authorId=" + userId + "&";
		} else {
			topicContentUrl = topicContentUrl
					.replaceAll("authorId=\\d+&", "");
		}
	}

	/**
	 * 刷新帖子
	 * 
	 * @param isReply
	 *            是否回复
	 */
	public void refreshTopic(boolean isReply) {
		// Needs a title, so a topic opened by id cannot be refreshed until a download has filled
		// it in.
		if (topicContentUrl != null && !"".equals(topicContentUrl)
				&& title != null) {
			this.isReply = isReply;
			Thread update = new Thread(updateThread);
			update.start();
		}
	}

	/**
	 * 根据页面索引设置第一页图片
	 */
	public void setFirstPageImageByPageIndex() {
		// Enables the first-page button unless page 1 is showing.
		if (pageIndex == 0) {
			pageFirstImage
					.setImageResource(R.drawable.app_page_top_button_disable);
		} else {
			pageFirstImage.setImageResource(R.drawable.app_page_top_button);
		}
	}

	/**
	 * 判断是否是收藏
	 * 
	 * @return true OR false
	 */
	public boolean isFavorite() {
		// A topic counts as a favorite when any favorites_data row has url equal to the topic key.
		if (urlAndUserId != null && !"".equals(urlAndUserId)
				&& topicUrl != null && !"".equals(topicUrl)) {
			SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
			Cursor cursor = db.query("favorites_data", new String[] { "id",
					"url", "title", "type" }, "url=?1",
					new String[] { urlAndUserId }, null, null, null);
			if (cursor.moveToNext() && cursor.getCount() > 0) {
				cursor.close();
				return true;
			}
			cursor.close();
		}
		return false;
	}

	/**
	 * 添加收藏
	 */
	public void addFavorite() {
		// title.trim() needs a non-null title, which the menu path gets from the extras or the
		// metadata. Each call inserts a new row with type 1.
		if (urlAndUserId != null && !"".equals(urlAndUserId)
				&& topicUrl != null && !"".equals(topicUrl)) {
			synchronized (Env.dbHelper) {
				SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
				ContentValues contentValues = new ContentValues();
				contentValues.put("url", urlAndUserId);
				contentValues.put("title", title.trim());
				contentValues.put("type", 1);
				db.insert("favorites_data", null, contentValues);
				displayToastMessage("帖子已添加到收藏夹！");
			}
		}
	}

	/**
	 * 取消收藏
	 */
	public void cancelFavorite() {
		// Deletes every favorites row for this topic key, so duplicates from repeated adds are
		// removed together.
		if (urlAndUserId != null && !"".equals(urlAndUserId)
				&& topicUrl != null && !"".equals(topicUrl)) {
			synchronized (Env.dbHelper) {
				SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
				db.delete("favorites_data", "url=?",
						new String[] { urlAndUserId });
				displayToastMessage("帖子已从收藏夹删除！");
			}
		}
	}

	/**
	 * 分享
	 */
	public void shareTopic() {
		// Sharing needs a network connection and a finished download, since the downloaded content
		// shows that title and topicUrl are set.
		if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
			Toast.makeText(BbsTopicBrowserActivity.this, "未找到网络连接！",
					Toast.LENGTH_SHORT).show();
		} else if (bbsTopicBrowserStr == null || "".equals(bbsTopicBrowserStr)) {
			Toast.makeText(BbsTopicBrowserActivity.this, "正在加载中,请稍后再试.",
					Toast.LENGTH_SHORT).show();
		} else {
			showWeibo();
		}
	}

	/**
	 * 分享帖子
	 */
	public void showWeibo() {
		if (title != null && title.trim().length() > 0 && topicUrl != null
				&& topicUrl.trim().length() > 0) {
			Intent intent = new Intent(BbsTopicBrowserActivity.this,
					WeiboLoginActivity.class);
			// Posts the title in 《》 brackets, then the web URL and a fixed app string, as
			// network-type content.
			intent.putExtra("weiboContent", "《" + title + "》" + topicUrl + " "
					+ getString(R.string.fentara_topic));
			intent.putExtra("weiboFileType", "network");
			startActivity(intent);
		}
	}

	/**
	 * 显示提示信息
	 * 
	 * @param alertMessage
	 *            提示语句
	 */
	public void displayToastMessage(String alertMessage) {
		Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT);
		toast.show();
	}

	{
		// The instance initializer runs during construction, before onCreate, so handler and
		// updateThread exist before updateView starts a download. The Handler is tied to the
		// Looper of the thread that builds the activity, and handleMessage runs there.
		pageIndex = 0;

		updateThread = new Runnable() {
			@Override
			public void run() {
				// Stays -1 unless a 200 response is fully read and parsed; any other status or any
				// exception reports failure.
				int status = -1;
				StringBuffer textBuff = new StringBuffer();
				request = new HttpGet(topicContentUrl);
				request.addHeader("User-Agent", Env.client + " "
						+ Env.versionName);
				request.addHeader("Accept-Encoding", "gzip, deflate");
				// A logged-in "common" account sends its session id as a cookie, so the server can
				// answer as that user.
				if (AccoutUtils.isLogin("common")) {
					Account account = AccoutUtils.getAccout("common");
					String sessionId = account.getSessionId();
					if (sessionId != null && !"".equals(sessionId))
						request.addHeader("Cookie", "common_session_id="
								+ sessionId);
				}
				// 设置超时参数
				params = new BasicHttpParams();
				// Set the timeout in milliseconds until a connection is
				// established.
				int timeoutConnection = 10000;
				HttpConnectionParams.setConnectionTimeout(params,
						timeoutConnection);

				// Set the default socket timeout (SO_TIMEOUT) in milliseconds
				// which is the timeout for waiting for data.
				int timeoutSocket = 20000;
				HttpConnectionParams.setSoTimeout(params, timeoutSocket);
				httpClient = new DefaultHttpClient(params);
				try {
					InputStream is = null;
					response = httpClient.execute(request);
					if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
						Log.e(TAG, "response topic information succeed");

						is = response.getEntity().getContent();

						Header ceheader = response
								.getFirstHeader("Content-Encoding");

						// Gzip bodies are unwrapped here; without it the reader would get
						// compressed bytes. The InputStreamReader uses the platform default
						// charset.
						if (ceheader != null
								&& ceheader.getValue().equalsIgnoreCase("gzip")) {
							is = new GZIPInputStream(is);
						}

						BufferedReader bufferReader = new BufferedReader(
								new InputStreamReader(is), 1024);
						String lineStr;

						while ((lineStr = bufferReader.readLine()) != null) {
							// Lines are joined with "\r\n" because readLine strips the line
							// endings.
							textBuff.append(lineStr + "\r\n");
						}

						bbsTopicBrowserStr = textBuff.toString();
						MetadataUtils.Metadata metadata = MetadataUtils
								.praseHtml(bbsTopicBrowserStr);
						// A missing pageCount gives 0, and pageDown and pageEnd then stay
						// disabled.
						pageTotal = metadata.getInt("pageCount", 0);

						totalPage = Integer.toString(pageTotal);

						// Only a topic opened by "id" lacks a topic key; it is built here in the
						// same "url/userId" form that filterUrl splits, so favorites, history and
						// replies work afterwards.
						if (urlAndUserId == null) {
							title = metadata.getString("title", title);
							topicUrl = metadata.getString("webUrl", topicUrl);
							userId = Integer
									.toString(metadata.getInt("userId", 0));
							urlAndUserId = topicUrl + "/" + userId;
						}

						status = 1;

						addRecentView();// 添加最近浏览
					}
					if (is != null)
						is.close();
				} catch (Exception e) {
					Log.e(TAG, "get topic information fail ");
					e.printStackTrace();
				} finally {
					// Sent from finally, so the UI always gets a result, even after an exception;
					// message.obj holds the boxed status.
					Message message = new Message();
					message.what = 1;
					message.obj = status;
					handler.sendMessage(message);
				}
			}
		};

		handler = new Handler() {
			@Override
			public void handleMessage(final Message message) {

				switch (message.what) {
				// Sent by clearProgressBar to hide the spinner.
				case 0: {
					topicLoadingProgressBar.setVisibility(View.INVISIBLE);
					break;
				}
				case 1: {
					switch ((Integer) message.obj) {
					// On failure the WebView is hidden and the failure message shown.
					case -1:
						topicLoadingProgressBar.setVisibility(View.INVISIBLE);
						topicWebView.setVisibility(View.INVISIBLE);
						defaultMessage.setVisibility(View.VISIBLE);
						break;
					case 1:
						topicWebView.setVisibility(View.VISIBLE);// 上次加载失败后重新显示
						defaultMessage.setVisibility(View.GONE);
						// After a reply, the topic opens on its last page, where a new post would
						// be; otherwise it opens on page 1.
						if (!isReply) {
							BbsTopicBrowserActivity.this.invokePageFirst();
						} else {
							BbsTopicBrowserActivity.this.invokePageEnd();
						}
						allowGetPage = true;
						break;
					}
					break;
				}
				default:
					super.handleMessage(message);
					break;
				}
			}
		};
	}

	public void clearProgressBar() {
		// Posts to the handler's thread, which then sends a what=0 message, so the spinner is
		// hidden on that thread whichever thread calls this.
		handler.post(new Runnable() {
			@Override
			public void run() {
				Message message = new Message();
				message.what = 0;
				handler.sendMessage(message);
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any request code is accepted. After a reply succeeds, the author-only filter is turned
		// off and the topic reloads with isReply true, so the last page is shown.
		if (resultCode == RESULT_OK) {
			if (bbsTopicId != null && title != null && urlAndUserId != null) {
				isLandlord = false;
				viewTopicByIsLandlord(isLandlord, true);
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Clears the WebView cache, including files on disk, whenever the screen is paused.
		topicWebView.clearCache(true);
	}
}
