/*
 * Probes a stream URL on its own thread to learn what kind of playlist or audio it serves. run
 * opens an HTTP GET with 10-second timeouts and reads a first chunk, posting progress messages
 * (arg1 1, arg2 percent) to the handler. It then maps the response Content-Type to a playlist type
 * and posts that as a final message (arg1 2). start must run first so that join and cancel have a
 * thread to act on. The result can also be read through getPlaylistType once isFinished is true.
 */
package com.nortalix.bsplayeran;

import android.os.Handler;
import android.os.Message;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class PlaylistFetcher implements Runnable {
    /**
     * Volatile because cancel sets it from another thread while run polls it.
     */
    private volatile boolean cancelled = false;
    private String url;
    private Thread thisThread = null;
    /**
     * 0 unknown, 1 PLS, 2 M3U, 101 plain MPEG audio, as mapped at the end of run.
     */
    private int playlistType = 0;
    private boolean finished = false;
    private Handler handler;

    public PlaylistFetcher(Handler h, String u) {
        url = u;
        handler = h;
    }

    public void start() {
        thisThread = new Thread(this);
        thisThread.start();
    }

    /**
     * Waits up to millis for the probe thread; does nothing before start.
     */
    public final void join(long millis) throws InterruptedException {
        if (thisThread != null) thisThread.join(millis);
    }

    public void cancel() {
        cancelled = true;
        if (thisThread != null) thisThread.interrupt();
    }

    @Override
    public void run() {
        HttpURLConnection uc = null;
        InputStream is = null;
        playlistType = 0;
        String contentType = null;
        boolean networkError = false;
        boolean skipdata = false;
        int datasumsize = 0;
        finished = false;
        try {
            URL pln = new URL(url);
            uc = (HttpURLConnection) pln.openConnection();
            uc.setConnectTimeout(10000);
            uc.setReadTimeout(10000);
            uc.setRequestMethod("GET");

            OutputStream outstr = new ByteArrayOutputStream(1024);

            is = uc.getInputStream();
            int totalSize = uc.getContentLength();

            contentType = uc.getHeaderField("content-type");

            byte buffer[] = new byte[1024];
            int lengthRead = 0;


            while ((lengthRead = is.read(buffer)) > 0) {
                outstr.write(buffer, 0, lengthRead);
                datasumsize += lengthRead;
                if (handler != null) {
                    Message msg = handler.obtainMessage();
                    msg.arg1 = 1;
                    // Percent of the declared length: 512 of 2048 bytes gives 25.
                    msg.arg2 = (int) (((double) datasumsize / (double) totalSize) * 100.0);
                    handler.sendMessage(msg);
                }
                // A cancel or an oversized total marks the data as skipped, so the type stays 0.
                if (cancelled || datasumsize>16384) {
                    skipdata = true;
                    break;
                }
                // Only the headers decide the type, so the loop stops once 16 bytes have arrived;
                // a shorter read goes round again.
                if (datasumsize>=16) {
                    break;
                }
            }
            outstr.close();
            uc.disconnect();
            uc = null;
        } catch (Exception ex) {
            if (uc != null) uc.disconnect();
            skipdata = true;
            networkError = true;
        }

        if (!networkError && !skipdata && contentType != null) {
            // Parameters after ";" are dropped and case is ignored, so "Audio/X-MpegURL;
            // charset=utf-8" becomes "audio/x-mpegurl" and type 2.
            contentType = contentType.split(";")[0].trim().toLowerCase();
            if (contentType.equals("audio/x-mpegurl"))
                playlistType = 2;
            else if (contentType.equals("audio/x-scpls"))
                playlistType = 1;
            else if (contentType.equals("audio/scpls"))
                playlistType = 1;
            else if (contentType.equals("audio/mpeg"))
                playlistType = 101;
        }

        // The final message is sent on success and failure alike, so the receiver learns the
        // outcome either way.
        if (handler != null) {
            Message echomsg = handler.obtainMessage();
            echomsg.arg1 = 2;
            echomsg.arg2 = playlistType;
            handler.sendMessage(echomsg);
        }

        finished = true;
    }

    public int getPlaylistType() {
        return playlistType;
    }

    public boolean isFinished() {
        return finished;
    }

}
