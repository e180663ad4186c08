/*
 * Runs a keyword search in one category and lists the matching article titles. onCreate builds the
 * query URL from the intent extras, shows a spinner and calls handJson, which fetches and parses
 * the JSON on a new thread. That thread posts one code to myMessageHandler on the UI thread: 0
 * with the result list, 1 for a network or JSON error, 2 for no results. The handler then swaps in
 * the list or shows a message in place of it.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.SearchResult;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InformationSearchResultActivity extends BaseActivity {
	private ListView listView;
	private ListViewAdapter adapter;
	/**
	 * Replaced whole by the handler; getCount treats null as empty, so the list has no rows before
	 * results arrive.
	 */
	private List<SearchResult> searchResults = null;
	private ProgressBar progressBar;
	private ImageButton backButton;
	private TextView searchContentIsNull;
	private String url = null;
	private String category = null;// 检索条件
	private String keyWord = null;// 检索关键词

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.information_searchresult_list_activity);
		backButton = (ImageButton) findViewById(R.id.information_searchresult_back);
		listView = (ListView) findViewById(R.id.information_searchresult_listview);
		searchContentIsNull = (TextView) findViewById(R.id.information_searchresult_nulltext);
		progressBar = (ProgressBar) findViewById(R.id.information_searchresult_list_loadprogress);
		searchContentIsNull.setVisibility(View.GONE);

		Bundle b = this.getIntent().getExtras();
		if (b != null) {
			category = b.getString("categoryName");
			keyWord = b.getString("keyWord");
		}
		// 得到url
		String encodedKeyWord = urlEncode(keyWord);
		String encodedCategory = urlEncode(category);

		// Example: keyWord "a b" and category "news" give
		// "...?q=a+b&clusterQuery=(cluster_channel:news)", since URLEncoder turns spaces into '+'.
		url = Config.getInterface("intf-mrobot-article-search") + "?"
				+ "q="
				+ encodedKeyWord
				+ "&clusterQuery=(cluster_channel:"
				+ encodedCategory
				+ ")";

		// The list stays hidden behind the spinner until the handler reports an outcome.
		progressBar.setVisibility(View.VISIBLE);
		listView.setVisibility(View.INVISIBLE);

		adapter = new ListViewAdapter();
		listView.setAdapter(adapter);

		// The handler cannot run before onCreate returns because it shares the UI thread, so
		// setting the listener afterwards is still in time.
		handJson(url);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if (position < searchResults.size()) {
					Intent i = new Intent(InformationSearchResultActivity.this,
							InformationArticleActivity.class);
					i.putExtra("id", searchResults.get(position).getId());
					// Passes the article id and a fixed search counter as the advert value; no
					// channel id is sent.
					i.putExtra("channelAdvert", Config.COUNTER_ARTICLE_SEARCH
							+ "");
					startActivity(i);
				}
			}
		});

		// 返回键
		backButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				onBackPressed();
			}
		});
	}

	/**
	 * On an unsupported encoding, the input is returned unencoded.
	 */
	private String urlEncode(String str) {
		try {
			str = URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return str;
	}

	private class ListViewAdapter extends BaseAdapter {

		public ListViewAdapter() {
		}

		public int getCount() {
			return searchResults == null ? 0 : searchResults.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext())
						.inflate(R.layout.information_searchresult_list_item,
								null);
				holder.searchText = (TextView) convertView
						.findViewById(R.id.information_search_content_listitem);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			// Rows outside the result list keep whatever text the recycled view had.
			if ((position < searchResults.size()) && (searchResults.size() > 0)) {
				holder.searchText.setText(searchResults.get(position).getTitle());

			}
			return convertView;
		}
	}

	class ViewHolder {
		TextView searchText;
	}

	private void handJson(final String url) {
		new Thread() {
			public void run() {
				// One Message is obtained and sent at most once on each path below.
				Message m = myMessageHandler.obtainMessage();
				List<SearchResult> results = new ArrayList<SearchResult>();// 在线程中生成新列表，在UI线程中替换
				String jsonStr = null;
				try {
					jsonStr = HttpUtils.invokeText(url);
				} catch (IOException e) {
					// jsonStr stays null after this, so parsing is skipped and only code 1 is
					// posted.
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e.printStackTrace();
				}
				if (jsonStr != null) {
					try {
						JSONObject data = new JSONObject(jsonStr);
						JSONArray value = data.optJSONArray("articleList");
						// A missing or empty articleList array is reported as code 2, meaning no
						// results.
						if (value == null || value.length() == 0) {
							m.what = 2;
							myMessageHandler.sendMessage(m);
						} else {
							for (int i = 0; i < value.length(); i++) {
								SearchResult sr = new SearchResult();
								data = (JSONObject) value.opt(i);
								sr.setId(data.getString("id"));
								sr.setTitle(data.getString("title"));
								sr.setUrl(data.getString("url"));
								results.add(sr);
								// The list is posted only after its last element is added; a
								// JSONException partway through sends code 1 instead and drops the
								// partial list.
								if (i == value.length() - 1) {
									m.what = 0;
									m.obj = results;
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

	Handler myMessageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(android.os.Message msg) {
			switch (msg.what) {
			case 0:
				searchResults = (List<SearchResult>) msg.obj;
				// "GONE" is a sentinel that hides the message view instead of setting its text.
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
				// Returns without calling super.handleMessage, unlike the other cases.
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

	private void showIsNullOrNetworkException(String text) {
		// Any other text is shown as the message in place of the list.
		if ("GONE".equals(text)) {
			searchContentIsNull.setVisibility(View.GONE);
		} else {
			searchContentIsNull.setText(text);
			searchContentIsNull.setVisibility(View.VISIBLE);
		}
	}
}
