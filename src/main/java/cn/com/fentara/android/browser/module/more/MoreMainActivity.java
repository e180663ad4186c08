/*
 * The "more" tab menu. Each row opens the activity at the same index in TARGETS. Pressing back
 * does not close this screen; it asks the application to confirm exiting, using the hosting tab
 * activity.
 */
package cn.com.fentara.android.browser.module.more;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;

/**
 * 更多：设置、清除缓存、关于
 */
public class MoreMainActivity extends BaseActivity {
	/**
	 * ITEMS and TARGETS are parallel arrays: a row's label and its screen share an index, so an
	 * entry added to one needs a matching entry in the other.
	 */
	private static final String[] ITEMS = { "设置", "清除缓存", "关于" };
	private static final Class<?>[] TARGETS = { MoreSettingActivity.class, MoreCacheActivity.class,
			MoreAboutActivity.class };

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.more_main_activity);
		ListView listView = (ListView) findViewById(R.id.more_main_menu_list);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.more_main_list_item, R.id.more_main_list_item_text, ITEMS));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				startActivity(new Intent(MoreMainActivity.this, TARGETS[position]));
			}
		});
	}

	/**
	 * getParent() is the hosting tab activity when this runs inside MainActivity. When the screen
	 * is started on its own, it is null and exit does nothing, so back is ignored.
	 */
	@Override
	public void onBackPressed() {
		((FentaraBrowser) getApplication()).exit(getParent());
	}
}
