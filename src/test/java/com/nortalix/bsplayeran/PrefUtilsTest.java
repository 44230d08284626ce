package com.nortalix.bsplayeran;

import android.content.Context;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class PrefUtilsTest {

	@Test
	public void pathsAndExtensionsSplit() {
		assertEquals("mkv", PrefUtils.getExtension("/a.b/Film.MKV"));
		assertEquals("", PrefUtils.getExtension("/a.b/README"));
		assertEquals("Film.MKV", PrefUtils.getFileName("/a.b/Film.MKV"));
		assertEquals("b", PrefUtils.getLastPathSegment("/a/b/"));
		assertEquals("http://h/dir", PrefUtils.getParentPath("http://h/dir/list.m3u"));
		assertEquals("/a.b/list.url", PrefUtils.replaceExtension("/a.b/list.pls", ".url"));
		assertEquals("/a.b/list.url", PrefUtils.replaceExtension("/a.b/list", ".url"));
		assertEquals("host", PrefUtils.getHostOnly("smb://dom;u:p%40w@host:445/share/"));
		assertEquals("host:445", PrefUtils.getHostPart("smb://u:p@host:445/share/"));
		assertTrue(MediaScanner.isPlaylistFile("/x/List.M3U8"));
	}

	@Test
	public void onlyRemoteSchemesAreNetworkUrls() {
		assertTrue(PrefUtils.isNetworkUrl("http://h/a.mp4"));
		assertTrue(PrefUtils.isNetworkUrl("smb://h/share/a.mkv"));
		assertFalse(PrefUtils.isNetworkUrl("file:///sdcard/a.mp4"));
		assertFalse(PrefUtils.isNetworkUrl("content://media/external/video/1"));
		assertFalse(PrefUtils.isNetworkUrl("/sdcard/a.mp4"));
	}

	@Test
	public void smbCredentialsAreStoredEncrypted() throws Exception {
		String plain = "smb://dom;user:pa%20ss@host/share/a.mkv";
		String stored = PrefUtils.encryptSmbUrl(plain);
		assertTrue(stored.startsWith("smb://"));
		assertFalse(stored.contains("user"));
		assertTrue(stored.endsWith("@host/share/a.mkv"));
		assertEquals(plain, PrefUtils.decryptSmbUrl(stored));
		assertEquals("smb://host/share/", PrefUtils.decryptSmbUrl("smb://host/share/"));
		assertEquals("smb://host/", new PrefUtils.SmbUrl("smb://:@host/").rebuild());

		// a saved server, written as AddHostTarget writes smbhosts.dat
		Context ctx = BSPApplication.getAppContext();
		ObjectOutputStream oos = new ObjectOutputStream(ctx.openFileOutput("smbhosts.dat", Context.MODE_PRIVATE));
		oos.writeObject(new ArrayList<String>(Arrays.asList("NAS*" + PrefUtils.encryptSmbUrl("smb://user:pw@nas/"))));
		oos.close();
		StringBuilder url = new StringBuilder("smb://NAS/movies/a.mkv");
		assertTrue(PrefUtils.resolveSmbCredentials(ctx, url));
		assertEquals("smb://user:pw@NAS/movies/a.mkv", PrefUtils.decryptSmbUrl(url.toString()));
		url = new StringBuilder("smb://other/a.mkv");
		assertFalse(PrefUtils.resolveSmbCredentials(ctx, url));
		assertEquals("smb://other/a.mkv", url.toString());
	}

	private static List<String> titles(Cursor c) {
		List<String> names = new ArrayList<String>();
		while (c.moveToNext())
			names.add(c.getString(2));
		c.close();
		return names;
	}

	@Test
	public void sortOrderGivesTheListAndQueueOrder() {
		PlaylistStore store = new PlaylistStore(BSPApplication.getAppContext()).open();
		store.setPlayMode(0);
		store.addToQueue(store.addFile("/m/b.mkv", "b.mkv", 0, 0, 300, 1), 1);
		store.addToQueue(store.addFile("/m/A.avi", "A.avi", 0, 0, 100, 3), 2);
		store.addToQueue(store.addFile("/m/c.mp3", "c.mp3", 0, 0, 200, 2), 3);
		int[] modes = {0, 10, 1, 11, 2, 12};
		String[][] expected = {{"A.avi", "b.mkv", "c.mp3"}, {"c.mp3", "b.mkv", "A.avi"}, {"A.avi", "c.mp3", "b.mkv"},
				{"b.mkv", "c.mp3", "A.avi"}, {"b.mkv", "c.mp3", "A.avi"}, {"A.avi", "c.mp3", "b.mkv"}};
		for (int i = 0; i < modes.length; i++) {
			PrefUtils.sortOrder = modes[i];
			assertEquals(Arrays.asList(expected[i]), titles(store.getAllFiles(PrefUtils.getDbOrderBy())));
			assertEquals(Arrays.asList(expected[i]), titles(store.getSortedQueueCursor(PrefUtils.getSortSql())));
		}
		PrefUtils.sortOrder = 0;
		store.release();
	}
}
