/*
 * Holds one product list entry, with a getter and setter per field and no validation or other
 * logic; fields keep their defaults until set.
 */
package cn.com.fentara.android.browser.module.product;

import java.util.List;

public class ProductListBean {
	private int id;
	private int hotNew;
	private double price;
	/**
	 * setItems stores the given list reference, and getItems returns that same list, so changes to
	 * it are shared with the caller.
	 */
	private List<String> items;
	private String idxPic;
	private String shortName; 
	private String noPriceMsg;
	private String url;
	
	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public int getHotNew() {
		return hotNew;
	}
	public void setHotNew(int hotNew) {
		this.hotNew = hotNew;
	}
	public double getPrice() {
		return price;
	}
	public void setPrice(double price) {
		this.price = price;
	}
	public List<String> getItems() {
		return items;
	}
	public void setItems(List<String> items) {
		this.items = items;
	}
	public String getIdxPic() {
		return idxPic;
	}
	public void setIdxPic(String idxPic) {
		this.idxPic = idxPic;
	}
	public String getShortName() {
		return shortName;
	}
	public void setShortName(String shortName) {
		this.shortName = shortName;
	}
	public String getNoPriceMsg() {
		return noPriceMsg;
	}
	public void setNoPriceMsg(String noPriceMsg) {
		this.noPriceMsg = noPriceMsg;
	}
	public String getUrl() {
		return url;
	}
	public void setUrl(String url) {
		this.url = url;
	}
	
	
}
