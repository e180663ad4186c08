/*
 * One node of the forum tree. Each node has an id, a name and a logo, an index in the tree, an
 * optional list of hot boards and its child boards. children is null for a board with no children,
 * so code that walks the tree must check for null before iterating. hots has no such rule in this
 * class.
 */
package cn.com.fentara.android.browser.model;

import java.util.List;

/**
 * 论坛版块，频道树的一个节点
 */
public class Forum {
	/**
	 * 版块ID
	 */
	private long pid;
	/**
	 * 版块名称
	 */
	private String pname;
	/**
	 * 版块logo地址
	 */
	private String logo;
	/**
	 * 频道树中的下标(唯一)
	 */
	private long index;
	/**
	 * 热门版块
	 */
	private List<Forum> hots;
	/**
	 * 子版块，没有时为null
	 */
	private List<Forum> children;

	public long getPid() {
		return pid;
	}

	public void setPid(long pid) {
		this.pid = pid;
	}

	public String getPname() {
		return pname;
	}

	public void setPname(String pname) {
		this.pname = pname;
	}

	public String getLogo() {
		return logo;
	}

	public void setLogo(String logo) {
		this.logo = logo;
	}

	public long getIndex() {
		return index;
	}

	public void setIndex(long index) {
		this.index = index;
	}

	public List<Forum> getHots() {
		return hots;
	}

	public void setHots(List<Forum> hots) {
		this.hots = hots;
	}

	public List<Forum> getChildren() {
		return children;
	}

	public void setChildren(List<Forum> children) {
		this.children = children;
	}
}
