package com.nortalix.bsplayeran;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The Network page (AddHostTarget on BSPMain_new's pager) against Samba's smbd on 127.0.0.1,
 * started by build/smbd.sh with a share "media" of files made here. Nothing but loopback is
 * reached: hosts are 127.0.0.x and the scan's subnet is the Wi-Fi address, set to 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class NetworkTest {
	static final File SHARE = new File("/tmp/bsp-smbd/share");
	static final String USER = System.getProperty("user.name");
	static final String HOST = "smb://" + USER + ":smbtest@127.0.0.1/";

	BSPMain_new main;
	AddHostTarget page;

	@BeforeClass
	public static void startSmbd() throws Exception {
		assertEquals(0, new ProcessBuilder("bash", "build/smbd.sh").inheritIO().start().waitFor());
		// jcifs resolves names only through DNS (never by broadcast) and gives up quickly.
		System.setProperty("jcifs.resolveOrder", "DNS");
		System.setProperty("jcifs.smb.client.responseTimeout", "5000");
		new ProcessBuilder("find", SHARE.getPath(), "-mindepth", "1", "-delete").start().waitFor();
		Files.write(new File(SHARE, "clip.mp4").toPath(), new byte[1536]);
		Files.write(new File(SHARE, "notes.txt").toPath(), new byte[10]);
		new File(SHARE, "Movies").mkdir();
	}

	// ---- helpers ----

	/** BSPMain_new on its Network page, with the given hosts saved as the page saves them. */
	AddHostTarget openPage(String... namesAndUrls) throws Exception {
		main = Robolectric.buildActivity(BSPMain_new.class).setup().get();
		((ViewPager)main.findViewById(R.id.mpager)).setCurrentItem(2);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof AddHostTarget)
				page = (AddHostTarget)f;
		for (int i = 0; i < namesAndUrls.length; i += 2)
			page.applyHostEdit(hostBundle(namesAndUrls[i + 1], namesAndUrls[i]));
		idle();
		return page;
	}

	static Bundle hostBundle(String uri, String name) {
		Bundle b = new Bundle();
		b.putString("smb_uri", uri);
		b.putString("smb_name", name);
		return b;
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier cond) throws Exception {
		for (int i = 0; i < 1000; i++) {
			idle();
			if (cond.getAsBoolean())
				return;
			Thread.sleep(20);
		}
		fail("timed out");
	}

	ListView list() {
		return page.getListView();
	}

	/** The shown rows' names, '|'-separated. */
	String rows() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list().getAdapter().getCount(); i++)
			sb.append(((FileEntry)list().getAdapter().getItem(i)).getDisplayName()).append('|');
		return sb.toString();
	}

	int row(String name) {
		return Arrays.asList(rows().split("\\|")).indexOf(name);
	}

	String header() {
		return ((TextView)page.getView().findViewById(R.id.bHeader)).getText().toString();
	}

	/** Taps a row and waits for the list that it opens, which shows the row expected. */
	void open(String name, String expected) throws Exception {
		list().performItemClick(null, row(name), 0);
		waitFor(() -> rows().contains(expected));
	}

	/** Long-presses a row and returns the context menu's items. */
	ListView contextMenu(String name) {
		idle();
		ListView lv = list();
		assertTrue(lv.getChildAt(row(name) - lv.getFirstVisiblePosition()).performLongClick());
		return ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
	}

	void pick(ListView menu, int id) {
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem)menu.getAdapter().getItem(i)).getItemId() == id) {
				menu.performItemClick(null, i, 0);
				idle();
				return;
			}
		fail("no menu item " + id);
	}

	AlertDialog hostDialog() {
		DialogFragment f = (DialogFragment)main.getSupportFragmentManager().findFragmentByTag("smbeddlg");
		return f == null ? null : (AlertDialog)f.getDialog();
	}

	static String field(Dialog d, int id) {
		return ((TextView)d.findViewById(id)).getText().toString();
	}

	static void type(Dialog d, int id, String text) {
		((TextView)d.findViewById(id)).setText(text);
	}

	static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v instanceof TextView)
			sb.append(((TextView)v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				sb.append(texts(((ViewGroup)v).getChildAt(i)));
		return sb.toString();
	}

	String savedHosts() throws Exception {
		return new String(Files.readAllBytes(new File(main.getFilesDir(), "smbhosts.dat").toPath()), "ISO-8859-1");
	}

	// ---- jobs ----

	@Test
	public void listsSavedHosts() throws Exception {
		openPage("Media box", HOST);
		openPage();
		assertEquals("Media box|", rows());
		assertEquals(HOST, ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(0));
	}

	@Test
	public void addsHostFromMenu() throws Exception {
		openPage();
		assertEquals(main.getString(R.string.s_click_add_host) + "|", rows());
		FilesTest.option(main, 8);
		AlertDialog d = hostDialog();
		type(d, R.id.servern, "127.0.0.1");
		type(d, R.id.serverdn, "Media box");
		type(d, R.id.usern, USER);
		type(d, R.id.passwd, "smbtest");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Media box|", rows());
		assertTrue(savedHosts().contains("Media box*smb://"));
		assertFalse(savedHosts().contains("smbtest"));
		open("Media box", "media");
	}

	@Test
	public void editsHostFromContextMenuAndOpensIt() throws Exception {
		openPage("Media box", "smb://" + USER + ":wrong@127.0.0.1/");
		pick(contextMenu("Media box"), 1);
		AlertDialog d = hostDialog();
		assertEquals("127.0.0.1", field(d, R.id.servern));
		assertEquals(USER, field(d, R.id.usern));
		assertEquals("wrong", field(d, R.id.passwd));
		type(d, R.id.passwd, "smbtest");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitFor(() -> rows().contains("media"));
		assertEquals("smb://127.0.0.1/", header());
		openPage();
		assertEquals(HOST, ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(0));
	}

	@Test
	public void deletesHostFromContextMenu() throws Exception {
		openPage("One", HOST, "Two", "smb://127.0.0.2/");
		pick(contextMenu("One"), 2);
		assertEquals("Two|", rows());
		openPage();
		assertEquals("Two|", rows());
	}

	@Test
	public void scanFindsLocalServerAndAddsIt() throws Exception {
		openPage();
		// On Wi-Fi with the address 127.0.0.1, so the scan probes 127.0.0.1-254 only.
		WifiManager wm = (WifiManager)main.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setInetAddress(InetAddress.getByName("127.0.0.1"));
		shadowOf(wm).setConnectionInfo(wifi);
		shadowOf((ConnectivityManager)main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals("127.0.0.1", SmbHostScanner.formatIp(wm.getConnectionInfo().getIpAddress()));
		FilesTest.option(main, 13);
		Dialog scanning = ShadowDialog.getLatestDialog();
		assertTrue(texts(scanning.getWindow().getDecorView()).contains(main.getString(R.string.s_smb_scanning)));
		waitFor(() -> !scanning.isShowing());
		assertEquals("smb://127.0.0.1", ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(0));
		assertEquals(1, list().getAdapter().getCount());
		openPage();
		assertEquals(1, list().getAdapter().getCount());
		assertEquals("smb://127.0.0.1", ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(0));
	}

	@Test
	public void browsesShareAndGoesBack() throws Exception {
		openPage("Media box", HOST);
		open("Media box", "media");
		open("media", "clip.mp4");
		assertEquals("Movies|clip.mp4|", rows()); // notes.txt is no media file
		assertEquals("smb://127.0.0.1/media/", header());
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		waitFor(() -> header().equals("smb://127.0.0.1/"));
		assertTrue(rows().contains("media|"));
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
		assertEquals("Media box|", rows());
	}

	@Test
	public void playsFileOfShare() throws Exception {
		openPage("Media box", HOST);
		open("Media box", "media");
		open("media", "clip.mp4");
		list().performItemClick(null, row("clip.mp4"), 0);
		Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(pbcore.class.getName(), started[0].getComponent().getClassName());
		assertEquals(HOST + "media/clip.mp4", started[0].getStringExtra("com.nortalix.bsplayeran.fName"));
	}

	@Test
	public void addsFileOfShareToPlaylist() throws Exception {
		openPage("Media box", HOST);
		PlaylistStore store = new PlaylistStore(main).open();
		long mine = store.addPlaylist("Mine", 0);
		store.release();
		open("Media box", "media");
		open("media", "clip.mp4");
		pick(contextMenu("clip.mp4"), R.id.m_addpl);
		ListView choices = ((AlertDialog)ShadowDialog.getLatestDialog()).getListView();
		assertEquals("Mine", choices.getAdapter().getItem(1).toString());
		choices.performItemClick(null, 1, 0);
		idle();
		assertEquals(main.getString(R.string.s_fileadded), ShadowToast.getTextOfLatestToast());
		store = new PlaylistStore(main).open();
		long id = store.getFileIdByPath(PrefUtils.encryptSmbUrl(HOST + "media/clip.mp4"));
		assertTrue(store.isFileInPlaylist(mine, id));
		store.release();
	}

	@Test
	public void showsPropertiesOfShareFile() throws Exception {
		openPage("Media box", HOST);
		open("Media box", "media");
		open("media", "clip.mp4");
		pick(contextMenu("clip.mp4"), R.id.m_fileprop);
		String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains("clip.mp4"));
		assertTrue(shown, shown.contains("smb://127.0.0.1"));
		assertTrue(shown, shown.contains("1536 bytes"));
	}

	@Test
	public void serverErrorsShowTheirMessage() throws Exception {
		openPage("Down", "smb://" + USER + ":smbtest@127.0.0.2/", "Locked", "smb://" + USER + ":wrong@127.0.0.1/");
		list().performItemClick(null, row("Down"), 0);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Failed to connect"));
		assertNull(hostDialog());
		list().performItemClick(null, row("Locked"), 0);
		waitFor(() -> hostDialog() != null);
		assertEquals("Logon failure: unknown user name or bad password.", ShadowToast.getTextOfLatestToast());
		assertEquals("Locked", field(hostDialog(), R.id.serverdn));
		assertEquals("Down|Locked|", rows());
	}

	// ---- rules ----

	/** smbhosts.dat keeps names with '*' and holds the credentials only encrypted. */
	@Test
	public void hostFileRoundTrip() throws Exception {
		openPage("A*B", HOST, "Plain", "smb://127.0.0.2/");
		assertFalse(savedHosts().contains("smbtest"));
		openPage();
		assertEquals("A*B|Plain|", rows());
		assertEquals(HOST, ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(0));
		assertEquals("smb://127.0.0.2/", ((PlaylistAdapter)page.getListAdapter()).getItemSubtitle(1));
		StringBuilder url = new StringBuilder("smb://127.0.0.1/media/clip.mp4");
		assertTrue(PrefUtils.resolveSmbCredentials(main, url));
		assertEquals(HOST + "media/clip.mp4", PrefUtils.decryptSmbUrl(url.toString()));
	}

	/** The dialog builds smb://DOMAIN;user:password@host/path/ with both parts URL-encoded. */
	@Test
	public void hostUrlBuilding() throws Exception {
		openPage();
		String[][] cases = {
				{"smb://127.0.0.1/media", "WORK/us er", "p@ss w*rd", "smb://WORK%3Bus%20er:p%40ss%20w*rd@127.0.0.1/media/"},
				{"127.0.0.1", "", "", "smb://127.0.0.1/"},
				{"bad host", USER, "x", null}};
		for (String[] c : cases) {
			FilesTest.option(main, 8);
			AlertDialog d = hostDialog();
			type(d, R.id.servern, c[0]);
			type(d, R.id.serverdn, c[0]);
			type(d, R.id.usern, c[1]);
			type(d, R.id.passwd, c[2]);
			d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			d.dismiss();
			idle();
		}
		PlaylistAdapter a = (PlaylistAdapter)page.getListAdapter();
		assertEquals(2, a.getCount());
		assertEquals(cases[0][3], a.getItemSubtitle(0));
		assertEquals(cases[1][3], a.getItemSubtitle(1));
		assertEquals(main.getString(R.string.s_invalid_host), ShadowToast.getTextOfLatestToast());
	}

	/** A found host already saved (by its address) is not added again; the end saves the list. */
	@Test
	public void scanResultHandling() throws Exception {
		openPage("Saved", "smb://127.0.0.5/");
		for (String ip : new String[]{"127.0.0.5", "127.0.0.6", "127.0.0.6"}) {
			Message m = page.handler.obtainMessage(900, 1, 0, Arrays.asList(ip, "name" + ip));
			page.handler.sendMessage(m);
		}
		page.handler.sendMessage(page.handler.obtainMessage(900, 100, 0));
		idle();
		assertEquals("Saved|name127.0.0.6|", rows());
		openPage();
		assertEquals("Saved|name127.0.0.6|", rows());
	}

	/** The SMB context menu offers no Cut or Copy, which only the Files page carries out. */
	@Test
	public void shareContextMenuHasNoCutOrCopy() throws Exception {
		openPage("Media box", HOST);
		open("Media box", "media");
		open("media", "clip.mp4");
		ListView menu = contextMenu("clip.mp4");
		for (int i = 0; i < menu.getAdapter().getCount(); i++) {
			int id = ((MenuItem)menu.getAdapter().getItem(i)).getItemId();
			assertTrue(id != R.id.m_cut && id != R.id.m_copy);
		}
	}
}
