/*
 * Robolectric tests for ads and usage counting: the full-screen ad shown when the News tab comes
 * back, an article's title and corner ads, a channel's own title ad, and the user activity rows
 * kept in the local database until they are sent. The server-side counts are read from
 * MoreStub.hits by number before and after each action and compared as differences, so counts left
 * by earlier tests do not matter. The local table is checked with `activityRows()`, and static
 * fields are read with `field()`.
 */
package cn.com.fentara.android.browser.module.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.information.NewsListTest;
import cn.com.fentara.android.browser.utils.CountUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;
import server.MoreStub;

public class AdsTest extends AppTest {

	static void waitForTheStartsAds() throws Exception {
		// Waits for the ad interface and the reopen image in the HTTP cache, expiry ignored, so
		// that the ads are in place before a test relies on them.
		waitFor("the ads fetched at the start", () -> HttpUtils.getCacheIgnoreExpire(Config.getInterface("intf-ad-cms")) != null
				&& HttpUtils.getCacheIgnoreExpire(server.base() + "/img/ad-reopen.png") != null);
	}

	static long activityRows() {
		// Counts the rows still waiting in the user_activity_data table.
		return DatabaseUtils.queryNumEntries(Env.dbHelper.getReadableDatabase(), "user_activity_data");
	}

	// the full-screen ad when the News tab comes back
	@Test
	public void reopenAdCoversTheNewsTabForItsStayAndOpensItsLink() throws Exception {
		// An ActivityController is kept so the host can be paused, stopped, restarted and resumed.
		ActivityController<MainActivity> host = Robolectric.buildActivity(MainActivity.class).setup();
		InformationBrowserActivity news = tab(host.get(), "news");
		waitForTheStartsAds();
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.topActivity = new ComponentName(news, MainActivity.class);
		// The shadow ActivityManager reports one task with MainActivity on top when the app comes
		// back.
		shadowOf((ActivityManager) news.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
		int views = MoreStub.hits(8001);
		long left = System.currentTimeMillis();
		// Leaving and returning to the host is what brings up the reopen ad.
		host.pause().stop().restart().resume();
		ViewGroup content = (ViewGroup) news.findViewById(android.R.id.content);
		// The ad is the last child added to the content view.
		final View ad = content.getChildAt(content.getChildCount() - 1);
		assertTrue(ad instanceof ImageView);
		assertEquals(View.VISIBLE, ad.getVisibility());
		waitFor("the ad hidden after its stay", () -> ad.getVisibility() == View.INVISIBLE);
		// The ad stays at least 3000 ms after the host was left.
		assertTrue(System.currentTimeMillis() - left >= 3000);
		// Once hidden, the ad has one view counted under 8001.
		waitFor("the ad's view", () -> MoreStub.hits(8001) == views + 1);

		host.pause().stop().restart().resume();
		assertEquals(View.VISIBLE, ad.getVisibility());
		long now = SystemClock.uptimeMillis();
		// A touch down on the second ad hides it and opens its link as an ACTION_VIEW intent.
		ad.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 100, 100, 0));
		assertEquals(View.INVISIBLE, ad.getVisibility());
		Intent click = shadowOf(news).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, click.getAction());
		assertEquals(server.base() + "/article/page/1009", click.getDataString());
	}

	// the title ad and the corner ad of an article, its counters, and its activity row sent on Back
	@Test
	public void articleShowsItsAdsCountsAndSendsItsActivityRow() throws Exception {
		((Map<?, ?>) field(InformationArticleActivity.class, "AD_SHOW_TIME")).clear(); // a new process: no corner ad shown yet
		MainActivity main = main();
		waitForTheStartsAds();
		// Baselines for page views (11), title ad views (8101) and title ad clicks (8102).
		int pageViews = MoreStub.hits(11), adViews = MoreStub.hits(8101), adClicks = MoreStub.hits(8102);
		InformationArticleActivity article = MoreTest.openArticle(tab(main, "news"), 1);
		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		String ad = server.base() + "/article/page/1009";
		String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
		assertTrue(html.contains("<center><a href='" + ad + "'>2012款奥迪A6L 限时优惠 点击了解</a></center>"));
		// The string "ad_btxwz" must be gone from the loaded page.
		assertFalse(html.contains("ad_btxwz"));
		waitFor("the title ad's view", () -> MoreStub.hits(8101) == adViews + 1);
		// The WebView client claims the ad link, starts a view intent for it and counts one click.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, ad));
		assertEquals(ad, shadowOf(article).getNextStartedActivity().getDataString());
		waitFor("the title ad's click", () -> MoreStub.hits(8102) == adClicks + 1);

		final FrameLayout corner = (FrameLayout) article.findViewById(R.id.information_article_advert);
		waitFor("the corner ad", () -> corner.getVisibility() == View.VISIBLE);
		// Either of two corner ads may be shown, so the clicks under both numbers are summed and
		// either target is accepted.
		int clicks = MoreStub.hits(8202) + MoreStub.hits(8212);
		corner.getChildAt(0).performClick();
		String target = shadowOf(article).getNextStartedActivity().getDataString();
		assertTrue(target, target.equals(server.base() + "/article/page/1015") || target.equals(server.base() + "/article/page/1018"));
		waitFor("the corner ad's click", () -> MoreStub.hits(8202) + MoreStub.hits(8212) == clicks + 1);
		// The second child closes the corner ad.
		corner.getChildAt(1).performClick();
		assertEquals(View.GONE, corner.getVisibility());

		article.findViewById(R.id.information_article_pagedown_img).performClick();
		// Paging down counts a second page view: pages 1 and 2.
		waitFor("the page views", () -> MoreStub.hits(11) == pageViews + 2);
		int sent = MoreStub.activities().size();
		article.onBackPressed();
		// Back sends one event and removes the local row, so both conditions are awaited together.
		waitFor("the activity row sent", () -> MoreStub.activities().size() == sent + 1 && activityRows() == 0);
		JSONObject event = MoreStub.activities().get(sent);
		assertEquals(7, event.getInt("event"));
		assertEquals("pcauto-1001", event.getString("article"));
		// Event 7 carries the article and the pages seen, in order.
		assertEquals("[1,2]", event.getJSONArray("pages").toString());
	}

	// a channel's own title ad ("article-title" + channel id + ".") goes before the general one
	@Test
	public void channelTitleAdGoesBeforeTheGeneralOne() throws Exception {
		// Checks that the second channel's own title ad replaces the general one in the article
		// page.
		MainActivity main = main();
		waitForTheStartsAds();
		InformationBrowserActivity news = tab(main, "news");
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		bar.getChildAt(1).performClick();
		ListView list = (ListView) news.findViewById(R.id.information_infor_list); // until the list is the channel's own, a tap opens nothing
		waitFor("the channel's list", () -> NewsListTest.titles(list).contains("奥迪A6L 2012款上市 售价35.7万起"));
		InformationArticleActivity article = MoreTest.openArticle(news, 1);
		assertTrue(shadowOf((WebView) article.findViewById(R.id.information_article_webview)).getLastLoadDataWithBaseURL().data
				.contains("<a href='" + server.base() + "/article/page/1003'>新车频道：宝马新3系长轴距版抢先看</a>"));
	}

	// unsent activity rows stay until a send succeeds
	@Test
	public void activityRowsStayUntilSent() throws Exception {
		main();
		// The inserted row waits in the table as an unsent event.
		Env.dbHelper.getWritableDatabase().execSQL("insert into user_activity_data(event) values('\"event\":7,\"article\":\"pcauto-1004\"')");
		String base = System.getProperty("fentara.server");
		// Pointing the server at a closed port makes the send fail, and the row must stay.
		System.setProperty("fentara.server", "http://127.0.0.1:" + MoreTest.closedPort());
		try {
			CountUtils.sendUserActivityData();
			assertEquals(1, activityRows());
		} finally {
			// Restored in finally so later tests reach the server.
			System.setProperty("fentara.server", base);
		}
		int sent = MoreStub.activities().size();
		CountUtils.sendUserActivityData();
		// A successful send empties the table and delivers the row's article to the stub.
		assertEquals(0, activityRows());
		assertEquals("pcauto-1004", MoreStub.activities().get(sent).getString("article"));
	}

	static Object field(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// `get(null)` only works for a static field.
		return f.get(null);
	}
}
