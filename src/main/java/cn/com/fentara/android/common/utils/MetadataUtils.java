/*
 * Collects meta name/content pairs from HTML into a Metadata map whose getters fall back to a
 * default.
 */
package cn.com.fentara.android.common.utils;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 读取页面中 &lt;meta name="..." content="..."/&gt; 形式的元数据
 */
public class MetadataUtils {
	/**
	 * Matches only lowercase meta tags with name before content; values cannot contain quote
	 * characters.
	 */
	private static final Pattern META = Pattern.compile("<meta\\s+name=[\"']([^\"']*)[\"']\\s+content=[\"']([^\"']*)[\"']");

	public static Metadata praseHtml(String html) {
		if (html == null) {
			return null;
		}
		Metadata metadata = new Metadata();
		Matcher m = META.matcher(html);
		while (m.find()) {
			// A repeated name keeps its last content.
			metadata.values.put(m.group(1), m.group(2));
		}
		return metadata;
	}

	public static class Metadata {
		private Map<String, String> values = new HashMap<String, String>();

		public int size() {
			return values.size();
		}

		public String getString(String key, String defValue) {
			String value = values.get(key);
			return value == null ? defValue : value;
		}

		public int getInt(String key, int defValue) {
			try {
				// A missing key passes null, which also throws NumberFormatException and yields
				// the default.
				return Integer.parseInt(values.get(key));
			} catch (NumberFormatException e) {
				return defValue;
			}
		}
	}
}
