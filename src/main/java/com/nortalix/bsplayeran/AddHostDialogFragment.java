/*
 * Shows a dialog for adding or editing an SMB host. It fills the address, display name, user and
 * password fields from the arguments. On Save it checks the address, builds an encoded
 * user:password@host/ URL, passes it through PrefUtils.SmbUrl and hands a result Bundle to the
 * target fragment. The target fragment must implement AddHostTarget, because the Save handler
 * casts it.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;

public class AddHostDialogFragment extends DialogFragment {
	
    /**
     * onCreateDialog reads smb_uri, smb_name, username, password and hostpos from these arguments.
     */
    public static AddHostDialogFragment newInstance(Bundle args) {
    	AddHostDialogFragment f = new AddHostDialogFragment();
        f.setArguments(args);
        return f;
    }
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        if (AppThemes.lightTheme && Build.VERSION.SDK_INT<11) {
        	builder.setInverseBackgroundForced(true);
        }
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View layout = inflater.inflate(R.layout.add_host, (ViewGroup) getActivity().findViewById(R.id.layout_root));
		builder.setView(layout);
		
		final TextView hostView = (TextView) layout.findViewById(R.id.servern);
		final TextView nameView = (TextView) layout.findViewById(R.id.serverdn);
		final TextView userView = (TextView) layout.findViewById(R.id.usern);
		final TextView passwordView = (TextView) layout.findViewById(R.id.passwd);
		// A missing argument shows as an empty field.
		String val = getArguments().getString("smb_uri");
		hostView.setText(val==null?"":val);
		val = getArguments().getString("smb_name");
		nameView.setText(val==null?"":val);
		val = getArguments().getString("username");
		// Usernames are stored with ';' as the domain separator and edited with '/'; the Save button
		// converts back.
		if (val!=null) val = val.replace(";", "/");
		userView.setText(val==null?"":val);
		val = getArguments().getString("password");
		passwordView.setText(val==null?"":val);
		
		builder.setPositiveButton(R.string.s_save, new Dialog.OnClickListener() {
            public void onClick(DialogInterface query, int id) {
            	
        		String h = hostView.getText().toString().replaceAll("(?i)smb://", "");        		
        		boolean isURLValid = false;
        		try {
        			URI uri = new URI("http://" + h);
        			isURLValid = (uri.getHost()!=null);
        		} catch (URISyntaxException e) {}
        		if (!isURLValid) {
            		Toast.makeText(getActivity(), R.string.s_invalid_host, Toast.LENGTH_SHORT).show();
            		return;
        		}
            	
            	String pass = passwordView.getText().toString();
            	String user = userView.getText().toString();
            	if (user!=null) user = user.replace("/", ";");
            	// URLEncoder writes spaces as '+', so the two lines after this turn them into %20.
            	// For user "DOM/bob" and password "a b" this gives "DOM%3Bbob" and "a%20b".
            	pass = URLEncoder.encode(pass);
            	user = URLEncoder.encode(user);
            	pass = pass.replaceAll("\\+", "%20");
            	user = user.replaceAll("\\+", "%20");
            	
            	final String hostname = nameView.getText().toString();
            	String url = user + ":" + pass + "@" + hostView.getText();
            	if (!url.endsWith("/")) url += "/";
            	url = ("smb://" + url).replaceAll("(?i)smb://", "");            	
                final PrefUtils.SmbUrl smburl = new PrefUtils.SmbUrl("smb://" + url);
                url = smburl.rebuild();

        		if (hostView.getText().length()<=0) {
            		Toast.makeText(getActivity(), R.string.s_invalid_host, Toast.LENGTH_SHORT).show();
            		return;
        		}            	
            	
            	// The result keys mirror the argument keys. hostpos passes through unchanged,
            	// defaulting to -1, so the target can tell which entry was edited.
            	Bundle result = new Bundle();
            	result.putString("smb_uri", (url==null)?"":url);
            	result.putString("smb_name", (hostname==null)?"":hostname);
            	result.putInt("hostpos", getArguments().getInt("hostpos", -1));
            	((AddHostTarget)getTargetFragment()).applyHostEdit(result);
            }
        });		
		
		return builder.create();
		
	}
	
}
