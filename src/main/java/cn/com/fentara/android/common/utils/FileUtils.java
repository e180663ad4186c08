/*
 * Reads text and copies files through one shared copy loop, and deletes single files or whole
 * directory trees recursively.
 */
package cn.com.fentara.android.common.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件读写
 */
public class FileUtils {

	public static String readTextFile(File file) throws IOException {
		return readTextInputStream(new FileInputStream(file));
	}

	public static String readTextInputStream(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		// Bytes are always decoded as UTF-8, whatever the source.
		return out.toString("UTF-8");
	}

	public static void copyFile(File src, File dst) throws IOException {
		// Parent directories are created first, so a copy into a new folder can open its output.
		dst.getParentFile().mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			copy(in, new FileOutputStream(dst));
		} finally {
			in.close();
		}
	}

	/**
	 * Closes both streams when done, even on failure, so callers must not reuse them; returns the
	 * number of bytes copied.
	 */
	static long copy(InputStream in, OutputStream out) throws IOException {
		long total = 0;
		try {
			byte[] buffer = new byte[8192];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
				total += n;
			}
		} finally {
			in.close();
			out.close();
		}
		return total;
	}

	/** 删除文件或整个目录 */
	public static void delete(File file) {
		if (file.isDirectory()) {
			deleteDirectory(file, true);
		} else {
			file.delete();
		}
	}

	/** 删除目录下的内容，deleteSelf为true时连目录一起删除 */
	public static void deleteDirectory(File dir, boolean deleteSelf) {
		// listFiles gives null when dir is not a readable directory, and the loop is then skipped.
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files) {
				delete(f);
			}
		}
		if (deleteSelf) {
			dir.delete();
		}
	}
}
