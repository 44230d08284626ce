/*
 * Browses SMB network shares inside a fragment: it first lists saved SMB hosts, then, once a host
 * is opened, the folders and files of its shares. The host list lives in two index-aligned lists,
 * URIs and display names, which are saved to a private file with encrypted URLs and can grow
 * through an edit dialog or a LAN scan. Directory loads, host scans and thumbnail generation run
 * on worker threads and report back through one pausable handler. That handler is paused in
 * onPause and flushed in onResume, and it drops anything that reaches it while the fragment is not
 * resumed. The current path and scroll position are stored on pause and used again on start, or
 * when the page becomes visible.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;
import org.lucasr.twowayview.TwoWayView;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * The fragment is its own layout and pre-draw observer and its own click handler for both
 * AdapterView and BAdapterView rows. It also receives position, path-selection and command
 * callbacks, so most entry points arrive here and not in separate listener objects.
 */
public class AddHostTarget extends BaseListFragment implements ViewTreeObserver.OnGlobalLayoutListener,
		ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener, BAdapterView.OnItemClickCallback,
		OnPositionChangeListener, ItemListener
{
	/**
	 * Created in onActivityCreated as a LocalFileAdapter and set to null in onDestroyView, which
	 * is why most methods check it for null before use.
	 */
	private PlaylistAdapter listAdapter=null;
	
	private FileBrowserFragment2.FragmentActionListener actionListener=null; //activity object
	private List<String> smbHosts=null;
    private List<String> hostNames=null; //display names of the hosts
	private String lastDir=null; //transient last path
	private String defaultDir=null; //persistent last path
	/**
	 * Starts true only when navMode is 0, and it gates the automatic load in onStart, key handling
	 * and some runCommand keys.
	 */
	private boolean visibleToUser=false;
	/**
	 * True while the adapter holds host rows rather than share contents. It picks which options
	 * menu is built and which path the context "set folder" entry stores.
	 */
	private boolean showingHosts=false;
    private boolean resumed=false;
    /**
     * With mode 0, setUserVisibleHint returns early and the fragment loads from onStart instead.
     */
    private int navMode=0;
    /**
     * A stack of scroll positions, pushed when a folder is entered and popped when the loader goes
     * back up one level.
     */
    private List<Long> savedPositions=null;
    /**
     * The scroll position to restore after the next successful load. A value of -1 means none was
     * stored.
     */
    private long savedPosition=-1L;
    /**
     * The last measured list view size. Both stay 0 until the first layout pass, and onPreDraw
     * checks them to decide whether binding is still needed.
     */
    private int viewWidth=0;
    private int viewHeight=0;
    private boolean autoThumbs=true;
    private View listView=null;
    /**
     * Makes setUserVisibleHint load only once per visible period. onPause clears it so the next
     * visibility reloads.
     */
    private boolean userVisibleLoaded=false;

	//load thread support objects
	ProgressDialog fileListDialog=null;
	/**
	 * Guarded by the fragment's monitor: loadDirectory, cancelLoading and the handler's reset all
	 * synchronize on it.
	 */
	Thread loadThread=null;
	/**
	 * Message codes: 900 comes from the host scanner (arg1 1 means a host was found, 100 means the
	 * scan ended), and 1 ends a directory load or a cancel (arg1 is the status, arg2 the clicked
	 * row). 202 redraws the list, while 1001 and 1000 report thumbnail progress and running state.
	 */
	final PausableHandler handler=new PausableHandler(){
		//handle messages from worker threads
		@Override
        public void handleNow(Message msg) {
            // Messages that reach the handler while the fragment is not resumed are discarded, so
            // no views or dialogs are touched after onPause.
            if(!resumed)
                return;

			if(msg.what==900){
				if(msg.arg1==1){
					// The payload is a two-element list: element 0 is the bare host as found by
					// the scanner, compared by containsHost, and element 1 is its display name.
					List<String> hostInfo=(List<String>)msg.obj;
					String hostUri=hostInfo.get(0);
					String hostName=hostInfo.get(1);
					
					if(smbHosts==null)
						smbHosts=new ArrayList<String>();
					if(hostNames==null)
						hostNames=new ArrayList<String>();
					
					//add scanned hosts
					if(smbHosts!=null){
						//make sure host wasn't added by a previous scan
						if(!containsHost(hostUri)){
							smbHosts.add("smb://"+hostUri);
							hostNames.add(hostName);
							int lpos=smbHosts.size()-1;
					    	// Rank 1 marks a host row. Its label holds the URI, which onItemClick
					    	// hands to loadDirectory.
					    	FileEntry entry=new FileEntry(hostName, true, 0, 0);
					    	entry.setLabel(smbHosts.get(lpos));
					    	entry.setRank(1);
							listAdapter.addItem(entry);
							listAdapter.notifyDataSetChanged();
						}
					}
				}else if(msg.arg1==100){
					// The scan has finished. The scanner is stopped, the dialog closed, and the
					// hosts found are saved before the list is rebuilt from the lists in memory.
					SmbHostScanner.stop();
					if(scanDialog!=null){
						scanDialog.dismiss();
						scanDialog=null;
					}
					//save scanned hosts
					saveHostsToFile();
					loadHostList();
				}
			}
			
	    	if(msg.what==1){
				// The thread reference is cleared under the same lock used by loadDirectory and
				// cancelLoading.
				synchronized(AddHostTarget.this){
					loadThread=null;
				}
				
		        //dismiss outstanding dialogs
	            if(fileListDialog!=null){
		            if(fileListDialog!=null && fileListDialog.isShowing() && resumed)
		            	fileListDialog.dismiss();
		            fileListDialog=null;
	            }
	            
	            //load of list successful
	            int error=msg.arg1;
	            // Status 0 means the adapter found the path or went up one level. -3 is posted by
	            // the dialog's cancel listener, and -2 opens the edit dialog for the host at arg2.
	            if(error==0){
	            	// Leaving the host list changes which options menu is built, so the menu is
	            	// rebuilt only on that transition.
	            	if(showingHosts){
	            		showingHosts=false;
	            		getActivity().supportInvalidateOptionsMenu();
	            	}else
	            		showingHosts=false; //reset anyway

	            	listAdapter.notifyDataSetChanged();
	            	setHeader(((LocalFileAdapter)listAdapter).getCurrentPath());

	            	// Thumbnails start automatically only when the "pthmbauto" preference is on
	            	// and the view mode is above 0.
	            	if(autoThumbs && pages>0)
	            		generateThumbs(false);

	            	// This applies the position chosen by the loader: the stored one, 0 for a
	            	// newly entered folder, or a popped one after going up.
	            	BrowseHelper.restoreScrollPosition(AddHostTarget.this, pages, savedPosition);
	            }else{
	            	// A failed load clears lastDir, so the next start or visibility shows the host
	            	// list instead of retrying the same path.
	            	lastDir=null;
	            }
	            if(msg.obj!=null){
	            	Toast.makeText(getActivity(), 
	            			(String)msg.obj, 
	            			Toast.LENGTH_SHORT).show();
	            	// Clearing obj means a message queued while paused and delivered later does
	            	// not show the same toast twice.
	            	msg.obj=null;
	            }
	            if(error==-2){
		            int pos=msg.arg2;
		            // arg2 is -1 for loads started by onStart, visibility changes or the cancel
		            // listener, so only a click on a host row can open its edit dialog here.
		            if(pos>=0 && pos<smbHosts.size())
		            	showEditHostDialog(pos);
	            }
			}else if(msg.what==202){
				listAdapter.notifyDataSetChanged();
			}else if(msg.what==1001){
				// arg2 is the item whose thumbnail changed and arg1 the progress value for the
				// activity's indicator.
				refreshItemView(msg.arg2);
				actionListener.setThumbProgress(msg.arg1);
			}else if(msg.what==1000){
				// arg1 2 clears the running state. arg1 3 sets it only when arg2 is positive.
				if(msg.arg1==2)
					actionListener.setThumbRunning(false);
				else if(msg.arg1==3 && msg.arg2>0)
					actionListener.setThumbRunning(true);
			}
		}
	    
		@Override
		protected boolean shouldQueue(Message msg){
			// Every message may be held while paused, and none is dropped at that stage.
			return true;
		}
	};
    /**
     * Guard against starting a second thumbnail run while generateThumbs is setting one up.
     */
    private boolean thumbsRunning=false;
	/**
	 * Shown during a LAN scan. It is dismissed and cleared by the scan-finished message, or closed
	 * by its own cancel listener.
	 */
	ProgressDialog scanDialog=null;

	/**
	 * Order matters: hosts are read from the file first, then lastDir comes from the saved state
	 * or else the stored string. The stored default folder is used only when neither gives a path,
	 * and the adapter is built last.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState); 

        //Load hosts from storage
        loadHostsFromFile();
        
        if(savedInstanceState != null)
        	lastDir=savedInstanceState.getString("lastDirSmb");
        else 
        	lastDir=actionListener.loadString("lastDirSmb", null);

    	// The jcifs SMB client is told to refuse sending passwords in plain text.
    	jcifs.Config.setProperty("jcifs.smb.client.disablePlainTextPasswords", "true");

        //Load default dir if lastDir not set
        SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
        if(settings!=null){ 
        	// The default folder is stored encrypted by the context menu's "set folder" action, so
        	// it is decrypted here before use.
        	defaultDir=settings.getString("lastDirSmb", "");
        	defaultDir=PrefUtils.decryptSmbUrl(defaultDir);
        	autoThumbs=settings.getBoolean("pthmbauto", true);
        }
        if(lastDir==null)
        	lastDir=defaultDir;

        //set up list adapter
        savedPosition=actionListener.loadLong("b_savepossmb", -1);
        listAdapter=new LocalFileAdapter(getActivity(), pages, getView());
        
        listAdapter.setEnabled(false);
        BrowseHelper.setupAdapter(this, listAdapter, pages);
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
		// The host activity must implement FragmentActionListener. Any other activity fails right
		// away with a ClassCastException and an explicit message.
		super.onAttach(activity);
		
        try {
            actionListener=(FileBrowserFragment2.FragmentActionListener)activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentActionListener");
        }
        
        Bundle arguments=getArguments();
        if(arguments!=null){
        	// "a_viewmode" selects the view layout held in pages. A nav mode of 0 also makes the
        	// fragment visible from the start, so onStart loads by itself.
        	pages=arguments.getInt("a_viewmode", 1);
        	columns=arguments.getInt("a_viewmodei", 1);
        	visibleToUser=arguments.getInt("a_navmode", 0)==0;
        	navMode=arguments.getInt("a_navmode", 0);
        }
	}
	
    @Override 
    public void onSaveInstanceState(Bundle outState) {
    	// Saves the live header path for recreation. When the header is null the key is left out,
    	// and onActivityCreated falls back to the stored string.
    	if(outState!=null && listAdapter!=null){ 
	    	String path=listAdapter.getHeader(); //live path
	    	if(path!=null)
	    		outState.putString("lastDirSmb", path);
    	}
    }

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// pages picks the view id: 3 is a TwoWayView, 5 a GridView, and below 3 the plain list.
		// Any other value uses the gallery, so pages 4, for example, looks up R.id.gallery.
		View v=BrowseHelper.createBrowseView(this, pages, inflater, container, savedInstanceState);
		if(pages==3)
			listView=v.findViewById(R.id.listtw);
		else if(pages==5)
			listView=v.findViewById(R.id.gridview);
		else
			listView=v.findViewById(pages<3? android.R.id.list:R.id.gallery);
		return v;
	}
	
    @Override
    public void onDestroyView() {
    	// Detaches the adapter from the views before they go away, then lets the adapter reload
    	// and drops the reference, so later callbacks see null and return.
    	BrowseHelper.updateAdapter(this, null, pages);
    	listView=null;
    	
    	if(listAdapter!=null){
    		listAdapter.reload();
    		listAdapter=null;
    	}
		super.onDestroyView();
	}
	
	private void setHeader(String path){
		View v=getView();
		if(v==null)
			return;
		
		TextView heading=(TextView)v.findViewById(R.id.bHeader);
		if(heading!=null)
			heading.setText(path!=null? path:"-");
	}

    private boolean isSelecting(){
    	return listAdapter!=null && listAdapter.isSelectionMode();
    }
    
	/**
	 * Three row kinds get different menus. Value 2, the add-host row, gets none. Value 1, a host
	 * row, gets edit, delete and set-folder with ids 1 to 3. Any other row gets the file menu from
	 * R.menu.c_menu.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
	    // The row position may come from either the custom BAdapterView or a standard AdapterView,
	    // depending on which view raised the menu.
	    final int pos=(menuInfo instanceof BAdapterView.AdapterContextMenuInfo?
	    		((BAdapterView.AdapterContextMenuInfo)menuInfo).position:
	    		   ((AdapterView.AdapterContextMenuInfo)menuInfo).position);
	    
	    if(listAdapter.getItemValue(pos)==2) //add host
	    	return;
	    else if(listAdapter.getItemValue(pos)==1){ //host
	    	menu.add(0, 1, 0, R.string.menu_edit);
	    	menu.add(0, 2, 0, R.string.menu_delete);
	    	String title=String.format(getString(R.string.menu_set_folder), 
	    			listAdapter.getItemTitle(pos));
	    	menu.add(0, 3, 0, title);
	    	// The header shows only the host part of the row's subtitle, not the full URI with its
	    	// user part.
	    	menu.setHeaderTitle(PrefUtils.getHostOnly(listAdapter.getItemSubtitle(pos)));
	    	return;
	    }
	    
	    final boolean multiMenu=isSelecting();
	    MenuInflater inflater=getActivity().getMenuInflater();
	    inflater.inflate(R.menu.c_menu, menu);
	    //copy and move are carried out on the Files page only
	    menu.removeItem(R.id.m_copy);
	    menu.removeItem(R.id.m_cut);
	    // In multi-select the menu covers several rows, so no single URL is shown as its title.
	    menu.setHeaderTitle(multiMenu? "":listAdapter.getItemUrl(pos));
		
	    FileEntry file=(FileEntry)listAdapter.getItem(pos);
	    // For folders, properties and play-mode entries are hidden. Resync is kept only for single
	    // selection, and set-folder reuses id 3, which onContextItemSelected handles locally.
	    if(file.isDirectory()){
		    MenuItem menuItem=menu.findItem(R.id.m_fileprop);
		    menuItem.setVisible(false);
		    menuItem=menu.findItem(R.id.m_resyncpl);
		    menuItem.setVisible(!multiMenu);
		    menuItem=menu.findItem(R.id.m_playmode);
		    menuItem.setVisible(false);
		    menuItem=menu.findItem(R.id.m_playb);
		    if(menuItem!=null)
		    	menuItem.setVisible(false);
		    menuItem=menu.findItem(R.id.m_playl);
		    if(menuItem!=null)
		    	menuItem.setVisible(false);
		    String title=String.format(getString(R.string.menu_set_folder), 
	    			listAdapter.getItemTitle(pos));
		    if(!multiMenu)
		    	menu.add(0, 3, 0, title); //action handled internally
	    }else{
		    MenuItem menuItem=menu.findItem(R.id.m_playmode);
		    // "psoftmodev1" is a numeric string; a value above 0 labels the play entry with
		    // software mode, otherwise hardware mode.
		    int mode=Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(getActivity()).
	    								getString("psoftmodev1", "0"));
		    String modeStr=getString(R.string.s_play)+" ("+
		    				getString(mode>0? R.string.s_swmode:R.string.s_hwmode)+")"; 
		    menuItem.setTitle(modeStr);
		    menuItem.setVisible(!multiMenu);
	    	// Only one of the two play variants is shown, chosen by whether looping is enabled.
	    	if(PrefUtils.loopEnabled){
	    		menuItem=menu.findItem(R.id.m_playb);
	    		if(menuItem!=null)
	    			menuItem.setVisible(false);
	    		menuItem=menu.findItem(R.id.m_playl);
	    		if(menuItem!=null)
	    			menuItem.setVisible(!multiMenu);
	    	}else{
	    		menuItem=menu.findItem(R.id.m_playb);
	    		if(menuItem!=null)
	    			menuItem.setVisible(!multiMenu);
	    		menuItem=menu.findItem(R.id.m_playl);
	    		if(menuItem!=null)
	    			menuItem.setVisible(false);
	    	}
		    if(multiMenu){
			    MenuItem item=menu.findItem(R.id.m_fileprop);
			    item.setVisible(false);
		    }
	    }
	    if(!multiMenu)
	    	menu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
	}
	
	private void dispatchAction(int action, int position){
		dispatchItemAction(action, position, null, null);
	}
	
	/**
	 * A negative position passes no file, for list-wide actions. A row with no item is skipped.
	 * After any dispatched action, selection mode is closed.
	 */
	private void dispatchItemAction(int action, int position, String arg, String playlist){
		if(position<0){
			actionListener.performItemAction(action, listAdapter, null, position, arg, playlist);
			if(isSelecting())
				BrowseHelper.toggleAdapterState(listAdapter, true);
			return;
		}
		FileEntry file=(FileEntry)listAdapter.getItem(position);
		if(file==null)
			return;

		actionListener.performItemAction(action, listAdapter, file, position, arg, playlist);
		if(isSelecting())
			BrowseHelper.toggleAdapterState(listAdapter, true);
	}

	private void dispatchActionNoItem(int action, int position){
		actionListener.performAction(action, null, 0, position, 0, null);
	}
	
    /**
     * Context item selections go to every fragment in the activity, so a hidden page returns false
     * and leaves the item to the visible one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if(!getUserVisibleHint()) 
        	return false;
    	
    	// In selection mode with nothing selected, the action is dropped and selection mode is
    	// left.
    	if(isSelecting() && listAdapter.getSelectedCount()<1){
    		BrowseHelper.toggleAdapterState(listAdapter, true);
    		return true;
    	}
     	
        final int pos=(item.getMenuInfo() instanceof BAdapterView.AdapterContextMenuInfo?
				((BAdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position:
				   ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo()).position);
        
        switch(item.getItemId()){
	        case 1: //edit
	        	//Show dialog to edit selected server
	        	if(pos>=0 && pos<smbHosts.size())
	        		showEditHostDialog(pos);
	        	return true;
	        // The same index is removed from both lists to keep them aligned, then the file is
	        // rewritten and the host list redrawn.
	        case 2: //delete
	        	if(pos>=0 && pos<smbHosts.size())
	        		smbHosts.remove(pos);
	        	if(pos>=0 && pos<hostNames.size())
	        		hostNames.remove(pos);
	        	saveHostsToFile();
	        	loadHostList();
	        	return true;
	        case 3: //set default folder
	            SharedPreferences settings=PreferenceManager.getDefaultSharedPreferences(getActivity());
	            if(settings!=null){ 
	            	SharedPreferences.Editor editor=settings.edit(); 
	            	if(editor!=null){
	            		// On the host list, the stored URI of the row is saved. Inside a share,
	            		// the folder row's subtitle path is saved. The value is encrypted before
	            		// it goes into preferences.
	            		String path=showingHosts && pos<smbHosts.size()? 
	            							smbHosts.get(pos):listAdapter.getItemSubtitle(pos);
	            		path=PrefUtils.encryptSmbUrl(path);
	            		editor.putString("lastDirSmb", path); //perpetuate last path properly encrypted
	            		
	            		String title=listAdapter.getItemTitle(pos);
		            	editor.commit();
		            	Toast.makeText(getActivity(), 
		            			String.format(getString(R.string.menu_set_folder), title),  
		            			Toast.LENGTH_SHORT).show();
	            	}
	            }
	            return true;
        	case R.id.m_play:
        		dispatchAction(R.id.m_play, pos);
        		return true;
        	case R.id.m_enqueue:
        		dispatchAction(R.id.m_enqueue, pos);
        		return true;
        	case R.id.m_playb:
        		dispatchAction(R.id.m_playb, pos);
        		return true;
        	case R.id.m_playl:
        		dispatchAction(R.id.m_playb, pos);
        		return true;
        	case R.id.m_fileprop:
        		dispatchAction(R.id.m_fileprop, pos);
        		return true;
        	case R.id.m_delete:
        		dispatchAction(R.id.m_delete, pos);
        		return true;
        	case R.id.m_resyncpl:
        		dispatchAction(R.id.m_resyncpl, pos);
        		return true;
        	case R.id.m_addpl:
        		dispatchAction(R.id.m_addpl, pos);
        		return true;
        	case R.id.m_playmode:
        		dispatchAction(R.id.m_playmode, pos);
        		return true;
        	case R.id.list_mselect:
        		BrowseHelper.toggleAdapterState(listAdapter, true);
        		return true;
	        default:
	            return false;
        }
    }
    
	@SuppressLint("NewApi")
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater mi){
    	if(!showingHosts){
    		MenuItem item=menu.add(0, R.id.m_play, 0, R.string.menu_play_all).setIcon(R.drawable.ic_menu_play);
    		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    		menu.add(0, R.id.m_enqueue, 0, R.string.menu_enqueue_all).setIcon(R.drawable.ic_menu_enq_playlist);
    		menu.add(0, R.id.fact_menu_rep_mode, 0, R.string.menu_repmode).setIcon(R.drawable.ic_menu_repmode);
    		MenuItemCompat.setShowAsAction(menu.add(0, R.id.fact_open_url, 0, R.string.s_openurl).
    				setIcon(R.drawable.ic_menu_add), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    		MenuItemCompat.setShowAsAction(menu.add(0, R.id.fact_sort_mode, 0, R.string.s_sort).
    				setIcon(R.drawable.ic_menu_sort), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    		if(pages<=0 || pages>=2){
	            //view modes
	    		menu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode).setIcon(R.drawable.ic_menu_display);
    		}else{
	            //view modes-sub
	            SubMenu subMenu=menu.addSubMenu(R.string.menu_display_options).setIcon(R.drawable.ic_menu_display);
	            subMenu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode);
	            subMenu.add(0, R.id.fact_thumb_size, 0, R.string.menu_thumb_size);
    		}
    		//thumbs
    		if(pages>0)
    			menu.add(0, R.id.fact_menu_gen_thumb, 0, R.string.menu_gen_thumb);
    	}else if(showingHosts){
    		MenuItemCompat.setShowAsAction(menu.add(0, R.id.fact_open_url, 0, R.string.s_openurl).
    				setIcon(R.drawable.ic_menu_add), MenuItemCompat.SHOW_AS_ACTION_IF_ROOM);
    		//view modes
    		if(pages>0 && pages!=2){
	            //view modes-sub
	            SubMenu subMenu=menu.addSubMenu(R.string.menu_display_options).setIcon(R.drawable.ic_menu_display);
	            subMenu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode);
	            subMenu.add(0, R.id.fact_thumb_size, 0, R.string.menu_thumb_size);
    		}else{
	    		menu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode).setIcon(R.drawable.ic_menu_display);
    		}
    		//add host
    		SubMenu subMenu=menu.addSubMenu(R.string.s_add_server);
			subMenu.add(0, 8, 0, R.string.s_add_server);
			subMenu.add(0, 13, 0, R.string.s_scan_smb);
    	}
		menu.add(0, 1, 0, R.string.s_preferences).setIcon(R.drawable.ic_menu_preferences);
	}
	
	@Override
	public void onPrepareOptionsMenu(Menu menu){}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		switch(item.getItemId()){
			case R.id.m_play:
				// Play-all uses position 0 and passes the current header path as both the item
				// argument and the playlist.
				dispatchItemAction(R.id.m_play, 0, listAdapter.getHeader(), listAdapter.getHeader());
				return true;
			case R.id.m_enqueue:
				dispatchItemAction(R.id.m_enqueue, 0, listAdapter.getHeader(), listAdapter.getHeader());
				return true;
			case R.id.fact_sort_mode:
        		dispatchActionNoItem(R.id.fact_sort_mode, 0);
        		return true;
			case R.id.fact_open_url:
        		dispatchActionNoItem(R.id.fact_open_url, 0);
        		return true;
            case R.id.fact_menu_rep_mode:
            	PrefUtils.showRepeatDialog(getActivity(), null);
                return true;
        	case R.id.fact_menu_gen_thumb:
				generateThumbs(true);
				return true;
            case R.id.fact_disp_mode:
            	Bundle args=new Bundle();
            	args.putInt("f_action", R.id.fact_disp_mode);
            	// The current column count goes to the dialog as its first generic parameter.
            	args.putInt("g_gen_par1", columns);

            	actionListener.openThumbSizeDialog(args, null);
	            return true;
            case R.id.fact_thumb_size:
            	Bundle args1=new Bundle();
            	args1.putInt("f_action", R.id.fact_thumb_size);
            	args1.putInt(SizeDialogFragment.widthKey, viewWidth);
            	args1.putInt(SizeDialogFragment.heightKey, viewHeight);
            	args1.putInt(SizeDialogFragment.startValueKey, pages);

            	// Pages 1 applies the size as a width delta and recalculates the thumbnail size
            	// after relayout. Other modes set a pending width, and the list is redrawn in
            	// every case.
            	actionListener.openThumbSizeDialog(args1, new BoundsListener(){
					@Override
					public void onSizeChanged(int pos, int widthDelta, int width, int height) {
						if(pages==1)
							ThumbnailHelper.widthDelta=widthDelta;
						else
							ThumbnailHelper.pendingWidth=width;
						AddHostTarget.this.onGlobalLayout();
						
						if(pages==1)
							ThumbnailHelper.recalcThumbSize();
						listAdapter.notifyDataSetChanged();
					}
            	});
	            return true;
	        case 1: //preferences
	        	//Open preferences activity
	        	getActivity().startActivityForResult(new Intent(getActivity(), 
	        			BSPPreferences.class), 8000);
	            return true;
	        case 13: //Scan LAN
	        	scanLocalNetwork();
	            return true;
	        case 8: //Add server
	        	//Show dialog to enter address
	        	showEditHostDialog(-1);
	            return true;
            default:
            	break;
		}
        return false;
	}

	/**
	 * Order matters: the handler is paused and resumed cleared before workers are stopped, so
	 * their last messages are held or dropped rather than applied to views that are closing. The
	 * scanner's hosts are saved only when stop reports that a scan was running.
	 */
	@Override
	public void onPause(){
		if(isSelecting())
			BrowseHelper.toggleAdapterState(listAdapter, false);
		handler.pause();
		resumed=false;
		
		stopThumbs();

		if(fileListDialog!=null && fileListDialog.isShowing())
			fileListDialog.dismiss();
		cancelLoading();
		
        if(SmbHostScanner.stop())
        	saveHostsToFile();

        // The live header wins over lastDir and also updates it. The path and scroll position are
        // then handed to the activity's store.
        String path=listAdapter.getHeader(); //live path
    	if(path==null) //falls back to lastDir
    		path=lastDir;
    	else
    		lastDir=path;
    	
    	actionListener.storeString("lastDirSmb", path); //commit last path
    	actionListener.storeLong("b_savepossmb", BrowseHelper.getScrollPosition(this, pages));

    	// Cleared so the next visibility of this page loads again.
    	userVisibleLoaded=false;
		super.onPause();
	}
	
    /**
     * True when exactly one of the two thumbnail settings is enabled and pages is 2 or more but
     * not 5; onStart then skips its automatic load.
     */
    private boolean isSplitLayout(){ 
    	boolean thumba=actionListener.isThumbEnabled(false);
    	boolean thumbb=actionListener.isThumbEnabled(true);
    	
    	return thumba!=thumbb && pages>=2 && pages!=5;
    }
	
    @Override
    public void onStart(){
		super.onStart();
		// resumed is set here, before onResume, because loadDirectory returns at once while it is
		// false.
		resumed=true;

		savedPosition=actionListener.loadLong("b_savepossmb", -1);
		((BSPMain_new)getActivity()).addListener(this);
		
		if(visibleToUser){
			if(!isSplitLayout()){
		        if(lastDir!=null && lastDir.length()>6)
					loadDirectory(lastDir, -1, false, true);
		        else
		        	loadHostList();
			}
		}
	}
    
    @Override
    public void onStop(){
    	((BSPMain_new)getActivity()).removeListener(this);
    	super.onStop();
    }
    
	@Override
	public void onResume(){
		super.onResume();
		resumed=true;	

		//deliver queued messages
		handler.flushQueue();
	}
	
	/**
	 * Rebuilds the adapter with one row per host, named from hostNames when that index exists and
	 * from the URI's host part otherwise. With no hosts, or a null list, a single add-host row of
	 * rank 2 is shown. Returns true only when at least one host exists, which handleKey passes on
	 * as "key consumed".
	 */
	private boolean loadHostList(){
		if(listAdapter==null)
			return false;
		
	    // Clearing lastDir means a later pause stores the header or null rather than the share
	    // just left.
	    lastDir=null; //reset path
		showingHosts=true;
		
		listAdapter.clear();
		setHeader("");

		//get addresses
    	if(smbHosts!=null){
	        //populate adapter
	    	if(smbHosts.size()>0){
		    	for(int i=0;i<smbHosts.size();i++){
			    	FileEntry entry=new FileEntry(i<hostNames.size()? 
			    								hostNames.get(i):
			    								PrefUtils.getHostOnly(smbHosts.get(i)), 
			    								true, 0, 0);
			    	entry.setLabel(smbHosts.get(i));
			    	entry.setRank(1); //host rank
			    	listAdapter.addItem(entry);
		    	}
	    	}else{
	    		FileEntry entry=new FileEntry(getString(R.string.s_click_add_host), 
	    									true, 0, 0);
		    	entry.setRank(2); //add host rank
				listAdapter.addItem(entry);
	    	}
	    	
	    	listAdapter.notifyDataSetChanged();
	    	// showingHosts changed, so the options menu must be rebuilt.
	    	getActivity().supportInvalidateOptionsMenu();
	    	
	    	return this.smbHosts.size()>0;
    	}else{
    		FileEntry entry=new FileEntry(getString(R.string.s_click_add_host), 
										true, 0, 0);
    		entry.setRank(2); //add host rank
    		listAdapter.addItem(entry);

	    	listAdapter.notifyDataSetChanged();
	    	getActivity().supportInvalidateOptionsMenu();
	    	
    		return false;
    	}
	}

	@Override
	public void setUserVisibleHint(boolean isVisibleToUser){
		super.setUserVisibleHint(isVisibleToUser);
        // In nav mode 0 visibility is handled by onStart, so the hint only reaches the superclass.
        if(navMode==0)
            return;
		
		visibleToUser=isVisibleToUser;
    	if(isVisibleToUser){
    		// Loads once per visible period and not before the adapter exists. A hidden page stops
    		// thumbnail work.
    		if(userVisibleLoaded || listAdapter==null)
    			return;

    		userVisibleLoaded=true;
	        if(lastDir!=null && lastDir.length()>6)
	        	loadDirectory(lastDir, -1, false, false);
	        else
	        	loadHostList();
    	}else{
    		stopThumbs();
    	}
	}
    
	@Override
	public boolean handleKey(final int keyCode, boolean force){
		if(!visibleToUser || listAdapter==null)
			return false;
		
		// Back first leaves selection mode, then goes up one level inside a share. At a share's
		// root it returns to the host list. On the host list itself it returns false so the
		// activity handles the key.
		if(keyCode==KeyEvent.KEYCODE_BACK){
			if(listAdapter.isSelectionMode()){
				BrowseHelper.toggleAdapterState(listAdapter, true);
				return true;
			}
			
			stopThumbs();
			
			if(((LocalFileAdapter)listAdapter).isInsideShare()){
				loadDirectory(null, -1, true, false);
				return true;
			}
			if(showingHosts)
				return false;
			return loadHostList();
		}
		
		return false;
	}
	
	/**
	 * Interrupts the worker and forgets it. It is synchronized with loadDirectory so a new thread
	 * is not cleared by mistake.
	 */
	public synchronized void cancelLoading(){
        if(loadThread==null)
        	return;
        loadThread.interrupt();
        loadThread=null;
	}
	
	/**
	 * The listing runs on a new thread and always ends with message 1 when still resumed. In
	 * restore mode the adapter goes up and the last saved scroll position is popped. Otherwise the
	 * adapter seeks the path and the current scroll position is pushed. For example, entering a
	 * folder while scrolled to 40 pushes 40 and resets savedPosition to 0, and going back pops 40
	 * for the handler to restore.
	 */
	public synchronized void loadDirectory(final String path, 
										   final int position, 
										   final boolean restoreOnly, 
										   final boolean keepPos){
		// Calls made before onStart or after onPause are ignored with no dialog shown.
		if(!resumed) 
			return;
		
		loadThread=new Thread(new Runnable(){
			@Override
			public void run(){ 
				//do actual file listing here
				int status=-1;
				if(restoreOnly){
					if(listAdapter.goUp())
						status=0;
					
					//last position
					if(status==0 && savedPositions!=null && savedPositions.size()>0){
		    	        savedPosition=savedPositions.get(savedPositions.size()-1);
		    	        savedPositions.remove(savedPositions.size()-1);
		    	    }
				}else{
					// With keepPos the stored position is pushed and kept. Otherwise the live
					// position is pushed and the new folder starts at the top.
					long newPos=keepPos? savedPosition:BrowseHelper.getScrollPosition(AddHostTarget.this, pages);
					status=listAdapter.findPosition(path);
					if(status==0){
						if(savedPositions==null)
							savedPositions=new ArrayList<Long>();
						savedPositions.add(newPos);
						if(!keepPos)
							savedPosition=0;
					}
				}
				
	            // The result is posted only while resumed. A failed status also carries the
	            // adapter's error text for the toast.
	            if(resumed){
	    			Message msg=handler.obtainMessage(1);
	    			msg.arg1=status;
	    			msg.arg2=position;
	    			if(status!=0){
	    				msg.obj=((LocalFileAdapter)listAdapter).getErrorMessage();
	    			}
	                handler.sendMessage(msg);
	            }
			}
		});
    	
    	//show list dialog
    	fileListDialog=new ProgressDialog(getActivity());
    	fileListDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    	fileListDialog.setMessage(getString(R.string.s_getfilelist));
    	fileListDialog.setCancelable(true);
    	fileListDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				// Cancelling interrupts the worker and posts status -3 with position -1. The
				// handler then closes the dialog and clears lastDir without opening an edit
				// dialog.
				cancelLoading();
				Message msg=handler.obtainMessage(1);
				msg.arg1=-3;
				msg.arg2=-1;
                handler.sendMessage(msg);
			}
    	});
    	
    	fileListDialog.show();

    	loadThread.start();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int pos, long id){
    	if(pos<0)
    		return;
    	
    	if(isSelecting()){
    		listAdapter.setSelected(pos, !listAdapter.isSelected(pos));
            refreshItemView(pos);
    		return;
    	}
    	
    	FileEntry entry=(FileEntry)listAdapter.getItem(pos);
		if(entry==null){
			actionListener.setBusy(false);
			return;
		}
    	
    	stopThumbs();
    	
		boolean busy=true;
		if(entry.getRank()==2){ //'Add SMB host' entry
			scanLocalNetwork();
		}else if(entry.isDirectory()){ //directory
			if(entry.getRank()==1){ //host
				loadDirectory(entry.getLabel(), pos, false, false);
			}else{ //folder
				String path=listAdapter.getItemSubtitle(pos);
				if(path!=null)
					loadDirectory(path, pos, false, false); 
			}
		}else{ //file
			busy=false;
			dispatchItemAction(R.id.m_play, pos, listAdapter.getItemSubtitle(pos), listAdapter.getHeader());
		}
		
		actionListener.setBusy(busy);
	}

    private boolean containsHost(String hostUri){
        if(hostUri==null)
            return true;

        for(String smbUri : smbHosts){
            smbUri=smbUri.replaceAll(" ", "%20");
            URI pathObj=null;
            try{
                pathObj=new URI(smbUri);
            } catch(URISyntaxException e){
                return true;
            }

            if(hostUri.equals(pathObj.getHost()))
                return true;
        }

        return false;
    }
    
    /**
     * Rebinds one row in place by calling the adapter's getView with the row's current view.
     * Positions outside the visible range are left alone. Pages 2 and below refresh the list and
     * then also try the gallery or TwoWayView. Pages 5 uses the grid only.
     */
    private void refreshItemView(int position){
        if(!resumed) 
        	return;
        
    	if(pages<=2){
	        ListView listView=getListView();
	        if(listView!=null){ 
	            int start=listView.getFirstVisiblePosition();
	            for(int i=start, j=listView.getLastVisiblePosition();i<=j;i++){
	                if(position==i){
	                    View view=listView.getChildAt(i-start);
	                    listView.getAdapter().getView(i, view, listView);
	                    break;
	                }
	            }
	        }
    	}
    	
        if(pages!=5){
            BGallery gallery=(BGallery)getView().findViewById(R.id.gallery);
            if(gallery!=null){
                int start=gallery.getFirstVisiblePosition();
                for(int i=start, j=gallery.getLastVisiblePosition();i<=j;i++){
                    if(position==i){
                        View view=gallery.getChildAt(i-start);
                        gallery.getAdapter().getView(i, view, gallery);
                        return;
                    }
                }
                return;
            }
            TwoWayView twoWayView=(TwoWayView)getView().findViewById(R.id.listtw);
            if(twoWayView==null)
                return;
            int start=twoWayView.getFirstVisiblePosition();
            for(int i=start, j=twoWayView.getLastVisiblePosition();i<=j;i++){
                if(position==i){
                    View view=twoWayView.getChildAt(i-start);
                    twoWayView.getAdapter().getView(i, view, twoWayView);
                    return;
                }
            }
            return;
    	}
        
        GridView grid=(GridView)getView().findViewById(R.id.gridview);
        if(grid!=null){
            int start=grid.getFirstVisiblePosition();
            for(int i=start,j=grid.getLastVisiblePosition();i<=j;i++){
                if(position==i){
                    View view=grid.getChildAt(i-start);
                    grid.getAdapter().getView(i, view, grid);
                    return;
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
	private void loadHostsFromFile(){
		if(hostNames!=null)
            hostNames.clear();
        else
            hostNames=new ArrayList<String>();
		
		try{
	        FileInputStream fis=getActivity().openFileInput("smbhosts.dat");
	        ObjectInputStream ois=new ObjectInputStream(fis);
			try{
				List<String> hostTmp=new ArrayList<String>();
				smbHosts=(List<String>)ois.readObject();
                String tmpName;
                for(String uri : smbHosts){
                    int nPos=uri.lastIndexOf('*'); //a display name may hold '*', the URL never does
                    if(nPos>=0){
                        tmpName=uri.substring(0, nPos);
                        hostNames.add(tmpName);
                        uri=uri.substring(nPos+1);
                    }else{
                        hostNames.add(PrefUtils.getHostOnly(PrefUtils.decryptSmbUrl(uri)));
                    }
                    hostTmp.add(PrefUtils.decryptSmbUrl(uri));
                }
				// The raw list read from the file is replaced by the decrypted URIs, so smbHosts
				// never keeps the "name*" prefixes.
				smbHosts=null;
				smbHosts=hostTmp;
			}catch(Exception e){}
			fis.close();
        }catch(Exception e){}
	}

	@Override
	public int runCommand(int key){
		if(key==2 && listAdapter!=null){
	        String path=listAdapter.getHeader(); //live path
	    	if(path==null) //falls back to lastDir
	    		path=lastDir;
	    	
	    	actionListener.storeString("lastDirSmb", path); //commit last path
		}else if(key==1 && visibleToUser){
			if(listAdapter!=null){
		    	listAdapter.setSelectionMode(false);
		    	listAdapter.sort();
		    	listAdapter.notifyDataSetChanged();
			}
		}else if(key==3 && visibleToUser){
			this.onGlobalLayout();
		}
		
		return 0;
	}

	/**
	 * Rebinds the adapter only when the list view's size differs from the last one seen, and
	 * restores the scroll position taken before rebinding. The pre-draw listener is removed after
	 * every call because sizing is then known.
	 */
	@Override
	public void onGlobalLayout(){
        if(listView==null || listAdapter==null){
        	return;
        }
        
        int windowWidth=listView.getWidth();
        int windowHeight=listView.getHeight();
        // For example, turning a 480x800 view to 800x480 differs in both values and triggers a
        // rebind, while a second call at the same size does nothing.
        if(viewWidth!=windowWidth || viewHeight!=windowHeight){
            final long temp=BrowseHelper.getScrollPosition(this, pages);
	        listAdapter.bindView(windowWidth, windowHeight, getView());
	        viewWidth=windowWidth;
	        viewHeight=windowHeight;
	        
	        BrowseHelper.updateAdapter(this, listAdapter, pages);
	        if(temp!=-1)
	            BrowseHelper.restoreScrollPosition(this, pages, temp);
        }
        listView.getViewTreeObserver().removeOnPreDrawListener(this);
	}

	@Override
	public void onPositionChange(int value){
		this.onGlobalLayout();
	}

	/**
	 * Until a size is known, the layout step runs first and this frame is cancelled by returning
	 * false, so drawing waits for the adapter's bound sizes.
	 */
	@Override
	public boolean onPreDraw(){
		if(viewWidth>0 && viewHeight>0)
			return true;
		
		this.onGlobalLayout();
		return false;
	}

	@Override
	public void onPathSelected(String path, boolean selected){
		stopThumbs();

		if(listAdapter!=null){
			if(path==null)
				listAdapter.restoreItems();
			else
				listAdapter.filter(path);
			
			if(selected)
				listAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onItemClick(BAdapterView<?> parent, View v, int pos, long id) {
		// The parent is not used by the AdapterView handler, so null is passed through.
		this.onItemClick((AdapterView<?>)null, v, pos, id);
	}

	private void stopThumbs(){
    	if(BSPThumbMaker.isRunning())
    		BSPThumbMaker.abortSilently(); 
    	actionListener.setThumbRunning(false);
	}

    /**
     * Needs BSPCfd to load and shared thumbnail sizes to be non-zero. It is skipped when the
     * "pthmblan" preference is off, unless forced. If the maker is already running, this call
     * aborts it and returns, so a following call starts a new run.
     */
    private void generateThumbs(boolean forced){ 
        if(!BSPCfd.ensureLoaded(getActivity()))
        	return;
        
    	if(thumbsRunning)
    		return;
    	
    	SharedPreferences defPrefs=PreferenceManager.getDefaultSharedPreferences(getActivity());
    	if(!defPrefs.getBoolean("pthmblan", true) && !forced)
    		return;

    	if(BSPThumbMaker.sharedThumbWidth!=0 && BSPThumbMaker.sharedThumbHeight!=0){
    		if(BSPThumbMaker.isRunning()){
    			BSPThumbMaker.abort();
    			return;
    		}

    		thumbsRunning=true;

    		String thumbDir=PrefUtils.getCacheDir();
    		BSPThumbMaker.createInstance(handler, BSPThumbMaker.sharedThumbWidth, 
    				BSPThumbMaker.sharedThumbHeight, getActivity());
    		BSPThumbMaker.setDirectory(thumbDir);
    		
    		//copy data and start
    		PlaylistAdapter adapter=new LocalFileAdapter(getActivity(), -50000, null);
    		adapter.copyFrom(listAdapter);
    		BSPThumbMaker.setItems(adapter, true);
    		BSPThumbMaker.setLanOnly(forced);
    		BSPThumbMaker.startWorker();
    		thumbsRunning=false;
    	}
    }

    /**
     * Writes one "name*encryptedURL" string per host, read back by loadHostsFromFile. hostNames
     * must have an entry for each index of smbHosts, and any failure is ignored.
     */
    private void saveHostsToFile(){
    	try{
	        FileOutputStream fos=getActivity().openFileOutput("smbhosts.dat", Context.MODE_PRIVATE);
	        ObjectOutputStream oos=new ObjectOutputStream(fos);
            int i=0;
            List<String> hostTmp=new ArrayList<String>();
            for(String uri : smbHosts){
                hostTmp.add(hostNames.get(i++)+"*"+PrefUtils.encryptSmbUrl(uri));
            }
	        oos.writeObject(hostTmp);
	        fos.close();
    	}catch(Exception e){}
    }

	@SuppressLint("NewApi")
	private void scanLocalNetwork(){
		WifiManager wm=(WifiManager)getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE); 
		int hostIp=wm.getConnectionInfo().getIpAddress();
		
		ArrayList<String> hostIps=new ArrayList<String>();

    	ConnectivityManager cmgr=(ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
    	if(cmgr==null)
    		return;
		
		NetworkInfo netInfo=cmgr.getActiveNetworkInfo();
		if(netInfo==null)
			return;
		
		int connType=netInfo.getType();
		if(connType==ConnectivityManager.TYPE_MOBILE || 
				connType==ConnectivityManager.TYPE_MOBILE_DUN || 
				connType==ConnectivityManager.TYPE_MOBILE_HIPRI || 
				connType==ConnectivityManager.TYPE_MOBILE_MMS || 
				connType==ConnectivityManager.TYPE_MOBILE_SUPL){ 
			//mobile connections are not scanned
			return;
		}else if(!netInfo.isConnected()){
			return;
		}

		//the Wi-Fi address gives the subnet when there is one, else every interface that is up
		if(hostIp!=0 || Build.VERSION.SDK_INT<Build.VERSION_CODES.GINGERBREAD){
			// On older systems there is no interface fallback, so a zero Wi-Fi address ends the
			// scan.
			if(hostIp==0)
				return; //no Wi-Fi

			hostIps.add(SmbHostScanner.formatIp(hostIp));
		}else{
			Enumeration<NetworkInterface> intfs;
			try{
				intfs=NetworkInterface.getNetworkInterfaces();
			}catch(SocketException e){
				return;
			}

			while(intfs.hasMoreElements()){
				NetworkInterface intf=intfs.nextElement();
				try{
					if(!intf.isUp())
						continue;
				}catch(SocketException e){
					continue;
				}
				
				Enumeration<InetAddress> enumIpAddr=intf.getInetAddresses();
				while(enumIpAddr.hasMoreElements()){
	                InetAddress ia=enumIpAddr.nextElement();
	                if(!ia.isLoopbackAddress() && !(ia instanceof Inet6Address))
	                	hostIps.add(ia.getHostAddress());
	            }
			}
		}

		scanDialog=new ProgressDialog(getActivity());
		scanDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		scanDialog.setMessage(getString(R.string.s_smb_scanning));
		scanDialog.setCancelable(true);
		scanDialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			@Override
			public void onCancel(DialogInterface dialog){
				// Cancelling stops the scanner and keeps the hosts found so far.
				SmbHostScanner.stop();
		    	saveHostsToFile();
		    	loadHostList();
			}
		});
		
		scanDialog.show();
		SmbHostScanner.start(handler, hostIps);
	}

	/**
	 * A position of -1 opens an empty dialog for a new host. For an existing host the dialog
	 * receives the host only, its display name and, when the user info splits at ':' into exactly
	 * two parts, the user name and password, each decoded by URLDecoder after %20 is turned into
	 * '+'. The result comes back to this fragment as target with request code 1.
	 */
	private void showEditHostDialog(int hostPos){
		Bundle edargs=new Bundle();
		edargs.putInt("hostpos", hostPos);
		
		//parse uri components
		if(hostPos>=0 && hostPos<smbHosts.size()){
			try{
				String host=smbHosts.get(hostPos);
				String hostName=hostNames.get(hostPos);
				// Spaces are encoded first because URI refuses a raw space.
				host=host.replaceAll(" ", "%20");
				URI hostUri=new URI(host);
				String smbHost=hostUri.getHost();
				if(smbHost!=null)
					edargs.putString("smb_uri", smbHost); //keep host only
				if(hostName!=null)
					edargs.putString("smb_name", hostName);
				String auth=hostUri.getUserInfo();
				if(auth!=null){
					String authArr[]=auth.split(":");
					if(authArr!=null && authArr.length==2){
						String pass=authArr[1];
						String user=authArr[0];
						if(pass!=null && user!=null){
							pass=pass.replaceAll("%20","+");
							user=user.replaceAll("%20","+");
							try{
								edargs.putString("username", URLDecoder.decode(user));
								edargs.putString("password", URLDecoder.decode(pass));
							}catch(Exception e){}
						}
					}
				}
			}catch(URISyntaxException e){}
		}
		
		//Show dialog to edit selected host 
		AddHostDialogFragment frag=AddHostDialogFragment.newInstance(edargs);
		frag.setTargetFragment(this, 1);
		frag.show(getActivity().getSupportFragmentManager(), "smbeddlg");
	}
	
	//add or update a host from the edit dialog result
	public void applyHostEdit(Bundle bdl){
		// The lists may still be null if the host file was never read, so they are created before
		// use.
		if(smbHosts==null)
			smbHosts=new ArrayList<String>();
		if(hostNames==null)
			hostNames=new ArrayList<String>();
		
		// A non-negative position replaces the entry at that index in both lists, and -1 appends
		// to both, keeping them aligned. After saving and rebuilding, an edited host is opened
		// again through the normal click path.
		int hostPos=bdl.getInt("hostpos", -1);
		if(hostPos>=0)
			smbHosts.set(hostPos, bdl.getString("smb_uri"));
		else
			smbHosts.add(bdl.getString("smb_uri"));
		
		if(hostPos>=0)
			hostNames.set(hostPos, bdl.getString("smb_name"));
		else
			hostNames.add(bdl.getString("smb_name"));
		
		saveHostsToFile();
		loadHostList();
		
		//open the edited host
		if(hostPos>=0)
			onItemClick((AdapterView<?>)null, null, hostPos, 0);
	}
	  
}
