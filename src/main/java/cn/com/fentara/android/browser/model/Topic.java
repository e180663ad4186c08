/*
 * Plain holder for one forum thread. It keeps the author's login, nickname and id, the creation
 * time in milliseconds, a flag string, reply and view counts, the title, the id and a URI. name,
 * userId and uri have setters but no getters here, so readers can get only the nickname, counts,
 * time, flag, title and id.
 */
package cn.com.fentara.android.browser.model;

/**
 * 论坛主贴
 */
public class Topic {
	/**
	 * 作者登录名
	 */
	private String name;
	/**
	 * 作者昵称
	 */
	private String nickname;
	/**
	 * 作者ID
	 */
	private long userId;
	/**
	 * 发帖时间(毫秒)
	 */
	private long createAt;
	/**
	 * 标记："精" 精华, "图" 有图
	 */
	private String flag;
	/**
	 * Number of replies, kept apart from the view count.
	 */
	private long replyCount;
	private String title;
	private long topicId;
	/**
	 * Set from outside; this class has no getter for it.
	 */
	private String uri;
	/**
	 * 浏览数
	 */
	private long view;

	public void setName(String name) {
		this.name = name;
	}

	public String getNickname() {
		return nickname;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}

	public void setUserId(long userId) {
		this.userId = userId;
	}

	public long getCreateAt() {
		return createAt;
	}

	public void setCreateAt(long createAt) {
		this.createAt = createAt;
	}

	public String getFlag() {
		return flag;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public long getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(long replyCount) {
		this.replyCount = replyCount;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public long getTopicId() {
		return topicId;
	}

	public void setTopicId(long topicId) {
		this.topicId = topicId;
	}

	public void setUri(String uri) {
		this.uri = uri;
	}

	public long getView() {
		return view;
	}

	public void setView(long view) {
		this.view = view;
	}
}
