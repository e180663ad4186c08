/*
 * Maps a cache key to a file and finds or clears cached files. getCacheIgnoreExpire looks a key up
 * by trying each type directory through getCacheFile.
 */
package cn.com.fentara.android.common.utils;

import java.io.File;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import android.content.Context;

import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.model.Cache;

/**
 * 下载缓存：键为 url + ".cache"，文件在 Env.cacheDir 下按缓存类型分目录
 */
public class CacheUtils {

	static File getCacheFile(String key, int cacheType) {
		try {
			byte[] md5 = MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8"));
			// The MD5 of the UTF-8 key, written as 32 zero-padded hex digits, names the file under
			// Env.cacheDir/<cacheType>.
			return new File(new File(Env.cacheDir, String.valueOf(cacheType)), String.format("%032x", new BigInteger(1, md5)));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** 不论是否过期，返回键对应的缓存，没有时返回null */
	public static Cache getCacheIgnoreExpire(String key) {
		// Type 1 is checked before type 2, and the first existing file wins.
		for (int type = 1; type <= 2; type++) {
			File file = getCacheFile(key, type);
			if (file.exists()) {
				return new Cache(file);
			}
		}
		return null;
	}

	/** 清除所有缓存 */
	public static void clearAllCache(Context context) {
		FileUtils.deleteDirectory(Env.cacheDir, false);
		FileUtils.deleteDirectory(context.getCacheDir(), false);
	}
}
