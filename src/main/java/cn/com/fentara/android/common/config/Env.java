/*
 * Static settings shared across the process. For example, dbHelper serves ChannelUtils and
 * WeiboLoginActivity, and cacheDir is the root that CacheUtils builds its type directories under.
 */
package cn.com.fentara.android.common.config;

import java.io.File;

import android.view.Display;

/**
 * 运行环境：应用启动时由FentaraBrowser填写
 */
public class Env {
	/** 6 显示论坛推荐, 7 syrerel */
	public static int appID = 6;
	public static String client = "FentaraBrowser";
	public static String versionName;
	public static String logTagPrefix = "fentara-";
	public static Display display;
	public static DbHelper dbHelper;
	/** 下载缓存的目录 */
	public static File cacheDir;
	/** 图片保存、拍照上传的目录 */
	public static File downloadDir;
	public static File offlineZip;
	public static File offlineUnZip;
	/** 离线下载设置：wifi 或 close_offline */
	public static String OFFLINE_SETTING = "close_offline";
}
