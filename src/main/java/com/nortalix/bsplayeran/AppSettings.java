package com.nortalix.bsplayeran;

import com.nortalix.bspandroidl.free.R;

/**
 * Theme of the app's own screens. BSPMediaFolders is an AppCompatActivity, so it is an AppCompat
 * theme.
 */
public final class AppSettings {
	public static int themeId = R.style.Theme_AppCompat;
}
