// Stand-in for Play services' Api, not the real library: one service a GoogleApiClient can be built with. Here each
// Api says itself how a client reaches its service (connect) and lets go of it (disconnect).
package com.google.android.gms.common.api;

public abstract class Api<O extends Api.ApiOptions>
{
	public interface ApiOptions
	{
		public interface HasOptions extends ApiOptions
		{
		}
	}

	/** Opens the client's link to the service; false when the service cannot be reached. */
	protected abstract boolean connect(GoogleApiClient client, O options);

	protected abstract void disconnect(GoogleApiClient client, O options);
}
