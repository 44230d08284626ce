/*
 * Playback core that drives a cast session through CastManager instead of decoding locally.
 * initEngine loads the native libraries and runs the native init, and only on success obtains the
 * shared CastManager and registers as its status listener. Open, play, seek, volume, position and
 * duration then delegate to that manager, while cast status changes and native action callbacks go
 * to the frame provider. Most other core methods return fixed defaults. release frees the native
 * handle and lets go of the cast manager.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

public class BSPCastPB extends BSPBasePBCore implements CastManager.StatusListener
{
	private long nativeHandle = 0;
	private int engineMode = 0;
	private FrameProvider frameProvider = null;
	private boolean engineReady = false, initialized = false;
	private String userAgent = null;
	private CastManager castManager = null;
	/**
	 * Static so the static getLibDataDir can read it; it is set by whichever instance last ran
	 * initEngine.
	 */
	static String dataDir = "";

	/**
	 * Mode 2 tags this core as the cast variant; the handle is passed to each native init and
	 * deinit call.
	 */
	BSPCastPB(long nativeHandleV)
	{
		mode = 2;
		nativeHandle = nativeHandleV;
	}

	private void loadEngineLibraries(PackageManager pm, Context ctx)
	{
		// Paths are set and the libraries loaded only when ensureLoaded reports false, and the
		// final load runs only once the paths are initialized.
		if (!BSPCfd.ensureLoaded(ctx))		
		{
			BSPCfd.setPathsAndCodec(ctx, dataDir);
			if (BSPCfd.isInitialized())
				BSPCfd.loadNortalix();
		}
	}

	private native int initEng(long nativeHandle, int flags, int loadedLibsOnDiskCovers, Object x);


	@Override
	public int initEngine(int engine, String dataPath, PackageManager pm, Context ctx)
	{
		engineMode = engine;
		dataDir = dataPath;
		loadEngineLibraries(pm, ctx);
		
    	// The third native argument is 1 when PrefUtils.isAlwaysEnabled holds for this context,
    	// otherwise 0.
    	int loadedLibsOnDiskCovers = PrefUtils.isAlwaysEnabled(ctx)?1:0;

		int res = initEng(nativeHandle, engine, loadedLibsOnDiskCovers, ctx);
		// Only a result of 0 counts as ready, but initialized is set either way. On failure
		// castManager stays null, so open falls back to action 0x01 and play and seek do nothing.
		engineReady = res == 0;
		initialized = true;
		if (engineReady)
		{
			castManager = CastManager.getInstance(ctx);
			castManager.addStatusListener(this);
		}
		return res;
	}

	/**
	 * Returns 0 rather than the native handle.
	 */
	@Override
	public long getHandle() {
		return 0L;
	}

	@Override
	public int getStreamCount(int mode) {
		return 0;
	}

	private native int getFFVer(int index);

	@Override
	public int getFfmpegVersion(int index)
	{
		return getFFVer(index);
	}

	@Override
	public void open(SurfaceHolder holder, String path, long fileId)
	{
		// With a cast manager, the media at path loads; without one, the frame provider gets action
		// 0x01 instead.
		if (castManager != null)
		{
			castManager.loadMedia(path, fileId);

			return;
		}
		else if (frameProvider != null)
			frameProvider.onAction(0x01);
	}

	@Override
	public void attachSurface(SurfaceHolder holder, String path) 
	{
	}

	@Override
	public void setOption(int width, int height)
	{
	}

	@Override
	public int getVideoDimForAspect(int audioOutSuggestedBufsize,
			int maxQueuedBytes, int bufferLowInMs, double fpsMs) {
		return 0;
	}

	@Override
	public int getSubtitleText(int infoFlag, StringBuffer sbuf) {
		return 0;
	}

	@Override
	public int loadSubtitleData(ByteBuffer buffer) {
		return 0;
	}

	@Override
	public int getCoverImage(ByteBuffer buffer, int offset, int length) {
		return 0;
	}

	@Override
	public int setSurface(Surface surface, int w) {
		return 0;
	}

	@Override
	public void trackFps(boolean loop) {

	}

	@Override
	public void setTimeoutMs(int millis) {

	}

	@Override
	public void selectTrack(int position) {

	}

	@Override
	public void reset() {

	}

	@Override
	public void setStreamType(int rootPos) {

	}

	@Override
	public void setSpeed(int v)
	{

	}

	@Override
	public Object[] querySubtitles(int flags, String facts, String merges)
	{
		return null;
	}

	@Override
	public void setTextEncoding(String path) {

	}

	@Override
	public Object[] getTrackInfo(int trackId, int field) {
		return null;
	}

	private native void deInit(long nativeHandle);

	@Override
	public void release()
	{
		engineReady = false;
		// The native side is freed before the handle is zeroed; the cast manager is then stopped,
		// with this core unregistered first, and nulled so later calls take their fallback
		// branches.
		deInit(nativeHandle);
		nativeHandle = 0;
		if (castManager != null)
		{
			castManager.removeStatusListener(this);
			castManager.stop();
			// Lets go of this engine's hold on the shared CastManager; the last holder's release
			// tears it down.
			CastManager.release();
			castManager = null;
		}
	}

	@Override
	public int getSubtitleBitmap(Bitmap icon, int len)
	{
		return 0;
	}

	static String getLibDataDir()
	{
		return null;
	}
	/**
	 * Index 0 gives the ffmpeg path and 1 the mplay path. Each is recomputed from dataDir when it
	 * is null or at most 3 characters long; any other index, such as 2, yields "ERR".
	 */
	static String getLibDataDir(int index)
	{
		if (index == 0)
		{
			if (BSPCfd.ffmpegPath == null || BSPCfd.ffmpegPath.length() <= 3)
				BSPCfd.setPathsAndCodec(null, dataDir);
			return BSPCfd.ffmpegPath;
		}
		else if (index == 1)
		{
			if (BSPCfd.mplayPath == null || BSPCfd.mplayPath.length() <= 3)
				BSPCfd.setPathsAndCodec(null, dataDir);
			return BSPCfd.mplayPath;
		}
		return "ERR";
	}

	/**
	 * Forwards the action code to the frame provider; it is dropped when none is set.
	 */
	public void actionCallback(int a)
	{
		if (frameProvider != null)
			frameProvider.onAction(a);
	}

	/**
	 * Returns the frame provider's bitmap at the requested size, or null when no provider is set.
	 */
	public Bitmap resizeSubBitmap(int w, int h)
	{
		if (frameProvider != null)
			return frameProvider.getFrame(w, h);
		return null;
	}
	
	@Override
	public void setFrameProvider(FrameProvider frameProvider)
	{
		this.frameProvider = frameProvider;
	}

	@Override
	public void setSubtitleTrack(int track) {
	}

	/**
	 * Stored as the user agent; null or a single character such as "a" is replaced by "ERR0".
	 */
	@Override
	public void setSource(String ua)
	{
		if (ua != null && ua.length() >= 2)
			userAgent = ua;
		else
			userAgent = "ERR0";
	}

	@Override
	public void setRange(int startPos, int endPos)
	{
	}

	@Override
	public void play() {
		if (castManager != null)
			castManager.resume();
	}

	@Override
	public void stop() {

	}

	/**
	 * Without a cast manager, these report a volume of 10 out of a maximum of 100.
	 */
	public int getCastVolume()
	{
		return (castManager != null)? castManager.getVolume():10;
	}

	public int getMaxCastVolume()
	{
		return (castManager != null)? castManager.getDefaultVolume():100;
	}

	public void setCastVolume(int volume)
	{
		if (castManager != null)
			castManager.setVolume(volume);
	}


	/**
	 * Playing means the cast manager has media loaded; without a manager this is false.
	 */
	@Override
	public boolean isPlaying() {
		return (castManager != null)? castManager.isLoaded():false;
	}

	@Override
	public void pause() {
	}

	/**
	 * Reports the cast manager's playing state, and true when there is no manager.
	 */
	@Override
	public boolean isBuffering()
	{
		return (castManager != null)? castManager.isPlaying():true;
	}

	@Override
	public void seekToMicros(double seconds)
	{
		// The value is divided by 1000 and truncated, so 5,000,000 reaches seekTo as 5000 and 1999
		// becomes 1.
		if (castManager != null)
			castManager.seekTo((long)(seconds / 1000.0));
	}

	@Override
	public void setSubtitleDelay(int seconds)
	{
	}

	@Override
	public int getTrackCount(int f) {
		return -1;
	}

	@Override
	public boolean isSeekable() {
		return false;
	}

	@Override
	public boolean isSeeking() {
		return false;
	}

	@Override
	public boolean isInitDone() {
		return false;
	}

	@Override
	public int refreshImage()
	{
		return 0;
	}

	@Override
	public double getFramesPerSecond(boolean root) {
		return 0;
	}

	@Override
	public int getCurrentImage(ByteBuffer buffer) {
		return 0;
	}

	@Override
	public void setAudioSession(int surfOpaqueId) {

	}

	@Override
	public boolean hasVideo()
	{
		return true;
	}

	@Override
	public int setStreamCount(int cprtInfo) {
		return 0;
	}

	@Override
	public String getMetadata(String key)
	{
		return null;
	}

	@Override
	public int getCurrentPosition()
	{
		// The manager's long position and duration are cast to int; with no manager, both are 0.
		return (int)((castManager != null)? castManager.getStreamPosition() : 0);
	}

	@Override
	public int getDuration()
	{
		return (int)((castManager != null)? castManager.getStreamDuration() : 0);
	}

	@Override
	public int getVideoHeight() {
		return 0;
	}

	@Override
	public int getVideoWidth() {
		return 0;
	}

	@Override
	public int getStatusCode() {
		return 0;
	}

	@Override
	public int getErrorState() {
		return 0;
	}

	@Override
	public int getWidth() {
		return 0;
	}

	@Override
	public int getHeight() {
		return 0;
	}

	@Override
	public int getBitrate() {
		return 0;
	}

	@Override
	public int getResizedVideoDim() {
		return 0;
	}

	@Override
	public int getBufferPercent() {
		return 0;
	}

	@Override
	public void setBackend(int mode) {
	}

	@Override
	public int loadSubtitleFile(String format) {
		return 0;
	}

	@Override
	public int setLocalFileName(String code) {
		return -1;
	}

	@Override
	public double getVideoAspectRatio() {
		return 0;
	}

	@Override
	public int setStreamCount(int startOffset, int endOffset) {
		return 0;
	}

	@Override
	public int setMuted(boolean muting) {
		return 0;
	}

	@Override
	public void start() {

	}

	/**
	 * Cast status codes go out through the same onAction channel as actionCallback and open's
	 * 0x01.
	 */
	@Override
	public void onStatusChanged(int type) {
		if (frameProvider != null)
			frameProvider.onAction(type);
	}
}
