/*
 * Shows image advertisements over an activity and reports their view and click counters. In the
 * full-screen path, showFullScreenAd reads cached ad metadata through getAdInfoCacheIgnoreExpire
 * and decodes the ad image into a full-size ImageView overlay, which is reused per activity
 * through AD_VIEWS. It then makes the overlay visible and starts an AdShowThread, which pings the
 * view counter, waits the ad's stay time and posts a stop message that AdHandler handles on the
 * main looper by hiding the overlay. In the corner path, showCornerAdvert wraps its arguments in
 * an InsertAdvertHandler, and initCornerAdvert downloads the image on a worker thread, sleeps
 * delayTime and sends message 0. The handler then counts a view and calls renderCornerAdvert,
 * which builds the bottom banner and schedules message 1 to hide it after showTime. getAdInfo
 * fetches metadata over HTTP, while getCachedAdInfo picks an ad from a cached keyed JSON document.
 */
package cn.com.fentara.android.browser.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.model.Cache;
import cn.com.fentara.android.common.utils.CacheUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告工具类
 */
public class AdUtils {

    /**
     * Log tag used by incCounterAsyn for its success and failure messages.
     */
    private static final String TAG = Env.logTagPrefix + AdUtils.class.getSimpleName();
    /**广告默认显示时长*/
    private static final int AD_STAY_DEFAULT = 3;

    /**
     * Value stored under the "action" key of the Bundle that AdShowThread sends; AdHandler hides
     * the overlay only when it sees this value, and a missing key reads as 0, which is ignored.
     */
    private static final int AD_SHOW_ACTION_STOP = 1;

    /**
     * Overlay views keyed by the activity's toString() value; soft references let the collector
     * reclaim an overlay, and a cleared reference makes showFullScreenAd build a new one.
     */
    private static final Map<String, SoftReference<ImageView>> AD_VIEWS = new HashMap<String, SoftReference<ImageView>>();


    /**
     * 显示全屏显示的广告
     * @param activity
     * @param adId
     */
    public static void showFullScreenAd(final Activity activity, String adId) {
        // A null or blank id means there is no ad to show, so the method returns without doing
        // anything.
        if (adId == null || adId.trim().length() == 0) {
            return;
        }
        try {
            ActivityManager activityManager = (ActivityManager)activity.getSystemService(Context.ACTIVITY_SERVICE);
            // Asks for only the front task; its top activity must be this activity, or this
            // activity's parent when it is embedded in one, so the ad appears only while this
            // screen is in front.
            List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);
            //如果没有启动任何Activity或者其它Activity在运行，则直接返回
            if (runningTasks.size() <= 0 || !runningTasks.get(0).topActivity.getClassName().equals((activity.getParent() != null ? activity.getParent() : activity).getClass().getName())) {
                return;
            }
            // Metadata is taken from cache whatever its age; the image file itself comes from the
            // downloadWithCache call inside that method.
            AdInfo adInfo = getAdInfoCacheIgnoreExpire(adId);
            // Without a local image file there is nothing to decode, so no overlay is created or
            // shown.
            if (adInfo == null || adInfo.getCache() == null || !adInfo.getCache().exists() || !adInfo.getCache().isFile()) {
                return;
            }
            ImageView adView = null;
            // Reuses the overlay already attached to this activity instead of stacking a second
            // one on top.
            SoftReference<ImageView> adViewRef = AD_VIEWS.get(activity.toString());
            if (adViewRef != null) {
                adView = adViewRef.get();
            }
            if (adView == null) {
                Bitmap bitmap = null;
                try {
                    // The stream is closed in the finally block even when decoding throws;
                    // decodeStream returns null for data it cannot decode, and in that case no
                    // view is added and nothing is shown.
                    FileInputStream adStream = new FileInputStream(adInfo.getCache());
                    try {
                        bitmap = BitmapFactory.decodeStream(new BufferedInputStream(adStream));
                    } finally {
                        adStream.close();
                    }
                    if (bitmap != null) {
                        final String clickUrl = adInfo.getUrl();
                        adView = new ImageView(activity);
                        // Added hidden; the overlay becomes visible only in the shared show step
                        // below, which also covers a reused overlay that was hidden earlier.
                        adView.setVisibility(View.INVISIBLE);
                        adView.setScaleType(ScaleType.CENTER_CROP);
                        adView.setImageBitmap(bitmap);
                        // On ACTION_DOWN the overlay hides itself and opens the click URL with
                        // ACTION_VIEW. Returning true for every event keeps touches from reaching
                        // the content underneath. The URL is captured when the overlay is created,
                        // so a reused overlay keeps the URL it was built with.
                        adView.setOnTouchListener(new OnTouchListener() {
                            @Override
                            public boolean onTouch(View view, MotionEvent event) {
                                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                                    view.setVisibility(View.INVISIBLE);
                                    Uri uri = Uri.parse(clickUrl);
                                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                                    activity.startActivity(intent);
                                }
                                return true;
                            }
                        });
                        // FILL_PARENT in both directions makes the overlay cover the whole content
                        // area.
                        activity.addContentView(adView, new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));
                        AD_VIEWS.put(activity.toString(), new SoftReference<ImageView>(adView));
                    }
                } catch (FileNotFoundException e1) {
                    // Covers the file disappearing between the existence check and the open; the
                    // result is simply no ad, while other failures fall through to the outer
                    // catch.
                    adView = null;
                    e1.printStackTrace();
                }
            }
            if (adView != null) {
                // The handler is bound to the main looper so that the stop message from the worker
                // thread changes the view's visibility on the UI thread.
                AdHandler adHandler = new AdHandler(Looper.getMainLooper(), activity, adView);
                adView.setVisibility(View.VISIBLE);
                // Each call starts its own timing thread, so calling again while an ad is showing
                // schedules another hide.
                new AdShowThread(adInfo, adHandler).start();
            }
        } catch (Exception e) {
            // Any failure here is only printed, and the activity carries on without an ad.
            e.printStackTrace();
        }
    }

    /**
     * 隐藏广告
     * @param activity
     * @param view
     */
    public static void stopAd(Activity activity, View view) {
        // Only plays the fade animation, starting it at once; the view's visibility is left as it
        // is.
        Animation animation = AnimationUtils.loadAnimation(activity, R.anim.fade);
        view.setAnimation(animation);
        animation.startNow();
    }

    /**
     * 从服务器端获取广告信息（未缓存的或者缓存已经过期，否则读取缓存）
     * @param adId
     * @return
     */
    public static AdInfo getAdInfo(String adId) {
        // Returns null for a blank id, a missing download or an empty body; a JSON error after the
        // object is created returns a partly filled AdInfo.
        AdInfo adInfo = null;
        if (adId == null || adId.trim().length() <= 0) {
            return adInfo;
        }
        // The endpoint comes from configuration, with a built-in default when it is not
        // configured.
        String adUrl = Config.getInterface("intf-ad-info");
        if (adUrl == null || adUrl.trim().length() == 0) {
            adUrl = "http://ad-service.example/show";
        }
        // For example, adId "top" turns the base address into base + "?id=top&media=js";
        // getAdInfoCacheIgnoreExpire builds the identical string.
        adUrl = adUrl + "?id=" + adId + "&media=js";
        try {
            // Fetched through HttpUtils' cache with the arguments shown; a null or non-file result
            // means no ad.
            File adInfoFile = HttpUtils.downloadWithCache(adUrl, 1, 3600, false);
            if (adInfoFile == null || !adInfoFile.exists() || !adInfoFile.isFile()) {
                return adInfo;
            }
            String adInfoJson = FileUtils.readTextFile(adInfoFile);
            if (adInfoJson == null || adInfoJson.trim().equals("")) {
                return adInfo;
            }
            adInfo = new AdInfo();
            JSONObject adInfoData = new JSONObject(adInfoJson);
            // The keys id, media, click, stay and counter are required; getLong, getString and
            // getInt throw JSONException when a key is missing, and the catch below then returns
            // the fields set so far. The name is not set on this path.
            adInfo.setId(adInfoData.getLong("id"));
            adInfo.setContent(adInfoData.getString("media"));
            adInfo.setUrl(adInfoData.getString("click"));
            adInfo.setAge(adInfoData.getInt("stay"));
            adInfo.setViewCounter(adInfoData.getString("counter"));
            // The media value is the address of the ad image, which is downloaded with its own
            // cache arguments; the resulting file may be null.
            File cache = HttpUtils.downloadWithCache(adInfo.getContent(), 2, 1209600, false);
            adInfo.setCache(cache);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfo;
    }

    /**
     * 读取广告信息文件缓存（忽略过期）
     * @param adId
     * @return
     */
    public static AdInfo getAdInfoCacheIgnoreExpire(String adId) {
        AdInfo adInfo = null;
        if (adId == null || adId.trim().length() <= 0) {
            return adInfo;
        }
        String adUrl = Config.getInterface("intf-ad-info");
        if (adUrl == null || adUrl.trim().length() == 0) {
            adUrl = "http://ad-service.example/show";
        }
        adUrl = adUrl + "?id=" + adId + "&media=js";
        try {
            // The cache key is the request address with ".cache" appended, read without regard to
            // expiry; a missing or non-file entry returns null.
            Cache adInfoCache = CacheUtils.getCacheIgnoreExpire(adUrl + ".cache");
            if (adInfoCache == null || adInfoCache.getFile() == null || !adInfoCache.getFile().exists() || !adInfoCache.getFile().isFile()) {
                return adInfo;
            }
            String adInfoJson = FileUtils.readTextFile(adInfoCache.getFile());
            if (adInfoJson == null || adInfoJson.trim().equals("")) {
                return adInfo;
            }
            adInfo = new AdInfo();
            JSONObject adInfoData = new JSONObject(adInfoJson);
            adInfo.setId(adInfoData.getLong("id"));
            // Unlike getAdInfo, this path records the ad id as the name.
            adInfo.setName(adId);
            adInfo.setContent(adInfoData.getString("media"));
            adInfo.setUrl(adInfoData.getString("click"));
            adInfo.setAge(adInfoData.getInt("stay"));
            adInfo.setViewCounter(adInfoData.getString("counter"));
            File cache = HttpUtils.downloadWithCache(adInfo.getContent(), 2, 1209600, false);
            adInfo.setCache(cache);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfo;
    }

    /**
     * 异步发送广告统计（执行请求Url，忽略响应内容）
     * @param counterUrl
     */
    public static void incCounterAsyn(final String counterUrl) {
        // A null or blank counter URL is ignored, so ads without a counter cost no thread.
        if (counterUrl == null || counterUrl.trim().length() <= 0) {
            return;
        }
        // Each call starts a new thread, and the response is discarded. Only IOException is
        // caught, so any other exception ends that thread.
        new Thread() {
            public void run() {
                try {
                    HttpUtils.invokeData(counterUrl);
                    Log.v(TAG, "Send AD count request: " + counterUrl);
                } catch (IOException e) {
                    Log.v(TAG, "Send AD count request fail: " + counterUrl);
                    e.printStackTrace();
                }
            };
        }.start();
    }

    /**
     * 读取广告信息缓存（忽略过期）
     *
     * 调用者要求我们的Json格式如下：
     * {
     *       '目标Key':{
     *           'ad': {
     *                     'img': '图片地址',
     *               'text': '文字广告内容',
     *               'to-uri': '跳转地址',
     *               'cc-uri': '点击计数地址',
     *               'vc-uri': '显示计数地址',
     *               'width':'需求图或文字的宽度'
     *               'height':'需求图或文字的高度'
     *           },
     *           'ads': [
     *                 {
     *                       'img': '图片地址',
     *                 'text': '文字广告内容',
     *                 'to-uri': '跳转地址',
     *                 'cc-uri': '点击计数地址',
     *                 'vc-uri': '显示计数地址',
     *                 'width':'需求图或文字的宽度'
     *                 'height':'需求图或文字的高度'
     *               },...
     *           ],
     *           'rule': {
     *               'delay': 1000,
     *               'interval': 1000,
     *               'age': 1000
     *           }
     *
     *
     *       },
     *
     *       ...
     *   }
     *
     * @param channelId 频道ID（读取针对指定频道的广告；如果未找到，则读取不区分频道的广告）
     * @param adName 广告名称
     * @return
     */
    public static AdInfo getCachedAdInfo(String channelId, String adName) {
        AdInfo adInfo = null;
        try {
            // One cached document holds the entries for every ad name; it is read whatever its
            // age.
            Cache adCache = CacheUtils.getCacheIgnoreExpire(Config.getInterface("intf-ad-cms") + ".cache");
            String jsonString = null;
            if (adCache != null && adCache.getFile() != null && adCache.getFile().exists() && adCache.getFile().isFile()) {
                jsonString = FileUtils.readTextFile(adCache.getFile());
            }
            if (jsonString == null) {
                // With no cached document there is nothing to choose from, so the result is null.
                return adInfo;
            }
            JSONObject json = new JSONObject(jsonString);
            JSONObject adJson = null;
            if (channelId != null && channelId.trim().length() > 0) {
                // The channel-specific key is adName + channelId + "."; for example, "banner" with
                // channel "12" looks up "banner12.", and the plain adName is tried when that key
                // is absent.
                adJson = json.optJSONObject(adName + channelId + ".");
            }
            if (adJson == null) {
                adJson = json.optJSONObject(adName);
                if (adJson == null) {
                    return null;
                }
            }
            // A single "ad" object takes precedence; otherwise one element of "ads" is picked at
            // random.
            JSONObject infoJson = adJson.optJSONObject("ad");
            if (infoJson == null) {
                JSONArray infoJsons= adJson.optJSONArray("ads");
                if (infoJsons == null || infoJsons.length() <= 0) {
                    return null;
                }
                // floor(random * length) gives each index an equal chance; with 3 entries the
                // index is 0, 1 or 2.
                infoJson = infoJsons.getJSONObject((int)Math.floor(Math.random()*infoJsons.length()));
            }
            adInfo = new AdInfo();
            adInfo.setName(adName);
            // to-uri, vc-uri and cc-uri are required; a missing key throws, and the catch returns
            // the partly filled AdInfo.
            adInfo.setUrl(infoJson.getString("to-uri"));
            adInfo.setViewCounter(infoJson.getString("vc-uri"));
            adInfo.setClickCounter(infoJson.getString("cc-uri"));
            // The text entry is used when img is missing or blank; optString yields an empty
            // string rather than null for a missing key, so content can end up empty.
            String content = infoJson.optString("img");
            if (content == null || content.trim().length() == 0) {
                content = infoJson.optString("text");
                if (content == null) {
                    return null;
                }
            }
            adInfo.setContent(content);
            // The rule block is optional; any missing key becomes -1, which matches AdInfo's unset
            // defaults.
            JSONObject ruleJson = adJson.optJSONObject("rule");
            if (ruleJson != null) {
                adInfo.setDelay(ruleJson.optInt("delay", -1));
                adInfo.setInteval(ruleJson.optInt("interval", -1));
                adInfo.setAge(ruleJson.optInt("age", -1));
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return adInfo;
    }

    /**
     * 显示角广告
     * @param containerId
     * @param activity
     * @param media
     * @param clickUrl
     * @param delayTime
     * @param showTime
     * @param viewCounter
     * @param clickCounter
     */
    public static void showCornerAdvert(int containerId, Activity activity, String media, String clickUrl, long delayTime, long showTime,
        String viewCounter, String clickCounter) {
        // The handler is created with no looper argument, so it binds to the calling thread's
        // looper; the calling thread must have one, and rendering and hiding happen on that
        // thread.
        InsertAdvertHandler insertAdvertHandler = new InsertAdvertHandler(containerId, activity,
                media, clickUrl, delayTime, showTime, viewCounter, clickCounter);
        initCornerAdvert(media, insertAdvertHandler);
    }

    /**
     * 初始化角广告
     *
     */
    private static void initCornerAdvert(final String media, final Handler handler) {


        // Downloads on a worker thread so the caller is not blocked; if the download fails, no
        // message is sent and no ad appears.
        new Thread(new Runnable() {

            //3.执行线程获取图片资源 给  子线程的handler 发消息
            @Override
            public void run() {
                File insertAdvertFile = null;
                try {
                    insertAdvertFile = HttpUtils.downloadWithCache(media, 2, 1209600, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if(insertAdvertFile!=null){

                    //4.子线程handler创建消息
                    Message msg = handler.obtainMessage();
                    //5.消息与程序进行绑定 消息tag  0:初始化图片完成 下面会使用
                    msg.what = 0;
                    try {
                        // The delay is slept on the worker thread before message 0 is sent; the
                        // cast means only an InsertAdvertHandler can be passed in.
                        Thread.sleep(((InsertAdvertHandler)handler).delayTime);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    //6.发送消息
                    handler.sendMessage(msg);
                }
            }
        }).start();

    }

    /**
     * 创建角广告
     *
     */
    private static void renderCornerAdvert(int containerId, final Activity activity,String media, final  String clickUrl, final String clickCounter, long showTime, final InsertAdvertHandler handler){
        //获取container
        FrameLayout frameLayout = (FrameLayout) activity.findViewById(containerId);
        Bitmap advertBitmap = null;
        try {
              // Runs on the handler's thread and fetches the file again through the cache with the
              // same arguments; a null file makes getPath throw, which is caught here and leaves
              // the bitmap null so nothing is rendered.
              advertBitmap = BitmapFactory.decodeFile(HttpUtils.downloadWithCache(media,2, 1209600, false).getPath());
        } catch (Exception e1) {
               e1.printStackTrace();
        }
        if(advertBitmap!=null){
            // The banner spans the full display width.
            int layoutWidth = activity.getWindowManager().getDefaultDisplay().getWidth();//广告宽度
            // The height keeps the image's aspect ratio. Multiplying before dividing keeps integer
            // precision: a 640x100 image on a 480-pixel-wide display gives 100*480/640 = 75.
            int layoutHeight = advertBitmap.getHeight()*layoutWidth/advertBitmap.getWidth();//广告高度
            //广告显示
            //设置container背景
            frameLayout.setBackgroundDrawable(new BitmapDrawable(advertBitmap));
            FrameLayout.LayoutParams containerParams = new FrameLayout.LayoutParams(layoutWidth, layoutHeight);
            containerParams.gravity = Gravity.BOTTOM;
            // The container's layout params are replaced with FrameLayout params pinned to the
            // bottom, so its parent has to accept FrameLayout.LayoutParams.
            frameLayout.setLayoutParams(containerParams);
            //广告点击区，点击后跳转到广告url
            final ImageButton advertFileButton = new ImageButton(activity);
            // A transparent button covering the whole banner takes the clicks on the ad.
            advertFileButton.setBackgroundDrawable(null);
            FrameLayout.LayoutParams advertFileParams = new FrameLayout.LayoutParams(
                    layoutWidth, layoutHeight);
            advertFileButton.setLayoutParams(advertFileParams);
            frameLayout.addView(advertFileButton);
            //广告关闭按钮区，点击后关闭广告
            final ImageButton advertCloseButton = new ImageButton(activity);
            // Added after the click area, so the close button is drawn above it in the top-right
            // corner and gets touches there first.
            advertCloseButton.setImageResource(R.drawable.app_ad_close);
            advertCloseButton.setPadding(0, 0, 0, 0);
            advertCloseButton.setBackgroundDrawable(null);
            FrameLayout.LayoutParams advertCloseParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            advertCloseParams.gravity = Gravity.TOP | Gravity.RIGHT;
            advertCloseButton.setLayoutParams(advertCloseParams);
            frameLayout.addView(advertCloseButton);
            //关闭按钮上的文字
            TextView advertCloseText = new TextView(activity);
            advertCloseText.setText("关闭");
            advertCloseText.setTextColor(Color.WHITE);
            advertCloseText.setGravity(Gravity.CENTER);
            // The label is sized to the close icon's intrinsic size and placed in the same corner,
            // so it sits centred over the icon.
            frameLayout.addView(advertCloseText, new FrameLayout.LayoutParams(advertCloseButton.getDrawable().getIntrinsicWidth(),
                    advertCloseButton.getDrawable().getIntrinsicHeight(), Gravity.TOP | Gravity.RIGHT));

            frameLayout.setVisibility(View.VISIBLE);
            advertFileButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Counts the click before opening the target; the banner stays visible
                    // afterwards.
                    AdUtils.incCounterAsyn(clickCounter);
                    Uri uri = Uri.parse(clickUrl);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    activity.startActivity(intent);
                }
            });
            advertCloseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closing hides the container by id.
                    activity.findViewById(containerId).setVisibility(View.GONE);
                }
            });
            //显示一段时间后隐藏
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Waits showTime milliseconds on a separate thread, then sends message 1,
                        // which the handler uses to hide the container on its own thread.
                        Thread.sleep(handler.showTime);
                        Message msg = handler.obtainMessage();
                        //消息tag  1:隐藏广告
                        msg.what = 1;
                        handler.sendMessage(msg);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();

        }
    }

    /**
     * Handles the stop message from AdShowThread; it holds the overlay so that it can hide it.
     */
    private static class AdHandler extends Handler {
        View adView;
        public AdHandler(Looper looper, Activity activity, View adView) {
            super(looper);
            this.adView = adView;
        }
        public void handleMessage(Message msg) {
            try {
                // getData returns an empty Bundle when none was set, so messages without an action
                // are ignored.
                int action = msg.getData().getInt("action");
                if (action == AD_SHOW_ACTION_STOP) {
                    adView.setVisibility(View.INVISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private static class AdShowThread extends Thread {

        private AdInfo adInfo;
        private Handler handler;

        public AdShowThread(AdInfo adInfo, Handler handler) {
            this.adInfo = adInfo;
            this.handler = handler;
        }

        @Override
        public void run() {
            long startTime = System.currentTimeMillis();
            // The stay time is in seconds, and a value of zero or less falls back to
            // AD_STAY_DEFAULT.
            int stay = adInfo.getAge();
            if (stay <= 0) {
                stay = AD_STAY_DEFAULT;
            }
            // The view is counted once at the start of each showing, before the wait.
            AdUtils.incCounterAsyn(adInfo.getViewCounter());
            // Polls every 100 ms until the stay time has passed; for example, a stay of 5 loops
            // until 5000 ms have elapsed, so the hide is sent at most about 100 ms late.
            while ((System.currentTimeMillis() - startTime) < stay*1000) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            // The stop action travels in the message's Bundle, not in msg.what, because AdHandler
            // reads it from there.
            Message msg = this.handler.obtainMessage();
            Bundle data = new Bundle();
            data.putInt("action", AD_SHOW_ACTION_STOP);
            msg.setData(data);
            this.handler.sendMessage(msg);

        }


    }

    /**
     * Holds one ad's metadata; delay, age and inteval use -1 to mean unset.
     */
    public static class AdInfo {
        private long id;
        private String name;
        /**
         * Either the image address (from media or img) or the text of a text ad.
         */
        private String content;
        /**
         * Local copy of the ad image, or null when it was not downloaded.
         */
        private File cache;
        private String url;
        private int delay = -1;
        /**
         * AdShowThread reads this as a number of seconds, using the default when it is zero or
         * less.
         */
        private int age = -1;
        private int inteval = -1;
        /**
         * Address requested once each time the ad is shown.
         */
        private String viewCounter;
        /**
         * Address requested when the corner banner is clicked; only getCachedAdInfo sets it.
         */
        private String clickCounter;

        public long getId() {
            return id;
        }
        public void setId(long id) {
            this.id = id;
        }
        public String getName() {
            return name;
        }
        public void setName(String name) {
            this.name = name;
        }
        public String getContent() {
            return content;
        }
        public void setContent(String content) {
            this.content = content;
        }
        public File getCache() {
            return cache;
        }
        public void setCache(File cache) {
            this.cache = cache;
        }
        public String getUrl() {
            return url;
        }
        public void setUrl(String url) {
            this.url = url;
        }
        public int getDelay() {
            return delay;
        }
        public void setDelay(int delay) {
            this.delay = delay;
        }
        public int getAge() {
            return age;
        }
        public void setAge(int age) {
            this.age = age;
        }
        public int getInteval() {
            return inteval;
        }
        public void setInteval(int inteval) {
            this.inteval = inteval;
        }
        public String getViewCounter() {
            return viewCounter;
        }
        public void setViewCounter(String viewCounter) {
            this.viewCounter = viewCounter;
        }
        public String getClickCounter() {
            return clickCounter;
        }
        public void setClickCounter(String clickCounter) {
            this.clickCounter = clickCounter;
        }

    }
    /**
     * Carries the corner ad's arguments between the download thread, renderCornerAdvert and the
     * hide timer, and handles their messages.
     */
    private static class InsertAdvertHandler extends Handler {
        public int containerId;
        public Activity activity;
        public String media;
        public String clickUrl;
        /**
         * Milliseconds the download thread sleeps before asking for the render.
         */
        public  long delayTime;
        /**
         * Milliseconds the banner stays visible before the hide message.
         */
        public  long showTime;
        public String viewCounter;
        public String clickCounter;

        public InsertAdvertHandler(int containerId,  Activity activity,String media, String clickUrl, long delayTime,long showTime,
                                   String viewCounter,String clickCounter){
            this.containerId = containerId;
            this.activity = activity;
            this.media = media;
            this.clickUrl = clickUrl;
            this.delayTime = delayTime;
            this.showTime = showTime;
            this.viewCounter = viewCounter;
            this.clickCounter = clickCounter;

        }

        @Override
        public void handleMessage(Message msg) {
            // what 0 comes from initCornerAdvert once the image is downloaded and the delay has
            // passed; what 1 comes from the timer started in renderCornerAdvert; other values are
            // ignored.
            switch (msg.what) {
                case 0:

                    //获取广告图片成功之后次数+1
                    AdUtils.incCounterAsyn(viewCounter);
                    AdUtils.renderCornerAdvert(containerId,activity,media,clickUrl,clickCounter,showTime,this);
                    break;
                case 1:
                    //显示时间结束，隐藏广告
                    activity.findViewById(containerId).setVisibility(View.GONE);
                    break;
            }
        }
    }
}
