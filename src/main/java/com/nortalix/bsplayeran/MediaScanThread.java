/*
 * Scans every saved media folder into the library on a background thread, tracking at most one
 * scan in a static instance. startScan stops any tracked scan, checks storage permission and
 * starts a new thread. run reports start and end through scanStatus messages whose arg2 marks a
 * user-started scan. cancel reaches the active scanner under the thread's own lock.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

public class MediaScanThread extends Thread
{ 
	private Context context = null;
	private Handler handler = null;
	private MediaScanner scanner = null;
	private boolean stopRequested;
	private boolean fromUser = false;
	public MediaScanThread(Context c, Handler h, boolean fromUser)
	{
		context = c;
		handler = h;
		this.fromUser = fromUser;
	}
	public void run()
	{
		if (handler!=null) {
			Message msg = handler.obtainMessage(Constants.scanStatus);
			msg.arg1 = 1;
			msg.arg2 = (this.fromUser) ? 1 : 0;
			handler.sendMessage(msg);
		}
		stopRequested = false;
		PlaylistStore db = new PlaylistStore(context);
		db.open();
		// Set under the lock so that cancel, which locks the same object, sees either null or a
		// ready scanner.
		synchronized (this)
		{
			scanner = new MediaScanner();
		}
		
		String[] paths = MediaFolderListFragment.loadFolders(context);
		for (String path : paths)
		{
			// Null or empty folder entries are skipped.
			if (path!=null && !path.equals("")) 
				scanner.scanLocalPath(db, path, -1, false, true, true, 0, null);
		}
		
		synchronized (this)
		{
			scanner = null;
		}
		db.release();
		context = null;
		// From here stopActive finds no tracked scan, even though the end message has not yet been
		// sent.
		synchronized (this) {
			instance = null;
		}
		if (handler!=null) {
			Message msg = handler.obtainMessage(Constants.scanStatus);
			msg.arg1 = 2;
			msg.arg2 = (this.fromUser) ? 1 : 0;
			handler.sendMessage(msg);
		}
	}
	public void cancel()
	{
		synchronized (this)
		{
			stopRequested = true;
			if (scanner!=null) scanner.cancel();
		}
	}
	public static void startScan(Context context, boolean fromUser)
	{
		MediaScanThread.startScan(context, null, fromUser);
	}
	/**
	 * If a scan is running, the caller blocks until it has cancelled, through the join in
	 * stopActive.
	 */
	public static void startScan(Context context, Handler handler, boolean fromUser)
	{
		if (instance!=null)
		{
			stopActive();
		}
		if (Build.VERSION.SDK_INT >= 23) {
			// On API 23 and above, a denied READ_EXTERNAL_STORAGE stops the start. This is
			// reported as arg1 3 when a handler exists.
			if (context.checkSelfPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
				if (handler!=null) {
					Message msg = handler.obtainMessage(Constants.scanStatus);
					msg.arg1 = 3;
					handler.sendMessage(msg);
				}
				return;
			}
		}
		// With no handler, a user-started scan gets a Handler on the calling thread's Looper that
		// shows toasts at start and end. The no-argument Handler constructor needs that thread to
		// have a Looper, and a non-user scan with no handler sends nothing.
		if(handler==null && fromUser) {
			instance = new MediaScanThread(context, new Handler() {
				public void handleMessage(Message msg)
				{
					if (msg.what != Constants.scanStatus) return;
					if (msg.arg1==1)
						Toast.makeText(context, R.string.s_start_scan, Toast.LENGTH_SHORT).show();
					else
					if (msg.arg1==2)
						Toast.makeText(context, R.string.s_stop_scan, Toast.LENGTH_SHORT).show();
				}}, fromUser);
		} else instance = new MediaScanThread(context, handler, fromUser);
		instance.setPriority(Thread.NORM_PRIORITY);
		instance.start();
	}
	private static MediaScanThread instance = null;
	/**
	 * Cancels and joins the tracked thread if it is alive, ignoring interruption, then forgets it.
	 */
	public static void stopActive()
	{
		if (instance!=null)
		{
			if (instance.isAlive())
			{
				instance.cancel();
				try {
					instance.join();
				} catch (InterruptedException ie) {}
			}
			instance = null;
		}
	}
}
