/*
 * Wraps an AlertDialog in a DialogFragment whose title, message, OK listener, cancel flag and
 * optional customizer are stored on the instance before the dialog is built. show creates and
 * displays one from string resource ids. The create overloads return a fragment that is not yet
 * shown, so the caller can configure it and show it. onCreateDialog turns the stored fields into a
 * builder and lets the customizer produce the final Dialog.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;

import com.nortalix.bspandroidl.free.R;

public class GenericDialogFragment extends DialogFragment {
    /**
     * Receives the builder with title, message, cancel flag and OK button already set; whatever it
     * returns becomes the fragment's dialog, so it must build that dialog itself.
     */
    public static interface DialogCustomizer {
        public Dialog customize(final AlertDialog.Builder builder);
    }

    /**
     * A resource id of 0 means none was given; nonzero ids take precedence over the title and
     * message strings.
     */
    private int titleResId = 0;
    private int messageResId = 0;
    private String title = null;
    private String message = null;
    private DialogInterface.OnClickListener positiveListener;
    private boolean cancelable = false;
    private DialogCustomizer customizer = null;

    public static void show(
        FragmentActivity a,
        int titleId,
        int messageId,
        DialogInterface.OnClickListener onConfirmed
    ) {
        GenericDialogFragment f = new GenericDialogFragment();
        f.setTitleResId(titleId);
        f.setMessageResId(messageId);
        f.setPositiveListener(onConfirmed);
        f.show(a.getSupportFragmentManager(), "BSPGenericDialog");
    }

    public static GenericDialogFragment create(
        FragmentActivity a,
        int titleId,
        int messageId,
        DialogInterface.OnClickListener onConfirmed,
        final DialogCustomizer customizer
    ) {
        // Unlike show, this leaves showing to the caller, so setTitle, setMessage or setCancelable
        // can still be applied first.
        GenericDialogFragment f = new GenericDialogFragment();
        f.setTitleResId(titleId);
        f.setMessageResId(messageId);
        f.setPositiveListener(onConfirmed);
        f.setCustomizer(customizer);
        return f;
    }

    public static GenericDialogFragment create(
        FragmentActivity a,
        DialogInterface.OnClickListener onConfirmed,
        final DialogCustomizer customizer
    ) {
        // No resource ids are set here, so the title and message come only from setTitle,
        // setMessage or the customizer.
        GenericDialogFragment f = new GenericDialogFragment();
        f.setPositiveListener(onConfirmed);
        f.setCustomizer(customizer);
        return f;
    }

    /**
     * This overrides the framework setter and only stores the flag. onCreateDialog applies it to
     * the builder and to the fragment, and the flag defaults to false.
     */
    @Override
    public void setCancelable(boolean value) {
        cancelable = value;
    }

    public void setCustomizer(DialogCustomizer customizer) {
        this.customizer = customizer;
    }

    private void setTitleResId(int titleResId) {
        this.titleResId = titleResId;
    }

    private void setMessageResId(int messageResId) {
        this.messageResId = messageResId;
    }

    public void setTitle(String title) {
        this.title = title;
    }
    public void setMessage(String message) {
        this.message = message;
    }

    private void setPositiveListener(DialogInterface.OnClickListener positiveListener) {
        this.positiveListener = positiveListener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The string is used only when the id is 0; with neither set, the builder gets no title.
        if (titleResId != 0) {
            builder.setTitle(titleResId);
        } else if (title != null) {
            builder.setTitle(title);
        }

        if (messageResId != 0) {
            builder.setMessage(messageResId);
        } else if (message != null) {
            builder.setMessage(message);
        }

        builder.setCancelable(cancelable);
        // super is called directly because the overriding setter only stores the field; the
        // builder flag and the fragment flag are kept the same.
        super.setCancelable(cancelable);
        // The OK button is always added, even with a null listener, and clicking it still
        // dismisses the dialog.
        builder.setPositiveButton(R.string.s_ok, positiveListener);

        // The customizer replaces builder.create(), so it can add buttons or views before
        // building.
        if (customizer != null) {
            return customizer.customize(builder);
        } else {
            return builder.create();
        }
    }
}
