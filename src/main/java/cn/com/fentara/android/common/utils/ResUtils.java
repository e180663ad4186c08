/*
 * Decodes a bitmap from assets. A missing asset returns null, and the stream is closed after
 * decoding.
 */
package cn.com.fentara.android.common.utils;

import java.io.IOException;
import java.io.InputStream;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 读取随应用发布的资源
 */
public class ResUtils {

	/** assets中的图片，没有时返回null */
	public static Bitmap getAssertBitmap(Context context, String name) {
		try {
			InputStream in = context.getAssets().open(name);
			try {
				// decodeStream also returns null for data it cannot decode.
				return BitmapFactory.decodeStream(in);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
