/*
 * Runs the product module's API service and activities under Robolectric against the server object
 * inherited from AppTest. Results are checked through returned models, list adapters, view states,
 * toasts, dialogs and started intents. The tests that call the service directly start from
 * fresh(), so an instance from an earlier test does not carry over. Results that arrive off the
 * main thread are awaited with waitFor or waitToast instead of being read straight after setup().
 * The static selection state on the two select-machine activities is set or cleared at the start
 * of the test that uses it.
 */
package cn.com.fentara.android.browser.module.product;

import static cn.com.fentara.android.browser.module.product.ProductJobsTest.text;
import static cn.com.fentara.android.browser.module.product.ProductJobsTest.titles;
import static cn.com.fentara.android.browser.module.product.ProductJobsTest.touch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Gallery;
import android.widget.ListView;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarBrand;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarResult;
import cn.com.fentara.android.common.utils.HttpUtils;

/** The rules the product pages rest on: the brand list's sources, criteria and their query, sort orders, paging, error paths. */
public class ProductRulesTest extends AppTest {

	/**
	 * The current singleton is disposed and getInstance is asked again, so the caller always holds
	 * an instance obtained after the dispose call; brandListFromAssetsThenFromServer uses this to
	 * read the brand list through a new instance once the download has finished.
	 */
	static ProductApiService fresh() {
		Context app = RuntimeEnvironment.getApplication();
		ProductApiService.getInstance(app).dispose();
		return ProductApiService.getInstance(app);
	}

	/**
	 * A linear search by getName() where the first match wins; a missing name fails the test with
	 * an AssertionError carrying that name instead of returning null, so a renamed option is
	 * reported where it is looked up.
	 */
	static ProductSelectAttribute named(List<ProductSelectAttribute> list, String name) {
		for (ProductSelectAttribute a : list) {
			if (name.equals(a.getName())) {
				return a;
			}
		}
		throw new AssertionError(name);
	}

	// the shipped assets/product.config first; the second use fetches the server's list, which then takes over
	@Test
	public void brandListFromAssetsThenFromServer() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		List<CarBrand> brands = fresh().getBrandList();
		// The first instance gives four brands; index 2 is checked for its index letter and name,
		// index 0 for the logo URL as written in the shipped config.
		assertEquals(4, brands.size());
		assertEquals("B", brands.get(2).getIndex());
		assertEquals("本田", brands.get(2).getName());
		assertEquals("http://img.fentara.example/brand-1.png", brands.get(0).getLogo());
		// The test expects the downloaded list under this name in the files directory; it only
		// reads the file's length.
		final File copy = new File(app.getFilesDir(), "product.config");
		// Fetching the same URL here gives the byte count of the server's answer, so the wait
		// below ends once the copy on disk has exactly that length.
		final int size = HttpUtils.invokeData(ProductApiService.GET_BRAND_LIST_URL).length;
		// This second call on the same instance is the one expected to start the download; its
		// return value is not checked.
		ProductApiService.getInstance(app).getBrandList();
		// A copy that is only partly written has a smaller length and keeps the wait going.
		waitFor("the server's brand list", () -> copy.length() == size);
		// A new instance after the download: the logo now points at the test server's image path
		// and the third brand has id 3.
		brands = fresh().getBrandList();
		assertEquals(server.url("/img/brand-1.png"), brands.get(0).getLogo());
		assertEquals(3, brands.get(2).getId());
	}

	// criteria start with "不选"; createJson skips "不选" and empty choices; the search answers page by page, dearest first
	@Test
	public void criteriaQueryAndCarResults() throws Exception {
		ProductApiService api = fresh();
		// The keys are picked out by name in the loop below, because a HashMap's key order need
		// not match the order of getSelectItems.
		HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> criteria = api.handleJsonData(ProductApiService.GET_SELECTMACHINE_LIST_URL);
		assertEquals(Arrays.asList("价格", "级别", "变速箱"), api.getSelectItems());
		ProductSelectAttribute price = null, kind = null, gear = null;
		// Each pass keeps the earlier value unless the name matches, so after the loop each
		// variable holds the key with that name, or null if no key has it.
		for (ProductSelectAttribute c : criteria.keySet()) {
			price = "价格".equals(c.getName()) ? c : price;
			kind = "级别".equals(c.getName()) ? c : kind;
			gear = "变速箱".equals(c.getName()) ? c : gear;
		}
		List<ProductSelectAttribute> prices = criteria.get(price);
		assertEquals("不选", prices.get(0).getName());
		assertEquals("4", named(prices, "30-50万").getCount());

		HashMap<ProductSelectAttribute, List<ProductSelectAttribute>> chosen = new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>();
		// Only the 不选 option (index 0) for 级别 and a null list for 变速箱: neither adds a field, so
		// createJson gives null rather than an empty object, and so does the empty map checked
		// next.
		chosen.put(kind, Arrays.asList(criteria.get(kind).get(0)));
		chosen.put(gear, null);
		assertNull(api.createJson(chosen));
		assertNull(api.createJson(new HashMap<ProductSelectAttribute, List<ProductSelectAttribute>>()));
		// Two options of one criterion give one key holding an array: 20-30万 and 30-50万 become
		// "20_30" and "30_50" under "price", a key that differs from the label 价格.
		chosen.put(price, Arrays.asList(named(prices, "20-30万"), named(prices, "30-50万")));
		String json = api.createJson(chosen);
		assertEquals("{\"price\":[\"20_30\",\"30_50\"]}", json);

		// The JSON goes URL-encoded into queryJson; paging and ordering follow as plain
		// parameters.
		String base = ProductApiService.GET_SELECT_RESULT_URL + "?queryJson=" + URLEncoder.encode(json, "UTF-8");
		// Page 2 at five per page: 9 hits give ceil(9/5) = 2 pages and 9 - 5 = 4 rows here, the
		// four titles checked below, with prices falling from 28.36 to 22.98 under orderId=4.
		CarResult page2 = api.getCarResults(base + "&pageNo=2&pageSize=5&orderId=4&highlight=false");
		assertEquals(9, page2.getTotal());
		assertEquals(2, page2.getPageCount());
		// Title, a space, the price and ';' for each model, so one string comparison checks both
		// the order and the content.
		StringBuilder titles = new StringBuilder();
		for (CarModel m : page2.getCarModels()) {
			titles.append(m.getTitle()).append(' ').append(m.getPrice()).append(';');
		}
		assertEquals("宝马3系 2012款 320i 进取型 28.36;奥迪A4L 2012款 2.0TFSI 标准型 27.28;雅阁 2012款 2.4L AT 豪华版 23.98;"
				+ "帕萨特 2011款 1.8TSI DSG 尊荣版 22.98;", titles.toString());
		assertEquals("7挡双离合自动", page2.getCarModels().get(3).getGearBox());
		// A price range with no matches gives null, not a result with zero rows.
		assertNull(api.getCarResults(ProductApiService.GET_SELECT_RESULT_URL + "?queryJson="
				+ URLEncoder.encode("{\"price\":[\"0_10\"]}", "UTF-8") + "&pageNo=1&pageSize=20&orderId=1&highlight=false"));
	}

	// options toggle, "不选" clears the others, a choice is kept when the criterion is opened again
	@Test
	public void optionSelection() throws Exception {
		// The detail activity takes its options from this static map and the stored choice lives
		// in recordSelected; both are reset so that state left by another test cannot change the
		// rows.
		ProductSelectMachineActivity.productSelectMap = fresh().handleJsonData(ProductApiService.GET_SELECTMACHINE_LIST_URL);
		ProductSelectMachineDetailActivity.recordSelected.clear();
		Intent pick = new Intent(RuntimeEnvironment.getApplication(), ProductSelectMachineDetailActivity.class).putExtra("selectItem", "价格");
		ProductSelectMachineDetailActivity options = Robolectric.buildActivity(ProductSelectMachineDetailActivity.class, pick).setup().get();
		ListView list = (ListView) options.findViewById(R.id.product_selectmachine_detail_listview);
		// Positions 2 and 3 are chosen, then 2 is tapped again and dropped, leaving position 3,
		// which the assertion below names 15-20万.
		touch(list, 2);
		touch(list, 3);
		touch(list, 2);
		// Only one criterion was opened, so after the complete button recordSelected's values()
		// holds a single list.
		options.findViewById(R.id.product_selectMachine_complete).performClick();
		List<ProductSelectAttribute> chosen = ProductSelectMachineDetailActivity.recordSelected.values().iterator().next();
		assertEquals(1, chosen.size());
		assertEquals("15-20万", chosen.get(0).getName());

		// A second activity on the same intent shows the stored choice: row 3's indicator has the
		// selected background.
		options = Robolectric.buildActivity(ProductSelectMachineDetailActivity.class, pick).setup().get();
		list = (ListView) options.findViewById(R.id.product_selectmachine_detail_listview);
		assertEquals(R.drawable.product_selectmachin_detailselectedbg,
				shadowOf(list.getChildAt(3).findViewById(R.id.product_select_detail_indicator).getBackground()).getCreatedFromResId());
		// Position 0 is 不选; after it is chosen it is the only option left, and createJson then
		// gives null.
		touch(list, 0);
		options.findViewById(R.id.product_selectMachine_complete).performClick();
		chosen = ProductSelectMachineDetailActivity.recordSelected.values().iterator().next();
		assertEquals("不选", chosen.get(0).getName());
		assertEquals(1, chosen.size());
		assertNull(ProductApiService.getInstance(options).createJson(ProductSelectMachineDetailActivity.recordSelected));
	}

	/**
	 * The list's scroll listener is called directly with SCROLL_STATE_IDLE after selecting the
	 * second-to-last row and idling the main looper, so the listener sees an idle list positioned
	 * near its end without any real scrolling.
	 */
	static void scrollToEnd(ListView list) {
		list.setSelection(list.getAdapter().getCount() - 2);
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** opens the phones' list as the IT product categories do, once its first page is shown */
	static ProductSortListViewActivity phones() throws Exception {
		// The name and alias extras pick the phone category; in every check below the adapter
		// count is one more than the number of titles asserted, so six rows hold the five phones
		// of one page.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductSortListViewActivity.class)
				.putExtra("name", "手机").putExtra("alias", "mobile");
		ProductSortListViewActivity phones = Robolectric.buildActivity(ProductSortListViewActivity.class, intent).setup().get();
		final ListView list = (ListView) phones.findViewById(R.id.product_sort_listview);
		waitFor("phones", () -> list.getAdapter().getCount() == 6);
		return phones;
	}

	// price: cheapest first, then dearest; date: newest first; scrolling to the end loads the next page
	@Test
	public void itListSortsAndPages() throws Exception {
		ProductSortListViewActivity phones = phones();
		final ListView list = (ListView) phones.findViewById(R.id.product_sort_listview);
		phones.findViewById(R.id.product_pricesortbutton).performClick();
		waitFor("cheapest first", () -> list.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("三星 Galaxy S III I9300", "摩托罗拉 RAZR XT910", "小米手机 M1", "诺基亚 Lumia 800", "三星 Galaxy S II I9100"),
				titles(list, R.id.product_name));
		phones.findViewById(R.id.product_pricesortbutton).performClick();
		waitFor("dearest first", () -> list.getAdapter().getCount() == 6);
		// Scrolling the dearest-first list adds one page: 6 rows become 8, two more phones, giving
		// the seven titles checked.
		scrollToEnd(list);
		waitFor("page 2", () -> list.getAdapter().getCount() == 8);
		assertEquals(Arrays.asList("Apple iPhone 4S", "HTC One X", "三星 Galaxy S II I9100", "诺基亚 Lumia 800", "小米手机 M1",
				"摩托罗拉 RAZR XT910", "三星 Galaxy S III I9300"), titles(list, R.id.product_name));
		// Date order goes back to a single page of six rows.
		phones.findViewById(R.id.product_datesortbutton).performClick();
		waitFor("newest first", () -> list.getAdapter().getCount() == 6);
		assertEquals("三星 Galaxy S III I9300", titles(list, R.id.product_name).get(0));
	}

	// a series without forum hides the forum button; an unknown series or brand, or a category without pictures, says so
	@Test
	public void missingForumSeriesAndPictures() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Series 202 is the one whose forum button must be hidden; the check waits until the
		// loading view is gone, so the models have arrived first.
		final CarModelActivity x5 = Robolectric.buildActivity(CarModelActivity.class, new Intent(app, CarModelActivity.class).putExtra("id", "202")).setup().get();
		waitFor("the X5", () -> x5.findViewById(R.id.car_model_loading).getVisibility() == View.GONE);
		assertEquals(View.GONE, x5.findViewById(R.id.car_model_list_header_bbs).getVisibility());
		final CarModelActivity none = Robolectric.buildActivity(CarModelActivity.class, new Intent(app, CarModelActivity.class).putExtra("id", "999")).setup().get();
		// The wait is on the tip becoming visible rather than on the loading view disappearing.
		waitFor("the failure tip", () -> none.findViewById(R.id.car_model_loading_tip).getVisibility() == View.VISIBLE);

		Robolectric.buildActivity(AutoSerialActivity.class, new Intent(app, AutoSerialActivity.class).putExtra("id", "99")).setup();
		waitToast("暂无数据");
		// Model 10202 with typeId 3 asks for a picture category the server has nothing for, which
		// gives the 暂无图片 toast.
		Intent pictures = new Intent(app, PictureListActivity.class).putExtra("id", 10202L).putExtra("type", "modelId").putExtra("typeId", 3);
		Robolectric.buildActivity(PictureListActivity.class, pictures).setup();
		waitToast("暂无图片");
	}

	// the model page's hooks: a model without forum, the city choice (kept, and asked of the server), a picture of the page full-screen
	@Test
	public void modelPageHooks() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = new Intent(app, ProductDetailActivity.class).putExtra("id", "20201");
		ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.product_detail_browser);
		// The page text is fetched again with HttpUtils from the URL the WebView last loaded, and
		// the pcaction links are cut out of that text.
		String html = HttpUtils.invokeText(shadowOf(web).getLastLoadedUrl());
		// (?s) lets the dots cross line breaks, and the greedy leading .* keeps the last matching
		// href in the page.
		String bbs = html.replaceAll("(?s).*href=\"(pcaction://webview_bbs[^\"]*)\".*", "$1");
		// Calling the WebViewClient directly acts as a tap on the link.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, bbs);
		assertEquals("未找到此车型对应论坛.", ShadowToast.getTextOfLatestToast());

		String select = html.replaceAll("(?s).*href=\"(pcaction://webview_select[^\"]*)\".*", "$1");
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, select);
		AlertDialog cities = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the city dialog is 广州, and choosing it makes the page run the JS callback with
		// the value 3.
		assertEquals("广州", cities.getListView().getAdapter().getItem(2));
		shadowOf(cities).clickOnItem(2);
		assertEquals("javascript:APP.selectCallback('area', 3)", shadowOf(web).getLastLoadedUrl());
		// A new page for the same model shows the 广州 price, so the city choice was kept and is
		// sent with the request.
		page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		web = (WebView) page.findViewById(R.id.product_detail_browser);
		assertTrue(HttpUtils.invokeText(shadowOf(web).getLastLoadedUrl()).contains("广州报价: 85.31万"));

		// The picture page's script returns the image list as a quoted string; the regex keeps
		// what lies between the quotes of the last return '...', which is handed straight to
		// extractImageList.
		String pics = HttpUtils.invokeText(server.base() + "/product/model/20201_pic.html");
		((ProductDetailActivity.JSInterface) shadowOf(web).getJavascriptInterface("jsInterface"))
				.extractImageList(pics.replaceAll("(?s).*return '([^']*)'.*", "$1"));
		// A libimages-2 link starts the gallery with index 2 and the whole list, whose third entry
		// is checked.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, server.base() + "/product/model/libimages-2");
		Intent full = shadowOf(page).getNextStartedActivity();
		assertEquals(2, full.getIntExtra("index", -1));
		assertEquals(server.url("/img/pic-20201-2-0.png"), full.getStringArrayListExtra("images").get(2));
		ProductDetailGalleryActivity gallery = Robolectric.buildActivity(ProductDetailGalleryActivity.class, full).setup().get();
		// The gallery adapter holds three images.
		assertEquals(3, ((Gallery) gallery.findViewById(R.id.product_gallery)).getAdapter().getCount());
	}

	/**
	 * Finds the live threads whose class is a nested or anonymous class of CarModelActivity,
	 * recognised by the '$' after the outer name; a plain Thread running a Runnable of that class
	 * is not found.
	 */
	static Set<Thread> seriesPageThreads() {
		Set<Thread> out = new HashSet<Thread>();
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			if (t.getClass().getName().startsWith(CarModelActivity.class.getName() + "$")) {
				out.add(t);
			}
		}
		return out;
	}

	// a series page closed without its back button (turned, or closed by the system) ends its image thread
	@Test
	public void seriesPageEndsItsThreads() throws Exception {
		// Such threads that already exist are taken as a baseline and removed before checking, so
		// only this page's threads count.
		final Set<Thread> before = seriesPageThreads();
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CarModelActivity.class).putExtra("id", "201");
		final ActivityController<CarModelActivity> page = Robolectric.buildActivity(CarModelActivity.class, intent).setup();
		waitFor("the models", () -> page.get().findViewById(R.id.car_model_loading).getVisibility() == View.GONE);
		// The lifecycle is taken down to destroy without the back button.
		page.pause().stop().destroy();
		// Passes once every matching thread outside the baseline has ended.
		waitFor("the page's threads to end", () -> {
			Set<Thread> left = seriesPageThreads();
			left.removeAll(before);
			return left.isEmpty();
		});
	}

	// a link to another site opens in the browser, not in the page's view with jsInterface; a libimages- link without a number is a page like others
	@Test
	public void modelPageLinks() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), ProductDetailActivity.class).putExtra("id", "20201");
		ProductDetailActivity page = Robolectric.buildActivity(ProductDetailActivity.class, intent).setup().get();
		WebView web = (WebView) page.findViewById(R.id.product_detail_browser);
		String own = shadowOf(web).getLastLoadedUrl();
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://www.example.com/news.html");
		// The last loaded URL is still the page's own, so the foreign link was not loaded in the
		// view; an ACTION_VIEW intent carrying it was started instead.
		assertEquals(own, shadowOf(web).getLastLoadedUrl());
		Intent browser = shadowOf(page).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://www.example.com/news.html", browser.getDataString());
		String list = server.base() + "/product/model/libimages-list.html";
		// libimages-list has no number after the dash, so it is loaded in the view like any other
		// page.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, list);
		assertEquals(list, shadowOf(web).getLastLoadedUrl());
	}

	// a sort tapped again before the rows of the first tap are shown: only the second order's rows
	@Test
	public void itListSortTappedTwice() throws Exception {
		ProductSortListViewActivity phones = phones();
		final ListView list = (ListView) phones.findViewById(R.id.product_sort_listview);
		phones.findViewById(R.id.product_pricesortbutton).performClick();
		Thread.sleep(1000); // cheapest first arrives while the UI thread is busy
		phones.findViewById(R.id.product_pricesortbutton).performClick();
		// The first title is checked as well, since a count of six alone would also be met by the
		// cheapest-first rows.
		waitFor("dearest first", () -> list.getAdapter().getCount() == 6 && "Apple iPhone 4S".equals(titles(list, R.id.product_name).get(0)));
		assertEquals(Arrays.asList("Apple iPhone 4S", "HTC One X", "三星 Galaxy S II I9100", "诺基亚 Lumia 800", "小米手机 M1"),
				titles(list, R.id.product_name));
	}

	// search: the list reports the footer twice while a page loads, that page comes once and the next scroll brings the next; a product without specs has its row
	@Test
	public void searchPagesOnce() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		ProductSearchResultActivity found = Robolectric.buildActivity(ProductSearchResultActivity.class,
				new Intent(app, ProductSearchResultActivity.class).putExtra("keyword", "2012")).setup().get();
		final ListView list = (ListView) found.findViewById(R.id.product_searchresult_listview);
		waitFor("page 1", () -> list.getAdapter().getCount() == 6);
		// The listener is called by hand with the first visible row, the visible count and the
		// total, so the end of the list is reached without layout.
		AbsListView.OnScrollListener scroll = shadowOf(list).getOnScrollListener();
		// Two calls with the same numbers, 1 + 5 = 6 = total, made before page 2 has arrived; the
		// wait still expects 11 rows, five more, so the second call must not load the page again.
		scroll.onScroll(list, 1, 5, 6);
		scroll.onScroll(list, 1, 5, 6);
		waitFor("page 2", () -> list.getAdapter().getCount() == 11);
		// 6 + 5 = 11 reaches the new end, and page 3 adds three rows, 11 to 14.
		scroll.onScroll(list, 6, 5, 11);
		waitFor("page 3", () -> list.getAdapter().getCount() == 14);
		List<String> titles = titles(list, R.id.product_searchresult_title);
		assertEquals("高尔夫 2012款 1.4TSI 自", titles.get(6));
		assertEquals("宝马3系 2012款 325i 豪华型", titles.get(11));

		found = Robolectric.buildActivity(ProductSearchResultActivity.class,
				new Intent(app, ProductSearchResultActivity.class).putExtra("keyword", "奔腾")).setup().get();
		final ListView one = (ListView) found.findViewById(R.id.product_searchresult_listview);
		waitFor("the processor", () -> one.getAdapter().getCount() == 2);
		// The row view is built straight from the adapter for position 0, without a layout pass.
		View row = one.getAdapter().getView(0, null, one);
		assertEquals("Intel 奔腾 G620", text(row, R.id.product_searchresult_title));
		// The product has no specs, so the first spec text is empty and building its row still
		// works.
		assertEquals("", text(row, R.id.proruct_searchresult_pubtext1));
	}
}
