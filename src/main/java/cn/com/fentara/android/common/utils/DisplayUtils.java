package cn.com.fentara.android.common.utils;

import android.content.Context;

/**
 * dip和px转换
 */
public class DisplayUtils {

	/**
	 * Adding 0.5 rounds to the nearest value: 3 dip at density 1.5 gives 4.5 + 0.5 = 5 px.
	 */
	public static int convertDIP2PX(Context context, int dip) {
		return (int) (dip * context.getResources().getDisplayMetrics().density + 0.5f);
	}

	public static int convertPX2DIP(Context context, int px) {
		return (int) (px / context.getResources().getDisplayMetrics().density + 0.5f);
	}
}
