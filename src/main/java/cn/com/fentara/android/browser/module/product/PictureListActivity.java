/*
 * Shows a grid of thumbnails for the model id passed in the intent extras, loaded from a JSON feed
 * on a background thread and handed to the UI thread through a Handler. initViews reads the
 * extras, builds JSON_URL and starts an AsyncLoadJson. When Config.WEBSITE is not 1, it also shows
 * a four-tab nav whose choice becomes typeId. The loader fills its own small and big path lists
 * and posts itself with a code; initImageHandler drops results whose url no longer matches
 * JSON_URL, otherwise it installs the lists and a fresh adapter. The grid starts at COUNT cells
 * and grows by ADD_COUNT when scrolling stops on the last row.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AsyncImageLoader2;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Picture list of Auto
 */
public class PictureListActivity extends BaseActivity {

	/** Auto Type id */
	private static int AUTO_TYPE_ID = 1;
	/**
	 * Filled in onCreate and read later for the grid column width and the nav tab width.
	 */
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	private ProgressBar loadProgress;
	private GridView pictureListGridView;
	private LinearLayout gridViewFooter;
	private PictureListAdapter pictureListAdapter;
	private List<String> imageItemList;
	private AsyncImageLoader2 asyncImageLoader2;
	private LinearLayout autoNav;
	private List<TextView> autoNavTextViewList = null;
	/**
	 * Also the key each loader's result is checked against, so it must only change on the UI
	 * thread before a new loader starts.
	 */
	private String JSON_URL = Config.getInterface("intf-product-picture-json");
	private long MODEL_ID;
	private String AUTO_TYPE;
	/**
	 * The adapter starts at this many cells; each scroll-to-end step adds ADD_COUNT more.
	 */
	private final int COUNT = 30;
	private final int ADD_COUNT = 15;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.picture_list_activity);
		asyncImageLoader2 = new AsyncImageLoader2();
		// Must run before initViews, because setAutoNavTextViewState divides widthPixels by four.
		this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		initViews();
	}

	/**
	 * Init views
	 */
	private void initViews() {

		// Back image
		ImageView backImage = (ImageView)findViewById(R.id.picture_list_back_image);
		backImage.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				PictureListActivity.this.onBackPressed();
			}
		});

		// Load progress cirle
		loadProgress = (ProgressBar)findViewById(R.id.picture_list_loadprogress);
		gridViewFooter = (LinearLayout)findViewById(R.id.picture_list_footer);

		// Image list grid view
		pictureListGridView = (GridView)findViewById(R.id.picture_list_grid_view);

		// Get params from bundle
		Bundle dataBundle = this.getIntent().getExtras();
		// The intent must carry extras; getLong gives 0 when "id" is absent.
		MODEL_ID = dataBundle.getLong("id");

		// Check website type
		if (Config.WEBSITE == 1) {
			// Set picture json url
			JSON_URL = JSON_URL + "?fmt=json&pageNo=1&pageSize=1000&modelId=" + MODEL_ID;
		} else {

			// Auto nav
			autoNav = (LinearLayout)findViewById(R.id.picture_list_auto_nav);
			autoNav.setVisibility(View.VISIBLE);

			// Auto type id
			AUTO_TYPE_ID = dataBundle.getInt("typeId");
			AUTO_TYPE = dataBundle.getString("type");

			// Any value outside 1 to 4, including the 0 that getInt returns when "typeId" is
			// absent, falls back to the first tab.
			if (AUTO_TYPE_ID != 1 && AUTO_TYPE_ID != 2 && AUTO_TYPE_ID != 3 && AUTO_TYPE_ID != 4) {

				// Set default value if the auto type id is invalid
				AUTO_TYPE_ID = 1;
			}

			// The url must be final before the loader is created, since the loader copies JSON_URL
			// when it is constructed.
			setAutoJsonDataUrl();

			setAutoNavTextViewState();
		}

		// Asynchronously load json
		new AsyncLoadJson().start();

		// Set grid view listener
		pictureListGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
				Intent intent = new Intent(PictureListActivity.this, ProductDetailGalleryActivity.class);
				// The position indexes bigImageList, which lines up with the thumbnail list
				// because both are filled in the same loop.
				intent.putExtra("index", position);
				intent.putStringArrayListExtra("images", bigImageList);
				startActivity(intent);
			}
		});

		pictureListGridView.setOnScrollListener(new AbsListView.OnScrollListener() {

			// Set by onScroll when the last item is visible and consumed once scrolling goes idle,
			// so growth happens once per stop at the bottom.
			boolean isLastRow = false;

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// For example, first visible 27 plus 3 visible equals 30 total; an empty grid
				// never sets the flag.
				if ((firstVisibleItem + visibleItemCount == totalItemCount) && totalItemCount > 0) {
					isLastRow = true;
				}
			}

			public void onScrollStateChanged(AbsListView alv, int scrollState) {
				if (isLastRow && scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					// Grows only while fewer cells are shown than paths were loaded.
					if (pictureListAdapter.getCount() < imageItemList.size()) {

						// Both footer messages are queued and handled after this callback returns,
						// once the count has already grown.
						loadingStateHandler.sendEmptyMessage(1);

						addImageToGridView();

						loadingStateHandler.sendEmptyMessage(0);
					}
					isLastRow = false;
				}
			}
		});
	}

	/**
	 * Created with the activity, so messages run on the UI thread; what 1 shows the footer, 0
	 * hides it, other codes are ignored.
	 */
	final Handler loadingStateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				gridViewFooter.setVisibility(View.VISIBLE);
			} else if (msg.what == 0) {
				gridViewFooter.setVisibility(View.GONE);
			}
		}
	};

	/**
	 * Set auto json data url
	 */
	private void setAutoJsonDataUrl() {

		// Starts again from the configured base so repeated tab changes do not stack parameters;
		// model 42 on tab 3 gives base + "&" + type + "=42&typeId=3".
		JSON_URL = Config.getInterface("intf-product-picture-json");
		JSON_URL = JSON_URL + "&" + AUTO_TYPE + "=" + MODEL_ID;
		JSON_URL = JSON_URL + "&typeId=" + AUTO_TYPE_ID;
	}

	/**
	 * Add more image to grid view
	 */
	private void addImageToGridView() {
		// For example, 30 becomes 45; getCount still caps the visible cells at the list size.
		pictureListAdapter.setCount(pictureListAdapter.getCount() + ADD_COUNT);
		pictureListAdapter.notifyDataSetChanged();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
	/**
	 * Assigned only on the UI thread by initImageHandler, together with imageItemList.
	 */
	ArrayList<String> bigImageList;
	/**
	 * Builds its lists privately so a late or failed load never touches the lists the grid is
	 * showing.
	 */
	private class AsyncLoadJson extends Thread {
		// Lists of this thread, put in place on the UI thread; the url tells a stale result
		private String url = JSON_URL;
		private List<String> smallList = new ArrayList<String>();
		private ArrayList<String> bigList = new ArrayList<String>();

		@Override
		public void run() {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

				// Try to get json content
				try {

					java.io.File file = HttpUtils.downloadWithCache(url, 2, 60 * 60, false);

					String jsonContent = FileUtils.readTextFile(file);
					// Null or empty content leaves the lists empty, which leads to code 2 below.
					if (jsonContent != null && !"".equals(jsonContent)) {

						// Expects an object with a "data" array whose items each hold smallPath
						// and bigPath; a missing key throws and is reported as code 1.
						JSONArray json = new JSONObject(jsonContent)
								.getJSONArray("data");
						if (json != null) {
							for (int i = 0; i < json.length(); i++) {
								JSONObject jo = json.getJSONObject(i);

								smallList.add(jo.getString("smallPath"));
								bigList.add(jo.getString("bigPath"));
							}
						}

					}
				} catch (Exception e) {
					// Download or json failed: no partial list
					initImageHandler.sendMessage(initImageHandler.obtainMessage(1, this));
					// Stops here so a failed load posts only the failure code.
					return;
				}

				// Codes: 0 means pictures were found, 2 means the feed had none, 1 means the
				// network or parsing failed.
				if (smallList.size() > 0) {

					initImageHandler.sendMessage(initImageHandler.obtainMessage(0, this));
				} else {

					initImageHandler.sendMessage(initImageHandler.obtainMessage(2, this));
				}

			} else {

				initImageHandler.sendMessage(initImageHandler.obtainMessage(1, this));
			}
		}
	}

	final Handler initImageHandler = new Handler() {
		public void handleMessage(Message msg) {

			// msg.obj is the loader that posted, carrying its url and lists.
			AsyncLoadJson loader = (AsyncLoadJson)msg.obj;
			if (!loader.url.equals(JSON_URL)) {
				// Another tab was chosen meanwhile
				return;
			}
			// Reached only for the current url, so a superseded load never hides the progress of
			// the newer one.
			loadProgress.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				Toast.makeText(PictureListActivity.this, getString(R.string.hit_network_failure), Toast.LENGTH_SHORT)
						.show();
			} else if (msg.what == 2) {
				Toast.makeText(PictureListActivity.this, getString(R.string.hit_no_picture), Toast.LENGTH_SHORT).show();
			} else {

				// A new adapter each time resets the visible count to COUNT for the new list.
				imageItemList = loader.smallList;
				bigImageList = loader.bigList;
				pictureListAdapter = new PictureListAdapter();
				pictureListGridView.setAdapter(pictureListAdapter);
			}
		}
	};

	/**
	 * Picture List Adapter
	 */
	private class PictureListAdapter extends BaseAdapter {

		/**
		 * Made once per adapter and shared by every cell it creates.
		 */
		private Drawable background = getResources().getDrawable(R.drawable.picture_list_no_image_bg);
		private Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.app_thumb_default_80_60);

		private int count = COUNT;
		private int paddingSize = DisplayUtils.convertDIP2PX(PictureListActivity.this, 6);
		private int offset = DisplayUtils.convertDIP2PX(PictureListActivity.this, 3);

		private int imageWidth;

		PictureListAdapter() {
			// Screen width in dp, minus 24 dp, split into three columns: 360 dp gives (360 - 24) /
			// 3 = 112 dp per column.
			int screenWidth = DisplayUtils.convertPX2DIP(PictureListActivity.this, displayMetrics.widthPixels);
			int dpWidth = (screenWidth - 24) / 3;
			imageWidth = DisplayUtils.convertDIP2PX(PictureListActivity.this, dpWidth);
			pictureListGridView.setColumnWidth(imageWidth);
		}

		public int getCount() {
			// With count 30, a list of 12 gives 12 and a list of 50 gives 30; count 0 returns 0
			// without reading the list, which may then be null.
			return (count != 0 && imageItemList.size() <= count) ? imageItemList.size() : count;
		}

		public void setCount(int count) {
			this.count = count;
		}

		public Object getItem(int position) {
			// Positions past the end give null instead of throwing.
			return position < imageItemList.size() ? imageItemList.get(position) : null;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup vg) {
			ImageView view = null;

			// A recycled cell keeps its background, padding and size; only its tag and image are
			// reset below.
			if (convertView != null) {
				view = (ImageView)convertView;
			} else {
				view = new ImageView(PictureListActivity.this);
				view.setBackgroundDrawable(background);
				view.setScaleType(ImageView.ScaleType.FIT_CENTER);
				view.setPadding(paddingSize, paddingSize, paddingSize, paddingSize);
				// Height is three quarters of the width plus a 3 dp offset, e.g. 336 px wide gives
				// 252 px plus the offset.
				view.setLayoutParams(new GridView.LayoutParams(imageWidth, (int)(imageWidth * 0.75 + offset)));
			}
			
			final ImageView image = view;

			// The tag holds the url. If the cell is recycled for another url before loading ends,
			// findViewWithTag returns null and the late image is dropped.
			view.setTag(imageItemList.get(position));
			Drawable cachedImage = asyncImageLoader2.loadDrawable(position, imageItemList.get(position),
					new AsyncImageLoader2.ImageCallback() {
						public void imageLoaded(int position, Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag = (ImageView)image.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});

			// Shows the default thumbnail until the callback supplies the real image.
			if (cachedImage == null) {
				view.setImageBitmap(defaultImage);
			} else {
				view.setImageDrawable(cachedImage);
			}

			return view;
		}
	}

	/**
	 * Auto Nav Clicked
	 * 
	 * @param view
	 */
	public void autoNavClicked(View view) {

		// Check button id
		if (view.getId() == R.id.picture_list_auto_nav_outer) { // Outer

			// Tab ids map to 1 to 4 in nav order, matching list index plus one in
			// setAutoNavTextViewState.
			AUTO_TYPE_ID = 1;
		} else if (view.getId() == R.id.picture_list_auto_nav_inner) { // Inner

			AUTO_TYPE_ID = 2;
		} else if (view.getId() == R.id.picture_list_auto_nav_detail) { // Details

			AUTO_TYPE_ID = 3;
		} else if (view.getId() == R.id.picture_list_auto_nav_macbook) { // Macbook

			AUTO_TYPE_ID = 4;
		} else {
			AUTO_TYPE_ID = 1;
		}

		// Set autp nav text view state
		setAutoNavTextViewState();

		// Reset json data url
		setAutoJsonDataUrl();

		// Count 0 empties the grid first, so getCount does not read imageItemList after it is set
		// to null below.
		if (pictureListAdapter != null) {
			pictureListAdapter.setCount(0);
			pictureListAdapter.notifyDataSetChanged();
		}

		imageItemList = null;
		loadProgress.setVisibility(View.VISIBLE);

		// The new loader copies the updated url; results from earlier loaders fail the url check
		// and are discarded.
		new AsyncLoadJson().start();
	}

	/**
	 * Set autp nav text view state
	 */
	private void setAutoNavTextViewState() {

		// Init textview list
		if (autoNavTextViewList == null) {

			// Four tabs, each a quarter of the screen width in pixels.
			int navWidth = displayMetrics.widthPixels / 4;

			autoNavTextViewList = new ArrayList<TextView>();

			TextView autoNavOuter = (TextView)findViewById(R.id.picture_list_auto_nav_outer);
			autoNavOuter.setLayoutParams(new LinearLayout.LayoutParams(navWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(autoNavOuter);

			TextView autoNavInner = (TextView)findViewById(R.id.picture_list_auto_nav_inner);
			autoNavInner.setLayoutParams(new LinearLayout.LayoutParams(navWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(autoNavInner);

			TextView autoNavDetail = (TextView)findViewById(R.id.picture_list_auto_nav_detail);
			autoNavDetail.setLayoutParams(new LinearLayout.LayoutParams(navWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(autoNavDetail);

			TextView autoNavMacbook = (TextView)findViewById(R.id.picture_list_auto_nav_macbook);
			autoNavMacbook.setLayoutParams(new LinearLayout.LayoutParams(navWidth, LinearLayout.LayoutParams.WRAP_CONTENT));
			autoNavTextViewList.add(autoNavMacbook);
		}

		// The tab at index AUTO_TYPE_ID - 1 is marked on and made unclickable, so the active tab
		// cannot start a reload of itself.
		for (int i = 0; i < autoNavTextViewList.size(); i++) {

			TextView autoNavView = autoNavTextViewList.get(i);
			if (i + 1 == AUTO_TYPE_ID) {
				autoNavView.setBackgroundResource(R.drawable.picture_list_button_on);
				autoNavView.setClickable(false);
			} else {
				autoNavView.setBackgroundResource(R.drawable.picture_list_button_off);
				autoNavView.setClickable(true);
			}
		}
	}
}
