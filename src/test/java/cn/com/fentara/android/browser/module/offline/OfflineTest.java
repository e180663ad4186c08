/*
 * Robolectric tests of the offline article download. Each test starts OfflineService, either
 * directly or through the news menu, a boot broadcast or the alarm. It then polls the notification
 * text (read by notice) and the folders under Env.offlineUnZip until the run is over. The @Before
 * method gives every test a mounted card and a connected Wi-Fi network, and network swaps the
 * connection type. Two helpers add paths to the shared test server: holdChannels stalls the
 * channel list until the latch hold is released, and cutFirstZip sends only half of article 1001's
 * zip. Tests point the "fentara.server" property at these paths and restore it in finally.
 */
package cn.com.fentara.android.browser.module.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.webkit.WebView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.more.MoreTest;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

public class OfflineTest extends AppTest {
	/**
	 * Folder names expected under Env.offlineUnZip after a full download, already in the sorted
	 * order that offlineArticles returns, so the two lists can be compared directly.
	 */
	private static final String[] ARTICLES = { "1001", "1002", "1003", "1004", "1005", "1006", "1007", "1008", "1009" };
	/**
	 * Read by the /hold/ handler each time a request comes in, so a test sets a fresh latch before
	 * the request while the handler itself is registered only once.
	 */
	private static CountDownLatch hold;
	private Application app;

	@Before
	public void wifiAndCard() {
		app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		network(ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Replaces the active connection with a connected one of the given type. In the first test,
	 * TYPE_MOBILE makes the menu ask for confirmation before downloading.
	 */
	void network(int type) {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	/** the text the offline notification shows, or null when there is none */
	String notice() {
		// Only notification id 0 is looked at; the RemoteViews are inflated so the progress text
		// can be read the way the user would see it.
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		return n == null ? null : ((TextView) n.contentView.apply(app, null).findViewById(R.id.offline_notification_progresstext)).getText().toString();
	}

	/** the screen that the offline notification opens */
	OfflineActivity progressScreen() {
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(0);
		// Builds the screen from the PendingIntent's saved intent, so the test opens exactly what
		// tapping the notification opens.
		return Robolectric.buildActivity(OfflineActivity.class, shadowOf(n.contentIntent).getSavedIntent()).setup().get();
	}

	ServiceController<OfflineService> run(int type) {
		// Flags 0 and start id 1; tests that send more commands to the same service use ids 2 and
		// 3.
		return Robolectric.buildService(OfflineService.class, new Intent().putExtra("type", type)).create().startCommand(0, 1);
	}

	void waitForTheRunToEnd() throws Exception {
		// A run counts as finished only when both hold: the wake lock has been released (null) and
		// OfflineDownload.switcher is false.
		waitFor("the run's end", () -> OfflineService.wakeLock == null && !OfflineDownload.switcher);
	}

	String[] offlineArticles() {
		// File.list gives no particular order, so the names are sorted before they are compared
		// with ARTICLES.
		String[] names = Env.offlineUnZip.list();
		Arrays.sort(names);
		return names;
	}

	@Test
	public void menuDownloadsTheArticlesWhichThenOpenWithoutTheServer() throws Exception {
		MainActivity main = main();
		InformationBrowserActivity news = tab(main, "news");
		// Switched to mobile after main() has started, so the menu sees a non-Wi-Fi network and
		// shows the traffic warning.
		network(ConnectivityManager.TYPE_MOBILE);
		MoreTest.newsMenu(news, R.id.information_menu_child_offine_download);
		assertEquals("你现在处于非Wi-Fi网络，执行离线下载会导致较大流量，确认继续吗？", MoreTest.dialogMessage());
		MoreTest.clickDialog(DialogInterface.BUTTON_POSITIVE);
		// The positive button only records the service start; Robolectric does not run it, so the
		// test builds the service from that intent itself.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(OfflineService.HAND, intent.getIntExtra("type", -1));
		Robolectric.buildService(OfflineService.class, intent).create().startCommand(0, 1);
		assertEquals("准备离线下载文章...", ShadowToast.getTextOfLatestToast());
		waitFor("the download", () -> "离线下载成功,更新了9篇文章.".equals(notice()));
		waitFor("the unzipped articles", () -> new File(Env.offlineUnZip, "1009/meta.json").exists());
		assertEquals(Arrays.asList(ARTICLES), Arrays.asList(offlineArticles()));
		// The download has to be fully over before the server address changes below, or the run
		// would hit the closed port.
		waitForTheRunToEnd();

		String base = System.getProperty("fentara.server");
		// With the server on a closed port, any network fetch fails, so the pages checked below
		// can only come from the unzipped archive.
		System.setProperty("fentara.server", "http://127.0.0.1:" + MoreTest.closedPort());
		try {
			InformationArticleActivity article = MoreTest.openArticle(news, 2);
			TextView pages = (TextView) article.findViewById(R.id.information_article_current_page_num);
			assertEquals("1/2", pages.getText().toString());
			WebView web = (WebView) article.findViewById(R.id.information_article_webview);
			// The HTML is loaded with the unzipped article folder as its base URL, so relative
			// resources resolve to local files.
			assertEquals("file://" + Env.offlineUnZip + "/1002/", shadowOf(web).getLastLoadDataWithBaseURL().baseUrl);
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("帕萨特1.8TSI搭载EA888发动机"));
			article.findViewById(R.id.information_article_pagedown_img).performClick();
			assertEquals("2/2", pages.getText().toString());
			assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("实测百公里油耗9.1L"));
		} finally {
			System.setProperty("fentara.server", base);
		}
	}

	// a later download keeps what is still listed (OfflineZip equal by id), fetches the rest and removes the others
	@Test
	public void secondDownloadKeepsListedArticlesAndRemovesTheOthers() throws Exception {
		main();
		// Article 1005 is in the server's list and 999 is not; both start as empty meta.json
		// files.
		File kept = new File(Env.offlineUnZip, "1005/meta.json"), gone = new File(Env.offlineUnZip, "999/meta.json");
		kept.getParentFile().mkdirs();
		gone.getParentFile().mkdirs();
		assertTrue(kept.createNewFile() && gone.createNewFile());
		run(OfflineService.HAND);
		// Eight, not nine: 1005 is already present and is not fetched again.
		waitFor("the download", () -> "离线下载成功,更新了8篇文章.".equals(notice()));
		waitFor("the clean-up", () -> !gone.getParentFile().exists());
		waitFor("the unzipped articles", () -> Arrays.asList(offlineArticles()).equals(Arrays.asList(ARTICLES)));
		// The file is still the empty one created above, which shows that 1005 was kept rather
		// than re-downloaded.
		assertEquals(0, kept.length());
		waitForTheRunToEnd();

		OfflineActivity screen = progressScreen();
		assertEquals("离线下载成功,更新了8篇文章.", ((TextView) screen.findViewById(R.id.offline_notification_progresstext)).getText().toString());
		screen.findViewById(android.R.id.button1).performClick();
		assertTrue(screen.isFinishing());
		// After a finished run the button only closes the screen; unlike during a download, it
		// sends no cancel intent.
		assertNull(shadowOf(screen).getNextStartedService());
		run(OfflineService.HAND);
		// All nine articles are already present, so the second run reports that nothing is newer.
		waitFor("the second download", () -> "离线下载文章已经是最新.".equals(notice()));
		waitForTheRunToEnd();
	}

	// OfflineReceiver after boot and OfflineAlarmReceiver start automatic runs; an automatic run downloads on Wi-Fi
	// only when switched on and 4 hours after the last download
	@Test
	public void automaticRunsDownloadOnlyWhenSwitchedOnAndDue() throws Exception {
		main();
		// The boot broadcast both starts an AUTO run and sets the OfflineAlarmReceiver alarm
		// checked below.
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		MoreTest.idle();
		assertEquals(OfflineService.AUTO, shadowOf(app).getNextStartedService().getIntExtra("type", -1));
		assertNotNull(MoreTest.alarmFor(OfflineAlarmReceiver.class));
		MoreTest.alarmFor(OfflineAlarmReceiver.class).operation.send();
		MoreTest.idle();
		Intent alarm = shadowOf(app).getNextStartedService();
		assertEquals(OfflineService.class.getName(), alarm.getComponent().getClassName());
		assertEquals(OfflineService.AUTO, alarm.getIntExtra("type", -1));

		ServiceController<OfflineService> service = Robolectric.buildService(OfflineService.class, alarm).create();
		// Moves the last download back past the interval so the run is due; nothing downloads
		// anyway, because offline_status has not yet been set to wifi.
		OfflineService.preDownloadTime -= OfflineService.intervalDownloadTime + 1000;
		service.startCommand(0, 1);
		waitForTheRunToEnd();
		assertEquals(0, Env.offlineUnZip.list().length);

		Env.dbHelper.getWritableDatabase().execSQL("update app_info set value='wifi' where name='offline_status'");
		// The last download is set 60 s short of the interval (elapsed = interval − 60000), so the
		// run is not due; the unchanged preDownloadTime afterwards shows no download was started.
		long last = OfflineService.preDownloadTime = System.currentTimeMillis() - OfflineService.intervalDownloadTime + 60000;
		service.startCommand(0, 2);
		waitForTheRunToEnd();
		assertEquals(0, Env.offlineUnZip.list().length);
		assertEquals(last, OfflineService.preDownloadTime);

		// Another 120 s back makes elapsed = interval + 60000, which is past the interval, so this
		// run downloads all nine articles.
		OfflineService.preDownloadTime -= 120000;
		service.startCommand(0, 3);
		waitFor("the automatic download", () -> "离线下载成功,更新了9篇文章.".equals(notice()));
		waitForTheRunToEnd();
	}

	// the notification opens OfflineActivity, which shows the progress and cancels the download
	@Test
	public void offlineActivityShowsTheProgressAndCancels() throws Exception {
		main();
		hold = new CountDownLatch(1);
		holdChannels();
		String base = System.getProperty("fentara.server");
		// Every request now goes through the /hold/ handler, so the run stalls while it fetches
		// the channel list.
		System.setProperty("fentara.server", base + "/hold");
		try {
			ServiceController<OfflineService> service = run(OfflineService.HAND);
			// "准备中" stays in the notification for as long as the channel list is blocked.
			waitFor("the list being fetched", () -> "准备中".equals(notice()));
			OfflineActivity screen = progressScreen();
			assertEquals("离线下载(正在获取文章列表...)",
					((TextView) screen.findViewById(R.id.offline_notification_title)).getText().toString());

			screen.findViewById(android.R.id.button1).performClick();
			assertTrue(screen.isFinishing());
			Intent cancel = shadowOf(screen).getNextStartedService();
			assertTrue(cancel.getBooleanExtra("cancel", false));
			// The cancel intent goes to the same service instance; the notification disappears at
			// once, before the blocked fetch has returned.
			service.withIntent(cancel).startCommand(0, 2);
			assertNull(notice());
			// Releases the blocked channel request so the cancelled run can reach its end.
			hold.countDown();
			waitForTheRunToEnd();
			assertNull(notice());
			assertTrue(Env.offlineUnZip.list().length <= 1);
		} finally {
			// Counting down again in finally releases a server thread that is still waiting if an
			// assertion failed before the release above.
			hold.countDown();
			System.setProperty("fentara.server", base);
		}
	}

	// the network drops while an archive comes in: the run fails and the part that came is not unzipped
	@Test
	public void anArchiveCutByTheNetworkIsNotUnzipped() throws Exception {
		main();
		// The latch must exist before the zip is requested, because the handler decides between
		// stalling and truncating when the request arrives.
		rest = new CountDownLatch(1);
		String base = cutFirstZip();
		try {
			run(OfflineService.HAND);
			// firstZips reaching 1 means the handler has already sent the first half of the 1001
			// zip.
			waitFor("half of the first archive", () -> firstZips == 1);
			shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
			Thread.sleep(5500); // the download looks at the network every 5 seconds
			// The rest of the bytes are released only after the network is gone, so the run has
			// already failed by the time they arrive.
			rest.countDown();
			waitFor("the failure", () -> "网络设置更改,离线文章下载失败.".equals(notice()));
			waitForTheRunToEnd();
			assertFalse(new File(Env.offlineUnZip, "1001").exists());
		} finally {
			rest.countDown();
			System.setProperty("fentara.server", base);
		}
	}

	// the first article, repeated to fill the list up to 35, is fetched once, also when its archive does not unzip
	@Test
	public void aRepeatedArticleIsFetchedOnce() throws Exception {
		main();
		// With no latch, the handler ends the response cleanly after half the bytes, giving a
		// complete but truncated archive.
		rest = null;
		String base = cutFirstZip();
		try {
			run(OfflineService.HAND);
			waitForTheRunToEnd();
			// Although article 1001 appears more than once in the list, its zip is requested only
			// once.
			assertEquals(1, firstZips);
		} finally {
			System.setProperty("fentara.server", base);
		}
	}

	/**
	 * points the app at base + "/cut/...", which answers as base + "/..." and lists the offline zips under it too; the
	 * zip of article 1001 stops halfway until rest is let go, or ends there when rest is null. Returns the base.
	 */
	static synchronized String cutFirstZip() {
		// The counter is reset on every call, but the handler is registered only once, guarded by
		// cut.
		firstZips = 0;
		if (!cut) {
			cut = true;
			server.handle("/cut/", r -> {
				// Fetches the real response from the same path without the /cut prefix.
				byte[] bytes = HttpUtils.invokeData(server.base() + "/" + r.path);
				if (!r.path.equals("offline/zip/1001.zip")) {
					// For every path except the 1001 zip, the JSON has its escaped slashes
					// unescaped, and offline URLs are rewritten to /cut/offline/ so that zip
					// downloads also come back through this handler.
					String text = new String(bytes, "UTF-8").replace("\\/", "/").replace(server.url("/offline/"), server.url("/cut/offline/"));
					r.send(200, "application/json", text.getBytes("UTF-8"));
					return;
				}
				firstZips++;
				// The latch is copied once, so the header length and the wait below both follow
				// the same choice.
				CountDownLatch wait = rest;
				// For a 1000-byte zip with no latch, the header declares 500, the handler writes
				// bytes 0–499 and closes. With a latch, it declares 1000, writes 500, waits, then
				// writes the other 500.
				r.exchange.sendResponseHeaders(200, wait == null ? bytes.length / 2 : bytes.length);
				r.exchange.getResponseBody().write(bytes, 0, bytes.length / 2);
				r.exchange.getResponseBody().flush();
				if (wait != null) {
					wait.await();
					r.exchange.getResponseBody().write(bytes, bytes.length / 2, bytes.length - bytes.length / 2);
				}
				r.exchange.getResponseBody().close();
			});
		}
		String base = System.getProperty("fentara.server");
		System.setProperty("fentara.server", base + "/cut");
		return base;
	}

	private static boolean cut;
	/**
	 * Written on the server thread and read by the polling test thread, hence volatile.
	 */
	private static volatile int firstZips;
	/**
	 * Set and cleared by tests while a handler thread may be reading it, hence volatile.
	 */
	private static volatile CountDownLatch rest;

	/** base + "/hold/..." answers as base + "/...", but the offline channels only once the test lets it */
	static synchronized void holdChannels() {
		if (held) {
			return;
		}
		held = true;
		server.handle("/hold/", r -> {
			// Only the channel list waits on the latch; every other path passes straight through.
			if (r.path.equals("offline/channels")) {
				hold.await();
			}
			r.send(200, "application/json", HttpUtils.invokeData(server.base() + "/" + r.path));
		});
	}

	private static boolean held;
}
