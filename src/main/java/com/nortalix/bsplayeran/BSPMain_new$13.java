package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.util.ArrayList;

/**
 * Click handler for the playlist choice list: row 0 creates a playlist, later rows map to cursor
 * rows.
 */
class BSPMain_new$13
  implements DialogInterface.OnClickListener
{
  final BSPMain_new this$0;
  final PlaylistStore val$playlistStore;
  final ArrayList val$fileIds;
  final long val$fileId;
  final Cursor val$cursor;
  
  BSPMain_new$13(BSPMain_new paramBSPMain_new, PlaylistStore paramPlaylistStore, ArrayList paramArrayList, long paramLong, Cursor paramCursor)
  {
    this.this$0 = paramBSPMain_new;
    this.val$playlistStore = paramPlaylistStore;
    this.val$fileIds = paramArrayList;
    this.val$fileId = paramLong;
    this.val$cursor = paramCursor;
  }
  
  @Override
  public void onClick(DialogInterface paramDialogInterface, int paramInt)
  {
    // position 0 asks for a new playlist, the others are rows of the cursor
    if (paramInt == 0)
    {
      BSPMain_new$13$1 localCallback = new BSPMain_new$13$1(this);
      // The cursor is closed before the name dialog opens; the store stays open until that dialog
      // is dismissed.
      this.val$cursor.close();
      AlertDialog localAlertDialog = MediaScanner.createPlaylistDialog(this.this$0, 0L, localCallback);
      localAlertDialog.setOnDismissListener(new BSPMain_new$13$2(this));
      localAlertDialog.show();
    }
    else
    {
      // List position 3 reads cursor row 2, since position 0 is the "new playlist" entry.
      this.val$cursor.moveToPosition(paramInt - 1);
      long l = this.val$cursor.getLong(0);
      if (this.val$fileIds != null)
      {
        for (Long localLong : (ArrayList<Long>)this.val$fileIds)
        {
          long l1 = localLong.longValue();
          this.val$playlistStore.addFileToPlaylist(l, l1);
        }
      }
      else
      {
        this.val$playlistStore.addFileToPlaylist(l, this.val$fileId);
      }
      Toast.makeText(this.this$0.getApplicationContext(), this.this$0.getString(R.string.s_fileadded), 0).show();
      // Cursor and store are released here only on this branch; the new-playlist branch frees the
      // store on dismiss.
      this.val$cursor.close();
      this.val$playlistStore.release();
    }
  }
}
