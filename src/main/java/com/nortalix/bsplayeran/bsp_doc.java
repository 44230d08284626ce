/*
 * Shows a full-screen instruction image that closes on tap and returns to the caller the values it
 * was started with. onCreate copies the file name, id, title, position and error flag from the
 * launching intent's extras, shows the image, and sets a result carrying those values plus an
 * extra of -1 before any tap.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.nortalix.bspandroidl.free.R;

public class bsp_doc extends Activity{
	private boolean noErrors;
	private String fileName; 
	private long fileId; 
	private String mediaTitle; 
	private long resumePosition;

	@Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        
        Bundle extras = getIntent().getExtras(); 
        if(extras != null)
        {
        	noErrors = extras.getBoolean("com.nortalix.bsplayeran.NoErrors");
			fileName = extras.getString("com.nortalix.bsplayeran.fName");
			fileId = extras.getLong("com.nortalix.bsplayeran.fID", 0);
			mediaTitle = extras.getString("com.nortalix.bsplayeran.mTitle");
			resumePosition = extras.getLong("com.nortalix.bsplayeran.cmPos", 0);
        }
    	// Window features must be requested before setContentView, so this step comes before the
    	// image is shown.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
   	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   WindowManager.LayoutParams.FLAG_FULLSCREEN); 
   	    
   	    ImageView docImage = new ImageView(this);
   	    docImage.setImageResource(R.drawable.inst);
   	    setContentView(docImage);
   	    docImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				bsp_doc.this.finish();
			}
		}); 
   	    
   	    // The result is set in onCreate, so the caller gets it whether the screen is closed by tap
   	    // or back key. Without extras, the fields keep their defaults of null, 0 and false.
   	    Intent response = new Intent();
   	    response.putExtra("com.nortalix.bsplayeran.fName", fileName);
   	    response.putExtra("com.nortalix.bsplayeran.NoErrors", noErrors);
        response.putExtra("com.nortalix.bsplayeran.fID", fileId);
        response.putExtra("com.nortalix.bsplayeran.mTitle", mediaTitle);
        response.putExtra("com.nortalix.bsplayeran.cmPos", resumePosition);
        response.putExtra("com.nortalix.bsplayeran.fpmod", -1);
        setResult(11111, response);
        
 	   
   }
	
	@Override
    public void onPause() {
		super.onPause();
    }
}
