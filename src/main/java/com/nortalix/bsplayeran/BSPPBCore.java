/*
 * Wraps a media player engine behind BSPBasePBCore, with the backend field choosing between native
 * calls that carry handle and option codes, and an Android MediaPlayer whose callbacks become
 * action codes for a FrameProvider. The expected order is: construct with a handle, call
 * initEngine to load libraries and start the native engine, call setBackend, call open, then
 * release. Pause, stop, status queries, subtitle, image and most option calls go to native code
 * whatever backend is set. The prepared, sizeKnown and sizeReported flags are shared by
 * onPrepared, onVideoSizeChanged, isPlaying and releasePlayer, and they decide when readiness
 * (action 0) is reported.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Playback goes through one of two back ends picked by the backend field: 0 routes calls to the native engine
 * through handle, 1 drives an Android MediaPlayer. Other backend values make most calls fall through
 * to a neutral return.
 */
public class BSPPBCore extends BSPBasePBCore implements MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
	/**
	 * Receives action codes through actionCallback and supplies frames through resizeSubBitmap;
	 * while it is null, both calls do nothing and resizeSubBitmap returns null.
	 */
	private FrameProvider listener = null;
private boolean engineReady = false;
private boolean ready = false;
    /**
     * Static, so the data directory stored by the last initEngine call is also what the static
     * getLibDataDir passes on when it rebuilds library paths.
     */
    static  String libPath="";
    private static boolean loaded=false;
    /**
     * Set only by setBackend; it decides both which back end each call uses and what release
     * tears down.
     */
    private int backend = 0;
    private MediaPlayer mediaPlayer = null;
    /**
     * Set only from MediaPlayer callbacks: sizeKnown once a nonzero width and height are seen,
     * prepared in onPrepared, and sizeReported on any size callback, including 0x0.
     */
    private boolean sizeKnown = false;
    private boolean prepared = false;
    private boolean sizeReported = false;
    /**
     * Filled only on the MediaPlayer backend, and left at 0 when no nonzero size is seen;
     * getVideoWidth and getVideoHeight return these fields under either backend.
     */
    private int videoWidth = 0;
    private int videoHeight = 0;
    //----------------------------------------------------------
	@Override
	public int initEngine( int mode,String dataDir, PackageManager pm, Context ctx) {
		int rv = -1;
			engineType = mode;
        libPath = dataDir;
		prepareLibs(pm, ctx);
		// The preference reaches the native init as the integer 1 or 0.
		boolean QF = PrefUtils.isAlwaysEnabled(ctx);

		// A return of 0 means success, and only then is option 0x8002 set to the region mask.
		rv = initEng(handle, mode,QF ? 1:0, ctx);
		if (rv == 0)
			setOption(0x8002, PrefUtils.getRegionMask(ctx));
		engineReady = (rv == 0);
		// ready becomes true even when init fails; engineReady alone records success, and isInitDone
		// reports ready.
		ready = true;
		return rv;
	}

	@Override
	public long getHandle() {
		return handle;
	}

	private int engineType = 0;
	private long handle = 0;
	/**
	 * The handle is stored for every later native call that takes one; engineReady stays false
	 * until initEngine succeeds.
	 */
	BSPPBCore(long handle) {
		mode = 1;
		this.handle = handle;
	}

	@Override
	public void setBackend(int backend) {
		this.backend = backend;
	}

	@Override
	public void release() {
		engineReady = false;
		// Backend 0 deinitializes the native engine and backend 1 releases the player; handle is
		// zeroed under any backend, so later native calls receive 0.
		if (this.backend == 0)
			deInit(handle);
		else if (this.backend == 1)
			releasePlayer();
		handle = 0;
	}

	@Override
	public int getTrackCount(int mediaTrackVideo) {
		// The track count comes from option 0x12; the result is -1 unless backend 0 is set and the
		// engine is ready.
		if (this.backend == 0 && engineReady)
			return setPEOptions(handle, 0x12, mediaTrackVideo);
		else
			return -1;
	}

	@Override
	public boolean isSeeking() {
		return getStatus(0x10000000) == 1;
	}

	@Override
	public boolean isInitDone() {
		return ready;
	}

	@Override
	public void setSource(String path) {
		 if(path.startsWith("mms://"))
 	        {
 	        	path = path.replace("mms://", "mmst://" );
 	        }
           	// A content:/ URI (matched without regard to case) is opened read-only through the
           	// app's content resolver, and its descriptor is passed with the path and closed after
           	// setFileName returns. If opening throws, the exception is swallowed and no file name
           	// is set.
           	if (path != null && path.toLowerCase().startsWith("content:/")) {
           		
           		Uri uri=Uri.parse(path);
           		ParcelFileDescriptor videoDescriptor=null;
           		try {
           			videoDescriptor=BSPApplication.getAppContext().getContentResolver().openFileDescriptor(uri, "r");
           			FileDescriptor fd = videoDescriptor.getFileDescriptor();
           			setFileName(handle,path,fd);
           			videoDescriptor.close();
           		} catch (Exception e) {
           			
           		}
           		 
           	} else
   				setFileName(handle,path, null);
	}
		
	

	@Override
	public int setLocalFileName(String filePath) {
		if (filePath.contains("://"))
			return -1;
		return setFileName2(handle, filePath, null);

	}

	@Override
	public void setOption(int option, int value) {
		setPEOptions(handle, option, value);
	}

	@Override
	public int getCurrentPosition() {
		// Backend 0 asks the native side, which takes no handle; backend 1 reads the player's
		// millisecond position, or 0 with no player; any other backend gives 0.
		if (this.backend == 0)
			return getPos();
		else if (this.backend == 1)
			return mediaPlayer == null ? 0:mediaPlayer.getCurrentPosition();
		return 0;
		
	}

	@Override
	public int getDuration() {
		if (this.backend == 0)
			return getDuration(handle);
		else if (this.backend == 1)
			return mediaPlayer == null ? 0:mediaPlayer.getDuration();
		return 0;
	}

	@Override
	public void seekToMicros(double time) {
		if (this.backend == 0)
			setPos(time);
		else if (this.backend == 1)
			{
			// With no player the seek is dropped; otherwise 2,500,000 microseconds becomes a
			// seekTo of 2500 ms, and the int cast drops any fraction.
			if (this.mediaPlayer != null)
			{
				// time is in microseconds; MediaPlayer takes milliseconds.
				this.mediaPlayer.seekTo((int)(time/1000));
			}
			}
		
	}

	@Override
	public boolean isPlaying() {
		// Backend 0 requires a ready engine and status query 1 equal to 3. Backend 1 reports
		// readiness (prepared and a size callback seen), not whether the player is actually
		// running.
		if (this.backend == 0)
			return engineReady && getStatus(1) == 3;
		else if (this.backend == 1)
			return mediaPlayer != null && prepared && sizeReported;
		else
		return false;
	}

	@Override
	public boolean isBuffering() {
		// Backend 0 reports buffering when status query 2 is 0; backend 1 counts any existing
		// player that is not running, including a paused one.
		if (this.backend == 0)
			return getStatus(2) == 0;
		else if (this.backend == 1)
			return mediaPlayer != null && !mediaPlayer.isPlaying();
		else
		return false;
		
	}

	@Override
	public void play() {
		if (this.backend == 0)
			bspAction (handle, 3);
		else if (this.backend == 1)
		{
			// On backend 1, play toggles: a running player is paused and any other is started,
			// while backend 0 sends native action 3.
			if (this.mediaPlayer != null)
			{
				if(mediaPlayer.isPlaying())
		        
		       mediaPlayer.pause();
				else
				mediaPlayer.start();
			}
		}
	}

	@Override
	public void pause() {
		// Native action 6 is sent whatever backend is set.
		bspAction (handle, 6);
	}

	@Override
	public void stop() {
		bspAction (handle, 7);
	}

	@Override
	public void start() {
		// Backend 0 sends native action 1; backend 1 starts an existing player with no toggling.
		if (this.backend == 0)
			bspAction (handle, 1);
	 else if (this.backend == 1)
		{
		if (this.mediaPlayer != null)
			mediaPlayer.start();
		}
	}

	@Override
	public boolean hasVideo() {
		return getStatus(3) != 0;
	}

	@Override
	public int getHeight() {
		return getStatus(5);
	}

	@Override
	public void setSubtitleTrack(int track) {
		setPEOptions(handle, 19, track);
	}

	@Override
	public void open(SurfaceHolder holder, String filePath,long fileId) {
		// Backend 0 opens the source already given through setSource or setLocalFileName with
		// action 5; backend 1 builds a new player from filePath.
		if (this.backend == 0)
			bspAction (handle, 5);
		else if (this.backend == 1)
			startPlayer(holder,filePath);
	}

	@Override
	public void setTextEncoding(String encoding) {
		setEncoding(encoding);
	}

	@Override
	public int loadSubtitleFile(String path) {
		return loadSubtitles(path);
	}

	@Override
	public int loadSubtitleData(ByteBuffer buffer) {
		return loadSubtitles2(buffer);
	}

	@Override
	public int getSubtitleText(int which, StringBuffer out) {
		return getSub2(which, out);
	}

	@Override
	public int getSubtitleBitmap(Bitmap bmp, int index) {
		return getSub3(bmp, index);
	}

	@Override
	public int setSurface(Surface surface, int sizeX) {
		return setBitmap(handle, surface, sizeX);
	}

	@Override
	public Object[] querySubtitles(int q1, String langName, String langID) {
		// The native query runs only when both language strings are non-null; otherwise the result
		// is null.
		return langName != null && langID != null ? getOSubs(q1, langName, langID):null;
	}

	@Override
	public Object[] getTrackInfo(int position, int num) {
		return getStreamInfo(position, num);
	}

	@Override
	public int getBufferPercent() {
		return getVideoDim(0);
	}

	@Override
	public int getWidth() {
		return getVideoDim(1);
	}

	@Override
	public int getResizedVideoDim() {
		return getVideoDimResized();
	}

	@Override
	public int getVideoWidth() {
		return videoWidth;
	}

	@Override
	public int getVideoHeight() {
		return videoHeight;
	}

	@Override
	public int getVideoDimForAspect(int ww, int frameWidth, int frameHeight,double aspect) {
		
		return getVideoDimAR(ww, frameWidth, frameHeight,aspect);
	}

	@Override
	public double getVideoAspectRatio() {
		return getAspectRatio();
	}

	@Override
	public int getStreamCount(int kind) {
		// On any backend other than 0, kind 1 counts one stream once a nonzero size is known, kind
		// 2 always counts one, and any other kind counts zero.
		if (this.backend == 0)
			return getNumStreams(kind);
		else  if (kind == 1)
		{
			 return sizeKnown ? 1 : 0;
		}
		else if (kind == 2)
		{
			return 1;
		}
		return 0;
	}

	@Override
	public int setStreamCount(int kind, int count) {
		return  setNumStreams(kind, count);
	}

	@Override
	public int setStreamCount(int kind) {
		  // With no count given, 65535 is passed on.
		  return setNumStreams(kind, 65535);
	}

	@Override
	public int getCurrentImage(ByteBuffer buffer) {
		return getCurrentImg(buffer);
	}

	@Override
	public int getCoverImage(ByteBuffer buffer, int pos, int size) {
		return getCoverImg(pos, size, buffer);
	}

	@Override
	public String getMetadata(String key) {
		// The bytes are decoded with the platform default charset; a null from native code gives
		// null.
		byte[] bytes = getMD(key);
		if (bytes != null)
		{
			return new String(bytes);
		}
		return null;
	}

	@Override
	public int refreshImage() {
		return refreshImg();
	}

	@Override
	public void trackFps(boolean loop) {
		setFPSTracking(loop);
	}

	@Override
	public double getFramesPerSecond(boolean bKbps) {
		return getFPS(bKbps);
	}

	@Override
	public int getFfmpegVersion(int lenUrl) {
		return getFFVer(lenUrl);
	}

	@Override
	public boolean isSeekable() {
		return this.getStatus(4) != 0;
	}

	@Override
	public int setMuted(boolean setMute) {
		// Backend 0 with a ready engine sets option 11 to 1 or 0 and returns the native result.
		// Backend 1 detaches the player's display, and every case other than backend 0 returns 0.
		if (this.backend == 0 && engineReady)
		  return setPEOptions(this.handle, 11, (setMute ? 1 : 0));
		else if (this.backend == 1 && this.mediaPlayer != null)
			mediaPlayer.setDisplay(null);
		return 0;
	}

	@Override
	public void setAudioSession(int boost) {
		setPEOptions(this.handle,13, boost);
	}

	@Override
	public int getBitrate() {
		return getStatus(6);
	}

	@Override
	public void setSubtitleDelay(int set) {
		setPEOptions(handle, 14, set);
	}

	@Override
	public void setRange(int pos, int pos2) {
		setABRepeat(handle, pos, pos2);
	}

	@Override
	public void reset() {
		 setPEOptions(handle, 7,0);
	}

	@Override
	public void selectTrack(int track) {
		 setPEOptions(handle, 15, track);
	}

	@Override
	public void setTimeoutMs(int millisecs) {
		 setPEOptions(handle, 16, millisecs); 
	}

	@Override
	public void setSpeed(int speed) {
		 setPEOptions(handle, 17, speed);
	}

	@Override
	public void setStreamType(int operation_flag) {
		  setPEOptions(handle, 22, operation_flag);
	}

	@Override
	public int getStatusCode() {
		// Options 1000 and 1001 are used as queries: the value sent is 0 and the native return is
		// the result.
		return setPEOptions(handle, 1000, 0);
	}

	@Override
	public int getErrorState() {
		return setPEOptions(handle, 1001, 0);
	}
	
	//----------------------------------------
	private void prepareLibs(final PackageManager pm, final Context bsp) {
		
		// Paths are set and the library loaded only when ensureLoaded returns false; the load
		// happens only if BSPCfd then reports it is initialized.
		if (!BSPCfd.ensureLoaded(bsp))
		{
			BSPCfd.setPathsAndCodec(bsp, libPath);
		if (BSPCfd.isInitialized())
			BSPCfd.loadNortalix();
		}
	}

	@Override
	public void setFrameProvider(final FrameProvider listener) {
		this.listener = listener;
	}
	
	
	
	// Returns the library data directory for the given index, or "ERR" for an unknown index
	static String getLibDataDir(int index)
	{
		if (index == 0)
		{
		 // A null path or one of 3 characters or fewer makes BSPCfd rebuild its paths from libPath
		 // with no context, so a 3-character path is rebuilt while a 4-character one is returned
		 // as it is.
		 if(BSPCfd.ffmpegPath==null || BSPCfd.ffmpegPath.length()<=3)
			BSPCfd.setPathsAndCodec(null, libPath);
		return BSPCfd.ffmpegPath;
		}
		else if (index == 1)
		 {
			if(BSPCfd.mplayPath==null || BSPCfd.mplayPath.length()<=3)
				BSPCfd.setPathsAndCodec(null, libPath);	
		return BSPCfd.mplayPath;
		 }
		return "ERR";
	}
	
	
	 private void startPlayer(SurfaceHolder mSurfaceHolder,String plinkpath)
	    {
		 // Each call builds a new player with this object as its completion, prepared and size
		 // listener, and prepares it asynchronously. Readiness therefore arrives later through
		 // onPrepared and onVideoSizeChanged, and any exception during setup reports action 1
		 // instead.
		 if (this.backend == 1)
		 {
	    try {
	    	mediaPlayer = new MediaPlayer();
	    	mediaPlayer.setDataSource(plinkpath);
	    	mediaPlayer.setDisplay(mSurfaceHolder);
	        
	    	mediaPlayer.setOnCompletionListener(this);
	    	 /*
	         * notify the listener when this player is ready to begin playing
	         */
	    	mediaPlayer.setOnPreparedListener(this);
	    	mediaPlayer.setOnVideoSizeChangedListener(this);
	    	mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
	      
	       mediaPlayer.prepareAsync();
	       
	        }
	     catch(Exception ex)
	        {
	        	actionCallback(1);
	        }
		 }
	    }
	    
	    @Override
	    public void attachSurface(SurfaceHolder mSurfaceHolder, String plinkpath) {
	    	// Without a player from open there is nothing to reattach, so the call does nothing.
	    	if (mediaPlayer == null)
	    	{
	    		return;
	    	}
	    	// The completion listener is detached while the player is stopped and reset, and
	    	// reattached after the new source is set. A failed setDataSource reports action 1 to the
	    	// listener, and prepare does not run.
	    	mediaPlayer.setOnCompletionListener(null);
	        mediaPlayer.stop();
	        mediaPlayer.reset();
	     // prepared is cleared so isPlaying stays false until a later onPrepared sets it again;
	     // the old size is cleared so the new source's size is read.
	     prepared = false;
	     sizeKnown = false; videoWidth = 0; videoHeight = 0;
	     
	            try {
	            	mediaPlayer.setDataSource(plinkpath);
	            } catch (IllegalArgumentException e) {
	                e.printStackTrace(); actionCallback(1); return;
	            } catch (IllegalStateException e) {
	                e.printStackTrace(); actionCallback(1); return;
	            } catch (IOException e) {
	                e.printStackTrace(); actionCallback(1); return;
	            }
	        
	         mediaPlayer.setDisplay(mSurfaceHolder);
	        
	    	mediaPlayer.setOnCompletionListener(this);
	    	
	    	   try {
	                // Preparation here is synchronous, and its exceptions are only printed; no
	                // action code is sent for them.
	                mediaPlayer.prepare();
	            } catch (IllegalStateException e) {
	                e.printStackTrace();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	       
	    }


    private void releasePlayer() {
       
        // All size and readiness flags are cleared so that a later player starts with isPlaying
        // false and no stale dimensions.
        if (mediaPlayer != null) {
        	mediaPlayer.release();
            mediaPlayer = null;
            
        }
        videoWidth = 0;
      
        videoHeight = 0;
        prepared = false;
        sizeKnown = false;
        sizeReported = false;
       
    }

   
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
    	// Marked as reported even for a 0x0 size, so isPlaying and onPrepared can proceed for
    	// streams with no video; a 0x0 size reported after preparation signals ready here.
    	sizeReported = true;
        if (width == 0 || height == 0) {
            if (prepared) actionCallback(0);
            return;
        }
        this.sizeKnown = true;
          this.videoWidth= width;
           this.videoHeight=height;
        // sizeKnown was just set, so this reports readiness as soon as preparation has happened;
        // if preparation comes later, onPrepared sends action 0 instead.
        if (prepared && sizeKnown) {
        	actionCallback(0);
        }
    }
    
    @Override
    public void onPrepared(MediaPlayer mediaplayer) {
        prepared = true;
        // When no nonzero size has arrived yet, the size is read from the player, and a 0 width or
        // height leaves sizeKnown false.
        if (!sizeKnown) {
            int w = mediaplayer.getVideoWidth();
            int h = mediaplayer.getVideoHeight();
            if (w > 0 && h > 0) {
            sizeKnown = true;
                this.videoWidth = w;
                this.videoHeight = h;
            }
        }
        // Readiness waits for a size callback; if none has come yet, onVideoSizeChanged sends
        // action 0 when it arrives.
        if (prepared && sizeReported) {
         
            actionCallback(0);
        }

    }

	@Override
	public void onCompletion(MediaPlayer mp) {
		// On backend 1, isPlaying is true once the player is prepared and a size callback has
		// arrived, so completion after readiness sends 5, and completion before it sends 1.
		actionCallback(isPlaying() ? 5 : 1);
	}
    
	  /**
	   * Codes sent in this class are 0 for readiness, 1 for player setup or source failures and
	   * early completion, and 5 for completion after readiness.
	   */
	  public void actionCallback(final int action) {
	    	if (listener != null)
	    		listener.onAction(action);
	    }
	    
	    /**
	     * The frame is produced by the listener at the requested width and height.
	     */
	    public Bitmap resizeSubBitmap(final int width, final int height) {
	    	if (listener != null)
	    		return listener.getFrame(width, height);
	    	return null;
	    }
	    
	
	//-----------------------Native-----------------------------------
	private native void deInit(long handle);
	
	private native int setFileName2(long handle,String path,FileDescriptor fd);
	
	private native void setFileName(long handle,String path,FileDescriptor fd);
	
	private native int getDuration(long handle);
	
	
	private native int getPos();
	
	private native int setPos(double p);
	private native byte[] getMD(String key);
	
	private native int getStatus(int a);
	
	private native int initEng(long handle,int mode,int qf,Object ctx);
	
	private native int bspAction(long handle,int action);
	
	private native void setABRepeat(long handle,int start,int end);
	
	private native void setEncoding(String enc);

	private native void setFPSTracking(boolean go);

	private static native int getVideoDim(int a);
	
	private static native int getVideoDimResized();
	private static native int getVideoDimAR(int ww,int w1,int w2,double ff);
	private static native double getAspectRatio();
	private static native int getNumStreams(int a);
	private static native int setNumStreams(int a,int s);
	private static native int setPEOptions(long handle,int option,int value);
	private native int loadSubtitles(String path);
	private native int loadSubtitles2(ByteBuffer buffer);
	private native int getSub(int which, StringBuffer out);
	private native int getSub2(int which, StringBuffer out);
	private native int getSub3(Bitmap bitmap, int index);
	private static native int setBitmap(long handle, Surface surface, int sizeX);
	
	private native int getCoverImg(int pos ,int size ,ByteBuffer buffer);
	private native int getCurrentImg(ByteBuffer buffer);
	private native int refreshImg();
	
	private native double getFPS(boolean bitrate);
	private native int getFFVer(int f);
	private native Object[] getOSubs(int a,String c,String d);
	private  native Object[] getStreamInfo(int a,int s);
}
