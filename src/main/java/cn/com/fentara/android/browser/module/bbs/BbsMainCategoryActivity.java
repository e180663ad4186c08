/*
 * Shows the forum's top-level sections as a list and opens a section's sub-list when a row is
 * tapped. onResume calls loadListView, which starts a background thread that fetches the root
 * forum's children. That thread posts a result code to a main-thread handler. On success the
 * handler installs the adapter and starts a second thread that downloads each section logo into a
 * shared Bitmap array, posting a redraw after each logo. The adapter sizes logo views from a
 * height the handler reads off the parent activity's container. When Env.appID is 6, a WebView
 * banner also turns decoded links starting with "pcaction" into topic or topic-list screens.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.Forum;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.ResUtils;

import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BbsMainCategoryActivity extends BaseActivity {
	
	/**
	 * Height of the parent's bbs_main_container, captured in handler case 1; each logo's side is
	 * derived from one fifth of it.
	 */
	private int bbsMainCategoryListHeight;
	private ListView bbsMainCategoryList = null;//列表
	private WebView imageRecommend = null;//图片推荐
	/**
	 * Written by the loader thread, then read by the handler, the adapter and the logo thread;
	 * while it is null or empty, loadListView fetches again.
	 */
	private List<Map<String,String>> bbsMainCategoryData = null;//列表数据
	private BbsMainCategoryThread bbsMainCategoryThread = null;
	private SimpleAdapter adapter = null;
	/**
	 * One slot per row, indexed like bbsMainCategoryData; a null slot means no downloaded logo
	 * yet.
	 */
	private Bitmap[] bbsMainCategoryImages = null;
	private Intent subCategoryIntent = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bbs_main_category_activity);
		
		imageRecommend = (WebView) findViewById(R.id.bbs_main_recommend_icon);
		// Other app IDs hide the banner; with ID 6 but no configured URL it stays visible and
		// loads nothing.
		if(Env.appID == 6){
			if(Config.getInterface("intf-bbs-recommend-icon") != null && !"".equals(Config.getInterface("intf-bbs-recommend-icon"))){
				imageRecommend.loadUrl(Config.getInterface("intf-bbs-recommend-icon"));
				imageRecommend.setWebViewClient(new WebViewClient(){
					//跳转
					@Override
					public boolean shouldOverrideUrlLoading(WebView view, String url) {
						// Decoding restores the braces and quotes of the embedded JSON so it can
						// be cut out below.
						String decodedUrl = URLDecoder.decode(url);
						if(decodedUrl.startsWith("pcaction")){
							// Keeps the text from the first "{" through the first "}", so only a
							// flat object is parsed; e.g. pcaction:{"topicId":"12"} yields topicId
							// "12".
							String linkJson = decodedUrl.substring(decodedUrl.indexOf("{"), decodedUrl.indexOf("}")+1);
							if(linkJson != null && !"".equals(linkJson)){
								try {
									JSONObject jsonObj = new JSONObject(linkJson);
									String topicId = jsonObj.optString("topicId");
									String bbsId = jsonObj.optString("bbsId");
									// optString gives "" for a missing key; topicId takes
									// precedence over bbsId, and if both are empty the tap does
									// nothing.
									if(topicId != null && !"".equals(topicId)){
										Intent intent = new Intent(BbsMainCategoryActivity.this,BbsTopicBrowserActivity.class);
										intent.putExtra("id", topicId);
										startActivity(intent);
									}else if(bbsId != null && !"".equals(bbsId)){
										Intent intent = new Intent(BbsMainCategoryActivity.this,BbsTopicListActivity.class);
										intent.putExtra("id", bbsId);
										startActivity(intent);
									}
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}
						}else{
							// Ordinary links load inside the same banner; returning true stops the
							// WebView's own navigation in both branches.
							view.loadUrl(url);
						}
						return true;
					}
					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
					}
					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
					}
					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String failingUrl) {
						super.onReceivedError(view, errorCode, description, failingUrl);
					}
				});
			}
		}else{
			imageRecommend.setVisibility(View.GONE);
		}
	}
	
	//获取论坛版块列表数据
	public List<Map<String,String>> getBbsCategoryData(){
		// Never returns null; a failure is logged and yields the maps built so far, often an empty
		// list.
		List<Map<String,String>> result = new ArrayList<Map<String,String>>();
		BbsApiService bbsApiService = BbsApiService.getInstance(this);
		try {
			List<Forum> forums = bbsApiService.getRootForum().getChildren();
			if(forums != null){
				int forumsLength = forums.size();
				if(forumsLength > 0){
					for(int i=0;i<forumsLength;i++){
						Map<String,String> map = new HashMap<String, String>();
						// All values are strings, and the keys match the adapter's "from" array.
						map.put("forumIndex", String.valueOf(forums.get(i).getIndex()));
						map.put("forumId", String.valueOf(forums.get(i).getPid()));
						map.put("forumName", forums.get(i).getPname());
						map.put("forumLogo", forums.get(i).getLogo());
						result.add(map);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	public void loadListView(){
		// Fetches only while no data is held, so later resumes keep the existing list and only a
		// failed or empty load retries.
		if(bbsMainCategoryData == null || bbsMainCategoryData.size() <= 0){
			//列表项设置
			bbsMainCategoryList = (ListView) findViewById(R.id.bbs_main_category_list);
			
			bbsMainCategoryThread = new BbsMainCategoryThread();
			bbsMainCategoryThread.start();
			
			//点击事件
			bbsMainCategoryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> arg0, View view, int arg2,
						long arg3) {
					TextView forumIndexTextView = (TextView) view.findViewById(R.id.bbs_main_category_list_item_forum_index);
					subCategoryIntent = new Intent(BbsMainCategoryActivity.this, BbsCategoryListActivity.class);
					// The index is read back from the row's forum_index text view, which
					// CategoryAdapter fills from the "forumIndex" value.
					subCategoryIntent.putExtra("forumIndex", forumIndexTextView.getText().toString());
					startActivity(subCategoryIntent);
				}
			});
		}
	}
	
	//线程
	class BbsMainCategoryThread extends Thread {
		@Override
		public void run() {
			// Result codes: 0 means failure (toast), 1 means data ready, 2 means one logo arrived.
			Message msg = bbsMainCategoryHandler.obtainMessage();
			try {
				msg.what = 1;
				bbsMainCategoryData = getBbsCategoryData();//获取列表数据
				// An empty list is reported as a failure, just like an exception.
				if(bbsMainCategoryData.size() == 0){
					msg.what = 0;
				}
			} catch (Exception e) {
				msg.what = 0;
				e.printStackTrace();
			}
			bbsMainCategoryHandler.sendMessage(msg);
		}
	}
	
	class BbsMainCategoryImageThread extends Thread{
		@Override
		public void run() {
			// The array is created by handler case 1 just before this thread starts, so it is
			// normally non-null here.
			if(bbsMainCategoryImages == null)
				return;
			
			for (int i = 0; i < bbsMainCategoryImages.length; i++) {
				// Row i pairs with slot i because the handler sized the array to the data list.
				String logoUrl = bbsMainCategoryData.get(i).get("forumLogo");
				if(logoUrl == null || "".equals(logoUrl)){
					
				}else{
					try {
						bbsMainCategoryImages[i] = BitmapFactory.decodeFile(HttpUtils.downloadWithCache(logoUrl, 2, 1209600, false).getPath());
						Message msg = bbsMainCategoryHandler.obtainMessage();
						// Sends one redraw per downloaded logo, so n logos cause n
						// notifyDataSetChanged calls.
						msg.what = 2;
						bbsMainCategoryHandler.sendMessage(msg);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Created while the activity instance is constructed on the main thread, so handleMessage runs
	 * there and may touch views.
	 */
	private Handler bbsMainCategoryHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			switch(msg.what){
				case 0:
					Toast.makeText(BbsMainCategoryActivity.this, "加载失败.", Toast.LENGTH_SHORT).show();
					break;
				case 1:
					// Assumes a parent activity that holds bbs_main_container; if it is not laid
					// out yet, the height is 0 and logo sizing is skipped.
					bbsMainCategoryListHeight = getParent().findViewById(R.id.bbs_main_container).getHeight();
					adapter = new CategoryAdapter(BbsMainCategoryActivity.this, bbsMainCategoryData, R.layout.bbs_main_category_list_item, 
							new String[] { "forumId", "forumName", "forumIndex", "forumLogo" },
							new int[] { R.id.bbs_main_category_list_item_forum_id, R.id.bbs_main_category_list_item_forum_name, R.id.bbs_main_category_list_item_forum_index, R.id.bbs_main_category_list_item_forum_logo });
					bbsMainCategoryList.setAdapter(adapter);
					// Must exist before the logo thread starts, because that thread returns at
					// once when the array is null.
					bbsMainCategoryImages = new Bitmap[bbsMainCategoryData.size()];
					new BbsMainCategoryImageThread().start();
					break;
				case 2:
					adapter.notifyDataSetChanged();
					break;
			}
		}
	};
	
	@Override
	protected void onResume() {
		// Loading starts before super.onResume; the guard in loadListView prevents refetching on
		// every resume.
		loadListView();
		super.onResume();
	}
	
	public class CategoryAdapter extends SimpleAdapter {
		private LayoutInflater layoutInflater = null;
		private List<? extends Map<String, ?>> data;
		private int resource;

		@SuppressWarnings("unchecked")
		public CategoryAdapter(Context context,
				List<? extends Map<String, ?>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.layoutInflater = LayoutInflater.from(context);
			this.data = data;
			this.resource = resource;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			// Inflates a fresh row on each call and fills it directly from the data list rather
			// than through SimpleAdapter's binding.
			View view = layoutInflater.inflate(resource, null);
			
			//版块名称
			((TextView)view.findViewById(R.id.bbs_main_category_list_item_forum_name)).setText((String)data.get(position).get("forumName"));
			
			//版块代码
			((TextView)view.findViewById(R.id.bbs_main_category_list_item_forum_id)).setText((String)data.get(position).get("forumId"));
			
			//版块索引
			((TextView)view.findViewById(R.id.bbs_main_category_list_item_forum_index)).setText((String)data.get(position).get("forumIndex"));
			
			//版块LOGO
			final ImageView imageView = (ImageView) view.findViewById(R.id.bbs_main_category_list_item_forum_logo);
			// Integer maths, e.g. height 500 with 4px top and bottom padding gives 500/5 - 4 - 4 +
			// 3 = 95, a 95x95 logo.
			final int imageViewWidth = bbsMainCategoryListHeight/5-imageView.getPaddingTop()-imageView.getPaddingBottom()+3;
			// A zero or negative result, e.g. before layout, leaves the layout's own size.
			if(imageViewWidth>0)
				imageView.setLayoutParams(new RelativeLayout.LayoutParams(imageViewWidth, imageViewWidth));
			if(data.get(position).get("forumLogo")==null || "".equals(data.get(position).get("forumLogo"))){
				
			}else{
				try {
					Bitmap bitmap = null;
					
					//优先从本地图片读取
					bitmap = ResUtils.getAssertBitmap(BbsMainCategoryActivity.this, URLEncoder.encode((String)data.get(position).get("forumLogo"),"utf-8"));
					if(bitmap != null){
						imageView.setImageBitmap(bitmap);
					}else{//否则用网络图片代替
						// A downloaded bitmap is shown only once its slot is filled; until then
						// the view keeps its layout default, and a later case-2 redraw updates it.
						if(position<bbsMainCategoryImages.length && bbsMainCategoryImages[position] != null)
							imageView.setImageBitmap(bbsMainCategoryImages[position]);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			return view;
		}
	}
	
	//返回键事件
	@Override
	public void onBackPressed() {
		((FentaraBrowser)getApplication()).exit(getParent());
	}
}
