/*
 * Base list adapter for playlist screens that keeps the shown entries in items and leaves loading,
 * binding and navigation to subclasses. Filtering copies the current entries into a new list,
 * drops those whose display name lacks the query text, and keeps the full list in savedItems until
 * restoreItems puts it back. Each new filter restores first, so filters do not stack. Selection
 * mode records picked positions in a bit set created on first use, alongside a running count, and
 * turning the mode off discards both.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.view.View;
import android.widget.BaseAdapter;

import java.util.BitSet;
import java.util.Collections;

public abstract class PlaylistAdapter extends BaseAdapter {
	protected Selectable<FileEntry> items = new SelectableList<FileEntry>();
	protected Selectable<FileEntry> savedItems = null;
	protected boolean enabled = true;
	protected ThumbnailAdapter source = null;
	/**
	 * Positions picked in selection mode; null until the first setSelected call, and null again
	 * after selection mode is turned off.
	 */
	protected java.util.BitSet selection = null;
	protected int selectedCount = 0;
	protected boolean selectionMode = false;
	protected int position = 0;
	
	public PlaylistAdapter(Context context){}
	
	public void onDataChanged() {}
	
	public abstract void reload();
	public abstract void bindView(int position, int index, View view);
	public abstract String getItemSubtitle(int position);
	public abstract String getItemPath(int position);
	public abstract String getItemUrl(int position);
	public abstract void release();
	public abstract boolean goUp();
	public abstract int findPosition(String fileName);
	
	public boolean isItemEnabled(int position) {
		return true;
	}
	
	public int getPosition() {
		return position;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public Object getItem(int position) {
		// Positions at or past the end give null rather than an exception.
		return items.size() > position ? items.get(position) : null;
	}
	
	public int getItemValue(int position) {
		return items.size() > position ? items.get(position).getRank() : 0;
	}
	
	public abstract String getHeader();
	
	public String getItemTitle(int position) {
		return items.size() > position ? items.get(position).getPath() : "";
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public void addItem(FileEntry fe) {
		items.add(fe);
	}
	
	public void clear() {
		items.clear();
	}
	
	public void setSelectionMode(boolean what) {
		selectionMode = what;
		if(selectionMode == false && selection != null) {
			selection.clear();
			selection = null;
			selectedCount = 0;
		}
	}
	
	public boolean isSelectionMode() {
		return selectionMode;
	}
	
	public int getSelectedCount() {
		return selectedCount;
	}
	
	public void setSelected(int pos, boolean what) {
		if(selection == null)
			selection = new BitSet(64);
		selection.set(pos, what);
		if(what == true)
			selectedCount++;
		else
			selectedCount--;
	}
	
	public boolean isSelected(int pos) {
		return selection == null ? false : selection.get(pos);
	}
	
	public void filter(String query) {
		restoreItems();
		Selectable<FileEntry> select = new SelectableList<FileEntry>();
		select.addAll(items);
		ListFilter list = new ListFilter();
		list.addFilter(new TextFilter(query));
		list.filter(select);
		savedItems = items;
		items = select;
	}
	
	class TextFilter implements Filter {
		private String query = null;
	
		public TextFilter(String s) {
			// A null query becomes empty, which every non-null display name contains, so it keeps
			// all named entries.
			query = s != null ? s.toLowerCase() : ""; 
		}
		
		@Override
		public boolean matches(Object obj) {
			String stringToSearch = ((FileEntry)obj).getDisplayName();
			return stringToSearch != null && stringToSearch.toLowerCase().indexOf(query) > -1; 
		}
	}
	
	public void restoreItems() {
		if(savedItems != null){
			items = null;
			items = savedItems;
			savedItems = null;
		}
	}
	
	public void sort() {
		if(items != null) {
			// The sort mode is set through a static call on FileEntry, so it is taken from the
			// preference just before each sort.
			FileEntry.setSortMode(PrefUtils.sortOrder);
			Collections.sort(items);
		}
	}
	
	public ThumbnailAdapter getSource() {
		return source;
	}
	
	public void copyFrom(PlaylistAdapter playlist) {
		// Refills this adapter's own list rather than sharing the other adapter's, then carries
		// over its multi-select and dirty flags.
		items.clear();
		items.addAll(playlist.items);
		items.setMultiSelect(playlist.items.getMultiSelect());
		items.setDirty(playlist.items.isDirty());
	}
}
