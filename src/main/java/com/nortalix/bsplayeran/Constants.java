/*
 * Shared message codes and bundle key strings used by handlers, threads and intents. Every field
 * is a mutable static, so a reassignment anywhere is seen program-wide.
 */
package com.nortalix.bsplayeran;

public final class Constants {
	/**
	 * Handler what codes. In these files LibraryCleanupThread sends scanDone and MediaScanThread
	 * sends scanStatus.
	 */
	public static int msgOpen = 500;
	public static int msgClose = 501;
	public static int msgCopy = 504;
	public static int msgDelete = 502;
	public static int msgRename = 503;
	public static int msgScanDir = 600;
	public static int msgScanFile = 601;
	public static int scanDone = 602;
	public static int scanStatus = 603;
	public static int msgRefresh = 604;
	public static int msgSort = 605;
	public static int msgDownload = 606;
	public static int msgCheck = 607;
	public static int msgCancel = 608;
	public static int msgError = 609;
	public static int msgFinish = 611;
	/**
	 * Bundle and intent extra keys, each a distinct short string.
	 */
	public static String actionKey = "amdaction";
	public static String stringKey = "md_string";
	public static String origFileKey = "md_orgfile";
	public static String isHlsKey = "md_ishlspl";
	public static String isDirKey = "md_isdir";
	public static String fromsKey = "md_o_froms";
	public static String forcePmKey = "md_o_forcepm";
	public static String resyncKey = "md_o_resync";
	public static int modeSingle = 1;
	public static int modeMulti = 2;
}
