/*
 * Holds the state of one cell in the saved-forum grid: board id, title, logo bitmap and its source
 * URL, plus pixel positions. The positions cover the cell, where a touch went down, where a move
 * is heading, the title text and the delete icon. The cell, touch-down and move-target positions
 * are whole pixels; the title and delete icon positions are floats. The touch-down and move-target
 * values have setters only in this class.
 */
package cn.com.fentara.android.browser.model;

import android.graphics.Bitmap;

/**
 * 收藏版块九宫格中的一格：版块信息和绘制位置
 */
public class BbsFavoriteLogo {
	/**
	 * 版块ID
	 */
	private long id;
	private String title;
	/**
	 * The decoded image, which may be absent while logoUrl is set; the two are set separately.
	 */
	private Bitmap logo;
	private String logoUrl;
	/**
	 * 格子坐标
	 */
	private int left;
	/**
	 * Pairs with left as the cell's top-left corner.
	 */
	private int top;
	/**
	 * 按下时的坐标
	 */
	private int downLeft;
	/**
	 * Pairs with downLeft; it is set on touch-down.
	 */
	private int downTop;
	/**
	 * 移动的目标坐标
	 */
	private int destLeft;
	/**
	 * Pairs with destLeft.
	 */
	private int destTop;
	/**
	 * 标题坐标
	 */
	private float titleLeft;
	/**
	 * Pairs with titleLeft.
	 */
	private float titleTop;
	/**
	 * 删除图标坐标
	 */
	private float delLeft;
	/**
	 * Pairs with delLeft.
	 */
	private float delTop;

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Bitmap getLogo() {
		return logo;
	}

	public void setLogo(Bitmap logo) {
		this.logo = logo;
	}

	public String getLogoUrl() {
		return logoUrl;
	}

	public void setLogoUrl(String logoUrl) {
		this.logoUrl = logoUrl;
	}

	public int getLeft() {
		return left;
	}

	public void setLeft(int left) {
		this.left = left;
	}

	public int getTop() {
		return top;
	}

	public void setTop(int top) {
		this.top = top;
	}

	public void setDownLeft(int downLeft) {
		this.downLeft = downLeft;
	}

	public void setDownTop(int downTop) {
		this.downTop = downTop;
	}

	public void setDestLeft(int destLeft) {
		this.destLeft = destLeft;
	}

	public void setDestTop(int destTop) {
		this.destTop = destTop;
	}

	public float getTitleLeft() {
		return titleLeft;
	}

	public void setTitleLeft(float titleLeft) {
		this.titleLeft = titleLeft;
	}

	public float getTitleTop() {
		return titleTop;
	}

	public void setTitleTop(float titleTop) {
		this.titleTop = titleTop;
	}

	public float getDelLeft() {
		return delLeft;
	}

	public void setDelLeft(float delLeft) {
		this.delLeft = delLeft;
	}

	public float getDelTop() {
		return delTop;
	}

	public void setDelTop(float delTop) {
		this.delTop = delTop;
	}
}
