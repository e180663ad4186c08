/*
 * Recognizes fentara links and opens the matching screen. getTarget picks the activity from the
 * host, and gotoURI passes the last path segment as the id extra.
 */
package cn.com.fentara.android.common.utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import cn.com.fentara.android.browser.module.bbs.BbsTopicBrowserActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;

/**
 * 应用内链接：fentara://article/文章id, fentara://topic/帖子id, fentara://forum/论坛id
 */
public class URIUtils {
	private static final String SCHEME = "fentara";

	public static boolean hasURI(String url) {
		return getTarget(url) != null;
	}

	public static void gotoURI(String url, Context context) {
		Class<?> target = getTarget(url);
		// Unknown links are ignored without any message.
		if (target != null) {
			Intent intent = new Intent(context, target);
			intent.putExtra("id", Uri.parse(url).getLastPathSegment());
			context.startActivity(intent);
		}
	}

	private static Class<?> getTarget(String url) {
		if (url == null) {
			return null;
		}
		Uri uri = Uri.parse(url);
		if (!SCHEME.equals(uri.getScheme()) || uri.getLastPathSegment() == null) {
			return null;
		}
		if ("article".equals(uri.getHost())) {
			return InformationArticleActivity.class;
		} else if ("topic".equals(uri.getHost())) {
			return BbsTopicBrowserActivity.class;
		} else if ("forum".equals(uri.getHost())) {
			return BbsTopicListActivity.class;
		}
		return null;
	}
}
