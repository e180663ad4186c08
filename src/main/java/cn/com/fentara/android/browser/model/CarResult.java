/*
 * Carries one page of car search results with its paging figures. Every field is set and read
 * through plain accessors, and nothing here checks that total, pageCount, pageNo and pageSize
 * agree.
 */
package cn.com.fentara.android.browser.model;

import java.util.List;

/**
 * 选车/搜索结果model，一页结果及分页信息
 */
public class CarResult {
	/**
	 * 结果总数
	 */
	private int total;
	/**
	 * 总页数
	 */
	private int pageCount;
	/**
	 * 当前页
	 */
	private int pageNo;
	/**
	 * 每页条数
	 */
	private int pageSize;

	/**
	 * The rows of the current page; null until setCarModels is called.
	 */
	private List<CarModel> carModels;

	public int getTotal() {
		return total;
	}
	public void setTotal(int total) {
		this.total = total;
	}
	public int getPageCount() {
		return pageCount;
	}
	public void setPageCount(int pageCount) {
		this.pageCount = pageCount;
	}
	public void setPageNo(int pageNo) {
		this.pageNo = pageNo;
	}
	public int getPageSize() {
		return pageSize;
	}
	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}
	public List<CarModel> getCarModels() {
		return carModels;
	}
	public void setCarModels(List<CarModel> carModels) {
		this.carModels = carModels;
	}
}
