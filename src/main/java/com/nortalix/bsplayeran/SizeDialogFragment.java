/*
 * Builds a dialog with one slider; each move the user makes calls the listener with the mode, the
 * new value and its offset from the slider maximum. The mode and screen size come from the
 * fragment arguments. Mode 1 scales around the thumbnail icon width; any other mode uses a limit
 * derived from the screen. The OK button only closes the dialog, since changes are already
 * reported while dragging.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.SeekBar;

import com.nortalix.bspandroidl.free.R;

@SuppressWarnings("WeakerAccess")
public class SizeDialogFragment extends DialogFragment {
    /**
     * onCreateDialog reads the mode and the screen width and height under these argument keys;
     * absent values become 0.
     */
    public static String startValueKey = "sd_starttvval";
    public static String widthKey = "sd_layw";
    public static String heightKey = "sd_layh";
    private int mode;
    private int screenWidth = 0;
    private int screenHeight = 0;
    private BoundsListener listener = null;

    public void setListener(BoundsListener listener) {
        this.listener = listener;
    }

    public SizeDialogFragment() {
    }

    // three quarters of the shorter side, as a 16:9 height in portrait
    private int computeSliderMax()
    {
        if (screenWidth > screenHeight) {
            return (int) (0.75 * (screenHeight));
        } else {
            return (int)((int)(0.75 * screenWidth) / 1.777777778);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        if (args!=null) {
            mode = args.getInt(startValueKey, 0);
            screenWidth = args.getInt(widthKey, 0);
            screenHeight = args.getInt(heightKey, 0);
        }

        FragmentActivity ma = getActivity();
        LayoutInflater inflater = getActivity().getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.tszdialog, null);
        // Three views of the shared layout are hidden, as this dialog does not use them.
        if (dialogView != null) {
            View aofsView = dialogView.findViewById(R.id.aofstxt);
            if (aofsView != null) aofsView.setVisibility(View.GONE);
            aofsView = dialogView.findViewById(R.id.cbrmbaofs);
            if (aofsView != null) aofsView.setVisibility(View.GONE);
            aofsView = dialogView.findViewById(R.id.aofsbtn);
            if (aofsView != null) aofsView.setVisibility(View.GONE);
        }

        AlertDialog.Builder dbuilder = new AlertDialog.Builder(ma);
        dbuilder.setView(dialogView);
        dbuilder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                dialog.dismiss();
            }
        });

        SeekBar seekBar = (SeekBar) dialogView.findViewById(R.id.sbar);
        // In mode 1 the slider reaches twice the icon width, or 2.5 times on extra-large screens
        // from Honeycomb on.
        double maxstretch = 2.0;
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)) {
            if ((getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
                    == Configuration.SCREENLAYOUT_SIZE_XLARGE) {
                maxstretch = 2.5;
            }
        }
        // Other modes use three quarters of computeSliderMax: 810 gives 810 - 202.5, truncated to
        // 607.
        int seekBarInitialMax = (int)(mode == 1 ? (maxstretch * ThumbnailHelper.iconWidth) : (computeSliderMax() - computeSliderMax()*0.25));

        seekBar.setMax(seekBarInitialMax);
        // The start position inverts the mapping in onProgressChanged. Mode 1 positions are widths
        // minus the icon width; in other modes pendingWidth is an offset from the maximum.
        seekBar.setProgress((mode==1 ? ThumbnailHelper.widthDelta-ThumbnailHelper.iconWidth :
                seekBarInitialMax+ThumbnailHelper.pendingWidth));
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser) return;
                int newval = progress;
                if (mode == 1) newval += ThumbnailHelper.iconWidth;
                if(listener != null) {
                    // In mode 1 the icon width is added back so the listener gets a full width;
                    // the third value is the offset from the maximum, 0 or less.
                    listener.onSizeChanged(mode, newval, newval - seekBar.getMax(), 0);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        AlertDialog md = dbuilder.create();
        return md;
    }
}
