package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.nortalix.bspandroidl.free.R;

/**
 * Increment or decrement button of NPicker. Releasing it ends the repeat a long press started.
 */
public class NPickerButton extends ImageButton {
	private NPicker picker;

	public NPickerButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setNumberPicker(NPicker picker) {
		this.picker = picker;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL)
			stopRepeat();
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER)
			stopRepeat();
		return super.onKeyUp(keyCode, event);
	}

	private void stopRepeat() {
		if (getId() == R.id.increment)
			picker.stopIncrement();
		else if (getId() == R.id.decrement)
			picker.stopDecrement();
	}
}
