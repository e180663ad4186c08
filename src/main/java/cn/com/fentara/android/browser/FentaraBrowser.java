/*
 * Runs when the app process starts: loads Config, fills the shared Env fields (database helper,
 * version name, cache, download and offline folders) and applies setting defaults through
 * MoreSettingActivity. It then prefetches ads on a background thread. Config must load first,
 * because that thread reads ad ids and interface URLs from it. exit asks for confirmation before
 * finishing the activity it is given.
 */
package cn.com.fentara.android.browser;

import java.io.File;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import cn.com.fentara.android.browser.module.more.MoreSettingActivity;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.config.DbHelper;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 应用：启动时加载配置、填写运行环境、初始化设置；退出应用
 */
public class FentaraBrowser extends Application {

	@Override
	public void onCreate() {
		super.onCreate();
		Config.initWithoutNetwork(this);
		Env.dbHelper = new DbHelper(this);
		try {
			Env.versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package leaves versionName null for every later reader of Env.
			Env.versionName = null;
		}
		File root = new File(Environment.getExternalStorageDirectory(), "fentara");
		Env.cacheDir = new File(getCacheDir(), "download");
		Env.downloadDir = new File(root, "download");
		Env.offlineZip = new File(root, "offline/zip");
		Env.offlineUnZip = new File(root, "offline/unzip");
		// Only the external download and offline folders are created here, and the mkdirs results
		// are not checked; cacheDir is only assigned.
		Env.downloadDir.mkdirs();
		Env.offlineZip.mkdirs();
		Env.offlineUnZip.mkdirs();

		MoreSettingActivity.defaultNetworkSetting();
		MoreSettingActivity.initPushSetting();
		MoreSettingActivity.findNetworkStatus();

		// 缓存广告：重新打开时的全屏广告、文章的标题广告和角广告
		new Thread() {
			@Override
			public void run() {
				AdUtils.getAdInfo(Config.getAdId("ad-reopen"));
				try {
					// 3600 is passed as the cache expiry, one hour in the same seconds unit
					// AsyncImageLoader uses. Any exception is logged, so a failed prefetch does
					// not stop startup.
					HttpUtils.downloadWithCache(Config.getInterface("intf-ad-cms"), 1, 3600, false);
				} catch (Exception e) {
					Log.w(Env.logTagPrefix + "FentaraBrowser", "ad-cms", e);
				}
			}
		}.start();
	}

	/** 确认后关闭应用 */
	public void exit(final Activity tabHost) {
		// With no activity there is nothing to attach the dialog to, so nothing happens.
		if (tabHost == null) {
			return;
		}
		new AlertDialog.Builder(tabHost).setTitle(R.string.hit_app_exit_title).setMessage(R.string.hit_app_exit_text)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Finishes only the activity passed in; MoreMainActivity passes its
						// hosting tab activity.
						tabHost.finish();
					}
				}).setNegativeButton("取消", null).show();
	}
}
