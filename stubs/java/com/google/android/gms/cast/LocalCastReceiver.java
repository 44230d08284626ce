// Stand-in for a cast receiver device, not the real library (nor a real device): the one receiver that media route
// discovery finds on this machine. It runs the application a sender launches or joins, loads the media URL it is
// sent with a real HTTP GET (only to addresses of this machine: loopback), works out the duration from what it reads
// (an MP4 movie header, a WAV or YUV4MPEG2 header with the length, else the length at a fixed bitrate), keeps the
// play position on a clock started at play and reports its player state to the senders' media channels as media
// status messages. All it does runs, and every report is posted, on the main Looper.
package com.google.android.gms.cast;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.gms.common.api.Status;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public final class LocalCastReceiver
{
	static final String MEDIA_NAMESPACE = "urn:x-cast:com.google.cast.media";
	private static final int STATUS_APPLICATION_NOT_FOUND = 2004;
	private static final int STATUS_APPLICATION_NOT_RUNNING = 2005;
	private static final String[] STATE_NAMES = {"UNKNOWN", "IDLE", "PLAYING", "PAUSED", "BUFFERING"};
	// bit/s taken for media of which only the length is known
	private static final int AUDIO_BITRATE = 128000;
	private static final int VIDEO_BITRATE = 1000000;
	private static final int HEAD_BYTES = 65536;

	private static LocalCastReceiver current;

	private final Context owner;
	private final CastDevice device;
	private final String name;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private final ArrayList<Link> links = new ArrayList<>();
	private volatile double volume = 1.0;
	private String applicationId;
	private String sessionId;
	// the media session
	private int mediaSessionId;
	private String contentId;
	private String contentType;
	private long duration = -1;
	private int playerState = MediaStatus.PLAYER_STATE_IDLE;
	private String idleReason;
	private long basePosition;
	private long clockStart;
	private int endToken;

	private LocalCastReceiver(Context owner)
	{
		this.owner = owner;
		device = new CastDevice(UUID.randomUUID().toString());
		name = "Cast receiver on " + InetAddress.getLoopbackAddress().getHostName();
	}

	/** Route discovery: the receiver on this machine answers every cast control category (it runs any application). */
	public static synchronized LocalCastReceiver discover(Context context, String controlCategory)
	{
		if (controlCategory == null || !controlCategory.startsWith(CastMediaControlIntent.CATEGORY_CAST))
			return null;
		final Context app = context.getApplicationContext();
		if (current == null || current.owner != app)
			current = new LocalCastReceiver(app);
		return current;
	}

	static synchronized LocalCastReceiver find(CastDevice castDevice)
	{
		if (current == null || castDevice == null || !current.device.getDeviceId().equals(castDevice.getDeviceId()))
			return null;
		return current;
	}

	public String getId()
	{
		return device.getDeviceId();
	}

	public String getName()
	{
		return name;
	}

	public Bundle getExtras()
	{
		final Bundle extras = new Bundle();
		device.putInBundle(extras);
		return extras;
	}

	/** One sender's connection. */
	static final class Link
	{
		final LocalCastReceiver receiver;
		final CastDevice device;
		final Cast.Listener listener;
		final ConcurrentHashMap<String, Cast.MessageReceivedCallback> channels = new ConcurrentHashMap<>();
		volatile boolean attached = true;
		boolean joined;

		Link(LocalCastReceiver receiver, CastDevice device, Cast.Listener listener)
		{
			this.receiver = receiver;
			this.device = device;
			this.listener = listener;
		}
	}

	Link attach(CastDevice castDevice, Cast.Listener listener)
	{
		final Link link = new Link(this, castDevice, listener);
		handler.post(() -> links.add(link));
		return link;
	}

	void detach(final Link link)
	{
		link.attached = false;
		handler.post(() -> links.remove(link));
	}

	void launch(final Link link, final String appId, final boolean relaunchIfRunning, final Pending<Cast.ApplicationConnectionResult> result)
	{
		handler.post(() ->
		{
			if (!link.attached)
				return;
			// Only a null or empty application id is refused with APPLICATION_NOT_FOUND here; any
			// other id launches, unlike a real receiver, which refuses an id it has no application
			// for.
			if (appId == null || appId.length() == 0)
			{
				result.deliver(new AppResult(new Status(STATUS_APPLICATION_NOT_FOUND), null, null, null, false));
				return;
			}
			boolean launched = false;
			if (relaunchIfRunning || !appId.equals(applicationId))
			{
				closeApplication(link);
				applicationId = appId;
				sessionId = UUID.randomUUID().toString();
				launched = true;
			}
			link.joined = true;
			for (Link l : links)
			{
				if (l.joined)
					post(l, () -> l.listener.onApplicationStatusChanged());
			}
			result.deliver(new AppResult(new Status(0), new ApplicationMetadata(appId), applicationStatus(), sessionId, launched));
		});
	}

	void stopApplication(final Link link, final Pending<Status> result)
	{
		handler.post(() ->
		{
			if (!link.attached)
				return;
			if (applicationId == null)
			{
				result.deliver(new Status(STATUS_APPLICATION_NOT_RUNNING));
				return;
			}
			closeApplication(link);
			result.deliver(new Status(0));
		});
	}

	/** Ends the running application: its media stops, and the other senders in it are told. */
	private void closeApplication(Link by)
	{
		if (applicationId == null)
			return;
		endToken++;
		contentId = null;
		playerState = MediaStatus.PLAYER_STATE_IDLE;
		for (Link l : links)
		{
			if (l.joined && l != by)
				post(l, () -> l.listener.onApplicationDisconnected(0));
			l.joined = false;
		}
		applicationId = null;
		sessionId = null;
	}

	private String applicationStatus()
	{
		return contentId == null ? applicationId : STATE_NAMES[playerState] + " " + contentId;
	}

	double getVolume()
	{
		return volume;
	}

	/**
	 * Only the stored level changes and the senders' listeners are told; no sound is produced or
	 * scaled.
	 */
	void setVolume(double level)
	{
		volume = level;
		handler.post(() ->
		{
			for (Link l : links)
				post(l, () -> l.listener.onVolumeChanged());
		});
	}

	void load(final Link link, final long requestId, final MediaInfo info, final boolean autoplay)
	{
		handler.post(() ->
		{
			if (!link.attached)
				return;
			if (!link.joined)
			{
				reply(link, requestId, "LOAD_FAILED");
				return;
			}
			final int session = ++mediaSessionId;
			endToken++;
			contentId = info.contentId;
			contentType = info.contentType;
			duration = -1;
			basePosition = 0;
			idleReason = null;
			playerState = MediaStatus.PLAYER_STATE_BUFFERING;
			broadcast(0);
			// The fetch only works out a duration: nothing past the first HEAD_BYTES is read and
			// nothing is decoded or played.
			final Thread fetch = new Thread(() ->
			{
				final Long found = fetchDuration(info.contentId, info.contentType);
				handler.post(() -> loaded(link, requestId, session, found, autoplay));
			}, "cast-receiver-load");
			fetch.setDaemon(true);
			fetch.start();
		});
	}

	private void loaded(Link link, long requestId, int session, Long found, boolean autoplay)
	{
		if (session != mediaSessionId || contentId == null)
		{
			reply(link, requestId, "LOAD_CANCELLED");
			return;
		}
		if (found == null)
		{
			playerState = MediaStatus.PLAYER_STATE_IDLE;
			idleReason = "ERROR";
			broadcast(0);
			reply(link, requestId, "LOAD_FAILED");
			contentId = null;
			return;
		}
		duration = found;
		basePosition = 0;
		playerState = MediaStatus.PLAYER_STATE_PAUSED;
		if (autoplay)
			start();
		broadcast(requestId);
	}

	/** play, pause, seek (to value ms) and stop of the loaded media. */
	void command(final Link link, final long requestId, final String type, final long value)
	{
		handler.post(() ->
		{
			if (!link.attached)
				return;
			final boolean loaded = contentId != null && (playerState == MediaStatus.PLAYER_STATE_PLAYING || playerState == MediaStatus.PLAYER_STATE_PAUSED);
			if (!link.joined || contentId == null || (!loaded && !type.equals("STOP")))
			{
				reply(link, requestId, "INVALID_REQUEST");
				return;
			}
			if (type.equals("PLAY"))
			{
				if (playerState == MediaStatus.PLAYER_STATE_PAUSED)
					start();
			}
			else if (type.equals("PAUSE"))
			{
				if (playerState == MediaStatus.PLAYER_STATE_PLAYING)
				{
					basePosition = position();
					playerState = MediaStatus.PLAYER_STATE_PAUSED;
					endToken++;
				}
			}
			else if (type.equals("SEEK"))
			{
				basePosition = Math.max(0, duration >= 0 ? Math.min(value, duration) : value);
				clockStart = SystemClock.elapsedRealtime();
				if (playerState == MediaStatus.PLAYER_STATE_PLAYING)
					scheduleEnd();
			}
			else
			{
				basePosition = position();
				playerState = MediaStatus.PLAYER_STATE_IDLE;
				idleReason = "CANCELLED";
				endToken++;
				broadcast(requestId);
				contentId = null;
				return;
			}
			broadcast(requestId);
		});
	}

	private void start()
	{
		clockStart = SystemClock.elapsedRealtime();
		playerState = MediaStatus.PLAYER_STATE_PLAYING;
		scheduleEnd();
	}

	private void scheduleEnd()
	{
		// The end of playback is just a timer for the remaining milliseconds, not the end of a
		// decoded stream; with the duration unknown (-1) no timer is set, so the media stays
		// PLAYING until a command, a new load or the application closing changes it.
		final int token = ++endToken;
		if (duration < 0)
			return;
		handler.postDelayed(() ->
		{
			if (token != endToken || playerState != MediaStatus.PLAYER_STATE_PLAYING)
				return;
			basePosition = duration;
			playerState = MediaStatus.PLAYER_STATE_IDLE;
			idleReason = "FINISHED";
			broadcast(0);
			contentId = null;
		}, Math.max(0, duration - position()));
	}

	private long position()
	{
		if (playerState != MediaStatus.PLAYER_STATE_PLAYING)
			return basePosition;
		final long pos = basePosition + SystemClock.elapsedRealtime() - clockStart;
		return duration >= 0 ? Math.min(pos, duration) : pos;
	}

	private void broadcast(long requestId)
	{
		final String message = statusMessage(requestId);
		for (Link l : links)
		{
			if (l.joined)
				send(l, message);
		}
	}

	private void reply(Link link, long requestId, String type)
	{
		try
		{
			send(link, new JSONObject().put("type", type).put("requestId", requestId).toString());
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private String statusMessage(long requestId)
	{
		try
		{
			final JSONArray status = new JSONArray();
			if (contentId != null)
			{
				final JSONObject media = new JSONObject().put("contentId", contentId).put("contentType", contentType);
				if (duration >= 0)
					media.put("duration", duration / 1000.0);
				final JSONObject entry = new JSONObject().put("mediaSessionId", mediaSessionId).put("playerState", STATE_NAMES[playerState])
						.put("currentTime", position() / 1000.0).put("media", media);
				if (playerState == MediaStatus.PLAYER_STATE_IDLE)
					entry.put("idleReason", idleReason);
				status.put(entry);
			}
			return new JSONObject().put("type", "MEDIA_STATUS").put("requestId", requestId).put("status", status).toString();
		}
		catch (JSONException e)
		{
			throw new IllegalStateException(e);
		}
	}

	private void send(final Link link, final String message)
	{
		handler.post(() ->
		{
			final Cast.MessageReceivedCallback channel = link.channels.get(MEDIA_NAMESPACE);
			if (link.attached && channel != null)
				channel.onMessageReceived(link.device, MEDIA_NAMESPACE, message);
		});
	}

	private void post(final Link link, final Runnable call)
	{
		handler.post(() ->
		{
			if (link.attached)
				call.run();
		});
	}

	/**
	 * GETs the media as a player does and works out its duration in ms (-1 when it cannot be known); null when it
	 * cannot be fetched or holds nothing.
	 */
	private static Long fetchDuration(String url, String contentType)
	{
		HttpURLConnection connection = null;
		try
		{
			final URL u = new URL(url);
			if (!(u.getProtocol().equals("http") || u.getProtocol().equals("https")) || !isThisMachine(u.getHost()))
				return null;
			connection = (HttpURLConnection) u.openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
				return null;
			long length = connection.getContentLengthLong();
			final byte[] head = new byte[HEAD_BYTES];
			int n = 0;
			final InputStream in = connection.getInputStream();
			for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; n += r)
				;
			in.close();
			if (n == 0)
				return null;
			if (length < 0 && n < head.length)
				length = n;
			final long mp4 = mp4Duration(head, n), read = mp4 >= 0 ? mp4 : rawDuration(head, n, length);
			if (read >= 0)
				return read;
			if (length < 0)
				return -1L;
			final int bitrate = contentType != null && contentType.startsWith("audio/") ? AUDIO_BITRATE : VIDEO_BITRATE;
			// The duration here is guessed from the byte count, not read from the stream as a real
			// player would: a 1,600,000-byte audio file gives 1,600,000 × 8000 / 128000 = 100,000
			// ms.
			return length * 8000 / bitrate;
		}
		catch (IOException e)
		{
			return null;
		}
		finally
		{
			if (connection != null)
				connection.disconnect();
		}
	}

	/** Only this machine is reached: localhost, or a literal loopback/any-local address (no name is looked up). */
	private static boolean isThisMachine(String host)
	{
		if ("localhost".equalsIgnoreCase(host))
			return true;
		if (!host.matches("[0-9.]+|\\[[0-9a-fA-F:.]+\\]"))
			return false;
		try
		{
			final InetAddress address = InetAddress.getByName(host);
			return address.isLoopbackAddress() || address.isAnyLocalAddress();
		}
		catch (IOException e)
		{
			return false;
		}
	}

	/** Duration in ms from an MP4 movie header (moov/mvhd) among the first bytes read, or -1. */
	private static long mp4Duration(byte[] b, int n)
	{
		int p = 0;
		while (p + 8 <= n)
		{
			final long size = u32(b, p);
			final String type = new String(b, p + 4, 4, StandardCharsets.US_ASCII);
			if (type.equals("moov"))
			{
				p += 8;
				continue;
			}
			if (type.equals("mvhd"))
			{
				final boolean v1 = b[p + 8] == 1;
				final int q = p + 12 + (v1 ? 16 : 8);
				if (q + (v1 ? 12 : 8) > n)
					return -1;
				final long timescale = u32(b, q);
				final long units = v1 ? (u32(b, q + 4) << 32) | u32(b, q + 8) : u32(b, q + 4);
				return timescale > 0 ? units * 1000 / timescale : -1;
			}
			if (size < 8 || size > n - p)
				return -1;
			p += (int) size;
		}
		return -1;
	}

	/**
	 * Duration in ms of the formats the engine stand-in reads, or -1: a RIFF WAVE from its byte rate and data size,
	 * a YUV4MPEG2 stream from the whole frames (header line and 4:2:0 picture) that its length holds at its rate.
	 */
	private static long rawDuration(byte[] b, int n, long length)
	{
		final String text = new String(b, 0, n, StandardCharsets.ISO_8859_1);
		if (text.startsWith("RIFF") && text.startsWith("WAVE", 8))
		{
			long byteRate = 0;
			for (long p = 12; p + 8 <= n; p += 8 + ((le32(b, (int) p + 4) + 1) & ~1L))
				if (text.startsWith("fmt ", (int) p) && p + 20 <= n)
					byteRate = le32(b, (int) p + 16);
				else if (text.startsWith("data", (int) p) && byteRate > 0)
					return Math.min(le32(b, (int) p + 4), length >= 0 ? length - p - 8 : Long.MAX_VALUE) * 1000 / byteRate;
			return -1;
		}
		final int eol = text.indexOf('\n'), frame = text.indexOf('\n', eol + 1);
		if (!text.startsWith("YUV4MPEG2 ") || eol < 0 || frame < 0 || length < 0)
			return -1;
		long w = 0, h = 0, rate = 25, scale = 1;
		for (String field : text.substring(10, eol).split(" "))
			if (field.matches("[WH][0-9]+"))
				if (field.charAt(0) == 'W')
					w = Long.parseLong(field.substring(1));
				else
					h = Long.parseLong(field.substring(1));
			else if (field.matches("F[0-9]+:[0-9]+"))
			{
				rate = Long.parseLong(field.substring(1, field.indexOf(':')));
				scale = Long.parseLong(field.substring(field.indexOf(':') + 1));
			}
		final long frameSize = frame - eol + w * h + 2 * ((w + 1) / 2) * ((h + 1) / 2);
		return w > 0 && h > 0 && rate > 0 ? (length - eol - 1) / frameSize * 1000 * scale / rate : -1;
	}

	private static long le32(byte[] b, int p)
	{
		return (b[p] & 0xffL) | ((b[p + 1] & 0xffL) << 8) | ((b[p + 2] & 0xffL) << 16) | ((b[p + 3] & 0xffL) << 24);
	}

	private static long u32(byte[] b, int p)
	{
		return ((b[p] & 0xffL) << 24) | ((b[p + 1] & 0xffL) << 16) | ((b[p + 2] & 0xffL) << 8) | (b[p + 3] & 0xffL);
	}

	private static final class AppResult implements Cast.ApplicationConnectionResult
	{
		private final Status status;
		private final ApplicationMetadata metadata;
		private final String applicationStatus;
		private final String sessionId;
		private final boolean wasLaunched;

		AppResult(Status status, ApplicationMetadata metadata, String applicationStatus, String sessionId, boolean wasLaunched)
		{
			this.status = status;
			this.metadata = metadata;
			this.applicationStatus = applicationStatus;
			this.sessionId = sessionId;
			this.wasLaunched = wasLaunched;
		}

		@Override
		public Status getStatus()
		{
			return status;
		}

		@Override
		public ApplicationMetadata getApplicationMetadata()
		{
			return metadata;
		}

		@Override
		public String getApplicationStatus()
		{
			return applicationStatus;
		}

		@Override
		public String getSessionId()
		{
			return sessionId;
		}

		@Override
		public boolean getWasLaunched()
		{
			return wasLaunched;
		}
	}
}
