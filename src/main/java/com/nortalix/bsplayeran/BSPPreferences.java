/*
 * A settings screen that applies the app theme and shows PreferencesFragment. When a launched
 * activity returns result 0xea60, it asks any running background service instance to stop, then
 * finishes with that same result.
 */
package com.nortalix.bsplayeran;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BSPPreferences extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(AppSettings.themeId);
		super.onCreate(savedInstanceState);
		//Display the fragment as the main content.
		getSupportFragmentManager().beginTransaction().replace(android.R.id.content, new PreferencesFragment()).commit();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// The code is passed on through setResult so the activity that opened this screen also
		// sees it.
		if (resultCode == 0xea60) {
			if (BSPbgcore.isServiceRunning()) {
				BSPbgcore p = BSPbgcore.getInstance();
				if (p != null)
					p.requestStop();
			}
			setResult(0xea60);
			finish();
		}
	}
}
