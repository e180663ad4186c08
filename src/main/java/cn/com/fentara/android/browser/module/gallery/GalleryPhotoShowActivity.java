/*
 * Shows a photo album as a full-screen swipeable Gallery. A JSON album address comes from the
 * intent, or is built from a model id. A background thread downloads and parses its "photos" list,
 * then posts the result through a Handler so the adapter refreshes on the UI thread. The adapter
 * decodes each photo from a path cached by GalleryAsyncImageLoader, or asks that loader to fetch
 * it, and keeps decoded bitmaps in a position-keyed map that is trimmed as the selection moves.
 * Menu actions copy the current photo into the download directory, run a slideshow from a
 * self-reposting Runnable, or pass the photo to a Weibo share screen.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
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
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.Config;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.information.HttpLoad;
import cn.com.fentara.android.browser.utils.CountUtils;
import cn.com.fentara.android.common.activity.WeiboLoginActivity;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.DisplayUtils;
import cn.com.fentara.android.common.utils.FileUtils;
import cn.com.fentara.android.common.utils.HttpUtils;
import cn.com.fentara.android.common.utils.NetworkUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 懒加载Gallery 的图片
 *
 */
public class GalleryPhotoShowActivity extends BaseActivity  {
	
	//图片数据
	public static List<Image> imagesInfo = null;
	     
	/**
	 * Refers to the loader's static loadedPhoto map (photo url to local file path), so paths
	 * cached by any loader instance are visible here. Save, slideshow and share all find the
	 * current photo's file through it.
	 */
	private Map<String,String> photoPaths = GalleryAsyncImageLoader.loadedPhoto;
	public static String jsonUrl;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();//图片异步加载器
    //Gallery设置
	
	private Gallery photoGallery = null;
	private ImageAdapter adapter = null;
	/**
	 * Decoded bitmaps keyed by adapter position. releaseBitmap recycles entries outside the
	 * visible window, so mostly nearby photos stay in memory.
	 */
	private HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();

	//返回按钮、组图按钮、刷新按钮初始化
	private ImageView galleryDefaultImage = null;
	private TextView galleryExceptionText = null;
	private ImageButton backButton,gridPhotoButton,refreshPhotoButton; //后退按钮
	private ProgressBar galleryProgress = null;
	private FrameLayout bannerImage = null;
	private TextView photo_name = null;
	/**
	 * -1 means no pending jump. Any other value is a position that getView selects once and then
	 * resets to -1, and it also makes onRestart reload the album.
	 */
	protected static int gridPhotoPosition = -1;
	/**
	 * Index the slideshow moves to next. It is set on every selection and by mySlideShow, and the
	 * slideshow menu action checks it against the album size.
	 */
	private int nextPosition;
	private String imageName;
	/**
	 * Delay in milliseconds between slideshow steps.
	 */
	private static final long SLIDE_INTERVAL = 3000L;
	
        //全屏、刷新标识
	private boolean isFullScreen = false;
	/**
	 * When true, the next HandleJson run downloads with the refresh arguments and then clears the
	 * flag.
	 */
	private boolean isRefresh = false;
	/**
	 * True while SlideShow is scheduled. Every place that calls removeCallbacks(SlideShow) also
	 * clears it, except onPause, so onResume can restart the loop.
	 */
	private boolean isSlide = false;
	private Handler handlerSlide = new Handler();
	
	//listIntent传递标识
	private String modelId = null;
	private String photoName = null;
	/**
	 * Selected index; the save and share actions read it to pick the photo.
	 */
	public static int currentPosition;
	public static Toast firstToast;
	public static Toast lastToast;

	//获取屏幕大小
	private DisplayMetrics dm = null;
	private int width = 0;
	private int height = 0;
	//获取屏幕模式
	private boolean isLANDSCAPE = false;
	
	//幻灯片播放任务
	Runnable SlideShow = new Runnable()
	{
		@Override
		public void run() 
		 {
			// Advances one photo, then schedules itself again, so the loop only ends when some
			// path calls removeCallbacks(SlideShow).
			mySlideShow();
			handlerSlide.postDelayed(SlideShow, SLIDE_INTERVAL);
		 }
	};
	
	//设置点击事件...
	 private View.OnClickListener listener = new View.OnClickListener() 
	 {
		 public void onClick(View v) 
		 {
			 // One listener serves all three buttons, dispatching on the view id.
			 int buttonId = v.getId();
			 if(buttonId == R.id.gallery_gridphotobutton)
			 {
				 // Hides the gallery behind the placeholder before opening the grid screen;
				 // onRestart either shows it again or reloads the album.
				 photoGallery.setVisibility(Gallery.INVISIBLE);
				 galleryDefaultImage.setVisibility(View.VISIBLE);
				 photo_name.setVisibility(TextView.INVISIBLE);
				 Intent intent = new Intent(GalleryPhotoShowActivity.this,GalleryGridPhotoShowActivity.class);
				 startActivity(intent);
			 }
			 else if(buttonId == R.id.gallery_refreshphotobutton)
			 {
				  // The flag must be set before updateGallery starts the thread, because
				  // HandleJson reads it to choose the download arguments.
				  isRefresh = true;
		          updateGallery();
			 }
			 //返回响应
			 else if(buttonId  == R.id.gallery_show_image_back)
			 {
				 onBackPressed();	
			 }
		 }
	 };

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.gallery_photoshow_activity);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); 
        galleryExceptionText = (TextView) findViewById(R.id.gallery_exceptionText);
        calculateScreenSize();
		// The launching intent must carry extras. When both are given, "url" takes precedence over
		// "id".
		Bundle bundle = this.getIntent().getExtras();
		jsonUrl = bundle.getString("url");
		modelId = bundle.getString("id");
		photoName = bundle.getString("photoName");
		 //初始化图片数据
	    imagesInfo = new ArrayList<Image>();
	    
	    firstToast = Toast.makeText(this, "已经是第一张了", Toast.LENGTH_SHORT);
	    lastToast = Toast.makeText(this, "已经是最后一张了", Toast.LENGTH_SHORT);
        
        String defaultText = getString(R.string.hit_network_failure);
        
        galleryExceptionText.setText(defaultText);
       
        
        //设置整体布局大小
        FrameLayout photoShowActivity = (FrameLayout) findViewById(R.id.gallery_photo_showactivity);
		// Sizes the root layout to the display dimensions held in Env.
		photoShowActivity.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
        //设置顶部留白高度
        LinearLayout bannerPadding = (LinearLayout) findViewById(R.id.gallery_banner_padding);
		// Top padding row of 25 dip, converted to pixels for this screen's density.
		bannerPadding.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, DisplayUtils.convertDIP2PX(this, 25)));
        //底部进度条
        galleryProgress = (ProgressBar) findViewById(R.id.gallery_loadprogress);
        //默认图片初始化
        galleryDefaultImage = (ImageView) findViewById(R.id.gallery_defaultimage);
        //图片名称
        photo_name = (TextView) findViewById(R.id.gallery_photo_name);
        //返回、组图、刷新按钮
        backButton = (ImageButton)findViewById(R.id.gallery_show_image_back);
        photoGallery = (Gallery) findViewById(R.id.photo_gallery);
        gridPhotoButton = (ImageButton)findViewById(R.id.gallery_gridphotobutton);
	    refreshPhotoButton = (ImageButton)findViewById(R.id.gallery_refreshphotobutton);
	    bannerImage = (FrameLayout)findViewById(R.id.gallery_banner_image);

        // The adapter is attached before any data exists; getCount reports 0 until HandleJson
        // publishes imagesInfo.
        adapter = new ImageAdapter(this);
        photoGallery.setAdapter(adapter);
		// Without a url, one is built from modelId. With neither, an error text is shown and
		// onCreate returns before any listener is registered.
		if(jsonUrl == null) {
			if(modelId != null && !"".equals(modelId)) {
				jsonUrl = Config.getInterface("intf-piclib-albums")+"?modelId="+modelId;
			}else {
				galleryExceptionText.setText("该图片不存在，请稍后在试...");
				galleryExceptionText.setVisibility(View.VISIBLE);
				return;
			}
		}
		Log.v("*****GalleryPhotoShowActivity****",jsonUrl);
        // Starts the background fetch. The next call, with isFullScreen still false, puts the
        // screen into full-screen mode, because toggleFullScreen flips the state it is given.
        updateGallery();
         //设置默认图片全屏
        toggleFullScreen(isFullScreen);
        //设置左右黑边消除
        photoGallery.setFadingEdgeLength(0);
        gridPhotoButton.setOnClickListener(listener);
        refreshPhotoButton.setOnClickListener(listener);
        backButton.setOnClickListener(listener);
        photoGallery.setOnItemClickListener(new AdapterView.OnItemClickListener(){
    		@Override
    		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
    		{
    			// In portrait a tap stops any running slideshow and flips the title bar and
    			// buttons; in landscape taps are ignored.
    			if(!isLANDSCAPE) 
    			{
    				if(isSlide) {
    					handlerSlide.removeCallbacks(SlideShow);
    					isSlide = false;
    				}
    				toggleFullScreen(isFullScreen);
    			}
    		}
    		
    	});
    		photoGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
    		@Override
			public void onItemSelected(AdapterView<?> parent, View v,int position, long id) 
			{
				//图集浏览计数
	    		CountUtils.incCounterAsyn(Config.COUNTER_GALLERY);
			    // Each selection is counted, recorded for the slideshow and menu actions, and
			    // trims the bitmap cache around the visible items.
			    nextPosition = position;
			    currentPosition = position;
				//释放缓存图片
				releaseBitmap();
				if(imagesInfo.size() > 0 && position >= 0 && position <= imagesInfo.size())
				{
					// The name falls back to the intent's photoName when the item's name is empty.
					imageName = imagesInfo.get(position).getName();
					 if(!"".equals(imageName) && imageName != null)
				     {
						 photo_name.setText(imageName.trim());
				     }else if(photoName != null)
				     {
				    	 photo_name.setText(photoName.trim());
				     }
					 // Whether the name stays visible depends on whether this position already has
					 // a decoded bitmap.
					 updatePhotoName(position);
				}
				
			}
				@Override
				public void onNothingSelected(AdapterView<?> arg0) {	
			}
		});
    }
    
    
	
	/**
	 * 重新计算屏幕尺寸
	 */
	private void calculateScreenSize() 
	{
		// width and height become the layout size of every gallery item in getView.
		dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		width = dm.widthPixels;
		height = dm.heightPixels;
	}
	
  @Override 
  public void onConfigurationChanged(Configuration newConfig) 
  {
      super.onConfigurationChanged(newConfig); 

      // Portrait reapplies the current state rather than flipping it: when isFullScreen is true,
      // toggleFullScreen(false) keeps full screen; when false, toggleFullScreen(true) keeps the
      // controls shown.
      int mCurrentOrientation = getResources().getConfiguration().orientation;

      if(mCurrentOrientation == Configuration.ORIENTATION_PORTRAIT)
      {
    	  calculateScreenSize();
    	  isLANDSCAPE = false;
    	  if(isFullScreen)
    	  {
    		  toggleFullScreen(false);
    	  }
    	  else
    	  {
    		  toggleFullScreen(true);
    	  }
      }
      else if(mCurrentOrientation == Configuration.ORIENTATION_LANDSCAPE)
      {
    	  calculateScreenSize();
    	  isLANDSCAPE = true;
    	  // Landscape always hides the controls, but leaves isFullScreen unchanged so portrait can
    	  // restore the earlier state.
    	  getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
    	  bannerImage.setVisibility(FrameLayout.INVISIBLE);
    	  gridPhotoButton.setVisibility(ImageButton.INVISIBLE);
    	  photo_name.setVisibility(TextView.INVISIBLE);
      }
		FrameLayout photoShowActivity = (FrameLayout) findViewById(R.id.gallery_photo_showactivity);
		photoShowActivity.setLayoutParams(new FrameLayout.LayoutParams(Env.display.getWidth(), Env.display.getHeight()));
		// Makes getView rebuild the items with the newly measured width and height.
		adapter.notifyDataSetChanged();
  }
  

   @Override 
   protected void onResume() 
   {
	   super.onResume();
	   // onPause removes the callbacks but keeps isSlide, so a paused slideshow resumes here after
	   // one interval.
	   if(isSlide) handlerSlide.postDelayed(SlideShow, SLIDE_INTERVAL);
  }
   /**
    * 设置图片全屏、非全屏
    */
   private void toggleFullScreen(boolean fullScreenParam)
   {
	   // The argument is the current state: false enters full screen and true leaves it, so
	   // toggleFullScreen(isFullScreen) flips the mode.
	   if(fullScreenParam == false)
	   {
		   getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN); 
		   bannerImage.setVisibility(View.INVISIBLE);
		   gridPhotoButton.setVisibility(View.INVISIBLE);
		   photo_name.setVisibility(View.INVISIBLE);
		   isFullScreen = true;
	   }
	   else
	   {
		   getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		   bannerImage.setVisibility(View.VISIBLE);
		   gridPhotoButton.setVisibility(View.VISIBLE);
		   // The photo name is only shown in portrait.
		   if(isLANDSCAPE)
		   {
			   photo_name.setVisibility(View.INVISIBLE);
		   }
		   else
		   {
			   photo_name.setVisibility(View.VISIBLE);
		   }
		   isFullScreen = false;
	   }
   }
   
   private void hiddenOrShow(Bitmap imageBitmap,boolean fullScreenParam)
   {
	   // The name is visible only in portrait, outside full screen, with a decoded bitmap; every
	   // other case hides it.
	   if(isLANDSCAPE)
	   {
		   photo_name.setVisibility(View.INVISIBLE);
	   }else if(imageBitmap != null && fullScreenParam == false)
	   {
		   photo_name.setVisibility(View.VISIBLE);
	   }else if(imageBitmap != null && fullScreenParam == true)
	   {
		   photo_name.setVisibility(View.INVISIBLE);
	   }else if(imageBitmap == null)
	   {
		   photo_name.setVisibility(View.INVISIBLE);
	   }
   }
    
  @Override
  protected void onPause() 
    {
         // Stops the slideshow loop while the activity is not in the foreground.
         handlerSlide.removeCallbacks(SlideShow);
         super.onPause();
    }

   @Override 
   public void onRestart() 
   {
       //如果从组图页选择了图片,则重新加载
       if(gridPhotoPosition != -1)
      {
          // Reloads the album so getView can jump to gridPhotoPosition once the data arrives.
          updateGallery();
      }
       //否则显示photoGallery
      else
      {
           photoGallery.setVisibility(Gallery.VISIBLE);
      }
      super.onRestart();
  }
   
   /**
    * 设置菜单
    */
   @Override
   public boolean onCreateOptionsMenu(Menu menu) 
   {
          MenuInflater inflater = getMenuInflater();
          inflater.inflate(R.menu.menu, menu);
          return true;
   }
   
   /**
    * Action for slideShow
    */
   private void mySlideShow()
   {
	   // Stays on the last photo instead of wrapping. For example, with 5 photos and index 4
	   // selected, next is 5, which is at least 5, so nextPosition falls back to 4 and no
	   // animation runs.
	   nextPosition = photoGallery.getSelectedItemPosition()+1;
	   if(nextPosition >= imagesInfo.size())
	   {
		   nextPosition = photoGallery.getSelectedItemPosition();
	   }else
	   {
		   ViewFlipper flipper = (ViewFlipper) findViewById(R.id.gallery_flipper);
		   flipper.setInAnimation(getApplicationContext(), R.anim.slide_left_in);
		   flipper.setOutAnimation(getApplicationContext(), R.anim.slide_left_out);
		   flipper.showNext();
		   photoGallery.setSelection(nextPosition);
	   }
   }
   
   
   //菜单事件
  @Override
  public boolean onOptionsItemSelected(MenuItem item)
  {
	  int item_id = item.getItemId();
	  if(item_id == R.id.savemenu)
	  {
		  // The saved name is the photo name plus its id plus ".jpg" in Env.downloadDir; name
		  // "Sunset" with id 12 gives "Sunset12.jpg".
		  String photoUrl = null;
		  String savePhotoName = null;
		  int photoId = 0;
		  if(imagesInfo.size() > 0) 
		  {
			  photoUrl = imagesInfo.get(currentPosition).getUrl();
			  savePhotoName = imagesInfo.get(currentPosition).getName();
			  photoId = imagesInfo.get(currentPosition).getId();
			   
		  }
		  //获取当前外部储存状态，是否能读取和写入
		  if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			  displayToast("保存失败,SD卡不存在!"); 
		  }else
		  {
			  try {
				  String dir = Env.downloadDir.getAbsolutePath();
				  File targetFile = new File(Env.downloadDir, savePhotoName+String.valueOf(photoId)+".jpg");
				  // A url with no cached path makes new File(null) throw NullPointerException,
				  // which the catch below reports as a failure.
				  File file = new File(photoPaths.get(photoUrl));
				  if(  !file.exists() || file == null)
				  {
					  displayToast("保存失败!");
				  }else if(!isInsideDir(Env.downloadDir, targetFile))
				  {
					  displayToast("保存失败!");
				  }else 
				  {
					  FileUtils.copyFile(file, targetFile);
					  displayToast("已保存在"+dir+"目录下!");
				  }
			  } catch (IOException e) {
				  displayToast("保存失败,网络异常!"); 
				  e.printStackTrace();
			  } catch (NullPointerException e) {
				 displayToast("保存失败,网络异常!");
				 e.printStackTrace();
			 }
		  } 
	  }
	  else if(item_id == R.id.slidemenu)
	  {
		  File file = null;
			  try {
				  // Finds the cached file for the next slideshow photo. A missing path throws
				  // NullPointerException, which stops the slideshow in the catch.
				  if(imagesInfo.size() > 0  && nextPosition >= 0 && nextPosition <= imagesInfo.size())
				  {
					  String nextUrl = imagesInfo.get(nextPosition).getUrl();
					  file = new File(photoPaths.get(nextUrl));
				  }
				  if(  !file.exists() || (file == null && isSlide == true))
				  {
					  displayToast("播放失败,网络异常!");
					  handlerSlide.removeCallbacks(SlideShow);
					  isSlide = false;
					  file = null;
				  }
			  } catch (NullPointerException e) {
				 displayToast("播放失败,网络异常!");
				 handlerSlide.removeCallbacks(SlideShow);
				 isSlide = false;
				 e.printStackTrace();
			 }
			   // Checked in order: at the last photo the slideshow refuses to start; if it is
			   // already running, a toast says so; otherwise it starts only when a cached file was
			   // found. Starting enters full screen, and post runs the first step at once.
			   if(nextPosition == imagesInfo.size() - 1 )
			   {
				   displayToast("已经是最后一张了!");
				   handlerSlide.removeCallbacks(SlideShow);
				   isSlide = false;
			   }else if(isSlide == true)
			   {
				   displayToast("幻灯片正在播放!");
			   }else if(isSlide == false && file != null )
			   {
				   isSlide = true;
				   toggleFullScreen(false);
				   handlerSlide.post(SlideShow);
			   }else 
			   {
				   displayToast("播放失败,网络异常!");
				   handlerSlide.removeCallbacks(SlideShow);
				   isSlide = false;
			   }
	  }else if(item_id == R.id.weibo_share_menu) {
		  showWeibo();
	  }
	return true;
  }
 
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event)
  {
	  // Back during a slideshow only stops the slideshow. In full screen any key restores the
	  // controls. Otherwise back leaves the screen. The method always returns false.
	  if (keyCode == KeyEvent.KEYCODE_BACK &&isSlide == true) 
	  {
		  handlerSlide.removeCallbacks(SlideShow);
		  isSlide = false;
		  return false;
	  }
	  else if(isFullScreen == true)
	  {
		  toggleFullScreen(isFullScreen);
	  }else if(keyCode == KeyEvent.KEYCODE_BACK)
	  {
		  onBackPressed();
	  }
		return false;
  }
  
	//Json数据解析
    private class HandleJson extends Thread {

		public void run() {
			// Runs off the UI thread and reports only through myMessageHandler: what 0 means
			// imagesInfo is ready, and what 1 means a failure.
			List<Image> results = new ArrayList<Image>();
			File jsonFile = null;
			Message message = new Message();
			if(jsonUrl != null) {
				try {
					if(isRefresh == true)
					{
						// A refresh passes 14*86400 = 1,209,600 (fourteen days in seconds) and
						// true; a normal load passes 3600 (one hour) and false.
						jsonFile  = HttpUtils.downloadWithCache(jsonUrl, 1, 14*86400, true);
						isRefresh = false;
					}else
					{
					    jsonFile  = HttpUtils.downloadWithCache( jsonUrl, 1, 3600, false);
					}
				} catch (Exception e) {
					try {
						// If the download throws, the cached copy is used regardless of its age;
						// only when that is missing or fails does it post what 1.
						jsonFile = HttpUtils.getCacheIgnoreExpire(GalleryPhotoShowActivity.jsonUrl);
						if (jsonFile == null) {
							message.what = 1;
							myMessageHandler.sendMessage(message);
						}
					} catch (IOException e2) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e2.printStackTrace();
					} catch (NullPointerException e2) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e2.printStackTrace();
					}
					e.printStackTrace();
				}
				
				String json =  HttpLoad.getJsonStrByFile(jsonFile);
				
				if (json != null) {
					try {	
						JSONObject jsonObject = new JSONObject(json);
						JSONArray jsonArray = jsonObject.getJSONArray("photos");
						// An empty "photos" array is reported as a failure.
						if (jsonArray.length() == 0) {
							message.what = 1;
							myMessageHandler.sendMessage(message);
						}
						for(int j = 0; j < jsonArray.length(); j++) {
							JSONObject obj = null;
							obj = (JSONObject) jsonArray.opt(j);
							Image image = new Image();
							// Each id must parse as an integer; otherwise the exception posts what
							// 1.
							image.setId(Integer.parseInt(obj.optString("id")));
							image.setDesc(obj.optString("desc"));
							image.setName(obj.optString("name"));
							image.setUrl(obj.optString("url"));
							results.add(image); 
							
							// The finished list is published and what 0 is posted only after the
							// last element, so the adapter never reads a half-built list.
							if (j == jsonArray.length()-1) {
								GalleryPhotoShowActivity.imagesInfo = results;
								message.what = 0;
								myMessageHandler.sendMessage(message);
							}
						}
					} catch (Exception e) {
						message.what = 1;
						myMessageHandler.sendMessage(message);
						e.printStackTrace();
					}
				}
			}
		}
	}
 
   //释放Bitmap缓存
	private void releaseBitmap() 
	{
		// Recycles bitmaps before the first visible position and just past the last one. With
		// positions 3 to 5 visible, it removes 0 to 2, and then freeBitmapFromIndex(5, 25) removes
		// 6 to 24.
		int start = photoGallery.getFirstVisiblePosition();
		int end = photoGallery.getLastVisiblePosition();
	    for (int del = 0; del < start; del++) {
	    	Bitmap b = bitmaps.get(del);
	    	bitmaps.remove(del);
	    	if(b != null)
	    		b.recycle();
	    }
	    freeBitmapFromIndex(end,end + 20);
	}

	/**
	 * 释放特定的位图
	 * @param end
	 * @param max
	 */
	private void freeBitmapFromIndex(int end, int max) 
	{
		// Removes keys end+1 through max-1 and recycles each bitmap not already recycled.
		for (int del = end + 1; del < max; del++) {
	    	Bitmap b = bitmaps.get(del);
	    	bitmaps.remove(del);
	    	if(b != null && !b.isRecycled())
	    		b.recycle();
	    }
	}
	
     //根据当前图片更新名称显示
	private void updatePhotoName(int position) 
	{
		// The name's visibility depends on whether this position's bitmap is cached.
		Bitmap imageBitmap = bitmaps.get(position);
		hiddenOrShow(imageBitmap, isFullScreen);
	}
	
	//图片初始化适配器
	private class ImageAdapter extends BaseAdapter 
	{
		private Context mContext;
		private Integer defaultImages = R.drawable.gallery_default;
		/**
		 * Holds the view most recently returned by getView.
		 */
		private ImageView imageView;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// Zero while imagesInfo is null, so the Gallery can be bound before data loads.
			return imagesInfo == null ? 0 : imagesInfo.size();
		}

		public Object getItem(int position) {
			// Items are identified only by their index in imagesInfo.
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A slideshow that reaches the last index stops itself.
			if(isSlide == true && position >= imagesInfo.size() - 1)
			{
				displayToast("已经是最后一张了!");
				handlerSlide.removeCallbacks(SlideShow);
				isSlide = false;
			}
			if (convertView == null) {
				imageView = new ImageView(mContext);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Every item fills the measured screen and first shows the default drawable until
			// loadPhoto replaces it.
			imageView.setLayoutParams(new Gallery.LayoutParams(width,height));
			imageView.setImageResource(defaultImages);
			galleryProgress.setVisibility(ProgressBar.VISIBLE);
			
			//如果gridPhotoPosition不为-1说明从组图页选择了图片
			if(gridPhotoPosition != -1)
			{
				// A pending grid selection overrides the requested position. That photo is loaded
				// and selected, and the flag is cleared so the jump happens once.
				photoGallery.setVisibility(Gallery.VISIBLE);
				position = gridPhotoPosition;
				photoGallery.setSelection(position);
				gridPhotoPosition = -1;
			}
			// With no data the placeholder image stays.
			if(imagesInfo.size() > 0)
			{
				String url = imagesInfo.get(position).getUrl();
				loadPhoto(url, imageView, position);
		    }
			return imageView;
		}
	}
	
    //懒加载图片
	private void loadPhoto(String url,final ImageView imageView, final int position)
	{
		// Uses a file already cached in photoPaths when it exists, reusing the decoded bitmap for
		// the position or decoding it again; otherwise the async loader fetches the photo and
		// reports through a callback.
		GalleryAsyncImageLoader.loadedPhotoFile.clear();
		galleryExceptionText.setVisibility(TextView.INVISIBLE);
		if(photoPaths.containsKey(url) && (new File(photoPaths.get(url))).exists())
		{
			Bitmap bitmap = bitmaps.get(position);
			if( bitmap != null)
			{
				galleryDefaultImage.setVisibility(View.INVISIBLE);
				galleryExceptionText.setVisibility(TextView.INVISIBLE);
				galleryProgress.setVisibility(View.INVISIBLE);
				imageView.setImageBitmap(bitmap);
			}else
			{
				FileInputStream fis = null;
				// Purgeable, non-dithered decoding with a 16 KB temporary buffer.
				BitmapFactory.Options bfOptions=new BitmapFactory.Options(); 
		        bfOptions.inDither=false; 
		        bfOptions.inPurgeable=true;                
		        bfOptions.inTempStorage=new byte[16 * 1024]; 
		        File file = new File(photoPaths.get(url));
				try {
					fis = new FileInputStream(file);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				if(fis != null)
		        {
					try {
						// Decodes through the file descriptor and caches the result under its
						// position; the stream is closed in finally either way.
						bitmap = BitmapFactory.decodeFileDescriptor(fis.getFD(), null, bfOptions);
						galleryDefaultImage.setVisibility(View.INVISIBLE);
						galleryExceptionText.setVisibility(TextView.INVISIBLE);
						galleryProgress.setVisibility(ProgressBar.INVISIBLE);
						imageView.setImageBitmap(bitmap);
						bitmaps.put(position, bitmap);
					} catch (IOException e) {
						e.printStackTrace();
					} finally{
						if(fis != null) {
							try {
								fis.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					}
		       }else 
		       {
		        	// If the file cannot be opened, the placeholder, progress bar and error text
		        	// are shown.
		        	imageView.setImageResource(R.drawable.gallery_default);
		        	galleryProgress.setVisibility(ProgressBar.VISIBLE);
		        	galleryExceptionText.setVisibility(TextView.VISIBLE);
		       }
			}
			hiddenOrShow(bitmap, isFullScreen);
		}
		//否则用异步加载器加载
		else
		{
			//异步加载图片引用
			asyncImageLoader.loadBitmap(url, new GalleryAsyncImageLoader.ImageCallback() {
				// A null bitmap shows the error text. Otherwise the bitmap is cached and shown,
				// and the progress bar hides only when the loader's loadingPhoto map is empty.
				public void imageLoaded(Bitmap imageBitmap, String imageUrl) 
				{
					galleryExceptionText.setVisibility(TextView.INVISIBLE);
					if (imageBitmap == null)
					{
						galleryProgress.setVisibility(ProgressBar.INVISIBLE);
						galleryExceptionText.setVisibility(TextView.VISIBLE);
						imageView.setImageResource(R.drawable.gallery_default);
					}else 
					{
						bitmaps.put(position, imageBitmap);
						imageView.setImageBitmap(imageBitmap);
						galleryExceptionText.setVisibility(TextView.INVISIBLE);
						galleryDefaultImage.setVisibility(View.INVISIBLE);
						if(GalleryAsyncImageLoader.loadingPhoto.size() == 0)
						{
							galleryProgress.setVisibility(ProgressBar.INVISIBLE);
						}
					}
					hiddenOrShow(imageBitmap, isFullScreen);
				}
			 });
		}
	}
	
	//处理网络异常更新操作
	Handler myMessageHandler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			// what 0 refreshes the adapter with the published list; what 1 hides the progress bar
			// and shows the error text.
			galleryExceptionText.setVisibility(TextView.INVISIBLE);
			switch (msg.what) 
			{
				case 0: 
					adapter.notifyDataSetChanged();
					break;
				case 1:
					galleryProgress.setVisibility(ProgressBar.INVISIBLE);
					galleryExceptionText.setVisibility(TextView.VISIBLE);
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	//弹出提示框
	 private void displayToast(String str)
	 {
			// Short toast with the given text.
			Toast.makeText(this, str, Toast.LENGTH_SHORT).show();
	 }

	 //判断文件是否位于指定目录之内
	 private static boolean isInsideDir(File dir, File file) throws IOException
	 {
			// Canonical paths resolve "..". Adding a trailing separator stops "/sdcard/dl" from
			// matching "/sdcard/dl2/x".
			String base = dir.getCanonicalPath();
			String path = file.getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return path.startsWith(prefix);
	 }
    public void updateGallery()
     {
    	  // Coming back from the grid also hides the name until the reloaded photo is decoded.
    	  if(gridPhotoPosition != -1) 
    	  {
              galleryDefaultImage.setVisibility(ImageView.VISIBLE);
              galleryProgress.setVisibility(ProgressBar.VISIBLE);
              photo_name.setVisibility(TextView.INVISIBLE);
          }
    	  galleryDefaultImage.setVisibility(ImageView.VISIBLE);
          galleryProgress.setVisibility(ProgressBar.VISIBLE); 
          // Each call starts a new worker thread that reloads and reparses the album.
          final HandleJson hj =new HandleJson();
          hj.start();
      }

	public void showWeibo() {
		// Sharing requires a network connection and a cached file for the current photo; otherwise
		// a toast is shown and nothing happens.
		if(!NetworkUtils.isNetworkAvailable(getApplicationContext())){
			Toast.makeText(this, "未找到网络连接！", Toast.LENGTH_SHORT).show();
			return;
		}else {
			if(imagesInfo.size() <= currentPosition || photoPaths.get(imagesInfo.get(currentPosition).getUrl()) == null){
				Toast.makeText(this, "正在加载中,请稍后再试.", Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// 有网络连接
		Intent intent = new Intent(GalleryPhotoShowActivity.this,WeiboLoginActivity.class);
		String photoTitle = imagesInfo.get(currentPosition).getName();
		if(photoTitle == null || "".equals(photoTitle)){
			photoTitle = photoName;
		}
		// The shared text is the title in 《》, the 1-based position over the total, then the topic
		// string; index 2 of 10 photos gives "3/10".
		intent.putExtra("weiboContent", "《"+ photoTitle +"》"+" "+ String.valueOf(currentPosition+1) +"/"+ String.valueOf(imagesInfo.size()) +" "+getString(R.string.fentara_topic));
		intent.putExtra("weiboFilepath",photoPaths.get(imagesInfo.get(currentPosition).getUrl()));
		intent.putExtra("weiboFileType","local");
		startActivity(intent);
	}
}
