/*
 * Classifies the active connection as none, Wi-Fi or other; isNetworkAvailable is true for
 * anything but none.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * 网络状态
 */
public class NetworkUtils {
	public static final int NETWORK_NONE = 0;
	public static final int NETWORK_WIFI = 1;
	public static final int NETWORK_MOBILE = 2;

	public static boolean isNetworkAvailable(Context context) {
		return getNetworkState(context) != NETWORK_NONE;
	}

	/** 0 无网络, 1 Wi-Fi, 2 其他网络 */
	public static int getNetworkState(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// No active network, or one still connecting, counts as none.
		if (info == null || !info.isConnected()) {
			return NETWORK_NONE;
		}
		// Every connected type other than Wi-Fi, Ethernet included, reports NETWORK_MOBILE.
		return info.getType() == ConnectivityManager.TYPE_WIFI ? NETWORK_WIFI : NETWORK_MOBILE;
	}
}
