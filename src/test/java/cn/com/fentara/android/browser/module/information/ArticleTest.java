package cn.com.fentara.android.browser.module.information;

import static cn.com.fentara.android.browser.module.information.NewsListTest.menu;
import static cn.com.fentara.android.browser.module.information.NewsListTest.news;
import static cn.com.fentara.android.browser.module.information.NewsListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Method;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.utils.HttpUtils;

/** Reading an article, and the search that leads to one. */
public class ArticleTest extends AppTest {

	/**
	 * The counter reads current page over total, for example "2/3".
	 */
	public static String page(InformationArticleActivity article) {
		return ((TextView) article.findViewById(R.id.information_article_current_page_num)).getText().toString();
	}

	public static String html(InformationArticleActivity article) {
		// Returns the data of the last loadDataWithBaseURL call, so it reflects rendered article
		// pages and not URLs given to loadUrl.
		return shadowOf((WebView) article.findViewById(R.id.information_article_webview)).getLastLoadDataWithBaseURL().data;
	}

	/** the user-activity events the stand-in server received */
	@SuppressWarnings("unchecked")
	static List<JSONObject> activities() throws Exception {
		// Looks up the static method activities of server.MoreStub by name and calls it with a
		// null receiver; a missing class or method throws.
		Method m = Class.forName("server.MoreStub").getDeclaredMethod("activities");
		m.setAccessible(true);
		return (List<JSONObject>) m.invoke(null);
	}

	@Test
	public void readArticle() throws Exception {
		ListView list = (ListView) news().findViewById(R.id.information_infor_list);
		// Position 1 is the list's second entry, clicked with a null view.
		list.performItemClick(null, 1, 1);
		final InformationArticleActivity article = follow(InformationArticleActivity.class);
		// This article opens on page 1 of 3.
		waitFor("page 1", () -> "1/3".equals(page(article)));
		assertTrue(html(article).contains("5月8日，广汽丰田全新一代凯美瑞"));
		final ViewGroup bubble = (ViewGroup) article.findViewById(R.id.information_article_comments_layout);
		// The expected total is fetched from the comment service for the same article URL. Once
		// the bubble has three children, its third child must show that number.
		String total = new JSONObject(HttpUtils.invokeText(server.base() + "/comment/info?url=" + server.base() + "/article/page/1001"))
				.getString("total");
		waitFor("the comment count", () -> bubble.getChildCount() == 3);
		assertEquals(total, ((TextView) bubble.getChildAt(2)).getText().toString());

		// The page buttons change the counter at once, but the new HTML arrives later, hence the
		// assert followed by a wait.
		article.findViewById(R.id.information_article_pagedown_img).performClick();
		assertEquals("2/3", page(article));
		waitFor("page 2", () -> html(article).contains("内饰方面"));
		article.findViewById(R.id.information_article_pageup_img).performClick();
		assertEquals("1/3", page(article));
		assertTrue(html(article).contains("5月8日"));

		WebView web = (WebView) article.findViewById(R.id.information_article_webview);
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_pageTo/3"));
		assertEquals("3/3", page(article));
		waitFor("page 3", () -> html(article).contains("动力方面"));
		// Each fullscreen link toggles the bars: the first hides the top and bottom bars, the
		// second shows them again.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_fullscreen/");
		assertEquals(View.GONE, article.findViewById(R.id.information_article_top).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.information_article_bottom).getVisibility());
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_fullscreen/");
		assertEquals(View.VISIBLE, article.findViewById(R.id.information_article_top).getVisibility());
		// a link marked inner opens in the article's WebView only on the site's own pages, others in the browser
		String inner = server.url("/article/page/1002?brower=inner"), away = "http://www.example.com/news?brower=inner";
		// A link marked inner on the test server's host loads in the article's WebView; the same
		// mark on another host starts an activity with that URL as data.
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, inner));
		assertEquals(inner, shadowOf(web).getLastLoadedUrl());
		assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, away));
		assertEquals(away, shadowOf(article).getNextStartedActivity().getDataString());

		// Going back finishes the reader and reports a reading event.
		article.onBackPressed();
		assertTrue(article.isFinishing());
		waitFor("the reading event", () -> {
			for (JSONObject e : activities()) {
				// The pages array records every page shown, in order: 1, next to 2, back to 1,
				// then a jump to 3. The first entry for the article decides the result, and its
				// event must be 7.
				if ("pcauto-1001".equals(e.optString("article")) && "[1,2,1,3]".equals(e.getJSONArray("pages").toString())) {
					return e.getInt("event") == 7;
				}
			}
			return false;
		});
	}

	@Test
	public void search() throws Exception {
		menu(news(), R.id.information_menu_child_search);
		final InformationCategorySearchResultActivity categories = follow(InformationCategorySearchResultActivity.class);
		EditText keyword = (EditText) categories.findViewById(R.id.information_search_keyword_field);
		// Sets the keyword field as the activity's focused view before searching.
		shadowOf(categories).setCurrentFocus(keyword);
		View button = categories.findViewById(R.id.information_search_button);
		final TextView message = (TextView) categories.findViewById(R.id.information_searchresult_isnulltext);

		// A keyword of only spaces counts as empty and gives the prompt toast.
		keyword.setText("  ");
		button.performClick();
		assertEquals("请输入搜索内容!", ShadowToast.getTextOfLatestToast());
		// A keyword with no match shows the not-found message.
		keyword.setText("敞篷跑车");
		button.performClick();
		waitFor("nothing found", () -> message.getVisibility() == View.VISIBLE);
		assertEquals("对不起,没有您要找的内容!", message.getText().toString());

		// This keyword finds one category, 行情, holding 2 articles, and hides the not-found
		// message.
		keyword.setText("现车");
		button.performClick();
		final ListView list = (ListView) categories.findViewById(R.id.information_search_listview);
		waitFor("the categories", () -> list.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, message.getVisibility());
		assertEquals("[行情]", texts(list, R.id.information_search_content_listitem).toString());
		assertEquals("[2]", texts(list, R.id.information_search_content_count).toString());

		// Opening the category lists its two articles; the second opens as a one-page article.
		list.performItemClick(null, 0, 0);
		final InformationSearchResultActivity results = follow(InformationSearchResultActivity.class);
		final ListView titles = (ListView) results.findViewById(R.id.information_searchresult_listview);
		waitFor("the articles", () -> titles.getAdapter().getCount() == 2);
		assertEquals("[北京宝马3系现车充足 最高优惠4万, 上海别克英朗优惠1.5万 少量现车]",
				texts(titles, R.id.information_search_content_listitem).toString());
		titles.performItemClick(null, 1, 1);
		final InformationArticleActivity article = follow(InformationArticleActivity.class);
		waitFor("the article", () -> "1/1".equals(page(article)) && html(article).contains("上海地区别克英朗GT"));
	}
}
