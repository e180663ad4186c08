/*
 * Shows photo groups in a cover-flow gallery, loaded from a JSON list fetched off the main thread.
 * A HandleJson thread downloads the list (through a cache), parses it into Image records and posts
 * a result code to myMessageHandler. On the UI thread, that handler either refreshes the adapter
 * or shows an error text. The adapter sizes each item from the frame layout's measured size and
 * loads its cover from a locally stored file when one exists, otherwise through the async loader.
 * Decoded bitmaps are kept by position and recycled when selection moves away from them, and
 * tapping an item opens it in GalleryPhotoShowActivity.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyrerelCoverFlowActivity extends BaseActivity {

	private Gallery galleryFlow;
	private FrameLayout frameLayout;
	private ProgressBar progressBar;
	private TextView exceptionText;

	private ImageButton refreshButton;
	// 图集信息
	private volatile List<Image> imagesInfo = null;
	// 异步请求图片类
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();

	/**
	 * Maps an adapter position to the bitmap shown there, so releaseBitmap can recycle bitmaps
	 * that scroll out of view.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	/**
	 * Shares the loader's static map from cover URL to local file path; loadPhoto checks it to
	 * decode from disk instead of the network.
	 */
	private Map<String, String> photoPaths = GalleryAsyncImageLoader.loadedPhoto;

	private Toast toast = null;

	private String jsonUrl = null;

	private ImageAdapter adapter = null;

	/**
	 * Both stay 0 until the first global layout; getView applies them to every item it binds.
	 */
	private int imageViewWidth = 0;
	private int imageViewHeight = 0;

	private DisplayMetrics dm;
	private int screenWidth = 0; 

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.gallery_coverflow);
		jsonUrl = Config.getInterface("intf-piclib-gallery");
		toast = Toast.makeText(this, this.getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
		exceptionText = (TextView) this.findViewById(R.id.gallery_coverflow_exceptionText);
		galleryFlow = (GalleryFlow) this.findViewById(R.id.syrerel_gallery_flow);
		progressBar = (ProgressBar) this.findViewById(R.id.gallery_coverflow_connection_loadprogress);
		refreshButton = (ImageButton) this.findViewById(R.id.syrerel_gallery_refreshphotobutton);
		frameLayout = (FrameLayout) this.findViewById(R.id.gallery_coverflow_framelayout);
		exceptionText.setVisibility(View.GONE);
		progressBar.setVisibility(View.VISIBLE);

		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;

		// Global layout fires repeatedly, so isFirst limits this to one measurement. Each item
		// gets half the frame's width and its full height, so a 480×600 frame gives 240×600 items.
		// The adapter field is assigned below, before any layout pass runs.
		frameLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			boolean isFirst = true;

			public void onGlobalLayout() {
				if (this.isFirst) {
					this.isFirst = false;
					int frameLayoutHeight = frameLayout.getMeasuredHeight();
					int frameLayoutWidth = frameLayout.getMeasuredWidth() / 2;
					imageViewWidth = frameLayoutWidth;
					imageViewHeight = frameLayoutHeight;
					adapter.notifyDataSetChanged(); // 列表可能已先按0×0布局
				}
			}
		});

		adapter = new ImageAdapter(this);

		galleryFlow.setFadingEdgeLength(0);
		
		// A negative spacing makes neighbouring covers overlap. For a width of 480: -(480/4)+20 =
		// -100; for 320: -(320/4)+40 = -40.
		if (screenWidth >= 480) {
			galleryFlow.setSpacing(-(dm.widthPixels / 4) + 20);
		} else if (screenWidth < 480) {
			galleryFlow.setSpacing(-(dm.widthPixels / 4) + 40);
		}

		galleryFlow.setAdapter(adapter);

		// Starts loading with an empty adapter; items appear only after the handler receives code
		// 0.
		HandleJson handleJsonThread = new HandleJson();
		handleJsonThread.start();

		galleryFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if (imagesInfo.size() > 0 && position < imagesInfo.size()) {
					Intent i = new Intent(SyrerelCoverFlowActivity.this, GalleryPhotoShowActivity.class);
					i.putExtra("url", imagesInfo.get(position).getUrl());
					i.putExtra("photoName", imagesInfo.get(position).getName());
					startActivity(i);
				}
			}

		});
		galleryFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onNothingSelected(AdapterView<?> parent) {
			}

			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// Each selection change drops bitmaps well outside the visible window to bound
				// memory.
				releaseBitmap();
			}
		});
		refreshButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
				// Refresh resets the selection and refetches; imagesInfo is replaced only when a
				// new parse finishes with at least one group.
				galleryFlow.setSelection(0);
				HandleJson handleJsonThread = new HandleJson();
				handleJsonThread.start();
			}
		});
	}

	/**
	 * Recycles every stored bitmap before the first visible position, plus the 19 positions just
	 * after the last visible one. With positions 5..7 visible, it frees 0..4 and 8..26; entries
	 * beyond 26 are kept.
	 */
	private void releaseBitmap() {
		int start = galleryFlow.getFirstVisiblePosition();
		int end = galleryFlow.getLastVisiblePosition();
		for (int del = 0; del < start; del++) {
			Bitmap delBitmap = bitmaps.get(del);
			bitmaps.remove(del);
			if (delBitmap != null) {
				delBitmap.recycle();
			}
		}
		freeBitmapFromIndex(end, end + 20);
	}

	private void freeBitmapFromIndex(int end, int max) {
		// The range excludes both end and max, and the isRecycled check stops a bitmap from being
		// recycled twice.
		for (int del = end + 1; del < max; del++) {
			Bitmap delBitmap = bitmaps.get(del);
			bitmaps.remove(del);
			if (delBitmap != null && !delBitmap.isRecycled()) {
				delBitmap.recycle();
			}
		}
	}

	public class ImageAdapter extends BaseAdapter {
		public ImageAdapter(Context c) {
		}

		public int getCount() {
			return imagesInfo == null ? 0 : imagesInfo.size();
		}

		public Object getItem(int position) {
			// The item is just its position; the data is read from imagesInfo by index.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			View itemView = convertView;
			ViewHolder holder;
			// Inflates only when there is no view to reuse; a reused view carries its ViewHolder
			// in its tag.
			if (itemView == null) {
				itemView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.galleryflow_item, null);
				holder = new ViewHolder(itemView);
				itemView.setTag(holder);
			} else {
				holder = (ViewHolder) itemView.getTag();
			}
			ImageView imageView = holder.getImageView();
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Set on every bind, so views first bound at 0×0 take the measured size after the
			// layout listener calls notifyDataSetChanged.
			imageView.setLayoutParams(new Gallery.LayoutParams(imageViewWidth, imageViewHeight));

			// 默认显示图片方式
			imageView.setImageResource(R.drawable.gallery_default);

			if (!imagesInfo.isEmpty() && imagesInfo.size() > 0 && position < imagesInfo.size()) {
				String url = imagesInfo.get(position).getCover();
				// The URL tag lets a later async callback check that this view still shows the
				// same cover.
				imageView.setTag(url);
				loadPhoto(url, imageView, position);
			}
			return itemView;
		}
	}

	class ViewHolder {
		View baseView;
		ImageView imageView;
		TextView photoDesc;
		ProgressBar childProgressBar;

		public ViewHolder(View baseView) {
			this.baseView = baseView;
		}

		public ImageView getImageView() {
			// Looks up the image child once and caches it for later binds.
			if (imageView == null)
				imageView = (ImageView) baseView.findViewById(R.id.gallery_flow_image);
			return imageView;
		}
	}

	private void loadPhoto(String url, final ImageView imageView, final int position) {
		// Clears the loader's static loadedPhotoFile on every call before choosing between a
		// synchronous decode from disk and an async load.
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
		exceptionText.setVisibility(View.INVISIBLE);
		if (photoPaths.containsKey(url)) {
			if (new File(photoPaths.get(url)).exists()) {
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inDither = false;
				// inPurgeable lets the system discard the pixel memory, and inTempStorage supplies
				// a 16 KB decode buffer.
				bfOptions.inPurgeable = true;
				bfOptions.inTempStorage = new byte[16 * 1024];
				File file = new File(photoPaths.get(url));
				FileInputStream fis = null;
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if (fis != null) {
					Bitmap bitmap = null;
					try {
						// Decodes from the stream's file descriptor. A null result leaves the
						// default image and does not hide the progress bar.
						bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
						if (bitmap != null) {
							imageView.setImageBitmap(bitmap);
							bitmaps.put(position, bitmap);
							progressBar.setVisibility(View.INVISIBLE);
							toast.cancel();
						} else {
							imageView.setImageResource(R.drawable.gallery_default);
						}
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						// Closes the stream whether or not decoding succeeded.
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							fis = null;
						}
					}
				}
			} else {// 不存在本地图片
				// Reached when a recorded path no longer exists on disk, so the cover is fetched
				// again.
				this.asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
					public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
						// An ImageView has no children, so this matches only if the view's own tag
						// still equals imageUrl. If the view was rebound to another cover, the
						// lookup is null, the default image is set and the network-failure toast
						// is shown.
						ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
						if (imageViewByTag == null) {
							imageView.setImageResource(R.drawable.gallery_default);
							toast.show();
						} else {
							toast.cancel();
							bitmaps.put(position, imageBitmap);
							imageViewByTag.setImageBitmap(imageBitmap);
							progressBar.setVisibility(View.INVISIBLE);
						}
					}
				});
			}
		} else {
			// Same callback as above, for URLs that have no recorded local path.
			this.asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
					if (imageViewByTag == null) {
						imageView.setImageResource(R.drawable.gallery_default);
						toast.show();
					} else {
						toast.cancel();
						bitmaps.put(position, imageBitmap);
						imageViewByTag.setImageBitmap(imageBitmap);
						progressBar.setVisibility(View.INVISIBLE);
					}
				}
			});
		}
	}

	/**
	 * Result codes sent to myMessageHandler are 0 for a published list, 1 for a missing file or
	 * empty array, and 2 for any exception.
	 */
	private class HandleJson extends Thread {
		public void run() {
			List<Image> results = new ArrayList<Image>();
			Message m = Message.obtain();
			try {
				File jsonFile = HttpUtils.downloadWithCache(jsonUrl, 1, 3600, false);
				// Sends code 1 without returning, so execution goes on with the null file.
				if (jsonFile == null) {
					m.what = 1;
					myMessageHandler.sendMessage(m);
				}
				String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);

				if (jsonStr != null) {
					JSONObject jsonStrResult = new JSONObject(jsonStr);
					JSONArray jsonArray = jsonStrResult.getJSONArray("groups");
					Log.v("jsonArray :", jsonArray.length() + "");
					if (jsonArray.length() == 0) {
						m.what = 1;
						myMessageHandler.sendMessage(m);
					} else {
						for (int j = 0; j < jsonArray.length(); j++) {
							JSONObject group = (JSONObject) jsonArray.opt(j);
							Image image = new Image();
							// A non-numeric id throws NumberFormatException, which the generic
							// catch turns into code 2, and nothing from this fetch is published.
							image.setId(Integer.parseInt(group.optString("id")));
							image.setCover(group.optString("cover"));
							image.setName(group.optString("name"));
							image.setUrl(group.optString("url"));
							results.add(image);
							// The list is published only after the last group is added, so the UI
							// thread never reads a partly filled list through the volatile field.
							if (j == jsonArray.length() - 1) {
								imagesInfo = results; // 存放使用
								m.what = 0;
								myMessageHandler.sendMessage(m);
							}
						}
					}
				}
			} catch (IOException e) {
				m.what = 2;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			} catch (JSONException e) {
				m.what = 2;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			} catch (Exception e) {
				m.what = 2;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}

	// 返回键时退出应用
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key exits through the application object with the parent activity, and every
		// key returns false.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			((FentaraBrowser) getApplication()).exit(getParent());
		}
		return false;
	}
	/**
	 * Created as a field while the activity is built on the main thread, so handleMessage runs
	 * where views can be touched. Code 0 keeps the progress bar showing; loadPhoto hides it once a
	 * cover appears.
	 */
	Handler myMessageHandler = new Handler() {
		public void handleMessage(Message msg) {
			toast.cancel();
			switch (msg.what) {
			case 0:
				exceptionText.setVisibility(View.INVISIBLE);
				toast.cancel();
				adapter.notifyDataSetChanged();
				break;
			case 1:
				progressBar.setVisibility(View.INVISIBLE);
				exceptionText.setVisibility(View.VISIBLE);
				exceptionText.setTextColor(Color.BLACK);
				// Code 1 shows the empty-data message in black.
				exceptionText.setText("数据为空!");
				break;
			case 2:
				progressBar.setVisibility(View.INVISIBLE);
				toast.cancel();
				exceptionText.setTextColor(Color.BLACK);
				// Code 2 reuses the network-failure string as inline text instead of the toast.
				exceptionText.setText(getString(R.string.hit_network_failure));
				exceptionText.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
}
