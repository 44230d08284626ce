/*
 * Robolectric checks that the application has installed ACRA's ErrorReporter as the default
 * exception handler, and that the package's launch intent opens BSPMain_new with a three-page
 * pager. The remaining tests build the about, privacy policy and doc screens. The texts helper
 * flattens a screen's text so the tests can search it for substrings.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import org.acra.ErrorReporter;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

	/**
	 * Walks the view tree depth first and appends each TextView's text followed by a newline; any
	 * other leaf adds nothing, so a screen without text gives an empty string.
	 */
	private static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	@Test
	public void applicationStartsWithCrashReportingAndTheLauncherScreen() {
		// Robolectric creates the application before each test, so this holds only if the
		// application's start installed the reporter.
		assertTrue(Thread.getDefaultUncaughtExceptionHandler() instanceof ErrorReporter);
		Context app = BSPApplication.getAppContext();
		Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// If the package has no launcher activity, launch is null and this line throws a
		// NullPointerException rather than failing the assertion.
		assertEquals(BSPMain_new.class.getName(), launch.getComponent().getClassName());
		BSPMain_new main = Robolectric.buildActivity(BSPMain_new.class, launch).setup().get();
		// setup() takes the activity through create, start and resume, so the pager and its
		// adapter exist before the count is read.
		assertEquals(3, ((ViewPager) main.findViewById(R.id.mpager)).getAdapter().getCount());
	}

	@Test
	public void aboutScreenShowsVersionAndText() {
		bsp_about about = Robolectric.buildActivity(bsp_about.class).setup().get();
		String shown = texts(about.getWindow().getDecorView());
		assertTrue(shown.contains(PrefUtils.getVersionString()));
		// fromHtml drops the markup and trim drops the surrounding whitespace, so the resource
		// compares with the text the TextView renders.
		assertTrue(shown.contains(android.text.Html.fromHtml(about.getString(R.string.s_about_doc)).toString().trim()));
	}

	@Test
	public void privacyPolicyShowsItsText() {
		bsp_priv_pol pol = Robolectric.buildActivity(bsp_priv_pol.class).setup().get();
		String shown = texts(pol.getWindow().getDecorView());
		// Only the first 20 characters of the rendered policy are compared; substring throws if
		// the policy is shorter than that.
		assertTrue(shown.contains(android.text.Html.fromHtml(pol.getString(R.string.s_privpoltxt)).toString().trim().substring(0, 20)));
	}

	@Test
	public void docScreenShowsItsImageAndClosesOnTap() {
		bsp_doc doc = Robolectric.buildActivity(bsp_doc.class).setup().get();
		// The screen's content view is taken to be an ImageView as the first child of the content
		// frame.
		ImageView image = (ImageView) ((ViewGroup) doc.findViewById(android.R.id.content)).getChildAt(0);
		assertNotNull(image.getDrawable());
		image.performClick();
		assertTrue(doc.isFinishing());
	}
}
