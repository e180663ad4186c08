/*
 * Scales images to an exact size. The resource version draws the drawable stretched into a new
 * ARGB_8888 bitmap, ignoring its aspect ratio, while the bitmap version uses filtered scaling.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

/**
 * 图片缩放
 */
public class BitmapUtils {

	/** 把drawable资源画成指定大小的图片 */
	public static Bitmap getScaleBitmap(Context context, int resId, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Drawable drawable = context.getResources().getDrawable(resId);
		drawable.setBounds(0, 0, width, height);
		drawable.draw(new Canvas(bitmap));
		return bitmap;
	}

	public static Bitmap getScaleBitmap(Bitmap bitmap, int width, int height) {
		return Bitmap.createScaledBitmap(bitmap, width, height, true);
	}
}
