/*
 * Serves local files over HTTP on port 8585 so a player can stream them. It offers one media file,
 * set at construction, under two URI prefixes that differ only in MIME type, plus JPEG thumbnails
 * from the cache folder. serve maps the URI to a file and derives an ETag from its path,
 * modification time and size. A GET then gets a 206 byte range when a Range header is present, a
 * 304 when If-None-Match matches the ETag, or else the whole file. Every reply advertises byte
 * ranges, and any I/O failure becomes a 403 text reply.
 */
package com.nortalix.bsplayeran;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

public class MediaHttpServer extends NanoHTTPD {

    /**
     * Both media prefixes must name this path exactly. substring(4) keeps the slash, so
     * "/mf1/sdcard/a.mp4" matches only the path "/sdcard/a.mp4".
     */
    private final String mediaPath;

    /** Serves the media file at path and the thumbnails of the cache folder. */
    public MediaHttpServer(final String path) {
        super(8585);
        mediaPath = path;
    }

    /**
     * Wraps a file stream in a reply that declares byte-range support; the text helper adds the
     * same header, so every branch of serve advertises it.
     */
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
                long rangeStart = 0;
                long rangeEnd = -1;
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
                // The ETag changes whenever path, modification time or length changes, because the
                // three are concatenated, hashed and written in hex.
                final String etag = Integer.toHexString((fl.getAbsolutePath() + fl.lastModified() + "" + fl.length()).hashCode());
                String range = hdrs.get("range");
                if (range != null) {
                    // "bytes=100-200" gives start 100 and end 200. With "bytes=100-", start is set
                    // to 100 before the empty end fails to parse, so end stays -1 (open-ended).
                    // "bytes=-500" has the dash first, so start 0 and end -1 stay and the file is
                    // sent from its first byte. A header without "bytes=" also keeps the defaults
                    // but still takes the range branch, since range is not null.
                    if (range.startsWith("bytes=")) {
                        range = range.substring("bytes=".length());
                        int minus = range.indexOf('-');
                        try {
                            if (minus > 0) {
                                rangeStart = Long.parseLong(range.substring(0, minus));
                                rangeEnd = Long.parseLong(range.substring(minus + 1));
                            }
                        } catch (NumberFormatException ignored) {
                        }
                    }
                }

                final long fileLen = fl.length();
                if (range != null && rangeStart >= 0) {
                    // A range starting at or past the end is answered 416 with the total length.
                    if (rangeStart >= fileLen) {
                        r = newTextResponse(Response.Status.RANGE_NOT_SATISFIABLE, "text/plain", "");
                        r.addHeader("Content-Range", "bytes 0-0/" + fileLen);
                        r.addHeader("ETag", etag);
                    } else {
                        // An open or too-large end is clamped to the last byte: for a 1000-byte
                        // file, "bytes=900-" yields 900-999 and a length of 100.
                        if (rangeEnd < 0 || rangeEnd >= fileLen) {
                            rangeEnd = fileLen - 1;
                        }
                        // available() tells NanoHTTPD how much to send, as an int: a longer range is answered in part
                        rangeEnd = Math.min(rangeEnd, rangeStart + Integer.MAX_VALUE - 1);
                        long newLen = rangeEnd - rangeStart + 1;
                        if (newLen < 0) {
                            newLen = 0;
                        }

                        final long dataLen = newLen;
                        // The range length is reported as available, which bounds how much is sent
                        // from this stream.
                        FileInputStream fis = new FileInputStream(fl) {
                            @Override
                            public int available() throws IOException {
                                return (int) dataLen;
                            }
                        };

                        // skip() moves to the first requested byte before the stream is handed
                        // over.
                        fis.skip(rangeStart);
                        r = newStreamResponse(Response.Status.PARTIAL_CONTENT, mimeType, fis);
                        r.addHeader("Content-Length", "" + dataLen);
                        r.addHeader("Content-Range", "bytes " + rangeStart + "-" + rangeEnd + "/" + fileLen);
                        r.addHeader("ETag", etag);
                    }
                } else {
                    // A matching If-None-Match gets 304 with an empty body, and no file is opened.
                    if (etag.equals(hdrs.get("if-none-match"))) {
                        r = newTextResponse(Response.Status.NOT_MODIFIED, mimeType, "");
                    } else {
                        r = newStreamResponse(Response.Status.OK, mimeType, new FileInputStream(fl));
                        r.addHeader("Content-Length", "" + fileLen);
                        r.addHeader("ETag", etag);
                    }
                }
            } else {
                // Any method other than GET gets a plain reply whose body is "Error".
                r = new Response("Error");
            }
        } catch (IOException ioe) {
            r = newTextResponse(Response.Status.FORBIDDEN, "text/plain", "Failed.");
        }
        return r;
    }

}
