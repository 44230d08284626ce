// Stand-in for Play services' Cast API, not the real library: connects a GoogleApiClient to a receiver found by
// route discovery (LocalCastReceiver, the stand-in device on this machine), launches or joins an application on it,
// sets its volume and registers the sender's message channels. Results and listener calls come on the main Looper.
package com.google.android.gms.cast;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class Cast
{
	private static final Map<GoogleApiClient, LocalCastReceiver.Link> links = Collections.synchronizedMap(new HashMap<GoogleApiClient, LocalCastReceiver.Link>());

	public static final Api<CastOptions> API = new Api<CastOptions>()
	{
		@Override
		protected boolean connect(GoogleApiClient client, CastOptions options)
		{
			final LocalCastReceiver receiver = LocalCastReceiver.find(options.device);
			if (receiver == null)
				return false;
			links.put(client, receiver.attach(options.device, options.listener));
			return true;
		}

		@Override
		protected void disconnect(GoogleApiClient client, CastOptions options)
		{
			final LocalCastReceiver.Link link = links.remove(client);
			if (link != null)
				link.receiver.detach(link);
		}
	};

	public static final CastApi CastApi = new CastApiImpl();

	private Cast()
	{
	}

	/** The client's link to its receiver; like the real API, calls on a client that is not connected throw. */
	static LocalCastReceiver.Link linkOf(GoogleApiClient client)
	{
		final LocalCastReceiver.Link link = links.get(client);
		if (link == null)
			throw new IllegalStateException("GoogleApiClient is not connected to a cast device");
		return link;
	}

	public interface CastApi
	{
		PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning);

		PendingResult<Status> stopApplication(GoogleApiClient client);

		double getVolume(GoogleApiClient client);

		void setVolume(GoogleApiClient client, double volume) throws IOException;

		void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException;

		void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException;
	}

	private static final class CastApiImpl implements CastApi
	{
		@Override
		public PendingResult<ApplicationConnectionResult> launchApplication(GoogleApiClient client, String applicationId, boolean relaunchIfRunning)
		{
			final LocalCastReceiver.Link link = linkOf(client);
			final Pending<ApplicationConnectionResult> result = new Pending<>();
			link.receiver.launch(link, applicationId, relaunchIfRunning, result);
			return result;
		}

		@Override
		public PendingResult<Status> stopApplication(GoogleApiClient client)
		{
			final LocalCastReceiver.Link link = linkOf(client);
			final Pending<Status> result = new Pending<>();
			link.receiver.stopApplication(link, result);
			return result;
		}

		@Override
		public double getVolume(GoogleApiClient client)
		{
			return linkOf(client).receiver.getVolume();
		}

		@Override
		public void setVolume(GoogleApiClient client, double volume) throws IOException
		{
			if (Double.isInfinite(volume) || Double.isNaN(volume))
				throw new IllegalArgumentException("Volume cannot be " + volume);
			final LocalCastReceiver.Link link = linkOf(client);
			link.receiver.setVolume(Math.max(0.0, Math.min(1.0, volume)));
		}

		@Override
		public void setMessageReceivedCallbacks(GoogleApiClient client, String namespace, MessageReceivedCallback callbacks) throws IOException
		{
			if (callbacks == null)
				linkOf(client).channels.remove(namespace);
			else
				linkOf(client).channels.put(namespace, callbacks);
		}

		@Override
		public void removeMessageReceivedCallbacks(GoogleApiClient client, String namespace) throws IOException
		{
			linkOf(client).channels.remove(namespace);
		}
	}

	public static final class CastOptions implements Api.ApiOptions.HasOptions
	{
		final CastDevice device;
		final Listener listener;

		private CastOptions(CastDevice device, Listener listener)
		{
			this.device = device;
			this.listener = listener;
		}

		public static Builder builder(CastDevice castDevice, Listener castListener)
		{
			return new Builder(castDevice, castListener);
		}

		public static final class Builder
		{
			private final CastDevice device;
			private final Listener listener;

			private Builder(CastDevice device, Listener listener)
			{
				this.device = device;
				this.listener = listener;
			}

			public CastOptions build()
			{
				return new CastOptions(device, listener);
			}
		}
	}

	/**
	 * Only three of the real Cast.Listener callbacks are declared here. Others, such as
	 * onApplicationMetadataChanged, do not exist in this stub and are never called.
	 */
	public static class Listener
	{
		public void onApplicationStatusChanged()
		{
		}

		public void onVolumeChanged()
		{
		}

		public void onApplicationDisconnected(int statusCode)
		{
		}
	}

	public interface MessageReceivedCallback
	{
		void onMessageReceived(CastDevice castDevice, String namespace, String message);
	}

	public interface ApplicationConnectionResult extends Result
	{
		ApplicationMetadata getApplicationMetadata();

		String getApplicationStatus();

		String getSessionId();

		boolean getWasLaunched();
	}
}
