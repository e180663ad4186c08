/*
 * Plain data holder for one car series: counts of models and photos in a category, group name,
 * logo, level, forum id, price range and the series' CarModel entries, all set and read through
 * plain getters and setters with no checks.
 */
package cn.com.fentara.android.browser.model;

import java.util.List;

/**
 * 车系model，包含车系下车模型数，车模型信息等
 */
public class CarSerial {
	/**
	 * 车系下该分类的车模型数
	 */
	private int modelTotal;
	/**
	 * 车系下该分类的图片数
	 */
	private int photoTotal;
	/**
	 * 车系组名
	 */
	private String serialGroupName;
	/**
	 * 车系logo
	 */
	private String photo;
	/*
	 * 车系分类(级别)
	 */
	private String kind;
	/**
	 * 论坛id(bbsid)
	 */
	private String bbsId;
	
	/**
	 * Stored by reference: setModels keeps the given list as is and getModels returns that same
	 * list, so edits through either side are shared; it stays null until set.
	 */
	private List<CarModel> models;
	
	/**
	 * Price range is kept as free text, exactly as supplied; no format or ordering of bounds is
	 * checked here.
	 */
	private String priceRange;
	
	
	public String getPriceRange() {
		return priceRange;
	}

	public void setPriceRange(String priceRange) {
		this.priceRange = priceRange;
	}

	public String getBbsId() {
		return bbsId;
	}

	public void setBbsId(String bbsId) {
		this.bbsId = bbsId;
	}
	public int getModelTotal() {
		return modelTotal;
	}
	public void setModelTotal(int modelTotal) {
		this.modelTotal = modelTotal;
	}
	public int getPhotoTotal() {
		return photoTotal;
	}
	public void setPhotoTotal(int photoTotal) {
		this.photoTotal = photoTotal;
	}
	public String getSerialGroupName() {
		return serialGroupName;
	}
	public void setSerialGroupName(String serialGroupName) {
		this.serialGroupName = serialGroupName;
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
	public List<CarModel> getModels() {
		return models;
	}
	public void setModels(List<CarModel> models) {
		this.models = models;
	}
}
