/*
 * Gallery widget that notifies one registered listener, with position 0, when its layout bounds
 * change.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Gallery;

public class BSPGallery extends Gallery {
	private OnPositionChangeListener listener = null;
	 public BSPGallery(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }	 
	 public BSPGallery(Context context, AttributeSet attrs) {
	        super(context, attrs);
	    }
	 public BSPGallery(Context context) {
		 super(context);
	 }
	 public void setOnChangeListener(OnPositionChangeListener listener){         
	       this.listener = listener;     
	} 
		 @Override     
		 protected void onLayout(boolean changed, int l, int t, int r, int b) {         
		  // Only layouts whose bounds changed trigger the notification, and the listener runs
		  // before super.onLayout positions the children.
		  if(changed) {             
			  if (listener!=null)
		        listener.onPositionChange(0);         
		  }     
		  super.onLayout(changed, l, t, r, b);
		  
		 }

}
