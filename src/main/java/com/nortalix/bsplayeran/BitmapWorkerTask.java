package com.nortalix.bsplayeran;

import android.os.AsyncTask;

/**
 * Background task that loads one image: the entry to load goes in, the drawable comes out.
 */
public abstract class BitmapWorkerTask extends AsyncTask<Object, Void, Object> {
}
