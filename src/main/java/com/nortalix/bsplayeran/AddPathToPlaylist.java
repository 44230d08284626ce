/*
 * Adds a file, folder or playlist file to a playlist the user picks from a choice list. onClick
 * maps the tapped row to a playlist. Row 0 opens a name dialog whose NewPlaylist callback creates
 * the playlist. Row 1 can be the playlist named after the path, and later rows come from the
 * cursor. Multi-selections, playlist files and folders go to MediaScanner's background scan, while
 * a single file is stored and linked at once. All three types share one PlaylistStore, which is
 * released at the end of onClick or, for a new playlist, by ReleaseStore when the name dialog is
 * dismissed.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.util.ArrayList;

class AddPathToPlaylist
  implements DialogInterface.OnClickListener
{
  final BSPMain_new activity;
  /**
   * The checked paths of a multi-selection, or null when only path is acted on; any non-null value
   * sends the request to the scanner.
   */
  final ArrayList<String> paths;
  final String path;
  final PlaylistStore playlistStore;
  final boolean resync;
  final boolean isSmb;
  final boolean includeSubfolders;
  final FileEntry fileEntry;
  /**
   * Used both as the name of the offered playlist and as the title of a file added directly to the
   * store.
   */
  final String title;
  /**
   * Playlists listed after the fixed rows, with column 0 read as the playlist id; onClick closes
   * it on every branch.
   */
  final Cursor cursor;
  /**
   * True when row 1 is the playlist named after title, which moves the cursor rows down by one.
   */
  final boolean offerNamedPlaylist;
  
  AddPathToPlaylist(BSPMain_new activity, ArrayList<String> paths, String path, PlaylistStore playlistStore, boolean resync, boolean isSmb, boolean includeSubfolders, FileEntry fileEntry, String title, Cursor cursor, boolean offerNamedPlaylist)
  {
    this.activity = activity;
    this.paths = paths;
    this.path = path;
    this.playlistStore = playlistStore;
    this.resync = resync;
    this.isSmb = isSmb;
    this.includeSubfolders = includeSubfolders;
    this.fileEntry = fileEntry;
    this.title = title;
    this.cursor = cursor;
    this.offerNamedPlaylist = offerNamedPlaylist;
  }
  
  @Override
  public void onClick(DialogInterface dialog, int which)
  {
    // position 0 asks for a new playlist name
    if (which == 0)
    {
      NewPlaylist localCallback = new NewPlaylist(this);
      this.cursor.close();
      // The cursor is closed before the dialog opens, but the store stays open for the callback
      // until ReleaseStore runs on dismiss.
      AlertDialog localAlertDialog = MediaScanner.createPlaylistDialog(this.activity, 0L, localCallback);
      localAlertDialog.setOnDismissListener(new ReleaseStore(this));
      localAlertDialog.show();
    }
    else
    {
      boolean scan;
      // A scan is needed for a multi-selection or a playlist file; a single plain file or folder
      // takes the direct branch below, where a folder still ends in a scan.
      if ((this.paths == null) && (!MediaScanner.isPlaylistFile(this.path))) {
        scan = false;
      } else {
        scan = true;
      }
      long playlistId;
      // position 1 creates a playlist with the given title when offered, the cursor rows follow
      if ((which == 1) && (this.offerNamedPlaylist))
      {
        // Passes 1 when the playlist's content comes from a scan, else 0.
        playlistId = this.playlistStore.addPlaylist(this.title, scan ? 1L : 0L);
      }
      else
      {
        // Subtracts the fixed rows from the tapped row: with the named playlist offered, which 3
        // reads cursor row 1; without it, which 3 reads cursor row 2.
        this.cursor.moveToPosition(which - (this.offerNamedPlaylist ? 2 : 1));
        playlistId = this.cursor.getLong(0);
      }
      this.activity.mediaScanner = MediaScanner.getInstance();
      Bundle localBundle = new Bundle();
      // The bundle travels with the scan and returns in its end message; modeMulti, unlike
      // modeSingle, does not make ScanHandler play the queue.
      localBundle.putInt(Constants.actionKey, Constants.modeMulti);
      localBundle.putBoolean(Constants.resyncKey, this.resync);
      if (scan)
      {
        this.activity.mediaScanner.startBackgroundScan(this.activity, this.isSmb, this.activity.scanHandler, this.path, playlistId, false, this.includeSubfolders, this.resync, localBundle, this.paths);
      }
      else
      {
        File localFile;
        // A FileEntry, when given, decides between file and folder; only without one is the path
        // checked on the local file system. A path that is neither adds nothing.
        if (this.fileEntry == null) {
          localFile = new File(this.path);
        } else {
          localFile = null;
        }
        if (((this.fileEntry != null) && (!this.fileEntry.isDirectory())) || ((localFile != null) && (localFile.isFile())))
        {
          String storedPath;
          if (this.isSmb) {
            // SMB paths are stored and looked up in the form encryptSmbUrl returns; other paths
            // are kept as they are.
            storedPath = PrefUtils.encryptSmbUrl(this.path);
          } else {
            storedPath = this.path;
          }
          long storedId = this.playlistStore.getFileIdByPath(storedPath);
          // reuse the stored file entry, otherwise add the file first
          long fileId = storedId <= 0L
                  ? this.playlistStore.addFile(storedPath, this.title, 0L, 0L, this.fileEntry != null ? this.fileEntry.getLastPlayed() : localFile.length(),
                  this.fileEntry != null ? this.fileEntry.getDate() : localFile.lastModified()) : storedId;
          this.playlistStore.addFileToPlaylist(playlistId, fileId);
          Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.s_fileadded), Toast.LENGTH_SHORT).show();
        }
        else if (((this.fileEntry != null) && (this.fileEntry.isDirectory())) || ((localFile != null) && (localFile.isDirectory())))
        {
          // A folder without a multi-selection is scanned into the same playlist, just like the
          // scan branch above.
          this.activity.mediaScanner.startBackgroundScan(this.activity, this.isSmb, this.activity.scanHandler, this.path, playlistId, false, this.includeSubfolders, this.resync, localBundle, this.paths);
        }
      }
      // For every row except 0, the cursor and the store are finished with here.
      this.cursor.close();
      this.playlistStore.release();
    }
  }

  /**
   * Creates the playlist named in the dialog and adds the path to it.
   */
  static class NewPlaylist
    implements Callback
  {
    /**
     * The outer listener, whose store, path, title and flags this callback reads.
     */
    final AddPathToPlaylist choice;
    
    NewPlaylist(AddPathToPlaylist choice)
    {
      this.choice = choice;
    }
    
    /**
     * Runs with the name entered in the dialog and repeats onClick's logic with a newly created
     * playlist; the cursor is left alone because it was already closed.
     */
    @Override
    public void onResult(Object name)
    {
      boolean scan;
      if ((this.choice.paths == null) && (!MediaScanner.isPlaylistFile(this.choice.path))) {
        scan = false;
      } else {
        scan = true;
      }
      long playlistId = this.choice.playlistStore.addPlaylist((String)name, scan ? 1L : 0L);
      Bundle localBundle = new Bundle();
      localBundle.putInt(Constants.actionKey, Constants.modeMulti);
      localBundle.putBoolean(Constants.resyncKey, this.choice.resync);
      this.choice.activity.mediaScanner = MediaScanner.getInstance();
      if (scan)
      {
        this.choice.activity.mediaScanner.startBackgroundScan(this.choice.activity, this.choice.isSmb, this.choice.activity.scanHandler, this.choice.path, playlistId, false, this.choice.includeSubfolders, this.choice.resync, localBundle, this.choice.paths);
      }
      else
      {
        File localFile;
        if (this.choice.fileEntry == null) {
          localFile = new File(this.choice.path);
        } else {
          localFile = null;
        }
        if (((this.choice.fileEntry != null) && (!this.choice.fileEntry.isDirectory())) || ((localFile != null) && (localFile.isFile())))
        {
          String storedPath;
          if (this.choice.isSmb) {
            storedPath = PrefUtils.encryptSmbUrl(this.choice.path);
          } else {
            storedPath = this.choice.path;
          }
          long storedId = this.choice.playlistStore.getFileIdByPath(storedPath);
          // reuse the stored file entry, otherwise add the file first
          long fileId = storedId <= 0L
                  ? this.choice.playlistStore.addFile(storedPath, this.choice.title, 0L, 0L,
                  this.choice.fileEntry != null ? this.choice.fileEntry.getLastPlayed() : localFile.length(),
                  this.choice.fileEntry != null ? this.choice.fileEntry.getDate() : localFile.lastModified()) : storedId;
          this.choice.playlistStore.addFileToPlaylist(playlistId, fileId);
          Toast.makeText(this.choice.activity.getApplicationContext(), this.choice.activity.getString(R.string.s_fileadded), Toast.LENGTH_SHORT).show();
        }
        else if (((this.choice.fileEntry != null) && (this.choice.fileEntry.isDirectory())) || ((localFile != null) && (localFile.isDirectory())))
        {
          this.choice.activity.mediaScanner.startBackgroundScan(this.choice.activity, this.choice.isSmb, this.choice.activity.scanHandler, this.choice.path, playlistId, false, this.choice.includeSubfolders, this.choice.resync, localBundle, this.choice.paths);
        }
      }
    }
  }

  /**
   * Releases the shared store whenever the name dialog goes away, including when it is cancelled
   * without a name.
   */
  static class ReleaseStore
    implements DialogInterface.OnDismissListener
  {
    final AddPathToPlaylist choice;
    
    ReleaseStore(AddPathToPlaylist choice)
    {
      this.choice = choice;
    }
    
    @Override
    public void onDismiss(DialogInterface dialog)
    {
      this.choice.playlistStore.release();
    }
  }
}
