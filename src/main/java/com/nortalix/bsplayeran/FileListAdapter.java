/*
 * Builds the list of a directory's entries from the file system, or of storage devices for the
 * pseudo path "/##s##". findPosition picks the directory and sets currentPath; loadDirectory then
 * reads, filters and sorts the entries, adds stored duration and position from a PlaylistStore,
 * and replaces the inherited items. loadDirectory leaves two flags on items that goUp reads later:
 * multi-select marks a directory with a parent, and dirty marks the storage list. release() reads
 * the preference-driven filters, and the setters can override them.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.util.Collections;

public final class FileListAdapter extends PlaylistAdapter{

	/**
	 * When set, only files whose lowercased name equals it are listed, so it has to be given in
	 * lowercase.
	 */
	private String nameFilter;
	/**
	 * Comma-wrapped extension list; each file's extension is looked up in it as ",ext,".
	 */
	private String extensions;
	/**
	 * Directory being shown, "/##s##" for the storage list, or null before the first findPosition.
	 */
	private String currentPath;
    private boolean filterByExt;
    private boolean showHiddenFiles;
    private boolean hideFiles;
    private boolean skipMetadata;
    /**
     * Whether loadDirectory puts a ".." entry on top of directories that have a parent.
     */
    private boolean showParent;
    private Context context;
	
    public FileListAdapter(Context context, int imgWidth, View emptyView) {
		super(context);
		nameFilter = null;
		extensions = "";
		currentPath = null;
		filterByExt = false;
		showHiddenFiles = false;
		hideFiles = false;
		skipMetadata = false;
		showParent = false;
		this.context = context;
		
		if (imgWidth != -50000)
			source = new ThumbnailAdapter(context, this, imgWidth, emptyView);
		
		release();
		
		position = 1;
    }
    
    @Override
    public void reload()
    {
    	if (source != null)
    	{
    		source.release();
    		source = null;
    	}
    }
    
    @Override
    public void release()
    {
    	// Both flags default to true. extensions is replaced only when extension filtering is on;
    	// with filtering off the previous list stays but is not consulted.
    	SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        
        if (pref != null) {
            showHiddenFiles = pref.getBoolean("pshowhidf", true);
            filterByExt = pref.getBoolean("pshowext", true);
        }
        
        if (filterByExt)
		{
            extensions = MediaScanner.extensions;
		}
    }
        
    @Override
    public void bindView(int kind, int idx, View view)
    {
        source.updateSize(context, kind, idx, view);
    }

    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
	return source.getView(position, convertView, parent,
			android.R.layout.simple_list_item_1, items);
	}
    
    private void loadDirectory(String path)
    {
    	// The store only supplies duration and position; if skipMetadata is set or open throws,
    	// the listing is built without them.
    	PlaylistStore dbHelper = skipMetadata?null:new PlaylistStore(context);

		if (dbHelper != null) {
			try {
				dbHelper.open();
			} catch (Exception e) {
				dbHelper.release();
				dbHelper = null;
			}
		}

		boolean isSpecial = false;
    	FileEntry tmpInfo;
    	File wdir = null;
    	File[] dirFiles = null;
    	boolean showUp = false;
    	boolean showStorage = false;
    	
    	// "/##s##" is the pseudo path that lists the storage devices
    	if (path.equals("/##s##"))
    	{
    		currentPath = path;
    		showStorage = true;
    		showUp = false;
        	isSpecial = true;
        	// Storage entries are built in index order, which keeps entry i matched with
        	// storageLabels[i] further down.
        	dirFiles = new File[AppConfig.storageCount];
        	
        	for (int i = 0; i < AppConfig.storageCount; i++)
        		dirFiles[i] = new File(AppConfig.storagePaths[i]);
    	}
    	else
    	{
    	wdir = new File(path);
    	
    	if (wdir == null)
    	{
    		if (dbHelper != null)
        	{
            	dbHelper.release();
        	}

    		return;
    	}
    	
    	// Only a directory with a parent gets the up entry and, later, multi-select, so "/" has
    	// neither.
    	if (wdir.getParent() != null)
        	showUp = true;
    	
    	// listFiles gives null for a path that is not a directory or cannot be read, which leaves
    	// the new list empty.
    	dirFiles = wdir.listFiles();
    	}
    	
    	SelectableList<FileEntry> newList = new SelectableList<>();
    	newList.clear();
    	
        if (dirFiles != null) {
        		if (showUp && showParent)
        		{
        		tmpInfo = new FileEntry("..", true, 0, 0);
        		tmpInfo.setRank(5);
        		newList.add(tmpInfo);
        		}
                
                // startIdx is where the child name begins in an absolute path. For "/sdcard"
                // (length 7) it becomes 8, so "/sdcard/Music" is listed as "Music"; for "/" it
                // stays 1, so "/sdcard" becomes "sdcard".
                int startIdx = showStorage?1:path.length();
                
                if (startIdx > 1)
                	++startIdx;
                
                int i = 0;
                String fname;
                String fpath;
                
                Cursor cursor;
                
                for (File entry : dirFiles)
                {
                        // Hidden means the name starts with a dot; hideFiles drops every file and
                        // keeps only directories.
                        if (entry.isFile() && !hideFiles && (showHiddenFiles || !entry.getName().startsWith("."))) {
                        	fname = entry.getName();
                        	fpath = entry.getAbsolutePath();
                        	                        	
                        	if (nameFilter != null)
                        	{
                        		// Whenever a name filter is set, the extension filter is not
                        		// applied and no stored metadata is looked up.
                        		if (fname != null && fname.length() > 0 && fname.toLowerCase().equals(nameFilter))
                        		{
                        			tmpInfo = new FileEntry(fname, false, entry.lastModified(),0);
                        			// The file's byte length is stored through setLastPlayed; its
                        			// modification time goes in through the constructor.
                        			tmpInfo.setLastPlayed(entry.length());                    		
                        			newList.add(tmpInfo);
                        		}
                        	}
                        	else if (filterByExt) {
                                String ext = PrefUtils.getExtension(fname);
                                // Wrapping in commas makes the match whole-extension, so "mp" does
                                // not match ",mp3,"; a name with no extension is left out.
                                if (ext.length() > 0 && extensions.contains("," + ext + ",")) {
                                	tmpInfo = new FileEntry(fname, false, entry.lastModified(),0);
                        			tmpInfo.setLastPlayed(entry.length());
                        			
                        			if (dbHelper != null)
                        			{
                        			// Cursor column 1 is duration and column 2 is playback
                        			// position; both are applied only when a nonzero duration is
                        			// stored.
                        			cursor = dbHelper.getFileByPath(fpath);

                        			if (cursor != null) {
                                		if (cursor.getCount() > 0) {
                                			cursor.moveToFirst();

                                			long duration = cursor.getLong(1);
                                                	long position = cursor.getLong(2);

                                			if (duration != 0) {
                                				tmpInfo.setDuration(duration);
                                                	tmpInfo.setPosition(position);
                                			 }
                        			}

                        			// Each per-file cursor is closed here, so a listing does not
                        			// leave one cursor open per entry.
                        			cursor.close();
                        			}
                        			}
                                		
                                	newList.add(tmpInfo);
                                }
                        	} else {
                        		// Without extension filtering every visible file is listed, still
                        		// with stored metadata where it exists.
                        		tmpInfo = new FileEntry(fname, false, entry.lastModified(),0);
                        		tmpInfo.setLastPlayed(entry.length());
                        		
                        		if (dbHelper != null)
                        		{                        		
                        		cursor = dbHelper.getFileByPath(fpath);

                       			if (cursor != null) {
                               		if (cursor.getCount() > 0) {
                               			cursor.moveToFirst();

                               			long duration = cursor.getLong(1);
                                               	long position = cursor.getLong(2);

                               			if (duration != 0) {
                               				tmpInfo.setDuration(duration);
                                               	tmpInfo.setPosition(position);
                               			 }
                       			}

                       			cursor.close();
                       			}
                        		}
                        		
                        			newList.add(tmpInfo);
                        	}
                        } else {
                        	if (entry.isDirectory())
	                    {
                        	fpath = entry.getAbsolutePath();
                        	
	                    if (showStorage)
	                    {
	                    	// In the storage list the shown name is the device label at the same
	                    	// index i, not the path.
	                    	tmpInfo = new FileEntry(AppConfig.storageLabels[i],entry.isFile()?false:true,entry.lastModified(),0);
	                    	newList.add(tmpInfo);
	                    }
	                    else if (!showHiddenFiles) {
	                    	fname = PrefUtils.getFileName(fpath);
		                    	if (!fname.startsWith(".")) {
		                            // Hidden directories are judged by their last path segment;
		                            // the shown name is the path from startIdx on.
		                            tmpInfo = new FileEntry(fpath.substring(startIdx),entry.isFile()?false:true,entry.lastModified(),0);                            
		                        	newList.add(tmpInfo);
		
		                    	}
	                    } else {
	                    	tmpInfo = new FileEntry(fpath.substring(startIdx),entry.isFile()?false:true,entry.lastModified(),0);
	                    	
	                    		newList.add(tmpInfo);
	                    }
	                    }
                        }
                        
                        // i counts every entry, files included, so it stays equal to the entry's
                        // index in dirFiles.
                        i++;
               }
		    // The sort mode is static on FileEntry, so it is set from the current preference right
		    // before sorting.
		    FileEntry.setSortMode(PrefUtils.sortOrder);
            Collections.sort(newList);
        }
        
    	if (dbHelper != null)
    	{
        	dbHelper.release();
    	}
    	
    	// The items object is refilled in place rather than replaced.
    	items.clear();
    	items.addAll(newList);
    	if (items != null)
    		items.setMultiSelect(showUp);
    	// Marks the storage list, so goUp stops there instead of loading it again.
    	items.setDirty(isSpecial);
    	
    	if (enabled)
        	notifyDataSetChanged();
    }
    
    @Override
    public int findPosition(String pathOrUrl)
    {
    	// Any active filter is undone first through the inherited restoreItems.
    	restoreItems();
    	    	
    	// wdir is consulted only for ordinary paths; one that is not an existing directory falls
    	// back to listing "/".
    	File wdir = new File(pathOrUrl);
    	
    	if (pathOrUrl.equals("/##s##"))
    	{
    		currentPath = pathOrUrl;
    		loadDirectory(pathOrUrl);
    	}
    	else if (pathOrUrl.startsWith("/##s##"))
    	{
    		if (pathOrUrl.length() < "/##s##".length())
    		{
    			return -1;
    		}
    		
    		// The part after "/##s##/" is resolved by AppConfig. For example, "/##s##/Card" passes
    		// "Card", the form getItemSubtitle builds from a storage label.
    		currentPath = AppConfig.resolveStoragePath( pathOrUrl.substring("/##s##".length()+1) );
    		loadDirectory(currentPath);
    	}
    	else if (wdir.isDirectory())
    	{
    		currentPath = pathOrUrl;
    		loadDirectory(pathOrUrl);
    	}
    	else
    		return findPosition("/");    	
    	
    	return 0;
    }
    
    @Override
    public String getItemSubtitle(int position)
    {
    	String result = null;
        if (items != null && position >= 0 && position < items.size())
        {
        	result = currentPath;
        
	        // Without a current path the result is "/" alone, without the item name.
	        if (result == null)
	    		result = "/";
	    	else
	    	{
	    		// A one-character path such as "/" already ends in a separator; longer ones get
	    		// one unless present, so "/sdcard" plus "Music" gives "/sdcard/Music".
	    		if (result.length() > 1)
			{
				String lastChar = result.substring(result.length()-1);
	
				if (!lastChar.equals(String.valueOf(File.separatorChar)))
					result = result + File.separatorChar;
			}
			result = result + items.get(position).getPath();
	    	}
        }
        
    	return result;
    }
    
    @Override
    public String getHeader()
    {
    	// The storage list shows a string resource; otherwise the header is the path itself, which
    	// is null before any load.
    	if (currentPath != null && currentPath.equals("/##s##"))
    		return context.getString(R.string.s_storage_dev);
    	else
    		return currentPath;
    }
    
    public String getCurrentPath()
    {
    	return currentPath!=null?currentPath:"";
    }
    
    @Override
    public String getItemPath(int position)
    {
    	// The full path is the same joined string as the subtitle.
    	return getItemSubtitle(position);
    }
    
    @Override
    public String getItemUrl(int position)
    {
    	String result = null;
        if (items != null && position >= 0 && position < items.size())
        {
        	// The URL is only the entry's name as listed, not a full path.
        	result = items.get(position).getPath();
        }
        
    	return result;
    	
    }

	@Override
	public boolean goUp() {
		// A filtered list has lost the flags read below, so the full list is brought back first.
		restoreItems();
		if (items != null)
		{
		// Multi-select is set only for directories with a parent, so this moves to the parent of
		// currentPath.
		if (items.getMultiSelect())
		{			
			File wdir = new File(currentPath);
			if (wdir != null)
			{
				String parentDir = wdir.getParent();
				
				if (parentDir != null)
				{
					findPosition(parentDir);
					return true;
				}
			}
			return false;
		}
		else
		{
			// A root directory without a parent moves to the storage list; in the storage list
			// itself dirty is set, so goUp reports false.
			if (!items.isDirty())
			{
				findPosition("/##s##");
    			return true;
    		}
		}
		}
		return false;
	}
	
	public void setHideFiles(boolean hide)
	{
		hideFiles = hide;
	}
	
	public void setSkipMetadata(boolean skip)
	{
		skipMetadata = skip;
	}
	
	public void setShowParent(boolean show)
	{
		showParent = show;
	}
	
	public void setNameFilter(String filter)
	{
		nameFilter = filter;
	}
	
	public void setExtensionFilter(String filter)
	{
		// These settings last until release() runs again, which rereads the preferences and
		// replaces them.
		showHiddenFiles = false;
        filterByExt = true;
        // The given list goes through wrapCommas before loadDirectory matches ",ext," against it.
        extensions = MediaScanner.wrapCommas(filter);
	}
	
	@Override
	public void copyFrom(PlaylistAdapter sadapter) {
		
		super.copyFrom(sadapter);
		// The other adapter's path is taken as the current path; its header would be the storage
		// list's title there.
		currentPath = sadapter instanceof FileListAdapter ? ((FileListAdapter) sadapter).currentPath : sadapter.getHeader();
	}
}
