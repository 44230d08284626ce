/*
 * Defines the contract every playback core implements, and adds shared broadcast handling on top.
 * The first addListener registers one receiver for battery, Bluetooth ACL connect and disconnect,
 * HDMI and audio-becoming-noisy broadcasts, and opens a headset profile proxy so devices that were
 * already connected are reported too. The receiver updates the Bluetooth fields, then hands each
 * accepted intent to a snapshot of the listeners. When the last listener is removed, the receiver
 * is unregistered and the proxy is closed. addListener and removeListener are synchronized, so the
 * first-add and last-remove setup stay paired.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.os.Build;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public abstract class BSPBasePBCore
{
	/**
	 * Callback a core uses to ask the UI for a bitmap at a given size and to pass it integer
	 * action codes; BSPCastPB forwards its actions and cast status changes here.
	 */
	public static abstract interface FrameProvider
	{
		public Bitmap getFrame(int width, int height);
		public void onAction(int action);
	}
	
	public abstract void setOption(int option, int value);
	public abstract void attachSurface(SurfaceHolder holder, String path);
	public abstract void open(SurfaceHolder holder, String path, long fileId);
	public abstract void setFrameProvider(FrameProvider frameProvider);	
	public abstract Object[] querySubtitles(int q, String langName, String langId);
	public abstract double getFramesPerSecond(boolean kbps);
	public abstract Object[] getTrackInfo(int trackId, int field);
	public abstract void setTextEncoding(String encoding);
	public abstract void release();
	public abstract int getSubtitleBitmap(Bitmap bitmap, int index);
	public abstract void setSubtitleDelay(int seconds);
	public abstract int getCurrentPosition();
	public abstract int getDuration();
	public abstract boolean isSeekable();	
	public abstract boolean isSeeking();	
	public abstract boolean isInitDone();	
	public abstract boolean isBuffering();
	public abstract void setSpeed(int v);	
	public abstract boolean isPlaying();
	public abstract int getTrackCount(int f);
	public abstract void seekToMicros(double micros);
	public abstract int initEngine(int decodingMode, String dataPath, PackageManager pm, Context ctx);
	public abstract int refreshImage();					
	public abstract void setSource(String path);	
	public abstract void setRange(int startPos, int endPos);	
	public abstract void setSubtitleTrack(int track);	
	public abstract void setBackend(int backend);
	
	public abstract String getMetadata(String key);
	public abstract int getSubtitleText(int which, StringBuffer out);
	public abstract int getVideoHeight();
	public abstract int getVideoWidth();
	public abstract int getStatusCode();
	public abstract int getErrorState();
	public abstract int getWidth();
	public abstract int getHeight();
	public abstract int getBitrate();
	public abstract int getResizedVideoDim();
	public abstract int getBufferPercent();
	public abstract boolean hasVideo();
	public abstract int setMuted(boolean muting);
	
	public abstract int getFfmpegVersion(int index);
	public abstract long getHandle();
	public abstract int getVideoDimForAspect(int ww, int frameWidth, int frameHeight, double aspect);
	public abstract int loadSubtitleData(ByteBuffer buffer);
	public abstract int getCoverImage(ByteBuffer buffer, int pos, int size);
	public abstract int getCurrentImage(ByteBuffer buffer);
	public abstract void setAudioSession(int surfOpaqueId);
	public abstract int setStreamCount(int kind);
	public abstract int setSurface(Surface surface, int w);
	public abstract void trackFps(boolean on);
	public abstract void setTimeoutMs(int millis);
	public abstract int getStreamCount(int kind);
	public abstract void setStreamType(int rootPos);
	public abstract void selectTrack(int position);
	public abstract void reset();
	
	public abstract void start();
	public abstract void pause()			;
	public abstract void play();
	public abstract void stop();
	
	public abstract int setStreamCount(int kind, int count);
	public abstract int loadSubtitleFile(String path);
	public abstract int setLocalFileName(String path);
	public abstract double getVideoAspectRatio();
	public static native int gmd(BSPThumbMaker.MediaInfo2 minfo, String path);

    /**
     * Receives every broadcast the shared receiver lets through, plus synthetic ACL_CONNECTED
     * intents with a null context from syncConnectedDevices.
     */
    public static interface BroadcastListener
    {
    	public void onBroadcast(Context context, Intent intent);
    }
	/**
	 * Counts successful additions; the receiver and the profile proxy exist only while this is
	 * above zero.
	 */
	private int listenerCount = 0;
    private BluetoothHeadset headsetProfile = null;
    private BluetoothAdapter bluetoothAdapter = null;
    protected int mode = 0;
    protected ArrayList<BroadcastListener> listeners = null;
    /**
     * Holds the fixed marker "BT" while a headphone or headset is known to be connected, not the
     * device's real address; it is null after a disconnect.
     */
    protected String bluetoothAddress = null;
    protected String bluetoothName = null;
    private BroadcastReceiver bluetoothReceiver = null;

    @SuppressLint("NewApi")
	public synchronized void addListener(BroadcastListener listener)
    {
    	if (listeners == null)
    		listeners = new ArrayList<BroadcastListener>();
    	listeners.add(listener);
    	if (listenerCount == 0)
    	{
			// ACL_CONNECTED only passes for headphone or wearable-headset device classes. A null
			// device, a null class or any other class returns before dispatch, so listeners never
			// see it. A disconnect clears the state for any device, and all other actions pass
			// through unchanged.
			bluetoothReceiver = new BroadcastReceiver()
			{
					@Override
					public void onReceive(Context context, Intent intent) 
					{
						String action = intent.getAction();
						if (action != null) {
						    if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) 
						    {
						        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
								if (device == null) return;

								BluetoothClass bclass = device.getBluetoothClass();
								if (bclass == null) return;
								int devid = bclass.getDeviceClass();
						        if (devid == BluetoothClass.Device.AUDIO_VIDEO_HEADPHONES || devid == BluetoothClass.Device.AUDIO_VIDEO_WEARABLE_HEADSET) 
						        {
									// If the address is null, bluetoothAddress keeps its previous
									// value while the name is still updated.
									if (device.getAddress() != null)
										bluetoothAddress = "BT";
									bluetoothName = device.getName();
						        }
						        else
						            return;
						    } 
						    else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) 
						    {
						    	bluetoothAddress = null;
						    	// The name is reset to "" rather than null, which matches what
						    	// getBluetoothName returns for null.
						    	bluetoothName = "";
						    }
						}
						
						dispatchBroadcast(context, intent);
					}
	
			};

			// dependent broadcasts
			IntentFilter filter = new IntentFilter();
			filter.addAction(Intent.ACTION_BATTERY_CHANGED);
	        // The ACL actions are only registered on SDK 11 and later; battery, HDMI and noisy
	        // broadcasts are registered on every version.
	        if (Build.VERSION.SDK_INT >= 11)
	        {
	            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
	            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
	        }

	        filter.addAction("android.intent.action.HDMI_PLUGGED");
	        filter.addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
			
			// Registered on the application context, which needs BSPApplication.onCreate to have
			// run in this process; otherwise getAppContext returns null here.
			BSPApplication.getAppContext().registerReceiver(bluetoothReceiver, filter);
			
	        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (Build.VERSION.SDK_INT >= 11)	// android 3.0
			{
				// headset profile reports already connected devices
		        if (bluetoothAdapter != null) 
		        {
			        // The proxy arrives asynchronously; once the headset service connects, the
			        // proxy is stored and devices connected before registration are reported.
			        bluetoothAdapter.getProfileProxy(BSPApplication.getAppContext(), new BluetoothProfile.ServiceListener() 
			        {
			            public void onServiceDisconnected(int profile) 
			            {
			                if (profile == BluetoothProfile.HEADSET) 
			                {
			                    headsetProfile = null;
			                }
			            }
			            public void onServiceConnected(int profile, BluetoothProfile proxy) 
			            {
			                if (profile == BluetoothProfile.HEADSET) 
			                {
			                    headsetProfile = (BluetoothHeadset)proxy;
			                    syncConnectedDevices();
			                }
			            }
			        }, BluetoothProfile.HEADSET);
		        }
			}
    	}
    	listenerCount++;
    }

    @SuppressLint("NewApi")
    public synchronized void removeListener(BroadcastListener listener)
    {
    	// An unknown listener returns without touching the count. With duplicates, the first
    	// occurrence is removed and the count drops by one.
    	if (listeners != null)
    	{
	    	if (!listeners.remove(listener))
	    		return;
    	}
    	listenerCount--;
    	// The last removal tears everything down; the headset proxy is closed only if it has
    	// already connected.
    	if (listenerCount == 0)
    	{
			BSPApplication.getAppContext().unregisterReceiver(bluetoothReceiver);
			bluetoothReceiver = null;
			
	        if (Build.VERSION.SDK_INT >= 11)
	        {
	            if (bluetoothAdapter != null && headsetProfile != null)
	                bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, headsetProfile);
	            headsetProfile = null;
	            bluetoothAdapter = null;
	        }
    	}

    }

    /**
     * Runs on the receiver's thread without the object lock and iterates a clone, so a listener
     * that adds or removes listeners inside its callback does not disturb this pass.
     */
    private void dispatchBroadcast(Context context, Intent intent)
    {
        if (listeners == null || listeners.size() < 1)
        	return;
        
        ArrayList<BSPBasePBCore.BroadcastListener> llis = (ArrayList<BSPBasePBCore.BroadcastListener>) listeners.clone();
        int sz = llis.size();
        for(int a=0; a<sz; a++)
        {
        	llis.get(a).onBroadcast(context, intent);
        }
    }

    @SuppressLint("NewApi")
	private void syncConnectedDevices() 
    {
        // Unlike the receiver, this does not filter by device class. With two connected devices,
        // listeners get two intents, and the final address and name are those of the last device
        // in the list.
        List<BluetoothDevice> devices = headsetProfile.getConnectedDevices();
        for (BluetoothDevice device : devices) 
        {
        	bluetoothAddress = device.getAddress();
			if (bluetoothAddress != null)
				bluetoothAddress = "BT";
			bluetoothName = device.getName();
			dispatchBroadcast(null, new Intent(BluetoothDevice.ACTION_ACL_CONNECTED));
        }
    }

    public String getBluetoothAddress()
    {
    	return bluetoothAddress;
    }
	public String getBluetoothName()
	{
		// Never returns null; both "never connected" and "disconnected" come back as "".
		return (bluetoothName != null)? bluetoothName : "";
	}
}
