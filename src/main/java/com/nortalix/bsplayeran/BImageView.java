/*
 * An ImageView that forces a redraw each time it is shifted horizontally, so the image draws at
 * its new position as soon as it is offset.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class BImageView extends ImageView
{
	public BImageView(Context context) {
		super(context);
	}

	public BImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
    public void offsetLeftAndRight(int offset) {
        super.offsetLeftAndRight(offset);
        // here is the magic: force redraw
        invalidate();
    }

}
