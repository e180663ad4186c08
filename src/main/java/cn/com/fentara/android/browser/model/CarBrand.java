/*
 * Plain holder for one car brand in a list grouped by initial letter: id, name, logo URL and the
 * group letter in index. It has only getters and setters.
 */
package cn.com.fentara.android.browser.model;

/**
 * 汽车品牌model，品牌列表(按首字母分组)中的一项
 */
public class CarBrand {
	/**
	 * 品牌id
	 */
	private int id;
	/**
	 * 品牌名称
	 */
	private String name;
	/**
	 * 品牌logo地址
	 */
	private String logo;
	/**
	 * 品牌所在分组的首字母
	 */
	private String index;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getLogo() {
		return logo;
	}
	public void setLogo(String logo) {
		this.logo = logo;
	}
	public String getIndex() {
		return index;
	}
	public void setIndex(String index) {
		this.index = index;
	}
}
