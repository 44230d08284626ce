// Stand-in for the ads SDK's start-up call, not the real library: ads are not
// rebuilt here, so this only lets the application's onCreate call it.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds
{
	private MobileAds()
	{
	}

	public static void initialize(Context context)
	{
	}
}
