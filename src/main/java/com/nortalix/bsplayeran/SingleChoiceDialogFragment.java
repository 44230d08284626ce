/*
 * Shows a single-choice list dialog whose pick is saved as an int preference and then passed to a
 * listener. show stores the title, items, initial selection, preference key and listener on a new
 * fragment before displaying it, and onCreateDialog builds the AlertDialog from those fields.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.nortalix.bspandroidl.free.R;

public class SingleChoiceDialogFragment extends DialogFragment {
    private String title;
    private CharSequence[] items;
    /**
     * Index of the preselected row; AlertDialog.Builder treats -1 as no selection.
     */
    private int checkedItem;
    /**
     * Key under which the chosen index is written to the default shared preferences.
     */
    private String prefKey;
    private DialogInterface.OnClickListener listener;

    public static void show(
        FragmentActivity a,
        String title,
        CharSequence[] items,
        final int checkedItem,
        String prefKey,
        DialogInterface.OnClickListener listener
    ) {
        SingleChoiceDialogFragment f = new SingleChoiceDialogFragment();
        f.setTitle(title);
        f.setItems(items);
        f.setCheckedItem(checkedItem);
        f.setPrefKey(prefKey);
        f.setListener(listener);

        f.show(a.getSupportFragmentManager(), "BSPGenericListDialog");
    }

    private void setTitle(String title) {
        this.title = title;
    }

    private void setItems(CharSequence[] items) {
        this.items = items;
    }

    private void setCheckedItem(int checkedItem) {
        this.checkedItem = checkedItem;
    }

    private void setPrefKey(String prefKey) {
        this.prefKey = prefKey;
    }

    private void setListener(DialogInterface.OnClickListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title);

        // Cancel closes the dialog without touching the preference or calling the listener.
        builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialog.cancel();
            }
        });

        builder.setSingleChoiceItems(items, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int checked) {
                // A tap takes effect at once: the index, for example 2 for the third item, is
                // written synchronously with commit before the listener runs, so the listener
                // already sees the new preference value.
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt(prefKey, checked);
                    ed.commit();
                }
                // listener is not null-checked, so show must always be given one.
                listener.onClick(dialog, checked);
                // The dialog closes on the first tap, so no confirm button is needed.
                dialog.dismiss();
            }
        });
        return builder.create();
    }
}
