/*
 * Loads images through HttpUtils' file cache with a 14-day expiry and records the url to local
 * path mapping in imageFileCache. It decodes the cached file into a Drawable. loadDrawable does
 * this on a new thread and delivers the result on the main thread, while loadImageByUrl blocks the
 * calling thread.
 */
package cn.com.fentara.android.browser.module.information;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

/**
 * 图片异步加载，下载的图片保存在文件缓存中
 */
public class AsyncImageLoader {
	/**
	 * Cache lifetime in seconds: 14 × 24 × 3600 = 1,209,600.
	 */
	private static final int EXPIRE = 14 * 24 * 3600;
	/** 图片url对应的本地文件路径 */
	public static Map<String, String> imageFileCache = new ConcurrentHashMap<String, String>();
	/**
	 * Bound to the main looper, so callbacks always run on the UI thread, whatever thread called
	 * loadDrawable.
	 */
	private static Handler handler = new Handler(Looper.getMainLooper());

	/** 下载图片到缓存并返回，失败时返回null */
	public static Drawable loadImageByUrl(String url) {
		try {
			File file = HttpUtils.downloadWithCache(url, 2, EXPIRE, false);
			imageFileCache.put(url, file.getPath());
			return getDrawableByFile(file);
		} catch (IOException e) {
			Log.w(Env.logTagPrefix + "AsyncImageLoader", "load " + url, e);
			// On an IO failure the path is not recorded, and callers of loadDrawable still get a
			// callback with a null drawable.
			return null;
		}
	}

	/** 在后台加载图片，然后在UI线程回调 */
	public static Drawable loadDrawable(final String url, final ImageCallback callback) {
		// Each call starts a new thread; nothing limits how many run at once or merges requests
		// for the same URL.
		new Thread() {
			@Override
			public void run() {
				final Drawable drawable = loadImageByUrl(url);
				handler.post(new Runnable() {
					public void run() {
						callback.imageLoaded(drawable, url);
					}
				});
			}
		}.start();
		// Always null; the image arrives only through the callback.
		return null;
	}

	public static Drawable getDrawableByFile(File file) {
		return Drawable.createFromPath(file.getPath());
	}

	public interface ImageCallback {
		void imageLoaded(Drawable imageDrawable, String imageUrl);
	}
}
