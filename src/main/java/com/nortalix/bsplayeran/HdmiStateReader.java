/*
 * Reports whether HDMI output is connected by reading an integer from a kernel switch state file,
 * trying a second location if the first is unreadable.
 */
package com.nortalix.bsplayeran;

import java.io.File;
import java.util.Scanner;

public class HdmiStateReader {

	public boolean isHdmiConnected() {
		int state = 0;
		
    	File stateFile = new File("/sys/devices/virtual/switch/hdmi/state");
    	if(!stateFile.exists() || !stateFile.canRead()) {
    		stateFile = new File("/sys/class/switch/hdmi/state");
    		if(!stateFile.exists() || !stateFile.canRead())
    			return false;
    	}
    	try {
    		Scanner scan = new Scanner(stateFile);
    		state = scan.nextInt();
    		scan.close();
    	} catch (Exception e) {
    		return false;
    	}
    	// Any positive value counts as connected.
    	return state > 0;
    }

}
