/*
 * Shows gallery groups as a two-column grid of cover images with names, and opens
 * GalleryPhotoShowActivity with a group's url and name when its cell is tapped. The adapter is
 * attached empty in onCreate while HandleJson downloads the group list from a configured interface
 * address and parses its "groups" array. It then publishes a whole new list into imagesInfo and
 * posts message 0, and the handler reveals the grid and notifies the adapter. The refresh button
 * hides the grid, sets isRefresh and starts another thread. Handler codes are 0 for loaded, 1 for
 * empty or unparsable data (toast), and 2 for an I/O failure (error text).
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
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
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * PC图库，展示图片——GridView展示
 */
public class GalleryImageConnectionActivity extends BaseActivity {

	private GridView gridView;

	/**
	 * Written by the worker thread and read on the UI thread; the worker fills a local list and
	 * assigns it in one step, so the adapter never sees a half-built list.
	 */
	private volatile List<Image> imagesInfo = null;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();     //图片加载
	private ProgressBar progressBar;         //加载刷新progressbar
	private ImageButton refreshButton;       //刷新按钮
	private Toast toast = null;
	private String jsonUrl = null;
	private TextView exceptionText = null;   //显示异常信息
	private ImageAdapter adapter = null;
	private boolean isRefresh = false;       //是否刷新
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_image_connection_activity);
		jsonUrl = Config.getInterface("intf-piclib-gallery");
		toast = Toast.makeText(this, this.getString(R.string.hit_network_failure), Toast.LENGTH_SHORT);
		exceptionText = (TextView) findViewById(R.id.gallery_image_exceptionText);
		gridView = (GridView) findViewById(R.id.gallery_image_connection_grid);
		progressBar = (ProgressBar) findViewById(R.id.gallery_image_connection_loadprogress);
		refreshButton = (ImageButton) findViewById(R.id.gallery_image_connection_refreshphotobutton);
		progressBar.setVisibility(View.VISIBLE);
		exceptionText.setVisibility(View.GONE);
		adapter = new ImageAdapter(this);
		gridView.setAdapter(adapter);
		new HandleJson().start();
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				// Clicks can only come from cells that exist, and getCount is 0 while imagesInfo
				// is null.
				if(imagesInfo.size() > 0 && position < imagesInfo.size()){
					Intent i = new Intent(GalleryImageConnectionActivity.this,GalleryPhotoShowActivity.class);
					i.putExtra("url", imagesInfo.get(position).getUrl());
					i.putExtra("photoName", imagesInfo.get(position).getName());
					startActivity(i);
				}
			}

		});
		refreshButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				exceptionText.setVisibility(View.GONE);
				gridView.setVisibility(View.GONE);
				progressBar.setVisibility(View.VISIBLE);
				// Read by the worker to choose the download mode, and by the handler to decide who
				// hides the progress bar.
				isRefresh = true;
				new HandleJson().start();
			}});
		
	}

    @Override
    protected void onPause() {
    	toast.cancel();
    	super.onPause();
    }
    
    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// On back, the application object is asked to exit with the parent activity; false is
    	// returned for every key without calling the superclass.
    	if (keyCode == KeyEvent.KEYCODE_BACK) {
    		FentaraBrowser pgApp = (FentaraBrowser) getApplication();
    		pgApp.exit(getParent());
		}
		return false;
	}
	
	/**
	 * GridView Adapter 
	 */
	public class ImageAdapter extends BaseAdapter {

		private DisplayMetrics dm;

		public ImageAdapter(Context c) {
			dm = new DisplayMetrics();
			GalleryImageConnectionActivity.this.getWindowManager()
					.getDefaultDisplay().getMetrics(dm);
		}

		public int getCount() {
			return imagesInfo == null ? 0 : imagesInfo.size();
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View v = convertView;
			ViewHolder holder;
			if (v == null) {
				LayoutInflater inflater = LayoutInflater
						.from(getApplicationContext());
				v = inflater.inflate(R.layout.gallery_image_connection_item,
						null);
				holder = new ViewHolder(v);
				v.setTag(holder);

			} else {
				holder = (ViewHolder) v.getTag();
			}

			final ImageView imageView = holder.getImageView();
			final TextView textView = holder.getTextView();
			final ProgressBar childProgressBar = holder.getLoadProgressBar();

			imageView.setBackgroundResource(R.drawable.gallery_grid_bg);
			imageView.setImageResource(R.drawable.bbs_main_favorite_bg);
			// Two columns share the width less 30 px; e.g. 1080 px gives (1080-30)/2 = 525 px, and
			// cells are square at that size.
			int columnWidth = (dm.widthPixels - 30) / 2;
			gridView.setColumnWidth(columnWidth);
			imageView.setScaleType(ImageView.ScaleType.FIT_XY);
			imageView.setLayoutParams(new FrameLayout.LayoutParams(columnWidth, columnWidth));
			// The page-level spinner is hidden once any cell is bound, while each cell shows its
			// own spinner until its cover arrives.
			progressBar.setVisibility(View.GONE);
			childProgressBar.setVisibility(View.VISIBLE);
			if(!imagesInfo.isEmpty() && imagesInfo.size() > 0 && position < imagesInfo.size()){
				String url = imagesInfo.get(position).getCover();
				Log.v("=====cover url=====", url);
				// The tag must be set before loadBitmap so the callback's findViewWithTag can
				// still match this cell.
				imageView.setTag(url);
				Bitmap bitmap = asyncImageLoader.loadBitmap(url,
						new GalleryAsyncImageLoader.ImageCallback() {
							@Override
							public void imageLoaded(Bitmap imageBitmap, String imageUrl) {
								// Returns the view only while its tag still equals imageUrl; a
								// recycled cell now showing another group yields null and the
								// result is ignored.
								ImageView imageViewByTag = (ImageView) imageView
										.findViewWithTag(imageUrl);
								toast.cancel();
								if (imageBitmap != null && imageViewByTag != null) {
									// Uses the position captured when this cell was bound to fill
									// in the group name.
									textView.setText(imagesInfo.get(position).getName());
									imageViewByTag
											.setBackgroundResource(R.drawable.gallery_grid_bg);
									AlphaAnimation anim = new AlphaAnimation(0.7f, 1.0f);
									anim.setDuration(300);
									imageViewByTag.startAnimation(anim);
									imageViewByTag.setImageBitmap(imageBitmap);
									childProgressBar.setVisibility(View.GONE);
								}else if(imageBitmap == null){
									toast.show();
								}
							}
						});
				// A bitmap returned at once is drawn immediately, with name and no spinner.
				if (bitmap != null) {
					toast.cancel();
					progressBar.setVisibility(View.GONE);
					textView.setText(imagesInfo.get(position).getName());
					imageView.setBackgroundResource(R.drawable.gallery_grid_bg);
					imageView.setImageBitmap(bitmap);
					childProgressBar.setVisibility(View.GONE);
				} else {
					// Until the callback fires, the cell shows the placeholder image and an empty
					// name.
					imageView.setBackgroundResource(R.drawable.gallery_grid_bg);
					imageView.setImageResource(R.drawable.bbs_main_favorite_bg);
					textView.setText("");
				}
			}
			return v;
		}

	}
	
	/**
	 * 将json转换为bean对象
	 */
	private class HandleJson extends Thread {

		@Override
		public void run() {
			List<Image> results = new ArrayList<Image>();
			Message m = new Message();
			try {
				File jsonFile;
				// A refresh differs from the first load only in passing true as the last download
				// argument.
				if(isRefresh){
					jsonFile = HttpUtils
							.downloadWithCache(jsonUrl, 1, 3600, true);
				}else{
					jsonFile = HttpUtils
							.downloadWithCache(jsonUrl, 1, 3600, false);
				}
				Log.v("###GalleryImageConnectionActivity###", jsonUrl);
				String jsonStr = HttpLoad.getJsonStrByFile(jsonFile);
				if (null != jsonStr) {
					JSONObject imageObject = new JSONObject(jsonStr);
					JSONArray jsonArray = imageObject.getJSONArray("groups");
					// An empty array sends message 1; the loop then does nothing and imagesInfo
					// keeps its previous list.
					if (jsonArray.length() == 0) {
						m.what = 1;
						myMessageHandler.sendMessage(m);
					}
					for (int j = 0; j < jsonArray.length(); j++) {
						JSONObject group = (JSONObject) jsonArray.opt(j);
						Image image = new Image();
						// A bad id throws NumberFormatException, caught by the last catch as
						// message 1; since imagesInfo is assigned only after the last group, the
						// old list stays.
						image.setId(Integer.parseInt(group.optString("id")));
						image.setCover(group.optString("cover") );
						image.setName(group.optString("name") );
						image.setUrl(group.optString("url"));
						results.add(image);
						if(j == jsonArray.length()-1){
							imagesInfo = results;
							m.what = 0;
							myMessageHandler.sendMessage(m);
						}
					} 
				} else {
					m.what = 1;
					myMessageHandler.sendMessage(m);
				}
			} catch (IOException e) {
				// Only I/O errors map to message 2, which shows the error text instead of a toast.
				m.what = 2;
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
	
	Handler myMessageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			toast.cancel();
			int state = msg.what;				
			switch (state) {
			case 0:
				// The progress bar is hidden here only after a refresh; on the first load, getView
				// hides it when cells are bound.
				if(isRefresh){
					progressBar.setVisibility(View.GONE);
					isRefresh = false;
				}
		    	gridView.setVisibility(View.VISIBLE);
		    	adapter.notifyDataSetChanged();
				break;
			case 1:
				// The grid is shown again with whatever list imagesInfo still holds.
				progressBar.setVisibility(View.GONE);
				gridView.setVisibility(View.VISIBLE);
				isRefresh = false;
				toast.show();
				break;
			case 2:
				toast.cancel();
				// The grid is left as it was, so after a refresh that hid it only the error text
				// is visible.
				progressBar.setVisibility(View.GONE);
				exceptionText.setText(getString(R.string.hit_network_failure));
				exceptionText.setVisibility(View.VISIBLE);
				break;
			default:
				break;
			}
			super.handleMessage(msg);
		}
	};
	
	/**
	 * Looks up each child view on first use and keeps it, so findViewById runs at most once per
	 * view for each inflated cell.
	 */
	class ViewHolder{
		ImageView imageView;
		TextView photoDesc;
		View baseView;
		ProgressBar childProgressBar;
		public ViewHolder(View baseView){
			this.baseView = baseView;
		}
				
		public TextView getTextView(){
			if(photoDesc == null){
				photoDesc = (TextView)baseView.findViewById(R.id.gallery_grid_image_dec);
			}
			return photoDesc;
		}
		
		public ImageView getImageView(){
			if(imageView == null){
				imageView = (ImageView)baseView.findViewById(R.id.gallery_grid_image);
			}
			return imageView;
		}
				
		public ProgressBar getLoadProgressBar(){
			if(childProgressBar == null){
				childProgressBar = (ProgressBar)baseView.findViewById(R.id.gallery_connection_loadprogress);
			}
			return childProgressBar;
		}
	}
}
