package cn.com.fentara.android.browser;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import android.app.TabActivity;

/** Host support: lets TabActivity use the TabHost of its layout (see ShadowLocalActivityManager). */
@Implements(TabActivity.class)
public class ShadowTabActivity extends ShadowActivity {
}
