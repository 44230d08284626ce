package com.nortalix.bsplayeran;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Background playback service. The running instance is kept so that screens which change the
 * codec can stop it.
 */
public class BSPbgcore extends Service {
	private static BSPbgcore instance = null;

	public static BSPbgcore getInstance() {
		return instance;
	}

	public static boolean isServiceRunning() {
		return instance != null;
	}

	public void requestStop() {
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
	}

	@Override
	public void onDestroy() {
		instance = null;
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
