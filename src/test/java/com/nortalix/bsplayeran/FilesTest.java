package com.nortalix.bsplayeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static File dir(File parent, String name) {
		File d = new File(parent, name);
		d.mkdirs();
		return d;
	}

	private static File file(File parent, String name, byte[] data) throws Exception {
		File f = new File(parent, name);
		Files.write(f.toPath(), data);
		return f;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private BSPMain_new main;

	private FileBrowserFragment2 openFiles(File start) {
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("pstartdir2", start.getPath()).commit();
		main = Robolectric.buildActivity(BSPMain_new.class).setup().get();
		((ViewPager) main.findViewById(R.id.mpager)).setCurrentItem(1);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FileBrowserFragment2)
				return (FileBrowserFragment2) f;
		return null;
	}

	private static String header(FileBrowserFragment2 fb) {
		return ((TextView) fb.getView().findViewById(R.id.bHeader)).getText().toString();
	}

	private static String rows(FileBrowserFragment2 fb) {
		ListView lv = fb.getListView();
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lv.getAdapter().getCount(); i++)
			sb.append(((FileEntry) lv.getAdapter().getItem(i)).getDisplayName()).append(',');
		return sb.toString();
	}

	private static void tap(FileBrowserFragment2 fb, int pos) {
		ListView lv = fb.getListView();
		lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, pos);
		idle();
	}

	private static void context(FileBrowserFragment2 fb, int pos, int id) {
		ListView lv = fb.getListView();
		lv.showContextMenuForChild(lv.getChildAt(pos - lv.getFirstVisiblePosition()));
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView menu = d.getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu item " + id);
	}

	@Test
	public void probe() throws Exception {
		File root = dir(ctx().getExternalFilesDir(null), "media");
		File a = dir(root, "Alpha");
		file(a, "clip.wav", new byte[100]);
		file(root, "song.wav", new byte[10]);
		file(root, "notes.txt", new byte[10]);
		FileBrowserFragment2 fb = openFiles(root);
		System.out.println("header=" + header(fb) + " rows=" + rows(fb));
		tap(fb, 0);
		System.out.println("header=" + header(fb) + " rows=" + rows(fb));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		System.out.println("header=" + header(fb) + " rows=" + rows(fb));
		context(fb, 1, R.id.m_fileprop);
		System.out.println("dialog=" + ShadowDialog.getLatestDialog());
	}
}
