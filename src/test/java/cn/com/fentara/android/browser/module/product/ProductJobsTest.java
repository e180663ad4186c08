/*
 * Robolectric tests that drive the product screens from MainActivity's Products tab. Each test
 * follows the activity it starts with follow and polls with waitFor until background loads have
 * filled the lists. The static helpers fetch the next started intent, click or touch list rows,
 * and read TextView text and row titles. Config.WEBSITE is static state: tests that set it to 1
 * get ProductCategoryActivity on the tab instead of CarCategoryActivity, and they set it back to 2
 * in finally.
 */
package cn.com.fentara.android.browser.module.product;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.AppTest;
import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.MainActivity;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.common.utils.HttpUtils;

/** The product screens (cars, choosing by conditions, search, IT products), started as the user starts them. */
public class ProductJobsTest extends AppTest {

	static Intent next() {
		// Pops the next started activity intent; the assertion fails the test if no screen was
		// started.
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertTrue("a screen was started", i != null);
		return i;
	}

	static void click(AdapterView<?> list, int position) {
		// Passes a null view but the real position and adapter id, which is all that the item
		// listeners receive.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
	}

	static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	// the Products tab starts the download of the server's brand list, which the next start lists
	@Test
	public void brandListFromTheServerOnTheNextStart() throws Exception {
		Context app = RuntimeEnvironment.getApplication();
		// Disposing the singleton makes the next use build it again, the way it would be built in
		// a fresh process.
		ProductApiService.getInstance(app).dispose(); // a new process
		final ListView first = (ListView) tab(main(), "product").findViewById(R.id.car_category_list);
		// Before any download, the list shows the 4 brands bundled with the app.
		waitFor("the bundled brands", () -> first.getAdapter().getCount() == 4);
		final File copy = new File(app.getFilesDir(), "product.config");
		final int size = HttpUtils.invokeData(ProductApiService.GET_BRAND_LIST_URL).length;
		// The saved copy is complete only once its length equals the server's response.
		waitFor("the server's brand list", () -> copy.length() == size);
		ProductApiService.getInstance(app).dispose(); // the next start
		// This time the saved product.config is read, which adds a fifth brand.
		final ListView next = (ListView) tab(main(), "product").findViewById(R.id.car_category_list);
		waitFor("the server's brands", () -> next.getAdapter().getCount() == 5);
		assertEquals("福特", text(next.getAdapter().getView(4, null, next), R.id.car_category_item_text));
	}

	// brand → series → models → model page → pictures → one picture full-screen
	@Test
	public void carsFromBrandToPicture() throws Exception {
		MainActivity main = main();
		CarCategoryActivity brands = tab(main, "product");
		final ListView brandList = (ListView) brands.findViewById(R.id.car_category_list);
		waitFor("brands", () -> brandList.getAdapter().getCount() >= 4); // 4 bundled, 5 once the server's copy is read
		// Position 1 is 宝马, as the title on the next screen confirms.
		click(brandList, 1);
		final AutoSerialActivity serials = follow(AutoSerialActivity.class);
		assertEquals("宝马", text(serials.getWindow().getDecorView(), R.id.auto_serial_title));
		final LinearLayout blocks = (LinearLayout) serials.findViewById(R.id.auto_serial_content);
		waitFor("series", () -> blocks.getChildCount() == 2);
		assertEquals("华晨宝马", text(blocks.getChildAt(0), R.id.auto_serial_block_title));
		click((GridView) blocks.getChildAt(0).findViewById(R.id.auto_serial_block_images), 0);

		final CarModelActivity models = follow(CarModelActivity.class);
		// The loading view turns GONE only after the models have arrived.
		waitFor("models", () -> models.findViewById(R.id.car_model_loading).getVisibility() == View.GONE);
		View page = models.getWindow().getDecorView();
		assertEquals("宝马3系", text(page, R.id.car_model_title));
		assertEquals("[中型车]", text(page, R.id.car_model_list_header_type));
		assertEquals("28.36-38.46万", text(page, R.id.car_model_list_header_price));
		assertEquals("共有2个车型", text(page, R.id.car_model_list_header_count));
		assertEquals("(点击7张图片)", text(page, R.id.car_model_list_header_describe));
		ListView modelList = (ListView) models.findViewById(R.id.car_model_list);
		// The count is 3 for 2 models because the list header is counted as a row, so position 2
		// is the second model.
		assertEquals(3, modelList.getAdapter().getCount());
		View row = modelList.getAdapter().getView(2, null, modelList);
		assertEquals("2012款 325i 豪华型", text(row, R.id.car_model_item_title));
		assertTrue(text(row, R.id.car_model_item_content).contains("官方报价:38.46万"));
		page.findViewById(R.id.car_model_list_header_bbs).performClick();
		Intent forum = next();
		assertEquals("cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity", forum.getComponent().getClassName());
		assertEquals("2201", forum.getStringExtra("id"));
		page.findViewById(R.id.car_model_list_header_image).performClick();
		Intent photos = next();
		assertEquals(PictureListActivity.class.getName(), photos.getComponent().getClassName());
		assertEquals(201L, photos.getLongExtra("id", 0));
		assertEquals("serialGroupId", photos.getStringExtra("type"));
		click(modelList, 2);

		final ProductDetailActivity detail = follow(ProductDetailActivity.class);
		WebView web = (WebView) detail.findViewById(R.id.product_detail_browser);
		String url = shadowOf(web).getLastLoadedUrl();
		// The model page URL carries an areaName query whose value is not checked.
		assertTrue(url, url.startsWith(server.base() + "/product/model/20102?areaName="));
		assertTrue(HttpUtils.invokeText(url).contains("<h1>宝马3系 2012款 325i 豪华型</h1>"));
		// Simulates the page's pcaction link, which opens the picture list for model 20102.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "pcaction://webview_pic/20102");

		final PictureListActivity pictures = follow(PictureListActivity.class);
		final GridView grid = (GridView) pictures.findViewById(R.id.picture_list_grid_view);
		// The adapter stays null until the pictures have loaded.
		waitFor("pictures", () -> grid.getAdapter() != null);
		assertEquals(1, grid.getAdapter().getCount());
		pictures.findViewById(R.id.picture_list_auto_nav_inner).performClick();
		// The count is 1 both before and after the switch, so the test also waits for the progress
		// view to stop being visible.
		waitFor("interior pictures", () -> grid.getAdapter().getCount() == 1 && pictures.findViewById(R.id.picture_list_loadprogress).getVisibility() != View.VISIBLE);
		click(grid, 0);

		Intent full = next();
		assertEquals(ProductDetailGalleryActivity.class.getName(), full.getComponent().getClassName());
		assertEquals(server.url("/img/pic-20102-2-0.png"), full.getStringArrayListExtra("images").get(0));
		ProductDetailGalleryActivity gallery = Robolectric.buildActivity(ProductDetailGalleryActivity.class, full).setup().get();
		assertEquals(1, ((Gallery) gallery.findViewById(R.id.product_gallery)).getAdapter().getCount());
	}

	/** taps the row at a position the way the options list reads touches */
	static void touch(ListView list, int position) {
		// getChildAt counts only the visible rows, so the first visible position is subtracted
		// from the adapter position.
		View row = list.getChildAt(position - list.getFirstVisiblePosition());
		float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
		// Down at time 0 and up 10 ms later at the same centre point make a short tap.
		list.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
		list.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, x, y, 0));
	}

	static List<String> titles(ListView list, int titleId) {
		List<String> out = new ArrayList<String>();
		// Footers are left out but headers are not; for example, a result list with 6 rows and one
		// footer gives 5 titles.
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			out.add(text(list.getAdapter().getView(i, null, list), titleId));
		}
		return out;
	}

	// choose a car by conditions: a price range, then the results sorted by price
	@Test
	public void carsByConditions() throws Exception {
		CarCategoryActivity brands = tab(main(), "product");
		brands.findViewById(R.id.car_choose_button).performClick();
		final ProductSelectMachineActivity choose = follow(ProductSelectMachineActivity.class);
		final ListView criteria = (ListView) choose.findViewById(R.id.product_selectmachine_listview);
		waitFor("criteria", () -> criteria.getAdapter().getCount() == 3);
		// Saving with no condition chosen only shows a toast.
		choose.findViewById(R.id.product_indicator_savebutton).performClick();
		assertEquals("请选择条件!", ShadowToast.getTextOfLatestToast());
		assertEquals("价格", text(criteria.getChildAt(0), R.id.product_selection));
		assertEquals("不选", text(criteria.getChildAt(0), R.id.product_selectiondetail));

		click(criteria, 0);
		// The chooser starts the detail screen for a result, so the test builds that screen itself
		// from the recorded intent.
		Intent pick = shadowOf(choose).getNextStartedActivityForResult().intent;
		ProductSelectMachineDetailActivity options = Robolectric.buildActivity(ProductSelectMachineDetailActivity.class, pick).setup().get();
		ListView optionList = (ListView) options.findViewById(R.id.product_selectmachine_detail_listview);
		assertEquals("20-30万", text(optionList.getChildAt(4), R.id.product_selection_name));
		assertEquals("(5)", text(optionList.getChildAt(4), R.id.product_selection_detailnum));
		touch(optionList, 4);
		options.findViewById(R.id.product_selectMachine_complete).performClick();
		assertTrue(options.isFinishing());
		// Hands the detail screen's result intent back to the chooser with result code 2, as the
		// system would when the detail screen finishes.
		shadowOf(choose).receiveResult(pick, 2, shadowOf(options).getResultIntent());
		// The chooser's list refreshes only after the main looper has run.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("20-30万", text(criteria.getChildAt(0), R.id.product_selectiondetail));
		choose.findViewById(R.id.product_indicator_savebutton).performClick();

		final CarResultActivity result = follow(CarResultActivity.class);
		assertEquals("筛选结果", text(result.getWindow().getDecorView(), R.id.car_result_list_title));
		final ListView list = (ListView) result.findViewById(R.id.car_result_listview);
		// 6 rows means 5 cars plus the footer.
		waitFor("results", () -> list.getAdapter().getCount() == 6);
		assertEquals(Arrays.asList("奥迪A4L 2012款 2.0TFSI 舒适型", "宝马3系 2012款 320i 进取型", "奥迪A4L 2012款 2.0TFSI 标准型",
				"帕萨特 2011款 1.8TSI DSG 尊荣版", "雅阁 2012款 2.4L AT 豪华版"), titles(list, R.id.car_result_title));
		result.findViewById(R.id.car_result_cheap).performClick();
		// Sorting reloads the list, so the test waits until the first title changes rather than
		// only for the row count.
		waitFor("cheapest first", () -> list.getAdapter().getCount() == 6 && titles(list, R.id.car_result_title).get(0).startsWith("帕萨特"));
		assertEquals(Arrays.asList("帕萨特 2011款 1.8TSI DSG 尊荣版", "雅阁 2012款 2.4L AT 豪华版", "奥迪A4L 2012款 2.0TFSI 标准型",
				"宝马3系 2012款 320i 进取型", "奥迪A4L 2012款 2.0TFSI 舒适型"), titles(list, R.id.car_result_title));
		assertTrue(text(list.getAdapter().getView(0, null, list), R.id.car_result_listitem_text).contains("官方报价: 22.98"));
	}

	// search cars by a model name from the brand list, and IT products from the category page (paged, "not found")
	@Test
	public void searchProducts() throws Exception {
		CarCategoryActivity brands = tab(main(), "product");
		((EditText) brands.findViewById(R.id.car_search_keyword)).setText("思域 ");
		brands.findViewById(R.id.car_search_button).performClick();
		CarResultActivity cars = follow(CarResultActivity.class);
		assertEquals("搜索结果", text(cars.getWindow().getDecorView(), R.id.car_result_list_title));
		final ListView carList = (ListView) cars.findViewById(R.id.car_result_listview);
		waitFor("cars found", () -> carList.getAdapter().getCount() == 3);
		assertEquals(Arrays.asList("思域 2012款 1.8L AT 豪华版", "思域 2012款 1.8L MT 舒适版"), titles(carList, R.id.car_result_title));

		Config.WEBSITE = 1;
		try {
			// main() is called again so that the tab is rebuilt with WEBSITE set to 1.
			ProductCategoryActivity category = tab(main(), "product");
			((EditText) category.findViewById(R.id.product_search_keyword_field)).setText("手机");
			category.findViewById(R.id.product_search_button).performClick();
			final ProductSearchResultActivity found = follow(ProductSearchResultActivity.class);
			final ListView list = (ListView) found.findViewById(R.id.product_searchresult_listview);
			waitFor("first page", () -> list.getAdapter().getCount() >= 6);
			// Scrolling near the end makes the list request the next page.
			list.setSelection(list.getAdapter().getCount() - 2); // scrolled to the last row
			// 8 rows means all 7 results shown in the count line plus the footer.
			waitFor("second page", () -> list.getAdapter().getCount() == 8);
			assertEquals("共搜索: 7 条", text(found.getWindow().getDecorView(), R.id.product_search_result_count));
			assertEquals("Apple iPhone 4S", titles(list, R.id.product_searchresult_title).get(0));
			assertEquals("诺基亚 Lumia 800", titles(list, R.id.product_searchresult_title).get(6));

			((EditText) category.findViewById(R.id.product_search_keyword_field)).setText("nokiax");
			category.findViewById(R.id.product_search_button).performClick();
			follow(ProductSearchResultActivity.class);
			// A keyword with no matches opens the result screen and shows a toast.
			waitToast("找不到您需要的产品!");
		} finally {
			Config.WEBSITE = 2;
		}
	}

	// IT products: categories, the DIY page, the phones by popularity, the filter button
	@Test
	public void itProducts() throws Exception {
		Config.WEBSITE = 1;
		try {
			ProductCategoryActivity category = tab(main(), "product");
			GridView icons = (GridView) category.findViewById(R.id.product_category_grid_view);
			assertEquals(12, icons.getAdapter().getCount());
			// Icon 7 does not open a screen; it flips the category view to its second page.
			icons.getAdapter().getView(7, null, icons).performClick(); // DIY
			ViewFlipper pages = (ViewFlipper) category.findViewById(R.id.product_category_grid_flipper);
			assertEquals(1, pages.getDisplayedChild());
			assertEquals(9, ((GridView) category.findViewById(R.id.diy_category_grid_view)).getAdapter().getCount());
			assertEquals(View.VISIBLE, category.findViewById(R.id.product_category_back_button).getVisibility());
			// Back returns to the first page instead of closing the screen.
			category.onBackPressed();
			assertEquals(0, pages.getDisplayedChild());
			icons.getAdapter().getView(0, null, icons).performClick(); // 手机

			ProductSortListViewActivity phones = follow(ProductSortListViewActivity.class);
			assertEquals("手机", text(phones.getWindow().getDecorView(), R.id.product_list_title));
			final ListView list = (ListView) phones.findViewById(R.id.product_sort_listview);
			// 6 rows means 5 phones plus the footer.
			waitFor("phones", () -> list.getAdapter().getCount() == 6);
			assertEquals(Arrays.asList("Apple iPhone 4S", "小米手机 M1", "三星 Galaxy S II I9100", "HTC One X", "三星 Galaxy S III I9300"),
					titles(list, R.id.product_name));
			View first = list.getAdapter().getView(0, null, list);
			assertEquals("屏幕尺寸:3.5英寸\n摄像头:800万像素\n操作系统:iOS 5", text(first, R.id.product_listitem_text1));
			assertEquals("￥4288.0", text(first, R.id.product_price));
			// A phone with no price shows 新品 instead.
			assertEquals(" ￥ 新品", text(list.getAdapter().getView(4, null, list), R.id.product_price));

			phones.findViewById(R.id.product_selectMachine).performClick();
			final ProductSelectMachineActivity filter = follow(ProductSelectMachineActivity.class);
			final ListView criteria = (ListView) filter.findViewById(R.id.product_selectmachine_listview);
			// The phone filter offers two criteria, the second of them 品牌.
			waitFor("phone criteria", () -> criteria.getAdapter().getCount() == 2);
			assertEquals("品牌", text(criteria.getChildAt(1), R.id.product_selection));
		} finally {
			Config.WEBSITE = 2;
		}
	}
}
