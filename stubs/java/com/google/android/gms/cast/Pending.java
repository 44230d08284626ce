// Part of the Play services cast stand-in, not the real library: a PendingResult that the stand-in receiver
// completes; the callback is posted on the main Looper.
package com.google.android.gms.cast;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;

final class Pending<R extends Result> extends PendingResult<R>
{
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private R result;
	private ResultCallback<? super R> callback;

	@Override
	public synchronized void setResultCallback(ResultCallback<? super R> callback)
	{
		this.callback = callback;
		if (result != null)
			post();
	}

	synchronized void deliver(R result)
	{
		if (this.result != null)
			return;
		this.result = result;
		if (callback != null)
			post();
	}

	private void post()
	{
		final ResultCallback<? super R> cb = callback;
		final R r = result;
		callback = null;
		mainHandler.post(() -> cb.onResult(r));
	}
}
