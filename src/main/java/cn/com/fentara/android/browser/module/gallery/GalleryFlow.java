/*
 * A Gallery subclass with only the constructor that takes an AttributeSet. It can be created from
 * a layout file, but not in code with a Context alone.
 */
package cn.com.fentara.android.browser.module.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * 封面流Gallery（Syrerel图库），布局中使用
 */
public class GalleryFlow extends Gallery {

	public GalleryFlow(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
