/*
 * Robolectric tests for the market tab, reusing NewsListTest's row readers, scroll and network
 * switch, and ArticleTest's page and HTML readers. The first test loads the first section, pages
 * once to eleven rows, opens an article and switches section while loading; the second runs with
 * every request failing and checks that the spinners end and the refresh button comes back.
 */
package cn.com.fentara.android.browser.module.market;

import static cn.com.fentara.android.browser.module.information.ArticleTest.html;
import static cn.com.fentara.android.browser.module.information.ArticleTest.page;
import static cn.com.fentara.android.browser.module.information.NewsListTest.networkDown;
import static cn.com.fentara.android.browser.module.information.NewsListTest.scrollToEnd;
import static cn.com.fentara.android.browser.module.information.NewsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.information.InformationArticleActivity;

public class MarketTest extends AppTest {

	@Test
	public void market() throws Exception {
		MarketSituationActivity market = tab(main(), "market");
		ViewGroup bar = (ViewGroup) market.findViewById(R.id.market_scroll_view_layout);
		assertEquals("新车行情", ((TextView) bar.getChildAt(0)).getText().toString());
		assertTrue(bar.getChildAt(0).isSelected());
		final ListView list = market.getListView();
		// Only the first title is checked in the wait, so the count is asserted separately.
		waitFor("6 items", () -> "全国新车行情：本周降价车型汇总".equals(texts(list, R.id.market_article_title).get(0)));
		assertEquals(6, texts(list, R.id.market_article_title).size());
		assertEquals("全国 降价汇总", texts(list, R.id.market_article_tags).get(0));
		scrollToEnd(list);
		// One scroll adds five rows to the six, and the hidden footer shows there is no further
		// page.
		waitFor("5 more", () -> texts(list, R.id.market_article_title).size() == 11);
		assertEquals(View.GONE, market.findViewById(R.id.footer_layout).getVisibility());

		list.performItemClick(null, 2, 2);
		final InformationArticleActivity article = follow(InformationArticleActivity.class);
		// The third row's article has a single page containing the expected text.
		waitFor("the article", () -> "1/1".equals(page(article)) && html(article).contains("速腾车型终端让利8000元"));

		bar.getChildAt(2).performClick();
		list.performItemClick(null, 4, 4); // a row of the section still loading opens nothing
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
		// The switch shows the new section's first title only once its load ends.
		waitFor("another section", () -> texts(list, R.id.market_article_title).get(0).equals("5月车市展望：合资品牌价格战升级"));
	}

	// without the network: a section that can't be loaded ends its spinner, and a failed refresh gives the button back
	@Test
	public void marketWithoutNetwork() throws Exception {
		networkDown(true);
		try {
			MarketSituationActivity market = tab(main(), "market");
			final View loading = market.findViewById(R.id.market_navigation__refresh_loadprogress);
			// The hidden spinner marks the failed first load; the toast is the network failure
			// text.
			waitFor("the list's failure", () -> loading.getVisibility() == View.INVISIBLE);
			assertEquals(market.getString(R.string.hit_network_failure), ShadowToast.getTextOfLatestToast());
			final View refresh = market.findViewById(R.id.app_loading);
			refresh.performClick();
			// The refresh button hides as soon as it is tapped and must return once the refresh
			// fails, without the header spinner showing.
			assertEquals(View.INVISIBLE, refresh.getVisibility());
			waitFor("the refresh button", () -> refresh.getVisibility() == View.VISIBLE);
			assertEquals(View.INVISIBLE, market.findViewById(R.id.market_header_refresh_loadprogress).getVisibility());
		} finally {
			networkDown(false);
		}
	}
}
