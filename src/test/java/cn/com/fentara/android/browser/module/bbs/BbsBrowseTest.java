/*
 * Drives the Forum tab end to end under Robolectric against the stub server: the category list,
 * the forum tree, the topic list with paging and digest filter, the forum-name search and the
 * recommend banner. Small helpers wait for each list to get its adapter. Others render a forum
 * tree or the topic titles as strings for compact assertions, or press a paging button and wait
 * for loading to end. Screens the app asks for are built from the captured intent with
 * Robolectric.buildActivity, so each step checks what the previous one requested.
 */
package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

public class BbsBrowseTest extends BbsTest {

	/** the Category segment of the Forum tab, once its list is shown */
	static BbsMainCategoryActivity categories() throws Exception {
		// Selecting the bbs tab starts BbsMainActivity, whose segment activities are reached by id
		// through its LocalActivityManager.
		BbsMainActivity bbs = tab(main(), "bbs");
		final BbsMainCategoryActivity category = (BbsMainCategoryActivity) bbs.getLocalActivityManager().getActivity("category");
		final ListView list = (ListView) category.findViewById(R.id.bbs_main_category_list);
		// Idles the main looper until the list has an adapter, failing after waitFor's 10 seconds.
		waitFor("the categories", new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter() != null;
			}
		});
		return category;
	}

	static ExpandableListView groups(final BbsCategoryListActivity forums) throws Exception {
		final ExpandableListView groups = (ExpandableListView) forums.findViewById(R.id.bbs_category_expandable_listview);
		waitFor("the forums", new Callable<Boolean>() {
			public Boolean call() {
				return groups.getExpandableListAdapter() != null;
			}
		});
		return groups;
	}

	/** the names of the groups, each followed by its children in brackets */
	static String tree(ExpandableListView groups) {
		ExpandableListAdapter adapter = groups.getExpandableListAdapter();
		StringBuilder tree = new StringBuilder();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			List<String> children = new ArrayList<String>();
			for (int j = 0; j < adapter.getChildrenCount(i); j++) {
				children.add(((Forum) adapter.getChild(i, j)).getPname());
			}
			// List.toString supplies the brackets and commas, so group 奥迪 with two forums gives
			// "奥迪[奥迪A4L, 奥迪Q5] ", and the final space is trimmed.
			tree.append(((Forum) adapter.getGroup(i)).getPname()).append(children).append(' ');
		}
		return tree.toString().trim();
	}

	static List<String> rows(BbsTopicListActivity list) {
		ListView rows = (ListView) list.findViewById(R.id.bbs_topic_list);
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getAdapter().getCount(); i++) {
			// Passing null as the recycled view makes the adapter build a row for every position,
			// including rows that are off screen.
			titles.add(text(rows.getAdapter().getView(i, null, rows), R.id.bbs_topic_title));
		}
		return titles;
	}

	static void tap(BbsTopicListActivity list, int button, String page) throws Exception {
		list.findViewById(button).performClick();
		waitText(list, R.id.bbs_topic_list_pagenumber, page);
		// Once the label matches, it also waits for the loading progress to leave VISIBLE before
		// the rows are read.
		waitFor("the page", new Callable<Boolean>() {
			public Boolean call() {
				return list.findViewById(R.id.bbs_topic_list_loadprogress).getVisibility() != View.VISIBLE;
			}
		});
	}

	/** the Forum tab lists the categories of bbs.config; a category its forums; a forum its topics, paged and by digest */
	@Test
	public void browseToTopics() throws Exception {
		BbsMainCategoryActivity category = categories();
		ListView list = (ListView) category.findViewById(R.id.bbs_main_category_list);
		// Three categories are expected; the first shows its name and a logo drawable.
		assertEquals(3, list.getAdapter().getCount());
		View first = list.getAdapter().getView(0, null, list);
		assertEquals("车系论坛", text(first, R.id.bbs_main_category_list_item_forum_name));
		assertNotNull(((ImageView) first.findViewById(R.id.bbs_main_category_list_item_forum_logo)).getDrawable());
		assertEquals("主题论坛", text(list.getAdapter().getView(2, null, list), R.id.bbs_main_category_list_item_forum_name));

		// Clicking the first category asks for BbsCategoryListActivity, and the test builds it
		// from the captured intent.
		list.performItemClick(first, 0, 0);
		BbsCategoryListActivity forums = Robolectric.buildActivity(BbsCategoryListActivity.class,
				shadowOf(category).getNextStartedActivity()).setup().get();
		ExpandableListView groups = groups(forums);
		assertEquals("奥迪[奥迪A4L, 奥迪Q5] 宝马[宝马3系, 宝马5系] 本田[雅阁, 思域] 大众[高尔夫, 帕萨特, 速腾]", tree(groups));
		// Group 3 is 大众. Expanding only it places its forums at flat positions 4, 5 and 6, so
		// position 6 is 速腾, expected with id 2403.
		groups.expandGroup(3);
		idle();
		shadowOf(groups).performItemClick(6);
		Intent intent = shadowOf(forums).getNextStartedActivity();
		assertEquals("2403", intent.getStringExtra("id"));

		BbsTopicListActivity topics = Robolectric.buildActivity(BbsTopicListActivity.class, intent).setup().get();
		// Forum 2403 opens on page 1 of 2 with 20 rows; the next page holds the remaining 3.
		waitText(topics, R.id.bbs_topic_list_pagenumber, "1/2");
		assertEquals("速腾", text(topics, R.id.bbs_topic_list_title));
		assertEquals(20, rows(topics).size());
		ListView rows = (ListView) topics.findViewById(R.id.bbs_topic_list);
		// The row is found by its title, so the check doesn't depend on the topic's position in
		// the page.
		View row = rows.getAdapter().getView(rows(topics).indexOf("速腾首保注意事项"), null, rows);
		assertEquals("速腾老车主", text(row, R.id.bbs_topic_nickname));
		// The posting time is given at +0800 and formatted in the JVM's default zone, so the
		// expected text matches whatever zone the test runs in.
		SimpleDateFormat posted = new SimpleDateFormat("yyyy-MM-dd HH:mm Z");
		assertEquals(new SimpleDateFormat("yy-MM-dd HH:mm").format(posted.parse("2012-06-04 09:10 +0800")),
				text(row, R.id.bbs_topic_createdate));
		assertEquals("0", text(row, R.id.bbs_topic_replyCount));
		tap(topics, R.id.bbs_topic_page_next, "2/2");
		assertEquals(3, rows(topics).size());

		// The third dialog item (index 2) switches to the digest list: one page of two titles,
		// each starting with U+FFFC, the object replacement character. Choosing it again brings
		// back the full 1/2 list.
		topics.findViewById(R.id.bbs_topic_page_function).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitText(topics, R.id.bbs_topic_list_pagenumber, "1/1");
		assertEquals(Arrays.asList("\uFFFC 速腾加装倒车影像全过程", "\uFFFC 速腾1.4T一年两万公里用车报告"), rows(topics));
		topics.findViewById(R.id.bbs_topic_page_function).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
		waitText(topics, R.id.bbs_topic_list_pagenumber, "1/2");
	}

	/** the paging arrows stay within the pages; a forum the server doesn't know shows the network failure */
	@Test
	public void topicListPaging() throws Exception {
		BbsTopicListActivity topics = topicList(2403);
		assertEquals("1/2", text(topics, R.id.bbs_topic_list_pagenumber));
		// First and previous on page 1 keep 1/2, and next on the last page keeps 2/2, so the
		// arrows never leave the range 1..2.
		tap(topics, R.id.bbs_topic_page_first, "1/2");
		tap(topics, R.id.bbs_topic_page_pevious, "1/2");
		tap(topics, R.id.bbs_topic_page_last, "2/2");
		assertEquals(3, rows(topics).size());
		tap(topics, R.id.bbs_topic_page_next, "2/2");
		tap(topics, R.id.bbs_topic_page_pevious, "1/2");
		assertEquals(20, rows(topics).size());

		topicList(999);
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.hit_network_failure), ShadowToast.getTextOfLatestToast());
	}

	/** the forum-name search keeps the groups and forums whose names hold the word, any case; back clears it */
	@Test
	public void forumNameSearch() throws Exception {
		// The first child of the root forum is the category whose forums are searched. Its index
		// is passed as the forumIndex extra, as a string.
		long cars = BbsApiService.getInstance(RuntimeEnvironment.getApplication()).getRootForum().getChildren().get(0).getIndex();
		BbsCategoryListActivity forums = Robolectric.buildActivity(BbsCategoryListActivity.class,
				new Intent().putExtra("forumIndex", String.valueOf(cars))).setup().get();
		ExpandableListView groups = groups(forums);
		EditText keyword = (EditText) forums.findViewById(R.id.bbs_search_keyword_field);
		// setCurrentFocus gives the activity a focused view, as a tap on the field would.
		shadowOf(forums).setCurrentFocus(keyword);
		// Each case pairs a keyword with the expected tree. A matching group keeps all its forums,
		// and a matching forum keeps only itself under its group. Case is ignored, so a4l finds
		// 奥迪A4L, and no match leaves an empty tree.
		String[][] cases = {{"宝马", "宝马[宝马3系, 宝马5系]"}, {"a4l", "奥迪[奥迪A4L]"}, {"思", "本田[思域]"}, {"xyz", ""}};
		for (String[] c : cases) {
			keyword.setText(c[0]);
			forums.findViewById(R.id.bbs_forum_search_button).performClick();
			assertEquals(c[0], c[1], tree(groups));
			// The no-result text is visible only when the tree is empty.
			assertEquals(c[0], c[1].isEmpty() ? View.VISIBLE : View.GONE,
					forums.findViewById(R.id.bbs_category_searchresult_isnulltext).getVisibility());
		}
		// Back restores all four groups and hides the no-result text; a blank keyword is then
		// refused with a toast instead of a search.
		forums.findViewById(R.id.bbs_category_listview_back).performClick();
		idle();
		assertEquals(4, groups.getExpandableListAdapter().getGroupCount());
		assertEquals(View.GONE, forums.findViewById(R.id.bbs_category_searchresult_isnulltext).getVisibility());
		keyword.setText(" ");
		forums.findViewById(R.id.bbs_forum_search_button).performClick();
		assertEquals("请输入搜索内容", ShadowToast.getTextOfLatestToast());
	}

	/** no tree, no search; on the next start the server's tree is read, and a forum without sub-forums found keeps the groups in step */
	@Test
	public void searchOnServerTree() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// forumIndex -1 names no category, so the screen reports a network failure and has no
		// tree; the search that follows leaves the adapter null.
		BbsCategoryListActivity none = Robolectric.buildActivity(BbsCategoryListActivity.class,
				new Intent().putExtra("forumIndex", "-1")).setup().get();
		waitToast(app.getString(R.string.hit_network_failure));
		EditText keyword = (EditText) none.findViewById(R.id.bbs_search_keyword_field);
		shadowOf(none).setCurrentFocus(keyword);
		keyword.setText("宝马");
		none.findViewById(R.id.bbs_forum_search_button).performClick();
		assertNull(((ExpandableListView) none.findViewById(R.id.bbs_category_expandable_listview)).getExpandableListAdapter());

		// The server's forum list is written as bbs.config in the files directory, and the service
		// is disposed, so the next getInstance builds its tree from that file.
		FileOutputStream out = new FileOutputStream(new File(app.getFilesDir(), "bbs.config"));
		out.write(HttpUtils.invokeData(server.base() + "/bbs/forums"));
		out.close();
		BbsApiService.getInstance(app).dispose();
		try {
			// The second root child is the category searched below.
			long local = BbsApiService.getInstance(app).getRootForum().getChildren().get(1).getIndex();
			BbsCategoryListActivity forums = Robolectric.buildActivity(BbsCategoryListActivity.class,
					new Intent().putExtra("forumIndex", String.valueOf(local))).setup().get();
			ExpandableListView groups = groups(forums);
			keyword = (EditText) forums.findViewById(R.id.bbs_search_keyword_field);
			shadowOf(forums).setCurrentFocus(keyword);
			keyword.setText("车友会");
			forums.findViewById(R.id.bbs_forum_search_button).performClick();
			idle();
			// 海南车友会 matches on its own name and has no sub-forums, so it stays as an empty group
			// in its place between the others.
			assertEquals("广东[广州车友会, 深圳车友会] 海南车友会[] 北京[北京车友会]", tree(groups));
		} finally {
			// Disposing in finally discards the service built on the server tree, even when an
			// assertion fails.
			BbsApiService.getInstance(app).dispose();
		}
	}

	/** the recommend banner (appID 6) opens the topic or the forum that its links name */
	@Test
	public void recommendBanner() throws Exception {
		// Env.appID is set before the screen is built, so the category screen loads the recommend
		// banner.
		Env.appID = 6;
		BbsMainCategoryActivity category = categories();
		WebView banner = (WebView) category.findViewById(R.id.bbs_main_recommend_icon);
		assertEquals(server.base() + "/bbs/recommend", shadowOf(banner).getLastLoadedUrl());
		// The banner page is fetched again from the stub server, and its pcaction: hrefs are taken
		// in document order: the first should open topic 1001, the second forum 2201.
		Matcher link = Pattern.compile("href=\"(pcaction:[^\"]+)\"").matcher(HttpUtils.invokeText(shadowOf(banner).getLastLoadedUrl()));
		String[][] opens = {{BbsTopicBrowserActivity.class.getName(), "1001"}, {BbsTopicListActivity.class.getName(), "2201"}};
		for (String[] o : opens) {
			assertTrue(link.find());
			// Each link is handed to the WebView client as a click would be; the client must
			// consume the url and start the named activity with the id as an extra.
			assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, link.group(1)));
			Intent intent = shadowOf(category).getNextStartedActivity();
			assertEquals(o[0], intent.getComponent().getClassName());
			assertEquals(o[1], intent.getStringExtra("id"));
		}
	}
}
