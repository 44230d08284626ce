/*
 * Builds JPEG thumbnails for a batch of media files on one low-priority worker thread, and for
 * database-backed lists also writes each file's extracted metadata back into its database row.
 * Callers go through the static synchronized methods: createInstance, then the set* calls, then
 * startWorker, which runs this object's run on a new thread; abort and abortSilently tell the
 * native generator to stop. run counts the pending items and posts that count, then generates each
 * image, posting progress to the handler, and ends by posting a finished state unless stopped
 * silently. worker and instance are shared under the class lock and cleared when run ends.
 * extractMetadata does the metadata part alone for one database row.
 */
package com.nortalix.bsplayeran;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;

import java.io.File;
import java.io.FileOutputStream;
import java.net.MalformedURLException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;

import jcifs.smb.SmbFile;
import jcifs.smb.SmbException;

/**
 * The shared instance is itself the Runnable that startWorker hands to the worker thread, so the
 * set* values reach run through this object's fields.
 */
public class BSPThumbMaker implements Runnable {
    /**
     * Handler message codes: for STATE, arg1 holds a STATE_* value; for PROGRESS, arg1 holds a
     * percent, arg2 an item position and obj the singleDone Boolean.
     */
    private static final int MSG_THUMBNAIL_STATE        = 1000;
    private static final int MSG_THUMBNAIL_PROGRESS     = 1001;

    // arg1 values of MSG_THUMBNAIL_STATE
    private static final int STATE_FINISHED             = 2;
    /**
     * Sent once before generation with arg2 holding the number of items that still need work; that
     * number is the divisor for the progress percent.
     */
    private static final int STATE_COUNTED              = 3;

    // list type reported by a database backed adapter
    private static final int LIST_TYPE_DATABASE         = 2;

    /**
     * Negative codes set on the Java side, kept apart from genThumbnail's positive packed-size
     * results: a file error ends the whole run, while a missing specific image writes no file.
     */
    private static final int THERR_FILE_ERROR           = -100;
    private static final int THERR_NO_SPECIFIC_THUMB    = -200;

    private String thumbDir = null;
    private Handler handler = null;
    private int thumbWidth = 0;
    private int thumbHeight = 0;
    private Context context = null;
    /**
     * When non-null, this list is the source instead of items, and the pre-count pass is skipped.
     */
    private String paths[] = null;
    private PlaylistAdapter items = null;
    /**
     * aborted is checked by the worker between items; stopAfter suppresses the final
     * STATE_FINISHED message.
     */
    private boolean aborted = false;
    private boolean stopAfter = false;
    private boolean lanOnly = false;
    /**
     * When true, run reloads the adapter and drops its reference after generation.
     */
    private boolean closeItems = false;

    /**
     * Guarded by the class lock; because createInstance refuses while instance is set, at most one
     * generator exists at a time.
     */
    private static Thread worker = null;
    private static BSPThumbMaker instance = null;
    /**
     * Reset to 0 when a run starts work and incremented once as it ends; the value read there
     * picks how worker and instance are cleared.
     */
    private static AtomicInteger runCount = new AtomicInteger(0);

    /**
     * Native generator: initThumbGen returns 0 on success and must precede genThumbnail,
     * deInitThumbGen releases it, and abtg interrupts generation in progress.
     */
    private native static int initThumbGen(Object context);
    private native void deInitThumbGen();
    private native int genThumbnail(String path, int width, int height, ByteBuffer buffer, MediaInfo2 mi);
    private native void abtg();
    private native int getFFVer(int member);

    /**
     * Filled by native code; a non-zero filled means metadata was found, and video_width and
     * video_height are packed into the "mdim" column.
     */
    public final static class MediaInfo2 {
        int     filled;
        String  title;
        String  artist;
        String  album;
        String  genre;
        String  fmt;
        int     length;
        int     video_width;
        int     video_height;
        float   fps;
        int     bit_rate;
        int     sample_rate;
        int     channels;
        int     item_type;
    }

    /**
     * Resets every field so values from one file can't leak into the next file's database row when
     * native code leaves a field unset.
     */
    public static final void clearInfo(MediaInfo2 mi) {
        mi.filled = 0;
        mi.title = null;
        mi.artist = null;
        mi.album = null;
        mi.genre = null;
        mi.fmt = null;
        mi.length = 0;
        mi.video_width = 0;
        mi.video_height = 0;
        mi.fps = 0.f;
        mi.bit_rate = 0;
        mi.sample_rate = 0;
        mi.channels = 0;
        mi.item_type = 0;
    }

    public static int sharedThumbWidth = 0;
    public static int sharedThumbHeight = 0;
    public static boolean running = false;

    /**
     * The width and height fix the size of the pixel buffer and both bitmaps that run allocates.
     */
    public BSPThumbMaker(Handler handler, int width, int height, Context context) {
        this.handler = handler;
        this.thumbWidth = width;
        this.thumbHeight = height;
        this.context = context;
    }

    /**
     * Returns false while an instance exists, so a second caller can't replace the settings of a
     * job already queued or running; the instance lives until run clears it.
     */
    static public synchronized boolean createInstance(Handler handler, int width, int height, Context context) {
        if(instance != null) {
            return false;
        }

        instance = new BSPThumbMaker(handler, width, height, context);

        return true;
    }

    /**
     * Does nothing when no instance exists; the worker notices the aborted flag between items.
     */
    static public synchronized void abort() {
        if(instance != null) {
            instance.stopGeneration();
        }
    }

    /**
     * Like abort but also sets stopAfter so no STATE_FINISHED is posted; if already aborted, only
     * stopAfter is set.
     */
    static public synchronized void abortSilently() {
        if(instance != null) {
            instance.stopGenerationSilently();
        }
    }

    static public synchronized void setDirectory(String dir) {
        if(instance != null) {
            instance.storeDirectory(dir);
        }
    }

    static public synchronized void setItems(PlaylistAdapter items, boolean close) {
        if(instance != null) {
            instance.storeItems(items, close);
        }
    }

    static public synchronized void setLanOnly(boolean lanOnly) {
        if(instance != null) {
            instance.storeLanOnly(lanOnly);
        }
    }

    /**
     * True from createInstance until the worker clears the instance, even before startWorker is called.
     */
    static public synchronized boolean isRunning() {
        if(instance == null) {
            return false;
        }

        return true;
    }

    /**
     * Starts at most one thread: no-op without an instance or while a worker is set, so set* calls
     * must come first.
     */
    static public synchronized void startWorker() {
        if(instance != null && worker == null) {
            worker = new Thread(instance);
            worker.setPriority(Thread.MIN_PRIORITY);
            worker.start();
        }
    }

    private void storeDirectory(String dir) {
        thumbDir = dir;
    }

    private void storeItems(PlaylistAdapter items, boolean close) {
        this.items = items;
        closeItems = close;
    }

    private void storeLanOnly(boolean lanOnly) {
        this.lanOnly = lanOnly;
    }

    /**
     * Calls the native abort only on the first request; later calls return at once.
     */
    private void stopGeneration() {
        if(aborted) {
            return;
        }

        abtg();

        aborted = true;
    }

    private void stopGenerationSilently() {
        if(aborted) {
            stopAfter = true;
            return;
        }

        abtg();

        aborted = true;
        stopAfter = true;
    }

    /**
     * Returns 0 for a malformed URL or an SMB error, and that 0 then goes into the output file
     * name hash in place of the real size.
     */
    private long getSmbFileSize(String path) {
        long flen = 0;
        SmbFile f = null;

        try {
            f = new SmbFile(path);
        } catch (MalformedURLException e) {
        }

        try {
            if(f != null) {
                flen = f.length();
            }
        } catch (SmbException e1) {
        }

        return flen;
    }

    @Override
    public void run() {
        int initResult;

        // Every early exit clears worker and instance, so createInstance can succeed again; those
        // after a successful initialisation also release the native generator.
        if(!BSPCfd.ensureLoaded(context)) {
            synchronized (BSPThumbMaker.class) {
                worker = null;
                instance = null;
            }

            return;
        }

        initResult = initThumbGen(context);

        if(initResult != 0) {
            synchronized (BSPThumbMaker.class) {
                worker = null;
                instance = null;
            }

            return;
        }

        // Nothing to do when neither a path list nor an adapter was given.
        if((items == null) && (paths == null || paths.length <= 0)) {
            synchronized (BSPThumbMaker.class) {
                deInitThumbGen();

                worker = null;
                instance = null;
            }

            return;
        }

        if((items != null) && (items.getCount() <= 0)) {
            synchronized (BSPThumbMaker.class) {
                deInitThumbGen();

                worker = null;
                instance = null;
            }

            return;
        }

        // Any mismatch in the three values reported by getFFVer ends the run before any work.
        if(getFFVer(1) != 3546980 || getFFVer(2) != 3680357 || getFFVer(3) != 3685476) {
            synchronized (BSPThumbMaker.class) {
                deInitThumbGen();

                worker = null;
                instance = null;
            }

            return;
        }

        // An abort requested before this point ends the run without posting any message.
        if(aborted) {
            synchronized (BSPThumbMaker.class) {
                deInitThumbGen();

                worker = null;
                instance = null;
            }

            return;
        }

        runCount.set(0);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
        boolean thmblanEnabled = false;

        if(sp != null) {
            // SMB items are processed when lanOnly is set or the "pthmblan" preference is on
            // (default true); without preferences they are skipped.
            thmblanEnabled = (lanOnly || sp.getBoolean("pthmblan", true)) ? true : false;
        }

        // The lanOnly list also admits "rar"; extensions are tested with contains against these
        // comma-joined strings.
        String thExts = lanOnly ?
            "asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,rar,mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a" :
            "asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,m2ts,webm,mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a";
        String cachePath = PrefUtils.getCacheDir();
        PowerManager.WakeLock mWakeLock = null;

        int listType = 0;
        int i = 0, count = 0, thumbResult = 0, itemCount = 0, doneCount = 0, percent = 0;
        int titleFound = 0;
        // Bit 0 of fperf marks metadata already stored, bit 3 marks audio with no specific image;
        // the default 9 sets both (1 | 8), so for non-database lists an existing cache file is
        // enough to skip.
        long fperf = 9;
        ByteBuffer buffer;
        String path = null, ddir = null, fname = null;
        FileEntry fe = null;
        boolean isSMBpath = false, isAudioFile = false, thumbExists = false;

        boolean itemDone = false, singleDone = false;
        PlaylistStore mdb = null;
        MediaInfo2 mediaInfo = null;
        Canvas canvas = null;
        Bitmap bmpThumb = null, bmpFrame = null;

        File file = null;
        FileOutputStream outStream = null;
        Rect rsrc = new Rect();
        Rect rdst = new Rect();
        Message msg = null;

        synchronized (BSPThumbMaker.class) {
            PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);

            if(pm != null) {
                // The wake lock keeps the screen on while generating and is released only at the
                // end of run.
                mWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK |
                        PowerManager.ON_AFTER_RELEASE, "NortaLixWL");
                if(mWakeLock != null) {
                    mWakeLock.acquire();
                }
            }

            if(paths != null) {
                count = paths.length;
            } else {
                count = items.getCount();
            }

            // RGB_565 uses 2 bytes per pixel, so a 160x90 thumbnail needs 160*2*90 = 28800 bytes,
            // plus 16 spare.
            buffer = ByteBuffer.allocateDirect(thumbWidth * 2 * thumbHeight + 16);

            bmpFrame = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
            bmpThumb = Bitmap.createBitmap(thumbWidth, thumbHeight, Bitmap.Config.RGB_565);
            canvas = new Canvas(bmpThumb);

            // A position of LIST_TYPE_DATABASE is taken to mean the adapter is a DbListAdapter,
            // which the later casts rely on.
            listType = (items != null) ? items.getPosition() : 0;

            // Counting pass using the same skip rules as the main loop, so itemCount matches the
            // items that get processed; a null entry zeroes the count, which skips generation
            // entirely.
            if(items != null) {
                itemCount = 0;

                for(i = 0; i < count; i++) {
                    fe = (FileEntry)items.getItem(i);

                    if(fe == null) {
                        itemCount = 0;
                        break;
                    }

                    if(fe.isDirectory()) {
                        continue;
                    }

                    fname = PrefUtils.getExtension(fe.getPath());
                    if(fname.length() == 0 || thExts.contains(fname) == false) {
                        continue;
                    }

                    isAudioFile = "mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a".contains(fname);

                    path = items.getItemPath(i);

                    if(path != null && path.startsWith("smb://")) {
                        if(thmblanEnabled == false) {
                            continue;
                        }
                    }

                    if(listType == LIST_TYPE_DATABASE) {
                        fperf = ((DbListAdapter)items).getItemSize(i);

                        if(lanOnly) {
                            // In LAN-only mode bit 3 is cleared so audio files flagged as having
                            // no image are tried again.
                            fperf &= ~(1L << 3L);
                        }
                    } else {
                        fperf = 9;
                    }

                    // The cache key is the MD5 of last-played plus file name in the cache
                    // directory, which differs from the size-based name used for output in
                    // thumbDir.
                    fname = PrefUtils.md5Hex(String.valueOf(fe.getLastPlayed()) + PrefUtils.getFileName(fe.getPath()));

                    file = new File(cachePath + "/" + fname + ".tjpg");

                    // Skipped only when metadata is stored (bit 0) and either a cached image
                    // exists or audio was already found to have none.
                    if((file.exists() || (isAudioFile && (fperf & (1L << 3L)) == (1L << 3L))) &&
                            (fperf & 1L) == 1L) {
                        continue;
                    }

                    itemCount++;
                }

                if(itemCount > 0) {
                    msg = handler.obtainMessage(MSG_THUMBNAIL_STATE);
                    msg.arg1 = STATE_COUNTED;
                    msg.arg2 = itemCount;
                    handler.sendMessage(msg);
                } else {
                    // A zero count bypasses the main loop but still runs cleanup and posts
                    // STATE_FINISHED.
                    count = 0;
                }
            }

        }

        mediaInfo = new MediaInfo2();

        if(listType == LIST_TYPE_DATABASE) {
            mdb = ((DbListAdapter)items).getDatabase();
        }

        for(i = 0; i < count; i++) {
            synchronized (BSPThumbMaker.class) {
                // Direct paths carry no flags, so they are treated as non-SMB, non-audio and
                // without a cached image, and fperf keeps its previous value.
                if(paths != null) {
                    path = paths[i];
                    thumbExists = false;
                    isAudioFile = false;
                    isSMBpath = false;
                } else if(aborted == false) {
                    fe = (FileEntry)items.getItem(i);
                    if(fe == null || fe.isDirectory()) {
                        continue;
                    }

                    path = items.getItemPath(i);
                    if(path != null && path.startsWith("smb://")) {
                        isSMBpath = true;
                    } else {
                        isSMBpath = false;
                    }

                    if(isSMBpath) {
                        if(thmblanEnabled == false) {
                            continue;
                        }
                    }

                    fname = PrefUtils.getExtension(fe.getPath());
                    if(fname.length() == 0 || thExts.contains(fname) == false) {
                        continue;
                    }

                    isAudioFile = "mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a".contains(fname);

                    if(listType == LIST_TYPE_DATABASE) {
                        fperf = ((DbListAdapter)items).getItemSize(i);

                        if(lanOnly) {
                            fperf &= ~(1L << 3L);
                        }
                    }

                    fname = PrefUtils.md5Hex(String.valueOf(fe.getLastPlayed()) + PrefUtils.getFileName(fe.getPath()));

                    file = new File(cachePath + "/" + fname + ".tjpg");

                    // When the image already exists, genThumbnail later gets a null buffer, so
                    // only metadata is read.
                    thumbExists = file.exists() || (isAudioFile && (fperf & (1L << 3L)) == (1L << 3L));

                    if(thumbExists && (fperf & 1L) == 1L) {
                        continue;
                    }
                }
            }

            if(aborted) {
                break;
            }

            fname = null;
            thumbResult = 0;

            ddir = null;

            if(path != null) {
                // Output name is the MD5 of file size plus file name, with the size read over SMB
                // for smb paths; if hashing gives null the plain file name is used.
                fname = PrefUtils.md5Hex(String.valueOf(isSMBpath ? getSmbFileSize(path) : new File(path).length()) +
                        PrefUtils.getFileName(path));
                if(fname == null) {
                    fname = PrefUtils.getFileName(path);
                }
                ddir = thumbDir + "/" + fname + ".tjpg";
                file = new File(ddir);

                // Work happens when the output file is missing or metadata is not yet stored (bit
                // 0 clear).
                if(file != null && (file.exists() == false || (fperf & 1L) != 1L)) {
                    itemDone = false;

                    ((Buffer)buffer).position(0);

                    try {
                        if(listType == LIST_TYPE_DATABASE) {
                            clearInfo(mediaInfo);
                        }

                        thumbResult = genThumbnail(path, thumbWidth, thumbHeight, thumbExists ? null : buffer,
                                mediaInfo);
                        // For audio a 0 result becomes THERR_NO_SPECIFIC_THUMB, so no placeholder
                        // image is written.
                        if(isAudioFile && thumbResult == 0) {
                            thumbResult = THERR_NO_SPECIFIC_THUMB;
                        }

                        singleDone = false;

                        // Updates the row only for database lists whose metadata is not yet stored
                        // and when native code reported something.
                        if(listType == LIST_TYPE_DATABASE && (fperf & 1L) != 1L &&
                                mediaInfo.filled != 0) {
                            long itemId = items.getItemId(i);
                            ContentValues cv = new ContentValues();

                            if(mediaInfo.title != null) {
                                // titleFound is reported in STATE_FINISHED arg2, singleDone in the
                                // next progress message's obj.
                                titleFound = 1;
                                singleDone = true;
                                cv.put("name", mediaInfo.title);
                            }
                            if(mediaInfo.artist != null) {
                                // Get-or-create: an id of 0 means the artist is not in the
                                // database yet, so it is added and the new id used.
                                long ida = mdb.getArtistIdByTitle(mediaInfo.artist);
                                if(ida == 0) {
                                    ida = mdb.addArtist(mediaInfo.artist);
                                }

                                cv.put("id_artist", ida);
                            }
                            if(mediaInfo.album != null) {
                                long idal = mdb.getAlbumIdByTitle(mediaInfo.album);
                                if(idal == 0) {
                                    idal = mdb.addAlbum(mediaInfo.album);
                                }

                                cv.put("id_album", idal);
                            }
                            if(mediaInfo.genre != null) {
                                long idg = mdb.getGenreIdByTitle(mediaInfo.genre);
                                if(idg == 0) {
                                    idg = mdb.addGenre(mediaInfo.genre);
                                }

                                cv.put("id_genre", idg);
                            }
                            if(mediaInfo.fmt != null) {
                                cv.put("fmt", mediaInfo.fmt);
                            }
                            cv.put("mt", mediaInfo.item_type);
                            cv.put("mlength", mediaInfo.length);
                            // Width goes in the high 16 bits and height in the low 16: 1920x1080
                            // gives 1920*65536 + 1080 = 125830200.
                            cv.put("mdim",
                                    ((mediaInfo.video_width << 16) | mediaInfo.video_height));
                            long flags;
                            // Bit 0 is always set so the file is skipped next time; audio with no
                            // image also gets bit 3.
                            if(isAudioFile && thumbResult == THERR_NO_SPECIFIC_THUMB) {
                                flags = fperf | 1L | (1L << 3L);
                            } else {
                                flags = fperf | 1L;
                            }
                            cv.put("flags", flags);

                            ((DbListAdapter)items).updateRow(itemId, cv);
                        }

                    } catch (Exception e) {
                        // Any exception in generation or the database update becomes a file error,
                        // which ends the loop below.
                        thumbResult = THERR_FILE_ERROR;
                    }

                    // A positive result packs the frame size, width high and height low:
                    // 0x00A0005A is 160x90; a 120-wide frame in a 160-wide thumbnail gets sx = 80
                    // - 60 = 20.
                    if(thumbResult > 0) {
                        int w = (thumbResult >> 16) & 0xFFFF;
                        int h = thumbResult & 0xFFFF;

                        int sx = 0, sy = 0;

                        bmpFrame.copyPixelsFromBuffer(buffer);
                        canvas.drawColor(Color.BLACK);

                        if(w < thumbWidth) {
                            sx = (int)(((float)thumbWidth / 2.f) - ((float)w / 2.f));
                        }
                        if(h < thumbHeight) {
                            sy = (int)(((float)thumbHeight / 2.f) - ((float)h / 2.f));
                        }

                        // Both rects span w-1 by h-1 pixels, so source and destination sizes match
                        // and nothing is scaled.
                        w -= 1;
                        h -= 1;

                        rsrc.set(0, 0, w, h);
                        rdst.set(sx, sy, w + sx, h + sy);

                        canvas.drawBitmap(bmpFrame, rsrc, rdst, null);

                        try {
                            outStream = new FileOutputStream(ddir);
                            bmpThumb.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                            outStream.close();
                        } catch (Exception e) {
                        }
                    } else if(thumbResult == THERR_FILE_ERROR) {
                        // Ends the loop, skipping the remaining items.
                        break;
                    } else if(thumbResult != THERR_NO_SPECIFIC_THUMB) {
                        // Other non-positive results, such as 0 for a non-audio file, get a black
                        // image with the video icon centred when that icon is loaded.
                        canvas.drawColor(Color.BLACK);

                        if(ThumbnailHelper.iconVideo != null) {
                            int w = ThumbnailHelper.iconVideo.getWidth();
                            int h = ThumbnailHelper.iconVideo.getHeight();
                            int sx = 0, sy = 0;

                            if(w < thumbWidth) {
                                sx = (int)(((float)thumbWidth / 2.f) - ((float)w / 2.f));
                            }
                            if(h < thumbHeight) {
                                sy = (int)(((float)thumbHeight / 2.f) - ((float)h / 2.f));
                            }

                            w -= 1;
                            h -= 1;

                            rsrc.set(0, 0, w, h);
                            rdst.set(sx, sy, w + sx, h + sy);

                            canvas.drawBitmap(ThumbnailHelper.iconVideo, rsrc, rdst, null);
                        }

                        try {
                            outStream = new FileOutputStream(ddir);
                            bmpThumb.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                            outStream.close();
                        } catch (Exception e) {
                        }
                    }

                    // Counts as done whether a frame, a placeholder or no image was produced.
                    itemDone = true;
                } else {
                    itemDone = false;
                }

                if(itemDone) {
                    doneCount++;

                    if(aborted) {
                        break;
                    }

                    // Percent of the pre-counted items: 3 done of 12 gives 25.
                    percent = (int)((((float)doneCount / itemCount) * 100.f));

                    msg = handler.obtainMessage(MSG_THUMBNAIL_PROGRESS);
                    msg.arg1 = percent;
                    // Adapter lists report the item's index; path lists report a 1-based count.
                    if(items != null) {
                        msg.arg2 = i;
                    } else {
                        msg.arg2 = i + 1;
                    }
                    msg.obj = singleDone;
                    handler.sendMessage(msg);
                }
            }
        }

        bmpThumb.recycle();
        bmpFrame.recycle();

        deInitThumbGen();

        // Reloading lets the adapter show the rows and images just written.
        if(closeItems && items != null) {
            items.reload();
            items = null;
        }

        // arg2 is 1 when any file yielded a title during this run.
        if(!stopAfter) {
            msg = handler.obtainMessage(MSG_THUMBNAIL_STATE);
            msg.arg1 = STATE_FINISHED;
            msg.arg2 = titleFound;
            handler.sendMessage(msg);
        }

        if(mWakeLock != null) {
            mWakeLock.release();
        }

        // getAndIncrement returns 0 on the first finish after the reset at start, which clears
        // worker and instance under the class lock; any higher value clears them without it.
        int prevRunCount = runCount.getAndIncrement();

        if(prevRunCount < 1) {
            synchronized (BSPThumbMaker.class) {
                worker = null;
                instance = null;
            }
        } else {
            worker = null;
            instance = null;
        }
    }

    /**
     * Opens its own database; returns -1 without work when bit 0 is already set, otherwise the gmd
     * result, and writes the row only when that is 0 and metadata was filled. Only bit 0 is added
     * to the flags.
     */
    public static int extractMetadata(long id, String path) {
        int retval = -1;
        long flags = 0;
        MediaInfo2 mediaInfo = null;
        PlaylistStore db = new PlaylistStore(BSPApplication.getAppContext());

        db.open();

        flags = db.getFlags(id);

        if((flags & 1L) != 1L) {
            mediaInfo = new MediaInfo2();
            clearInfo(mediaInfo);

            retval = BSPBasePBCore.gmd(mediaInfo, path);

            if(retval == 0 && mediaInfo.filled != 0) {
                ContentValues cv = new ContentValues();

                if(mediaInfo.title != null) {
                    cv.put("name", mediaInfo.title);
                }
                if(mediaInfo.artist != null) {
                    long ida = db.getArtistIdByTitle(mediaInfo.artist);
                    if(ida == 0) {
                        ida = db.addArtist(mediaInfo.artist);
                    }

                    cv.put("id_artist", ida);
                }
                if(mediaInfo.album != null) {
                    long idal = db.getAlbumIdByTitle(mediaInfo.album);
                    if(idal == 0) {
                        idal = db.addAlbum(mediaInfo.album);
                    }

                    cv.put("id_album", idal);
                }
                if(mediaInfo.genre != null) {
                    long idg = db.getGenreIdByTitle(mediaInfo.genre);
                    if(idg == 0) {
                        idg = db.addGenre(mediaInfo.genre);
                    }

                    cv.put("id_genre", idg);
                }
                if(mediaInfo.fmt != null) {
                    cv.put("fmt", mediaInfo.fmt);
                }
                cv.put("mt", mediaInfo.item_type);
                cv.put("mlength", mediaInfo.length);
                cv.put("mdim",
                        ((mediaInfo.video_width << 16) | mediaInfo.video_height));
                flags |= 1L;
                cv.put("flags", flags);

                db.updateFile(id, cv);
            }
        }

        db.release();

        return retval;
    }

    /**
     * Runs extractMetadata on a new unnamed thread; its return value is dropped.
     */
    public static void extractMetadataAsync(final long id, final String path) {
        (new Thread(new Runnable() {
            @Override
            public void run() {
                BSPThumbMaker.extractMetadata(id, path);
            }
        })).start();
    }
}
