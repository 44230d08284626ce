/*
 * Lists the media folders stored as one "*"-separated string under preference p_smediafld, with a
 * checkbox per row, and removes the checked ones. onActivityCreated loads the folders, builds the
 * list and wires the add and remove buttons of the hosting activity, which must be a
 * BSPMediaFolders. onStart then recounts the checked rows to set the remove button.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ListFragment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.nortalix.bspandroidl.free.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MediaFolderListFragment extends ListFragment {
	
	private int checkedCount = 0;
	private String[] folders = null;

	private static final String joinFolders(String[] folders) {
		if (folders==null || folders.length<=0) return "";
		
		String val="";
		int itcount = 0;
		for (int k = 0; k < folders.length; k++) {
			if (folders[k].equals("")) continue;
			
			val = (itcount==0) ? folders[k] : val + "*" + folders[k];
			++itcount;
		}
		
		return val;
	}
	
	/**
	 * Reads the "*"-separated folder list; an empty one is kept empty. If none is stored yet, it
	 * saves the default, either the configured storage dirs or just the external root, so later
	 * calls read it back.
	 */
	public static final String[] loadFolders(final Context ctx_) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx_);
		
		String[] folders;
		String h = prefs.getString("p_smediafld", null);
		
		if (h!=null) 
		{ 
			// Splitting "" would yield one empty entry, hence the separate check.
			folders = h.equals("") ? new String[0] : h.split("\\*");
			
		} else {
			if (AppConfig.storageCount == 0) {
				folders = new String[]{PrefUtils.getExternalRoot()};
			} else {
				folders = new String[AppConfig.storageCount];
				for (int k = 0; k < folders.length; k++) {
					folders[k] = AppConfig.storagePaths[k];
				}
			}
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("p_smediafld", joinFolders(folders));
			// commit writes synchronously, so the default is stored before this returns.
			editor.commit();
		}
		
		return folders;
	}
	
	/**
	 * Row k names folders[k], in order, which the remove handler relies on.
	 */
	private void showFolders() {

		int count = folders.length;
		
		List<Map<String, Object>>folderlist = new ArrayList<Map<String, Object>>();
        for (int i = 0; i < count; i++) {
        	Map<String, Object> map = new HashMap<String, Object>();
        	map.put("title", folders[i]);
        	folderlist.add(map);
        }
		
        this.setListAdapter(new SimpleAdapter(getActivity(), 
        		folderlist,
        		android.R.layout.simple_list_item_multiple_choice, 
        		new String[] {"title"}, 
        		new int[] {android.R.id.text1}));				

	}
		
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		
        super.onActivityCreated(savedInstanceState);
		
		folders = loadFolders(getActivity());
		
	    showFolders();
	    
	    final ListView listView = getListView();
	    // Rows are not focusable, so a tap reaches the list and toggles that row's check.
	    listView.setTextFilterEnabled(true);
	    listView.setItemsCanFocus(false);
	    listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
	    
	    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {	    		
	    		if (listView.isItemChecked(position)) {
	    			// checkedCount follows each click; updateRemoveButton sets it anew from the
	    			// list.
	    			checkedCount+=1;
	    		} else {
	    			checkedCount-=1;
	    		}
	    		// The remove button belongs to the activity's layout, not the fragment's.
	    		final Button rmbutton = (Button)MediaFolderListFragment.this.getActivity().findViewById(R.id.rmbtn);
	    		rmbutton.setEnabled((checkedCount>0));
	    		
			}
	    });
	    
	    final Button addbutton = (Button)(getActivity().findViewById(R.id.addbtn));
	    addbutton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {((BSPMediaFolders) getActivity()).showBrowserFragment();}});
	    
	    final Button rmbutton = (Button)(getActivity().findViewById(R.id.rmbtn));
	    rmbutton.setOnClickListener(new View.OnClickListener() {public void onClick(View v) {
	    	
		    // Blanks each checked entry. joinFolders then drops the blanks, the rest is saved, and
		    // the array is rebuilt from that string.
		    final int count = listView.getAdapter().getCount();
		    
		    for (int k = 0; k < count; k++) {
		    	if (listView.isItemChecked(k)) {
		    		folders[k] = "";
		    	}
		    }
		    
		    String h = joinFolders(folders);
		    PrefUtils.putStringPref(MediaFolderListFragment.this.getActivity(), "p_smediafld", h);
		    
		    // If every folder was removed, h is "" and the list is left empty.
		    MediaFolderListFragment.this.folders = h.equals("") ? new String[0] : h.split("\\*");
		    
		    // The old adapter is dropped before the rebuilt list is shown. The button is then set
		    // from a fresh count of checked rows.
		    listView.setAdapter(null);
		    
		    MediaFolderListFragment.this.showFolders();	    			    				
	    	
		    updateRemoveButton();
	    	
	    }});
	    
	    rmbutton.setEnabled(false);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		updateRemoveButton();
	}
	
	/**
	 * Needs the list adapter that showFolders sets. It enables removal only when at least one row
	 * is checked.
	 */
	private void updateRemoveButton() {
		
	    final ListView listView = getListView();
	    final int count = listView.getAdapter().getCount();
	    
	    int ncount = 0;
	    for (int k = 0; k < count; k++) {
	    	if (listView.isItemChecked(k)) {
	    		++ncount;
	    	}
	    }
	    
		checkedCount = ncount;
		final Button rmbutton = (Button)MediaFolderListFragment.this.getActivity().findViewById(R.id.rmbtn);    		
		rmbutton.setEnabled((ncount>0 && count>0));
	}
    
}
