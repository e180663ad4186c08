/*
 * Clears cached data on a worker thread while a spinner dialog covers the screen, then shows
 * success or failure in a toast and closes. onCreate shows the dialog and starts the worker, which
 * posts a message to the Handler with what set to 1 on success or 0 on any exception. The Handler
 * closes the dialog, shows the toast and leaves the screen. The running flag is shared by the UI
 * and the worker; it is cleared when the dialog is cancelled, so no result is posted after the
 * user leaves. The worker then also refreshes advertising data.
 */
package cn.com.fentara.android.browser.module.more;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Window;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.module.offline.OfflineDownload;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.utils.CacheUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 更多－清除缓存
 */
public class MoreCacheActivity extends Activity {

    private boolean running = true;
    private Thread moreCacheThread = null;
    private ProgressDialog moreCacheProgressDialog = null;

    /**
     * This Handler is created when the activity's fields are set up, on the main thread, so
     * handleMessage runs there too, where the dialog can be touched and toasts shown.
     */
    private Handler moreCacheHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            // cancel() also fires the cancel listener set in onCreate, which clears running and
            // leaves the screen.
            moreCacheProgressDialog.cancel();

            switch (msg.what) {
                case 0:
                    Toast.makeText(MoreCacheActivity.this, "清除缓存失败!",
                            Toast.LENGTH_SHORT).show();
                    break;
                case 1:
                    Toast.makeText(MoreCacheActivity.this, "清除缓存成功!",
                            Toast.LENGTH_SHORT).show();
                    break;
            }
            onBackPressed();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        this.running = true;

        // 进度等待提示框
        moreCacheProgressDialog = new ProgressDialog(this);
        moreCacheProgressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        moreCacheProgressDialog.setTitle("请稍候");
        moreCacheProgressDialog.setMessage("正在清除缓存...");
        moreCacheProgressDialog.show();
        moreCacheProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                running = false;
                onBackPressed();
            }
        });

        moreCacheThread = new Thread() {
            @Override
            public void run() {
                Message msg = moreCacheHandler.obtainMessage();
                try {
                    // The result starts as success, so an exception in the lines below only has to
                    // change it to 0.
                    msg.what = 1;
                    // 在线程中准备Looper
                    Looper.prepare();
                    CacheUtils.clearAllCache(getApplicationContext());
                    OfflineDownload.clearOfflineCache();
                } catch (Exception e) {
                    e.printStackTrace();
                    msg.what = 0;
                }

                // The result is not posted once the user has cancelled the dialog, since that
                // screen is already being left.
                if (running) {
                    moreCacheHandler.sendMessage(msg);
                }

                // The result is already fixed at this point, so fetching ads and caching the ad
                // interface can never change the reported outcome; this runs even after a cancel.
                AdUtils.getAdInfo(Config.getAdId("ad-reopen"));
                // 缓存广告
                try {
                    HttpUtils.downloadWithCache(Config.getInterface("intf-ad-cms"), 1, 3600, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        moreCacheThread.start();
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }
}
