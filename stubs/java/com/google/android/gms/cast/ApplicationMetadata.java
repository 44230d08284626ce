// Stand-in for Play services' ApplicationMetadata, not the real library: which application a receiver runs.
package com.google.android.gms.cast;

public final class ApplicationMetadata
{
	private final String applicationId;

	ApplicationMetadata(String applicationId)
	{
		this.applicationId = applicationId;
	}
}
