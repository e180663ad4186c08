/*
 * Searches articles by keyword and lists the categories the matches fall into, each with its hit
 * count. Tapping a category opens the per-category result screen. The search button encodes the
 * trimmed, lower-cased keyword into a query URL and starts handJson on a worker thread. That
 * thread parses the "statistic.cluster_channel" array, stores the list in searchCategorys and
 * reports a result code to myMessageHandler. The handler then shows the list, an empty-result
 * message or a network-error message. ListViewAdapter reads searchCategorys directly, so the field
 * is the state shared between the worker thread and the UI.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.SearchCategory;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationCategorySearchResultActivity extends BaseActivity {
	private ListView listView;
	private ImageButton backButton;
	private ListViewAdapter adapter;
	private EditText keyWord;
	private ImageButton searchButton;
	private TextView searchContentIsNull;
	private ProgressBar progressBar;
	/**
	 * Written by the worker thread and read by the adapter and click handlers on the UI thread.
	 * Null means there are no results.
	 */
	private volatile List<SearchCategory> searchCategorys;
	private String url;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_searchcategory_list_activity);

		backButton = (ImageButton) findViewById(R.id.information_search_back);
		listView = (ListView) findViewById(R.id.information_search_listview);
		keyWord = (EditText) findViewById(R.id.information_search_keyword_field);
		searchButton = (ImageButton) findViewById(R.id.information_search_button);
		searchContentIsNull = (TextView) findViewById(R.id.information_searchresult_isnulltext);
		progressBar = (ProgressBar) findViewById(R.id.information_searchresult_loadprogress);

		searchContentIsNull.setVisibility(View.GONE);
		listView.setVisibility(View.GONE);

		adapter = new ListViewAdapter();
		keyWord.setFocusable(true);
		keyWord.setFocusableInTouchMode(true);

		// Bring up the soft keyboard shortly after the screen opens
		Timer myTimer = new Timer();
		// After 500 ms the soft keyboard is forced open, so the user can type right away without
		// tapping the field.
		myTimer.schedule(new TimerTask() {

			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.toggleSoftInput(0, InputMethodManager.SHOW_FORCED);
			}
		}, 500);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The guard keeps a click from indexing past the current list.
				if (position < searchCategorys.size()) {
					String categoryName = searchCategorys.get(position).getCategoryName();
					Intent i = new Intent(InformationCategorySearchResultActivity.this, InformationSearchResultActivity.class);

					// The keyword is read from the field at click time, so an edit made after the
					// search is what gets passed on.
					i.putExtra("keyWord", keyWord.getText().toString().trim().toLowerCase());
					i.putExtra("categoryName", categoryName);
					startActivity(i);
				}
			}
		});

		backButton.setOnClickListener(listener);
		searchButton.setOnClickListener(listener);
	}

	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int viewId = v.getId();
			if (viewId == R.id.information_search_back) {
				onBackPressed();
			} else if (viewId == R.id.information_search_button) {
				listView.setVisibility(View.GONE);
				// The adapter is reattached on every search. The list stays hidden until message 0
				// arrives.
				listView.setAdapter(adapter);
				progressBar.setVisibility(View.VISIBLE);
				searchContentIsNull.setVisibility(View.GONE);
				InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
				View view = getCurrentFocus();
				// Hides the keyboard using the window token of whichever view currently has focus.
				imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
				String searchString = keyWord.getText().toString().trim().toLowerCase();
				// Blank input clears the results and shows a prompt instead of calling the server.
				if (searchString == null || "".equals(searchString)) {
					progressBar.setVisibility(View.GONE);
					Toast.makeText(getApplicationContext(), "请输入搜索内容!", Toast.LENGTH_SHORT).show();
					searchCategorys = null;
					adapter.notifyDataSetChanged();
				} else {
					try {
						// URLEncoder turns spaces into "+" and non-ASCII text into percent-escaped
						// UTF-8, so a keyword such as "a b" becomes "a+b".
						searchString = URLEncoder.encode(searchString, "UTF-8");
						url = Config.getInterface("intf-mrobot-article-search") + "?q=" + searchString;
						handJson(url);
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					}
				}
			}
		}
	};

	/**
	 * Fetches and parses on a new thread and sends exactly one message per path: 0 when the list
	 * is stored, 1 on an IOException or JSONException, and 2 on an empty body or an empty or
	 * missing category array.
	 */
	private void handJson(final String url) {
		new Thread() {
			@Override
			public void run() {
				List<SearchCategory> result = new ArrayList<SearchCategory>();
				Message m = myMessageHandler.obtainMessage();
				String jsonStr = null;
				try {
					jsonStr = HttpUtils.invokeText(url);
					if ("".equals(jsonStr) || jsonStr == null) {
						m.what = 2;
						myMessageHandler.sendMessage(m);
					}
				} catch (IOException e) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e.printStackTrace();
				}

				// Skipped when the body was empty (message 2 already sent) or the fetch threw
				// (message 1 already sent).
				if (!"".equals(jsonStr) && jsonStr != null) {
					try {
						JSONObject jsonObject = new JSONObject(jsonStr);
						JSONObject statistic = jsonObject.optJSONObject("statistic");
						// A missing "statistic" object is treated the same as an empty array.
						JSONArray value = statistic == null ? null : statistic.optJSONArray("cluster_channel");
						if (value == null || value.length() == 0) {
							m.what = 2;
							myMessageHandler.sendMessage(m);
						} else {
							// Each entry has the form "<category>_<count>"
							for (int i = 0; i < value.length(); i++) {
								SearchCategory sc = new SearchCategory();
								// An entry such as "news_12" gives the category name "news" and
								// the count 12.
								String[] arrayObject = value.get(i).toString().split("_");
								// An entry without an underscore is still added, but with no name
								// or count set.
								if (arrayObject.length > 1) {
									sc.setCategoryName(arrayObject[0]);
									sc.setCount(Integer.valueOf(arrayObject[1]));
								}
								result.add(sc);
								// The list is published only after the last entry is parsed, so
								// the adapter never sees a partly built list.
								if (i == value.length() - 1) {
									searchCategorys = result;
									m.what = 0;
									myMessageHandler.sendMessage(m);
								}

							}

						}
					} catch (JSONException e) {
						m.what = 1;
						myMessageHandler.sendMessage(m);
						e.printStackTrace();
					}

				}

			}
		}.start();
	}

	/**
	 * Case 0 shows the list, case 1 shows the network-error text and case 2 shows the no-content
	 * text. Case 1 returns before the call to super.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				showIsNullOrNetworkException("GONE");
				progressBar.setVisibility(View.GONE);
				listView.setVisibility(View.VISIBLE);
				listView.setSelection(0);
				adapter.notifyDataSetChanged();
				break;
			case 1:
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				showIsNullOrNetworkException("对不起，您的网络不太顺畅，请稍候再试!");
				return;
			case 2:
				listView.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
				showIsNullOrNetworkException("对不起,没有您要找的内容!");
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The literal "GONE" hides the status text. Any other value is shown as the message.
	 */
	private void showIsNullOrNetworkException(String text) {
		if ("GONE".equals(text)) {
			searchContentIsNull.setVisibility(View.GONE);
		} else {
			searchContentIsNull.setText(text);
			searchContentIsNull.setVisibility(View.VISIBLE);
		}
	}

	private class ListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// A null list counts as zero rows, which empties the view after a blank search.
			return searchCategorys == null ? 0 : searchCategorys.size();
		}

		@Override
		public Object getItem(int position) {
			// Items are identified only by position; the data is read from searchCategorys in
			// getView.
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.information_searchcategory_list_item, null);
				holder.searchCategory = (TextView) convertView.findViewById(R.id.information_search_content_listitem);

				holder.searchCount = (TextView) convertView.findViewById(R.id.information_search_content_count);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// A position beyond the current list leaves the recycled row's old text in place.
			if (position < searchCategorys.size() && searchCategorys.size() > 0) {

				holder.searchCategory.setText(searchCategorys.get(position).getCategoryName());

				holder.searchCount.setText(String.valueOf(searchCategorys.get(position).getCount()));
			}
			return convertView;
		}
	}

	/**
	 * Caches the two TextViews of a row in its tag, so recycled rows skip findViewById.
	 */
	class ViewHolder {
		TextView searchCategory;
		TextView searchCount;
	}
}
