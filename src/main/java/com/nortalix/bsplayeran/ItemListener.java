package com.nortalix.bsplayeran;

/**
 * A page of the main screen: it gets the keys first and the host's commands (code 1 reloads the
 * shown list, 2 stores the page's state, 3 measures the list again).
 */
public interface ItemListener {
	public boolean handleKey(int keyCode, boolean force);
	public int runCommand(int code);
}
