package com.raldanix.gallery;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

/**
 * The gallery of galleryview.
 */
public class mygallery extends Gallery {

	public mygallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
