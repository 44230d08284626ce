package com.nortalix.bsplayeran;

import android.content.DialogInterface;

class BSPMain_new$13$2
  implements DialogInterface.OnDismissListener
{
  final BSPMain_new$13 this$1;
  
  BSPMain_new$13$2(BSPMain_new$13 param13)
  {
    this.this$1 = param13;
  }
  
  @Override
  public void onDismiss(DialogInterface paramDialogInterface)
  {
    // Releases the store once the name dialog closes, whether a playlist was created or not.
    this.this$1.val$playlistStore.release();
  }
}
