package com.nortalix.bsplayeran;

import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.nortalix.bspandroidl.free.R;

/**
 * Look of the lists: theme flags, screen density and the row layouts the adapters inflate.
 */
public final class AppThemes {
	/**
	 * The app's screens use a dark theme.
	 */
	public static boolean lightTheme = false;
	/**
	 * Thumbnails are drawn on black, not on a transparent background.
	 */
	public static boolean transparentThumbs = false;
	public static float density = Resources.getSystem().getDisplayMetrics().density;
	/**
	 * 0 leaves the gallery background of the theme.
	 */
	public static int themeBackground = 0;
	/**
	 * null keeps the list's own divider.
	 */
	public static Drawable listDivider = null;
	public static int listItemLayout = R.layout.list_item;
	public static int gridItemLayout = R.layout.grid_item;
	public static int fileItemLayout = R.layout.file_item;
}
