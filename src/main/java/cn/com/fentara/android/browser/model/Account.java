/*
 * Plain holder for one signed-in account: user name, password, session id and user id. It has only
 * getters and setters, with no checks on any value.
 */
package cn.com.fentara.android.browser.model;

/**
 * 已登录的账号（account_data表的一行）
 */
public class Account {
	private String username;
	private String password;
	private String sessionId;
	private String userId;

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getSessionId() {
		return sessionId;
	}

	public void setSessionId(String sessionId) {
		this.sessionId = sessionId;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
