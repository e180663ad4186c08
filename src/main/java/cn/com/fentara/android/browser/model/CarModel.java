/*
 * Holds one car model with its specs kept as display strings: price, displacement, gearbox,
 * horsepower, class and size. equals and hashCode depend only on id, so two objects with the same
 * id count as one model in lists and hash collections. torquemoment has a setter but no getter in
 * this class.
 */
package cn.com.fentara.android.browser.model;

/**
 * 车型model，车系下的车型或筛选/搜索结果中的车型
 */
public class CarModel {
	/**
	 * 车型id
	 */
	private int id;
	/**
	 * 车型名称
	 */
	private String title;
	/**
	 * 扭矩
	 */
	private String torquemoment;
	/**
	 * 官方报价
	 */
	private String price;
	/**
	 * 排量
	 */
	private String displacement;
	/**
	 * 变速箱
	 */
	private String gearBox;
	/**
	 * 马力
	 */
	private String horsePower;
	/**
	 * 车型图片
	 */
	private String photo;
	/**
	 * 车型分类(级别)
	 */
	private String kind;
	/**
	 * 尺寸
	 */
	private String size;

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public void setTorquemoment(String torquemoment) {
		this.torquemoment = torquemoment;
	}
	public String getPrice() {
		return price;
	}
	public void setPrice(String price) {
		this.price = price;
	}
	public String getDisplacement() {
		return displacement;
	}
	public void setDisplacement(String displacement) {
		this.displacement = displacement;
	}
	public String getGearBox() {
		return gearBox;
	}
	public void setGearBox(String gearBox) {
		this.gearBox = gearBox;
	}
	public String getHorsePower() {
		return horsePower;
	}
	public void setHorsePower(String horsePower) {
		this.horsePower = horsePower;
	}
	public String getPhoto() {
		return photo;
	}
	public void setPhoto(String photo) {
		this.photo = photo;
	}
	public String getKind() {
		return kind;
	}
	public void setKind(String kind) {
		this.kind = kind;
	}
	public String getSize() {
		return size;
	}
	public void setSize(String size) {
		this.size = size;
	}

	/**
	 * 同一id即同一车型(筛选结果翻页时用来去重)
	 */
	@Override
	public boolean equals(Object o) {
		// instanceof is false for null, so equals(null) is false. Every other field is ignored;
		// for example, two objects with id 12 and different prices are equal.
		return o instanceof CarModel && ((CarModel) o).id == id;
	}

	@Override
	public int hashCode() {
		// Returns the id itself, which keeps hashing consistent with equals; equal ids always land
		// in the same bucket.
		return id;
	}
}
