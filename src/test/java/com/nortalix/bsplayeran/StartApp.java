/*
 * Drives a Robolectric run of the app one activity at a time. start() builds the first intent.
 * Each hop then builds and sets up that activity, lets the main looper run, and passes the visible
 * window to printTexts and shoot. The activity it started becomes the next hop.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as a user would, under Robolectric: the launcher activity, the activity named by
 * -Dactivity=NAME, or, with -Duri=URI, a VIEW intent to CmdParse as a file manager sends it; follows the
 * activities each one starts, prints the texts on screen and writes a PNG of each window to target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		String name = System.getProperty("activity", "BSPMain_new");
		String uri = System.getProperty("uri", "");
		Intent intent;
		// A non-empty -Duri takes priority over -Dactivity. A name without a dot is looked up in
		// com.nortalix.bsplayeran, so "BSPMain_new" becomes com.nortalix.bsplayeran.BSPMain_new; a
		// dotted name is used as given.
		if (uri.length() > 0)
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri)).setClassName("com.nortalix.bspandroidl.free", "com.nortalix.bsplayeran.CmdParse");
		else
			intent = new Intent(Intent.ACTION_MAIN).setClassName("com.nortalix.bspandroidl.free", (name.contains(".") ? "" : "com.nortalix.bsplayeran.") + name);
		// Allows at most five hops (0 to 4), so a chain of activities that keep starting one
		// another still ends.
		for (int hop = 0; intent != null && hop < 5; hop++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
			// Runs 50 idles of 100 ms each, which moves the main looper up to five seconds ahead
			// so that posted and delayed work is done before the screen is read.
			for (int i = 0; i < 50; i++)
				ShadowLooper.idleMainLooper(100, java.util.concurrent.TimeUnit.MILLISECONDS);
			System.out.println("== " + cls.getSimpleName() + (activity.isFinishing() ? " (finished)" : ""));
			View root = activity.getWindow().getDecorView();
			// A showing dialog is a separate window, so its decor view is printed and captured
			// instead of the activity's.
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog != null && dialog.isShowing())
				root = dialog.getWindow().getDecorView();
			printTexts(root);
			shoot(root, cls.getSimpleName() + "-" + hop);
			intent = shadowOf(activity).getNextStartedActivity();
			// An implicit intent has no component and cannot be loaded with Class.forName, so it
			// is printed and ends the chain.
			if (intent != null && intent.getComponent() == null) {
				System.out.println("-> " + intent);
				intent = null;
			}
		}
	}

	private static void printTexts(View v) {
		// Skips a view that is not shown, together with its whole subtree.
		if (!v.isShown())
			return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			System.out.println(((TextView) v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				printTexts(((ViewGroup) v).getChildAt(i));
	}

	private static void shoot(View v, String name) throws Exception {
		// A view that was never laid out has zero size, and Bitmap.createBitmap throws for a zero
		// width or height, so no file is written.
		if (v.getWidth() == 0 || v.getHeight() == 0)
			return;
		Bitmap bmp = Bitmap.createBitmap(v.getWidth(), v.getHeight(), Bitmap.Config.ARGB_8888);
		v.draw(new Canvas(bmp));
		// The -Dscreens property overrides the folder. Files are named after the class and hop,
		// such as BSPMain_new-0.png.
		File dir = new File(System.getProperty("screens", "target/screens"));
		dir.mkdirs();
		File f = new File(dir, name + ".png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("screenshot: " + f.getAbsolutePath());
	}
}
