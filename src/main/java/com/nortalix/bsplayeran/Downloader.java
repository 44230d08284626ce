/*
 * Fetches a URL with HTTP GET on its own thread and writes the body to a file, reporting progress
 * through an optional Handler. A caller builds it with a target File or path, may set a byte cap,
 * then calls start(). run() streams 1 KB chunks, checks cancel() and the cap after each chunk, and
 * ends by posting a message that carries this object. isFinished() becomes true only when the loop
 * ended with no cancel, cap overrun or exception.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class Downloader implements Runnable
{
	public Downloader(Handler h, String url, File file)
	{
		this.url = url;
		targetFile = file;
		handler = h;
	}
	public Downloader(Handler h, String url, String path) {
		this.url = url;
		targetPath = path;
		handler = h;
	}
	public void start()
	{
		worker = new Thread(this);
		worker.start();
	}
	private String url;
	private volatile boolean cancelRequested = false;
	private File targetFile = null;
	private String targetPath;
	private Handler handler;
	private boolean finished = false;
	private boolean inMemory = false;
	private Thread worker = null;
	/**
	 * Cap on bytes written. The check follows each write, so up to 1024 bytes past the cap can be
	 * written before the loop stops.
	 */
	private int maxBytes = 0x7FFFFFFE;
	private String result;
	private boolean done = false;
	
	public void setMaxBytes(int n) { maxBytes = n; }
	/**
	 * Joins the worker for at most millis, where 0 waits with no limit. Returns at once if start()
	 * was never called.
	 */
	public final void waitFor(long millis) throws InterruptedException {
		if(worker != null) worker.join(millis);
	}
	public final boolean isRunning() {
		return worker != null ? worker.isAlive() : false;
	}
	public void interruptDownload() {
		if (worker!=null) worker.interrupt();
	}
	public void run()
	{
		done = false;
		// Start message: what 0, arg1 3 and arg2 0, sent before the length is known.
		if (handler!=null) { 
            handler.sendMessage(handler.obtainMessage(0, 3, 0));
		}
		boolean cancelled = false;
		HttpURLConnection conn = null;
		OutputStream out = null;
		InputStream in = null;
		try
		{
			URL urlp = new URL(url);
			conn = (HttpURLConnection) urlp.openConnection();
            conn.setReadTimeout(10000);
            conn.setConnectTimeout(15000);
            conn.setRequestMethod("GET");
			if (inMemory)
				out = new ByteArrayOutputStream(1024);
			else out = (targetFile!=null) ? new FileOutputStream(targetFile) : new FileOutputStream(new File(targetPath));
			in = conn.getInputStream();
			int rs;
			int tsize = conn.getContentLength();
			if (tsize>0 && handler!=null)
			{
                // Same arg1 3 code, now with arg2 set to the announced length. It is skipped when
                // the server gives no length, because getContentLength returns -1.
                handler.sendMessage(handler.obtainMessage(0, 3, tsize));
			}
			byte[] buffer = new byte[1024];
			int tot = 0;
			while ((rs = in.read(buffer))>0)
			{
				out.write(buffer, 0, rs);
                tot += rs;
                if(tsize>0 && handler!=null)
                {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    // Percentage of the announced length, e.g. 512 of 2048 bytes gives 25.
                    msg.arg2 = (int)(((double)tot / tsize)*100.f);
                    handler.sendMessage(msg);
                }
				// Cancel and cap are tested only after a chunk has been written, so a stop takes
				// effect at most one read late.
				if (cancelRequested || tot>maxBytes) {
					cancelled = true;
					break;
				}
			}
			out.close();
			in.close();
			if (inMemory && cancelled==false) result = ((ByteArrayOutputStream)out).toString();
			conn.disconnect();
			// Only a cap overrun deletes the target. A cancel() stop or an exception leaves the
			// partial file in place.
			if (cancelled && tot>maxBytes && inMemory==false)
			{
				if (targetFile==null)
				{
					File file = new File(targetPath);
					if (file!=null) file.delete();
				} else targetFile.delete(); 
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			cancelled = true;
			// Both streams are closed on failure and close errors are ignored, so the final
			// message is still sent.
			try { if (out!=null) out.close(); if (in!=null) in.close(); } catch (Exception ee) {}
			if (conn!=null) conn.disconnect();
		}
		done = true;
		finished = !cancelled;
		if (handler!=null) { 
			// Final message: arg1 2, arg2 1 if stopped or failed and 0 otherwise, and obj set to
			// this so the receiver can tell which downloader ended.
			Message msg = handler.obtainMessage();
			msg.arg1 = 2;
			msg.arg2 = cancelled ? 1 : 0;
			msg.obj = this;
			handler.sendMessage(msg);
		}
	}
	public void cancel() { cancelRequested = true; }
	public boolean isFinished() { return finished; }
}
