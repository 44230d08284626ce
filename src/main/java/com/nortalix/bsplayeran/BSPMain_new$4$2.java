package com.nortalix.bsplayeran;

import android.content.DialogInterface;

class BSPMain_new$4$2
  implements DialogInterface.OnDismissListener
{
  final BSPMain_new$4 this$1;
  
  BSPMain_new$4$2(BSPMain_new$4 param4)
  {
    this.this$1 = param4;
  }
  
  @Override
  public void onDismiss(DialogInterface paramDialogInterface)
  {
    // Frees the store when the name dialog closes, on both confirm and cancel.
    this.this$1.val$playlistStore.release();
  }
}
