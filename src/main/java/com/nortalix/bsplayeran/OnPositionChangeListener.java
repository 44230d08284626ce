package com.nortalix.bsplayeran;

/**
 * Lets the cover flow report that the user moved it to another position.
 */
public interface OnPositionChangeListener {
	/**
	 * Called with the new position in the flow.
	 */
	public void onPositionChange(int position);
}
