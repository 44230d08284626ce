package com.nortalix.bsplayeran;

import android.os.Bundle;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;

class BSPMain_new$4$1
  implements Callback
{
  final BSPMain_new$4 this$1;
  
  BSPMain_new$4$1(BSPMain_new$4 param4)
  {
    this.this$1 = param4;
  }
  
  @Override
  public void onResult(Object paramObject)
  {
    String str = (String)paramObject;
    boolean bool1;
    // Folders, explicit file lists and playlist files are scanned, and the playlist is created
    // with 1 rather than 0 in its second argument.
    if ((this.this$1.val$fileList == null) && (!MediaScanner.isPlaylistFile(this.this$1.val$path))) {
      bool1 = false;
    } else {
      bool1 = true;
    }
    long l1 = this.this$1.val$playlistStore.addPlaylist(str, bool1 ? 1L : 0L);
    Bundle localBundle = new Bundle();
    localBundle.putInt(Constants.actionKey, Constants.modeMulti);
    localBundle.putBoolean(Constants.resyncKey, this.this$1.val$resync);
    this.this$1.this$0.mediaScanner = MediaScanner.getInstance();
    if (bool1)
    {
      this.this$1.this$0.mediaScanner.startBackgroundScan(this.this$1.this$0, this.this$1.val$isSmb, this.this$1.this$0.scanHandler, this.this$1.val$path, l1, false, this.this$1.val$scanOption, this.this$1.val$resync, localBundle, this.this$1.val$fileList);
    }
    else
    {
      File localFile;
      // A File is only built from the path when no entry was supplied, so exactly one of the two
      // is non-null.
      if (this.this$1.val$fileEntry == null) {
        localFile = new File(this.this$1.val$path);
      } else {
        localFile = null;
      }
      if (((this.this$1.val$fileEntry != null) && (!this.this$1.val$fileEntry.isDirectory())) || ((localFile != null) && (localFile.isFile())))
      {
        String str1;
        // SMB paths are looked up and stored in encrypted form, so lookups must use the same
        // encoding.
        if (this.this$1.val$isSmb) {
          str1 = PrefUtils.encryptSmbUrl(this.this$1.val$path);
        } else {
          str1 = this.this$1.val$path;
        }
        long l2 = this.this$1.val$playlistStore.getFileIdByPath(str1);
        // reuse the stored file entry, otherwise add the file first
        long l3 = l2 <= 0L
                ? this.this$1.val$playlistStore.addFile(str1, this.this$1.val$title, 0L, 0L,
                this.this$1.val$fileEntry != null ? this.this$1.val$fileEntry.getLastPlayed() : localFile.length(),
                this.this$1.val$fileEntry != null ? this.this$1.val$fileEntry.getDate() : localFile.lastModified()) : l2;
        this.this$1.val$playlistStore.addFileToPlaylist(l1, l3);
        Toast.makeText(this.this$1.this$0.getApplicationContext(), this.this$1.this$0.getString(R.string.s_fileadded), 0).show();
      }
      else if (((this.this$1.val$fileEntry != null) && (this.this$1.val$fileEntry.isDirectory())) || ((localFile != null) && (localFile.isDirectory())))
      {
        this.this$1.this$0.mediaScanner.startBackgroundScan(this.this$1.this$0, this.this$1.val$isSmb, this.this$1.this$0.scanHandler, this.this$1.val$path, l1, false, this.this$1.val$scanOption, this.this$1.val$resync, localBundle, this.this$1.val$fileList);
      }
    }
  }
}
