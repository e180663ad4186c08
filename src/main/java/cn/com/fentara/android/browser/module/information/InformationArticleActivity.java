/*
 * Displays one article in a WebView, reading it either from an unpacked offline directory or from
 * a cached HTTP download, and lets the reader page through it, toggle full screen, favorite it,
 * open or write comments and share it. updateView reads the intent extras, wires the views and
 * starts updateThread, which fills shared fields (articleStr, totalPage, pageName, topicUrl and
 * others) and posts message 0 so the handler stores articleModel and loads the first page. A
 * follow-up comments fetch then posts message 1 to draw the comment count badge. The worker
 * threads hand their results to the handler by what code instead of touching views. pageIndex is
 * zero-based and shared by the paging methods, the JavaScript link actions and the async page
 * loader, while readIndex records the one-based pages viewed for the event written in
 * onBackPressed.
 */
package cn.com.fentara.android.browser.module.information;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.ArticleModel;
import cn.com.fentara.android.browser.model.CommentInfor;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.browser.utils.CountUtils;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.MetadataUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;
import cn.com.fentara.android.common.utils.URIUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationArticleActivity extends BaseActivity {
    private static final String TAG = InformationArticleActivity.class.getSimpleName();
    /**
     * Base address of the article interface; updateView appends "/" and the article id to build
     * articleUrl, so id 123 gives this value plus "/123".
     */
    private static String ACCESS_ARTICLE_INT = Config.getInterface("intf-mrobot-article");

    /**
     * Static, so it outlives each activity: maps the key adId + channelId + "." to the millisecond
     * time the bottom float ad was last shown, which showBottomFloatAd uses to show an ad at most
     * once per its interval across article screens.
     */
    private static final Map<String, Long> AD_SHOW_TIME = new HashMap<String, Long>();

    private ArticleModel articleModel;
    private String articleStr;
    private String articleUrl;
    private String articleOrgUrl;
    private String articleTitle;

    private String topicUrl;// get comments number
    /**
     * Filled by parseArticleMetadata, or offline first by the length of meta.json's html array;
     * copied into ArticleModel.pageTotal and later parsed back to an int by pageDown.
     */
    private String totalPage;// page count
    private String cmtSettingStr;// publish page setting

    private HttpResponse response;
    private HttpClient httpClient;
    private HttpGet request;
    private HttpParams params;

    private WebView articleWebView;

    private ProgressBar articleLoadingProgressBar;
    private TextView articlePageNumText;
    private FrameLayout commentsFrameLayout;
    private TextView commentsTotal;
    private FrameLayout topLayout;
    private RelativeLayout bottomLayout;
    private Animation topIn;
    private Animation bottomIn;
    private FrameLayout centerLayout;
    private final String mimeType = "text/html";
    private final String encoding = "utf-8";
    /**
     * Starts from Config.commentInfor; when that is null, getCommentSettingThread loads the
     * settings and handler case 5 publishes them back to Config.commentInfor for later screens.
     */
    private CommentInfor commentInfor;
    private TextView defaultMessage;
    private String commentsStr;
    private ImageView commentsCircleImg;

    /**
     * Zero-based; the page label shows pageIndex + 1, offline it indexes pageName, and online
     * pages above 0 are fetched with pageNo = pageIndex + 1.
     */
    private int pageIndex = 0;// current page
    private String articleId;

    /**
     * Set false by onPageStarted and true by onPageFinished, so it tells whether the WebView is
     * between a page start and its finish.
     */
    private boolean allowGetPage;

    private ImageView favoritesImage;
    private ImageView backImageView;
    private ImageView pageUpImage;
    private ImageView pageDownImage;
    /**
     * Flipped only by fullScreen; false means the top and bottom bars are visible.
     */
    private boolean isFullScreen = false;
    /**
     * One-based page numbers in viewing order, comma separated, e.g. "1,2,3,2" after reading pages
     * 1 to 3 and paging back once; onBackPressed wraps it in brackets as a JSON array.
     */
    private StringBuffer readIndex = new StringBuffer("");

    // offline
    private boolean offLine;
    private String articleRootDir;
    /**
     * Page file names from meta.json's html array, in page order, so pageName[pageIndex] is the
     * current page; filled only in offline mode.
     */
    private String[] pageName;

    /**
     * True once comment info was obtained (fresh or from stale cache); when false, tapping a
     * zero-comment badge shows a network failure toast instead of opening the comment writer.
     */
    private boolean isJumpCommentsActivity;
    /**
     * Counter id passed in the intent as a string; null or "0" turns off the per-page counting in
     * incArticleCount.
     */
    private String channelAdvert;
    private String channelId;

    /**
     * Link of the title ad embedded by embedAd; shouldOverrideUrlLoading compares each tapped link
     * with it to count ad clicks.
     */
    private String adUrl;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout must exist before updateView looks up its views.
        setContentView(R.layout.information_article_activity);

        updateView();

        // Called after updateView because its worker thread reads channelId, which updateView sets
        // from the intent.
        showBottomFloatAd();

        findViewById(R.id.infomation_acticle_bottom_share).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        // Asks the page script for its first picture; the script answers through
                        // the "webview" bridge as jsReturn("token", picture), which leads to
                        // shareWeibo with that value.
                        articleWebView.loadUrl("javascript:window.webview.jsReturn('token', firstPic())");
                    }
                });
    }

    @Override
    protected void onResume() {
        super.onResume();
        
        // articleModel is null until handler case 0 runs, so the first resume skips this; later
        // resumes, such as returning from the comment screens, refetch the comment count.
        if(articleModel != null) {
            updateCommentsInfor(articleModel);
        }
    }

    /**
     * Wires every view and listener, reads the article id and channel extras, decides offline mode
     * and, when an id is present, starts the background article load.
     */
    public void updateView() {
        commentInfor = Config.commentInfor;
        favoritesImage = (ImageView) findViewById(R.id.information_article_favorite_image);
        backImageView = (ImageView) findViewById(R.id.information_article_back_image);
        defaultMessage = (TextView) findViewById(R.id.information_article_default_message);

        // Expects the extras "id", "channelAdvert" and "channelId"; the id decides both offline
        // mode and the article URL.
        Bundle bundle = this.getIntent().getExtras();
        articleId = bundle.getString("id");
        channelAdvert = bundle.getString("channelAdvert");
        channelId = bundle.getString("channelId");
        // Offline mode is decided once here, by whether the unpacked folder for this id exists;
        // the call also sets articleRootDir.
        offLine = isOffLine(articleId);
        // click favoritesImage set image status
        initFavoriteImageStatus(articleId);

        articlePageNumText = (TextView) findViewById(R.id.information_article_current_page_num);// article page number
        articleLoadingProgressBar = (ProgressBar) findViewById(R.id.article_loading_progress);

        topLayout = (FrameLayout) findViewById(R.id.information_article_top);
        centerLayout = (FrameLayout) findViewById(R.id.information_article_center_layout);
        bottomLayout = (RelativeLayout) findViewById(R.id.information_article_bottom);

        articleWebView = (WebView) findViewById(R.id.information_article_webview);

        articleWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

        WebSettings webSettings = articleWebView.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setJavaScriptEnabled(true);
        // Registered under the name "webview", so page script reaches WebViewJavaScriptInterface
        // as window.webview.
        articleWebView.addJavascriptInterface(new WebViewJavaScriptInterface(), "webview");

        // Returning true means this code handled the link; returning false lets the WebView load
        // it itself.
        articleWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = true;
                try {
                    // The title ad click is counted before routing, so the link is still handled
                    // below like any other.
                    if (url.trim().equals(adUrl)) {
                        String adId = Config.getAdId("ad-article-title");
                        AdUtils.AdInfo adInfo = AdUtils.getCachedAdInfo(channelId, adId);
                        if (adInfo != null && adInfo.getClickCounter() != null
                                && adInfo.getClickCounter().trim().length() > 0) {
                            AdUtils.incCounterAsyn(adInfo.getClickCounter());
                        }
                    }

                    // Order of checks: URIUtils-recognised links first, then tel:, then the
                    // pcaction: app actions, then same-host inner links, and anything else goes to
                    // another app.
                    if (URIUtils.hasURI(url)) {
                        URIUtils.gotoURI(url, InformationArticleActivity.this);
                    } else if (url.startsWith("tel:")) {
                        articleWebView.clearFocus();
                        // Returning false for tel: links leaves them to the WebView's own
                        // handling.
                        returnValue = false;
                    } else if (url.startsWith("pcaction:")) {// fullscreen or page jump
                        // checkUrl returns -1 for the fullscreen action or a one-based page
                        // number, so a link ending in webview_pageTo/3 sets pageIndex to 2.
                        int flag = checkUrl(url);
                        if (flag == -1) {
                            fullScreen();
                        } else {
                            pageIndex = flag - 1;
                            jumpPageByIndex();
                        }

                    } else if (url.toLowerCase().indexOf("brower=inner") > -1
                            && Uri.parse(articleUrl).getHost().equals(Uri.parse(url).getHost())) {// only the site's own pages get the webview interface
                        // Reached only when the link contains brower=inner (any case) and its host
                        // equals the host of articleUrl; such pages stay in this WebView.
                        articleWebView.loadUrl(url);
                        articleWebView.clearFocus();
                    } else {
                        // Every other link is handed to the system as an ACTION_VIEW intent.
                        Uri uri = Uri.parse(url);
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }

                } catch (Exception e) {
                    // Any failure while routing, such as a bad URI or no matching app, falls back
                    // to letting the WebView load the link.
                    returnValue = false;
                    e.printStackTrace();
                }

                return returnValue;

            }

            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
                allowGetPage = false;
                // Shown for every load, including the loadDataWithBaseURL calls made for paging.
                articleLoadingProgressBar.setVisibility(View.VISIBLE);

            }

            @Override
            public void onPageFinished(WebView webView, String url) {
                super.onPageFinished(webView, url);
                allowGetPage = true;
                articleLoadingProgressBar.setVisibility(View.INVISIBLE);

                // set environment version 2.2
                articleWebView.loadUrl("javascript:APP.setEnv({'version':'2.2'})");
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // Same error view as handler case 2 and status -1 of case 8: the page is hidden
                // and the default message shown.
                articleLoadingProgressBar.setVisibility(View.INVISIBLE);
                articleWebView.setVisibility(View.INVISIBLE);
                defaultMessage.setVisibility(View.VISIBLE);

            }

        });

        // pageUp and pageDown both return without effect until handler case 0 has set articleModel
        // and its page total.
        pageUpImage = (ImageView) findViewById(R.id.information_article_pageup_img);
        pageUpImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageUp();

            }
        });

        pageDownImage = (ImageView) findViewById(R.id.information_article_pagedown_img);
        pageDownImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pageDown();

            }
        });

        // addOrCancelFavorites does nothing until the article is loaded, because it needs
        // articleOrgUrl and articleModel.
        favoritesImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addOrCancelFavorites(articleId);
            }
        });

        commentsFrameLayout = (FrameLayout) findViewById(R.id.information_article_comments_layout);
        commentsFrameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                jumpCommentsActivity();
            }
        });

        backImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Without an id nothing is loaded and the screen keeps its empty state; articleUrl is
        // built even in offline mode because it is stored in the ArticleModel and checked by
        // jumpCommentsActivity.
        if (articleId != null && !"".equals(articleId)) {
            articleUrl = new StringBuilder(ACCESS_ARTICLE_INT).append("/").append(articleId)
                    .toString();
            Log.v(TAG, "Article URL = " + articleUrl);
            Thread update = new Thread(updateThread);
            update.start();
            // Page 1 is recorded as soon as loading starts, before it is shown.
            readIndex.append(1);
        }
    }

    /**
     * Fires the channel's counter asynchronously each time a page is shown: from handler case 0,
     * invokeJumpPage and pageDown.
     */
    public void incArticleCount() {
        if (channelAdvert != null && !channelAdvert.equals("0")) {
            CountUtils.incCounterAsyn(Integer.parseInt(channelAdvert));
        }
    }

    public int checkUrl(String url) {
        int flag = 0;
        Pattern p = Pattern.compile("webview_.*/");
        Matcher m = p.matcher(url);

        String action = "";
        while (m.find()) {
            action = m.group(0);
        }

        action = action.substring(0, action.length() - 1);

        if ("webview_fullscreen".equals(action)) {// fullscreen
            flag = -1;
        } else if ("webview_pageTo".equals(action)) { // the page Jump
            String pageNo = url.substring(url.lastIndexOf("/") + 1);
            if (pageNo != null)
                flag = Integer.parseInt(pageNo);
        }

        return flag;
    }

    /**
     * Besides answering, it sets articleRootDir whenever the id is non-empty, even if the folder
     * does not exist.
     */
    public boolean isOffLine(String id) {
        if (id != null && !"".equals(id)) {
            articleRootDir = Env.offlineUnZip + "/" + id;
            File articleDir = new File(articleRootDir);
            if (articleDir.exists()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Toggles full screen: entering hides both bars and sets the window flag; leaving clears the
     * flag, shows the bars and plays their slide-in animations.
     */
    public void fullScreen() {
        topIn = AnimationUtils.loadAnimation(this, R.anim.slide_top_in);
        bottomIn = AnimationUtils.loadAnimation(this, R.anim.slide_bottom_in);
        if (!isFullScreen) {
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            topLayout.setVisibility(View.GONE);
            bottomLayout.setVisibility(View.GONE);

            isFullScreen = true;
        } else {
            this.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

            bottomLayout.setVisibility(View.VISIBLE);
            topLayout.setVisibility(View.VISIBLE);
            topLayout.setAnimation(topIn);
            bottomLayout.startAnimation(bottomIn);
            isFullScreen = false;
        }
    }

    /**
     * Decides on a worker thread whether to show the bottom float ad, copies its fields into the
     * ad info fields at the end of the class and posts message 7 so the handler shows it on the UI
     * thread. getInteval is multiplied by 1000, so with an interval of 60 a second article opened
     * 30 seconds after the last show gets no ad, while one opened 60 seconds after does.
     */
    public void showBottomFloatAd() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (channelId != null) {
                    String adId = Config.getAdId("ad-article-bottom");
                    AdUtils.AdInfo adInfo = AdUtils.getCachedAdInfo(channelId, adId);
                    
                    long lastShown;
                    // No entry means the ad was never shown in this process; -1 then passes the
                    // lastShown <= 0 test.
                    if(AD_SHOW_TIME.get(adId + channelId + ".") == null) {
                        lastShown = -1;
                    } else {
                        lastShown = AD_SHOW_TIME.get(adId + channelId + ".");
                    }
                    if (adInfo != null && (lastShown <= 0 || ((System.currentTimeMillis() - lastShown) >= (adInfo.getInteval() * 1000)))) {
                        media = adInfo.getContent();
                        click = adInfo.getUrl();
                        time = adInfo.getAge();
                        delay = adInfo.getDelay();
                        viewCounter = adInfo.getViewCounter();
                        clickCounter = adInfo.getClickCounter();
                        Message m = handler.obtainMessage();
                        m.what = 7;
                        handler.sendMessage(m);
                        // The time is stored after posting, so the next article measures its
                        // interval from this show.
                        AD_SHOW_TIME.put(adId + channelId + ".", System.currentTimeMillis());
                    }
                }
            }

        }).start();
    }

    /**
     * The label is set before the decrement, and the old zero-based index equals the new one-based
     * page number: at pageIndex 3 the label becomes "3/N", and pageIndex drops to 2.
     */
    public void pageUp() {
        if (articleModel != null && articleModel.getPageTotal() != null) {
            if (pageIndex >= 1) {
                articlePageNumText.setText(new StringBuilder().append(pageIndex).append("/")
                        .append(articleModel.getPageTotal()).toString());
                pageIndex--;
                invokeJumpPage();
                readIndex.append(",").append((pageIndex + 1));
            }
        }

    }

    /**
     * Shows the page at pageIndex. Offline it reads pageName[pageIndex] on the calling thread with
     * the article folder as base URL, so relative resources resolve there; online, page 0 reuses
     * articleStr, which already carries the embedded ad, and other pages are fetched in the
     * background, e.g. pageIndex 2 requests articleUrl + "?pageNo=3".
     */
    public void invokeJumpPage() {
        File articleFile = null;
        String html = null;
        if (offLine) {
            articleFile = new File(new StringBuilder(articleRootDir).append("/")
                    .append(pageName[pageIndex]).toString());
            html = invokePage(articleFile);
            articleWebView.loadDataWithBaseURL("file://" + articleRootDir + "/", html, mimeType,
                    encoding, null);
        } else {
            if (pageIndex == 0) {
                articleWebView.loadDataWithBaseURL(null, articleStr, mimeType, encoding, null);
            } else {
                String currentUrl = new StringBuilder(articleUrl).append("?pageNo=")
                        .append(pageIndex + 1).toString();
                invokePageAsy(currentUrl);
            }
        }
        incArticleCount();
    }

    /**
     * Used for page jumps from pcaction: links; pageIndex must already be set and articleModel
     * loaded, since its page total is read for the label.
     */
    public void jumpPageByIndex() {
        articlePageNumText.setText(new StringBuilder().append(pageIndex + 1).append("/")
                .append(articleModel.getPageTotal()).toString());
        invokeJumpPage();
        readIndex.append(",").append((pageIndex + 1));
    }

    /**
     * this onPageDownClick
     */
    public void pageDown() {
        // for page down
        if (articleModel != null && articleModel.getPageTotal() != null) {
            String html = null;
            int pageTotal = Integer.parseInt(articleModel.getPageTotal());
            // if pageTotal is 8 and pageIndex allow to 6
            if (pageIndex <= pageTotal - 2) {
                pageIndex++;
                articlePageNumText.setText(new StringBuilder().append(pageIndex + 1).append("/")
                        .append(pageTotal).toString());

                // Unlike invokeJumpPage there is no page 0 case here, since after the increment
                // pageIndex is at least 1.
                if (offLine) {
                    // offline
                    File articleFile = new File(new StringBuilder(articleRootDir).append("/")
                            .append(pageName[pageIndex]).toString());
                    html = invokePage(articleFile);
                    articleWebView.loadDataWithBaseURL("file://" + articleRootDir + "/", html,
                            mimeType, encoding, null);
                } else {
                    String currentUrl = new StringBuilder(articleUrl).append("?pageNo=")
                            .append(pageIndex + 1).toString();
                    invokePageAsy(currentUrl);
                    
                }
                incArticleCount();
                readIndex.append(",").append((pageIndex + 1));
            }
        }
    }

    /**
     * Loads the first page and its metadata into the shared fields. Returns 1 on success, -1 when
     * the download gave no regular file, and -2 on a download error or a missing or bad meta.json;
     * updateThread turns 1 into message 0 and the others into message 8.
     */
    public int getArticleInfor() {
        int status = 0;

        if (!offLine) {
            // online
            try {
                File articleFile = HttpUtils.downloadWithCache(articleUrl,
                        2, 3600, false);
                if (articleFile != null && articleFile.exists() && articleFile.isFile()) {
                    articleStr = FileUtils.readTextFile(articleFile);
                    // Metadata is read from the page as downloaded, before embedAd rewrites the ad
                    // block.
                    parseArticleMetadata(articleStr);
                    articleStr = embedAd(articleStr);
                    status = 1;
                } else {
                    status = -1;
                }
            } catch (Exception e) {
                status = -2;
                Log.e(TAG, "online return articleInfor fail");
                e.printStackTrace();
            }
        } else {// offline
            // Offline, meta.json's "html" array lists the page files in order; only the first is
            // read here, for articleStr and its metadata.
            File metaJson = new File(new StringBuilder(articleRootDir).append("/meta.json")
                    .toString());
            File htmlFile;
            if (metaJson.exists()) {
                String metaJsonStr = HttpLoad.getJsonStrByFile(metaJson);
                try {
                    JSONObject metaResult = new JSONObject(metaJsonStr);
                    JSONArray pageArray = metaResult.getJSONArray("html");
                    int length = pageArray.length();
                    // This count is provisional: parseArticleMetadata on page 0 replaces totalPage
                    // with the page's own pageCount whenever the metadata is non-empty.
                    totalPage = String.valueOf(length);
                    pageName = new String[Integer.parseInt(totalPage)];
                    for (int i = 0; i < length; i++) {
                        // opt yields null for a missing entry; only a non-blank first entry is
                        // read.
                        pageName[i] = (String) pageArray.opt(i);
                        if (i == 0 && pageName[i] != null && pageName[i].trim().length() > 0) {
                            htmlFile = new File(new StringBuilder(articleRootDir).append("/")
                                    .append(pageName[i]).toString());

                            try {
                                articleStr = FileUtils.readTextFile(htmlFile);
                                parseArticleMetadata(articleStr);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    status = 1;
                } catch (JSONException e) {
                    status = -2;
                    Log.e(TAG, "prase article(" + articleId + ") meta.json error");
                    e.printStackTrace();
                }
            } else {
                status = -2;
                Log.e(TAG, "article(" + articleId + ") offLine dir don't include meta.json");
            }
        }

        return status;
    }

    /**
     * Leaves all four fields untouched when the page has no metadata; a missing pageCount becomes
     * "0", and topicUrl falls back to the article's url.
     */
    private void parseArticleMetadata(String html) {
        MetadataUtils.Metadata metadata = MetadataUtils.praseHtml(html);
        if (metadata != null && metadata.size() > 0) {
            totalPage = Integer.toString(metadata.getInt("pageCount", 0));
            articleTitle = metadata.getString("title", null);
            articleOrgUrl = metadata.getString("url", null);
            topicUrl = metadata.getString("topicUrl", articleOrgUrl);
        }
    }

    /**
     * Replaces the title ad block, hidden or visible, with a centered link to the cached ad, e.g.
     * "A<div class='ad_btxwz' style='display:none;'>x</div>B" becomes "A<center><a
     * href='U'>C</a></center>B"; 6 is the length of "</div>". adUrl is set whenever an ad is
     * cached, even if the page has no ad block. Any failure returns the input unchanged.
     */
    private String embedAd(String html) {
        String adHtml = html;

        try {
            String adId = Config.getAdId("ad-article-title");
            AdUtils.AdInfo adInfo = AdUtils.getCachedAdInfo(channelId, adId);

            if (adInfo != null) {
                adUrl = adInfo.getUrl();
                int adStart = html.indexOf("<div class='ad_btxwz' style='display:none;'>");
                if (adStart < 0) {
                    adStart = html.indexOf("<div class='ad_btxwz' style='display:block;'>");
                }

                if (adStart >= 0) {
                    adHtml = html.substring(0, adStart);
                    adHtml = adHtml + "<center><a href='" + adInfo.getUrl() + "'>"
                            + adInfo.getContent() + "</a></center>";

                    String temp = html.substring(adStart);
                    adHtml = adHtml + temp.substring(temp.indexOf("</div>") + 6);

                    // increase show count
                    if (adInfo.getViewCounter() != null && adInfo.getViewCounter().trim().length() > 0) {
                        AdUtils.incCounterAsyn(adInfo.getViewCounter());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return adHtml;
    }

    /**
     * Returns "" when the file is missing, not a regular file or unreadable, so the WebView then
     * shows an empty page.
     */
    private String invokePage(File file) {
        String html = "";
        if (file != null && file.exists() && file.isFile()) {
            try {
                html = FileUtils.readTextFile(file);
                html = embedAd(html);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return html;
    }

    /**
     * Network variant used by invokePageAsy on a worker thread; any failure yields "".
     */
    private String invokePage(String url) {
        String html = "";

        if (url != null && url.trim().length() > 0) {
            // the html content
            try {
                File pageFile = HttpUtils.downloadWithCache(url, 2, 3600,
                        false);
                html = FileUtils.readTextFile(pageFile);
                html = embedAd(html);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return html;
    }

    private void invokePageAsy(final String url) {// download off the UI thread, the handler shows the page
        // The index is captured when the request starts; handler case 9 drops the result if the
        // reader has paged elsewhere, e.g. a page 3 request (index 2) is ignored once pageIndex is
        // 3.
        final int index = pageIndex;
        new Thread() {
            public void run() {
                handler.sendMessage(handler.obtainMessage(9, index, 0, invokePage(url)));
            }
        }.start();
    }

    /**
     * Background article load: after getArticleInfor it builds the ArticleModel from the shared
     * fields, posts message 0 and then starts the comment count fetch. The handler processes
     * messages in order, so case 0 stores this same model in articleModel before case 1 reads its
     * total.
     */
    private Runnable updateThread = new Runnable() {

        @Override
        public void run() {

            int status = getArticleInfor();

            if (status == 1) {
                // for return a Message objet
                ArticleModel articleModelReturn = new ArticleModel();
                articleModelReturn.setOrgUrl(articleOrgUrl);
                articleModelReturn.setUrl(articleUrl);
                articleModelReturn.setId(articleId);
                articleModelReturn.setTopicUrl(topicUrl);
                articleModelReturn.setPageTotal(totalPage);
                articleModelReturn.setTitle(articleTitle);

                Message m1 = new Message();
                m1.what = 0;
                m1.obj = articleModelReturn;
                handler.sendMessage(m1);

                updateCommentsInfor(articleModelReturn);
            } else {
                Message message = new Message();
                message.what = 8;
                // Boxed to Integer here; handler case 8 unboxes it to pick the error display.
                message.obj = status;
                handler.sendMessage(message);
            }
        }

    };

    /**
     * Fetches the comment summary for topicUrl (the field, not the model's) on a worker thread,
     * falling back to an expired cached copy if the download throws. The results are written into
     * the given model, which is articleModel itself, before message 1 redraws the badge.
     */
    public void updateCommentsInfor(final ArticleModel article) {
        new Thread(new Runnable() {

            @Override
            public void run() {
                boolean articleCommentsConnectionError = false;
                File articleCommentsJsonFile = null;
                JSONObject commentsJsonObj = null;
                try {
                    articleCommentsJsonFile = HttpUtils.downloadWithCache(
                            new StringBuilder(Config.getInterface("intf-comment-info")).append("?url=").append(topicUrl).toString(), 
                            2, 3600,
                            true);
                } catch (Exception e) {
                    Log.e(TAG, "can't connection  article comment interfaces");
                    e.printStackTrace();
                    
                    try {
                        articleCommentsJsonFile = HttpUtils.getCacheIgnoreExpire(
                                new StringBuilder(Config.getInterface("intf-comment-info")).append("?url=").append(topicUrl).toString());
                        if (articleCommentsJsonFile == null) {
                            articleCommentsConnectionError = true;
                        }
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        articleCommentsConnectionError = true;
                    } catch (Exception e2) {
                        e2.printStackTrace();
                        articleCommentsConnectionError = true;
                    }
                }

                // With no data at all, the total is forced to "0" so the badge still shows and a
                // tap reports the network failure.
                if (articleCommentsConnectionError) {
                    isJumpCommentsActivity = false;
                    article.setTotal("0");
                    Message m2 = new Message();
                    m2.what = 1;
                    handler.sendMessage(m2);

                } else {
                    isJumpCommentsActivity = true;
                    commentsStr = HttpLoad.getJsonStrByFile(articleCommentsJsonFile);
                    boolean jsonError = false;
                    try {
                        commentsJsonObj = new JSONObject(commentsStr);
                        int length = commentsJsonObj.length();

                        // A reply with at most one key means there are no comments; otherwise id,
                        // total and url43g are copied, so the model's id becomes the comment
                        // service's id.
                        if (length > 1) {
                            article.setId(commentsJsonObj.getString("id"));
                            article.setTotal(commentsJsonObj.getString("total"));
                            article.setUrl43g(commentsJsonObj.getString("url43g"));
                        } else {
                            // there is no comments
                            article.setTotal("0");
                        }

                    } catch (JSONException e) {
                        Log.e(TAG, "prase article comments json error");
                        e.printStackTrace();
                        jsonError = true;
                    } catch (Exception e) {
                        Log.e(TAG, "prase article comments json error");
                        jsonError = true;
                        e.printStackTrace();
                    }

                    // On bad JSON only the parse-failure toast is shown and the badge is not
                    // redrawn.
                    if (jsonError) {
                        treatmentJsonException();
                    } else {
                        Message m2 = new Message();
                        m2.what = 1;
                        handler.sendMessage(m2);
                    }
                }

            }
        }).start();
    }

    /**
     * Posts message 3, the parse-failure toast; shared by the comments and comment-settings
     * threads.
     */
    public void treatmentJsonException() {
        Message m3 = new Message();
        m3.what = 3;
        handler.sendMessage(m3);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Sets the favorite icon from whether favorites_data has a row whose org_id equals this
     * article id.
     */
    public void initFavoriteImageStatus(String id) {

        if (id != null && !"".equals(id)) {

            SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
            Cursor cursor = db.query("favorites_data", new String[] {
                    "id", "org_id", "org_url", "url", "title", "type"
            }, "org_id=?1", new String[] {
                id
            }, null, null, null);

            if (cursor.moveToNext() && cursor.getCount() > 0) {
                favoritesImage.setImageResource(R.drawable.app_favorite_selected_button);
            } else {
                favoritesImage.setImageResource(R.drawable.app_favorite_unselected_button);
            }
            cursor.close();
        }

    }

    /**
     * Toggles the favorite: an existing row for this id is deleted, otherwise a row is inserted
     * with articleOrgUrl in both url columns, type 0 and the current time in milliseconds, and the
     * icon and toast follow. Does nothing until the article and its model are loaded.
     */
    public void addOrCancelFavorites(String id) {
        if (id != null && !"".equals(id) && articleOrgUrl != null && !"".equals(articleOrgUrl)
                && articleModel != null) {
            SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
            Cursor cursor = db.query("favorites_data", new String[] {
                    "id", "org_id", "org_url", "url", "title", "type"
            }, "org_id=?1", new String[] {
                id
            }, null, null, null);

            if (cursor.moveToNext() && cursor.getCount() > 0) {

                db.delete("favorites_data", "org_id=?", new String[] {
                    id
                });

                favoritesImage.setImageResource(R.drawable.app_favorite_unselected_button);
                displayToastMessage("文章已从收藏夹删除！");
            } else {
                ContentValues contentValues = new ContentValues();
                contentValues.put("org_url", articleOrgUrl);
                contentValues.put("url", articleOrgUrl);
                contentValues.put("org_id", id);
                contentValues.put("title", articleModel.getTitle());
                contentValues.put("type", 0);
                contentValues.put("time", System.currentTimeMillis());
                db.insert("favorites_data", null, contentValues);

                favoritesImage.setImageResource(R.drawable.app_favorite_selected_button);
                displayToastMessage("文章已添加到收藏夹！");
            }
            cursor.close();
        }
    }

    public void displayToastMessage(String alertMessage) {
        Toast toast = Toast.makeText(this, alertMessage, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * With a positive comment total, opens the comment list; with zero, opens the comment writer
     * if comment info was fetched, loading the comment settings first when none are cached. Does
     * nothing until the comment fetch has set a total.
     */
    public void jumpCommentsActivity() {
        if (articleUrl != null && !"".equals(articleUrl) && articleModel != null) {
            String commentsTotal = articleModel.getTotal();
            if (commentsTotal != null && !"".equals(commentsTotal)) {
                if (Integer.parseInt(commentsTotal) <= 0) {

                    if (!isJumpCommentsActivity) {
                        displayToastMessage(getResources().getString(R.string.hit_network_failure));
                    } else {
                        if (commentInfor == null) {
                            Thread update = new Thread(getCommentSettingThread);
                            update.start();
                        } else {
                            Intent intent = new Intent();
                            intent.setClass(this, InformationWriteArticleCommentsActivity.class);
                            commentInfor.setArticleModel(articleModel);
                            intent.putExtra("commentInfor", commentInfor);
                            startActivity(intent);// jump
                        }
                    }

                } else {
                    Intent intent = new Intent();
                    intent.setClass(this, InformationArticleCommentsActivity.class);
                    intent.putExtra("articleModel", articleModel);
                    startActivity(intent);// jump
                }
            }
        }
    }

    /**
     * Reached from the JavaScript bridge with the page's first picture; an empty value means the
     * page is not ready and only a toast is shown.
     */
    public void shareWeibo(String fileUrl) {
        if (!NetworkUtils.isNetworkAvailable(getApplicationContext())) {
            Toast.makeText(this, "未找到网络连接！", Toast.LENGTH_SHORT).show();
            return;
        } else {
            if (fileUrl == null || "".equals(fileUrl)) {
                Toast.makeText(this, "正在加载中,请稍后再试.", Toast.LENGTH_SHORT).show();
            } else {
                showWeibo(fileUrl);
            }

        }
    }

    public void showWeibo(String fileUrl) {
        Intent intent = new Intent(this, WeiboLoginActivity.class);
        intent.putExtra(
                "weiboContent",
                "《"
                        + articleModel.getTitle()
                                .replaceFirst("\\[[^\\[]+\\]", "")
                        + "》"
                        + articleModel.getOrgUrl() + " " + getString(R.string.fentara_topic));
        if (offLine) {
            if (!fileUrl.equals("null")) {
                intent.putExtra("weiboFilepath", Env.offlineUnZip + File.separator + articleId
                        + File.separator
                        + fileUrl.replace("http://", "") + ".cache");

            }
            intent.putExtra("weiboFileType", "local");
        } else {
            if (!fileUrl.equals("null")) {
                intent.putExtra("weiboFilepath", fileUrl);
            }
            intent.putExtra("weiboFileType", "network");
        }
        startActivity(intent);
    }

    @Override
    public void onBackPressed() {
        // Records the reading event on a worker thread while the screen closes at once; the row
        // holds a JSON fragment without outer braces, e.g.
        // "event":7,"version":"…","article":"<prefix><id>","createtime":"yyyy-MM-dd
        // HH:mm:ss","pages":[1,2,3].
        new Thread() {
            public void run() {
                SQLiteDatabase db = Env.dbHelper.getWritableDatabase();
                String articleIdPrefix = "";
                // Config.WEBSITE picks the article id prefix: 2 and 3 have their own, and any
                // other value uses the default.
                switch (Config.WEBSITE) {
                    case 2 :
                        articleIdPrefix = "pcauto-";
                        break;
                    case 3 :
                        articleIdPrefix = "syrerel-";
                        break;
                    default :
                        articleIdPrefix = "pconline-";
                        break;
                }

                SimpleDateFormat sdf = new SimpleDateFormat(
                        "yyyy-MM-dd HH:mm:ss");
                StringBuffer event = new StringBuffer("\"event\":")
                        .append(Integer
                                .toString(7))
                        .append(",\"version\":\"").append(Env.versionName)
                        .append("\",\"article\":\"").append(articleIdPrefix)
                        .append(articleId).append("\",\"createtime\":\"")
                        .append(sdf.format(new Date()))
                        .append("\",\"pages\":[").append(readIndex).append("]");
                ContentValues data = new ContentValues();
                data.put("event", event.toString());
                db.insert("user_activity_data", null, data);
                // The new row is inserted before the send call.
                CountUtils.sendUserActivityData();
            }
        }.start();

        super.onBackPressed();
    }

    /**
     * Exposed to page script as window.webview; only the "token" reply triggers sharing, with data
     * as the picture address.
     */
    class WebViewJavaScriptInterface {
        public void jsReturn(String token, String data) {
            if ("token".equals(token)) {
                shareWeibo(data);
            }
        }
    }

    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0 :
                    articleModel = (ArticleModel) msg.obj;
                    articlePageNumText.setText(new StringBuilder().append("1/")
                            .append(articleModel.getPageTotal()));
                    File articleFile = null;
                    String html = null;
                    if (offLine) {
                        articleFile = new File(new StringBuilder(articleRootDir).append("/")
                                .append(pageName[0]).toString());
                        html = invokePage(articleFile);
                        articleWebView.loadDataWithBaseURL("file://" + articleRootDir + "/", html,
                                mimeType, encoding, null);
                    } else {
                        articleWebView.loadDataWithBaseURL(null, articleStr, mimeType, encoding,
                                null);
                    }
                    incArticleCount();
                    break;
                case 1 :
                    // The badge image and offsets depend on the digit count of the total: 1 digit
                    // uses image 1 with 20 and 27 dip, 2 digits image 2 with 17 and 23, and 3 or
                    // more image 3 with 10 and 19; e.g. "45" takes the two-digit layout.
                    int commentsTotalLength = articleModel.getTotal().length();

                    commentsCircleImg = new ImageView(InformationArticleActivity.this);
                    commentsTotal = new TextView(InformationArticleActivity.this);

                    commentsTotal.setTextColor(Color.WHITE);
                    if (commentsTotalLength == 1) {
                        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        lp2.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 20), 0, 0,
                                0);
                        commentsCircleImg.setImageResource(R.drawable.information_article_comments_circle_img1);
                        commentsFrameLayout.addView(commentsCircleImg, lp2);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        lp.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 27), 0, 0,
                                0);

                        commentsFrameLayout.addView(commentsTotal, lp);
                    } else if (commentsTotalLength == 2) {
                        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        lp2.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 17), 0, 0,
                                0);
                        commentsCircleImg.setImageResource(R.drawable.information_article_comments_circle_img2);
                        commentsFrameLayout.addView(commentsCircleImg, lp2);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        commentsTotal.setTextColor(Color.WHITE);
                        lp.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 23), 0, 0,
                                0);
                        commentsFrameLayout.addView(commentsTotal, lp);
                    } else {
                        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        lp2.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 10), 0, 0,
                                0);
                        commentsCircleImg.setImageResource(R.drawable.information_article_comments_circle_img3);
                        commentsFrameLayout.addView(commentsCircleImg, lp2);

                        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                                Gravity.LEFT);
                        commentsTotal.setTextColor(Color.WHITE);
                        lp.setMargins(DisplayUtils.convertDIP2PX(InformationArticleActivity.this, 19), 0, 0,
                                0);
                        commentsFrameLayout.addView(commentsTotal, lp);

                    }

                    commentsTotal.setText(articleModel.getTotal());
                    break;
                case 2 :
                    articleLoadingProgressBar.setVisibility(View.INVISIBLE);
                    articleWebView.setVisibility(View.INVISIBLE);
                    defaultMessage.setVisibility(View.VISIBLE);
                    break;
                case 3 :
                    displayToastMessage(getString(R.string.hit_prase_json_failure));
                    break;
                case 5 :
                    // The writer opens only when getInForbidTime is "0"; the settings are also
                    // stored in Config.commentInfor so later screens skip the fetch.
                    if ("0".equals(commentInfor.getInForbidTime())) {
                        if (commentInfor != null) {
                            Intent intent = new Intent();
                            commentInfor.setArticleModel(articleModel);
                            Config.commentInfor = commentInfor;
                            intent.setClass(InformationArticleActivity.this,
                                    InformationWriteArticleCommentsActivity.class);
                            intent.putExtra("commentInfor", commentInfor);
                            startActivity(intent);
                        }
                    } else {
                        displayToastMessage("抱歉，该时间段不能发表评论！");
                    }
                    break;
                case 6:
                    displayToastMessage(getString(R.string.hit_network_failure));
                    break;
                case 7:
                    // delay and time arrive in seconds and are converted to milliseconds here.
                    AdUtils.showCornerAdvert(R.id.information_article_advert,
                            InformationArticleActivity.this, media, click, 1000 * delay, time * 1000,
                            viewCounter, clickCounter);
                    break;
                case 8:
                    // -1 (no file) shows the error view; -2 (download or meta.json error) shows
                    // only a network failure toast.
                    switch ((Integer) msg.obj) {
                        case -1:
                            articleLoadingProgressBar.setVisibility(View.INVISIBLE);
                            articleWebView.setVisibility(View.INVISIBLE);
                            defaultMessage.setVisibility(View.VISIBLE);
                            break;
                        case -2:
                            displayToastMessage(getString(R.string.hit_network_failure));
                            break;
                    }
                    break;
                case 9:
                    if (msg.arg1 == pageIndex) {// still the page asked for
                        articleWebView.loadDataWithBaseURL(null, (String) msg.obj, mimeType, encoding, null);
                    }
                    break;
            }
        }
    };

    /**
     * Loads the comment settings, falling back to an expired cached copy when the download throws;
     * posts 6 when no file is available, 5 when parsing yields settings and 3 when it does not.
     * Empty content posts nothing.
     */
    private Runnable getCommentSettingThread = new Runnable() {
        @Override
        public void run() {
            File jsonFile = null;
            boolean isError = false;
            try {
                jsonFile = HttpUtils.downloadWithCache(Config.getInterface("intf-comment-setting"), 1, 3600, true);
            } catch (Exception e) {
                Log.e(TAG, "load json error");
                e.printStackTrace();
                try {
                    jsonFile = HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-comment-setting"));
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
            
            if(isError) {
                Message m1 = new Message();
                m1.what = 6;
                handler.sendMessage(m1);
            } else {
                cmtSettingStr = HttpLoad.getJsonStrByFile(jsonFile);
                if (cmtSettingStr != null && !"".equals(cmtSettingStr)) {
                    try {
                        // A failed parse leaves commentInfor null, so a later tap runs this thread
                        // again.
                        commentInfor = HttpLoad.getCommentInfor(cmtSettingStr);
                    } catch (JSONException e) {
                        Log.e(TAG, "prase commentInfor json error");
                        commentInfor = null;
                        e.printStackTrace();
                    } catch (Exception e) {
                        Log.e(TAG, "prase commentInfor json error");
                        commentInfor = null;
                        e.printStackTrace();
                    }

                    if (commentInfor != null) {
                        Message m = new Message();
                        m.what = 5;
                        handler.sendMessage(m);
                    } else {
                          treatmentJsonException();
                    }
                }
            }
            
            
        }
    };

    // ad info
    private String media;
    /**
     * These ad fields are written by the showBottomFloatAd worker just before it posts message 7
     * and are read in handler case 7; time and delay hold seconds.
     */
    private String click;
    private long time;
    private long delay;
    private String viewCounter;
    private String clickCounter;
}
