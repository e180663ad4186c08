/*
 * Exercises the topic browser: paging a two-page topic, the more menu, a failed load and its
 * refresh, a reply, and the reading history. page() and url() read what the WebView was last
 * given. page() returns HTML passed with loadDataWithBaseURL, and url() returns a URL loaded
 * directly, so each check reads whichever the screen used for that step. more() taps the menu
 * button and picks an item of the dialog it opens. The assertions show item 0 refreshes, item 2
 * favourites and item 3 shows only the original poster. Topics are opened with the shared topic()
 * helper, which waits for the page counter.
 */
package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

public class BbsTopicTest extends BbsTest {

	static String page(BbsTopicBrowserActivity topic) {
		// The rendered HTML of the shown page, as last handed to loadDataWithBaseURL.
		return shadowOf((WebView) topic.findViewById(R.id.bbs_topic_browser_webview)).getLastLoadDataWithBaseURL().data;
	}

	static String url(BbsTopicBrowserActivity topic) {
		// After paging this is the server's page address with its pageNo parameter.
		return shadowOf((WebView) topic.findViewById(R.id.bbs_topic_browser_webview)).getLastLoadedUrl();
	}

	static void more(BbsTopicBrowserActivity topic, int item) {
		topic.findViewById(R.id.bbs_topic_browser_deal_img).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	/** a topic opens at 1/N and pages on; favourited it is listed under Favorites posts; only the original poster */
	@Test
	public void readTopic() throws Exception {
		final BbsTopicBrowserActivity topic = topic(2201, "宝马320i深度试驾");
		// This topic has two pages. Page up on page 1 and page down on page 2 leave the counter
		// unchanged, so paging stays within 1..N.
		assertEquals("1/2", text(topic, R.id.bbs_topic_browser_page_num));
		assertTrue(page(topic).contains("试驾了一下午，底盘扎实，转向精准。"));
		topic.findViewById(R.id.bbs_topic_browser_pageup_img).performClick();
		assertEquals("1/2", text(topic, R.id.bbs_topic_browser_page_num));
		topic.findViewById(R.id.bbs_topic_browser_pagedown_img).performClick();
		assertEquals("2/2", text(topic, R.id.bbs_topic_browser_page_num));
		assertEquals(server.base() + "/bbs/posts/2001?pageNo=2", url(topic));
		topic.findViewById(R.id.bbs_topic_browser_pagedown_img).performClick();
		assertEquals("2/2", text(topic, R.id.bbs_topic_browser_page_num));
		topic.findViewById(R.id.bbs_topic_browser_page_top_img).performClick();
		assertEquals("1/2", text(topic, R.id.bbs_topic_browser_page_num));

		more(topic, 2);
		assertEquals("帖子已添加到收藏夹！", ShadowToast.getTextOfLatestToast());
		// The favourite is checked in the Favorites tab's posts list, where it must be the first
		// row.
		MoreFavoriteActivity favorites = tab(main(), "favorite");
		favorites.findViewById(R.id.more_favorite_post_btn).performClick();
		ListView posts = (ListView) favorites.findViewById(R.id.more_favorite_activity_list);
		assertEquals("宝马320i深度试驾", text(posts.getAdapter().getView(0, null, posts), R.id.more_favorite_activity_item_title));

		more(topic, 3);
		// Original-poster mode reloads asynchronously; the result fits on one page and no longer
		// contains another user's post.
		waitFor("only the original poster", new Callable<Boolean>() {
			public Boolean call() {
				return "1/1".equals(text(topic, R.id.bbs_topic_browser_page_num));
			}
		});
		assertTrue(page(topic).contains("很平顺，几乎感觉不到。"));
		assertFalse(page(topic).contains("小王爱开车"));
	}

	/** a topic that the server doesn't have shows the load-failed text */
	@Test
	public void missingTopicShowsLoadFailed() throws Exception {
		// Id 99999 is not on the test server, so the default message is shown instead of a page.
		Intent intent = new Intent().putExtra("id", "99999");
		final BbsTopicBrowserActivity topic = Robolectric.buildActivity(BbsTopicBrowserActivity.class, intent).setup().get();
		waitFor("the load-failed text", new Callable<Boolean>() {
			public Boolean call() {
				return topic.findViewById(R.id.bbs_topic_browser_default_message).getVisibility() == View.VISIBLE;
			}
		});
	}

	/** a topic whose load failed (not on the server yet) shows once a refresh loads it */
	@Test
	public void refreshAfterFailedLoad() throws Exception {
		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		String session = AccoutUtils.getAccout("common").getSessionId();
		BbsApiService api = BbsApiService.getInstance(RuntimeEnvironment.getApplication());
		// Element 1 of postNewTopic's result is the new topic's URL, ending in a number and .html;
		// the regex splits it so the number can be raised.
		Matcher posted = Pattern.compile("(.*/)(\\d+)(\\.html)").matcher(api.postNewTopic(63, "先发的一个帖子", "内容五个字", session)[1]);
		assertTrue(posted.matches());
		// For a URL ending in /123.html, next ends in /124.html, the address the test expects the
		// following post to get; it does not exist yet, so the first load fails.
		String next = posted.group(1) + (Long.parseLong(posted.group(2)) + 1) + posted.group(3);
		Intent intent = new Intent().putExtra("url", next + "/1").putExtra("title", "刷新后的帖子");
		BbsTopicBrowserActivity topic = Robolectric.buildActivity(BbsTopicBrowserActivity.class, intent).setup().get();
		final View failed = topic.findViewById(R.id.bbs_topic_browser_default_message);
		waitFor("the load-failed text", new Callable<Boolean>() {
			public Boolean call() {
				return failed.getVisibility() == View.VISIBLE;
			}
		});
		// Posting now creates the topic at that address, and item 0 reloads it: the WebView shows
		// again and the failed text goes GONE.
		api.postNewTopic(63, "刷新后的帖子", "这回加载出来了。", session);
		more(topic, 0);
		waitText(topic, R.id.bbs_topic_browser_page_num, "1/1");
		assertTrue(page(topic).contains("这回加载出来了。"));
		assertEquals(View.VISIBLE, topic.findViewById(R.id.bbs_topic_browser_webview).getVisibility());
		assertEquals(View.GONE, failed.getVisibility());
	}

	/** a reply shows on the topic's last page, where the browser goes back to */
	@Test
	public void replyShowsOnLastPage() throws Exception {
		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		final BbsTopicBrowserActivity topic = topic(2201, "宝马320i深度试驾");
		topic.findViewById(R.id.bbs_topic_browser_reply_button).performClick();
		// The reply screen is started for a result, and that result is handed back to the browser
		// by hand with receiveResult.
		Intent intent = shadowOf(topic).getNextStartedActivityForResult().intent;
		BbsTopicNewActivity reply = Robolectric.buildActivity(BbsTopicNewActivity.class, intent).setup().get();
		String text = "hello world " + System.nanoTime();
		((EditText) reply.findViewById(R.id.bbs_topic_new_content_edittext)).setText(text);
		reply.findViewById(R.id.bbs_send_topic_button).performClick();
		waitToast("回帖成功!");
		assertTrue(reply.isFinishing());
		shadowOf(topic).receiveResult(intent, Activity.RESULT_OK, shadowOf(reply).getResultIntent());
		// Receiving the reply's result moves the browser to the last page (2/2 here), whose URL is
		// fetched again to find the unique reply text.
		waitText(topic, R.id.bbs_topic_browser_page_num, "2/2");
		assertEquals(server.base() + "/bbs/posts/2001?pageNo=2", url(topic));
		assertTrue(HttpUtils.invokeText(url(topic)).contains(text));
	}

	/** the topics read are listed newest first, open again, and clear */
	@Test
	public void historyListsAndClears() throws Exception {
		// Two topics are read in this order, so the history lists the second one first.
		topic(2201, "3系保养价格一览");
		topic(2201, "3系和A4L怎么选");
		MainActivity main = main();
		BbsMainActivity bbs = tab(main, "bbs");
		bbs.findViewById(R.id.bbs_main_history_btn).performClick();
		BbsMainHistoryActivity history = (BbsMainHistoryActivity) bbs.getLocalActivityManager().getActivity("history");
		ListView list = (ListView) history.findViewById(R.id.bbs_main_history_list);
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("3系和A4L怎么选", text(list.getAdapter().getView(0, null, list), R.id.bbs_main_history_list_item_title));
		assertEquals("3系保养价格一览", text(list.getAdapter().getView(1, null, list), R.id.bbs_main_history_list_item_title));

		// Row 1 is the older topic; tapping it reopens that topic from the history.
		list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
		final BbsTopicBrowserActivity topic = Robolectric.buildActivity(BbsTopicBrowserActivity.class,
				shadowOf(history).getNextStartedActivity()).setup().get();
		waitText(topic, R.id.bbs_topic_browser_page_num, "1/1");
		assertTrue(page(topic).contains("4S店小保养一千出头。"));

		// The edit button asks to clear the history; confirming empties the list and shows the
		// empty text.
		bbs.findViewById(R.id.bbs_main_edit).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(0, list.getAdapter().getCount());
		assertEquals(View.VISIBLE, history.findViewById(R.id.bbs_main_history_empty_text).getVisibility());
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		bbs.findViewById(R.id.bbs_main_edit).performClick();
		// With the history empty, the edit button opens no new dialog and only shows the 浏览记录为空.
		// toast.
		assertEquals(confirm, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("浏览记录为空.", ShadowToast.getTextOfLatestToast());
	}
}
