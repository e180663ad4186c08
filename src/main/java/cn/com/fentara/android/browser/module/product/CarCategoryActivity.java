/*
 * Brand list screen with a filter button and keyword search. onCreate wires the buttons, then a
 * worker thread reads the brand list from ProductApiService and hands it to brandHandler.
 * brandHandler swaps the list into brands and refreshes BrandAdapter on the main thread. Tapping a
 * brand opens AutoSerialActivity with its id and name. Logos load through AsyncImageLoader2 and
 * are matched to rows by tag.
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
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.CarBrand;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.browser.utils.AsyncImageLoader2;

import java.util.ArrayList;
import java.util.List;

/**
 * 汽车品牌列表(汽车站的产品tab)：点击品牌进入品牌车系页；选车按条件筛选，搜索按关键字查车型
 */
public class CarCategoryActivity extends BaseActivity {

	private ListView brandListView;
	private EditText keywordField;
	private LayoutInflater mInflater;
	private AsyncImageLoader2 asyncImageLoader2;
	/**
	 * Only replaced on the main thread, in brandHandler, so the adapter never sees a half-built
	 * list.
	 */
	private List<CarBrand> brands = new ArrayList<CarBrand>();
	private BrandAdapter adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.car_category_activity);
		mInflater = getLayoutInflater();
		asyncImageLoader2 = new AsyncImageLoader2();
		adapter = new BrandAdapter();
		brandListView = (ListView) findViewById(R.id.car_category_list);
		brandListView.setAdapter(adapter);
		brandListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				CarBrand brand = brands.get(position);
				Intent intent = new Intent(CarCategoryActivity.this, AutoSerialActivity.class);
				// The id is sent as a String, e.g. brand 25 becomes "25".
				intent.putExtra("id", Integer.toString(brand.getId()));
				intent.putExtra("brandName", brand.getName());
				startActivity(intent);
			}
		});
		// 按条件选车
		findViewById(R.id.car_choose_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// productSelectMap is static and keeps its contents between screens, so it is
				// cleared to start each filter session empty.
				if (ProductSelectMachineActivity.productSelectMap != null) {
					ProductSelectMachineActivity.productSelectMap.clear();
				}
				startActivity(new Intent(CarCategoryActivity.this, ProductSelectMachineActivity.class));
			}
		});
		// 按关键字搜索车型
		keywordField = (EditText) findViewById(R.id.car_search_keyword);
		findViewById(R.id.car_search_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String keyword = keywordField.getText().toString().trim();
				// Input is trimmed first, so a keyword of only spaces is rejected as well.
				if (keyword.equals("")) {
					Toast.makeText(CarCategoryActivity.this, "请输入车型名称", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(CarCategoryActivity.this, CarResultActivity.class);
					intent.putExtra("keyword", keyword);
					startActivity(intent);
				}
			}
		});
		ProductApiService.getInstance(this); // 之后读取品牌列表时在后台更新本地保存的品牌列表
		new Thread() {
			@Override
			public void run() {
				// Runs off the main thread; whatever getBrandList returns, null included, is
				// posted to brandHandler.
				List<CarBrand> list = ProductApiService.getInstance(CarCategoryActivity.this).getBrandList();
				brandHandler.sendMessage(brandHandler.obtainMessage(0, list));
			}
		}.start();
	}

	/**
	 * 品牌列表加载完成后填充列表
	 */
	private final Handler brandHandler = new Handler() {
		// As a field it is built in the constructor, on the main thread and before onCreate starts
		// the worker, so handleMessage runs on the main thread.
		@SuppressWarnings("unchecked")
		@Override
		public void handleMessage(Message msg) {
			List<CarBrand> list = (List<CarBrand>) msg.obj;
			// On no data the earlier list is kept and only a toast is shown.
			if (list == null || list.isEmpty()) {
				Toast.makeText(CarCategoryActivity.this, getString(R.string.hint_no_data), Toast.LENGTH_SHORT).show();
			} else {
				// Copies the list, so later changes to the returned list do not reach the adapter.
				brands = new ArrayList<CarBrand>(list);
				adapter.notifyDataSetChanged();
			}
		}
	};

	/**
	 * 品牌Adapter：logo和名称
	 */
	private class BrandAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return brands.size();
		}

		@Override
		public Object getItem(int position) {
			return brands.get(position);
		}

		@Override
		public long getItemId(int position) {
			return brands.get(position).getId();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null) {
				// Inflated only when no recycled row is offered.
				v = mInflater.inflate(R.layout.car_category_list_item, null);
			}
			CarBrand brand = brands.get(position);
			((TextView) v.findViewById(R.id.car_category_item_text)).setText(brand.getName());
			final ImageView imageView = (ImageView) v.findViewById(R.id.car_category_item_image);
			// The tag marks which logo this row wants. Clearing the image hides a logo left over
			// from a recycled row.
			imageView.setTag(brand.getLogo());
			imageView.setImageDrawable(null);
			Drawable cacheImage = asyncImageLoader2.loadDrawable(position, brand.getLogo(),
					new AsyncImageLoader2.ImageCallback() {
						@Override
						public void imageLoaded(int position, Drawable imageDrawable, String imageUrl) {
							// findViewWithTag also checks the view itself. If the row has been
							// reused for another brand its tag differs, null comes back and the
							// late image is dropped.
							ImageView imageViewByTag = (ImageView) imageView.findViewWithTag(imageUrl);
							if (imageViewByTag != null) {
								imageViewByTag.setImageDrawable(imageDrawable);
							}
						}
					});
			if (cacheImage != null) {
				imageView.setImageDrawable(cacheImage);
			}
			return v;
		}
	}

	/**
	 * Back leaves through the application's exit with the parent activity, instead of only
	 * finishing this screen.
	 */
	@Override
	public void onBackPressed() {
		((FentaraBrowser) getApplication()).exit(getParent());
	}
}
