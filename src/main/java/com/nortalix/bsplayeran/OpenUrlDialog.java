/*
 * Shows a one-line text field in an alert dialog and hands the entered address to the hosting
 * activity. The field is pre-filled from the clipboard when its text looks like a URL. onAttach
 * stores the activity as the listener, and the OK button later reports through it, so the host
 * must implement OpenUrlDialogListener.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.ClipboardManager;
import android.widget.EditText;

import com.nortalix.bspandroidl.free.R;

public class OpenUrlDialog extends DialogFragment
{

   /**
    * Callback the host activity implements; it receives this fragment and the field text as typed,
    * which may be empty.
    */
   public static interface OpenUrlDialogListener
   {
      public void onUrlEntered(DialogFragment df, String url);
   } 
   
   OpenUrlDialogListener listener;
   
   @Override
   public void onAttach(Activity act)
   {
      super.onAttach(act);
      try
      {
         // A failed cast is rethrown with the activity's name in the message, so a host without
         // the interface fails at attach time rather than on OK.
         this.listener = (OpenUrlDialogListener)act;
      }
      catch(ClassCastException ex)
      {
         throw new ClassCastException(act.toString() +
                                      " must implement BSPOpenURLDialogListener");         
      }
   }
   
   @Override
   public Dialog onCreateDialog(Bundle savedstate)
   {
      AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
      builder.setTitle(R.string.s_openurl);
      final EditText input = new EditText(this.getActivity());
      input.setSingleLine(true);
      ClipboardManager clip = (ClipboardManager)this.getActivity().
                                           getSystemService(Context.CLIPBOARD_SERVICE);
      if(clip != null && clip.hasText())
      {
         CharSequence text = clip.getText();
         if(text != null)
         {
            String txt = text.toString();
            if(txt.contains("://")) input.setText(txt);
         }
      }
      builder.setView(input);
      builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which)
         {
            String urltxt = input.getText().toString();
            if(urltxt == null) return;
            // listener was set in onAttach, which the fragment framework runs before the dialog
            // exists.
            listener.onUrlEntered(OpenUrlDialog.this, urltxt);
         }
      });
      // Cancel has an empty handler because the alert dialog closes itself when either button is
      // pressed.
      builder.setNegativeButton(R.string.s_cancel, new DialogInterface.OnClickListener()
      {
         @Override
         public void onClick(DialogInterface dialog, int which) { }
      });
      return builder.create();
   }
}
