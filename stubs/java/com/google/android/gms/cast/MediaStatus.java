// Stand-in for Play services' MediaStatus, not the real library: the player state, position and duration that the
// receiver last reported to a RemoteMediaPlayer.
package com.google.android.gms.cast;

public final class MediaStatus
{
	public static final int PLAYER_STATE_UNKNOWN = 0;
	public static final int PLAYER_STATE_IDLE = 1;
	public static final int PLAYER_STATE_PLAYING = 2;
	public static final int PLAYER_STATE_PAUSED = 3;
	public static final int PLAYER_STATE_BUFFERING = 4;

	private final int playerState;
	final long streamPosition;
	final long streamDuration;

	MediaStatus(int playerState, long streamPosition, long streamDuration)
	{
		this.playerState = playerState;
		this.streamPosition = streamPosition;
		this.streamDuration = streamDuration;
	}

	public int getPlayerState()
	{
		return playerState;
	}
}
