// Stand-in for Play services' PendingResult, not the real library: a result that arrives later; the callback is
// called on the main thread once it is there.
package com.google.android.gms.common.api;

public abstract class PendingResult<R extends Result>
{
	public abstract void setResultCallback(ResultCallback<? super R> callback);
}
