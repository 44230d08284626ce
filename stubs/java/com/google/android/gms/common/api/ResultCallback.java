// Stand-in for Play services' ResultCallback, not the real library: gets a PendingResult's outcome on the main thread.
package com.google.android.gms.common.api;

public interface ResultCallback<R extends Result>
{
	void onResult(R result);
}
