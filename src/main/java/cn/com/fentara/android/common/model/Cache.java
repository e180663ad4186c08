/*
 * Wraps the file that CacheUtils found for one cache entry.
 */
package cn.com.fentara.android.common.model;

import java.io.File;

/**
 * 缓存项
 */
public class Cache {
	private File file;

	public Cache(File file) {
		this.file = file;
	}

	public File getFile() {
		return file;
	}
}
