/*
 * Dialog fragment that reports a cancel to its BoundsListener as onSizeChanged(3, 0, 0, 0) and
 * reads one boolean argument when its dialog is requested.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

public class CancelAwareDialogFragment extends DialogFragment {
    private BoundsListener listener = null;
    private boolean parameterFlag = false;

    public void setListener(BoundsListener listener) {
        this.listener = listener;
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // The listener is not null-checked, so setListener must be called before the dialog can be
        // cancelled.
        listener.onSizeChanged(3, 0, 0, 0);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args != null) {
            parameterFlag = args.getBoolean("g_gen_par1", false);
        }
        return null;
    }
}
