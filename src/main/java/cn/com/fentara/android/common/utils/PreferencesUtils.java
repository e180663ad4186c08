/*
 * Reads and writes single long or int values in a named private SharedPreferences file. The
 * overload is chosen by the type of the default or value passed.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;

/**
 * 按文件名读写SharedPreferences
 */
public class PreferencesUtils {

	public static long getPreference(Context context, String file, String key, long defValue) {
		// Reading a key stored with the other type throws ClassCastException.
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getLong(key, defValue);
	}

	public static int getPreference(Context context, String file, String key, int defValue) {
		return context.getSharedPreferences(file, Context.MODE_PRIVATE).getInt(key, defValue);
	}

	public static void setPreferences(Context context, String file, String key, long value) {
		// commit() writes synchronously before returning.
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}

	public static void setPreferences(Context context, String file, String key, int value) {
		context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}
}
