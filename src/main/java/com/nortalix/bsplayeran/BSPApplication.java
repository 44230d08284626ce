/*
 * Starts ACRA crash reporting as soon as the base context is attached. Outside ACRA's
 * report-sending process, it also initializes mobile ads and keeps the application context in a
 * static field, for code that has no Context of its own.
 */
package com.nortalix.bsplayeran;

import android.app.Application;
import android.content.Context;

import com.nortalix.bspandroidl.free.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;
import org.acra.sender.HttpSender;

/**
 * Crash reports are sent by HTTP POST, and the user is told through a notification whose texts
 * come from string resources.
 */
@ReportsCrashes(formUri = "http://crashreports.example/report.php",
httpMethod = org.acra.sender.HttpSender.Method.POST,
resToastText = R.string.crash_toast_text,
resNotifTitle = R.string.crash_notif_title,
resNotifText = R.string.crash_notif_text,
resNotifTickerText = R.string.crash_notif_ticker_text,
resDialogText = R.string.crash_dialog_text,
resDialogCommentPrompt = R.string.crash_dialog_comment_prompt,
mode = ReportingInteractionMode.NOTIFICATION)

public class BSPApplication extends Application
{
	private static Context appContext;

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Initializing here rather than in onCreate means crashes later in startup are already
        // caught.
        ACRA.init(this);
    }
	@Override
	public void onCreate()
	{
        super.onCreate();

        // nothing else to set up in the ACRA sender process
        if (!ACRA.isACRASenderServiceProcess())
        {
        	com.google.android.gms.ads.MobileAds.initialize(this);

	        appContext = getApplicationContext();

	}
	}
    
    /**
     * Returns null before onCreate has run, and in the ACRA sender process, where appContext is
     * never set.
     */
    public static Context getAppContext()
    {
    	return appContext;
    }
}
