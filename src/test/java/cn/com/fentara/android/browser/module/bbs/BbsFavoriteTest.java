/*
 * Drives the Forum tab's Favorites grid under Robolectric. favorites() opens the segment. grid()
 * runs pending main-looper work and draws the view before the logos' positions are read. touch()
 * taps a point inside a logo. addThemeForum walks the three screens that adding a forum goes
 * through (the add logo, the options list and the category list), then switches segments so the
 * grid shows the result. The tests check the grid's titles, its isEdit flag and the favourites
 * table kept by BbsDataService.
 */
package cn.com.fentara.android.browser.module.bbs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ListView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.BbsFavoriteLogo;

public class BbsFavoriteTest extends BbsTest {

	/** the Favorites segment of the Forum tab */
	static BbsMainActivity favorites() {
		// The click switches the Forum tab to Favorites, and idle() runs the posted work so the
		// "favorite" child activity exists before grid() looks it up.
		BbsMainActivity bbs = tab(main(), "bbs");
		bbs.findViewById(R.id.bbs_main_favorite_btn).performClick();
		idle();
		return bbs;
	}

	/** the grid as it is drawn now */
	static BbsMainFavoriteView grid(BbsMainActivity bbs) {
		idle();
		BbsMainFavoriteView grid = (BbsMainFavoriteView) bbs.getLocalActivityManager().getActivity("favorite")
				.findViewById(R.id.bbs_main_favorite_view);
		// The grid is drawn onto a bitmap of its own size before touch() and the tests read
		// getLeft, getTop, getDelLeft and getDelTop from its logos.
		grid.draw(new Canvas(Bitmap.createBitmap(grid.getWidth(), grid.getHeight(), Bitmap.Config.ARGB_8888)));
		return grid;
	}

	static List<String> titles(BbsMainFavoriteView grid) {
		List<String> titles = new ArrayList<String>();
		// Titles keep the grid's order, so index 0 is always the add logo (点击添加论坛) in the
		// assertions below.
		for (BbsFavoriteLogo logo : grid.favoriteLogos) {
			titles.add(logo.getTitle());
		}
		return titles;
	}

	static void touch(BbsMainFavoriteView grid, float x, float y) {
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
	}

	/** taps + and picks a forum of the third category (主题论坛) as the options and the forum list offer it */
	static void addThemeForum(BbsMainActivity bbs, int group) throws Exception {
		BbsMainFavoriteView grid = grid(bbs);
		// Logo 0 is the add logo; a tap 5 pixels inside its corner starts the options screen, read
		// from the application's started-activity queue.
		touch(grid, grid.favoriteLogos.get(0).getLeft() + 5, grid.favoriteLogos.get(0).getTop() + 5);
		Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		BbsMainFavoriteOptionsActivity options = Robolectric.buildActivity(BbsMainFavoriteOptionsActivity.class, intent).setup().get();
		ListView list = (ListView) options.findViewById(R.id.bbs_main_favorite_options_list);
		// Row 2 is the third option; the options screen must finish before the category list it
		// started is built.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		assertTrue(options.isFinishing());
		BbsCategoryListActivity forums = Robolectric.buildActivity(BbsCategoryListActivity.class,
				shadowOf(options).getNextStartedActivity()).setup().get();
		final ExpandableListView groups = (ExpandableListView) forums.findViewById(R.id.bbs_category_expandable_listview);
		// The category groups load asynchronously, and the adapter is set only once they are in.
		waitFor("the forums", new Callable<Boolean>() {
			public Boolean call() {
				return groups.getExpandableListAdapter() != null;
			}
		});
		groups.performItemClick(null, group, group);
		assertTrue(forums.isFinishing());
		// Leaving Favorites for the category segment and coming back makes the grid show the
		// changed table; idle() lets that finish.
		bbs.findViewById(R.id.bbs_main_category_btn).performClick();
		bbs.findViewById(R.id.bbs_main_favorite_btn).performClick();
		idle();
	}

	/** the grid starts with the hot forums; a forum is added through the options, removed in edit mode; a logo opens its topics */
	@Test
	public void favouriteForums() throws Exception {
		BbsMainActivity bbs = favorites();
		assertEquals(Arrays.asList("点击添加论坛", "速腾", "宝马3系", "雅阁", "自驾游"), titles(grid(bbs)));

		addThemeForum(bbs, 1);
		BbsMainFavoriteView grid = grid(bbs);
		// A newly added forum goes right after the add logo, ahead of the older entries.
		assertEquals(Arrays.asList("点击添加论坛", "汽车改装", "速腾", "宝马3系", "雅阁", "自驾游"), titles(grid));

		Button edit = (Button) bbs.findViewById(R.id.bbs_main_edit);
		edit.performClick();
		assertEquals("完成", edit.getText().toString());
		BbsFavoriteLogo added = grid.favoriteLogos.get(1);
		touch(grid, added.getDelLeft() + 10, added.getDelTop() + 10);
		// Deleting keeps edit mode on; the grid is fetched again so its logos reflect the removal.
		grid = grid(bbs);
		assertEquals(Arrays.asList("点击添加论坛", "速腾", "宝马3系", "雅阁", "自驾游"), titles(grid));
		assertTrue(grid.isEdit);

		edit.performClick();
		assertEquals("编辑", edit.getText().toString());
		// Out of edit mode, the logo at index 1 (速腾 here) starts the topic list with the forum id
		// as a string extra.
		touch(grid, grid.favoriteLogos.get(1).getLeft() + 5, grid.favoriteLogos.get(1).getTop() + 5);
		Intent topics = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BbsTopicListActivity.class.getName(), topics.getComponent().getClassName());
		assertEquals("2403", topics.getStringExtra("id"));
	}

	/** the topic list's favourite toggle; the hot forums seed only an empty table; a forum is added once */
	@Test
	public void favouritesTable() throws Exception {
		BbsTopicListActivity list = topicList(2402);
		list.findViewById(R.id.bbs_topic_page_function).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(BbsDataService.isFavoriteForum(2402));
		// The forum is already stored, so adding it again returns 0.
		assertEquals(0, BbsDataService.AddNewFavoriteForum(2402, "帕萨特", null));

		BbsMainActivity bbs = favorites();
		// Once the table holds an entry, only that entry follows the add logo, and the hot forums
		// are not shown.
		assertEquals(Arrays.asList("点击添加论坛", "帕萨特"), titles(grid(bbs)));
		addThemeForum(bbs, 0);
		assertEquals(Arrays.asList("点击添加论坛", "自驾游", "帕萨特"), titles(grid(bbs)));
		addThemeForum(bbs, 0);
		assertEquals("此收藏已经存在!", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("点击添加论坛", "自驾游", "帕萨特"), titles(grid(bbs)));

		list.findViewById(R.id.bbs_topic_page_function).performClick();
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// Item 1 of the same menu now reads 取消收藏, so the same position removes the favourite.
		assertEquals("取消收藏", dialog.getItems()[1].toString());
		dialog.clickOnItem(1);
		assertEquals("取消成功", ShadowToast.getTextOfLatestToast());
		assertFalse(BbsDataService.isFavoriteForum(2402));
	}
}
