/*
 * Loads gallery images. A cached file path is decoded at once; otherwise one download per url runs
 * on a three-thread daemon pool through HttpUtils.downloadWithCache, and every caller waiting on
 * that url is answered on the main looper. The static maps are shared by all instances.
 * loadingPhoto collects the waiting callbacks per url, so repeated requests share one download,
 * while loadedPhoto and loadedPhotoFile record the finished files.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 图片异步加载器：图片下载到文件缓存（保存14天），解码为Bitmap，在UI线程回调
 */
public class GalleryAsyncImageLoader {

	/** 图片url → 本地缓存文件路径（保存、分享时读取） */
	public static final Map<String, String> loadedPhoto = Collections.synchronizedMap(new HashMap<String, String>());
	/** 上次清空后加载的图片文件：url → 文件 */
	public static final Map<String, File> loadedPhotoFile = Collections.synchronizedMap(new HashMap<String, File>());
	/** 正在下载的图片：url → 等待的回调 */
	public static final Map<String, List<ImageCallback>> loadingPhoto = Collections.synchronizedMap(new HashMap<String, List<ImageCallback>>());

	private static final ExecutorService executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r, "GalleryAsyncImageLoader");
			t.setDaemon(true);
			return t;
		}
	});

	public interface ImageCallback {
		public void imageLoaded(Bitmap imageBitmap, String imageUrl);
	}

	/**
	 * 已缓存则直接返回图片；否则返回null，后台下载后在UI线程回调（失败时图片为null），cb可为null
	 */
	public Bitmap loadBitmap(final String url, ImageCallback cb) {
		String path = loadedPhoto.get(url);
		// A recorded path whose file is gone, or that fails to decode, falls through to a fresh
		// download.
		if (path != null && new File(path).exists()) {
			Bitmap bitmap = BitmapFactory.decodeFile(path);
			if (bitmap != null) {
				return bitmap;
			}
		}
		// The lookup and the put happen under one lock, so two callers for the same url can't both
		// start a download; the later one only joins the list.
		synchronized (loadingPhoto) {
			List<ImageCallback> callbacks = loadingPhoto.get(url);
			if (callbacks != null) {
				if (cb != null) {
					callbacks.add(cb);
				}
				return null;
			}
			callbacks = new ArrayList<ImageCallback>();
			if (cb != null) {
				callbacks.add(cb);
			}
			loadingPhoto.put(url, callbacks);
		}
		executor.execute(new Runnable() {
			public void run() {
				String path = null;
				Bitmap bitmap = null;
				try {
					// Uses image cache type 2, kept 14 days (14*24*3600 = 1,209,600 seconds), and
					// does not force a refresh.
					File file = HttpUtils.downloadWithCache(url, 2, 14 * 24 * 3600, false);
					if (file != null) {
						bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
					}
					if (bitmap != null) {
						path = file.getAbsolutePath();
						loadedPhoto.put(url, path);
						loadedPhotoFile.put(url, file);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
				// The entry is removed before the answers are posted, so a request arriving after
				// this point starts a new load instead of joining a list that is already being
				// answered.
				final List<ImageCallback> callbacks = loadingPhoto.remove(url);
				// 每个回调各得一份Bitmap：调用者会各自recycle
				final List<Bitmap> bitmaps = new ArrayList<Bitmap>();
				for (int i = 0; i < callbacks.size(); i++) {
					bitmaps.add(i == 0 || path == null ? bitmap : BitmapFactory.decodeFile(path));
				}
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						for (int i = 0; i < callbacks.size(); i++) {
							callbacks.get(i).imageLoaded(bitmaps.get(i), url);
						}
					}
				});
			}
		});
		return null;
	}
}
