package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SpinnerAdapter;

/**
 * Horizontal gallery of adapter items; BGallery.LayoutParams is the Gallery's item layout.
 */
public class BGallery extends BAdapterView<SpinnerAdapter> {

	public BGallery(Context context) {
		super(context);
	}

	public BGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
