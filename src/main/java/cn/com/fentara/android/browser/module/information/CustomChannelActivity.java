/*
 * Lets the user move news channels between the navigation bar and the "more" list. Both groups
 * appear in one ListView, and each group has a disabled header row. Tapping a channel moves it to
 * the other group, but the navigation group always keeps at least one channel. Leaving the screen
 * saves the navigation list through ChannelUtils and stores the backFlag extra in Config.backFlag
 * for the news page.
 */
package cn.com.fentara.android.browser.module.information;

import java.util.ArrayList;
import java.util.List;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Channel;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.ChannelUtils;

/**
 * 自定义频道：点击频道在导航频道和更多频道之间移动，返回时保存并通知资讯页重建导航
 */
public class CustomChannelActivity extends BaseActivity {
	private List<Channel> naviChannels = new ArrayList<Channel>();
	private List<Channel> moreChannels = new ArrayList<Channel>();
	private ChannelAdapter adapter = new ChannelAdapter();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drag_list_activity);
		// A channel whose display value is anything other than exactly "nav", null included,
		// starts in the "more" group.
		for (Channel channel : ChannelUtils.getNavAndEventChannel(this, 0)) {
			("nav".equals(channel.getChannelDisplay()) ? naviChannels : moreChannels).add(channel);
		}
		ListView listView = (ListView) findViewById(R.id.drag_list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Object item = adapter.getItem(position);
				// The size check runs before remove. With one navigation channel left, remove is
				// skipped, and moreChannels.remove then fails for that item, so nothing moves.
				if (naviChannels.size() > 1 && naviChannels.remove(item)) { // the bar keeps one channel
					moreChannels.add((Channel) item);
				} else if (moreChannels.remove(item)) {
					// A channel moved into the navigation group is appended at the end.
					naviChannels.add((Channel) item);
				}
				adapter.notifyDataSetChanged();
			}
		});
		findViewById(R.id.drag_list_back).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	@Override
	public void onBackPressed() {
		// Index 0 matches the index used when loading, so the saved list replaces the one read in
		// onCreate.
		ChannelUtils.setNavChannels(0, naviChannels);
		// Set before the activity finishes, so it is in place when the news page resumes; 2 is
		// used when the caller gave no extra.
		Config.backFlag = getIntent().getIntExtra("backFlag", 2);
		super.onBackPressed();
	}

	private class ChannelAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The 2 extra rows are the two header rows.
			return naviChannels.size() + moreChannels.size() + 2;
		}

		/** 导航频道标题、导航频道、更多频道标题、更多频道 */
		@Override
		public Object getItem(int position) {
			// Example with 3 navigation channels: position 0 is the first header, 1–3 are
			// navigation channels, 4 is the second header, and 5 maps to moreChannels index 0.
			if (position == 0) {
				return "导航频道";
			} else if (position <= naviChannels.size()) {
				return naviChannels.get(position - 1);
			} else if (position == naviChannels.size() + 1) {
				return "更多频道";
			}
			return moreChannels.get(position - naviChannels.size() - 2);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			return 2;
		}

		@Override
		public int getItemViewType(int position) {
			// Type 0 is a channel row and type 1 a header row, so a recycled view always has the
			// layout that matches its row.
			return getItem(position) instanceof Channel ? 0 : 1;
		}

		@Override
		public boolean isEnabled(int position) {
			// Header rows cannot be clicked, so the click listener only ever sees Channel items.
			return getItem(position) instanceof Channel;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Object item = getItem(position);
			if (convertView == null) {
				convertView = getLayoutInflater().inflate(
						item instanceof Channel ? R.layout.drag_list_item : R.layout.drag_list_item_tag, parent, false);
			}
			TextView text = (TextView) convertView.findViewById(R.id.drag_list_item_text);
			text.setText(item instanceof Channel ? ((Channel) item).getChannelName() : (String) item);
			return convertView;
		}
	}
}
