/*
 * Reports whether the device looks rooted by checking a fixed list of system and data directories
 * for a file named "su".
 */
package net.talveren.reward.compress;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class RootDetector {

	public static boolean debugMode;
    private static String logTag = "GreeReward";

    /**
     * Returns true if at least one of the ten directories contains "su". Every directory is still
     * checked, so each is logged as found or not found. Only File.exists is used, so the file is
     * never opened or run.
     */
    public static boolean isRooted() {
		List<String> foundPaths = new ArrayList<String>();
		log("Checking for " + "su");
		log("Trying second method");
		log("Checking for " + "su");
		String[] paths = { "/sbin/", "/system/bin/", "/system/xbin/", "/system/sbin/", "/system/sd/xbin/",
			"/system/bin/failsafe/", "/data/local/", "/data/local/xbin/", "/data/local/bin/", "/vendor/bin/" };
		boolean rooted = false;
		for (String path : paths) {		
		    File file = new File(path + "su");
	        if(file.exists()) {
	            log("su was found here: " + path);
	            foundPaths.add(path);
	            rooted = true; 
	        } else {
	            log("su was NOT found here: " + path);
	        }
		}
		Collections.reverse(foundPaths);
		return rooted;
	}

    public static void log(String message) {
        if (message != null)
            message.equals("");
    }
}
