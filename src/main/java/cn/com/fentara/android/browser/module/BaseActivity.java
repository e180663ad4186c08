/*
 * Base activity that loads configuration without network when none is loaded yet, stores the
 * display and a derived tab content height in shared static fields on creation, and shows a
 * full-screen ad each time the activity restarts.
 */
package cn.com.fentara.android.browser.module;

import android.app.Activity;
import android.os.Bundle;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.utils.AdUtils;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;

/**
 * Activity基类，按需加载配置，根据屏幕高度计算tabcontent的高度，
 * 重新打开时显示全屏广告
 * 
 */
public class BaseActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Loads config only when none is present, so later activities reuse what the first one
		// loaded.
		if (Config.getConfigSize() < 1) {
			Config.initWithoutNetwork(this);
		}

		Env.display = this.getWindowManager().getDefaultDisplay();

		int screenDipHeight = DisplayUtils.convertPX2DIP(this, Env.display.getHeight());

		// Fixed offsets of 25 and 50 dip are subtracted, e.g. a 640 dip screen gives 565.
		Config.tabContentHeight = screenDipHeight - 25 - 50;
	}

	@Override
	public void onRestart() {
		super.onRestart();
		AdUtils.showFullScreenAd(this, Config.getAdId("ad-reopen"));
	}
}
