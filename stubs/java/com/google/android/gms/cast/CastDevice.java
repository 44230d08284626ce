// Stand-in for Play services' CastDevice, not the real library: names a receiver device found by route discovery
// (see LocalCastReceiver); the media route's extras carry it.
package com.google.android.gms.cast;

import android.os.Bundle;

public class CastDevice
{
	private static final String EXTRA_CAST_DEVICE_ID = "com.google.android.gms.cast.EXTRA_CAST_DEVICE_ID";

	private final String deviceId;

	CastDevice(String deviceId)
	{
		this.deviceId = deviceId;
	}

	public static CastDevice getFromBundle(Bundle extras)
	{
		if (extras == null || extras.getString(EXTRA_CAST_DEVICE_ID) == null)
			return null;
		return new CastDevice(extras.getString(EXTRA_CAST_DEVICE_ID));
	}

	String getDeviceId()
	{
		return deviceId;
	}

	void putInBundle(Bundle extras)
	{
		extras.putString(EXTRA_CAST_DEVICE_ID, deviceId);
	}
}
