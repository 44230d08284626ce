/*
 * A BitmapDrawable built with Resources, so the bitmap's density follows the display; width and
 * height stay 0.
 */
package com.nortalix.bsplayeran;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

public class ThumbDrawable extends BitmapDrawable {
	
	private int width = 0; 
	private int height = 0;
	
    public ThumbDrawable(Resources res, Bitmap bitmap) {
        super(res, bitmap);
    }    
       
}
