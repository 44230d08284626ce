/*
 * Dialog button handler that reads the text field of an AlertDialog, closes the dialog and passes
 * the text to a Callback.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

import com.nortalix.bspandroidl.free.R;

public class InputConfirmListener implements DialogInterface.OnClickListener {

    private Callback callback;

    public InputConfirmListener(Callback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        AlertDialog dlg = (AlertDialog) dialogInterface;
        // The dialog must contain a view with this id. Otherwise findViewById returns null and the
        // next line throws.
        EditText editText = (EditText) dlg.findViewById(R.id.bsp_deldlg_id);
        String name = editText.getText().toString();
        dialogInterface.dismiss();
        callback.onResult(name);
    }
}
