/*
 * Background upkeep of the media library database, chosen by mode, ending with one scanDone
 * message to the Handler. Modes 1 to 4 reset play counts or last-played times, or clear the queue,
 * in one transaction. Mode 0 prunes rows for missing local files, empty playlists and unused
 * artists, albums and genres, and counts what it removes.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class LibraryCleanupThread extends Thread
{
	private Handler handler;
	private boolean cancelled;
	private Context context;
	private int mode;
	public LibraryCleanupThread(Handler h, Context c, int mode)
	{
		handler = h; context = c;
		cancelled = false;
		this.mode = mode;
	}
	private void removeEntry(long fileId, PlaylistStore db)
	{
		db.deleteFile(fileId);
		db.removeFileFromQueue(fileId);
	}
	/**
	 * Sets the flag that is checked after each row of the two mode 0 loops, then interrupts the
	 * thread. The unused-row removals after those loops still run.
	 */
	public void cancel()
	{
		cancelled = true;
		interrupt();
	}
	public void run()
	{
		long removed = 0;
		PlaylistStore db = new PlaylistStore(context);
		db.open();
		// Covers modes 1 to 4: 1 resets play counts, 2 resets last-played times, 3 does both and 4
		// clears the queue.
		if (mode>0 && mode<=3 || mode==4) {
			db.beginTransaction();
			if(mode==3 || mode==1) db.resetPlayCount(0);
			if(mode==3 || mode==2) db.resetLastPlayed(0);
			if(mode==4) db.clearQueue();
			db.commitTransaction();
		} else if(mode==0) {
			Cursor c = db.getAllFiles((String)null);
			c.moveToFirst();
			db.beginTransaction();
			while (!c.isAfterLast())
			{
				long fileId = c.getLong(0);
				String path = c.getString(1);
				if (path.contains("://"))
				{
					c.moveToNext();
					continue; // we will not check for network files
				}
				File f = new File(path);
				// removeEntry drops both the file row and its queue entry.
				if (f.exists() == false) {
					removeEntry(fileId, db);
					removed++;
				}
				c.moveToNext();
				if (cancelled) break;
			}
			db.commitTransaction();
			c.close();
			c = db.getPlaylists(0);
			c.moveToFirst();
			db.beginTransaction();
			while (!c.isAfterLast())
			{
				long plId = c.getLong(0);
				// Only playlists whose id is above 4 are deleted when empty.
				if(plId>4 && db.isPlaylistEmpty(plId)) {
					db.deletePlaylist(plId);
				}
				c.moveToNext();
				if (cancelled) break;
			}
			db.commitTransaction();
			c.close();
			db.beginTransaction();
			long arts = db.removeUnusedArtists();
			removed += arts;
			db.commitTransaction();
			db.beginTransaction();
			long albs = db.removeUnusedAlbums();
			removed += albs;
			db.commitTransaction();
			db.beginTransaction();
			long gens = db.removeUnusedGenres();
			removed += gens;
			db.commitTransaction();
		}
		db.release();
		// handler must be non-null. arg1 is 3 after pruning and 2 otherwise. arg2 is the files,
		// artists, albums and genres removed, so 3 missing files and 1 unused album give 4.
		// Deleted playlists are not counted, and other modes send 2 and 0.
		Message msg = handler.obtainMessage(Constants.scanDone);
		msg.arg1 = (mode == 0) ? 3 : 2;
		msg.arg2 = (int)removed;
		handler.sendMessage(msg);
	}
	
}
