package cn.com.fentara.android.browser;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import android.app.ActivityGroup;

/** Host support: lets ActivityGroup run its own code (see ShadowLocalActivityManager). */
@Implements(ActivityGroup.class)
public class ShadowActivityGroup extends ShadowActivity {
}
