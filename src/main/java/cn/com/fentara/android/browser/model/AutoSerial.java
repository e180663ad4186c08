/*
 * Plain holder for one car series shown under a brand: id, model count, name and picture. count
 * has a setter but no getter in this class.
 */
package cn.com.fentara.android.browser.model;

/**
 * 品牌下的车系model(品牌车系页的一格)
 */
public class AutoSerial {
	/**
	 * 车系id
	 */
	private int id;
	/**
	 * 车系下的车型数
	 */
	private int count;
	/**
	 * 车系名称
	 */
	private String name;
	/**
	 * 车系图片
	 */
	private String photo;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public void setCount(int count) {
		this.count = count;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
}
