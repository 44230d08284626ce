// Stand-in for Play services' ConnectionResult, not the real library: the reason a GoogleApiClient could not connect.
package com.google.android.gms.common;

public final class ConnectionResult
{
	private final int errorCode;

	public ConnectionResult(int errorCode)
	{
		this.errorCode = errorCode;
	}
}
