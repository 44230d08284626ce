/*
 * Builds the about screen in code: a logo, a tappable banner that opens a web address in the
 * browser, the product line with its version, and a scrolling block of HTML text with working
 * links. The HTML is joined from string resources and fixed fragments covering the description,
 * credits, translators and library licences, then rendered with Html.fromHtml. Text sizes grow on
 * screens whose size class matches the one chosen for the SDK level.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

public class bsp_about extends Activity {
    
	/**
	 * Vertical, centred container that holds every view on the screen; it becomes the content view
	 * at the end of onCreate.
	 */
	LinearLayout root;
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		root.setGravity(Gravity.CENTER_HORIZONTAL);
		
		//top image
		ImageView imageViewT = new ImageView(this);
		imageViewT.setImageResource(R.drawable.ic_bsplogo);
		imageViewT.setAdjustViewBounds(true);
		ViewGroup.LayoutParams imageParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		imageViewT.setLayoutParams(imageParams);
		imageViewT.setPadding(0, 5, 0, 5);
		root.addView(imageViewT);
		
		//ad banner image
		ImageView imageViewCB = new ImageView(this);
		// PrefUtils picks the banner drawable at run time; it is not fixed in a layout.
		imageViewCB.setImageResource(PrefUtils.getAdBannerId(this));
		imageViewCB.setAdjustViewBounds(true);
		ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		imageViewCB.setLayoutParams(adParams);
		imageViewCB.setPadding(0, 12, 0, 12);
		imageViewCB.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
   	            // ACTION_VIEW with an http address lets the system hand the page to whatever app
   	            // handles web links.
   	            Intent browserintent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=com.nortalix.bspandroid.full"));
	            startActivity(browserintent);
				
			}
		});
		root.addView(imageViewCB);
		
		TextView text = new TextView(this);
		String docStr = getString(R.string.s_bsplayernf_doc);
	
		// Large-screen check uses XLARGE on SDK 9+ and LARGE below.
		int layout = Build.VERSION.SDK_INT < 9 ? 
 	             Configuration.SCREENLAYOUT_SIZE_LARGE : Configuration.SCREENLAYOUT_SIZE_XLARGE;
		// Masking keeps only the size bits of screenLayout. The screen counts as large only on an
		// exact match, so on SDK 9 and up a LARGE screen gets the smaller text sizes.
		boolean isLarge = (getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)==layout;
		// Sizes are in scaled pixels, so the user's font-size setting also applies.
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLarge ? 19 : 15);
		text.setText(docStr + " " + PrefUtils.getVersionString());
		text.setPadding(0, 12, 0, 15);
		root.addView(text);
		
		ScrollView sv = new ScrollView(this);
		TextView textView = new TextView(this);
		textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isLarge ? 18 : 14);
		docStr = getString(R.string.s_about_doc);
		docStr += getString(R.string.s_about_free);
		docStr += "<p>Graphics by <a href=\"http://artist.example\">artist</a></p>";
		docStr += "<p><a href=\"http://www.vendor.example\">Vendor web site</a></p>";
		docStr += "<p><a href=\"http://forum.vendor.example\">Vendor forum</a></p>";
		docStr += getString(R.string.s_translations); 
		docStr += getString(R.string.s_translators);
		docStr += "<p>External libraries used:<br>";
		docStr += "<a href=\"http://ffmpeg.org\">FFmpeg</a> licensed under the <a href=\"http://www.gnu.org/licenses/old-licenses/lgpl-2.1.html\">LGPLv2.1</a> and its source can be downloaded <a href=\"http://www.vendor.example/android/source.html\">here</a>.<br>";
		docStr += "<a href=\"http://www.surina.net/soundtouch/\">SoundTouch</a> licensed under the <a href=\"http://www.gnu.org/licenses/lgpl-2.1.txt\">LGPLv2.1</a><br>";
		docStr += "<a href=\"http://jcifs.samba.org\">JCIFS</a> licensed under the <a href=\"http://www.gnu.org/licenses/lgpl-2.1.txt\">LGPLv2.1</a></p>";
		
		textView.setText(Html.fromHtml(docStr));
		// Without this movement method, the anchor tags would render but not respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
		textView.setPadding(0,10,0,0);
		sv.addView(textView);
		root.addView(sv);
        setContentView(root);
    }
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
