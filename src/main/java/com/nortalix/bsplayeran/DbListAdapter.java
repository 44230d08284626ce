/*
 * Serves list rows straight from a database cursor over a PlaylistStore that is opened in the
 * constructor and held until reload. findPosition takes a numeric view code, closes the previous
 * cursor and runs the matching query; filter and restoreItems then swap in a searched or
 * unfiltered cursor for the same code. Row accessors move the one shared cursor to a position and
 * read fixed columns, which is why they are synchronized. reload closes the cursor and lets go of
 * the store, the thumbnail source and the item list.
 */
package com.nortalix.bsplayeran;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;

public class DbListAdapter extends PlaylistAdapter{

	private PlaylistStore dbHelper;
    private Cursor cursor;
    /**
     * View code set by findPosition: 0 playlists, 1 queue, 2 most played, 3 recently played, 4 all
     * files, and any larger value is handed to getPlaylistFiles or searchPlaylistFiles. -1 means
     * no view, and filter and restoreItems then do nothing.
     */
    private int mode;
    /**
     * Row cap for the most-played and recently-played queries, read from the pmaxhist preference
     * by release().
     */
    private int historyLimit;
    private int depth;
    /**
     * Set by onDataChanged; the next getItem reads its row from the store by id instead of from
     * the cursor, then clears it.
     */
    private boolean refetch;
    private Context context;

    public DbListAdapter(Context context, int imgWidth, View emptyView) {
    	super(context);
    	dbHelper = null;
        cursor = null;
        mode = -1;
        historyLimit = 100;
        depth = 0;
        refetch = false;
        this.context = context;
        
        // With an imgWidth of -50000 no ThumbnailAdapter is built, and getView then returns null.
        if (imgWidth != -50000)
        	source = new ThumbnailAdapter(context, this, imgWidth, emptyView);
        
		dbHelper = new PlaylistStore(context);
		dbHelper.open();
		// Here release() only loads historyLimit; a missing or unparsable preference leaves it at
		// 100.
		release();
		
		position = 2;

    }
    
    @Override
    public void release()
    {
    	historyLimit = PrefUtils.parseIntOrDefault(PrefUtils.getStringPref(context,
                "pmaxhist", "100"), 100);
    }

	@Override
    public synchronized int getCount() {

		if (cursor != null)
		{
			if (cursor.getCount() > 0)
				return cursor.getCount();
		}
		
		return 0;
    }
	
	@Override
    public synchronized Object getItem(int position)
    {
		// A position past the last row makes moveToPosition fail, so the result is null.
		if (cursor == null || !cursor.moveToPosition(position))
			return null;
		
    	if (refetch)
    	{
    		refetch = false;
    		
    		if (dbHelper != null)
    		{
    			// Column 0 is the row id used to fetch fresh track info; only this one call takes
    			// the fresh path, since refetch was cleared just above.
    			MediaRecord rec = dbHelper.getTrackInfo(cursor.getLong(0));
    			FileEntry info = new FileEntry(rec.path,mode == 0,0,0);
    			info.setDisplayName(rec.name);
    			info.setLastPlayed(mode == 0?0:rec.size);
    			info.setDuration(mode == 0?0:cursor.getLong(4));
    			info.setPosition(mode != 0?cursor.getLong(5):0);
    			return info;
    		}
    	}
    	
    	// Columns by index: 1 path, 2 display name, 3 last played, 4 duration, 5 position. In
    	// playlist mode (0) the entry is flagged as a folder and the time fields stay zero; the
    	// display name is set only for modes above 0.
    	FileEntry info = new FileEntry(cursor.getString(1), mode==0, 0, 0);
    	if (mode > 0)
    		info.setDisplayName(cursor.getString(2));
    	info.setLastPlayed(mode==0?0:cursor.getLong(3));
    	info.setDuration(mode==0?0:cursor.getLong(4));
    	info.setPosition(mode!=0?cursor.getLong(5):0);
    	return info;
    }
	
	@Override
    public synchronized long getItemId(int position) {
        // Checking isClosed and the count first keeps a closed cursor from being moved; any row
        // that cannot be reached gives 0.
        if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
            return 0;
        }
        
        if (!cursor.moveToPosition(position)) {
            return 0;
        }

        return cursor.getLong(0);
    }
	
    @Override
	public int getItemValue(int position) {
		int result = 0;

		// Unlike the cursor-backed accessors, this and getItemTitle read the inherited items list.
		if (items.size() > position)
			return items.get(position).getRank();

		return result;
	}
	
	@Override
	public String getItemTitle(int position) {
		String result = "";

		if (items.size() > position)
			return items.get(position).getPath();

		return result;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return source != null?source.getView(position, convertView, parent, android.R.layout.simple_list_item_1, items):null;
    }
    
    @Override
    public synchronized void reload()
    {
    	// After this teardown getCount returns 0 and getPathById returns null, since both cursor
    	// and store are gone.
    	closeCursor();

    	if (dbHelper != null)
        {
            dbHelper.release();    
        	dbHelper = null;
        }
    	
    	if (source != null)
    	{
    		source.release();
    		source = null;
    	}
    	
    	if (items != null)
    	{
    		items.clear();
    		items = null;
    	}
    }
    
    private void closeCursor()
    {
    	if (cursor != null) {
            cursor.close();
            cursor = null;
        }
    }
    
    /**
     * The long parameter carries the same value as the field, since every caller passes the field,
     * and the last branch reads this.mode directly. For example, mode 3 gives at most historyLimit
     * recently played rows.
     */
    private Cursor queryByMode(long mode)
    {
    	Cursor result;
    	
    	if (mode == 0)
    	{
    		result = dbHelper.getPlaylists(0L);
    	}
    	else if (mode == 1)
    	{
    		result = dbHelper.getSortedQueueCursor(PrefUtils.getDbOrderBy());
    	}
    	else
    		if (mode == 2)
    		{
    			result = dbHelper.getMostPlayed(historyLimit);
    		}
    		else if (mode == 3)
            {
    		    result = dbHelper.getRecentlyPlayed(historyLimit);
            }
    		else if (mode == 4)
            {
    			result = dbHelper.getAllFiles(PrefUtils.getDbOrderBy());
            }
    		else
    			result = dbHelper.getPlaylistFiles(this.mode,PrefUtils.getDbOrderBy());
    	
    	return result;
    }
    
    /**
     * Same dispatch as queryByMode with each query narrowed by pattern, so restoreItems brings the
     * same view back unfiltered.
     */
    private Cursor queryFiltered(long mode, String pattern)
    {
    	Cursor result;

    	if (mode == 0)
	    {
		    result = dbHelper.searchPlaylists(0L,
				pattern);
	    }
	    else if (mode == 1)
	    {
		    result = dbHelper.searchQueueCursor(PrefUtils.getDbOrderBy(),pattern);
	    }
	    else if (mode == 2)
	    {
	    	result = dbHelper.searchMostPlayed(historyLimit,pattern);
	    }
	    else if (mode == 3)
	    {
		    result = dbHelper.searchRecentlyPlayed(historyLimit,pattern);
	    }
	    else if (mode == 4)
	    {
		    result = dbHelper.searchFiles(PrefUtils.getDbOrderBy(),pattern);
	    }
	    else
		    result = dbHelper.searchPlaylistFiles(this.mode,PrefUtils.getDbOrderBy(),pattern);
    	
    	return result;
    }
    
    public synchronized Cursor getCursor() { return cursor; }
    
    public void setDepth(int value) { depth = value; }
    
    @Override
    public synchronized int findPosition(String pathOrUrl)
    {
    	// A non-numeric string stores -1 and returns -1 before the old cursor is closed; that
    	// cursor stays, but filter and restoreItems then do nothing.
    	mode = PrefUtils.parseIntOrDefault(pathOrUrl, -1);
    	
    	if (mode < 0)
    		return -1;
    	
    	closeCursor();
    	
    	cursor = queryByMode(mode);
    	
    	if (enabled)
    		notifyDataSetChanged();
    	
    	return 0;
    }
    
    @Override
    public synchronized String getItemSubtitle(int position)
    { 
    	if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
            return null;
        }
        
        if (!cursor.moveToPosition(position)) {
            return null;
        }
        
    	return Long.toString(cursor.getLong(0));
    }
    
    @Override
    public String getHeader() 
    {
    	// The header is the numeric view code, which findPosition accepts back.
    	return Integer.toString(mode);
    }
    
    @Override
    public synchronized String getItemPath(int position)
    {
    	if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
            return null;
        }
        
        if (!cursor.moveToPosition(position)) {
            return null;
        }

        // Column 1 holds the stored path, passed through decryptSmbUrl; a null column gives an
        // empty string rather than null.
        String result = cursor.getString(1);
        
        if (result == null)
        	result = "";
        else
        	result = PrefUtils.decryptSmbUrl(result);
        
        return result;
    }
    
    @Override
    public synchronized String getItemUrl(int position)
    {
    	if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
            return null;
        }
        
        if (!cursor.moveToPosition(position)) {
            return null;
        }

        // In playlist mode the URL is column 1, otherwise column 2, the column getItem uses as
        // display name.
        return mode==0?cursor.getString(1):cursor.getString(2);
    }
    
    public synchronized String getPathById(long id)
    {
    	String result = null;
    	
    	if (dbHelper != null)
    		result = dbHelper.getPlaylistTitle(id);
    	
    	return result; 
    }
    
    public synchronized long getItemSize(int position)
    {
    	if (cursor == null || cursor.isClosed() || position >= cursor.getCount()) {
            return 0;
        }
        
        if (!cursor.moveToPosition(position)) {
            return 0;
        }

        // Column 8 is read directly, so the query behind the current view has to return at least
        // nine columns.
        return cursor.getLong(8);
    }
    
    public synchronized boolean updateRow(long id, ContentValues values)
    {    	
    	// Only the store is changed; the list shows the update after a new query through
    	// findPosition or restoreItems.
    	return dbHelper.updateFile(id, values);
    }
    
    public PlaylistStore getDatabase() { return dbHelper; }
    
	@Override
	public boolean goUp() {

		// From any file view this switches back to the playlist list and reports success; in
		// playlist mode it reports false.
		return (mode>0?findPosition("0"):-1) == 0;
	}
	
    @Override
    public void bindView(int kind, int idx, View view)
    {
        source.updateSize(context, kind, idx, view);
    }

	@Override
	public synchronized void filter(String constraint) {
		
		if (mode < 0)
			return;
		
                // Only the cursor is swapped; unlike findPosition, no notifyDataSetChanged is sent
                // here.
                closeCursor();

                cursor = queryFiltered(mode, constraint);
	}

	@Override
	public synchronized void restoreItems() {

		if (mode < 0)
			return;
		
                closeCursor();

                cursor = queryByMode(mode);
	}

	@Override	
	public boolean isItemEnabled(int position) {
	    
	    // In playlist mode the first four rows cannot be selected.
	    if (mode == 0 && position < 4)
		return false;
	    
	    return true;
	}
	
	@Override
	public synchronized void onDataChanged() {
		refetch = true;
	}
}
