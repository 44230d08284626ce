// Stand-in for Play services' WebImage, not the real library: the address of an image for a cast media item.
package com.google.android.gms.common.images;

import android.net.Uri;

public final class WebImage
{
	private final Uri url;

	public WebImage(Uri url)
	{
		this.url = url;
	}
}
