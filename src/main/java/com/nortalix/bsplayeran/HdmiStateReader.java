package com.nortalix.bsplayeran;

import java.io.File;
import java.util.Scanner;

public class HdmiStateReader {

	/**
	 * Reads the HDMI switch state from sysfs, trying two known paths; any read or parse failure
	 * counts as disconnected.
	 */
	public boolean isHdmiConnected() {
		int state = 0;
		
    	File uevent = new File("/sys/devices/virtual/switch/hdmi/state");
    	if(!uevent.exists() || !uevent.canRead()) {
    		uevent = new File("/sys/class/switch/hdmi/state");
    		if(!uevent.exists() || !uevent.canRead())
    			return false;
    	}
    	try {
    		Scanner scan = new Scanner(uevent);
    		state = scan.nextInt();
    		scan.close();
    	} catch (Exception e) {
    		return false;
    	}
    	return state > 0  ? true : false;
    }

}
