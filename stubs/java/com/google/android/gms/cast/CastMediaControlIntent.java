// Stand-in for Play services' CastMediaControlIntent, not the real library: the media route control category that
// asks route discovery for cast receivers able to run an application.
package com.google.android.gms.cast;

public final class CastMediaControlIntent
{
	static final String CATEGORY_CAST = "com.google.android.gms.cast.CATEGORY_CAST";

	private CastMediaControlIntent()
	{
	}

	public static String categoryForCast(String applicationId)
	{
		if (applicationId == null)
			throw new IllegalArgumentException("applicationId cannot be null");
		return CATEGORY_CAST + "/" + applicationId;
	}
}
