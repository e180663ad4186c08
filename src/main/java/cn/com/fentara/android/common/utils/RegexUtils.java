package cn.com.fentara.android.common.utils;

/**
 * 正则判断
 */
public class RegexUtils {

	/**
	 * True only for one or more ASCII digits; null, empty or signed input gives false.
	 */
	public static boolean isNumber(String str) {
		return str != null && str.matches("\\d+");
	}
}
