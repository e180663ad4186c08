/*
 * Robolectric tests for the News tab: each test starts from `news()`, which opens the tab and
 * waits until the first channel's six articles are shown. From there the tests drive the channel
 * bar, the paging list, the "more" channel list, the city menu and the custom channel screen, and
 * check what the rows, the bar and the popups show. The static helpers read row texts through the
 * adapter, read the bar's TextView children, fire the list's own scroll listener, and cut the
 * network through the JVM proxy properties. MarketTest and AdsTest reuse these helpers.
 */
package cn.com.fentara.android.browser.module.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.utils.ChannelUtils;

/** The News tab: channel bar, list, "more" channels, city, custom channels. */
public class NewsListTest extends AppTest {
	/**
	 * Title of the first article in the first channel; seeing it first in a six-row list is the
	 * sign that the initial load has finished.
	 */
	static final String T1001 = "[新车] 全新一代凯美瑞正式上市 售价17.98万起";

	/** the texts of the TextView id in each row the list shows (header and footer rows have none) */
	public static List<String> texts(ListView list, int id) {
		// Rows are built with `getView(i, null, list)`, so no recycled view leaks texts from
		// another position; the result's indexes therefore count only rows that have the id, not
		// adapter positions.
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			// A null row, or a layout without the id (header, footer), adds nothing, so with one
			// header row adapter position 1 becomes index 0.
			TextView text = row == null ? null : (TextView) row.findViewById(id);
			if (text != null) {
				texts.add(text.getText().toString());
			}
		}
		return texts;
	}

	/**
	 * Counts article rows only, so sizes compared in the tests (6, 8, 3) are article numbers, not
	 * adapter counts.
	 */
	public static List<String> titles(ListView list) {
		return texts(list, R.id.article_title);
	}

	/** the texts of a channel bar */
	static List<String> bar(ViewGroup bar) {
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < bar.getChildCount(); i++) {
			// Every child of the bar is taken to be a TextView; any other child view makes the
			// cast throw.
			texts.add(((TextView) bar.getChildAt(i)).getText().toString());
		}
		return texts;
	}

	/** the user scrolls the list to its end */
	public static void scrollToEnd(ListView list) {
		// The listener is only reachable through AbsListView's private field, read here by
		// reflection; it is the listener the screen itself registered.
		AbsListView.OnScrollListener l = ReflectionHelpers.getField(list, "mOnScrollListener");
		int n = list.getAdapter().getCount();
		// Reports first visible 0, visible count n and total n, so the last item counts as on
		// screen, the condition for reaching the end.
		l.onScroll(list, 0, n, n);
		// The idle state follows the scroll call, the order in which a real scroll settles.
		l.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}


	/** taps an entry of the News menu */
	static void menu(InformationBrowserActivity news, int id) {
		news.findViewById(R.id.information_menu_navi_img).performClick();
		// Looks the item up in the newest popup window, so it only works right after the tap above
		// opened the menu.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(id).performClick();
	}

	/** the network fails (every request goes to a closed proxy port) while down is true */
	public static void networkDown(boolean down) {
		String[] keys = { "http.proxyHost", "http.proxyPort", "http.nonProxyHosts" };
		// Port 1 on the loopback address refuses connections, so any HTTP request made while down
		// fails at once.
		String[] values = { "127.0.0.1", "1", "" };
		for (int i = 0; i < keys.length; i++) {
			// The empty nonProxyHosts removes the JDK's default exemption of localhost, so local
			// requests also go through the closed proxy.
			if (down) {
				System.setProperty(keys[i], values[i]);
			} else {
				// Clearing removes the properties entirely; any proxy values set before the test
				// are not restored.
				System.clearProperty(keys[i]);
			}
		}
	}

	static InformationBrowserActivity news() throws Exception {
		InformationBrowserActivity news = tab(main(), "news");
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		// Both conditions are needed: six rows alone could belong to another channel's list.
		waitFor("the first channel's list", () -> titles(list).size() == 6 && T1001.equals(titles(list).get(0)));
		return news;
	}

	/**
	 * Walks the first channel: its bar and row fields, the focus gallery, paging to the end,
	 * switching to another channel and back.
	 */
	@Test
	public void newsList() throws Exception {
		InformationBrowserActivity news = news();
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		assertEquals("[要闻, 新车, 评测, 导购, 行情, 更多]", bar(bar).toString());
		assertTrue(bar.getChildAt(0).isSelected());
		assertEquals("2012-05-08 10:30", texts(list, R.id.article_pubdate).get(0));
		assertTrue(texts(list, R.id.article_preview).get(0).startsWith("广汽丰田全新一代凯美瑞"));
		final Gallery focus = (Gallery) news.findViewById(R.id.show_picture);
		final ViewGroup dots = (ViewGroup) news.findViewById(R.id.show_picture_layout);
		// Three focus pictures give five children in the dots layout, three plus two more, as the
		// count `2 + 3` requires.
		waitFor("the focus pictures and their dots", () -> focus.getAdapter().getCount() == 3 && dots.getChildCount() == 2 + 3);
		focus.performItemClick(null, 0, 0);
		// The first focus picture opens the article screen with id "1003".
		assertEquals("1003", follow(InformationArticleActivity.class).getIntent().getStringExtra("id"));

		scrollToEnd(list);
		// One scroll appends page 2: six titles become eight.
		waitFor("page 2 appended", () -> titles(list).size() == 8);
		scrollToEnd(list);
		final View footer = news.findViewById(R.id.footer_layout);
		// The second scroll at the end hides the footer and leaves the count at eight, so there is
		// no third page.
		waitFor("the end of the list", () -> footer.getVisibility() == View.GONE);
		assertEquals(8, titles(list).size());

		bar.getChildAt(1).performClick();
		assertTrue(bar.getChildAt(1).isSelected());
		// The second channel has three articles and no focus gallery.
		waitFor("the list of 新车", () -> titles(list).contains("奥迪A6L 2012款上市 售价35.7万起"));
		assertEquals(3, titles(list).size());
		assertEquals(View.GONE, focus.getVisibility());

		// Switching back must reset paging: the list again starts at six rows and grows to eight
		// once.
		bar.getChildAt(0).performClick(); // loaded again, the list pages as the first time
		waitFor("the first channel again", () -> titles(list).size() == 6);
		scrollToEnd(list);
		waitFor("page 2 appended again", () -> titles(list).size() == 8);
		scrollToEnd(list);
		waitFor("the end of the list again", () -> footer.getVisibility() == View.GONE);
	}

	// with the network down, a channel shown before comes from the cache, another one shows the toast
	@Test
	public void newsListWithoutNetwork() throws Exception {
		InformationBrowserActivity news = news();
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		networkDown(true);
		try {
			// The third channel was never loaded, so with the network down it can only show the
			// failure toast.
			bar.getChildAt(2).performClick();
			final String failure = news.getString(R.string.hit_network_failure);
			waitToast(failure);
			bar.getChildAt(0).performClick();
			// The first channel was loaded by `news()`, so its six titles come back without the
			// network.
			waitFor("the cached list", () -> titles(list).size() == 6 && T1001.equals(titles(list).get(0)));
		} finally {
			// Restored in finally so later tests reach the network even if an assertion fails.
			networkDown(false);
		}
	}

	/**
	 * The last child of the bar is "更多"; tapping it shows the more-list in place, and its rows
	 * open channel screens whose articles carry their channel id.
	 */
	@Test
	public void moreChannels() throws Exception {
		InformationBrowserActivity news = news();
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		assertEquals(View.VISIBLE, news.findViewById(R.id.information_more_list_layout).getVisibility());
		ListView more = (ListView) news.findViewById(R.id.information_more_list);
		assertEquals("[用车, 赛事]", texts(more, R.id.navi_title).toString());
		more.performItemClick(null, 0, 0);
		InformationMoreItemActivity channel = follow(InformationMoreItemActivity.class);
		assertEquals("用车", ((TextView) channel.findViewById(R.id.information_more_channel_name)).getText().toString());
		final ListView list = (ListView) channel.findViewById(R.id.information_more_listview);
		// The non-empty first title rules out rows drawn before their data arrived.
		waitFor("the channel's articles", () -> titles(list).size() == 2 && !titles(list).get(0).isEmpty());
		assertEquals("[夏季用车指南：空调使用的五个误区, 爱车保养：机油多久换一次？]", titles(list).toString());
		list.performItemClick(null, 1, 1);
		Intent article = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity(); // not started: the test ends here
		assertEquals(InformationArticleActivity.class.getName(), article.getComponent().getClassName());
		// Position 1 is the second article of the channel, with id "1011" and the channel's id
		// "6".
		assertEquals("1011", article.getStringExtra("id"));
		assertEquals("6", article.getStringExtra("channelId"));
	}

	/** opens the screen of a "more" channel as the more-list does */
	static InformationMoreItemActivity moreChannel(String name, int id) {
		// Builds the intent with the four extras the screen reads: name, list URL (article-list
		// interface plus "/" and id), id as text and an advert flag of "0".
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), InformationMoreItemActivity.class).putExtra("channelName", name)
				.putExtra("channelUrl", Config.getInterface("intf-mrobot-article-list") + "/" + id).putExtra("channelId", "" + id)
				.putExtra("channelAdvert", "0");
		// `setup()` runs the activity through create, start and resume, so its loading begins
		// here.
		return Robolectric.buildActivity(InformationMoreItemActivity.class, intent).setup().get();
	}

	// the loading ends for a channel without articles and for one that can't be loaded; with nothing but
	// "more" on the bar, the News tab opens on the more-list
	@Test
	public void moreChannelsEndLoading() throws Exception {
		// Channel 8 has no articles: the spinner must still end (INVISIBLE) and the footer be
		// gone.
		final InformationMoreItemActivity empty = moreChannel("改装", 8);
		final View progress = empty.findViewById(R.id.information_more_item_loadprogress);
		waitFor("the end of the loading", () -> progress.getVisibility() == View.INVISIBLE);
		assertEquals(View.GONE, empty.findViewById(R.id.footer_layout).getVisibility());
		networkDown(true);
		try {
			// With the network down, channel 7 ends with the failure toast and the spinner hidden.
			final InformationMoreItemActivity failed = moreChannel("赛事", 7);
			waitToast(failed.getString(R.string.hit_network_failure));
			assertEquals(View.INVISIBLE, failed.findViewById(R.id.information_more_item_loadprogress).getVisibility());
		} finally {
			networkDown(false);
		}

		// With an empty nav list, every channel falls into the more-list, and opening the tab
		// shows that list straight away.
		ChannelUtils.setNavChannels(0, new ArrayList<Channel>());
		InformationBrowserActivity news = tab(main(), "news");
		assertEquals(View.VISIBLE, news.findViewById(R.id.information_more_list_layout).getVisibility());
		assertEquals("[要闻, 新车, 评测, 导购, 行情, 用车, 赛事]", texts((ListView) news.findViewById(R.id.information_more_list), R.id.navi_title).toString());
	}

	/**
	 * Picks a city from the News menu and checks that the market channel reloads for it.
	 */
	@Test
	public void selectCity() throws Exception {
		final InformationBrowserActivity news = news();
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		// The market channel is found by its text, so the test does not depend on its index in the
		// bar.
		bar.getChildAt(bar(bar).indexOf("行情")).performClick();
		waitFor("the nationwide market list", () -> titles(list).contains("全国新车行情：本周降价车型汇总"));
		menu(news, R.id.information_menu_child_select_city);
		InformationSelectCityActivity city = follow(InformationSelectCityActivity.class);
		ListView cities = (ListView) city.findViewById(R.id.information_select_city_list);
		assertEquals("全国", cities.getAdapter().getItem(0));
		// Position 3 of the city list is "广州"; the tap stores it, finishes the picker with
		// RESULT_OK, and the city is read back from ChannelUtils.
		cities.performItemClick(null, 3, 3);
		assertTrue(city.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(city).getResultCode());
		assertEquals("广州", ChannelUtils.getCacheCity());
		// Robolectric does not hand the result back by itself, so it is delivered by hand; the
		// null data shows the news screen relies on the stored city.
		shadowOf(news).callOnActivityResult(0, Activity.RESULT_OK, null);
		waitFor("Guangzhou's market list", () -> titles(list).size() == 2 && titles(list).contains("广州车市五一成交火爆"));
		// The menu's city entry now reads the chosen city.
		assertEquals("广州", ((TextView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.information_menu_child_select_city_text)).getText().toString());
	}

	/** opens the custom channels screen from the "more" item of the bar */
	static CustomChannelActivity customize(InformationBrowserActivity news, ViewGroup bar) throws Exception {
		// The custom-channel button sits in the more-list layout, so "more" must be tapped first.
		bar.getChildAt(bar.getChildCount() - 1).performClick();
		news.findViewById(R.id.information_more_list_custom_navi_btn).performClick();
		return follow(CustomChannelActivity.class);
	}

	/**
	 * Moves one channel out of the bar in the custom screen and checks the rebuilt bar and
	 * more-list.
	 */
	@Test
	public void customChannels() throws Exception {
		InformationBrowserActivity news = news();
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		CustomChannelActivity custom = customize(news, bar);
		ListView channels = (ListView) custom.findViewById(R.id.drag_list);
		// The drag list mixes two section rows, "导航频道" and "更多频道", with the channels; position 3
		// is "评测".
		assertEquals("[导航频道, 要闻, 新车, 评测, 导购, 行情, 更多频道, 用车, 赛事]", texts(channels, R.id.drag_list_item_text).toString());
		channels.performItemClick(null, 3, 3);
		custom.findViewById(R.id.drag_list_back).performClick();
		assertTrue(custom.isFinishing());
		// Back on the custom screen leaves `Config.backFlag` at 1; the News tab's resume reads it,
		// rebuilds the bar and resets it to 0.
		assertEquals(1, Config.backFlag);
		// Calls onResume directly, as returning to the tab would.
		new Instrumentation().callActivityOnResume(news);
		assertEquals(0, Config.backFlag);
		assertEquals("[要闻, 新车, 导购, 行情, 更多]", bar(bar).toString());
		// Child 4 of the new bar is "更多", which stays selected because the more-list is shown.
		assertTrue(bar.getChildAt(4).isSelected());
		assertEquals("[评测, 用车, 赛事]", texts((ListView) news.findViewById(R.id.information_more_list), R.id.navi_title).toString());
	}

	// the bar keeps its last channel, and the News tab starts again with that channel's list
	@Test
	public void customChannelsKeepOne() throws Exception {
		InformationBrowserActivity news = news();
		ViewGroup bar = (ViewGroup) news.findViewById(R.id.information_title_view_layout);
		CustomChannelActivity custom = customize(news, bar);
		ListView channels = (ListView) custom.findViewById(R.id.drag_list);
		// Each tap on position 1 moves the first nav channel to the end of the more section: after
		// four taps only "行情" is left, and the fifth tap keeps it.
		for (int i = 0; i < 5; i++) {
			channels.performItemClick(null, 1, 1);
		}
		assertEquals("[导航频道, 行情, 更多频道, 用车, 赛事, 要闻, 新车, 评测, 导购]", texts(channels, R.id.drag_list_item_text).toString());
		custom.findViewById(R.id.drag_list_back).performClick();
		new Instrumentation().callActivityOnResume(news);
		assertEquals("[行情, 更多]", bar(bar).toString());
		news = tab(main(), "news"); // the next start
		assertEquals("[行情, 更多]", bar((ViewGroup) news.findViewById(R.id.information_title_view_layout)).toString());
		final ListView list = (ListView) news.findViewById(R.id.information_infor_list);
		waitFor("the list of 行情", () -> titles(list).contains("全国新车行情：本周降价车型汇总"));
	}

	// the bar keeps the user's order; the channels left out become "more" channels
	@Test
	public void customOrder() {
		// Starts from the default order 要闻 … 赛事, so index 6 is 赛事 and index 0 is 要闻.
		List<Channel> all = ChannelUtils.getNavAndEventChannel(RuntimeEnvironment.getApplication(), 0);
		List<Channel> nav = new ArrayList<Channel>();
		nav.add(all.get(6));
		nav.add(all.get(0));
		ChannelUtils.setNavChannels(0, nav);
		StringBuilder order = new StringBuilder();
		for (Channel c : ChannelUtils.getNavAndEventChannel(RuntimeEnvironment.getApplication(), 0)) {
			order.append(c.getChannelName()).append(':').append(c.getChannelDisplay()).append(' ');
		}
		// The nav channels come first in the given order; the rest follow as "more" in their
		// original order.
		assertEquals("赛事:nav 要闻:nav 新车:more 评测:more 导购:more 行情:more 用车:more ", order.toString());
	}

	// HttpLoad: article lists with their focus, market lists under "article", and what isn't a list
	@Test
	public void listParsing() throws Exception {
		// One item with all seven fields, used for every list below.
		String item = "{\"id\":\"7\",\"title\":\"t\",\"url\":\"u\",\"image\":\"i\",\"pubDate\":\"d\",\"summary\":\"s\",\"type\":1}";
		HttpLoad.ItemInfor a = HttpLoad.getItemInforMap("{\"focus\":[" + item + "],\"articleList\":[" + item + "]}").get("articleList").get(0);
		assertEquals("7 t u i d s 1", a.getId() + " " + a.getTitle() + " " + a.getUrl() + " " + a.getImage() + " " + a.getPubDate()
				+ " " + a.getSummary() + " " + a.getType());
		// An empty articleList is accepted next to a non-empty focus list.
		assertEquals(1, HttpLoad.getItemInforMap("{\"focus\":[" + item + "],\"articleList\":[]}").get("focus").size());
		// With the "market" argument, the items are read from the "article" key.
		assertEquals("t", HttpLoad.getItemInforMap("{\"article\":[" + item + "]}", "market").get("article").get(0).getTitle());
		// Each of these throws JSONException: an "article" list without the market argument, text
		// that is not JSON, and an item without the other fields.
		for (String bad : new String[] { "{\"article\":[]}", "<html>", "{\"articleList\":[{\"id\":\"1\"}]}" }) {
			try {
				HttpLoad.getItemInforMap(bad);
				fail(bad);
			} catch (JSONException e) {
				// the screens show hit_prase_json_failure
			}
		}
	}
}
