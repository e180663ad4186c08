/*
 * Loads drawables off the UI thread, backed by a soft-reference cache that all instances share.
 * When a cached drawable is still reachable, loadDrawable returns it at once; otherwise it queues
 * the load on this instance's single worker thread and returns null. The loaded result is cached
 * and then delivered to the callback through a Handler, and shutdownThreadManager stops the
 * worker.
 */
package cn.com.fentara.android.browser.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;

import cn.com.fentara.android.browser.module.information.AsyncImageLoader;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AsyncImageLoader2 extends AsyncImageLoader {
    /**
     * A cleared soft reference leaves its map entry in place, but the image is loaded again.
     */
    private static Map<String, SoftReference<Drawable>> imageCache = Collections.synchronizedMap(new HashMap<String, SoftReference<Drawable>>());
    // 新建单线程池
    private ExecutorService threadManager = Executors
            .newSingleThreadExecutor();

    public Drawable loadDrawable(final int position, final String imageUrl,
            final ImageCallback callback) {
        if (imageCache.containsKey(imageUrl)) {
            SoftReference<Drawable> softReference = imageCache.get(imageUrl);
            Drawable drawable = softReference.get();
            if (drawable != null) {
                return drawable;
            }
        }
        // With no looper argument the Handler binds to the calling thread's looper, so the
        // callback runs on that thread, which must have a looper.
        final Handler handler = new Handler() {
            public void handleMessage(Message message) {
                callback.imageLoaded(position, (Drawable) message.obj, imageUrl);

            }
        };

        threadManager.execute(new Thread() {
            public void run() {
                Drawable drawable = loadImage(imageUrl);
                // A null result is cached too, and the callback receives null.
                imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
                Message message = handler.obtainMessage(0, drawable);
                handler.sendMessage(message);
            }
        });
        // Null means the load is pending and the result will arrive through the callback.
        return null;
    }

    private Drawable loadImage(final String imageUrl) {
        return loadImageByUrl(imageUrl);
    }

    /**
     * 关闭线程池
     */
    public void shutdownThreadManager() {
        if (!threadManager.isShutdown()) {
            threadManager.shutdown();
        }

    }

    public interface ImageCallback {
        public void imageLoaded(int position, Drawable imageDrawable,
                String imageUrl);
    }

}
