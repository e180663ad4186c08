package cn.com.fentara.android.browser;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

import android.widget.TabHost;

/** Host support: lets TabHost start its tabs' activities (see ShadowLocalActivityManager). */
@Implements(TabHost.class)
public class ShadowTabHost extends ShadowViewGroup {

	/** lets TabSpec keep its indicator and content */
	@Implements(TabHost.TabSpec.class)
	public static class ShadowTabSpec {
	}
}
