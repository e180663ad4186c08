/*
 * Serializable holder of string fields describing one article, each with a plain getter and
 * setter. Only setTotal changes its input: it caps numeric values at 999 before storing them.
 */
package cn.com.fentara.android.browser.model;

import java.io.Serializable;

public class ArticleModel implements Serializable {

	private String id;//id
	private String title;// title
	private String url;//url
	private String orgUrl;// 原始连接
	private String total;// 评论数
	private String pageTotal;// pageSize
	private String url43g;//3g超链接
	private String topicUrl;//帖子链接
	
	public String getTitle() {
		return title;
	}
	
	public String getPageTotal() {
		return pageTotal;
	}

	public void setPageTotal(String pageTotal) {
		this.pageTotal = pageTotal;
	}
	public String getUrl43g() {
		return url43g;
	}

	public void setUrl43g(String url43g) {
		this.url43g = url43g;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getOrgUrl() {
		return orgUrl;
	}

	public void setOrgUrl(String orgUrl) {
		this.orgUrl = orgUrl;
	}

	public String getTotal() {
		return total;
	}

	/**
	 * A value that parses as an int above 999 is stored as "999", so "1500" becomes "999".
	 * Non-numeric or null input makes parseInt throw. The exception is printed and the original
	 * string is stored unchanged, and negative numbers also pass through as-is.
	 */
	public void setTotal(String total) {
		try{
			int num = Integer.parseInt(total);
			if(num>999){total = "999";}
		}catch(Exception e){
			e.printStackTrace();
		}
		this.total = total;
	}

	public String getTopicUrl() {
		return topicUrl;
	}

	public void setTopicUrl(String topicUrl) {
		this.topicUrl = topicUrl;
	}
	
}
