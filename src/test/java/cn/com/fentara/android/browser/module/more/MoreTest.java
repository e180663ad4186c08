/*
 * Robolectric tests for the More tab screens and shared services: favourites, the settings rows
 * with their alarms and push service, account rows, cache clearing, the download cache, the about
 * page and the exit dialog. Most screens are built from the intent a shadow recorded as started,
 * with `Robolectric.buildActivity(...).setup()`, so each screen runs as if opened by the app. Rows
 * are tapped either through `performItemClick` or through real touch events, so that long presses
 * and swipes count. Settings are read from the app_info table, and alarms are found by the class
 * their intent targets.
 */
package cn.com.fentara.android.browser.module.more;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.bbs.BbsTopicBrowserActivity;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.offline.OfflineAlarmReceiver;
import cn.com.fentara.android.common.activity.CommonLoginActivity;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.service.MessageService;
import cn.com.fentara.android.common.utils.AccoutUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.PreferencesUtils;
import server.MoreStub;

public class MoreTest extends AppTest {

	/** opens the article at row n of the news list (row 1 is the first under the header) */
	public static InformationArticleActivity openArticle(InformationBrowserActivity news, final int n) throws Exception {
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		// The count must exceed n + 1, so for n = 1 at least three rows, beyond the header, must
		// be loaded before the tap.
		waitFor("the news list", () -> list.getAdapter().getCount() > n + 1);
		list.performItemClick(null, n, 0);
		InformationArticleActivity article = Robolectric.buildActivity(InformationArticleActivity.class,
				shadowOf(news).getNextStartedActivity()).setup().get();
		TextView pages = (TextView) article.findViewById(R.id.information_article_current_page_num);
		// A page counter starting with "1/" means the article's first page is shown.
		waitFor("the article", () -> pages.getText().toString().startsWith("1/"));
		return article;
	}

	/** the screen that row n of the More tab opens */
	static <T extends android.app.Activity> T more(MainActivity main, int n, Class<T> screen) {
		MoreMainActivity more = tab(main, "more");
		ListView list = (ListView) more.findViewById(R.id.more_main_menu_list);
		list.performItemClick(null, n, 0);
		Intent intent = shadowOf(more).getNextStartedActivity();
		// The started screen's class is checked first, so a wrong row fails here rather than in
		// the build.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	public static void idle() {
		// Runs the tasks waiting on the main looper.
		shadowOf(android.os.Looper.getMainLooper()).idle();
	}

	/** taps an item of the News tab's menu */
	public static void newsMenu(InformationBrowserActivity news, int item) {
		// Opens the menu popup with the menu key, unlike NewsListTest.menu, which taps the menu
		// image.
		news.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(item).performClick();
	}

	public static void clickDialog(int which) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(which).performClick();
		// Idling after the click lets the work the button posted run before the test checks its
		// effects.
		idle();
	}

	public static String dialogMessage() {
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
	}

	@Test
	public void starredArticleIsListedOpensAndIsDeletedByLongPress() throws Exception {
		MainActivity main = main();
		InformationArticleActivity article = openArticle(tab(main, "news"), 1);
		article.findViewById(R.id.information_article_favorite_image).performClick();
		assertEquals("文章已添加到收藏夹！", ShadowToast.getTextOfLatestToast());

		MoreFavoriteActivity favorites = tab(main, "favorite");
		ListView list = (ListView) favorites.findViewById(R.id.more_favorite_activity_list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("[新车] 全新一代凯美瑞正式上市 售价17.98万起",
				((TextView) row.findViewById(R.id.more_favorite_activity_item_title)).getText().toString());

		list.performItemClick(row, 0, 0);
		Intent intent = shadowOf(favorites).getNextStartedActivity();
		InformationArticleActivity opened = Robolectric.buildActivity(InformationArticleActivity.class, intent).setup().get();
		TextView pages = (TextView) opened.findViewById(R.id.information_article_current_page_num);
		waitFor("the favourite article", () -> "1/3".equals(pages.getText().toString()));

		// The touch needs a laid-out child of the list; the row built through the adapter above is
		// not attached to it.
		View shown = list.getChildAt(0);
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, shown.getLeft() + 10, shown.getTop() + 10, 0));
		// Holding the finger down for a second passes the long-press timeout, so the release opens
		// no article.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		list.dispatchTouchEvent(MotionEvent.obtain(now, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, shown.getLeft() + 10, shown.getTop() + 10, 0));
		idle();
		assertNull(shadowOf(favorites).getNextStartedActivity());
		assertEquals("确定要删除此收藏？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("删除成功！", ShadowToast.getTextOfLatestToast());
		// Deleting the last favourite clears the adapter and shows the empty view.
		assertNull(list.getAdapter());
		assertEquals(View.VISIBLE, favorites.findViewById(R.id.more_favorite_activity_list_empty).getVisibility());
	}

	// the bin clears the favourites of the shown type only; forum posts open the topic
	@Test
	public void binClearsOneTypeOfFavourites() throws Exception {
		// Rows are written straight into favorites_data: type 1 is a forum post, type 0 an
		// article.
		ContentValues post = new ContentValues();
		post.put("url", server.base() + "/bbs/topic/3001/10001");
		post.put("title", "我的凯美瑞提车作业");
		post.put("type", 1);
		Env.dbHelper.getWritableDatabase().insert("favorites_data", null, post);
		ContentValues article = new ContentValues();
		article.put("org_id", "1003");
		article.put("url", server.base() + "/article/page/1003");
		article.put("title", "宝马新3系长轴距版北京车展首发");
		article.put("type", 0);
		Env.dbHelper.getWritableDatabase().insert("favorites_data", null, article);

		MoreFavoriteActivity favorites = tab(main(), "favorite");
		ListView list = (ListView) favorites.findViewById(R.id.more_favorite_activity_list);
		favorites.findViewById(R.id.more_favorite_post_btn).performClick();
		assertEquals(1, list.getAdapter().getCount());
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Intent topic = shadowOf(favorites).getNextStartedActivity();
		assertEquals(BbsTopicBrowserActivity.class.getName(), topic.getComponent().getClassName());
		assertEquals(server.base() + "/bbs/topic/3001/10001", topic.getStringExtra("url"));

		// The bin clears only the type shown; tapping it again on the now-empty type gives the "no
		// content" toast.
		favorites.findViewById(R.id.more_favorite_activity_delete).performClick();
		assertEquals("清空所有该类收藏吗？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("清空成功！", ShadowToast.getTextOfLatestToast());
		favorites.findViewById(R.id.more_favorite_activity_delete).performClick();
		assertEquals("此类收藏无内容！", ShadowToast.getTextOfLatestToast());

		favorites.findViewById(R.id.more_favorite_article_btn).performClick();
		// The article favourite is still there.
		assertEquals(1, list.getAdapter().getCount());
	}

	/** taps row n of the settings list where the user sees it */
	public static void tapSetting(MoreSettingActivity settings, int n) {
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		// Turns adapter position n into a child index by taking away the first visible position,
		// so row n must be on screen.
		View row = list.getChildAt(n - list.getFirstVisiblePosition());
		// A tap with no movement, at the row's vertical middle.
		swipe(list, row.getLeft() + 10, (row.getTop() + row.getBottom()) / 2f, 0);
	}

	/** puts a finger down on the list, moves it by dy and lifts it */
	static void swipe(ListView list, float x, float y, float dy) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // lays the list out again after a change
		long now = SystemClock.uptimeMillis();
		list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		// A zero dy sends only down and up, a tap; otherwise a move comes between them.
		if (dy != 0) {
			list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
		}
		list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
		// Leaves 200 ms for the handlers the touch posted.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
	}

	static String setting(String name) {
		Cursor c = Env.dbHelper.getReadableDatabase().rawQuery("select value from app_info where name=?", new String[] { name });
		try {
			// Returns null when app_info has no row with that name; the cursor is closed in every
			// case.
			return c.moveToFirst() ? c.getString(0) : null;
		} finally {
			c.close();
		}
	}

	public static ScheduledAlarm alarmFor(Class<?> target) {
		AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		// Returns the first alarm whose pending intent targets the class, or null if none does.
		for (ScheduledAlarm alarm : shadowOf(alarms).getScheduledAlarms()) {
			Intent intent = shadowOf(alarm.operation).getSavedIntent();
			if (intent.getComponent().getClassName().equals(target.getName())) {
				return alarm;
			}
		}
		return null;
	}

	// offline and push settings
	@Test
	public void settingsArmAndCancelTheOfflineAndPushAlarms() throws Exception {
		MoreSettingActivity settings = more(main(), 0, MoreSettingActivity.class);
		// Defaults: offline download closed and push off.
		assertEquals("close_offline", setting("offline_status"));
		assertEquals("no", setting("pushMessage_status"));

		tapSetting(settings, 4);
		assertEquals("请确认网络状态", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("设置成功!", ShadowToast.getTextOfLatestToast());
		assertEquals("wifi", setting("offline_status"));
		ScheduledAlarm offline = alarmFor(OfflineAlarmReceiver.class);
		assertNotNull(offline);
		// The offline alarm repeats every 10 minutes, 600000 ms.
		assertEquals(10 * 60 * 1000, offline.getIntervalMs());
		tapSetting(settings, 5);
		assertEquals("close_offline", setting("offline_status"));
		assertNull(alarmFor(OfflineAlarmReceiver.class));

		tapSetting(settings, 7);
		assertEquals("yes", setting("pushMessage_status"));
		ScheduledAlarm push = alarmFor(MessageService.class);
		assertNotNull(push);
		long latest = PreferencesUtils.getPreference(settings, "message", "latestTime", 0L);
		// Turning push on sets latestTime about 30 minutes before now, with a minute of leeway.
		assertTrue(Math.abs(System.currentTimeMillis() - 30 * 60 * 1000 - latest) < 60000);

		// Runs the service with the alarm's own intent; it posts two notifications, and the one
		// with id 3 is checked.
		Robolectric.buildService(MessageService.class, shadowOf(push.operation).getSavedIntent()).create().startCommand(0, 1);
		NotificationManager nm = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor("the push messages", () -> shadowOf(nm).getAllNotifications().size() == 2);
		Notification message = shadowOf(nm).getNotification(3);
		View view = message.contentView.apply(settings, null);
		assertEquals("北京宝马3系优惠4万", ((TextView) view.findViewById(R.id.message_title)).getText().toString());
		assertEquals("北京地区宝马3系现车充足，最高优惠4万元。", ((TextView) view.findViewById(R.id.message_text)).getText().toString());
		assertTrue(PreferencesUtils.getPreference(settings, "message", "latestTime", 0L) > latest);
		ServiceController<MessageService> again = Robolectric.buildService(MessageService.class).create().startCommand(0, 2);
		// A second run finds nothing new, stops itself and leaves notification 3 as the same
		// object.
		waitFor("the second check", () -> shadowOf(again.get()).isStoppedBySelf());
		assertSame(message, shadowOf(nm).getNotification(3));

		tapSetting(settings, 7);
		assertEquals("no", setting("pushMessage_status"));
		assertNull(alarmFor(MessageService.class));
	}

	// a swipe that ends on a row changes nothing; on a short screen, scrolled down, a tap sets the row it hits
	@Test
	@org.robolectric.annotation.Config(qualifiers = "h240dp")
	public void settingsFollowTapsOnly() throws Exception {
		MoreSettingActivity settings = more(main(), 0, MoreSettingActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		View first = list.getChildAt(1);
		// Pressing row 1 and moving by a row's height must not count as a tap: no toast, dialog,
		// screen or change.
		swipe(list, first.getLeft() + 10, first.getTop() + 5, first.getHeight());
		assertNull(ShadowToast.getTextOfLatestToast());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		assertNull(shadowOf(settings).getNextStartedActivity());
		assertEquals("no", setting("pushMessage_status"));

		// Scrolled down, tapSetting's position conversion still hits rows 4 and 5.
		list.setSelection(7);
		idle();
		tapSetting(settings, 4);
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertEquals("wifi", setting("offline_status"));
		tapSetting(settings, 5);
		assertEquals("close_offline", setting("offline_status"));
	}

	// account rows
	@Test
	public void accountRowsLogInAndOut() throws Exception {
		// Rows 1 and 2 start the two login screens while logged out; after a login, row 1 names
		// the account and offers a logout.
		InformationBrowserActivity news = tab(main(), "news");
		newsMenu(news, R.id.information_menu_child_setting);
		MoreSettingActivity settings = Robolectric.buildActivity(MoreSettingActivity.class, shadowOf(news).getNextStartedActivity()).setup().get();
		tapSetting(settings, 1);
		assertEquals(CommonLoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
		tapSetting(settings, 2);
		Intent weibo = shadowOf(settings).getNextStartedActivity();
		assertEquals(WeiboLoginActivity.class.getName(), weibo.getComponent().getClassName());
		// The WebViewLoginActivity intent is marked as coming from the settings screen through the
		// weiboSetting extra.
		assertTrue(weibo.getBooleanExtra("weiboSetting", false));

		assertEquals(1, AccoutUtils.login("fentara", "123456"));
		settings = more(main(), 0, MoreSettingActivity.class);
		ListView list = (ListView) settings.findViewById(R.id.more_setting_listview);
		TextView row1 = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.more_setting_list_title);
		assertEquals("已绑定太平洋通行证:fentara", row1.getText().toString());
		tapSetting(settings, 1);
		assertEquals("请选择操作", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertFalse(AccoutUtils.isLogin("common"));
		// The row is rebuilt through the adapter to read its title after the logout.
		row1 = (TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.more_setting_list_title);
		assertEquals("使用太平洋账号登陆", row1.getText().toString());
	}

	@Test
	public void clearingTheCacheEmptiesTheCacheAndOfflineFoldersAndRefetchesTheAds() throws Exception {
		MainActivity main = main();
		// A cached page and a file in the offline folder are placed so that clearing can be seen.
		File page = HttpUtils.downloadWithCache(server.base() + "/article/page/1002", 2, 3600, false);
		File offline = new File(Env.offlineUnZip, "1002/meta.json");
		offline.getParentFile().mkdirs();
		assertTrue(offline.createNewFile());
		String info = Config.getInterface("intf-ad-info") + "?id=1001&media=js", cms = Config.getInterface("intf-ad-cms");
		waitFor("the start's ads", () -> HttpUtils.getCacheIgnoreExpire(info) != null && HttpUtils.getCacheIgnoreExpire(cms) != null);
		// The ad files are backdated to 1000 ms after the epoch so that a refetch shows as a later
		// modification time.
		HttpUtils.getCacheIgnoreExpire(info).setLastModified(1000);
		HttpUtils.getCacheIgnoreExpire(cms).setLastModified(1000);

		MoreCacheActivity cache = more(main, 1, MoreCacheActivity.class);
		assertEquals("正在清除缓存...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage().toString());
		waitToast("清除缓存成功!");
		assertTrue(cache.isFinishing());
		assertFalse(page.exists());
		// The offline folder itself stays; only its contents go.
		assertEquals(0, Env.offlineUnZip.list().length);
		waitFor("the ads fetched again", () -> HttpUtils.getCacheIgnoreExpire(info) != null && HttpUtils.getCacheIgnoreExpire(info).lastModified() > 1000
				&& HttpUtils.getCacheIgnoreExpire(cms) != null && HttpUtils.getCacheIgnoreExpire(cms).lastModified() > 1000);
	}

	// the download cache: a fresh copy is used without asking, a refresh or an expired copy asks again
	@Test
	public void downloadCacheAnswersUntilExpiredOrRefreshed() throws Exception {
		// Traces the cache through hit counts: a first download counts 1; a second within 3600 s
		// reuses the file; a refresh counts 2; backdating the file by 3601 s expires it, so the
		// next call counts 3.
		String url = server.base() + "/counter/count?id=8999";
		int hits = MoreStub.hits(8999);
		File first = HttpUtils.downloadWithCache(url, 1, 3600, false);
		assertEquals(first, HttpUtils.downloadWithCache(url, 1, 3600, false));
		assertEquals(hits + 1, MoreStub.hits(8999));
		HttpUtils.downloadWithCache(url, 1, 3600, true);
		assertEquals(hits + 2, MoreStub.hits(8999));
		first.setLastModified(System.currentTimeMillis() - 3601 * 1000L);
		HttpUtils.downloadWithCache(url, 1, 3600, false);
		assertEquals(hits + 3, MoreStub.hits(8999));
		// The refetched copy replaces the file at the same path.
		assertEquals(first, HttpUtils.getCacheIgnoreExpire(url));
	}

	/** a port on which nothing listens */
	public static int closedPort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		socket.close();
		// The port the system chose is read after closing, so nothing listens on it.
		return socket.getLocalPort();
	}

	@Test
	public void aboutShowsTheVersionAndTheAboutPage() throws Exception {
		MoreAboutActivity about = more(main(), 2, MoreAboutActivity.class);
		assertEquals("当前版本号：v2.2", ((TextView) about.findViewById(R.id.more_about_version_text)).getText().toString());
		String url = shadowOf((WebView) about.findViewById(R.id.more_about_web_view)).getLastLoadedUrl();
		assertEquals(server.base() + "/cms/about", url);
		// The loaded URL is fetched directly to check that it serves the about page.
		assertTrue(HttpUtils.invokeText(url).contains("<h2>关于我们</h2>"));
	}

	@Test
	public void backOnTheNewsTabAndTheMenusExitAskBeforeClosing() throws Exception {
		// Back on the News tab and the menu's exit item show the same dialog; the negative button
		// keeps the app open and the positive one finishes it.
		MainActivity main = main();
		InformationBrowserActivity news = tab(main, "news");
		news.onBackPressed();
		assertEquals("确定要退出太平洋汽车吗？", dialogMessage());
		assertEquals("退出", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		clickDialog(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(main.isFinishing());

		newsMenu(news, R.id.information_menu_child_exit);
		assertEquals("确定要退出太平洋汽车吗？", dialogMessage());
		clickDialog(DialogInterface.BUTTON_POSITIVE);
		assertTrue(main.isFinishing());
	}
}
