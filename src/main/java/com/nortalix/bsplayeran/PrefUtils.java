package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.io.ObjectInputStream;
import java.security.MessageDigest;
import java.util.List;

/**
 * App-wide preferences, path helpers and list state.
 */
public final class PrefUtils {

	/**
	 * Set by the repeat dialog; picks "Resume" rather than "Play from the start" in the item menus.
	 */
	public static boolean loopEnabled = false;
	/**
	 * Set when the play queue has been rebuilt and can be played.
	 */
	public static boolean ready = false;
	/**
	 * The list order as FileEntry.setSortMode takes it: 0 name, 1 size, 2 date, each reversed by
	 * adding 10. getDbOrderBy and getSortSql give the same order for database lists.
	 */
	public static int sortOrder = 0;
	/**
	 * Key of the credentials in stored smb:// URLs: the install id, read on first use.
	 */
	public static String cryptKey = null;
	/**
	 * Left empty on purpose: the check that uses it fails and its failure is ignored.
	 */
	public static String versionTag = "";
	/**
	 * Playlist whose scan marks the queue ready; -1 for none.
	 */
	public static long pendingId = -1;

	private static String cacheDir = null;
	private static long currentId = -1;
	private static int queueCount = 0;

	public static boolean getBooleanPref(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}

	public static void putBooleanPref(Context context, String key, boolean value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static String getStringPref(Context context, String key, String defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defValue);
	}

	public static void putStringPref(Context context, String key, String value) {
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * A value that is null or not a number gives defValue.
	 */
	public static int parseIntOrDefault(String value, int defValue) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return defValue;
		}
	}

	/**
	 * The part after the last '/', e.g. "b.mkv" for "/a/b.mkv".
	 */
	public static String getFileName(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	/**
	 * Like getFileName, but a trailing '/' is ignored, so "/a/b/" gives "b".
	 */
	public static String getLastPathSegment(String path) {
		if (path.endsWith("/"))
			path = path.substring(0, path.length() - 1);
		return getFileName(path);
	}

	/**
	 * Everything before the last '/', "" when there is none.
	 */
	public static String getParentPath(String path) {
		int slash = path.lastIndexOf('/');
		return slash < 0 ? "" : path.substring(0, slash);
	}

	/**
	 * The lower-case extension of the file name without the dot, "" when it has none (or the path
	 * is null).
	 */
	public static String getExtension(String path) {
		if (path == null)
			return "";
		String name = getFileName(path);
		int dot = name.lastIndexOf('.');
		return dot < 0 ? "" : name.substring(dot + 1).toLowerCase();
	}

	/**
	 * Replaces the file name's extension with ext (given with its dot), or appends ext when there
	 * is none.
	 */
	public static String replaceExtension(String path, String ext) {
		int dot = path.lastIndexOf('.');
		if (dot < path.lastIndexOf('/'))
			dot = -1;
		return (dot < 0 ? path : path.substring(0, dot)) + ext;
	}

	/**
	 * The host of a URL with its port but without credentials: "host:445" for
	 * "smb://user:pass@host:445/share/".
	 */
	public static String getHostPart(String url) {
		int start = url.indexOf("://") + 3;
		if (start < 3)
			start = 0;
		int end = url.indexOf('/', start);
		if (end < 0)
			end = url.length();
		return url.substring(Math.max(start, url.lastIndexOf('@', end) + 1), end);
	}

	/**
	 * The host name of a URL alone, without credentials and port.
	 */
	public static String getHostOnly(String url) {
		String host = getHostPart(url);
		int colon = host.indexOf(':');
		return colon < 0 ? host : host.substring(0, colon);
	}

	/**
	 * True for URLs of any scheme but file and content, which are read locally.
	 */
	public static boolean isNetworkUrl(String url) {
		int colon = url.indexOf("://");
		if (colon <= 0)
			return false;
		String scheme = url.substring(0, colon).toLowerCase();
		return !scheme.equals("file") && !scheme.equals("content");
	}

	public static boolean isReadableFile(String path) {
		if (path == null)
			return false;
		File file = new File(path);
		return file.isFile() && file.canRead();
	}

	public static String getExternalRoot() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}

	/**
	 * The default folder for screenshots: the app's own pictures folder on external storage.
	 */
	public static String getScreenshotPath(Context context) {
		File dir = context.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
		return dir != null ? dir.getAbsolutePath() : getExternalRoot();
	}

	/**
	 * Sets the thumbnail cache folder if it is not set; resetCacheDir makes the next call set it
	 * again.
	 */
	public static void initCacheDir(Context context) {
		if (cacheDir == null)
			cacheDir = context.getCacheDir().getAbsolutePath();
	}

	public static void resetCacheDir() {
		cacheDir = null;
	}

	/**
	 * The thumbnail cache folder, without a trailing '/'.
	 */
	public static String getCacheDir() {
		initCacheDir(BSPApplication.getAppContext());
		return cacheDir;
	}

	/**
	 * Upper-case hex MD5 of the string, null if it cannot be computed.
	 */
	public static String md5Hex(String text) {
		return digestHex("MD5", text);
	}

	public static String sha1Hex(String text) {
		return digestHex("SHA-1", text);
	}

	private static String digestHex(String algorithm, String text) {
		try {
			return CryptoUtil.bytesToHex(MessageDigest.getInstance(algorithm).digest(text.getBytes("UTF-8")));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Milliseconds as h:mm:ss.
	 */
	public static String formatHms(long ms) {
		long s = ms / 1000;
		return String.format("%d:%02d:%02d", s / 3600, s / 60 % 60, s % 60);
	}

	/**
	 * ORDER BY of the database lists for sortOrder; size is files.fsize and date files.fdate.
	 */
	public static String getDbOrderBy() {
		switch (sortOrder) {
			case 0: return "name COLLATE NOCASE";
			case 10: return "name COLLATE NOCASE DESC";
			case 1: return "fsize";
			case 11: return "fsize DESC";
			case 2: return "fdate";
			default: return "fdate DESC";
		}
	}

	/**
	 * ORDER BY of the play queue, the same order the lists show.
	 */
	public static String getSortSql() {
		return getDbOrderBy();
	}

	/**
	 * Keeps the queue row the cursor stands on (column 0 is the file id) and the queue size.
	 */
	public static void refreshCursor(Cursor c) {
		currentId = c.getLong(0);
		queueCount = c.getCount();
	}

	public static void clearCurrentId() {
		currentId = -1;
	}

	/**
	 * The kept queue size no longer holds, e.g. after resume positions were reset.
	 */
	public static void refreshCount() {
		queueCount = 0;
	}

	/**
	 * Lets the user choose whether the item menus offer "Resume" (loopEnabled) or "Play from the
	 * start".
	 */
	public static void showRepeatDialog(Context context, DialogInterface.OnDismissListener listener) {
		CharSequence[] items = {context.getString(R.string.menu_play_begin), context.getString(R.string.menu_play_last)};
		AlertDialog dialog = new AlertDialog.Builder(context).setTitle(R.string.menu_repmode)
				.setSingleChoiceItems(items, loopEnabled ? 1 : 0, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dlg, int which) {
						loopEnabled = which == 1;
						dlg.dismiss();
					}
				}).create();
		dialog.setOnDismissListener(listener);
		dialog.show();
	}

	/**
	 * The address of this device on the Wi-Fi network.
	 */
	public static String getLocalIpAddress(Context context) {
		WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		int ip = wm.getConnectionInfo().getIpAddress();
		return (ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >> 24 & 0xff);
	}

	public static boolean isPackageInstalled(String packageName, PackageManager pm) {
		try {
			pm.getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	public static boolean isHoneycombOrNewer() {
		return Build.VERSION.SDK_INT >= 11;
	}

	public static String getVersionString() {
		Context context = BSPApplication.getAppContext();
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/**
	 * Image of the banner on the about screen.
	 */
	public static int getAdBannerId(Context context) {
		return R.drawable.ic_bsplogo;
	}

	/**
	 * Engine flag passed to initEng; this edition does not set it.
	 */
	public static boolean isAlwaysEnabled(Context context) {
		return false;
	}

	/**
	 * Engine option 0x8002; this edition sets no bits.
	 */
	public static int getRegionMask(Context context) {
		return 0;
	}

	private static String getCryptKey() {
		if (cryptKey == null)
			cryptKey = InstallId.getInstallId(BSPApplication.getAppContext());
		return cryptKey;
	}

	private static boolean isSmbUrl(String url) {
		return url != null && url.regionMatches(true, 0, "smb://", 0, 6);
	}

	/**
	 * Encrypts the "user:password" part of an smb:// URL; host and path stay readable, so the
	 * result still starts with smb://. Other URLs, and smb URLs without credentials, are returned
	 * as they are.
	 */
	public static String encryptSmbUrl(String url) {
		if (!isSmbUrl(url))
			return url;
		SmbUrl smb = new SmbUrl(url);
		if (smb.credentials == null)
			return url;
		try {
			return "smb://" + CryptoUtil.encrypt(getCryptKey(), smb.credentials) + "@" + smb.location;
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * Reverses encryptSmbUrl; a URL whose credentials are not encrypted is returned as it is.
	 */
	public static String decryptSmbUrl(String url) {
		if (!isSmbUrl(url))
			return url;
		SmbUrl smb = new SmbUrl(url);
		if (smb.credentials == null)
			return url;
		try {
			return "smb://" + CryptoUtil.decrypt(getCryptKey(), smb.credentials) + "@" + smb.location;
		} catch (Exception e) {
			return url;
		}
	}

	/**
	 * Gives an smb:// URL without credentials those of its host from the saved servers
	 * (smbhosts.dat, entries "name*encrypted url"). The builder then holds the URL in encrypted
	 * form and true is returned; otherwise it is left as it is.
	 */
	@SuppressWarnings("unchecked")
	public static boolean resolveSmbCredentials(Context context, StringBuilder url) {
		SmbUrl target = new SmbUrl(url.toString());
		if (target.credentials != null)
			return false;
		String host = getHostOnly(url.toString());
		try {
			ObjectInputStream ois = new ObjectInputStream(context.openFileInput("smbhosts.dat"));
			List<String> hosts = (List<String>) ois.readObject();
			ois.close();
			for (String entry : hosts) {
				String stored = decryptSmbUrl(entry.substring(entry.lastIndexOf('*') + 1));
				SmbUrl smb = new SmbUrl(stored);
				if (smb.credentials != null && getHostOnly(stored).equalsIgnoreCase(host)) {
					target.credentials = smb.credentials;
					url.replace(0, url.length(), encryptSmbUrl(target.rebuild()));
					return true;
				}
			}
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * An smb:// URL split into its credentials ("user:password" as in the URL, null when there is
	 * no '@' part) and the rest (host and path).
	 */
	public static class SmbUrl {
		String credentials;
		final String location;

		public SmbUrl(String url) {
			String s = url.substring(6);
			int end = s.indexOf('/');
			int at = s.lastIndexOf('@', end < 0 ? s.length() : end);
			credentials = at < 0 ? null : s.substring(0, at);
			location = s.substring(at + 1);
		}

		/**
		 * The URL again; empty credentials (":") are left out.
		 */
		public String rebuild() {
			boolean noCredentials = credentials == null || credentials.length() == 0 || credentials.equals(":");
			return "smb://" + (noCredentials ? "" : credentials + "@") + location;
		}
	}
}
