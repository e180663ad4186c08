/*
 * Draws the favorite forums as a grid of tiles, four columns wide with room for twenty-four, and
 * handles taps on them. Tile 0 is always an "add forum" tile, and the rest come from the
 * bbs_favorite_data table. The call order matters: init counts the rows, then onMeasure sizes the
 * tiles from the display width, then the first draw runs prepare. prepare needs the tile size,
 * loads the records, places every tile and starts a thread that downloads the logos. Adding or
 * deleting a favorite writes to the database and then resets the hosting activity's content view
 * instead of updating this list in place.
 */
package cn.com.fentara.android.browser.module.bbs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import cn.com.fentara.android.browser.R;
import cn.com.fentara.android.browser.model.BbsFavorite;
import cn.com.fentara.android.browser.model.BbsFavoriteLogo;
import cn.com.fentara.android.common.config.Env;
import cn.com.fentara.android.common.utils.BitmapUtils;
import cn.com.fentara.android.common.utils.HttpUtils;

import java.util.ArrayList;
import java.util.List;

public class BbsMainFavoriteView extends View {

	/**
	 * The grid is four columns by six rows, so GRID_COUNT is 24. That caps the coordinate slots,
	 * the tiles drawn and the logos downloaded.
	 */
	private static final int GRID_COLUMNS = 4;
	private static final int GRID_MAX_ROWS = 6;
	private static final int GRID_COUNT = GRID_COLUMNS * GRID_MAX_ROWS;
	// 行之间间隔
	private static final int GRID_SPACE = 8;
	// logo背景预留边
	private static final int LOGO_BACKGROUND_PADDING = 3;
	/**
	 * Outer margin in pixels on the left and top. onMeasure counts it twice in the total height.
	 */
	private static final int GRID_MARGIN = 15;

	/**
	 * The close icon is shifted up and left by a quarter of its own size so it overlaps the tile
	 * corner; a 40px icon sits 10px outside it.
	 */
	private static final float CLOSE_OUT_LOGO = 0.25F;// del logo 在 logo背景
														// 的缩略图百分比
	private int gridShowRows = -1;// 显示总的行数

	/**
	 * Tile size in pixels. It stays 0 until onMeasure runs, and prepare scales every bitmap from
	 * it.
	 */
	private int bitmapWidth = 0;
	private int bitmapHeight = 0;

	// 记录x,y坐标
	private int x[] = new int[GRID_COUNT];
	/**
	 * Top-left corner of each grid slot, indexed row * GRID_COLUMNS + column and filled in by
	 * prepare.
	 */
	private int y[] = new int[GRID_COUNT];

	/**
	 * Set by the caller before the first draw. When actionAdd is true, prepare inserts this forum
	 * once its lists are built.
	 */
	public boolean actionAdd = false;
	public long forumId = -1;
	public String forumName = null;
	public String forumLogoUrl = null;
	private BbsFavoriteLogo favoriteLogo = null;

	/** 整个背景logo 位图列表 */
	public List<BbsFavoriteLogo> favoriteLogos = null;

	/** 绘图 工具 类 */
	private Paint paint = null;

	/**
	 * Lets draw run prepare only once; nothing shown here resets it.
	 */
	private boolean isPrepared = false;

	/** 编辑 配置 */
	public boolean isEdit = false;

	/** 临时值，在方法中赋值后直接使用 */
	private BbsFavoriteLogo tempFavoriteLogo = null;

	/** 默认编辑图片 */
	private Bitmap closeBitmap = BitmapFactory.decodeResource(getResources(),
			R.drawable.app_close);
	/** 默认论坛图片 */
	private Bitmap defaultBitmap = null;
	/** 背景图片 */
	private Bitmap backgroundBitmap = BitmapFactory.decodeResource(
			getResources(), R.drawable.bbs_main_favorite_bg);
	// 用户 触摸 的坐标
	private float downX = 0;
	/**
	 * Finger positions are recorded only on ACTION_DOWN and ACTION_UP.
	 */
	private float downY = 0;
	private float upX = 0;
	private float upY = 0;
	// 触摸 的元素 背景图对象
	private int startIndex = -1;
	/**
	 * A tap counts only when the tile under the finger on down (startIndex) equals the tile on up
	 * (endIndex).
	 */
	private int endIndex = -1;

	/** 数据库操作对象 */
	private SQLiteDatabase bbsMainFavoriteDb = null;

	/** 查询记录 */
	private Cursor bbsMainFavoriteCursor = null;

	/** 论坛名称 显示文字大小 */
	public static float forumTextSize = 14f;

	public static final int REQUEST_CODE = 100;
	public static final int RESULT_CODE = 200;

	public BbsMainFavoriteView(Context context) {
		super(context);
		init();
	}

	public BbsMainFavoriteView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public BbsMainFavoriteView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		init();
	}

	/**
	 * 构造函数里的初始化
	 */
	public void init() {
		// Making the view clickable lets super.onTouchEvent accept ACTION_DOWN, so the later MOVE
		// and UP events of the gesture reach this view.
		setClickable(true);
		paint = new Paint();
		// Starts from the static size (14 at first). onMeasure later overwrites both the paint and
		// the static value.
		paint.setTextSize(forumTextSize);
		paint.setAntiAlias(true);// 取消锯齿

		// 在此再重新获取分组
		resetGridShowRows();
	}

	/**
	 * 准备工作
	 */
	public void prepare() {

		// Tile images are scaled 6px smaller than the tile, which leaves the 3px
		// LOGO_BACKGROUND_PADDING border on every side.
		defaultBitmap = BitmapUtils.getScaleBitmap(getContext(),
				R.drawable.bbs_main_favorite_default, bitmapWidth - 6,
				bitmapHeight - 6);

		backgroundBitmap = BitmapUtils.getScaleBitmap(getContext(),
				R.drawable.bbs_main_favorite_bg, bitmapWidth, bitmapHeight);

		// The list is rebuilt from scratch. The add tile is inserted first so it always keeps
		// index 0.
		favoriteLogos = new ArrayList<BbsFavoriteLogo>();
		favoriteLogo = new BbsFavoriteLogo();
		favoriteLogo.setTitle("点击添加论坛");

		favoriteLogo.setLogo(BitmapUtils.getScaleBitmap(getContext(),
				R.drawable.bbs_main_favorite_add, bitmapWidth - 6,
				bitmapHeight - 6));
		favoriteLogos.add(favoriteLogo);

		List<BbsFavorite> bbsFavorites = new ArrayList<BbsFavorite>();
		// 从数据库中获取维度数据
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {
			// Rows are ordered by forum_order, then newest id first. New inserts use forum_order
			// 0, so they sort among the earliest.
			bbsMainFavoriteCursor = bbsMainFavoriteDb.rawQuery(
					"select * from bbs_favorite_data "
							+ "order by forum_order asc,id desc", null);
			if (bbsMainFavoriteCursor.getCount() > 0) {

				bbsMainFavoriteCursor.moveToFirst();
				do {
					BbsFavorite bbsFavorite = new BbsFavorite();
					bbsFavorite.parse(bbsMainFavoriteCursor);
					bbsFavorites.add(bbsFavorite);
				} while (bbsMainFavoriteCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();

		} finally {
			// 不管是否有错误,都要关闭cursor
			if (bbsMainFavoriteCursor != null) {
				bbsMainFavoriteCursor.close();
			}
		}

		// Each record becomes a tile with id, title and URL only. Its bitmap stays null until
		// DownLogoRunnable fills it, and draw shows defaultBitmap until then.
		for (int i = 0; i < bbsFavorites.size(); i++) {
			favoriteLogo = new BbsFavoriteLogo();
			favoriteLogo.setId(bbsFavorites.get(i).getForumId());
			favoriteLogo.setTitle(bbsFavorites.get(i).getForumName());
			favoriteLogo.setLogoUrl(bbsFavorites.get(i).getForumLogo());
			favoriteLogos.add(favoriteLogo);
		}

		// 计算 x, y 坐标位置
		int _top = GRID_MARGIN;
		// Column j sits at margin + j*(bitmapWidth+8). Each row moves down by bitmapHeight + 8 +
		// 2.5*textSize, the last part truncated to int by +=. With 100px tiles and text size 16,
		// row 1 starts at 15+100+8+40 = 163.
		for (int i = 0; i < GRID_MAX_ROWS; i++) {
			int _left = GRID_MARGIN;
			int top = _top + bitmapHeight * i;
			for (int j = 0; j < GRID_COLUMNS; j++) {
				x[i * GRID_COLUMNS + j] = _left + bitmapWidth * j;
				y[i * GRID_COLUMNS + j] = top;
				_left += GRID_SPACE;
			}
			_top += GRID_SPACE;
			_top += paint.getTextSize() * 2.5;
		}

		// The add runs after the list is built. It ends in resetView, which replaces the content
		// view.
		if (actionAdd) {
			addNewFavorite(forumId, forumName, forumLogoUrl);
		}
		// 开启 下载 图片的 线程
		new Thread(new DownLogoRunnable()).start();
		// 所有 图标 的位置
		setFavoriteLocation();

		isPrepared = true;
	}

	@Override
	public void draw(Canvas canvas) {

		// prepare is deferred to the first draw because it needs the tile size that onMeasure
		// sets.
		if (!isPrepared) {
			prepare();
		}

		int logoSize = favoriteLogos.size();
		// Each tile gets a background, then its logo or the default, then its title. In edit mode
		// every tile except the add tile also gets a close icon.
		for (int i = 0; i < logoSize && i < GRID_COUNT; i++) {

			tempFavoriteLogo = favoriteLogos.get(i);

			// 画logo 背景
			canvas.drawBitmap(backgroundBitmap, tempFavoriteLogo.getLeft(),
					tempFavoriteLogo.getTop(), paint);

			// 画Logo
			if (tempFavoriteLogo.getLogo() != null) {
				canvas.drawBitmap(tempFavoriteLogo.getLogo(),
						tempFavoriteLogo.getLeft() + LOGO_BACKGROUND_PADDING,
						tempFavoriteLogo.getTop() + LOGO_BACKGROUND_PADDING,
						paint);
			} else {
				// 默认图标
				canvas.drawBitmap(defaultBitmap,
						tempFavoriteLogo.getLeft() + LOGO_BACKGROUND_PADDING,
						tempFavoriteLogo.getTop() + LOGO_BACKGROUND_PADDING,
						paint);
			}
			// 画Title
			drawFavoriteTitle(canvas, tempFavoriteLogo);

			if (i != 0 && isEdit) {
				canvas.drawBitmap(closeBitmap, tempFavoriteLogo.getDelLeft(),
						tempFavoriteLogo.getDelTop(), paint);
			}
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Coordinates are stored before the branch below reads them.
		setTouchXY(event);
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			// 获取触摸时 位图 的坐标
			startIndex = getDownPosition(downX, downY);
			// A press outside every tile gets the default handling only.
			if (startIndex < 0)
				return super.onTouchEvent(event);

			// 更新对象的信息
			tempFavoriteLogo = favoriteLogos.get(startIndex);

			// 编辑 状态 , 删除 区域判断
			if (isEdit && startIndex != 0) {
				// The strict hit test uses the close icon's bounds. Deletion happens on the press
				// itself, not on release.
				if (downX > tempFavoriteLogo.getDelLeft()
						&& downX < tempFavoriteLogo.getDelLeft()
								+ closeBitmap.getWidth()
						&& downY > tempFavoriteLogo.getDelTop()
						&& downY < tempFavoriteLogo.getDelTop()
								+ closeBitmap.getHeight()) {
					delFavoriteByIndex(startIndex);
				}
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE) {

		} else if (event.getAction() == MotionEvent.ACTION_UP) {

			// 获取 松开 手指时 位图 坐标
			endIndex = getDownPosition(upX, upY);
			if (endIndex < 0)
				return super.onTouchEvent(event);

			// 更新对象的信息
			tempFavoriteLogo = favoriteLogos.get(endIndex);

			// 未 编辑 状态 & 在同一
			if (!isEdit && startIndex == endIndex && startIndex == 0) {
				// The options activity opens only outside edit mode, when both press and release
				// land on the add tile.
				Intent intent = new Intent(this.getContext(),
						BbsMainFavoriteOptionsActivity.class);
				((Activity) getContext()).startActivity(intent);
			}
			if (!isEdit && startIndex == endIndex && startIndex != 0) {
				Intent intent = new Intent(this.getContext(),
						BbsTopicListActivity.class);
				// The forum id is passed as a string extra named "id".
				intent.putExtra("id", Long.toString(tempFavoriteLogo.getId()));
				((Activity) getContext()).startActivity(intent);
			}

		}
		// Each handled event redraws so edit-mode changes show at once.
		invalidate();
		return super.onTouchEvent(event);
	}

	/**
	 * 获取指定坐标下 是否存在 图标 ，返回 -1 为不存在
	 */
	private int getDownPosition(float x, float y) {
		// A linear scan in list order where the first tile whose inclusive bounds contain the
		// point wins. It reuses the favoriteLogo field as scratch.
		int result = -1;
		for (int i = 0; i < favoriteLogos.size(); i++) {
			favoriteLogo = favoriteLogos.get(i);
			if (x >= favoriteLogo.getLeft()
					&& x <= favoriteLogo.getLeft() + bitmapWidth
					&& y >= favoriteLogo.getTop()
					&& y <= favoriteLogo.getTop() + bitmapHeight) {
				result = i;
				break;
			}
		}
		return result;
	}

	/**
	 * 更新 触摸时 的 坐标
	 */
	public void setTouchXY(MotionEvent event) {
		// Other actions, including ACTION_MOVE, leave the stored points unchanged.
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			downX = event.getX();
			downY = event.getY();
		} else if (event.getAction() == MotionEvent.ACTION_UP) {
			upX = event.getX();
			upY = event.getY();
		}
	}

	/**
	 * 插入新的收藏
	 */
	public void addNewFavorite(long forumId, String forumName,
			String forumLogoUrl) {

		// 从数据库中获取维度数据
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {

			// A forum id that already exists only shows a toast. Otherwise the row is inserted,
			// and String.valueOf turns a null name or URL into the text "null".
			bbsMainFavoriteCursor = bbsMainFavoriteDb.rawQuery(
					"select * from bbs_favorite_data where forum_id=?",
					new String[] { String.valueOf(forumId) });
			if (bbsMainFavoriteCursor.getCount() > 0) {
				Toast.makeText(this.getContext(), "此收藏已经存在!", Toast.LENGTH_SHORT)
						.show();
			} else {
				bbsMainFavoriteDb
						.execSQL("insert into bbs_favorite_data"
								+ "(forum_id,forum_name,forum_logo,forum_order) "
								+ "values(?,?,?,0)",
								new Object[] { forumId,
										String.valueOf(forumName),
										String.valueOf(forumLogoUrl) });
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 不管是否有错误,都要关闭cursor
			if (bbsMainFavoriteCursor != null) {
				bbsMainFavoriteCursor.close();
			}
		}

		// resetView runs whether or not a row was inserted, and it leaves edit mode off.
		actionAdd = false;
		resetView(false);
	}

	/**
	 * 根据指定索引删除数据库数据
	 */
	public void delFavoriteByIndex(int index) {
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {

			// Deletes by the tile's forum id, then resets the view with edit mode kept on.
			bbsMainFavoriteDb.delete("bbs_favorite_data", "forum_id="
					+ favoriteLogos.get(index).getId(), null);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// 更新View
		resetView(true);
	}

	/** 设置 List 里面的所有 Logo 位置 */
	public void setFavoriteLocation() {

		// Only the first 24 tiles get positions. The title is centred as x + (bitmapWidth -
		// textWidth)/2; a 100px tile with 60px of text starts it at x+20. Its baseline sits 1.2
		// text heights below the tile.
		for (int i = 0; i < favoriteLogos.size() && i < x.length; i++) {
			favoriteLogos.get(i).setLeft(x[i]);
			favoriteLogos.get(i).setTop(y[i]);
			favoriteLogos.get(i).setDownLeft(x[i]);
			favoriteLogos.get(i).setDownTop(y[i]);

			favoriteLogos.get(i).setDestLeft(x[i]);
			favoriteLogos.get(i).setDestTop(y[i]);

			favoriteLogos.get(i).setTitleLeft(
					x[i]
							+ (bitmapWidth - paint.measureText(favoriteLogos
									.get(i).getTitle())) / 2);
			favoriteLogos.get(i).setTitleTop(
					y[i] + bitmapHeight + paint.getTextSize() * 1.2f);

			favoriteLogos.get(i).setDelLeft(
					x[i] - closeBitmap.getWidth() * CLOSE_OUT_LOGO);
			favoriteLogos.get(i).setDelTop(
					y[i] - closeBitmap.getHeight() * CLOSE_OUT_LOGO);
		}
	}

	/** 绘制 标题 */
	public void drawFavoriteTitle(Canvas canvas, BbsFavoriteLogo bfl) {

		String sbFirst = null;
		String sbSecond = null;

		// A title wider than the tile is cut one character at a time from the end until the first
		// part fits, and the rest goes on a second line one text height lower. Both lines are
		// centred on the fly, while titles that fit use the titleLeft computed in
		// setFavoriteLocation.
		float titleWidth = paint.measureText(bfl.getTitle());

		// 截取一行
		int titleLength = bfl.getTitle().length();
		if (titleWidth > bitmapWidth) {
			while (titleWidth > bitmapWidth) {
				sbFirst = bfl.getTitle().substring(0, titleLength - 1);
				sbSecond = bfl.getTitle().substring(titleLength - 1);
				titleWidth = paint.measureText(sbFirst);
				titleLength--;
			}

			canvas.drawText(sbFirst, bfl.getLeft()
					+ (bitmapWidth - paint.measureText(sbFirst)) / 2,
					bfl.getTitleTop(), paint);
			canvas.drawText(sbSecond, bfl.getLeft()
					+ (bitmapWidth - paint.measureText(sbSecond)) / 2, bfl
					.getTitleTop() + paint.getTextSize(), paint);

			return;
		}

		canvas.drawText(bfl.getTitle(), bfl.getTitleLeft(), bfl.getTitleTop(),
				paint);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// The measure specs are ignored and the width is the full display width. A 480px display
		// gives (480 - 30 - 24) / 4 = 106px tiles. bitmapHeight keeps the background's aspect
		// ratio using integer arithmetic.
		int width = ((Activity) getContext()).getWindowManager()
				.getDefaultDisplay().getWidth();

		// 高度按背景图宽高比计算
		bitmapWidth = (width - 2 * GRID_MARGIN - (GRID_COLUMNS - 1)
				* GRID_SPACE)
				/ GRID_COLUMNS;
		bitmapHeight = (int) (bitmapWidth * backgroundBitmap.getHeight() / backgroundBitmap
				.getWidth());

		// 总高度
		int height = (int) (2 * GRID_MARGIN + (gridShowRows - 1) * GRID_SPACE + gridShowRows
				* (bitmapHeight + paint.getTextSize() * 2.5f));

		// 自动缩放文字
		forumTextSize = bitmapWidth / 6;
		// The text size becomes bitmapWidth/6 in integer division, so 106 gives 17. The height
		// above was computed with the size from before this update.
		paint.setTextSize(forumTextSize);

		setMeasuredDimension(width, height);
	}

	/**
	 * 重新获取 显示分组
	 */
	public void resetGridShowRows() {
		// 从数据库中获取维度数据
		bbsMainFavoriteDb = Env.dbHelper.getWritableDatabase();
		try {
			bbsMainFavoriteCursor = bbsMainFavoriteDb.rawQuery(
					"select * from bbs_favorite_data order by forum_order asc",
					null);
			// The +1 makes room for the add tile, and the count rounds up to whole rows: 7
			// favorites give 8 tiles and 2 rows, while 8 favorites give 9 tiles and 3 rows.
			int gridShowCount = bbsMainFavoriteCursor.getCount() + 1;
			if (gridShowCount % GRID_COLUMNS == 0) {
				gridShowRows = gridShowCount / GRID_COLUMNS;
			} else {
				gridShowRows = gridShowCount / GRID_COLUMNS + 1;
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// 不管是否有错误,都要关闭cursor
			if (bbsMainFavoriteCursor != null) {
				bbsMainFavoriteCursor.close();
			}
		}
	}

	/**
	 * 刷新
	 */
	protected void resetView(boolean isEdit) {
		((Activity) getContext())
				.setContentView(R.layout.bbs_main_favorite_activity);
		((BbsMainFavoriteActivity) getContext()).resetEditButton(isEdit);
	}

	/**
	 * Captures favoriteLogos when it is constructed. It downloads, through the cache, each shown
	 * tile that has no bitmap and a non-empty URL, so the add tile is skipped. A failure only
	 * skips that tile.
	 */
	class DownLogoRunnable implements Runnable {
		// 创建时的列表，prepare再次调用替换favoriteLogos时不受影响
		private List<BbsFavoriteLogo> logos = favoriteLogos;

		@Override
		public void run() {
			int logoSize = logos.size();
			for (int i = 0; i < logoSize && i < GRID_COUNT; i++) {
				BbsFavoriteLogo bbsFavoriteLogo = logos.get(i);
				if (bbsFavoriteLogo.getLogo() == null
						&& bbsFavoriteLogo.getLogoUrl() != null
						&& !"".equals(bbsFavoriteLogo.getLogoUrl())) {
					try {
						Bitmap bbsFavoriteBitmap = BitmapFactory
								.decodeFile(HttpUtils.downloadWithCache(
										bbsFavoriteLogo.getLogoUrl(),
										2, 14 * 86400, false)
										.getPath());
						bbsFavoriteBitmap = BitmapUtils.getScaleBitmap(
								bbsFavoriteBitmap, bitmapWidth - 6,
								bitmapHeight - 6);
						bbsFavoriteLogo.setLogo(bbsFavoriteBitmap);
						// postInvalidate is used because this runs on a worker thread.
						postInvalidate();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	public void moveToPre(int startIndex, int endIndex) {

	}
}
