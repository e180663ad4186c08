/*
 * A TextView for one navigation bar entry that also carries the channel's list URL, id and counter
 * id, all as strings. It has only the Context constructor, so it is created in code; a layout file
 * cannot inflate it.
 */
package cn.com.fentara.android.browser.module.information;

import android.content.Context;
import android.widget.TextView;

/**
 * 导航栏的一项：频道名及其文章列表地址
 */
public class NavigationTextView extends TextView {
	private String titleUrl;
	private String channelId;
	private String channelAdvert;

	public NavigationTextView(Context context) {
		super(context);
	}

	public String getTitleUrl() {
		return titleUrl;
	}

	public void setTitleUrl(String titleUrl) {
		this.titleUrl = titleUrl;
	}

	public String getChannelId() {
		return channelId;
	}

	public void setChannelId(String channelId) {
		this.channelId = channelId;
	}

	public String getChannelAdvert() {
		return channelAdvert;
	}

	public void setChannelAdvert(String channelAdvert) {
		this.channelAdvert = channelAdvert;
	}
}
