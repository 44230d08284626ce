// Stand-in for Play services' MediaMetadata, not the real library: title and images of a cast media item.
package com.google.android.gms.cast;

import android.os.Bundle;

import com.google.android.gms.common.images.WebImage;

import java.util.ArrayList;

public class MediaMetadata
{
	public static final int MEDIA_TYPE_MOVIE = 1;
	public static final String KEY_TITLE = "com.google.android.gms.cast.metadata.TITLE";

	private final int mediaType;
	private final Bundle values = new Bundle();
	private final ArrayList<WebImage> images = new ArrayList<>();

	public MediaMetadata(int mediaType)
	{
		this.mediaType = mediaType;
	}

	public void putString(String key, String value)
	{
		values.putString(key, value);
	}

	public void addImage(WebImage image)
	{
		images.add(image);
	}
}
