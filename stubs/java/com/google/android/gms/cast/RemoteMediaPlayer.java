// Stand-in for Play services' RemoteMediaPlayer, not the real library: sends load/play/pause/seek/stop to the receiver
// its client is connected to and, as the MessageReceivedCallback of the media namespace, reads the receiver's media
// status messages: they complete its pending requests and update the status, duration and position it reports.
package com.google.android.gms.cast;

import android.os.SystemClock;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicLong;

public class RemoteMediaPlayer implements Cast.MessageReceivedCallback
{
	private static final int STATUS_FAILED = 2100;
	private static final AtomicLong nextRequestId = new AtomicLong(1);

	private final HashMap<Long, Pending<MediaChannelResult>> requests = new HashMap<>();
	private OnStatusUpdatedListener statusListener;
	private OnMetadataUpdatedListener metadataListener;
	private volatile MediaStatus mediaStatus;
	private volatile long statusTime;
	private String contentId;

	public String getNamespace()
	{
		return LocalCastReceiver.MEDIA_NAMESPACE;
	}

	public void setOnStatusUpdatedListener(OnStatusUpdatedListener listener)
	{
		statusListener = listener;
	}

	public void setOnMetadataUpdatedListener(OnMetadataUpdatedListener listener)
	{
		metadataListener = listener;
	}

	public MediaStatus getMediaStatus()
	{
		return mediaStatus;
	}

	public long getStreamDuration()
	{
		final MediaStatus status = mediaStatus;
		return status == null ? 0 : status.streamDuration;
	}

	/** The last reported position, moved on by the time since the report while playing. */
	public long getApproximateStreamPosition()
	{
		final MediaStatus status = mediaStatus;
		if (status == null)
			return 0;
		long pos = status.streamPosition;
		if (status.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING)
			pos += SystemClock.elapsedRealtime() - statusTime;
		return status.streamDuration >= 0 ? Math.min(pos, status.streamDuration) : pos;
	}

	public PendingResult<MediaChannelResult> load(GoogleApiClient client, MediaInfo mediaInfo, boolean autoplay)
	{
		final LocalCastReceiver.Link link = Cast.linkOf(client);
		final Pending<MediaChannelResult> result = new Pending<>();
		// Unlike the library, which sends the request to the receiver as a message on the media
		// channel, this stub calls the in-process receiver directly; only the receiver's replies
		// come back as messages, through onMessageReceived.
		link.receiver.load(link, track(result), mediaInfo, autoplay);
		return result;
	}

	public PendingResult<MediaChannelResult> play(GoogleApiClient client)
	{
		return command(client, "PLAY", 0);
	}

	public PendingResult<MediaChannelResult> pause(GoogleApiClient client)
	{
		return command(client, "PAUSE", 0);
	}

	public PendingResult<MediaChannelResult> seek(GoogleApiClient client, long position)
	{
		return command(client, "SEEK", position);
	}

	public PendingResult<MediaChannelResult> stop(GoogleApiClient client)
	{
		return command(client, "STOP", 0);
	}

	private PendingResult<MediaChannelResult> command(GoogleApiClient client, String type, long value)
	{
		final LocalCastReceiver.Link link = Cast.linkOf(client);
		final Pending<MediaChannelResult> result = new Pending<>();
		link.receiver.command(link, track(result), type, value);
		return result;
	}

	private long track(Pending<MediaChannelResult> result)
	{
		final long id = nextRequestId.getAndIncrement();
		synchronized (requests)
		{
			requests.put(id, result);
		}
		return id;
	}

	private void complete(long requestId, int statusCode)
	{
		final Pending<MediaChannelResult> result;
		synchronized (requests)
		{
			result = requests.remove(requestId);
		}
		if (result != null)
			result.deliver(new ChannelResult(new Status(statusCode)));
	}

	@Override
	public void onMessageReceived(CastDevice castDevice, String namespace, String message)
	{
		try
		{
			final JSONObject msg = new JSONObject(message);
			final long requestId = msg.optLong("requestId");
			if (!msg.optString("type").equals("MEDIA_STATUS"))
			{
				complete(requestId, STATUS_FAILED);
				return;
			}
			final JSONArray entries = msg.getJSONArray("status");
			String newContentId = null;
			if (entries.length() > 0)
			{
				final JSONObject entry = entries.getJSONObject(0);
				final JSONObject media = entry.getJSONObject("media");
				newContentId = media.optString("contentId", null);
				final long duration = media.has("duration") ? Math.round(media.getDouble("duration") * 1000) : -1;
				statusTime = SystemClock.elapsedRealtime();
				mediaStatus = new MediaStatus(stateOf(entry.getString("playerState")), Math.round(entry.getDouble("currentTime") * 1000), duration);
			}
			else
			{
				mediaStatus = null;
			}
			final boolean newMedia = newContentId != null && !newContentId.equals(contentId);
			contentId = newContentId;
			if (newMedia && metadataListener != null)
				metadataListener.onMetadataUpdated();
			if (statusListener != null)
				statusListener.onStatusUpdated();
			complete(requestId, 0);
		}
		catch (JSONException e)
		{
		}
	}

	private static int stateOf(String name)
	{
		switch (name)
		{
			case "IDLE":
				return MediaStatus.PLAYER_STATE_IDLE;
			case "PLAYING":
				return MediaStatus.PLAYER_STATE_PLAYING;
			case "PAUSED":
				return MediaStatus.PLAYER_STATE_PAUSED;
			case "BUFFERING":
				return MediaStatus.PLAYER_STATE_BUFFERING;
			default:
				return MediaStatus.PLAYER_STATE_UNKNOWN;
		}
	}

	public interface MediaChannelResult extends Result
	{
	}

	private static final class ChannelResult implements MediaChannelResult
	{
		private final Status status;

		ChannelResult(Status status)
		{
			this.status = status;
		}

		@Override
		public Status getStatus()
		{
			return status;
		}
	}

	public interface OnStatusUpdatedListener
	{
		void onStatusUpdated();
	}

	public interface OnMetadataUpdatedListener
	{
		void onMetadataUpdated();
	}
}
