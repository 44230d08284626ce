package com.nortalix.bsplayeran;

import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.util.ArrayList;

class BSPMain_new$13$1
  implements Callback
{
  final BSPMain_new$13 this$1;
  
  BSPMain_new$13$1(BSPMain_new$13 param13)
  {
    this.this$1 = param13;
  }
  
  @Override
  public void onResult(Object paramObject)
  {
    // The entered name arrives as the callback result; the new playlist's id receives every file.
    long l = this.this$1.val$playlistStore.addPlaylist((String)paramObject, 0L);
    // A non-null id list wins over the single file id.
    if (this.this$1.val$fileIds != null)
    {
      for (Long localLong : (ArrayList<Long>)this.this$1.val$fileIds)
      {
        long l1 = localLong.longValue();
        this.this$1.val$playlistStore.addFileToPlaylist(l, l1);
      }
    }
    else
    {
      this.this$1.val$playlistStore.addFileToPlaylist(l, this.this$1.val$fileId);
    }
    Toast.makeText(this.this$1.this$0, this.this$1.this$0.getString(R.string.s_fileadded), 0).show();
  }
}
