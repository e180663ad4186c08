/*
 * Shows the models of one car series as a paged list below a header that describes the series. A
 * background thread loads the series through ProductApiService and then posts messages to
 * carModelHandler, which runs on the main thread, builds the adapter and fills in the header; the
 * series photo is downloaded after that. The single response holds every model, and each later
 * page is copied into listData from that list as the user scrolls to the footer. The adapter
 * queues missing row thumbnails in imageDownList; a second thread fetches them, waits on its own
 * monitor when the queue is empty, and posts each downloaded file path back through the handler.
 */
package cn.com.fentara.android.browser.module.product;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarModel;
import cn.com.fentara.android.browser.model.CarSerial;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.module.bbs.BbsTopicListActivity;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 车系下的车型列表页面
 */
public class CarModelActivity extends BaseActivity {
    /**
     * 当前页码
     */
    private int pageNo = 1;

    /**
     * 分页大小
     */
    private int pageSize = 10;

    /**
     * key
     */
    private static final String key = "carModel";

    /**
     * 滚动到底部的阀值
     */
    private int appendViewCount = 2;

    /**
     * 车系Id
     */
    private long serialId;

    /**
     * 返回按钮
     */
    private ImageButton backImageButton = null;

    /**
     * 加载
     */
    private RelativeLayout loadingLayout = null;

    /**
     * 加载进度条
     */
    private ProgressBar progressBar = null;

    /**
     * 加载中的提示文字
     */
    private TextView loadingTextView = null;

    /**
     * 列表
     */
    private ListView listView = null;

    /**
     * 列表头部的附加列表元素
     */
    private View headerView = null;

    /**
     * 下拉到底部的附加列表元素
     */
    private View footerView = null;

    /**
     * 适配器
     */
    private CarModelAdapter adapter = null;

    /**
     * Api返回的对象
     */
    private CarSerial carSerial = null;

    /**
     * 列表集合
     */
    private List<Map<String, CarModel>> listData = null;

    /**
     * 标题
     */
    private TextView titleTextView = null;

    /**
     * 头部图片
     */
    private ImageView headerImageView = null;

    /**
     * 头部图片显示内容
     */
    private TextView headerDescribeTextView = null;

    /**
     * 车系名称
     */
    private TextView headerNameTextView = null;

    /**
     * 车系分类
     */
    private TextView headerTypeTextView = null;

    /**
     * 车系价格区间
     */
    private TextView headerPriceTextView = null;

    /**
     * 车型个数
     */
    private TextView headerCountTextView = null;

    /**
     * 车系对应论坛按钮
     */
    private Button headerBbsButton = null;

    /**
     * 头部图片路径
     */
    private String headerImagePath = null;

    /**
     * 加载图片地址信息Map
     */
    private Map<Integer, String> imageMap = null;

    /**
     * 需要加载图片的地址信息列表
     */
    private List<CarModel> imageDownList = null;

    /**
     * 线程
     */
    private Thread getJsonThread = null;

    /**
     * 线程
     */
    private Thread carModelThread = null;

    /**
     * 消息处理Handler
     */
    private Handler carModelHandler = new Handler() {
        
        // Runs on the thread that created the activity, so the worker threads do all their UI work
        // through it. The what codes are 0 (data loaded), 1 (a row thumbnail is ready), 2 (the
        // header photo is ready) and 3 (the load failed).
        @Override
        public void handleMessage(Message msg) { 
            switch (msg.what) {
            case 0:
                loadingLayout = (RelativeLayout)findViewById(R.id.car_model_loading);
                loadingLayout.setVisibility(View.GONE);
                // The footer is added only when the series has more than one page of models, and
                // only once, so a repeated message 0 cannot stack footers.
                if (carSerial != null && carSerial.getModels().size() > pageSize && listView.getFooterViewsCount() == 0) {
                    listView.addFooterView(footerView);
                }
                // SimpleAdapter's from/to mapping is not used for rows, because
                // CarModelAdapter.getView binds every field itself.
                adapter = new CarModelAdapter(CarModelActivity.this, listData, R.layout.car_model_list_item,
                        new String[]{"title","content","photo"},
                        new int[]{R.id.car_model_item_title,R.id.car_model_item_content});
                listView.setAdapter(adapter);
                initHeaderView();
                break;
            case 1:
                // The row ImageView was tagged with the model id in getView, so the view is found
                // only while that row is still on screen; a row that was scrolled off or recycled
                // for another model returns null and is skipped.
                ImageView imageView = (ImageView)listView.findViewWithTag(msg.obj);
                if (imageView != null) {
                    imageView.setImageBitmap(BitmapFactory.decodeFile(imageMap.get(msg.obj)));    
                }
                break;
            case 2:
                headerImageView = (ImageView)findViewById(R.id.car_model_list_header_image);
                Bitmap bm = BitmapFactory.decodeFile(headerImagePath);
                headerImageView.setImageBitmap(bm);
                break;
            // A null carSerial ends up here: the spinner is hidden and the failure tip is shown in
            // its place. The case then falls through to default's break.
            case 3:
                progressBar = (ProgressBar)findViewById(R.id.car_model_loading_processbar);
                progressBar.setVisibility(View.GONE);
                loadingTextView = (TextView)findViewById(R.id.car_model_loading_tip);
                loadingTextView.setVisibility(View.VISIBLE);
            default:
                break;
            }
        }
    };

    /* (non-Javadoc)
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.car_model_activity);
        // Assumes the intent carries a numeric string under "id"; a missing or non-numeric extra
        // makes parseLong throw.
        serialId = Long.parseLong(getIntent().getStringExtra("id"));
        backImageButton = (ImageButton)findViewById(R.id.car_model_back_button);
        listView = (ListView)findViewById(R.id.car_model_list);
        // Both collections are shared between the UI thread (adapter and handler) and the image
        // thread, so they are wrapped to synchronize each single call.
        imageMap = Collections.synchronizedMap(new HashMap<Integer, String>());
        imageDownList = Collections.synchronizedList(new ArrayList<CarModel>());
        headerView = LayoutInflater.from(this).inflate(R.layout.car_model_list_header, null);
        footerView = LayoutInflater.from(this).inflate(R.layout.car_model_list_footer, null);
        // Because the header takes adapter position 0, list positions are one ahead of listData
        // indexes.
        listView.addHeaderView(headerView);
        backImageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CarModelActivity.this.onBackPressed(); 
            }
        });
        // 为ListView设置滚动监听,判断用户已经下拉到了ListView的最底部,是否需要加载下一页数据
        listView.setOnScrollListener(new AbsListView.OnScrollListener(){
            // appendViewCount stands for the header plus the footer. Example with 15 models: count
            // 12 (10 rows + 2), last visible position 11, and 12 - 2 = 10 < 15, so page 2 loads.
            // The next time count is 17 and 17 - 2 >= 15, so the footer is removed and
            // appendViewCount drops to 1, which turns this listener off.
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // 数据未加载完成时不处理
                if (appendViewCount == 2 && adapter != null) {
                    if (view.getLastVisiblePosition() == view.getCount() - 1
                            && view.getCount() - appendViewCount < carSerial.getModelTotal()) {
                        pageNo++;
                        addNextPageListData(); 
                    } else if (view.getCount() - appendViewCount >= carSerial.getModelTotal()) {
                        // Runs only after everything has been appended. Lowering appendViewCount
                        // makes the guard above fail from now on, so the footer is removed exactly
                        // once.
                        listView.removeFooterView(footerView);
                        appendViewCount--;
                    }
                }
            }
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) { 
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int index,long id) {
                try {
                    Intent intent = new Intent(CarModelActivity.this,ProductDetailActivity.class);
                    // Subtracts 1 for the header row: tapping the first model gives index 1 and
                    // reads listData[0]. A tap on the header gives index 0 and an index of -1,
                    // whose exception the catch below absorbs.
                    intent.putExtra("id",Integer.toString(listData.get(index - 1).get(key).getId()));
                    startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace(); 
                }
            }
        });
        // Keeps the network call off the main thread. carSerial and listData are set here and are
        // read by the handler only after the message is sent.
        getJsonThread = new Thread() {
            @Override
            public void run() {
                initListData();
                Message msg = carModelHandler.obtainMessage();
                if (carSerial == null) {
                    msg.what = 3;
                    carModelHandler.sendMessage(msg);
                } else {
                    // The list is shown before the header photo downloads, so a slow or failing
                    // image download does not hold up the list.
                    msg.what = 0;
                    carModelHandler.sendMessage(msg);
                    try {
                        // A fresh Message is obtained for message 2, because the first one has
                        // already been handed to the queue and cannot be reused. If the download
                        // throws, no message 2 is sent and the header keeps its layout image.
                        headerImagePath = HttpUtils.downloadWithCache(carSerial.getPhoto(), 2, 1209600,false).getPath();
                        msg = carModelHandler.obtainMessage();
                        msg.what = 2;
                        carModelHandler.sendMessage(msg);
                    } catch (Exception e) {
                        e.printStackTrace();
                    } 
                }
            }
        };
        getJsonThread.start();
        // Consumer of imageDownList, which acts as a FIFO queue: the head entry is handled and
        // then removed, both on a skip and after a download attempt.
        carModelThread = new Thread() {
            @Override
            public void run() {
                while (true) {
                    if (imageDownList.size() > 0) {
                        CarModel imageModel= imageDownList.get(0);
                        // getView can queue the same model more than once; an entry whose cached
                        // file already exists is dropped here without another download.
                        if (imageMap.containsKey(imageModel.getId())) {
                            File file = new File(imageMap.get(imageModel.getId()));
                            if (file.exists()) {
                                imageDownList.remove(0);
                                continue;
                            }
                        }
                        try {
                            File imageFile = HttpUtils.downloadWithCache(imageModel.getPhoto(),2,1209600,false);
                            if (imageFile != null) {
                                imageMap.put(imageModel.getId(), imageFile.getPath());
                                Message message = carModelHandler.obtainMessage();
                                message.what = 1;
                                message.obj = imageModel.getId();
                                carModelHandler.sendMessage(message);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            // The entry is removed in finally, so a failed download is not retried
                            // in a loop; the row keeps its placeholder until getView queues it
                            // again.
                            imageDownList.remove(0);
                        }
                    } else {
                        try {
                            // The re-check and the wait share the monitor that getView locks
                            // before calling notify. Without the re-check, an item queued between
                            // the size test and the wait would sit unprocessed until the next
                            // notify.
                            synchronized (this) {
                                if (imageDownList.isEmpty()) {// 在锁内再查一次,不错过UI线程的notify
                                    this.wait();
                                }
                            }
                        } catch (InterruptedException e) {
                            // An interrupt from onBackPressed or onDestroy ends the thread here.
                            // An interrupt that comes during a download takes effect once the
                            // queue is empty and wait is reached.
                            e.printStackTrace();
                            break;
                        }
                    }
                }        
            }
        };
        carModelThread.start();
    }

    /**
     * 初始化列表数据
     */
    private void initListData() {
        // Builds only the first page, up to pageSize rows and never more than modelTotal. This
        // relies on getModels() holding at least that many entries.
        listData = new ArrayList<Map<String, CarModel>>();
        ProductApiService productApiService = ProductApiService.getInstance(this);
        carSerial = productApiService.getSerialList(serialId);
        if (carSerial != null) {
            List<CarModel> models = carSerial.getModels();
            for (int i=0;i<pageSize&&i<carSerial.getModelTotal();i++) {
                Map<String, CarModel> map = new HashMap<String, CarModel>();
                map.put(key,models.get(i));
                listData.add(map);
            }
        }
    }

    /**
     * 加载下一页数据
     */
    private void addNextPageListData() {
        List<CarModel> models = carSerial.getModels();
        // Page n covers indexes (n-1)*pageSize up to n*pageSize-1, capped at modelTotal. With
        // pageSize 10 and 15 models, page 2 adds indexes 10 to 14.
        for (int i=(pageNo - 1) * pageSize; i < pageNo * pageSize && i < carSerial.getModelTotal(); i++) {
            Map<String, CarModel> map = new HashMap<String, CarModel>();
            map.put(key,models.get(i));
            listData.add(map);
        }
        // Called from the scroll listener on the main thread, so the adapter is told about the
        // appended rows right away.
        adapter.notifyDataSetChanged();
    }

    /**
     * 初始化头部视图
     */
    private void initHeaderView() {
        titleTextView = (TextView)findViewById(R.id.car_model_title);
        titleTextView.setText(carSerial.getSerialGroupName());
        headerDescribeTextView = (TextView)findViewById(R.id.car_model_list_header_describe);
        // Built as HTML so that Html.fromHtml colours the photo count red inside the tip text.
        headerDescribeTextView.setText(Html.fromHtml("(点击<font color='red'>" + carSerial.getPhotoTotal() + "</font>张图片)"));
        headerNameTextView = (TextView)findViewById(R.id.car_model_list_header_name);
        headerNameTextView.setText(carSerial.getSerialGroupName());
        headerTypeTextView = (TextView)findViewById(R.id.car_model_list_header_type);
        headerTypeTextView.setText("[" + carSerial.getKind() + "]");
        headerPriceTextView = (TextView)headerView.findViewById(R.id.car_model_list_header_price);
        headerPriceTextView.setText(carSerial.getPriceRange());
        headerCountTextView = (TextView)headerView.findViewById(R.id.car_model_list_header_count);
        headerCountTextView.setText(Html.fromHtml("共有<font color='#92D7FE'>" + carSerial.getModelTotal() + "</font>个车型"));
        // 论坛按钮响应点击事件
        headerBbsButton = (Button)headerView.findViewById(R.id.car_model_list_header_bbs);
        try {
            // A zero bbs id hides the button. If this conversion throws, the catch below skips
            // attaching the click listener, and the button does nothing.
            if (Long.valueOf(carSerial.getBbsId()) == 0) {
                headerBbsButton.setVisibility(View.GONE);
            }
            headerBbsButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(CarModelActivity.this,BbsTopicListActivity.class);
                    try {
                        // Checked again at click time, so that even a button left visible never
                        // opens the forum list with a zero id.
                        if (Long.valueOf(carSerial.getBbsId()) != 0) {
                            intent.putExtra("id",carSerial.getBbsId());
                            startActivity(intent);
                        } else {
                            Toast.makeText(CarModelActivity.this, "未找到此车型对应论坛.",Toast.LENGTH_SHORT).show(); 
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 点击头部大图进入图片列表页
        headerImageView = (ImageView)findViewById(R.id.car_model_list_header_image);
        // Passes the series id with the "serialGroupId" type, so PictureListActivity lists the
        // photos of this series.
        headerImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(CarModelActivity.this, PictureListActivity.class);
                intent.putExtra("id", serialId);
                intent.putExtra("type", "serialGroupId");
                startActivity(intent);
            }
        });
    }

    /**
     * 返回按钮响应
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Wakes the image thread out of wait so it ends instead of outliving the page.
        carModelThread.interrupt();
    }

    /* (non-Javadoc)
     * @see android.app.Activity#onDestroy()
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Also covers teardown that does not go through the back button. A second interrupt after
        // onBackPressed changes nothing for a thread that has already ended.
        carModelThread.interrupt();
    }

    /**
     * 列表数据适配器
     */
    class CarModelAdapter extends SimpleAdapter {
        /**
         * These hold only the row most recently bound; they are overwritten on every getView call
         * and keep no per-row state.
         */
        private ImageView imageView = null;
        private TextView titleView = null;
        private TextView textView = null;
        private String textViewContent = null;
        private Map<String, CarModel> map = null;

        /**
         * 构造函数
         */
        public CarModelAdapter(Context context, List<? extends Map<String, ?>> data,
                int resource, String[] from, int[] to) {
            super(context, data, resource, from, to);
        }

        /* (non-Javadoc)
         * @see android.widget.SimpleAdapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        @SuppressWarnings("unchecked")
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled row when there is one and inflates a new row only when
            // convertView is null.
            View view = convertView;
            if (view == null) {
                view = LayoutInflater.from(getApplicationContext()).inflate(R.layout.car_model_list_item, null);
            }
            // Here position already leaves out the header, so getItem returns the matching
            // listData map.
            map = (Map<String, CarModel>)getItem(position);
            titleView = (TextView)view.findViewById(R.id.car_model_item_title);
            titleView.setText(map.get(key).getTitle());
            textViewContent = "车型:<font color='#474747'>"
                + map.get(key).getKind()
                + "</font> 官方报价:<font color='#D80605'>"
                + map.get(key).getPrice()
                + "</font>"
                + "<br/>排量:<font color='#474747'>"
                + map.get(key).getDisplacement()
                + "</font> 变速箱:<font color='#474747'>"
                + map.get(key).getGearBox()
                + "</font>"
                + "<br />马力:<font color='#474747'>"
                + map.get(key).getHorsePower()
                + "</font>";
            textView = (TextView)view.findViewById(R.id.car_model_item_content);
            textView.setText(Html.fromHtml(textViewContent));
            imageView = (ImageView)view.findViewById(R.id.car_model_item_image);
            // The model id is stored as the tag so that message 1 can find this ImageView later by
            // id; a recycled row takes the new model's id and drops the old one.
            imageView.setTag(map.get(key).getId());
            if (imageMap.containsKey(map.get(key).getId())) {
                imageView.setImageBitmap(BitmapFactory.decodeFile(imageMap.get(map.get(key).getId())));
            } else {
                imageView.setImageResource(R.drawable.app_thumb_default_80_60);
                // The placeholder is shown first, and the model is queued so that the image thread
                // can download its photo.
                imageDownList.add(map.get(key));
                // notify may only be called while holding the thread object's monitor, the same
                // one the image thread locks around wait.
                synchronized (carModelThread) {
                    carModelThread.notify();    
                }
            }
            return view;
        }
    }
}
