/*
 * Shows "全国" followed by the names of the channels ChannelUtils returns for index 3. Tapping a row
 * saves that name as the cached city, returns RESULT_OK and closes the screen. The back image
 * closes the screen without setting a result.
 */
package cn.com.fentara.android.browser.module.information;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;

/**
 * 选择城市：保存选择的城市，返回RESULT_OK
 */
public class InformationSelectCityActivity extends BaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_select_city_activity);
		final List<String> cities = new ArrayList<String>();
		// This fixed first entry shifts the city channels down by one row, and the tapped position
		// is read straight from this same list, so the two always line up.
		cities.add("全国");
		for (Channel city : ChannelUtils.getClientChannelByIndex(this, 3)) {
			cities.add(city.getChannelName());
		}
		ListView listView = (ListView) findViewById(R.id.information_select_city_list);
		listView.setAdapter(new ArrayAdapter<String>(this, R.layout.information_select_city_list_item, cities));
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				ChannelUtils.setCacheCity(cities.get(position));
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.information_select_city_back_image).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// No result is set here, so the caller receives RESULT_CANCELED.
				finish();
			}
		});
	}
}
