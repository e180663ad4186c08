package cn.com.fentara.android.browser.module.product;

import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import cn.com.fentara.android.browser.FentaraBrowser;
import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.module.BaseActivity;
import cn.com.fentara.android.common.utils.DisplayUtils;

/**
 * Shows two icon grids in a ViewFlipper: grid 0 for product categories and grid 1 for DIY parts.
 * The back button switches from grid 1 to grid 0.
 */
public class ProductCategoryActivity extends BaseActivity {

	/* data */
	private final int productIconResourceId[][] = {
			{R.drawable.product_category_logo_mobile, R.drawable.product_category_logo_dc, R.drawable.product_category_logo_dv,
					R.drawable.product_category_logo_mp4, R.drawable.product_category_logo_notebook, R.drawable.product_category_logo_pc, R.drawable.product_category_logo_tabletpc,
					R.drawable.product_category_logo_diy, R.drawable.product_category_logo_earphone, R.drawable.product_category_logo_lcdtv, R.drawable.product_category_logo_ebook, R.drawable.product_category_logo_gps },
			{R.drawable.product_category_logo_cpu, R.drawable.product_category_logo_memory, R.drawable.product_category_logo_harddisk,
					R.drawable.product_category_logo_mb, R.drawable.product_category_logo_vga, R.drawable.product_category_logo_lcd,
					R.drawable.product_category_logo_writer, R.drawable.product_category_logo_case, R.drawable.product_category_logo_keyboard } };
	/**
	 * This array runs in parallel with productIconResourceId and is indexed by the same
	 * [grid][position]. The lengths must match: 12 and 9. Element [0] is the label drawn on the
	 * icon, and [1] is the alias passed to ProductSortListViewActivity.
	 */
	private final String productCategoryNames[][][] = { { { "手机", "mobile" }, { "数码相机", "dc" }, { "摄像机", "dv" }, { "MP4", "mp4" }, { "笔记本", "notebook" }, { "台式机", "pc" }, { "平板电脑", "tabletpc" }, { "DIY", "diy" }, { "耳机", "earphone" }, { "液晶电视", "lcd_tv" }, { "电子书", "ebook" }, { "GPS", "car_gps" } },
			{ { "CPU", "cpu" }, { "内存", "memory" }, { "硬盘", "harddisk" }, { "主板", "mb" }, { "显卡", "vga" }, { "显示器", "lcd" }, { "光存储", "writer" }, { "机箱电源", "case" }, { "键鼠", "keyboard" } } };
	/**
	 * Caches one Icon per position, sized from the resource arrays. Slots stay null until getView
	 * fills them.
	 */
	private Icon icons[][] = { new Icon[productIconResourceId[0].length], new Icon[productIconResourceId[1].length] };
	private int gridSlideIndex = 0; // 当前显示的标题,0 -- 手机,1 -- DIY
	private EditText keywordField;
	private ImageButton backButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.product_category_activity);
		backButton = (ImageButton) findViewById(R.id.product_category_back_button);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				onBackPressed();
			}
		});
		GridView productCategoryGrid = (GridView) findViewById(R.id.product_category_grid_view);
		productCategoryGrid.setAdapter(new IconGridAdapter(0));
		GridView diyCategoryGrid = (GridView) findViewById(R.id.diy_category_grid_view);
		diyCategoryGrid.setAdapter(new IconGridAdapter(1));
		keywordField = (EditText) findViewById(R.id.product_search_keyword_field);
		ImageButton searchButton = (ImageButton) findViewById(R.id.product_search_button);
		searchButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				String keyword = keywordField.getText().toString();
				// Whitespace-only input is rejected, but the untrimmed keyword is what gets sent.
				if (!keyword.trim().equals("")) {
					// 打开搜索结果页面
					Intent intent = new Intent(ProductCategoryActivity.this, ProductSearchResultActivity.class);
					Bundle bundle = new Bundle();
					bundle.putString("keyword", keyword);
					intent.putExtras(bundle);
					startActivity(intent);
				} else {
					Toast.makeText(ProductCategoryActivity.this, "请输入产品名称", Toast.LENGTH_SHORT).show();
				}
			}
		});
	}

	/**
	 * 点击图标，进入相应产品频道
	 * @param gridIndex 图标所在
	 * @param position 图标在GridView中顺序
	 */
	private void clickIcon(int gridIndex, int position) {
		String name = productCategoryNames[gridIndex][position][0];
		String alias = productCategoryNames[gridIndex][position][1];
		// The DIY entry is recognised by its display name. Renaming "DIY" would make it open a
		// channel instead of flipping to grid 1.
		if (name.equals("DIY")) {
			// 切换到GridView 2
			ViewFlipper gridSlide = (ViewFlipper) findViewById(R.id.product_category_grid_flipper);
			gridSlide.setInAnimation(getApplicationContext(), R.anim.slide_left_in);
			gridSlide.setOutAnimation(getApplicationContext(), R.anim.slide_left_out);
			gridSlide.showNext();
			// The back button is visible only while grid 1 is shown. onBackPressed hides it again.
			backButton.setVisibility(View.VISIBLE);
			gridSlideIndex = 1;

		} else {
			// 打开相应产品频道
			Intent intent = new Intent(this, ProductSortListViewActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("name", name);
			bundle.putString("alias", alias);
			intent.putExtras(bundle);
			startActivity(intent);
		}

	}

	/** Icon view for the Product Category GridView */
	private class Icon extends ImageView {
		private int gridIndex;
		private int position;
		/** 分类名称的画笔 */
		private final Paint namePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

		public Icon(int gridIndex, int position) {
			super(ProductCategoryActivity.this);
			this.gridIndex = gridIndex;
			this.position = position;
			setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Square 80dip cell. The label below is drawn at 14dip.
			int iconSize = DisplayUtils.convertDIP2PX(ProductCategoryActivity.this, 80);
			setLayoutParams(new AbsListView.LayoutParams(iconSize, iconSize));
			setImageResource(productIconResourceId[gridIndex][position]);
			setAdjustViewBounds(true);
			namePaint.setColor(Color.WHITE);
			namePaint.setTextAlign(Paint.Align.CENTER);
			namePaint.setTextSize(DisplayUtils.convertDIP2PX(ProductCategoryActivity.this, 14));
			setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					clickIcon(Icon.this.gridIndex, Icon.this.position);
				}
			});
		}

		/** 图标上写出分类名称 */
		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// Centres the label vertically. ascent is negative, so with ascent -13, descent 3 and
			// height 80 the baseline is 40 - (-10)/2 = 45.
			canvas.drawText(productCategoryNames[gridIndex][position][0], getWidth() / 2,
					getHeight() / 2 - (namePaint.descent() + namePaint.ascent()) / 2, namePaint);
		}
	}

	/** Adapter for Product Category GridView */
	private class IconGridAdapter extends BaseAdapter {
		/* GridIndex */
		private int gridIndex;

		public IconGridAdapter(int gridIndex) {
			this.gridIndex = gridIndex;
		}

		/**
		 * How many items are in the data set represented by this Adapter.
		 *
		 * @return Count of items.
		 */
		public int getCount() {
			return productIconResourceId[gridIndex].length;
		}

		/**
		 * Get the data item associated with the specified position in the data set.
		 *
		 * @param position Position of the item whose data we want within the adapter's
		 * data set.
		 * @return The data at the specified position.
		 */
		public Object getItem(int position) {
			// Returns null for a position getView has not built yet.
			return icons[gridIndex][position];
		}

		/**
		 * Get the row id associated with the specified position in the list.
		 *
		 * @param position The position of the item within the adapter's data set whose
		 * row id we want.
		 * @return The id of the item at the specified position.
		 */
		public long getItemId(int position) {
			// Icon never assigns an id, so this is View.NO_ID for every built item. It throws
			// NullPointerException before getView has built the item.
			return icons[gridIndex][position].getId();
		}

		/**
		 * Get a View that displays the data at the specified position in the data set. You can either
		 * create a View manually or inflate it from an XML layout file. When the View is inflated, the
		 * parent View (GridView, ListView...) will apply layout parameters defined in the layout file.
		 *
		 * @param position The position of the item within the adapter's data set of the item whose view
		 * we want.
		 * @param gridIcon The old view to reuse, if possible. Note: You should check that this view
		 * is non-null and of an appropriate type before using. If it is not possible to convert this
		 * view to display the correct data, this method can create a new view.
		 * @param grid The parent that this view will eventually be attached to
		 * @return A View corresponding to the data at the specified position.
		 */
		public View getView(int position, View gridIcon, ViewGroup grid) {
			// gridIcon is ignored. Each position always gets its own cached Icon, so a view is
			// never rebound to a different position.
			if (icons[gridIndex][position] == null) {
				Icon icon = new Icon(gridIndex, position);
				icons[gridIndex][position] = icon;
				return icon;
			} else {
				return icons[gridIndex][position];
			}
		}

	}

	/** @see android.app.Activity#onBackPressed() */
	@Override
	public void onBackPressed() {

		// From the DIY grid, Back returns to grid 0. From grid 0, it asks the application to exit.
		if (gridSlideIndex == 1) {
			ViewFlipper gridSlide = (ViewFlipper) findViewById(R.id.product_category_grid_flipper);
			gridSlide.setInAnimation(getApplicationContext(), R.anim.slide_right_in);
			gridSlide.setOutAnimation(getApplicationContext(), R.anim.slide_right_out);
			gridSlide.showPrevious();
			backButton.setVisibility(View.INVISIBLE);
			gridSlideIndex = 0;
		} else {
			((FentaraBrowser) this.getApplication()).exit(this.getParent());
		}
	}

}
