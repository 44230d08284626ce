package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.util.ArrayList;

/**
 * Choice list handler: 0 is "new playlist", 1 is a playlist named after the title when offered,
 * the rest are existing playlists.
 */
class BSPMain_new$4
  implements DialogInterface.OnClickListener
{
  final BSPMain_new this$0;
  final ArrayList val$fileList;
  final String val$path;
  final PlaylistStore val$playlistStore;
  final boolean val$resync;
  final boolean val$isSmb;
  final boolean val$scanOption;
  final FileEntry val$fileEntry;
  final String val$title;
  final Cursor val$cursor;
  final boolean val$offerNamedPlaylist;
  
  BSPMain_new$4(BSPMain_new paramBSPMain_new, ArrayList paramArrayList, String paramString, PlaylistStore paramPlaylistStore, boolean paramBoolean1, boolean paramBoolean2, boolean paramBoolean3, FileEntry paramFileEntry, String paramString1, Cursor paramCursor, boolean paramBoolean4)
  {
    this.this$0 = paramBSPMain_new;
    this.val$fileList = paramArrayList;
    this.val$path = paramString;
    this.val$playlistStore = paramPlaylistStore;
    this.val$resync = paramBoolean1;
    this.val$isSmb = paramBoolean2;
    this.val$scanOption = paramBoolean3;
    this.val$fileEntry = paramFileEntry;
    this.val$title = paramString1;
    this.val$cursor = paramCursor;
    this.val$offerNamedPlaylist = paramBoolean4;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // position 0 asks for a new playlist name
    if (paramInt == 0)
    {
      BSPMain_new$4$1 localCallback = new BSPMain_new$4$1(this);
      // The cursor is no longer needed once the user asked for a new name; the store is released
      // by the dismiss listener.
      this.val$cursor.close();
      AlertDialog localAlertDialog = MediaScanner.createPlaylistDialog(this.this$0, 0L, localCallback);
      localAlertDialog.setOnDismissListener(new BSPMain_new$4$2(this));
      localAlertDialog.show();
    }
    else
    {
      boolean bool1;
      // Explicit file lists and playlist files always go through the scanner; only a single plain
      // path is checked on disk.
      if ((this.val$fileList == null) && (!MediaScanner.isPlaylistFile(this.val$path))) {
        bool1 = false;
      } else {
        bool1 = true;
      }
      long l;
      // position 1 creates a playlist with the given title when offered, the cursor rows follow
      if ((paramInt == 1) && (this.val$offerNamedPlaylist))
      {
        l = this.val$playlistStore.addPlaylist(this.val$title, bool1 ? 1L : 0L);
      }
      else
      {
        // Subtract 2 when the titled entry sits at position 1, else 1; with the entry offered,
        // position 4 reads cursor row 2.
        this.val$cursor.moveToPosition(paramInt - (this.val$offerNamedPlaylist ? 2 : 1));
        l = this.val$cursor.getLong(0);
      }
      // The scanner instance is kept on the activity for later use by its handler.
      this.this$0.mediaScanner = MediaScanner.getInstance();
      Bundle localBundle = new Bundle();
      localBundle.putInt(Constants.actionKey, Constants.modeMulti);
      localBundle.putBoolean(Constants.resyncKey, this.val$resync);
      if (bool1)
      {
        this.this$0.mediaScanner.startBackgroundScan(this.this$0, this.val$isSmb, this.this$0.scanHandler, this.val$path, l, false, this.val$scanOption, this.val$resync, localBundle, this.val$fileList);
      }
      else
      {
        File localFile;
        if (this.val$fileEntry == null) {
          localFile = new File(this.val$path);
        } else {
          localFile = null;
        }
        if (((this.val$fileEntry != null) && (!this.val$fileEntry.isDirectory())) || ((localFile != null) && (localFile.isFile())))
        {
          String str;
          if (this.val$isSmb) {
            str = PrefUtils.encryptSmbUrl(this.val$path);
          } else {
            str = this.val$path;
          }
          long l1 = this.val$playlistStore.getFileIdByPath(str);
          // reuse the stored file entry, otherwise add the file first
          long l2 = l1 <= 0L
                  ? this.val$playlistStore.addFile(str, this.val$title, 0L, 0L, this.val$fileEntry != null ? this.val$fileEntry.getLastPlayed() : localFile.length(),
                  this.val$fileEntry != null ? this.val$fileEntry.getDate() : localFile.lastModified()) : l1;
          this.val$playlistStore.addFileToPlaylist(l, l2);
          Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.s_fileadded), 0).show();
        }
        else if (((this.val$fileEntry != null) && (this.val$fileEntry.isDirectory())) || ((localFile != null) && (localFile.isDirectory())))
        {
          this.this$0.mediaScanner.startBackgroundScan(this.this$0, this.val$isSmb, this.this$0.scanHandler, this.val$path, l, false, this.val$scanOption, this.val$resync, localBundle, this.val$fileList);
        }
      }
      // Closed after all work, since the cursor was read in this branch.
      this.val$cursor.close();
      this.val$playlistStore.release();
    }
  }
}
