package com.nortalix.bsplayeran;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.Gallery;

/**
 * Base of the app's galleries. The platform Gallery does the layout, scrolling, selection and
 * context menus (its AdapterContextMenuInfo is the one callers read); clicks and selection are
 * passed on with this view as the parent.
 */
@SuppressWarnings("deprecation")
public abstract class BAdapterView<T extends Adapter> extends Gallery {

	public interface OnItemClickCallback {
		void onItemClick(BAdapterView<?> parent, View view, int position, long id);
	}

	public interface OnItemSelectedListener {
		void onItemSelected(BAdapterView<?> parent, View view, int position, long id);

		void onNothingSelected(BAdapterView<?> parent);
	}

	public BAdapterView(Context context) {
		super(context);
	}

	public BAdapterView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public BAdapterView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void setOnItemClickListener(final OnItemClickCallback listener) {
		setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemClick(BAdapterView.this, view, position, id);
			}
		});
	}

	public void setOnItemSelectedListener(final OnItemSelectedListener listener) {
		setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				listener.onItemSelected(BAdapterView.this, view, position, id);
			}

			public void onNothingSelected(AdapterView<?> parent) {
				listener.onNothingSelected(BAdapterView.this);
			}
		});
	}
}
