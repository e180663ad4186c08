/*
 * Builds the main tab screen. Each tab runs its own activity inside the tab host through an
 * Intent, and the order of the addTab calls sets the tab order. The product and gallery tabs
 * choose their activity at runtime: the product tab from Config.WEBSITE and the gallery tab from
 * Env.appID. Each tab indicator is a small inflated layout holding an icon and a text label.
 */
package cn.com.fentara.android.browser;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import cn.com.fentara.android.browser.module.bbs.BbsMainActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryImageConnectionActivity;
import cn.com.fentara.android.browser.module.gallery.SyrerelCoverFlowActivity;
import cn.com.fentara.android.browser.module.information.InformationBrowserActivity;
import cn.com.fentara.android.browser.module.market.MarketSituationActivity;
import cn.com.fentara.android.browser.module.more.MoreFavoriteActivity;
import cn.com.fentara.android.browser.module.more.MoreMainActivity;
import cn.com.fentara.android.browser.module.product.CarCategoryActivity;
import cn.com.fentara.android.browser.module.product.ProductCategoryActivity;
import cn.com.fentara.android.common.config.Env;

/**
 * 主界面：资讯、论坛、产品、图库、行情、收藏、更多七个标签
 */
public class MainActivity extends TabActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		addTab("news", R.string.tab_information_name, R.drawable.main_tab_frame_news, InformationBrowserActivity.class);
		addTab("bbs", R.string.tab_bbs_name, R.drawable.main_tab_frame_bbs, BbsMainActivity.class);
		// Only WEBSITE 2 picks the car catalogue; any other value shows the general product
		// catalogue. With the default of 2, the car screen is used.
		addTab("product", R.string.tab_product_name, R.drawable.main_tab_frame_product_category,
				Config.WEBSITE == 2 ? CarCategoryActivity.class : ProductCategoryActivity.class);
		// Only appID 7 gets the cover-flow gallery; every other value gets the image connection
		// gallery.
		addTab("gallery", R.string.tab_gallery_name, R.drawable.main_tab_frame_gallery,
				Env.appID == 7 ? SyrerelCoverFlowActivity.class : GalleryImageConnectionActivity.class);
		addTab("market", R.string.tab_market_name, R.drawable.main_tab_frame_market, MarketSituationActivity.class);
		addTab("favorite", R.string.tab_collection_name, R.drawable.main_tab_frame_favorite, MoreFavoriteActivity.class);
		addTab("more", R.string.tab_more_name, R.drawable.main_tab_frame_more, MoreMainActivity.class);
	}

	/**
	 * The tag must be unique among the tabs, because TabHost identifies tabs by it. name and icon
	 * are resource ids, not literal text or images.
	 */
	private void addTab(String tag, int name, int icon, Class<? extends Activity> activity) {
		// Inflated without a parent; the tab widget gives the indicator its layout.
		View indicator = getLayoutInflater().inflate(R.layout.tab_title, null);
		((ImageView) indicator.findViewById(R.id.tab_icon)).setImageResource(icon);
		((TextView) indicator.findViewById(R.id.tab_text)).setText(name);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, activity)));
	}
}
