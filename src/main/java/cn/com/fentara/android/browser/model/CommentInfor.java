/*
 * Holds the string data for one comment together with the ArticleModel it refers to. Each field
 * has a plain getter and setter that store or return the value unchanged, with no parsing or
 * checks. No field is transient, so serializing an instance also writes the stored password and
 * the nested ArticleModel, which is itself Serializable.
 */
package cn.com.fentara.android.browser.model;

import java.io.Serializable;

public class CommentInfor implements Serializable {
	/**
	 * Null until setArticleModel is called; the getter returns that same reference, not a copy.
	 */
	private ArticleModel articleModel;
	
	public ArticleModel getArticleModel() {
		return articleModel;
	}

	public void setArticleModel(ArticleModel articleModel) {
		this.articleModel = articleModel;
	}

	/**
	 * 密码
	 */
	private String password;
	/**
	 * 是否允许游客评论
	 */
	private String commentAnonymous;
	/**
	 * 登录用户是否被禁言,用于评论
	 */
	private String commentLogin;
	/**
	 * 评论内容字数限制
	 */
	private String contentLimit;
	/**
	 * 评论超过简评字数限制
	 */
	private String briefLimit;
	/**
	 * 用户名
	 */
	private String username;
	
	/**
	 * sessionid
	 */
	private String common_session_Id;

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getCommentAnonymous() {
		return commentAnonymous;
	}

	public void setCommentAnonymous(String commentAnonymous) {
		this.commentAnonymous = commentAnonymous;
	}

	public String getCommentLogin() {
		return commentLogin;
	}

	public void setCommentLogin(String commentLogin) {
		this.commentLogin = commentLogin;
	}

	public String getContentLimit() {
		return contentLimit;
	}

	/**
	 * Limits are kept as strings, so callers must parse them before comparing them with the
	 * content length.
	 */
	public void setContentLimit(String contentLimit) {
		this.contentLimit = contentLimit;
	}

	public String getBriefLimit() {
		return briefLimit;
	}

	public void setBriefLimit(String briefLimit) {
		this.briefLimit = briefLimit;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}
	
	public String getCommon_session_Id() {
		return common_session_Id;
	}

	/**
	 * The parameter name differs from the field only in case; the this. prefix keeps the
	 * assignment on the field.
	 */
	public void setCommon_session_Id(String common_session_id) {
		this.common_session_Id = common_session_id;
	}

	/**
	 * 禁言时间
	 */
	private String inForbidTime;
	/**
	 * 评论的内容
	 */
	private String content;
	

	public String getInForbidTime() {
		return inForbidTime;
	}

	public void setInForbidTime(String inForbidTime) {
		this.inForbidTime = inForbidTime;
	}
	
	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	
}
