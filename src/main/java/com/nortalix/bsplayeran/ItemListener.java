package com.nortalix.bsplayeran;

/**
 * Callback for list rows: selection changes and per-item rating lookup.
 */
public interface ItemListener {
	public boolean setRowSelected(int position, boolean selected);
	public int getRating(int i);
}
