/*
 * Shows one brand's car series grouped by manufacturer. onCreate inflates the layout and runs
 * initViews, which appends the brand id from the intent to the interface address. A background
 * thread then downloads and parses the JSON into blockList and signals initDataHandler on the main
 * thread: what 1 means no network, 2 means no data, and anything else means fill. fillContent
 * inflates one titled block per manufacturer, each holding a GridView whose height is set
 * explicitly and which is backed by AutoSerialAdapter. Tapping a series opens CarModelActivity
 * with that series id.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import cn.com.fentara.android.browser.model.AutoSerial;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AsyncImageLoader2;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 品牌车系Activity
 */
public class AutoSerialActivity extends BaseActivity {

	/**
	 * Filled from Config here, then completed in initViews by appending the brand id, so the
	 * download must not start before initViews.
	 */
	private String JSON_URL;
	private LinearLayout autoSerialContent;
	private ProgressBar loadProgress;
	private LayoutInflater mInflater;
	private AsyncImageLoader2 asyncImageLoader2;
	/**
	 * Written by the loader thread and read by fillContent only after the handler message. Each
	 * map holds exactly one entry, from manufacturer name to its series, in JSON order.
	 */
	List<Map<String, List<AutoSerial>>> blockList = new ArrayList<Map<String, List<AutoSerial>>>();

	public AutoSerialActivity() {
		JSON_URL = Config.getInterface("intf-product-brand-group-json");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auto_serial);
		this.mInflater = this.getLayoutInflater();
		this.asyncImageLoader2 = new AsyncImageLoader2();
		this.initViews();
		// Started after initViews, because the thread reads JSON_URL, which needs the id appended
		// first.
		new AsyncLoadJson().start();
	}

	/**
	 * 加载异步数据
	 */
	private class AsyncLoadJson extends Thread {

		@Override
		public void run() {
			if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
				try {
					// The text of the file returned by downloadWithCache is parsed. A null or
					// empty string skips parsing, leaves blockList empty and ends in message 2.
					String jsonString = FileUtils.readTextFile(HttpUtils.downloadWithCache(JSON_URL, 2, 3600, false));
					if (jsonString != null && !"".equals(jsonString)) {
						JSONObject jsonObject = new JSONObject(
								jsonString.trim());
						JSONArray manufacturerArray = jsonObject.getJSONArray("manufacturers");
						/**
						 * 循环生产商
						 */
						if (manufacturerArray != null) {
							for (int i = 0; i < manufacturerArray.length(); i++) {
								List<AutoSerial> autoSerialList = new ArrayList<AutoSerial>();
								JSONObject manufacturerItem = manufacturerArray.getJSONObject(i);
								JSONArray serialArray = manufacturerItem.getJSONArray("serials");
								/**
								 * 循环厂商车系
								 */
								if (serialArray != null && serialArray.length() > 0) {
									for (int j = 0; j < serialArray.length(); j++) {
										JSONObject serialItem = serialArray.getJSONObject(j);
										AutoSerial autoSerial = new AutoSerial();
										autoSerial.setId(serialItem.getInt("id"));
										autoSerial.setCount(serialItem.getInt("count"));
										autoSerial.setName(serialItem.getString("name"));
										autoSerial.setPhoto(serialItem.getString("photo"));
										autoSerialList.add(autoSerial);
									}
									/**
									 * 写入车系集合
									 */
									Map<String, List<AutoSerial>> autoSerialMap = new HashMap<String, List<AutoSerial>>();
									autoSerialMap.put(manufacturerItem.getString("name"),
											autoSerialList);

									blockList.add(autoSerialMap);

								}
							}
						}
					}

				} catch (Exception e) {
				}
				// Any exception above is swallowed, so manufacturers parsed before a failure are
				// still shown. A non-empty list sends a message whose what is 0 by default, and an
				// empty one sends 2.
				if (blockList.size() > 0) {
					initDataHandler.sendMessage(initDataHandler.obtainMessage());
				} else {
					initDataHandler.sendEmptyMessage(2);
				}
			} else {
				// Offline: blockList is untouched, and the handler is told to show the network
				// toast.
				initDataHandler.sendEmptyMessage(1);
			}
		}
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {

		/**
		 * 返回监听事件
		 */
		ImageView backImage = (ImageView) this
				.findViewById(R.id.auto_serial_back_image);
		backImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
		Bundle databundle = this.getIntent().getExtras();
		// The intent must carry an "id" extra, which is concatenated onto the interface address.
		JSON_URL += databundle.getString("id");

		TextView autoSerialTitle = (TextView) this
				.findViewById(R.id.auto_serial_title);
		// Falls back to a fixed title when no brandName extra is given.
		autoSerialTitle
				.setText(databundle.getString("brandName") == null ? "品牌车系"
						: databundle.getString("brandName"));
		this.autoSerialContent = (LinearLayout) this
				.findViewById(R.id.auto_serial_content);
		this.loadProgress = (ProgressBar) this
				.findViewById(R.id.auto_serial_loadprogress);

	}

	/**
	 * 填充页面
	 */
	private void fillContent() {
		for (Map<String, List<AutoSerial>> autoSerialMap : blockList) {
			for (Map.Entry<String, List<AutoSerial>> entry : autoSerialMap
					.entrySet()) {
				View autoSerialBlock = mInflater.inflate(
						R.layout.auto_serial_block, null);
				TextView autoSerialBlockTitle = (TextView) autoSerialBlock
						.findViewById(R.id.auto_serial_block_title);
				autoSerialBlockTitle.setText(entry.getKey());
				GridView autoSerialBlockImages = (GridView) autoSerialBlock
						.findViewById(R.id.auto_serial_block_images);
				// The height comes from getGridViewHeight and the item count, so every row shows
				// without inner scrolling.
				LinearLayout.LayoutParams gridViewLayoutParams = new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.MATCH_PARENT,
						getGridViewHeight(entry.getValue().size()));
				int dpMargin8 = DisplayUtils.convertDIP2PX(this, 8);
				int dpMargin10 = DisplayUtils.convertDIP2PX(this, 10);
				gridViewLayoutParams.setMargins(dpMargin8, dpMargin10,
						dpMargin8, dpMargin10);
				autoSerialBlockImages.setLayoutParams(gridViewLayoutParams);
				AutoSerialAdapter autoSerialAdapter = new AutoSerialAdapter(
						entry.getValue());
				autoSerialBlockImages.setAdapter(autoSerialAdapter);
				autoSerialBlockImages.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						Intent intent = new Intent(AutoSerialActivity.this,
						CarModelActivity.class);
						// The id is the adapter's getItemId, which is the series id, passed on as
						// a string.
						intent.putExtra("id", Long.toString(id));
						startActivity(intent);
				
					}
				});

				this.autoSerialContent.addView(autoSerialBlock);

			}
		}

	}

	/**
	 * 为页面加上异步填充数据
	 */
	private final Handler initDataHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			// Hidden for every outcome. For what 1 the else branch below also runs, but blockList
			// is empty then, so fillContent adds nothing.
			loadProgress.setVisibility(View.INVISIBLE);
			if (msg.what == 1) {
				Toast.makeText(AutoSerialActivity.this,
						getString(R.string.hit_network_failure),
						Toast.LENGTH_SHORT).show();
			}
			if (msg.what == 2) {
				Toast.makeText(AutoSerialActivity.this,
						getString(R.string.hint_no_data), Toast.LENGTH_SHORT)
						.show();
			} else {
				fillContent();
			}
		}
	};

	/**
	 * 获取图片宽度
	 * 
	 * @return int类型像素
	 */
	private int getImageWidth() {
		int dpWidth = DisplayUtils.convertPX2DIP(this, this.getWindowManager()
				.getDefaultDisplay().getWidth());
		// Subtracts 48 dp of margins and spacing, splits the rest into three columns and converts
		// back to pixels. For example, a 360 dp screen gives (360-48)/3 = 104 dp, with integer
		// division.
		return DisplayUtils.convertDIP2PX(this, (dpWidth - 8 - 8 - 16 - 8 - 8) / 3);
	}

	/**
	 * 获取图片高度
	 * 
	 * @return int类型像素
	 */
	private int getImageHeight() {

		// Keeps a 4:3 ratio, truncating the result. For example, 312 px wide gives 234 px high.
		return (int) (getImageWidth() * 0.75);
	}

	/**
	 * 获取GridView高度，必须动态设定高度
	 */
	private int getGridViewHeight(int nums) {
		// Three series per row, so 7 series give ceil(7/3.0) = 3 rows.
		int rows = (int) Math.ceil(nums / 3.0);
		// 间距与文字所占高度
		int offset = DisplayUtils.convertDIP2PX(this, (rows + 1) * 8 + rows * 23 - (rows - 1)
				* 5);
		// With 3 rows the offset is (4*8 + 3*23 - 2*5) = 91 dp of spacing and caption height,
		// added to three image heights.
		return getImageHeight() * rows + offset;
	}

	/**
	 * 车系Adapter
	 */
	private class AutoSerialAdapter extends BaseAdapter {

		List<AutoSerial> autoSerialList;

		public AutoSerialAdapter(List<AutoSerial> autoSerialList) {
			this.autoSerialList = autoSerialList;

		}

		@Override
		public int getCount() {
			return autoSerialList.size();
		}

		@Override
		public Object getItem(int i) {
			return autoSerialList.get(i);
		}

		@Override
		public long getItemId(int i) {
			// Returns the series id, which reaches onItemClick as its id argument.
			return autoSerialList.get(i).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			ViewCache viewCache;
			// A recycled view already carries its ViewCache and fixed sizes, so sizing is done
			// only on fresh inflation.
			if (convertView != null) {
				v = convertView;
				viewCache = (ViewCache) v.getTag();
			} else {
				v = mInflater.inflate(R.layout.auto_serial_image, null);
				viewCache = new ViewCache(v);
				v.setTag(viewCache);
				ImageView autoSerialImage = (ImageView) v
						.findViewById(R.id.auto_serial_image);
				autoSerialImage
						.setLayoutParams(new LinearLayout.LayoutParams(
								getImageWidth(), getImageHeight()));
				TextView autoSerialName = (TextView) v
						.findViewById(R.id.auto_serial_name);
				autoSerialName.setLayoutParams(new LinearLayout.LayoutParams(
						getImageWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT));
			}

			final AutoSerial autoSerial = autoSerialList.get(position);
			final TextView textView = viewCache.getTextView();
			textView.setText(autoSerial.getName());

			final ImageView imageView = viewCache.getImageView();
			// The URL tag lets the callback find this view with findViewWithTag. If the view has
			// since been recycled for another series, its tag differs, the lookup returns null and
			// the late image is dropped.
			imageView.setTag(autoSerial.getPhoto());
			Drawable cacheImage = asyncImageLoader2.loadDrawable(position,
					autoSerial.getPhoto(), new AsyncImageLoader2.ImageCallback() {

						@Override
						public void imageLoaded(int position,
								Drawable imageDrawable, String imageUrl) {
							ImageView imageViewByTag = (ImageView) imageView
									.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}

						}
					});
			// A drawable already cached is set at once. Otherwise a recycled view keeps its
			// previous image until the callback arrives.
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}

			return v;
		}

	}

	/**
	 * Holds a row view and looks up its name and image children lazily on first use, sparing
	 * repeated findViewById calls in getView.
	 */
	private class ViewCache {

		private View baseView;
		private TextView textView;
		private ImageView imageView;

		public ViewCache(View baseView) {
			this.baseView = baseView;
		}

		public TextView getTextView() {
			if (textView == null) {
				textView = (TextView) baseView
						.findViewById(R.id.auto_serial_name);
			}
			return textView;
		}

		public ImageView getImageView() {
			if (imageView == null) {
				imageView = (ImageView) baseView
						.findViewById(R.id.auto_serial_image);
			}
			return imageView;
		}

	}
	/**
	 * Also reached from the title bar back image, and only defers to the default behaviour.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
