/*
 * Shows a paged list of car models that come from a filter URL or a keyword search, with four sort
 * tabs and more pages loaded on scroll. onCreate builds the first request URL from the intent
 * extras and starts a HandleJson worker thread. The worker fetches one page through
 * ProductApiService and posts the outcome to myMessageHandler, which merges pages into carResult
 * on the UI thread, updates the paging counters and refreshes the adapter. Shared fields such as
 * number, orderId, jsonUrl, results and adapter.count change only on the UI thread. Each worker
 * copies the URL and order when it is created, and the handler drops replies whose order no longer
 * matches.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarResult;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.gallery.GalleryAsyncImageLoader;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class CarResultActivity extends BaseActivity {
	private final String TAG=CarResultActivity.class.getSimpleName();
	private ListView listView;
	private ProgressBar loadProgress;
	private ImageButton backButton;
	private TextView titleName;
	private LayoutInflater inflater;
	private TextView hotSort;
	private TextView newSort;
	private TextView cheapSort;
	private TextView expensiveSort;
	private GalleryAsyncImageLoader asyncImageLoader = new GalleryAsyncImageLoader();
	private List<CarModel> results = null;
	private CarResult carResult=null;
	private ListViewAdapter adapter=null; 
	private View footerView;
	private View footLayout;//加载更多的foot layout
	private String jsonUrl=null;
	/**
	 * Sort key sent as orderId: the tab listener sets 1 for hot, 2 for new, 3 for cheap and 4 for
	 * expensive. Every worker reply carries it in arg1, so replies for an old sort can be spotted.
	 */
	private int orderId=1;//请求排列顺序的key
	/**
	 * 1-based page sent as pageNo; the scroll listener raises it, and a sort change puts it back
	 * to 1.
	 */
	private int number=1;//分页的页面
	/**
	 * Starts at 20 for the first request; after each reply the handler replaces it with the
	 * server's page size, which later URLs and sort resets then use.
	 */
	private int pageSize=20;//列表一页要显示的数据条数 
	private int pageCount=0;//页数统计
	private int total=0;//全部数据数据的条数
	/**
	 * Index of the last visible list position, footer included, so it equals adapter.count when
	 * the footer is on screen.
	 */
	private int lastItem=0;
	private int recordCount=0;
	private String selectResultUrl=null;//从筛选获取跳转的url
	private String keyWord=null;//搜索跳转的key word
	private String searchUrl = null;	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);				
		setContentView(R.layout.car_result_list);
		DisplayMetrics dm = new DisplayMetrics();   
        getWindowManager().getDefaultDisplay().getMetrics(dm);    
		int width = dm.widthPixels;
		searchUrl = ProductApiService.GET_SELECT_RESULT_URL;
		Bundle bundle;
		inflater=getLayoutInflater();
		
		listView=(ListView)findViewById(R.id.car_result_listview);
		backButton=(ImageButton)findViewById(R.id.car_result_listview_back);
		titleName=(TextView)findViewById(R.id.car_result_list_title);
		loadProgress=(ProgressBar)findViewById(R.id.car_result_loadprogress);
		hotSort=(TextView)findViewById(R.id.car_result_hot);
		newSort=(TextView)findViewById(R.id.car_result_new);
		cheapSort=(TextView)findViewById(R.id.car_result_cheap);
		expensiveSort=(TextView)findViewById(R.id.car_result_expensive);
		
		// Each of the four sort tabs gets a quarter of the screen width, e.g. 720 px gives 180 px
		// per tab.
		width = width/4;
		hotSort.setWidth(width);
		newSort.setWidth(width);
		cheapSort.setWidth(width);
		expensiveSort.setWidth(width);
		//设置listview的脚布局
		footerView=inflater.inflate(R.layout.information_list_footer, null);
		footLayout=footerView.findViewById(R.id.footer_layout);
		// The footer is added as not selectable and sits at position adapter.count, just after the
		// last data row, which the scroll check relies on.
		listView.addFooterView(footerView,null,false);
		footLayout.setVisibility(View.INVISIBLE);//默认隐藏footLayout
		
		bundle=getIntent().getExtras();
		keyWord=bundle.getString("keyword");
		selectResultUrl=bundle.getString("selectResultUrl");
		StringBuilder stringBuilder = new StringBuilder();
		// A filter URL wins over a keyword. Its parameters start with "&", so the incoming URL
		// must already carry a query string.
		if(selectResultUrl!=null)
		{
			titleName.setText("筛选结果");

			stringBuilder.append("&pageNo=" + number);
			stringBuilder.append("&pageSize=" + pageSize);
			stringBuilder.append("&orderId=" + orderId);
			stringBuilder.append("&highlight=false");
			jsonUrl = selectResultUrl + stringBuilder.toString();
		}
		else if(keyWord!=null)
		{
			try {
				// The keyword is stored encoded, so handleUrl can reuse it for later pages without
				// encoding it again.
				keyWord = URLEncoder.encode(keyWord, "UTF-8");
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
			titleName.setText("搜索结果");
			stringBuilder.append("?q=" + keyWord);
			stringBuilder.append("&pageNo=" + number);
			stringBuilder.append("&pageSize=" + pageSize);
			stringBuilder.append("&orderId=" + orderId);
			stringBuilder.append("&highlight=false");
			jsonUrl = searchUrl + stringBuilder.toString();
		}
		
		// Empty until the first reply; the adapter shows no rows while count is still 0.
		results=new ArrayList<CarModel>();
		loadProgress.setVisibility(ProgressBar.VISIBLE);
		adapter=new ListViewAdapter(this);
		listView.setAdapter(adapter);		
		new HandleJson().start();
		hotSort.setBackgroundResource(R.drawable.picture_list_button_on);
		hotSort.setOnClickListener(listener);
		newSort.setOnClickListener(listener);
		cheapSort.setOnClickListener(listener);
		expensiveSort.setOnClickListener(listener);
		backButton.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View arg0)
			{
				onBackPressed();
			}
		});
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3)
			{
				// The bound check skips the footer and any row that has no loaded data yet.
				if(results!=null&&results.size()>0&&position<results.size())
				{
					Intent intent=new Intent(CarResultActivity.this,ProductDetailActivity.class);
					intent.putExtra("id", Integer.toString(results.get(position).getId()));
					startActivity(intent);					
				}				
			}			
		});
		
		listView.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount)
			{
				//判断滚动到底部  
				lastItem=firstVisibleItem+visibleItemCount-1;	             
			}

			public void onScrollStateChanged(AbsListView view, int scrollState) 
			{
				// Loads more only when the footer row is visible and fewer rows are loaded than
				// the server's total. Example: 20 rows fill positions 0 to 19 and the footer is at
				// 20; with first=12 and visible=9, lastItem=20, which equals count, and 20<45
				// passes.
				if(lastItem==adapter.count&&lastItem<total)
				{
					if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE)
					{
						//滚动到底部，加载下一页
						number+=1;
						// Past the last page, nothing is requested and the footer is just hidden.
						if(number>pageCount)
						{
							footLayout.setVisibility(View.INVISIBLE);
						}
						else
						{
							jsonUrl=handleUrl();
							footLayout.setVisibility(View.VISIBLE);
							new HandleJson().start();
						}
					}
				}		
			}
		});
	}

	/**
	 * 拼接请求结果列表的url
	 * */
	private String handleUrl() {
		// Rebuilds the request URL from the current number, pageSize and orderId, following the
		// same precedence as onCreate. It also stores the result in jsonUrl, and returns null when
		// neither a filter URL nor a keyword was given.
		StringBuilder sb = new StringBuilder();
		if (selectResultUrl != null) {
			sb.append("&pageNo=" + number);
			sb.append("&pageSize=" + pageSize);
			sb.append("&orderId=" + orderId);
			sb.append("&highlight=false");
			jsonUrl = selectResultUrl + sb.toString();
			return jsonUrl;
		} else if (keyWord != null) {
			sb.append("?q=" + keyWord);
			sb.append("&pageNo=" + number);
			sb.append("&pageSize=" + pageSize);
			sb.append("&orderId=" + orderId);
			sb.append("&highlight=false");
			jsonUrl = searchUrl + sb.toString();
			return jsonUrl;
		}
		return null;
	}
	
	/**
	 * Every tab follows the same steps: set the sort key, go back to page 1, drop the merged data
	 * so the next reply becomes the new base, refresh the list and start a fresh page-1 request.
	 */
	private View.OnClickListener listener=new View.OnClickListener()
	{
		public void onClick(View v)
		{
			int id=v.getId();
			if(id==R.id.car_result_hot)
			{
				orderId=1;
				number=1;
				results.clear();
				carResult=null;
				// Setting count to pageSize before data arrives shows a page of rows with default
				// thumbnails while loading. Setting the adapter again returns the list to the top.
				adapter.count=pageSize;
				listView.setAdapter(adapter);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_on);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl=handleUrl();
				loadProgress.setVisibility(ProgressBar.VISIBLE);
				new HandleJson().start();
				
			}
			else if(id==R.id.car_result_new)
			{
				orderId=2;
				number=1;
				results.clear();
				carResult=null;
				adapter.count=pageSize;
				listView.setAdapter(adapter);
				newSort.setBackgroundResource(R.drawable.picture_list_button_on);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl=handleUrl();
				loadProgress.setVisibility(ProgressBar.VISIBLE);
				
				new HandleJson().start();
			}
			else if(id==R.id.car_result_cheap)
			{
				orderId=3;
				number=1;
				results.clear();
				carResult=null;
				adapter.count=pageSize;
				listView.setAdapter(adapter);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_on);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl=handleUrl();
				loadProgress.setVisibility(ProgressBar.VISIBLE);
				new HandleJson().start();
			}
			else if(id==R.id.car_result_expensive)
			{
				orderId=4;
				number=1;
				results.clear();
				carResult=null;
				adapter.count=pageSize;
				listView.setAdapter(adapter);
				expensiveSort.setBackgroundResource(R.drawable.picture_list_button_on);
				cheapSort.setBackgroundResource(R.drawable.picture_list_button_off);
				hotSort.setBackgroundResource(R.drawable.picture_list_button_off);
				newSort.setBackgroundResource(R.drawable.picture_list_button_off);
				jsonUrl=handleUrl();
				loadProgress.setVisibility(ProgressBar.VISIBLE);
				new HandleJson().start();
			}
		}
	};
	
	private class ListViewAdapter extends BaseAdapter
	{
		private String resultText=null;
		/**
		 * Number of rows the list shows; the tab listener and the handler set it directly rather
		 * than taking it from results.
		 */
		private int count=0;
		
		public ListViewAdapter(Context context)
		{
			
		}

		public int getCount() 
		{
			return count;
		}

		public Object getItem(int position) 
		{
			return position;
		}

		public long getItemId(int position)
		{
			return position;
		}

		/**
		 * Reuses recycled rows through ViewHolder. Only positions that have a loaded model get
		 * text and a photo; other rows just get the default thumbnail.
		 */
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			ViewHolder holder = null;
			 View view = convertView;
			 if(view==null)
			 {
				 view = inflater.inflate(R.layout.car_result_list_item, null);
				 holder = new ViewHolder(view);
				 view.setTag(holder);				
			 }
			 else
			 {
				 holder = (ViewHolder) view.getTag();
			 }
			 
			 
			ImageView imageView = holder.getImageView();
			TextView carInfo = holder.getTextCarInfo();
			TextView title = holder.getTextTitle();
			// The default image is set first so a recycled row never keeps the previous row's
			// photo while the new one loads.
			imageView.setImageResource(R.drawable.app_thumb_default_640_330);
			if(position<results.size()&&results.size()>0)
			{
				String photoUrl=results.get(position).getPhoto();
				// The photo URL is stored as the view's tag so loadPhoto's callback can tell
				// whether this view still shows the same row.
				imageView.setTag(photoUrl);
				resultText="车型: "+"<font color='#474747'>"+results.get(position).getKind()+" </font>"+"  官方报价: "+"<font color='#474747'>"+
				      results.get(position).getPrice()+"</font>"+"<br/>排量: "+"<font color='#474747'>"+results.get(position).getDisplacement()+
				      "</font>"+"  变速箱: "+"<font color='#474747'>"+results.get(position).getGearBox()+"</font>"+"<br />尺寸: "+
				      "<font color='#474747'>"+results.get(position).getSize()+"</font>";
				
				title.setText(results.get(position).getTitle());
				carInfo.setText(Html.fromHtml(resultText));
				loadPhoto(photoUrl, imageView);
			}			
			return view;
		}		
	}
	
	/**
	 * 组件缓存类
	 * */
	class ViewHolder {

        /**
         * Finds each child view the first time it is asked for and keeps it, so each inflated row
         * calls findViewById at most once per child.
         */
        View baseView;
        ImageView photo;
        TextView carInfo;
        TextView title;
        public ViewHolder(View view) {
                baseView = view ;
        }
        public TextView getTextTitle(){
                if(title == null){
                	title = (TextView) baseView.findViewById(R.id.car_result_title);
                }
                return title;
        }
        public TextView getTextCarInfo(){
                if(carInfo == null){
                	carInfo = (TextView) baseView.findViewById(R.id.car_result_listitem_text);
                }
                return carInfo;
        }
        public ImageView getImageView(){
                if(photo == null){
                	photo=(ImageView) baseView.findViewById(R.id.car_result_image);
                }
                return photo;
        }
	}	
	//线程中只下载一页，列表与计数在UI线程中更新
	private class HandleJson extends Thread
	{
		/**
		 * These initialisers run in the constructor on the UI thread, so the request keeps the URL
		 * and sort that were current when it was started, even if the user changes tab meanwhile.
		 */
		private String url=jsonUrl;//开始时的请求地址与排序
		private int order=orderId;
		/**
		 * Runs off the UI thread and sends exactly one message. what=0 carries the CarResult,
		 * what=2 means the service returned null, and what=1 means any exception.
		 */
		public void run()
		{
			Log.i(TAG, url);
			// The message is taken from myMessageHandler, so it is handled on the thread that
			// created the handler, which is the UI thread.
			Message m = myMessageHandler.obtainMessage();
			m.arg1=order;
			ProductApiService productService = ProductApiService.getInstance(CarResultActivity.this);
			try {
				CarResult car=productService.getCarResults(url);
				if(car!=null)
				{
					m.what=0;
					m.obj=car;
					myMessageHandler.sendMessage(m);
				}
				else
				{
					m.what=2;
					myMessageHandler.sendMessage(m);
				}				
			} catch (JSONException e) {
				e.printStackTrace();
				m.what=1;
				myMessageHandler.sendMessage(m);
			} catch(Exception e) {
				e.printStackTrace();
				m.what=1;
				myMessageHandler.sendMessage(m);
			}   		
		}
	}

	/**
	 * Uses a bitmap the loader returns at once if there is one, and otherwise shows the default
	 * image until the callback arrives.
	 */
	private void loadPhoto(String url,final ImageView imageView)
	{	
		Bitmap bitmap=asyncImageLoader.loadBitmap(url,new GalleryAsyncImageLoader.ImageCallback()
		{
			public void imageLoaded(Bitmap imageBitmap, String imageUrl)
			{
				// findViewWithTag on the ImageView returns the view itself only while its tag
				// still equals this URL, so a row that has since been rebound is left alone.
				ImageView imageViewByTag=(ImageView)imageView.findViewWithTag(imageUrl);
				if(imageBitmap!=null&&imageViewByTag!=null)
				{
					imageViewByTag.setImageBitmap(imageBitmap);
				}
				else if(imageViewByTag!=null)//视图已给了别的行时不动它
				{
					imageView.setImageResource(R.drawable.app_thumb_default_640_330);
				}				
			}		
		});
		
		if(bitmap!=null)
		{
			imageView.setImageBitmap(bitmap);
		}
		else
		{		
			imageView.setImageResource(R.drawable.app_thumb_default_640_330);
		}		
	}
	
	//供Json线程与ui线程进行异步交流
	Handler myMessageHandler=new Handler()
	{
		
		// Runs on the UI thread, so all list and counter updates happen there.
		public void handleMessage(Message msg)
		{
			// Example: the user taps "new" (orderId 2) while a "hot" request is running; that
			// request's reply has arg1=1 and is dropped.
			if(msg.arg1!=orderId)
			{
				return;//排序已改变，丢弃之前排序的结果
			}
			switch(msg.what)
			{
				case 0://主线程接收到数据消息，合并到列表后刷新列表
				{
					CarResult car=(CarResult)msg.obj;
					// The first reply after a reset becomes the base. Later pages are appended
					// unless every model in them is already present, so a page delivered twice is
					// not added again.
					if(carResult==null)
					{
						carResult=car;
					}
					else if(!carResult.getCarModels().containsAll(car.getCarModels()))
					{
						carResult.getCarModels().addAll(car.getCarModels());
					}
					// The paging counters come from the merged result. Example: total 45 and page
					// size 20 give counts of 20, 40 and then 45; at that point lastItem is no
					// longer below total, and loading stops.
					total=carResult.getTotal();
					pageCount=carResult.getPageCount();
					pageSize=carResult.getPageSize();
					results=carResult.getCarModels();
					recordCount=results.size();
					loadProgress.setVisibility(ProgressBar.GONE);
					footLayout.setVisibility(View.INVISIBLE);//每次更新完数据隐藏footLayout
					adapter.count=recordCount;
					adapter.notifyDataSetChanged();
					// Only a first-page load, such as after a sort change, jumps back to the top;
					// appended pages keep the scroll position.
					if(number==1)
					{
						listView.setSelection(0);
					}
					break;
				}
				case 1://网络出了问题
				{
					loadProgress.setVisibility(ProgressBar.GONE);
					Toast loadToast=Toast.makeText(CarResultActivity.this, getString(R.string.hit_network_failure),Toast.LENGTH_SHORT);
					loadToast.show();
					break;
				}
				case 2:
				{
					loadProgress.setVisibility(ProgressBar.GONE);
					Toast dataIsNull=Toast.makeText(CarResultActivity.this, "无相关数据!",Toast.LENGTH_SHORT);
					dataIsNull.show();
					break;
				}
				default:
				{
					break;
				}
			}		
			super.handleMessage(msg);
		}
	};
}
