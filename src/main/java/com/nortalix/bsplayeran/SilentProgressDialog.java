/*
 * A ProgressDialog whose ordinary dismiss() does nothing, so calls to dismiss() leave it on
 * screen; only dismissNow() closes it. showDialog builds, titles and shows one in a single call.
 */
package com.nortalix.bsplayeran;

import android.app.ProgressDialog;
import android.content.Context;

public class SilentProgressDialog extends ProgressDialog
{

	public SilentProgressDialog(Context context)
	{
		super(context);
	}

	@Override
	public void dismiss()
	{
		// ignored; dismissNow() closes the dialog
	}
	public void dismissNow()
	{
		super.dismiss();
	}
	public static SilentProgressDialog showDialog(Context context,CharSequence title,CharSequence message,boolean indeterminate)
	{
		SilentProgressDialog progressDialog=new SilentProgressDialog(context);
		progressDialog.setTitle(title);
		progressDialog.setMessage(message);
		progressDialog.setIndeterminate(indeterminate);
		progressDialog.show();
		return progressDialog;
	}
	
}
