/*
 * Shows a paged list of topics for the forum whose id arrives as a string extra, with
 * first/previous/next/last paging, posting a new topic, and a menu that reloads, toggles the forum
 * as a favourite or toggles the "pick" filter. Each page load starts a HandleJsonThread, which
 * fetches JSON from BbsApiService off the UI thread, parses it into Topic objects and sends a
 * Message to myMessageHandler, which swaps the list into the adapter on the UI thread. pageNo,
 * pageCount, pageSize, filter and forumName are shared: click handlers set pageNo and filter
 * before starting a thread, and the thread reads them when it runs. Tapping a row opens
 * BbsTopicBrowserActivity with that topic's id.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Topic;
import cn.com.fentara.android.browser.module.BaseActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * @description 帖子列表
 */
public class BbsTopicListActivity extends BaseActivity {

	private ListView topicListView;
	/**
	 * Its count is set only when a loaded list arrives, so the list shows no rows until the first
	 * successful load.
	 */
	private ListViewAdapter adapter = new ListViewAdapter();
	private ImageView first, previous, next, last, function;
	private ImageButton backButton;
	private ImageView defaultImage;
	private Button sendTopic;
	private TextView topicListTitle, pageNumber;
	private ProgressBar progressBar;
	private LayoutInflater mInflater;
	/**
	 * Two-digit year, month and day, then 24-hour time; used for each row's creation time.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yy-MM-dd HH:mm");

	private String forumName;
	/**
	 * Stays -1 when no extras are passed; the favourite actions in dealMore check for this value.
	 */
	private long forumId = -1;
	/**
	 * Sent with the first request, then replaced by the server's pageSize after each parsed
	 * response.
	 */
	private int pageSize = 20;
	private int pageNo = 1;
	private int total = 0;
	/**
	 * Derived from total and pageSize after each parse; it is 0 until the first load finishes.
	 */
	private int pageCount = 0;
	private String forumLogoUrl;
	/**
	 * Null requests all topics; "pick" requests the filtered listing and changes which menu
	 * dealMore shows.
	 */
	private String filter = null;
	/**
	 * Replaced as a whole only by the handler's list message; the adapter and item clicks read it.
	 */
	private List<Topic> topics;

	/**
	 * Each paging branch updates pageNo and the "page/count" label, shows the loading overlay,
	 * sets the enabled or disabled look of the first and last icons, then starts a load; a move
	 * out of range hides the overlay instead.
	 */
	View.OnClickListener listener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int buttonId = v.getId();
			if (buttonId == R.id.bbs_topic_page_first) {
				if (pageNo > 1) {
					pageNo = 1;
					pageNumber.setText(String.valueOf(pageNo) + "/"
							+ pageCount);
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					last.setImageResource(R.drawable.app_page_last);
					first.setImageResource(R.drawable.app_page_top_button_disable);
					new HandleJsonThread().start();
				} else {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				}

			} else if (buttonId == R.id.bbs_topic_page_pevious) {

				// Decrements before checking: on page 1 it becomes 0, is clamped back to 1, and no
				// request is made.
				pageNo -= 1;
				if (pageNo <= 1) {
					first.setImageResource(R.drawable.app_page_top_button_disable);
				} else {
					first.setImageResource(R.drawable.app_page_top_button);
				}
				if (pageNo < 1) {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					pageNo = 1;
				} else {
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					last.setImageResource(R.drawable.app_page_last);
					pageNumber.setText(String.valueOf(pageNo) + "/"
							+ pageCount);
					new HandleJsonThread().start();
				}
			} else if (buttonId == R.id.bbs_topic_page_next) {

				// With pageCount 5, page 5 becomes 6, is clamped back to 5 and nothing loads; page
				// 4 becomes 5, the last icon is disabled and page 5 loads.
				pageNo += 1;
				if (pageNo >= pageCount) {
					last.setImageResource(R.drawable.app_page_last_disable);
				} else {
					last.setImageResource(R.drawable.app_page_last);
				}
				if (pageNo > pageCount) {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
					pageNo = pageCount;
				} else if (pageNo <= pageCount) {
					pageNumber.setText(String.valueOf(pageNo) + "/"
							+ pageCount);
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					first.setImageResource(R.drawable.app_page_top_button);
					new HandleJsonThread().start();
				}
			} else if (buttonId == R.id.bbs_topic_page_last) {

				// Does nothing on the last page, or before counts are known, when pageCount is
				// still 0.
				if (pageNo == 0 || pageNo >= pageCount) {
					defaultImage.setVisibility(View.INVISIBLE);
					progressBar.setVisibility(View.INVISIBLE);
				} else {
					pageNo = pageCount;
					pageNumber.setText(String.valueOf(pageNo) + "/"
							+ pageCount);
					defaultImage.setVisibility(View.VISIBLE);
					progressBar.setVisibility(View.VISIBLE);
					last.setImageResource(R.drawable.app_page_last_disable);
					first.setImageResource(R.drawable.app_page_top_button);
					new HandleJsonThread().start();
				}
			} else if (buttonId == R.id.bbs_topic_list_back) {
				onBackPressed();
			} else if (buttonId == R.id.bbs_topic_send_topic) {
				Intent intent = new Intent(BbsTopicListActivity.this,
						BbsTopicNewActivity.class);
				// The forum id is passed as a string, the same form this activity reads from its
				// own extras.
				intent.putExtra("id", String.valueOf(forumId));
				intent.putExtra("flag", "newTopic");
				startActivity(intent);
			} else if (buttonId == R.id.bbs_topic_page_function) {
				dealMore();
			}
		}

	};

	/**
	 * Created during construction on the main thread, so handleMessage runs there and may touch
	 * views. Codes: 0 carries a loaded list, 1 is a network or parse failure, 2 is an empty list.
	 */
	Handler myMessageHandler = new Handler() {
		@SuppressWarnings("unchecked")
		public void handleMessage(Message msg) {
			switch (msg.what) {

			case 0:
				topics = (List<Topic>) msg.obj;
				// Count must be updated before notifyDataSetChanged so the list asks for the new
				// number of rows.
				adapter.count = topics.size();
				if (forumName != null || !"".equals(forumName)) {
					topicListTitle.setText(forumName);
				}

				pageNumber.setText(String.valueOf(pageNo) + "/" + pageCount);
				adapter.notifyDataSetChanged();
				// Scrolls back to the top so a new page starts at its first topic.
				topicListView.setSelection(0);
				defaultImage.setVisibility(View.INVISIBLE);
				progressBar.setVisibility(View.INVISIBLE);
				break;

			// Only the progress bar is hidden here; the default image stays visible over the list.
			case 1:
				progressBar.setVisibility(View.INVISIBLE);
				Toast loadToast = Toast.makeText(BbsTopicListActivity.this, BbsTopicListActivity.this
								.getString(R.string.hit_network_failure),Toast.LENGTH_SHORT);
				loadToast.show();
				return;
			case 2:
				progressBar.setVisibility(View.INVISIBLE);
				Toast toast = Toast.makeText(BbsTopicListActivity.this, "没有相关数据!",
						Toast.LENGTH_SHORT);
				toast.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};

	/**
	 * The source is a drawable resource id written as a decimal string by getView; bounds set to
	 * the intrinsic size make the icon render at its natural size inside the text.
	 */
	private Html.ImageGetter imageGetter = new Html.ImageGetter() {
		@Override
		public Drawable getDrawable(String source) {
			int id = Integer.parseInt(source);
			Drawable d = getResources().getDrawable(id);
			d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
			return d;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.bbs_topic_list_activity);
		topicListView = (ListView) findViewById(R.id.bbs_topic_list);
		first = (ImageView) findViewById(R.id.bbs_topic_page_first);
		previous = (ImageView) findViewById(R.id.bbs_topic_page_pevious);
		next = (ImageView) findViewById(R.id.bbs_topic_page_next);
		last = (ImageView) findViewById(R.id.bbs_topic_page_last);
		function = (ImageView) findViewById(R.id.bbs_topic_page_function);
		pageNumber = (TextView) findViewById(R.id.bbs_topic_list_pagenumber);

		backButton = (ImageButton) findViewById(R.id.bbs_topic_list_back);
		sendTopic = (Button) findViewById(R.id.bbs_topic_send_topic);
		defaultImage = (ImageView) findViewById(R.id.bbs_topic_default_image);
		progressBar = (ProgressBar) findViewById(R.id.bbs_topic_list_loadprogress);
		topicListTitle = (TextView) findViewById(R.id.bbs_topic_list_title);
		// Without extras, forumId stays -1 and requests use that id.
		Bundle bundle = this.getIntent().getExtras();
		if (bundle != null) {

			forumId = Long.parseLong(bundle.getString("id"));

		}
		mInflater = this.getLayoutInflater();

		defaultImage.setVisibility(View.VISIBLE);
		progressBar.setVisibility(View.VISIBLE);

		topicListView.setAdapter(adapter);

		// pageNo is always 1 at creation, so the first-page icon starts disabled.
		if (pageNo == 1) {
			first.setImageResource(R.drawable.app_page_top_button_disable);
		}

		// The first load starts before the listeners are attached; its result reaches the views
		// through the handler.
		new HandleJsonThread().start();

		sendTopic.setOnClickListener(listener);
		backButton.setOnClickListener(listener);
		first.setOnClickListener(listener);
		previous.setOnClickListener(listener);
		next.setOnClickListener(listener);
		function.setOnClickListener(listener);
		last.setOnClickListener(listener);

		topicListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Ignores positions outside the current list.
				if (topics.size() > 0 && position < topics.size()) {
					Intent intent = new Intent(BbsTopicListActivity.this,
							BbsTopicBrowserActivity.class);
					intent.putExtra("id", Long.toString(topics.get(position)
							.getTopicId()));
					BbsTopicListActivity.this.startActivity(intent);
				}
			}
		});

	}

	/**
	 * Picks the menu by favourite status and filter: null filter gives item6 for a favourite forum
	 * or item5 otherwise; "pick" gives item10 or item9. Choice 0 reloads page 1, 1 toggles the
	 * favourite, 2 toggles the pick filter. Any other filter value leaves select_item at 0 and no
	 * dialog appears.
	 */
	public void dealMore() {
		int select_item = 0;
		if (filter == null && BbsDataService.isFavoriteForum(forumId)) {
			select_item = R.array.select_dialog_item6;
		} else if (filter == null && !BbsDataService.isFavoriteForum(forumId)) {
			select_item = R.array.select_dialog_item5;
		} else if (BbsDataService.isFavoriteForum(forumId)
				&& "pick".equals(filter)) {
			select_item = R.array.select_dialog_item10;
		} else if (!BbsDataService.isFavoriteForum(forumId)
				&& "pick".equals(filter)) {
			select_item = R.array.select_dialog_item9;
		}
		if (select_item != 0) {
			new AlertDialog.Builder(BbsTopicListActivity.this)
					.setTitle("请选择操作").setItems(select_item,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										defaultImage
												.setVisibility(View.VISIBLE);
										progressBar
												.setVisibility(View.VISIBLE);
										pageNo = 1;
										first
												.setImageResource(R.drawable.app_page_top_button_disable);
										new HandleJsonThread().start();
										break;
									case 1:
										if (BbsDataService
												.isFavoriteForum(forumId)) {
											// Removing requires a known forum id.
											if (forumId != -1) {
												BbsDataService
														.delFavoriteForum(forumId);
												Toast
														.makeText(
																BbsTopicListActivity.this
																		.getApplicationContext(),
																"取消成功", Toast.LENGTH_SHORT)
														.show();
											}
										} else if (forumId != -1
												&& !"".equals(forumName)
												&& forumName != null) {

											// Adding needs forumName, which is only set by a
											// parsed response; before the first load the failure
											// toast is shown instead.
											BbsDataService
													.AddNewFavoriteForum(
															forumId, forumName,
															forumLogoUrl);
											Toast
													.makeText(
															BbsTopicListActivity.this
																	.getApplicationContext(),
															"收藏成功",
															Toast.LENGTH_SHORT)
													.show();
										} else {
											Toast
													.makeText(
															BbsTopicListActivity.this
																	.getApplicationContext(),
															"收藏失败",
															Toast.LENGTH_SHORT)
													.show();
										}
										break;
									case 2:
										if (filter == null) {
											pageNo = 1;
											// Set before the probe so both the probe and the
											// following page load use "pick".
											filter = "pick";
											new Thread() {// 精华帖在后台线程中请求，结果交给UI线程处理
												public void run() {
													BbsApiService bbsApiService = BbsApiService
															.getInstance(BbsTopicListActivity.this);
													final String jsonStr = bbsApiService
															.getTopicFromSpecialForum(
																	forumId, filter,
																	pageSize, pageNo);
													// Posting to the handler runs this on the UI thread;
													// on a null response or an empty list, filter is
													// reset to null, so the menu returns to the
													// unfiltered options.
													myMessageHandler.post(new Runnable() {
														public void run() {
															if (jsonStr == null) {
																filter = null;
																Toast loadToast = Toast.makeText(
																		BbsTopicListActivity.this,
																		BbsTopicListActivity.this
																				.getString(R.string.hit_network_failure),Toast.LENGTH_SHORT);
																loadToast.show();
																return;
															}
															try {
																JSONObject object = new JSONObject(
																		jsonStr);
																JSONArray jsonArray = object
																		.getJSONArray("topicList");
																if (jsonArray.length() == 0) {
																	filter = null;
																	progressBar
																			.setVisibility(View.INVISIBLE);
																	Toast
																			.makeText(
																					BbsTopicListActivity.this
																							.getApplicationContext(),
																					"此板块没有精华帖",
																					Toast.LENGTH_SHORT)
																			.show();
																} else {
																	defaultImage
																			.setVisibility(View.VISIBLE);
																	progressBar
																			.setVisibility(View.VISIBLE);
																	first
																			.setImageResource(R.drawable.app_page_top_button_disable);
																	// The probe only checks that picked topics exist;
																	// page 1 is fetched again and parsed by
																	// HandleJsonThread.
																	new HandleJsonThread()
																			.start();
																}
															} catch (JSONException e) {
																Toast loadToast = Toast.makeText(
																		BbsTopicListActivity.this,
																		BbsTopicListActivity.this
																				.getString(R.string.hit_network_failure),Toast.LENGTH_SHORT);
																loadToast.show();
																e.printStackTrace();
															}
														}
													});
												}
											}.start();
										} else {
											// Turning the filter off clears it and reloads page 1
											// of the full list.
											pageNo = 1;
											filter = null;
											first
													.setImageResource(R.drawable.app_page_top_button_disable);
											defaultImage
													.setVisibility(View.VISIBLE);
											progressBar
													.setVisibility(View.VISIBLE);
											new HandleJsonThread().start();
										}
										break;
									}
								}
							}).create().show();
		}
	}

	private class HandleJsonThread extends Thread {

		@Override
		public void run() {
			List<Topic> list = new ArrayList<Topic>();// 在线程中生成新列表，在UI线程中替换
			Message m = myMessageHandler.obtainMessage();
			BbsApiService bbsApiService = BbsApiService
					.getInstance(BbsTopicListActivity.this);
			String topicJson = null;
			// Captures the page at start; if the user pages while the request runs, pageNo no
			// longer matches and the response is dropped, so an old page cannot overwrite a newer
			// one.
			int threadPageNo = pageNo;
			try {
				if (filter != null) {
					topicJson = bbsApiService.getTopicFromSpecialForum(forumId,
							filter, pageSize, pageNo);
				} else {
					topicJson = bbsApiService.getTopicFromSpecialForum(forumId,
							pageSize, pageNo);
				}
				if (topicJson == null) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					return;
				}
			} catch (Exception e) {
				m.what = 1;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			}
			if (threadPageNo == pageNo && topicJson != null) {
				try {
					JSONObject jsonObject = new JSONObject(topicJson);
					JSONObject forumObject = jsonObject.optJSONObject("forum");
					forumName = forumObject.optString("name");
					pageSize = jsonObject.getInt("pageSize");
					total = jsonObject.getInt("total");
					// Ceiling division: total 45 with pageSize 20 gives 64/20 = 3 pages; total 40
					// gives 59/20 = 2.
					pageCount = (total + pageSize - 1) / pageSize;
					JSONArray jsonArray = jsonObject.getJSONArray("topicList");
					// An empty list sends code 2; the loop below does not run, so no list message
					// follows.
					if (jsonArray.length() == 0) {
						m.what = 2;
						myMessageHandler.sendMessage(m);
					}

					for (int i = 0; i < jsonArray.length(); i++) {
						Topic topic = new Topic();
						JSONObject topicObject = (JSONObject) jsonArray
								.opt(i);
						JSONObject authorJson = topicObject
								.getJSONObject("author");
						topic.setName(authorJson.getString("name"));
						topic.setNickname(authorJson.getString("nickname"));
						topic.setUserId(authorJson.getLong("userId"));
						topic.setCreateAt(topicObject.getLong("createAt"));
						topic.setFlag(topicObject.optString("flag"));
						topic.setReplyCount(topicObject.optLong("replyCount"));
						topic.setTitle(topicObject.getString("title"));
						topic.setTopicId(topicObject.getLong("topicId"));
						topic.setUri(topicObject.getString("uri"));
						topic.setView(topicObject.getLong("view"));
						list.add(topic);
						// The list message is sent once, after the last topic is added; a
						// JSONException partway through sends code 1 instead.
						if (i == (jsonArray.length() - 1)) {
							m.what = 0;
							m.obj = list;
							myMessageHandler.sendMessage(m);
						}
					}

				} catch (JSONException e) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
					e.printStackTrace();
				}
			}
		}

	}

	private class ListViewAdapter extends BaseAdapter {
		/**
		 * Row count reported to the ListView; written by the handler when a list arrives.
		 */
		int count = 0;

		public ListViewAdapter() {
		}

		public int getCount() {
			return count;
		}

		/**
		 * Returns the position, not a Topic; item clicks read topics directly.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// Inflates and caches child views only for new rows; recycled rows reuse the holder
			// stored in their tag.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.bbs_topic_list_item,
						null);
				holder.topicTitle = (TextView) convertView
						.findViewById(R.id.bbs_topic_title);
				holder.nickname = (TextView) convertView
						.findViewById(R.id.bbs_topic_nickname);
				holder.moods = (TextView) convertView
						.findViewById(R.id.bbs_topic_view);
				holder.replyCount = (TextView) convertView
						.findViewById(R.id.bbs_topic_replyCount);
				holder.createdate = (TextView) convertView
						.findViewById(R.id.bbs_topic_createdate);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			if (position < topics.size() && topics.size() > 0) {
				Topic topic = topics.get(position);
				String flag = topic.getFlag();
				// Flag "精" or "图" puts its icon and a space before the title; any other flag
				// clears the text so a recycled row loses its old icon.
				if (flag.equals("精")) {
					holder.topicTitle.setText(Html.fromHtml("<img  src='"
							+ R.drawable.bbs_topic_jing + "'/>", imageGetter,
							null));
					holder.topicTitle.append(" ");

				} else if (flag.equals("图")) {
					holder.topicTitle.setText(Html.fromHtml("<img src='"
							+ R.drawable.bbs_topic_tu + "' />", imageGetter,
							null));
					holder.topicTitle.append(" ");
				} else {
					holder.topicTitle.setText("");
				}

				// Appended after any icon so both share one TextView.
				holder.topicTitle.append(topic.getTitle());
				holder.nickname.setText(topic.getNickname());
				holder.moods.setText(String.valueOf(topic.getView()));
				holder.replyCount.setText(String
						.valueOf(topic.getReplyCount()));
				holder.createdate
						.setText(dateFormat.format(new Date(topic.getCreateAt())));
			}
			return convertView;
		}

	}

	/**
	 * Holds a row's child views, found once at inflation and kept as the row's tag.
	 */
	class ViewHolder {
		TextView topicTitle, nickname, createdate, moods, replyCount;
		ImageView image;
	}
}
