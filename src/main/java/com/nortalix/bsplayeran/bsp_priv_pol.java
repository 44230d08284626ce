/*
 * Shows the privacy-policy string resource as HTML with tappable links in a scrolling text view,
 * centred in a vertical layout.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

public class bsp_priv_pol extends Activity{

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LinearLayout linLay = new LinearLayout(this);
		linLay.setOrientation(LinearLayout.VERTICAL);
		linLay.setGravity(Gravity.CENTER_HORIZONTAL);
		
		int layout = Build.VERSION.SDK_INT < 9 ? 
	             Configuration.SCREENLAYOUT_SIZE_LARGE : Configuration.SCREENLAYOUT_SIZE_XLARGE;
		// The mask keeps only the size bits. Below SDK 9 the first test already fails, so the text
		// is always 14sp there.
		boolean isLarge = Build.VERSION.SDK_INT >= 9 && (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==layout;
		
		ScrollView sv = new ScrollView(this);
		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLarge ? 18 : 14);
		String docStr = getString(R.string.s_privpoltxt);
		textView.setText(Html.fromHtml(docStr));
		// Links in the policy text respond to taps only when this movement method is set.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setPadding(4, 10, 4, 2);
		sv.addView(textView);
		linLay.addView(sv);
		setContentView(linLay);
	}
}
