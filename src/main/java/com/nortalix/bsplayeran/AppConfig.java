package com.nortalix.bsplayeran;

import android.content.Context;
import android.os.Build;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * The device's storage volumes, read once when the class is first used. The file browser lists
 * storagePaths[i] under storageLabels[i] in its "/##s##" root.
 */
public final class AppConfig {
	public static int storageCount;
	public static String[] storagePaths;
	public static String[] storageLabels;
	/**
	 * The number of volumes; above 1 the file browsers start on the storage list.
	 */
	public static int rootMode;

	static {
		Context context = BSPApplication.getAppContext();
		List<String> paths = new ArrayList<String>();
		List<String> labels = new ArrayList<String>();
		// Each volume's app folder is <root>/Android/data/<package>/files; a null entry is a
		// volume that is not mounted.
		for (File dir : ContextCompat.getExternalFilesDirs(context, null)) {
			if (dir == null)
				continue;
			String path = dir.getAbsolutePath();
			int appDir = path.indexOf("/Android/");
			if (appDir > 0)
				path = path.substring(0, appDir);
			String label = PrefUtils.getFileName(path);
			if (Build.VERSION.SDK_INT >= 24) {
				StorageVolume volume = ((StorageManager) context.getSystemService(Context.STORAGE_SERVICE)).getStorageVolume(dir);
				if (volume != null)
					label = volume.getDescription(context);
			}
			paths.add(path);
			labels.add(label);
		}
		storageCount = paths.size();
		storagePaths = paths.toArray(new String[storageCount]);
		storageLabels = labels.toArray(new String[storageCount]);
		rootMode = storageCount;
	}

	/**
	 * The path of the volume shown under label; "/" for an unknown label.
	 */
	public static String resolveStoragePath(String label) {
		for (int i = 0; i < storageCount; i++) {
			if (storageLabels[i].equals(label))
				return storagePaths[i];
		}
		return "/";
	}
}
