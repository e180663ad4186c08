/*
 * Plain holder for one filter criterion or option. Every field, the product count included, is
 * kept as a String, and criId can be set but not read back here.
 */
package cn.com.fentara.android.browser.module.product;

/**
 * 选机(选车)条件或条件下的选项：名称、取值、符合的产品数
 */
public class ProductSelectAttribute {
	/**
	 * 显示名称("不选"表示不限)
	 */
	private String name;
	/**
	 * 取值，拼查询json时使用
	 */
	private String value;
	/**
	 * 该选项下的产品数
	 */
	private String count;
	/**
	 * 选项id
	 */
	private String criId;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getCount() {
		return count;
	}
	public void setCount(String count) {
		this.count = count;
	}
	public void setCriId(String criId) {
		this.criId = criId;
	}
}
