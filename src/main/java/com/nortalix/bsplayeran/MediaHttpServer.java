package com.nortalix.bsplayeran;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class MediaHttpServer extends NanoHTTPD {

    private final String mediaPath;

    /** Serves the media file at path and the thumbnails of the cache folder. */
    public MediaHttpServer(final String path) {
        super(8585);
        mediaPath = path;
    }

    private Response newStreamResponse(final Response.Status stat, final String mime, final InputStream bis) {
        Response r = new Response(stat, mime, bis);
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    private Response newTextResponse(final Response.Status rstatus, final String mimeType, final String text) {
        Response r = new Response(rstatus, mimeType, text);
        r.addHeader("Accept-Ranges", "bytes");
        return r;
    }

    @Override
    public Response serve(final IHTTPSession session) {
        final Method method = session.getMethod();
        final String uri = session.getUri();
        final Map<String, String> hdrs = session.getHeaders();
        Response r = null;
        try {
            if (NanoHTTPD.Method.GET.equals(method)) {
                long seekfroff = 0;
                long seekto = -1;
                String mimeType="video/mp4";
                String fileName="";
                if (uri != null) {
                    if (uri.startsWith("/mf1/") && uri.substring(4).equals(mediaPath)) {
                        fileName = uri.substring(4);
                    } else if (uri.startsWith("/mf2/") && uri.substring(4).equals(mediaPath)) {
                        fileName = uri.substring(4);
                        mimeType="audio/mpeg";
                    } else if (uri.startsWith("/tf/") && uri.indexOf('/', 4) < 0) {
                        fileName = PrefUtils.getCacheDir() + uri.substring(3) + ".tjpg";
                        mimeType="image/jpeg";
                    }
                }
                File fl = new File(fileName);
                final String etagvl = Integer.toHexString((fl.getAbsolutePath() + fl.lastModified() + "" + fl.length()).hashCode());
                String rg = hdrs.get("range");
                if (rg != null) {
                    if (rg.startsWith("bytes=")) {
                        rg = rg.substring("bytes=".length());
                        int minus = rg.indexOf('-');
                        try {
                            if (minus > 0) {
                                seekfroff = Long.parseLong(rg.substring(0, minus));
                                seekto = Long.parseLong(rg.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                final long fileLen = fl.length();
                if (rg != null && seekfroff >= 0) {
                    if (seekfroff >= fileLen) {
                        r = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        r.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        r.addHeader("ETag", etagvl);
                    } else {
                        if (seekto < 0 || seekto >= fileLen) {
                            seekto = fileLen - 1;
                        }
                        // available() tells NanoHTTPD how much to send, as an int: a longer range is answered in part
                        seekto = Math.min(seekto, seekfroff + Integer.MAX_VALUE - 1);
                        long newLen = seekto - seekfroff + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        final long dataLen = newLen;
                        FileInputStream fis = new FileInputStream(fl) {
                            @Override
                            public int available() throws IOException {
                                return (int) dataLen;
                            }
                        };

                        fis.skip(seekfroff);
                        r = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis);
                        r.addHeader("Content-Length", "" + dataLen);
                        r.addHeader("Content-Range", "bytes " + seekfroff + "-" + seekto + "/" + fileLen);
                        r.addHeader("ETag", etagvl);
                    }
                } else {
                    if (etagvl.equals(hdrs.get("if-none-match"))) {
                        r = newTextResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                    } else {
                        r = newStreamResponse(Response.Status.OK, mimeType, new FileInputStream(fl));
                        r.addHeader("Content-Length", "" + fileLen);
                        r.addHeader("ETag", etagvl);
                    }
                }
            } else {
                r = new Response("Error");
            }
        } catch (IOException ioe) {
            r = newTextResponse(Response.Status.FORBIDDEN, "text/plain", "Failed.");
        }
        return r;
    }

}
