/*
 * Wraps HttpURLConnection with 15-second connect and read timeouts. open builds the connection,
 * get accepts only 200 and 206 answers, and the public methods build on them for cached file
 * downloads, in-memory reads, form posts and resumable downloads. A cached download lives in the
 * CacheUtils file named after the url plus ".cache".
 */
package cn.com.fentara.android.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import cn.com.fentara.android.common.model.Cache;

/**
 * HTTP请求和带缓存的下载
 */
public class HttpUtils {
	private static final int TIMEOUT = 15000;

	private static HttpURLConnection open(String url) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		conn.setConnectTimeout(TIMEOUT);
		conn.setReadTimeout(TIMEOUT);
		return conn;
	}

	private static InputStream get(HttpURLConnection conn) throws IOException {
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL) {
			conn.disconnect();
			throw new IOException("HTTP " + code + " " + conn.getURL());
		}
		return conn.getInputStream();
	}

	/**
	 * 返回保存了url内容的本地文件：缓存未过期且不强制刷新时直接用缓存，否则下载并缓存
	 * @param cacheType 缓存类型 1 数据, 2 图片和页面
	 * @param expire 有效期(秒)
	 */
	public static File downloadWithCache(String url, int cacheType, int expire, boolean refresh) throws IOException {
		File file = CacheUtils.getCacheFile(url + ".cache", cacheType);
		// expire is in seconds: a file last modified at t stays fresh while t + expire*1000 ms is
		// later than now, so 60 reuses it for one minute. The long literal keeps large products
		// from overflowing int.
		if (!refresh && file.exists() && file.lastModified() + expire * 1000L > System.currentTimeMillis()) {
			return file;
		}
		file.getParentFile().mkdirs();
		// Putting the thread id in the temporary name keeps concurrent downloads of one url from
		// writing the same file; the finished file then replaces the cache by rename.
		File temp = new File(file.getPath() + ".tmp" + Thread.currentThread().getId());
		InputStream in = get(open(url));
		try {
			FileUtils.copy(in, new FileOutputStream(temp));
		} finally {
			in.close();
		}
		if (!temp.renameTo(file)) {
			temp.delete();
			throw new IOException("can't write " + file);
		}
		return file;
	}

	/** 不论是否过期，返回url的缓存文件，没有缓存时返回null */
	public static File getCacheIgnoreExpire(String url) throws IOException {
		Cache cache = CacheUtils.getCacheIgnoreExpire(url + ".cache");
		return cache == null ? null : cache.getFile();
	}

	public static String invokeText(String url) throws IOException {
		return new String(invokeData(url), "UTF-8");
	}

	public static byte[] invokeData(String url) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		FileUtils.copy(get(open(url)), out);
		return out.toByteArray();
	}

	/** POST一个urlencoded表单，返回连接以读取应答 */
	public static HttpURLConnection post(String url, String... fields) throws IOException {
		StringBuilder form = new StringBuilder();
		// fields alternate name and value, and only values are encoded: ("a","x y","b","1") gives
		// a=x+y&b=1.
		for (int i = 0; i < fields.length; i += 2) {
			form.append(i == 0 ? "" : "&").append(fields[i]).append('=').append(URLEncoder.encode(fields[i + 1], "UTF-8"));
		}
		HttpURLConnection conn = open(url);
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = conn.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		return conn;
	}

	/** 下载到文件，append为true时从文件已有的长度续传；返回下载的字节数 */
	public static long download(String url, File target, boolean append) throws IOException {
		HttpURLConnection conn = open(url);
		if (append && target.exists()) {
			// Asks for the bytes from the current length onward. The file is appended to only when
			// the server answers 206; otherwise it is rewritten from the start.
			conn.setRequestProperty("RANGE", "bytes=" + target.length() + "-");
		}
		InputStream in = get(conn);
		try {
			return FileUtils.copy(in, new FileOutputStream(target, conn.getResponseCode() == HttpURLConnection.HTTP_PARTIAL));
		} finally {
			in.close();
		}
	}
}
