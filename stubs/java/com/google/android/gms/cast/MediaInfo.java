// Stand-in for Play services' MediaInfo, not the real library: what a receiver is asked to load (the URL it fetches,
// its content type, stream type and metadata).
package com.google.android.gms.cast;

public final class MediaInfo
{
	public static final int STREAM_TYPE_BUFFERED = 1;

	final String contentId;
	String contentType;
	int streamType;
	MediaMetadata metadata;

	private MediaInfo(String contentId)
	{
		this.contentId = contentId;
	}

	public static class Builder
	{
		private final MediaInfo info;

		public Builder(String contentId)
		{
			info = new MediaInfo(contentId);
		}

		public Builder setContentType(String contentType)
		{
			info.contentType = contentType;
			return this;
		}

		public Builder setStreamType(int streamType)
		{
			info.streamType = streamType;
			return this;
		}

		public Builder setMetadata(MediaMetadata metadata)
		{
			info.metadata = metadata;
			return this;
		}

		public MediaInfo build()
		{
			return info;
		}
	}
}
