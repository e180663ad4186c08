/*
 * Plain holder for one news channel or city: id, name, counter id, display place and list URL.
 * CustomChannelActivity sorts channels by whether channelDisplay equals "nav". Channel does not
 * override equals, so list removal matches by object identity.
 */
package cn.com.fentara.android.browser.model;

/**
 * 资讯频道或城市
 */
public class Channel {
	private long channelId;
	private String channelName;
	/** 频道计数器id，0为没有 */
	private int channelAdvert;
	/** nav 显示在导航栏，否则在更多列表 */
	private String channelDisplay;
	/**
	 * Address of the channel's content, kept as given.
	 */
	private String url;

	public long getChannelId() {
		return channelId;
	}

	public void setChannelId(long channelId) {
		this.channelId = channelId;
	}

	public String getChannelName() {
		return channelName;
	}

	public void setChannelName(String channelName) {
		this.channelName = channelName;
	}

	public int getChannelAdvert() {
		return channelAdvert;
	}

	public void setChannelAdvert(int channelAdvert) {
		this.channelAdvert = channelAdvert;
	}

	public String getChannelDisplay() {
		return channelDisplay;
	}

	public void setChannelDisplay(String channelDisplay) {
		this.channelDisplay = channelDisplay;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
