/*
 * Takes view and share intents for media, works out what to play and hands off to the player
 * activities. onCreate first makes sure the native player library is loaded. If it is not, the
 * intent waits for BSPCfd.init's handler, which relaunches the same intent once loading succeeds.
 * Otherwise the source is resolved from shared text, a network URL, a content URI or a plain path,
 * and classified as a playlist or not. Playlists open in BSPMain_new, with remote ones downloaded
 * first; anything else starts pbcore for a result. onActivityResult may start pbcore once more
 * with a retry flag, and the resumed flag gates dialog handling.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;

public class CmdParse extends Activity {

    /**
     * True between onResume and onPause; handler callbacks show or dismiss dialogs only while it
     * holds, so callbacks that arrive in the background leave them alone.
     */
    private boolean resumed;
    /**
     * Intent used to start pbcore for a result, kept so onActivityResult can start it again with
     * the retry extra. It stays null on the playlist paths, so no retry happens there.
     */
    private Intent pendingIntent = null;
    /**
     * Saved under "bspcmdsavst" and set once pbcore has been launched from the VIEW path, so a
     * re-created instance finishes at once instead of handling the same intent a second time.
     */
    private boolean intentHandled = false;

    /**
     * Looks up the file-system path behind a content URI from the media store's DATA column and
     * takes the first row. Returns an empty string when the column is absent, no row matches or
     * anything throws, including a null cursor. The cursor comes from managedQuery, so the
     * activity manages its lifecycle.
     */
    private String resolveContentPath(Uri contentUri) {
        String path = "";
        try {
            Cursor moviecursor = managedQuery(contentUri, new String[]{MediaStore.Video.Media.DATA}, null, null, null);
            int pathColumnId = moviecursor.getColumnIndex(MediaStore.Video.Media.DATA);
            if (pathColumnId >= 0 && moviecursor.getCount() > 0) {
                moviecursor.moveToFirst();
                path = moviecursor.getString(pathColumnId);
            }
        } catch (Exception ex) {
            path = "";
        }
        return path;
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null)
            intentHandled = savedInstanceState.getBoolean("bspcmdsavst", false);

        // A restored instance means pbcore was already started for this intent, and handling it
        // again would launch playback twice.
        if (intentHandled) {
            finish();
            return;
        }

        // Nothing else can run without the native library, so handling is deferred. init reports
        // back through the handler, and on success this activity finishes and re-sends its own
        // start intent, re-entering onCreate with the library loaded.
        if (!BSPCfd.ensureLoaded(this)) {
            final Intent startIntent = getIntent();
            BSPCfd.init(this, new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // The message object is the progress dialog shown while loading.
                    ProgressDialog spinner = (ProgressDialog) msg.obj;
                    if (resumed && spinner.isShowing())
                        spinner.dismiss();
                    // Only arg1 0 leads to a second load attempt; reportSetupFailure tells the
                    // user of the others.
                    if (msg.arg1 == 0) {
                        BSPCfd.loadNortalix();
                        if (BSPCfd.ensureLoaded(CmdParse.this)) {
                            // The captured start intent is re-sent so a new instance handles it
                            // with the library in place.
                            if (startIntent != null) {
                                finish();
                                startActivity(startIntent);
                            }
                        }
                    } else
                        reportSetupFailure(CmdParse.this, msg.arg1, resumed);
                }
            });
            // The rest of onCreate is skipped; the relaunched intent does the work.
            return;
        }

        Intent it = getIntent();
        if (it != null) {
            String action = it.getAction();
            boolean isSendIntent = false;
            if (action != null)
                isSendIntent = action.equals(Intent.ACTION_SEND);
            boolean isNetSource = false;
            boolean needDecodeSmb = false;
            boolean isfilepl = false;
            boolean isCheckedPlaylist = false;
            Uri data = null;
            String uricmd = null;

            // VIEW intents carry the URI as data, while SEND intents carry text from which a URL
            // is cut. Other actions leave data null and fall through to starting pbcore with the
            // original intent.
            if (action != null && (action.equals(Intent.ACTION_VIEW) || isSendIntent)) {
                if (isSendIntent) {
                    String link = it.getStringExtra(Intent.EXTRA_TEXT);
                    if (link == null) {
                        finish();
                        return;
                    }
                    String lowlink = link.toLowerCase();
                    int ind = lowlink.indexOf("http://");
                    if (ind == -1)
                        ind = lowlink.indexOf("https://");
                    if (ind == -1)
                        ind = lowlink.indexOf("rtsp://");
                    // The URL runs from its scheme to the next white space, so text after it is
                    // left out.
                    if (ind >= 0)
                        link = link.substring(ind).split("\\s")[0];
                    data = Uri.parse(link);
                }
                else
                    data = it.getData();

                if (data != null) {
                    uricmd = data.toString();

                    // Network sources keep the full URI string, while local ones are reduced to a
                    // path.
                    if (PrefUtils.isNetworkUrl(uricmd)) {
                        isNetSource = true;

                        String lowurl = uricmd.toLowerCase();
                        // The builder may be rewritten with stored credentials, and only then is
                        // uricmd replaced; needDecodeSmb is later passed to pbcore. SMB sources
                        // count as already checked, so they are never probed as playlists and
                        // pbcore receives the rewritten URI.
                        if (lowurl.startsWith("smb://")) {
                            StringBuilder newurl = new StringBuilder(uricmd);
                            needDecodeSmb = PrefUtils.resolveSmbCredentials(this, newurl);
                            if (needDecodeSmb)
                                uricmd = newurl.toString();
                            isCheckedPlaylist = true;
                        }
                    } else {
                        // Content URIs go through the media store, and the result may be an empty
                        // path.
                        if (uricmd.toLowerCase().startsWith("content:/"))
                            uricmd = resolveContentPath(data);
                        else
                            uricmd = data.getPath();
                    }

                    if (uricmd != null) {
                        if (isNetSource) {
                            // Remote URLs are classified by MediaScanner.isPlaylistFile from the
                            // URL string alone; local paths must first exist as regular files.
                            if (!isCheckedPlaylist && MediaScanner.isPlaylistFile(uricmd))
                                isfilepl = true;
                        } else {
                            File f = new File(uricmd);
                            if (f != null && f.isFile())
                                isfilepl = MediaScanner.isPlaylistFile(uricmd);
                        }
                    }
                }
            }

            // uricmd is non-null here because isNetSource is only set after it was taken from the
            // URI. When the name did not reveal a playlist, the content is probed over the
            // network, except for YouTube links.
            if (isNetSource && !isCheckedPlaylist && !isfilepl) {
                // Check if URI is a playlist file
                if (!uricmd.toLowerCase().contains("youtube") && !uricmd.toLowerCase().contains("youtu.be")) {
                    // The fetch runs on its own thread while onCreate blocks for up to 10 seconds,
                    // then cancels it if it is still running. An interrupt just ends the wait
                    // early. Only types 1 and 2 count as playlists.
                    PlaylistFetcher puf = new PlaylistFetcher(null, uricmd);
                    puf.start();
                    try {
                        puf.join(10000);
                    } catch (InterruptedException ex) {
                    }
                    if (!puf.isFinished()) {
                        puf.cancel();
                    }
                    int pltype = puf.getPlaylistType();
                    if (pltype == 1 || pltype == 2)
                        isfilepl = true;
                }
            }

            // Playlists go to BSPMain_new with the bspoptwpl extra; remote ones are downloaded
            // into the cache directory first.
            if (isfilepl) {
                if (isNetSource) {
                    // Download PL to temp folder and then open
                    String url = uricmd;
                    final String dlsrc = "bspdlflf" + System.nanoTime();
                    final File tmpFolder = getCacheDir();
                    // Save url file
                    final File tempFile;
                    try {
                        // The playlist is saved to a temp .pls file, and the source URL is written
                        // to the path PrefUtils.replaceExtension derives with ".url". If either
                        // file cannot be created or written, the activity just finishes.
                        tempFile = File.createTempFile(dlsrc, ".pls", tmpFolder);
                        File fileUrl = new File(PrefUtils.replaceExtension(tempFile.getAbsolutePath(), ".url"));
                        OutputStream fos = new FileOutputStream(fileUrl);
                        PrintWriter out1 = new PrintWriter(fos);
                        out1.println(url);
                        out1.flush();
                        out1.close();
                        fos.close();
                    } catch (IOException ex) {
                        finish();
                        return;
                    }
                    final ProgressDialog progressDialog = new ProgressDialog(this);
                    // Downloader reports through this handler. arg1 1 carries progress in arg2,
                    // and arg1 2 means done; the downloaded file opens as a playlist only when
                    // arg2 is 0 (not cancelled or failed), and this activity finishes.
                    final Downloader downloader = new Downloader(new Handler() {
                        public void handleMessage(Message msg) {
                            if (msg.arg1 == 1) {
                                if (progressDialog != null)
                                    progressDialog.setProgress(msg.arg2);
                            } else if (msg.arg1 == 2) {
                                if (progressDialog != null) {
                                    if (resumed)
                                        progressDialog.dismiss();
                                }
                                // A cancelled or failed download (arg2 1) opens nothing.
                                if (msg.arg2 == 0) {
                                    Intent it = new Intent(CmdParse.this, BSPMain_new.class);
                                    it.setAction(Intent.ACTION_VIEW);
                                    it.putExtra("fileName", tempFile.getAbsolutePath());
                                    it.putExtra("bspoptwpl", true);
                                    startActivity(it);
                                }
                                finish();
                            }
                        }
                    }, url, tempFile);

                    // Cancelling the dialog, which is cancelable, stops the download and closes
                    // the activity.
                    progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            downloader.cancel();
                            finish();
                        }
                    });
                    progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                    progressDialog.setMessage(getString(R.string.s_downloading));
                    progressDialog.setCancelable(true);
                    progressDialog.setMax(100);
                    progressDialog.setProgress(0);
                    progressDialog.show();
                    // The download starts only after the dialog and its cancel listener are in
                    // place; onCreate returns and the handler completes the hand-off.
                    downloader.start();
                    return;
                } else {
                    Intent i1 = new Intent(this, BSPMain_new.class);
                    i1.setAction(Intent.ACTION_VIEW);
                    i1.putExtra("fileName", uricmd);
                    i1.putExtra("bspoptwpl", true);
                    startActivity(i1);
                    finish();
                }
            } else {
                // Non-playlist input goes to pbcore for a result. FLAG_ACTIVITY_FORWARD_RESULT and
                // FLAG_ACTIVITY_NEW_TASK are cleared from the copied flags because the platform
                // rejects the first, and answers at once with a cancel for the second, on a
                // request that expects a result.
                pendingIntent = new Intent(this, pbcore.class);
                // For shared text a fresh VIEW intent is built from the extracted URI, without the
                // sender's extras.
                if (isSendIntent) {
                    pendingIntent.setAction(Intent.ACTION_VIEW);
                    if (data != null)
                        pendingIntent.setData(data);
                    int flg = it.getFlags() & ~(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent.setFlags(flg);
                    pendingIntent.putExtra("com.nortalix.bsplayeran.fromfm", true);
                    startActivityForResult(pendingIntent, 0);
                } else {
                    String type = it.getType();
                    if (type != null)
                        pendingIntent.setDataAndType(isCheckedPlaylist ? Uri.parse(uricmd) : it.getData(), type);
                    else
                        pendingIntent.setData(isCheckedPlaylist ? Uri.parse(uricmd) : it.getData());
                    pendingIntent.setAction(it.getAction());
                    pendingIntent.putExtras(it);
                    int flg = it.getFlags() & ~(Intent.FLAG_ACTIVITY_FORWARD_RESULT | Intent.FLAG_ACTIVITY_NEW_TASK);
                    pendingIntent.setFlags(flg);
                    pendingIntent.putExtra("com.nortalix.bsplayeran.fromfm", true);
                    pendingIntent.putExtra("com.nortalix.bsplayeran.needsmbdec", needDecodeSmb);
                    startActivityForResult(pendingIntent, 0);
                    // Marks the intent as handled for onSaveInstanceState and drops it, so a
                    // re-created instance finishes instead of starting playback again.
                    intentHandled = true;
                    setIntent(null);
                }
            }
        } else {
            // There is nothing to open without an intent.
            finish();
        }
    }

    @Override
    public void onPause() {
        resumed = false;
        super.onPause();
    }

    public void onResume() {
        super.onResume();
        resumed = true;
    }

    public void onDestroy() {
        super.onDestroy();
        pendingIntent = null;
    }

    /**
     * Result codes 0, 2, 4 and 9 end the chain. Any other code starts the same pbcore intent again
     * with hwretry set, this time without waiting for a result. The activity always finishes
     * afterwards.
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (pendingIntent != null && resultCode != 4 && resultCode != 0 && resultCode != 9 && resultCode != 2)
        {
            pendingIntent.putExtra("com.nortalix.bsplayeran.hwretry", true);
            pendingIntent.putExtra("com.nortalix.bsplayeran.fromfm", true);
            startActivity(pendingIntent);
        }
        finish();
    }

    /**
     * Only the handled flag is stored; onCreate reads it to decide whether to finish at once.
     */
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null)
            outState.putBoolean("bspcmdsavst", intentHandled);
    }

    /**
     * Tells the user why the engine setup failed. 1000 (not installed) and 1001 (outdated) ask
     * through a dialog, shown only when show is set, and 1 shows a toast; any other code leaves
     * the activity open with nothing shown.
     */
    static void reportSetupFailure(final Activity a, int code, boolean show) {
        if (code == 1000 || code == 1001) {
            // The dialog offers to open a store page for BSPCfd.cpuPackage or to
            // exit; both buttons and cancelling finish this activity.
            AlertDialog.Builder builder = new AlertDialog.Builder(a);
            builder.setMessage(BSPCfd.cpuDescription + (code == 1001 ? " library is outdated. Please download new version from the market." : " library is not available. Please download it from the market.")).setCancelable(true).setPositiveButton(
                    "Go to Android Market",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent packageMkt = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=" + BSPCfd.cpuPackage));
                            a.startActivity(packageMkt);
                            a.finish();
                        }
                    }).setNegativeButton("Exit", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    a.finish();
                }
            }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    a.finish();
                }
            });
            AlertDialog alert = builder.create();
            // The dialog is not shown when the activity is not resumed.
            if (show)
                alert.show();
        } else if (code == 1) {
            Toast.makeText(a.getApplicationContext(), "Shared library cannot be loaded!", Toast.LENGTH_LONG).show();
        }
    }
}
