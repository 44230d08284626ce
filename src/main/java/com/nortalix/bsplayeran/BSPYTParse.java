/*
 * Extracts a YouTube video or playlist id from a URL with jregex patterns, and turns a video id
 * into playable URLs through native helpers in the bpchelper library. resolveStreamUrl sets a user
 * agent, opens a native handle for the watch URL, polls it until ready, reads two strings and
 * frees the handle. One string is returned and the other kept in streamUrl for getStreamUrl and
 * hasStreamUrl.
 */
package com.nortalix.bsplayeran;

import jregex.Matcher;
import jregex.Pattern;

public class BSPYTParse {
    private byte keyBytes[] = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };
    private int mode = 2;
    private String streamUrl = null;

    private native long bpcgyuina(String url);
    private native boolean bpcgyuisrdy(long handle);
    private native boolean bpcgyuisgtur(long handle);
    private native String bpcgyugt(long handle);
    private native String bpcgyugu(long handle);
    private native void bpcgyusas(String ua);
    private native void bpcgyufr(long handle);

    static {
        // Loaded in the static initializer so the library is in place before any native method is
        // called.
        System.loadLibrary("bpchelper");
    }

    BSPYTParse(int mode) {
        this.mode = mode;
    }

    /**
     * The URL prefix group is optional, so a bare id also matches; the conditional (?(1).+)?
     * allows trailing text only after a matched prefix. The second pattern takes everything after
     * youtu.be/ as the id.
     */
    public static String extractVideoId(String url) {
        Matcher m =
                new Pattern("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:(?:(?:v|embed|e)/)|" +
                        "(?:(?:watch(?:_popup)?(?:\\.php)?)?(?:\\?|#!?)(?:.+&)?v=)))?([0-9A-Za-z_-]+)(?(1).+)?$", 1).matcher(url);

        if(m.matches() && m.groupCount() >= 3) {
            return m.group(2);
        }

        m =  new Pattern("^((?:https?://)?(?:\\w+\\.)?youtu\\.be/(.+))?$", 1).matcher(url);

        if(m.matches() && m.groupCount() >= 3) {
            return m.group(2);
        }

        return null;
    }

    /**
     * Same structure as extractVideoId but keyed on list=; the second pattern also accepts list=
     * after any query text.
     */
    public static String extractPlaylistId(String url) {
        Matcher m =
                new Pattern("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:(?:(?:v|embed|e)/)|" +
                        "(?:(?:watch(?:_popup)?(?:\\.php)?)?(?:\\?|#!?)(?:.+&)?list=)))?([0-9A-Za-z_-]+)(?(1).+)?$", 1).matcher(url);

        if(m.matches() && m.groupCount() >= 3) {
            return m.group(2);
        }

        m =  new Pattern("^((?:https?://)?(?:youtu\\.be/|(?:\\w+\\.)?youtube(?:-nocookie)?\\.com/)(?:.+\\?)?list=)?([0-9A-Za-z_-]+)(?(1).+)?$", 1).matcher(url);

        if(m.matches() && m.groupCount() >= 3) {
            return m.group(2);
        }

        return null;
    }

    /**
     * Returns null when the native handle can't be created or no URL was obtained; streamUrl is
     * cleared first so it never holds a value from an earlier call.
     */
    public String resolveStreamUrl(String videoId) {
        String retval = "https://www.youtube.com/watch?v=" + videoId;
        String userAgent = "NortaLix/1.x (911.1362)";
        long h = 0;
        streamUrl = null;

        bpcgyusas(userAgent);
        h = bpcgyuina(retval);
        if(h == 0) {
            return null;
        }

        retval = null;

        // Polls every 200 ms and exits only once the handle reports ready; an interrupt is printed
        // and polling continues.
        while(true) {
            if(!bpcgyuisrdy(h)) {
                try {
                    Thread.sleep(200);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                break;
            }
        }

        if(bpcgyuisgtur(h)) {
            retval = bpcgyugu(h);
            streamUrl = bpcgyugt(h);
        }

        // Frees the handle on every path past creation, after both strings have been copied out.
        bpcgyufr(h);

        return retval;
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public boolean hasStreamUrl() {
        return (streamUrl != null) ? true : false;
    }
}
