/*
 * A LinearLayout that, once each layout pass completes, reports its stored index to an optional
 * position-change listener. With no listener set, it behaves as a plain LinearLayout.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class BSLinearLayout extends LinearLayout
{
	public BSLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BSLinearLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	private OnPositionChangeListener layoutListener = null;
	private int layoutIndex = 0;

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Super runs first, so the children already have their final bounds when the listener is
		// told.
		super.onLayout(changed, l, t, r, b);
		if (layoutListener != null)
			layoutListener.onPositionChange(layoutIndex);
	}
}
