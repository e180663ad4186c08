/*
 * Value object for one offline article package whose identity is its id alone, so sets and lists
 * treat packages with equal ids as one.
 */
package cn.com.fentara.android.browser.module.offline;

/**
 * 离线文章包：同一篇文章(id相同)视为同一个包
 */
public class OfflineZip {
	private Long id;
	private String url;
	private String image;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getImage() {
		return image;
	}

	public void setImage(String image) {
		this.image = image;
	}

	@Override
	public boolean equals(Object o) {
		// A null id never matches, not even the same object.
		return o instanceof OfflineZip && id != null && id.equals(((OfflineZip) o).id);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
