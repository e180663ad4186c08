/*
 * Plain holder for a gallery picture or album. Which fields are filled depends on the kind, as the
 * class comment lists. desc has a setter but no getter in this class.
 */
package cn.com.fentara.android.browser.module.gallery;

/**
 * 图库的图片或图集：图集用id、cover、name、url，图片用id、desc、name、thumb、url
 */
public class Image {
	private int id;
	private String name;
	private String desc;
	private String thumb;
	private String cover;
	private String url;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getThumb() {
		return thumb;
	}

	public void setThumb(String thumb) {
		this.thumb = thumb;
	}

	public String getCover() {
		return cover;
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
