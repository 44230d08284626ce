/*
 * Saves a remote stream to the public Downloads folder under a name the user confirms.
 * showSaveDialog shows a name field prefilled with fname. On OK it checks the target, shows a
 * progress dialog, starts a Downloader and takes a screen wake lock. The Downloader reports
 * through a Handler: arg1 1 carries progress, arg1 3 with a positive arg2 switches to a percentage
 * bar, and arg1 2 ends the save, with arg2 0 meaning success. progressDialog, downloadTask and
 * wakeLock are shared by these callbacks, and dismissing either progress dialog cancels the
 * download.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;

public class StreamSaver {
    /**
     * The activity supplies the fragment manager, strings and layout inflater; ctx hosts the
     * progress dialogs and provides the power service.
     */
    StreamSaver(FragmentActivity ma, Context ctx) {
        context = ctx;
        activity = ma;
    }
    
    Context context;
    FragmentActivity activity;
    /**
     * Replaced when the bar switches to percentages; the handler checks it before each use.
     */
    ProgressDialog progressDialog;
    Downloader downloadTask;
    /**
     * Held from the start of a save until the finish message; null when none is held.
     */
    PowerManager.WakeLock wakeLock = null;
    
    void showSaveDialog(final String link, final String mimetype, final String fname) {
        GenericDialogFragment nDialog = GenericDialogFragment.create(activity, R.string.s_save_stream,
                0,
        new DialogInterface.OnClickListener() {
            @SuppressLint("NewApi")
			@Override
            public void onClick(DialogInterface dialog, int which) {
                // The name comes from the field the customizer below fills in; if the field is
                // missing, control falls through to the error toast.
                TextView tv = (TextView) ((Dialog) dialog).findViewById(R.id.savname);
                if (tv != null) {
                    File sdDownloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);

                    File destFileName = new File(sdDownloadsDir, tv.getText().toString());
                    // An existing file is never overwritten: the user gets a toast and nothing is
                    // started.
                    if (destFileName.isFile()) {
                        Toast.makeText(activity.getApplicationContext(), R.string.s_file_exists, Toast.LENGTH_LONG).show();
                        return;
                    }

                    // mkdirs returns false when the folder already exists, so isDirectory covers
                    // that case; the folder must also be writable.
                    if (
                        ((sdDownloadsDir.mkdirs() || sdDownloadsDir.isDirectory())
                        && sdDownloadsDir.canWrite())
                            ) {
                        progressDialog=new ProgressDialog(context);
                        progressDialog.setIndeterminate(true);
                        progressDialog.setTitle(R.string.s_saving);
                        progressDialog.setMessage(activity.getString(R.string.s_wait));
                        // Closing this dialog cancels the running download.
                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                            @Override
                            public void onDismiss(DialogInterface dialog) {
                                if (downloadTask != null) downloadTask.cancel();
                            }
                        });
                        progressDialog.show();


                        // new Handler(callback) binds to the current thread's looper. Messages
                        // from the download thread are therefore handled on the UI thread, where
                        // the dialogs may be touched.
                        downloadTask = new Downloader(new Handler(new Handler.Callback() {
                            @Override
                            public boolean handleMessage(Message msg) {
                                if (msg.arg1 == 1 && progressDialog != null) {
                                    progressDialog.setProgress(msg.arg2);
                                } else if (msg.arg1 == 3 && progressDialog != null) {
                                    // A positive arg2 swaps the spinner for a 0 to 100 bar. The
                                    // old dismiss listener is removed first, so closing the
                                    // spinner does not cancel the download.
                                    if (msg.arg2 > 0) {
                                        progressDialog.setOnDismissListener(null);
                                        progressDialog.dismiss();
                                        progressDialog = null;

                                        progressDialog = new ProgressDialog(context);
                                        progressDialog.setIndeterminate(false);
                                        progressDialog.setMax(100);
                                        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                                        progressDialog.setTitle(R.string.s_saving);
                                        progressDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(DialogInterface dialog) {
                                                if (downloadTask != null) downloadTask.cancel();
                                            }
                                        });
                                        progressDialog.show();
                                    }
                                } else if (msg.arg1 == 2) {
                                    // The finish message releases the wake lock and closes the
                                    // dialog whether or not the save worked.
                                    if (wakeLock != null) {
                                        wakeLock.release();
                                        wakeLock = null;
                                    }
                                    if (progressDialog != null && progressDialog.isShowing()) {
                                        progressDialog.dismiss();
                                    }
                                    if (msg.arg2 == 0) {
                                        Toast.makeText(activity.getApplicationContext(), R.string.s_save_ok, Toast.LENGTH_LONG).show();
                                    } else {
                                        Toast.makeText(activity.getApplicationContext(), R.string.s_save_fail, Toast.LENGTH_LONG).show();
                                    }
                                }
                                return true;
                            }
                        }), link, destFileName);
                        downloadTask.start();

                        // The lock is taken after start but before the finish message can be
                        // handled, because the handler runs on this thread only after onClick
                        // returns.
                        PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                        if (powerManager != null) {
                            wakeLock = powerManager.newWakeLock(
                                    PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "NortaLixWL");

                            if (wakeLock != null) {
                                wakeLock.acquire();
                            }
                        }
                        return;
                    }
                }
                // Reached when the name field is missing or the folder cannot be made or written.
                Toast.makeText(activity.getApplicationContext(), R.string.s_save_error, Toast.LENGTH_LONG).show();
            }
        }, new GenericDialogFragment.DialogCustomizer() {
            @Override
            public Dialog customize(AlertDialog.Builder dbuilder) {
                LayoutInflater inflater = activity.getLayoutInflater();
                View dialogView = inflater.inflate(R.layout.ssavdlg, null);
                dbuilder.setView(dialogView);
                TextView savfnedit = (TextView) dialogView.findViewById(R.id.savname);
                if (savfnedit != null) {
                    savfnedit.setText(fname);
                }
                return dbuilder.create();
            }
        });
        nDialog.setCancelable(true);
        nDialog.show(activity.getSupportFragmentManager(), "DLGSAVSTRR");
    }
}
