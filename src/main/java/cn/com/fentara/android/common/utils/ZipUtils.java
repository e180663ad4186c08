/*
 * Extracts every entry of a zip file under outDir, creating folders as needed and streaming each
 * file's bytes out of the shared ZipInputStream.
 */
package cn.com.fentara.android.common.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * 解压
 */
public class ZipUtils {

	public static void unZipFolder(String zipFile, String outDir) throws IOException {
		File root = new File(outDir);
		ZipInputStream in = new ZipInputStream(new FileInputStream(zipFile));
		try {
			for (ZipEntry entry; (entry = in.getNextEntry()) != null;) {
				File file = new File(root, entry.getName());
				// An entry whose canonical path does not lie inside outDir, such as ../x, stops
				// the extraction with an IOException.
				if (!file.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
					throw new IOException("zip entry outside " + outDir + ": " + entry.getName());
				}
				if (entry.isDirectory()) {
					file.mkdirs();
				} else {
					file.getParentFile().mkdirs();
					FileOutputStream out = new FileOutputStream(file);
					try {
						byte[] buffer = new byte[8192];
						for (int n; (n = in.read(buffer)) > 0;) {
							out.write(buffer, 0, n);
						}
					} finally {
						// Only the entry's output is closed here; the zip stream stays open for
						// the next entry.
						out.close();
					}
				}
			}
		} finally {
			in.close();
		}
	}
}
