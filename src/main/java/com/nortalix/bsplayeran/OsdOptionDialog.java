/*
 * Shows a small on-screen panel with decrement and increment buttons, a title, a progress bar and
 * a value text, and auto-dismisses it after a period without use. Pressing a button calls
 * clickListener once at once; after 500 ms, message 1 on handler keeps repeating the click every
 * 100 ms until release. showDialog posts message 2 for 5500 ms and stores 3500 in dismissDelay. A
 * touch-down removes message 2, and each release posts it again after dismissDelay, so the panel
 * stays up while held. Call setListeners before showing, because onCreateDialog wires
 * clickListener into the buttons, and both closing paths call dismissListener.
 */
package com.nortalix.bsplayeran;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.WindowManager.LayoutParams;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

public class OsdOptionDialog extends DialogFragment
{
/**
 * 0 means no title was set, and the layout's own title text stays.
 */
private int titleRes;
private View.OnClickListener clickListener = null;
private DialogInterface.OnDismissListener dismissListener = null;
/**
 * Kept so that onCreateDialog can show values set before the dialog view existed.
 */
private int progress = 0;
private int max = 100;
/**
 * Auto-dismiss interval re-armed after each touch release; 0 turns off every re-arm and removal of
 * message 2.
 */
private int dismissDelay = 0;
/**
 * null means the value text shows progress as a percentage.
 */
private String progressText = null;

public OsdOptionDialog() { }

public static OsdOptionDialog newInstance(FragmentActivity act, int title)
{
   OsdOptionDialog dlg = new OsdOptionDialog();
   dlg.setTitleRes(title);
   return dlg;
}

public void showDialog(FragmentActivity act)
{
   // The dialog is shown before the timer is armed, so the first dismiss message always finds a
   // shown fragment to act on.
   this.show(act.getSupportFragmentManager(), "BSPOSDOptDialog");
   this.scheduleAutoDismiss(5500, 3500);
}

private void setTitleRes(int title) { this.titleRes = title; } 

private void scheduleAutoDismiss(int delay, int interval)
{
	// delay is only the first timeout; interval is the one re-armed after each touch.
	this.dismissDelay = interval;
	final Message m = handler.obtainMessage(2, 0, 0);
	handler.sendMessageDelayed(m, delay);
}

public void setListeners(
          View.OnClickListener click,
          DialogInterface.OnDismissListener dismiss)
{
   // Null arguments keep the listener set earlier, so the two listeners can be set in separate
   // calls.
   if(click != null) this.clickListener = click;
   if(dismiss != null) this.dismissListener = dismiss;
}

public void setMax(int m) { this.max = m; }

@Override
public void onCancel(DialogInterface dialog)
{
   if(this.dismissDelay != 0) handler.removeMessages(2);
   this.dismissListener.onDismiss(dialog);
   super.onCancel(dialog);
}

@Override
public void onDismiss(DialogInterface dialog)
{
   if(this.dismissDelay != 0) handler.removeMessages(2);
   // Stops any running repeat so that no click fires after the panel closes.
   handler.removeMessages(1);
   this.dismissListener.onDismiss(dialog);
   super.onDismiss(dialog);
}

@Override
public Dialog onCreateDialog(Bundle savedInstanceState)
{
   // The translucent no-title theme leaves only the inflated layout visible.
   Dialog ans = new Dialog(this.getActivity(),
                           android.R.style.Theme_Translucent_NoTitleBar);
   LayoutInflater inflater = this.getActivity().getLayoutInflater();
   final View dv = inflater.inflate(R.layout.optdlg, null);
   ans.getWindow().setContentView(dv);
   LayoutParams params = ans.getWindow().getAttributes();
   params.width = LayoutParams.WRAP_CONTENT;
   params.height = LayoutParams.WRAP_CONTENT;
   params.gravity = Gravity.CENTER;
   ans.setCancelable(true);
   ans.setCanceledOnTouchOutside(true);
   
   // One touch handler serves both buttons and tells them apart by the view passed in.
   OnTouchListener touch = new OnTouchListener()
   {
      @Override
      public boolean onTouch(View v, MotionEvent event)
      {
         switch(event.getAction())
         {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            {
               // The button's id and view ride along in the message, so the delayed repeat clicks
               // the same button.
               clickListener.onClick(v);
               Message m = handler.obtainMessage(1, v.getId(), 0, v);
               handler.sendMessageDelayed(m, 500);
               if(dismissDelay != 0) handler.removeMessages(2);
               v.setPressed(true);
               // Returning true consumes the event, so the view's own click handling does not add
               // a second step on release.
               return true;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_CANCEL:
               // Removes message 1 for both buttons, since only one repeat runs at a time.
               handler.removeMessages(1);
               if(dismissDelay != 0)
               {
                  Message message = handler.obtainMessage(2, 0, 0);
                  handler.sendMessageDelayed(message, dismissDelay);
               }
               v.setPressed(false);
               return true;
            default:
               return false;
         }
      }
   };
   
   ImageButton btndec = (ImageButton)dv.findViewById(R.id.odecval);
   btndec.setOnClickListener(this.clickListener);
   btndec.setOnTouchListener(touch);
   ImageButton btninc = (ImageButton)dv.findViewById(R.id.oincval);
   btninc.setOnClickListener(this.clickListener);
   btninc.setOnTouchListener(touch);
   if(this.titleRes != 0)
   {
      TextView tv = (TextView)dv.findViewById(R.id.otitle);
      tv.setText(this.titleRes);
   }
   
   // The progress bar is optional in the layout; the value text below is not checked.
   ProgressBar pgbar = (ProgressBar)dv.findViewById(R.id.opgbar);
   if(pgbar != null)
   {
      pgbar.setMax(this.max);
      pgbar.setProgress(this.progress);
      if(this.progressText == null)
         this.setValueText(Integer.toString(this.progress)+"%");
      else
         this.setValueText(this.progressText);
   }
   
   // The text is also set on the inflated view directly, because setValueText does nothing while
   // getDialog() returns null.
   TextView txt = (TextView)dv.findViewById(R.id.ovaltitle);
   if(this.progressText == null)
      txt.setText(Integer.toString(this.progress)+"%");
   else
      txt.setText(this.progressText);
   
   return ans;
}

private void setValueText(String text)
{
   Dialog dlg = this.getDialog();
   // Before the dialog exists this is a no-op; onCreateDialog applies the stored values later.
   if(dlg == null) return;
   
   TextView txt = (TextView)dlg.findViewById(R.id.ovaltitle);
   if(txt != null) txt.setText(text);
}

public void setProgressAndText(int progress, String text)
{
   // Stored first so a dialog created later starts from this value; text null shows the number,
   // e.g. 42 becomes "42%".
   this.progress = progress;
   Dialog dlg = this.getDialog();
   
   if(dlg != null)
   {
      ProgressBar pgbar = (ProgressBar)dlg.findViewById(R.id.opgbar);
      if(pgbar != null) pgbar.setProgress(progress);
   }
   
   if(text == null)
      this.setValueText(Integer.toString(this.progress)+"%"); 
   else
      this.setValueText(text);
   // Kept so a recreated dialog shows the same custom text rather than the percentage.
   this.progressText = text;
}

/**
 * Message 1 re-posts itself every 100 ms until a touch-up or cancel, or the dialog closing, removes it.
 */
final Handler handler = new Handler()
{
   @Override
   public void handleMessage(Message msg)
   {
      // Message 1 is the repeat click posted on touch-down.
      if(msg.what == 1)
      {
         OsdOptionDialog.this.clickListener.onClick((View)msg.obj);
         final Message m = OsdOptionDialog.this.handler.
                           obtainMessage(msg.what, msg.arg1, msg.arg2, msg.obj);
         OsdOptionDialog.this.handler.sendMessageDelayed(m, 100);
      }
      else if(msg.what == 2)
      {
         // Message 2 dismisses only a resumed fragment that is not already being removed, so a
         // late timer does nothing once the panel has gone.
         if(OsdOptionDialog.this != null &&
            OsdOptionDialog.this.isResumed() &&
            !OsdOptionDialog.this.isRemoving())
            OsdOptionDialog.this.dismiss();
      }
   }
};

}
