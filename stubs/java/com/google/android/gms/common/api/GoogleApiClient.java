// Stand-in for Play services' GoogleApiClient, not the real library: connects to the services of the Apis it is
// built with (for the cast Api, the receiver device it names) and reports the outcome on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Connects each added Api in the order it was added, in a task posted to the main thread; the
 * first Api that cannot be reached stops the loop, and the client then disconnects from all of
 * them and tells the failure listeners.
 */
public class GoogleApiClient
{
	private static final int NETWORK_ERROR = 7;

	private final LinkedHashMap<Api<?>, Api.ApiOptions> apis;
	private final ArrayList<ConnectionCallbacks> connectionCallbacks;
	private final ArrayList<OnConnectionFailedListener> failedListeners;
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// 0 disconnected, 1 connecting, 2 connected
	private volatile int state;

	private GoogleApiClient(Builder builder)
	{
		apis = new LinkedHashMap<>(builder.apis);
		connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
		failedListeners = new ArrayList<>(builder.failedListeners);
	}

	public void connect()
	{
		synchronized (this)
		{
			if (state != 0)
				return;
			state = 1;
		}
		mainHandler.post(new Runnable()
		{
			@Override
			public void run()
			{
				if (state != 1)
					return;
				boolean reached = true;
				for (Map.Entry<Api<?>, Api.ApiOptions> api : apis.entrySet())
				{
					if (!connectApi(api.getKey(), api.getValue()))
					{
						reached = false;
						break;
					}
				}
				if (!reached)
				{
					disconnect();
					for (OnConnectionFailedListener l : failedListeners)
						l.onConnectionFailed(new ConnectionResult(NETWORK_ERROR));
					return;
				}
				state = 2;
				for (ConnectionCallbacks c : connectionCallbacks)
					c.onConnected(null);
			}
		});
	}

	@SuppressWarnings("unchecked")
	private <O extends Api.ApiOptions> boolean connectApi(Api<O> api, Api.ApiOptions options)
	{
		return api.connect(this, (O) options);
	}

	@SuppressWarnings("unchecked")
	private <O extends Api.ApiOptions> void disconnectApi(Api<O> api, Api.ApiOptions options)
	{
		api.disconnect(this, (O) options);
	}

	public void disconnect()
	{
		synchronized (this)
		{
			state = 0;
		}
		for (Map.Entry<Api<?>, Api.ApiOptions> api : apis.entrySet())
			disconnectApi(api.getKey(), api.getValue());
	}

	public boolean isConnected()
	{
		return state == 2;
	}

	public interface ConnectionCallbacks
	{
		void onConnected(android.os.Bundle connectionHint);

		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener
	{
		void onConnectionFailed(ConnectionResult result);
	}

	public static final class Builder
	{
		private final LinkedHashMap<Api<?>, Api.ApiOptions> apis = new LinkedHashMap<>();
		private final ArrayList<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();
		private final ArrayList<OnConnectionFailedListener> failedListeners = new ArrayList<>();

		/**
		 * This stub ignores the context, unlike the library's Builder, which keeps it for the
		 * client.
		 */
		public Builder(Context context)
		{
		}

		public <O extends Api.ApiOptions.HasOptions> Builder addApi(Api<O> api, O options)
		{
			apis.put(api, options);
			return this;
		}

		public Builder addConnectionCallbacks(ConnectionCallbacks callbacks)
		{
			connectionCallbacks.add(callbacks);
			return this;
		}

		public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener)
		{
			failedListeners.add(listener);
			return this;
		}

		public GoogleApiClient build()
		{
			return new GoogleApiClient(this);
		}
	}
}
