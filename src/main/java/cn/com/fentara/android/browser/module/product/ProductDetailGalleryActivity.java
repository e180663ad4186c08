/*
 * Shows a full-screen, swipeable gallery of product images, using the URL list and start index
 * passed in the launching intent's extras. onCreate reads the "images" list and "index". It
 * attaches ProductImageAdapter only when the list is non-empty and the index is not -1; otherwise
 * it posts a message that reveals the error text. Each getView call shows the placeholder, then
 * loadPhoto either decodes a local file listed in GalleryAsyncImageLoader.loadedPhoto or asks the
 * loader to fetch the image, and the next URL is prefetched. Selecting an item records
 * currentPosition and recycles cached bitmaps that lie outside the visible range.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProductDetailGalleryActivity extends BaseActivity{
	private ProgressBar productGalleryProgressBar;
	private TextView textViewException;
	private DisplayMetrics dm;
	private FrameLayout bannerImage;
	private ProductImageAdapter adapter = null;
	private GalleryAsyncImageLoader asyncImageLoader;
	/**
	 * Same map object as the loader's static URL-to-local-path map, so files the loader saves are
	 * seen here without copying.
	 */
	private Map<String, String> photoPaths = GalleryAsyncImageLoader.loadedPhoto;
	/**
	 * Static, so the value is shared across instances; it is updated on every selection.
	 */
	protected static int currentPosition = 0;
	/**
	 * Start position from the extras, where -1 means none; getView applies it once and then resets
	 * it to -1.
	 */
	private int index = -1;
	private Toast toast = null;
	private ImageButton productGalleryBackButton;
	private Gallery productGallery;
	public Toast first = null;
	public Toast last = null;
	/**
	 * Bitmaps decoded from local files, keyed by adapter position; loadPhoto fills it and
	 * releaseBitmap trims and recycles entries.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
	/**
	 * Screen size in pixels from calculateScreenSize, used as each item's layout size so one image
	 * fills the screen.
	 */
	private int width = 0;
	private int height = 0;
	/**
	 * Static list replaced in onCreate by the extras list; getCount and getView read it.
	 */
	protected static List<String> productUrlData = new ArrayList<String>();
	private Message message;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_detail_gallery_activity);
		asyncImageLoader = new GalleryAsyncImageLoader();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
		toast = Toast.makeText(ProductDetailGalleryActivity.this,getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
		last = Toast.makeText(ProductDetailGalleryActivity.this, "已经是最后一张了", Toast.LENGTH_SHORT);
		first = Toast.makeText(ProductDetailGalleryActivity.this, "已经是第一张了", Toast.LENGTH_SHORT);
		productGalleryBackButton = (ImageButton) findViewById(R.id.product_detailgalleryback_button);
		productGallery = (Gallery) findViewById(R.id.product_gallery);
		productGalleryProgressBar = (ProgressBar) findViewById(R.id.product_detailgallery_progress);
		textViewException = (TextView) findViewById(R.id.product_gallery_exceptionText);
		textViewException.setText(R.string.hit_network_failure);
		bannerImage = (FrameLayout) findViewById(R.id.product_gallery_banner_image);
		FrameLayout photoShowActivity = (FrameLayout) findViewById(R.id.product_gallery_id);
		photoShowActivity.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
		LinearLayout bannerPadding = (LinearLayout) findViewById(R.id.product_gallery_banner_padding);
		bannerPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DisplayUtils.convertDIP2PX(this, 25)));
		// Must run before the adapter builds views, since getView sizes items from width and
		// height.
		calculateScreenSize();
		adapter = new ProductImageAdapter(this);
		productGalleryProgressBar.setVisibility(View.VISIBLE);
		Bundle bundle = this.getIntent().getExtras();
		productUrlData = bundle.getStringArrayList("images");
		// A missing "index" reads as 0, so the error branch below needs an empty list or an
		// explicit -1.
		index = bundle.getInt("index");
		if(productUrlData.size()>0&&index!=-1){
			productGallery.setAdapter(adapter);
		}else{
			message = handlerLoadPhotoException.obtainMessage();
			message.what = 0;
			handlerLoadPhotoException.sendMessage(message);
		}
		// Passing false enters full screen and hides the banner.
		toggleFullScreen(false);
		productGallery.setFadingEdgeLength(0); // 去掉边框的渐变色
		productGalleryBackButton.setOnClickListener(listener);
		productGallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			// Tapping any image closes the gallery, just like the back button.
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				onBackPressed();
			}
		});
		productGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View v, int position, long id) {
				// Each selection change drives cache trimming around the visible range.
				currentPosition = position;
				releaseBitmap();
			}

			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

	}

	/**
	 * false adds FLAG_FULLSCREEN and hides the banner; true clears it and shows the banner. Every
	 * call in this class passes false.
	 */
	private void toggleFullScreen(boolean fullScreenParam) {
		if (!fullScreenParam) {
			// 全屏
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bannerImage.setVisibility(View.INVISIBLE);
		} else {
			// 取消全屏
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			bannerImage.setVisibility(View.VISIBLE);
		}

	}

	private void calculateScreenSize() {
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		this.width = dm.widthPixels;
		this.height = dm.heightPixels;
	}
	
	private View.OnClickListener listener = new View.OnClickListener() {
		public void onClick(View v) {
			onBackPressed();
		}
	};
	
	/**
	 * A message with what 0 makes the network-failure text visible; other codes do nothing.
	 */
	Handler handlerLoadPhotoException = new Handler() {
		public void handleMessage(Message msg) {
			int state = msg.what;
			switch (state) {
			case 0:
				textViewException.setVisibility(View.VISIBLE);
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	@Override
	public void onConfigurationChanged(Configuration newConfig){
		super.onConfigurationChanged(newConfig);
		// Both orientations take the same steps: re-enter full screen and re-measure, then resize
		// the root and rebuild items with the new width and height.
		int mCurrentOrientation = this.getResources().getConfiguration().orientation;
		if (mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT) { // 竖屏
			toggleFullScreen(false);
			calculateScreenSize();
		} else if (mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE) {// 横屏
			toggleFullScreen(false);
			calculateScreenSize();
		}
		FrameLayout photoShowActivity = (FrameLayout) findViewById(R.id.product_gallery_id);
		photoShowActivity.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
		adapter.notifyDataSetChanged();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Cancels any first/last toast still pending when the screen leaves the foreground.
		first.cancel();
		last.cancel();
	}
	
	/**
	 * Example: with positions 5 to 7 visible, this removes and recycles positions 0 to 4, and
	 * freeBitmapFromIndex(7, 27) clears 8 to 26.
	 */
	private void releaseBitmap() {
		int start = productGallery.getFirstVisiblePosition();
		int end = productGallery.getLastVisiblePosition();
		for (int del = 0; del < start; del++) {
			Bitmap delBitmap = bitmaps.get(del);
			bitmaps.remove(del);
			if (delBitmap != null) {
				delBitmap.recycle();
			}
		}
		freeBitmapFromIndex(end, end + 20);
	}

	/**
	 * Clears positions end+1 through max-1, recycling each bitmap found unless it is already
	 * recycled; missing positions are skipped.
	 */
	private void freeBitmapFromIndex(int end, int max) {
		for (int del = end + 1; del < max; del++) {
			Bitmap delBitmap = bitmaps.get(del);
			bitmaps.remove(del);
			if (delBitmap != null) {
				if (!delBitmap.isRecycled())
					delBitmap.recycle();
			}
		}
	}

	/**
	 * Provides one full-screen ImageView per URL; items and ids are just positions.
	 */
	private class ProductImageAdapter extends BaseAdapter {
		private Context mContext;
		private Integer defaultProduct = R.drawable.product_detail_gallery_defalut;
		String nextUrl = null;

		public ProductImageAdapter(Context c) {
			this.mContext = c;
		}

		public int getCount() {
			return productUrlData.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Reuses convertView when given, shows the spinner and placeholder, then starts loading
		 * the real image for this position.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}
			productGalleryProgressBar.setVisibility(View.VISIBLE);
			imageView.setImageResource(defaultProduct);
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			imageView.setLayoutParams(new Gallery.LayoutParams(width, height));
			// The first getView call jumps the gallery to the requested start image once; the
			// reset stops later calls from pulling the selection back.
			if (index != -1) {
				productGallery.setSelection(index);
				index = -1;
			}
			if (productUrlData.size() > 0) {
				String url = productUrlData.get(position);
				// For the last position the prefetch target is itself. Example: with 3 URLs,
				// position 0 prefetches URL 1 and position 2 prefetches URL 2.
				if (position + 1 == productUrlData.size()&& productUrlData.size() > 0) {
					nextUrl = productUrlData.get(productUrlData.size() - 1);
				} else if (productUrlData.size() > 0) {
					nextUrl = productUrlData.get(position + 1);
				}
				loadPhoto(url, imageView, position);
				// The null callback only warms the loader's cache and does not touch any view.
				asyncImageLoader.loadBitmap(nextUrl, null);
			}

			return imageView;
		}
	}

	/***
	 * 加载大图时的三级缓存BEGIN
	 * @param url
	 * @param imageView
	 * @param position
	 */
	private void loadPhoto(final String url,final ImageView imageView, int position) {
		// Tries the local copy first, then falls back to the asynchronous loader; the loader's
		// loadedPhotoFile set is cleared on each call.
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
		// The local path needs both a map entry and a file that still exists on disk; otherwise
		// the image is fetched again.
		if (photoPaths.containsKey(url) && new File(photoPaths.get(url)).exists()) {
			textViewException.setVisibility(View.INVISIBLE);
			Bitmap bitmap = bitmaps.get(position);
			if (bitmap != null) {
				imageView.setImageBitmap(bitmap);
				textViewException.setVisibility(View.INVISIBLE);
				productGalleryProgressBar.setVisibility(View.INVISIBLE);
			} else {
				// Decodes without dithering into a purgeable bitmap, with a 16 KB temporary decode
				// buffer.
				BitmapFactory.Options bfOptions = new BitmapFactory.Options();
				bfOptions.inDither = false;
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
					try {
						// Decodes through the file descriptor and caches the result by position,
						// so redisplaying the item skips decoding.
						bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
						imageView.setImageBitmap(bitmap);
						textViewException.setVisibility(View.INVISIBLE);
						productGalleryProgressBar.setVisibility(View.INVISIBLE);
						bitmaps.put(position, bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					} finally {
						if (fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
				} else {
					// The file could not be opened, so the error text and placeholder show and the
					// spinner hides.
					textViewException.setVisibility(View.VISIBLE);
					productGalleryProgressBar.setVisibility(View.INVISIBLE);
					imageView.setImageResource(R.drawable.product_detail_gallery_defalut);
				}
			}
		} else {
			// A null bitmap in the callback means the fetch failed.
			asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
					toast.cancel();
					if (imageBitmap == null) {
						productGalleryProgressBar.setVisibility(View.INVISIBLE);
						textViewException.setVisibility(View.VISIBLE);
					} else {
						imageView.setImageBitmap(imageBitmap);
						textViewException.setVisibility(View.INVISIBLE);
						// The spinner stays visible while the loader still has other fetches
						// running.
						if (GalleryAsyncImageLoader.loadingPhoto.size() == 0) {
							productGalleryProgressBar.setVisibility(View.INVISIBLE);
						}
					}
				}
			});
		}
	}
	/***
	 * 加载大图时的三级缓存END
	 */
}
