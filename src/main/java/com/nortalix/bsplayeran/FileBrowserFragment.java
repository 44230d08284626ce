/*
 * List screen for walking folders and picking a folder or file, with its behaviour chosen by a
 * mode taken from the fragment arguments. Modes 1 to 3 show an OK button that stores the current
 * header folder in shared preferences. Modes 4 and 5 hide that button and act when a file row is
 * tapped. The adapter is built in onActivityCreated, moved between folders by onItemClick, and
 * sized once from onPreDraw after the list view has real dimensions.
 */
package com.nortalix.bsplayeran;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

public class FileBrowserFragment extends ListFragment implements ViewTreeObserver.OnPreDrawListener,  AdapterView.OnItemClickListener
{
    private PlaylistAdapter adapter = null;
	private int listWidth = 0;
	private int listHeight = 0;
	/**
	 * 1 appends to the media folder list, 2 and 3 store one folder under separate keys, 4 installs
	 * a picked file through BSPCfd, and 5 returns a picked path to the caller.
	 */
	private int mode = 1;
	private String pathArg = null;
	/**
	 * Stays true and applies only when no name or extension filter is given.
	 */
	private boolean foldersOnly = true;
	private String fileFilter = null;
	/**
	 * Sent back unchanged in the mode 5 result.
	 */
	private int resultExtra = 0;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
	    
	    Bundle params = getArguments();
	    if (params!=null) {
	    	mode = params.getInt("fbrowseR_mode", 1);
	    	pathArg = params.getString("g_gen_par2");
	    	fileFilter = params.getString("g_gen_par1");
	    	resultExtra = params.getInt("fbrowseR_pr1");
	    }
	    // Starts at pathArg when it is supplied. Otherwise it uses a fixed marker path when
	    // AppConfig.rootMode exceeds 1, or PrefUtils.getExternalRoot().
	    String path = (pathArg == null) ?  (AppConfig.rootMode>1 ? "/##s##" : PrefUtils.getExternalRoot()) : pathArg;
        adapter = new FileListAdapter(getActivity(), 0, getView());
          ((FileListAdapter) adapter).setSkipMetadata(true);
        ((FileListAdapter) adapter).setShowParent(true);
        // Mode 5 treats the filter as extensions and other modes as a name filter. With no filter,
        // folders-only hiding applies instead, so giving a filter replaces that setting.
        if(fileFilter != null) {
        	if(mode==5) ((FileListAdapter) adapter).setExtensionFilter(fileFilter);
        	else ((FileListAdapter) adapter).setNameFilter(fileFilter);
        }
        else ((FileListAdapter) adapter).setHideFiles(foldersOnly);
	    // Moves to the start path before the header is set, so the header shows the adapter's
	    // current folder.
	    adapter.findPosition(path);
	    BrowseHelper.setHeaderText(this, adapter.getHeader());
		setListAdapter(adapter);
		getListView().setOnItemClickListener(this);
		Button b = (Button) getActivity().findViewById(R.id.fokbtn);
        // Modes 4 and 5 finish from a file tap, so the OK button is hidden and given no listener.
        if(mode == 4 || mode == 5) b.setVisibility(View.GONE);
		if(mode != 4 && mode != 5) b.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v)
	        {
	           	// The header text is taken as the chosen folder.
	           	String sdir = adapter.getHeader();
	        	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
	        	if(mode==1) {
	        		boolean setFlds = false;
	        		// Mode 1 keeps the folders as one string joined with '*'. Stored 'a*b' plus
	        		// header 'c' becomes 'a*b*c', and a null or empty value becomes just 'c'.
	        		// Duplicates are not checked.
	        		String slidedflds = prefs.getString("p_smediafld", null);
	        		String nsl = "";
	        		String[] lst = slidedflds != null && !slidedflds.equals("") ? slidedflds.split("\\*") : new String[0];
	        		for (int i2=0; i2<lst.length; i2++) {
	        			if(!setFlds) {
	        				nsl = lst[i2];
	        				setFlds = true;
	        			}
	        			else nsl += "*" + lst[i2];
	        		}
	        		if(setFlds) nsl += "*" + sdir;
	        		else nsl = sdir;
	        		SharedPreferences.Editor edit = prefs.edit();
	               	edit.putString("p_smediafld", nsl);
	            	edit.commit();
	            	// Pops this fragment and casts the host to BSPMediaFolders, so mode 1 requires
	            	// that activity.
	            	getActivity().getSupportFragmentManager().popBackStack();
	            	((BSPMediaFolders)getActivity()).setActionButtons(false);
	        	}
	        	else {
	            	SharedPreferences.Editor edit = prefs.edit();
	            	// Modes 2 and 3 write different keys. Any other mode reaching here commits
	            	// nothing but still shows the toast and finishes.
	            	if(mode == 2) edit.putString("pstartdir2", sdir);
	            	else if(mode == 3) edit.putString("pssdir1", sdir);
	            	edit.commit();
	            	Toast.makeText(getActivity(), sdir, Toast.LENGTH_LONG).show();
	            	getActivity().finish();
	        	}
	        }
	    });
	}
	@Override
	public void onDestroy() {
		adapter.reload();
		adapter = null;
		super.onDestroy();
	}
	public View onCreateView (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View v = BrowseHelper.createBrowseView(this, 0, inflater, container, savedInstanceState);
		// Kept so updateListSize can read the measured size. onDestroyView clears it.
		listView = v.findViewById(android.R.id.list);
	    return v;
	}
	@Override
	public void onDestroyView()
	{
		// Detaches the adapter and clears listView, so a later updateListSize does nothing.
		BrowseHelper.updateAdapter(this, null, 0);
		listView = null;
		super.onDestroyView();
	}
	private View listView = null;
	/**
	 * Rebinds the adapter only when the size differs from the last one taken, then removes this
	 * pre-draw listener, so the size is taken once per registration.
	 */
	public void updateListSize()
	{
		if (listView!=null && adapter!=null)
		{
			int w = listView.getWidth();
			int h = listView.getHeight();
			if (listWidth!=w || listHeight!=h)
			{
				adapter.bindView(w, h, getView());
				listWidth = w;
				listHeight = h;
				BrowseHelper.updateAdapter(this, adapter, 0);
			}
			listView.getViewTreeObserver().removeOnPreDrawListener(this);
		}
	}
	@Override
	public boolean onPreDraw() 
	{
		// Once both sizes are known, drawing goes ahead. Otherwise the size is taken and this
		// frame is dropped by returning false.
		if (listWidth>0 && listHeight>0) return true;
		updateListSize();
		return false;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id) 
	{
        FileEntry entry=(FileEntry)adapter.getItem(pos);
        if (entry==null) return;
        if(entry.isDirectory())
        {
        	// Directory rows with rank 5 call goUp instead of opening their subtitle path.
        	if(entry.getRank() == 5) {
        		adapter.goUp();
        		BrowseHelper.setHeaderText(this, adapter.getHeader());
        		return;
            }
            // Other folders open through the row subtitle. A null subtitle leaves the view
            // unchanged.
            String path = adapter.getItemSubtitle(pos);
            if (path!=null) {
                adapter.findPosition(path);
                BrowseHelper.setHeaderText(this, adapter.getHeader());
            }
        }
        else
        {
         	// File taps act only in modes 4 and 5; in modes 1 to 3 they do nothing.
         	if(mode == 4 || mode == 5) {
         		String s = adapter.getItemPath(pos);
         		if(mode == 5) {
         			// Returns the chosen path and resultExtra under the same keys that were read
         			// from the arguments.
         			Intent intent = new Intent();
         			intent.putExtra("g_gen_par1", s);
         			intent.putExtra("fbrowseR_pr1", resultExtra);
                    getActivity().setResult(Activity.RESULT_OK, intent);
                    getActivity().finish();
         		}
         		else {
         		// On success the result code 60000 is set after the info dialog; on failure the
         		// default codec is used again.
         		if(BSPCfd.installCodec(getActivity(), s)) {
     				GenericDialogFragment.show(getActivity(), 0, R.string.s_codec_set, new DialogInterface.OnClickListener () {
     					public void onClick(DialogInterface dlg, int i) {
     						getActivity().setResult(60000);
     						getActivity().finish();
     					}
     				});
         		}
         		else {
         			Toast.makeText(getActivity(), R.string.s_codec_not_set, Toast.LENGTH_LONG).show();
    				PrefUtils.putBooleanPref(getActivity(), "pdefcodec", true);
         		}
         		}
         	}
        }
	}
}
