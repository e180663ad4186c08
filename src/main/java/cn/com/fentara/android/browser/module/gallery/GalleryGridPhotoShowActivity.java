/*
 * Shows the thumbnails of one photo set in a grid and lets the user pick one to jump back to the
 * single-photo screen. onCreate copies the JSON address from GalleryPhotoShowActivity's static
 * field and starts HandleJson, a background thread that downloads the document through the cache
 * and parses its "photos" array into imagesInfo. It then posts a message to myMessageHandler on
 * the UI thread. Message 0 attaches a new ImageAdapter, which sizes cells from the screen width
 * and loads each thumb through GalleryAsyncImageLoader; message 1 shows the network-failure toast.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 图片Grid 展示
 */
public class  GalleryGridPhotoShowActivity extends BaseActivity {

	private GridView gridView;

	private List<Image> imagesInfo = null;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	private ImageButton backButton;

	private Toast toast = null;
	public static String jsonUrl = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_gridphotoshow_activity);
		// One toast instance is reused everywhere; each show is preceded somewhere by cancel, so
		// failures from many cells do not queue up repeated toasts.
		toast = Toast.makeText(this, this.getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
		gridView = (GridView) findViewById(R.id.photo_grid);
		backButton = (ImageButton) findViewById(R.id.back_photo);
		// Must be copied before HandleJson starts, because the thread reads jsonUrl when it
		// downloads.
		jsonUrl = GalleryPhotoShowActivity.jsonUrl;
		new HandleJson().start();
		backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}});
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// The tapped position indexes imagesInfo, which holds the photos in JSON order; it
				// is stored before onBackPressed so the value is in place when this screen closes.
				GalleryPhotoShowActivity.gridPhotoPosition = position;
				onBackPressed();
			}

		});
	}
	
    @Override
    protected void onPause() {
    	// Stops a pending failure toast from staying on screen after leaving this activity.
    	toast.cancel();
    	super.onPause();
    }

	class ViewHolder {

		View baseView;
		ImageView imageView;

	}
	
	/**
	 * 图片加载处理
	 */
	private void loadPhoto(String url, final ViewHolder holder) {
		// A non-null return is drawn at once; on null the cell is cleared and the callback draws
		// the bitmap later.
		Bitmap bitmap = asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
			@Override
			public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
				// findViewWithTag on the ImageView itself returns it only while its tag still
				// equals imageUrl; if a recycled cell has been retagged for another thumb, this is
				// null and the late bitmap is dropped.
				ImageView imageViewByTag = (ImageView) holder.imageView.findViewWithTag(imageUrl);
				toast.cancel();
				// A null bitmap is treated as a failed load: the toast is shown and a
				// still-matching cell is cleared.
				if(imageBitmap == null){
					toast.show();
					if (imageViewByTag != null) {
						imageViewByTag.setImageBitmap(null);
					}
				}else if (imageViewByTag != null && imageBitmap != null) {
						imageViewByTag.setImageBitmap(imageBitmap);
				}
			}
		});
		if (bitmap != null) {
			toast.cancel();
			holder.imageView.setImageBitmap(bitmap);
		} else {
			holder.imageView.setImageBitmap(null);
		}
	}

	/**
	 * GridView Adapter
	 */
	public class ImageAdapter extends BaseAdapter {
		private DisplayMetrics dm;
		int photoNum = 4;
		int photoSize;
		int photoHeight;
		public ImageAdapter(Context c) {
			dm = new DisplayMetrics();
			GalleryGridPhotoShowActivity.this.getWindowManager()
					.getDefaultDisplay().getMetrics(dm);
			// Four columns share the width less 20 px; e.g. 1080 px wide gives (1080-20)/4 = 265
			// px per cell, and photoHeight = 3*265/2 = 397 (397.5 truncated).
			photoSize = (dm.widthPixels - 20) / photoNum;
			photoHeight = (int) (3.0 * photoSize / 2);
			gridView.setColumnWidth(photoSize);
		}

		public int getCount() {
			return imagesInfo==null ? 0 : imagesInfo.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder ;
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = LayoutInflater.from(getApplicationContext()).inflate(R.layout.gallery_gridphotoshow_item, null);
				holder.imageView = (ImageView) convertView.findViewById(R.id.gallery_gridphotoshow_image_item);
				convertView.setTag(holder);
			} else {				
            holder = (ViewHolder) convertView.getTag();
			}
			holder.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// App id 7 gets portrait cells at a 2:3 ratio; every other id gets square cells.
			if(Env.appID == 7){
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(photoSize,photoHeight));
			}else{
				holder.imageView.setLayoutParams(new RelativeLayout.LayoutParams(photoSize,photoSize));
			}
			
			if(imagesInfo.size() > 0 && position < imagesInfo.size()){
				String url = imagesInfo.get(position).getThumb();
				// The url tag is set before loading so the callback's tag lookup can match this
				// cell.
				holder.imageView.setTag(url);
				loadPhoto(url, holder);
			} 
			return convertView;
		}
	}
	
	/**
	 * 将json转换为bean对象
	 */
	private class HandleJson extends Thread {

		@Override
		public void run() {
			// imagesInfo is replaced at the start of the run, but no adapter exists until message
			// 0 arrives, so the grid shows nothing in the meantime.
			imagesInfo = new ArrayList<Image>();
			Message m = new Message();
			try {
				File jsonFile = HttpUtils
						.downloadWithCache(jsonUrl, 1, 1209600, false);
				String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
				if (null != jsonStr) {
					JSONObject imageObject = new JSONObject(jsonStr);
					JSONArray jsonArray = imageObject.getJSONArray("photos");
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject photo = (JSONObject) jsonArray.opt(j);
						Image image = new Image();
						// A missing or non-numeric id throws NumberFormatException, which the last
						// catch turns into message 1.
						image.setId(Integer.parseInt(photo.optString("id")));
						image.setDesc(photo.optString("desc") );
						image.setName(photo.optString("name") );
						image.setThumb(photo.optString("thumb") );
						imagesInfo.add(image);
						// Message 0 is sent only after the last photo is added; an empty array or
						// a null jsonStr sends no message at all.
						if(j == jsonArray.length()-1){
							m.what = 0;
							myMessageHandler.sendMessage(m);
						}
					} 
				}
			} catch (IOException e) {
				m.what = 1;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			} catch (JSONException e) {
				m.what = 1;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			}catch (Exception e) {
				m.what = 1;
				myMessageHandler.sendMessage(m);
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Created as a field during construction on the UI thread, so handleMessage runs there and may
	 * touch views.
	 */
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			toast.cancel();
			int state = msg.what;
			switch (state) {
			case 0:
				gridView.setAdapter(new ImageAdapter(GalleryGridPhotoShowActivity.this));
				break;
			case 1:
				toast.show();
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
}
