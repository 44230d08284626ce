package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.app.DialogFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;

import com.nortalix.bspandroidl.free.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/**
 * The settings screen (BSPPreferences + PreferencesFragment), opened from the main screen's
 * Preferences item, and the media folders screen (BSPMediaFolders) its entries open. Needs the
 * native stand-ins on java.library.path (a codec is a file that loads as a shared library).
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private BSPMain_new main;
	private Intent prefsIntent;
	private BSPPreferences prefsScreen;
	private PreferencesFragment fragment;
	private HttpServer server;
	private ServiceController<BSPbgcore> service;

	@Before
	public void freshDatabase() throws Exception {
		dropDatabaseHelper();
	}

	@After
	public void tearDown() throws Exception {
		if (server != null)
			server.stop(0);
		if (service != null)
			service.destroy();
		dropDatabaseHelper();
	}

	/** Forgets PlaylistStore's process-wide helper, which outlives a test, so each test has its own database. */
	private static void dropDatabaseHelper() throws Exception {
		Class<?> helper = Class.forName("com.nortalix.bsplayeran.PlaylistStore$DatabaseHelper");
		Field instance = helper.getDeclaredField("instance");
		Field refCount = helper.getDeclaredField("refCount");
		instance.setAccessible(true);
		refCount.setAccessible(true);
		instance.set(null, null);
		refCount.set(null, 0);
	}

	// ---- helpers ----

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(ctx());
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private static String toast() {
		return ShadowToast.getTextOfLatestToast() == null ? null : ShadowToast.getTextOfLatestToast().toString();
	}

	/** The main screen, its Preferences menu item, and the settings screen that item starts. */
	private PreferencesFragment openPreferences() {
		main = Robolectric.buildActivity(BSPMain_new.class).setup().get();
		FilesTest.option(main, 1);
		ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(BSPPreferences.class.getName(), started.intent.getComponent().getClassName());
		assertEquals(8000, started.requestCode);
		prefsIntent = started.intent;
		prefsScreen = Robolectric.buildActivity(BSPPreferences.class, prefsIntent).setup().get();
		fragment = (PreferencesFragment) prefsScreen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		return fragment;
	}

	/** Taps the row of the preference in the screen's list, opening the sub-screen that holds it first. */
	private void tap(String key) {
		ListView list = (ListView) fragment.getView();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Preference p = (Preference) list.getAdapter().getItem(i);
			if (key.equals(p.getKey())) {
				list.performItemClick(null, i, i);
				idle();
				return;
			}
			if (p instanceof PreferenceScreen && ((PreferenceScreen) p).findPreference(key) != null) {
				list.performItemClick(null, i, i);
				idle();
				list = (ListView) ((PreferenceScreen) p).getDialog().findViewById(android.R.id.list);
				i = -1;
			}
		}
		fail("no row " + key);
	}

	/** The activity the last tap started, built with the tap's intent. */
	private <T extends android.app.Activity> T started(Class<T> cls) {
		Intent intent = shadowOf(prefsScreen).getNextStartedActivity();
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	private static FileBrowserFragment browser(BSPMediaFolders folders) {
		return (FileBrowserFragment) folders.getSupportFragmentManager().findFragmentByTag("mf_brwsf");
	}

	/** Taps the browser's row whose path is the given one. */
	private static void tapRow(FileBrowserFragment browser, String path) {
		PlaylistAdapter adapter = (PlaylistAdapter) browser.getListAdapter();
		for (int i = 0; i < adapter.getCount(); i++)
			if (path.equals(adapter.getItemPath(i))) {
				browser.getListView().performItemClick(null, i, i);
				idle();
				return;
			}
		fail("no row " + path);
	}

	private static void click(android.app.Activity a, int id) {
		a.findViewById(id).performClick();
		idle();
	}

	private static File folder(String name) {
		File dir = new File(PrefUtils.getExternalRoot(), name);
		dir.mkdirs();
		return dir;
	}

	/**
	 * A file that loads as a shared library: the codec stand-in the build makes. The engine folder
	 * (nlibs) is there too, as on an installation whose engine was set up before.
	 */
	private static byte[] codecBytes() throws Exception {
		new File(ctx().getApplicationInfo().dataDir, "nlibs").mkdirs();
		return Files.readAllBytes(new File(System.getProperty("java.library.path"), "libffmpeg.so").toPath());
	}

	private static String customCodecPath() {
		return ctx().getApplicationInfo().dataDir + "/nlibs/libffmpeg_c" + BSPCfd.libSuffix;
	}

	private static DialogFragment codecSetDialog(android.support.v4.app.FragmentActivity a) {
		return (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("BSPGenericDialog");
	}

	// ---- preference jobs ----

	@Test
	public void charsetListOffersAutomaticThenEveryCharset() {
		openPreferences();
		tap("psubenc1");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		ListAdapter items = d.getListView().getAdapter();
		assertEquals(ctx().getString(R.string.s_auto), items.getItem(0).toString());
		assertEquals(java.nio.charset.Charset.availableCharsets().size() + 1, items.getCount());
		int utf8 = Arrays.asList(((ListPreference) fragment.findPreference("psubenc1")).getEntryValues()).indexOf("UTF-8");
		shadowOf(d).clickOnItem(utf8);
		idle();
		assertEquals("UTF-8", prefs().getString("psubenc1", null));
	}

	@Test
	public void subtitleLanguagesAreStoredAndCopiedToTheirTextField() {
		openPreferences();
		tap("psublngs");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.getListView().isItemChecked(0));
		shadowOf(d).clickOnItem(2);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("eng,ger", prefs().getString("psublngs", null));
		assertEquals("eng,ger", ((EditTextPreference) fragment.findPreference("sublng")).getText());
	}

	@Test
	public void subtitleSizeAndColourAreSaved() {
		openPreferences();
		tap("psubsizclr");
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d instanceof TextStyleDialog);
		ViewGroup content = (ViewGroup) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0);
		((SeekBar) content.getChildAt(2)).setProgress(16);
		View palette = content.getChildAt(0);
		palette.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 50, 10, 0));
		d.findViewById(R.id.bsp_subtdlg_ok).performClick();
		assertEquals(24, prefs().getInt("psubsizclrs", 0));
		assertEquals(0xFFFFFF00, prefs().getInt("psubsizclrc", 0));
		assertFalse(d.isShowing());
	}

	@Test
	public void clearThumbnailCacheDeletesTheCachedFiles() throws Exception {
		openPreferences();
		File cache = new File(PrefUtils.getCacheDir());
		new File(cache, "t1.jpg").createNewFile();
		new File(cache, "t2.jpg").createNewFile();
		int n = cache.listFiles().length;
		tap("pclcac");
		assertEquals(0, cache.listFiles().length);
		assertEquals(String.format(ctx().getString(R.string.s_cache_del), n), toast());
	}

	@Test
	public void cleanLibraryRemovesEntriesOfMissingFiles() throws Exception {
		openPreferences();
		File kept = new File(folder("Music"), "kept.mp3");
		kept.createNewFile();
		PlaylistStore store = new PlaylistStore(ctx()).open();
		store.addFile(kept.getPath(), "kept", 0, 0, 0, 0);
		store.addFile("/gone/missing.mp3", "missing", 0, 0, 0, 0);
		store.addFile("smb://127.0.0.1/media/far.mp3", "far", 0, 0, 0, 0);
		tap("pclrdb");
		String done = String.format(ctx().getString(R.string.s_db_del), 1);
		waitUntil(() -> done.equals(toast()));
		assertEquals(0, store.getFileIdByPath("/gone/missing.mp3"));
		assertTrue(store.getFileIdByPath(kept.getPath()) > 0);
		assertTrue(store.getFileIdByPath("smb://127.0.0.1/media/far.mp3") > 0);
		store.release();
	}

	@Test
	public void clearHistoryResetsPlayCountsAndLastPlayed() throws Exception {
		openPreferences();
		PlaylistStore store = new PlaylistStore(ctx()).open();
		long id = store.addFile("/m/a.mp3", "a", 5, 123456, 0, 0);
		tap("pclrhist");
		waitUntil(() -> ctx().getString(R.string.s_done).equals(toast()));
		Cursor c = store.getFile(id);
		assertEquals(0, c.getLong(3));
		assertEquals(0, c.getLong(4));
		c.close();
		store.release();
	}

	@Test
	public void resetResumePositionsClearsEveryPosition() {
		openPreferences();
		PlaylistStore store = new PlaylistStore(ctx()).open();
		long id = store.addFile("/m/a.mp4", "a", 0, 0, 0, 0);
		store.setPosition(id, 5000);
		tap("premlastres");
		Cursor c = store.getFile(id);
		assertEquals(0, c.getLong(7));
		c.close();
		store.release();
		assertEquals(ctx().getString(R.string.s_rem_last_pos_reset_msg), toast());
	}

	@Test
	public void resetSettingsKeepsOnlyTheVersionMarks() {
		prefs().edit().putString("pmaxhist", "50").putInt("rtprffirsv1", 3).commit();
		openPreferences();
		tap("pclrsettings");
		assertEquals(2, prefs().getAll().size());
		assertEquals(47, prefs().getInt("ipbspiver", 0));
		assertEquals(3, prefs().getInt("rtprffirsv1", 0));
		assertEquals(ctx().getString(R.string.s_reset_pref_done), toast());
	}

	@Test
	public void mediaScanAddsTheFilesOfTheMediaFolders() throws Exception {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
		File song = new File(folder("Scan"), "song.mp3");
		song.createNewFile();
		prefs().edit().putString("p_smediafld", song.getParent()).commit();
		openPreferences();
		tap("prfsn");
		waitUntil(() -> ctx().getString(R.string.s_stop_scan).equals(toast()));
		PlaylistStore store = new PlaylistStore(ctx()).open();
		assertTrue(store.getFileIdByPath(song.getPath()) > 0);
		store.release();
	}

	@Test
	public void aboutPrivacyAndHelpOpenTheirScreens() {
		openPreferences();
		tap("bspabt");
		started(bsp_about.class);
		tap("bspprivpol");
		started(bsp_priv_pol.class);
		tap("bspsd");
		started(bsp_doc.class);
	}

	@Test
	public void summariesShowTheChosenEntry() {
		openPreferences();
		assertEquals("100 entries", fragment.findPreference("pmaxhist").getSummary().toString());
		tap("pmaxhist");
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals("50", prefs().getString("pmaxhist", null));
		assertEquals("50 entries", fragment.findPreference("pmaxhist").getSummary().toString());
	}

	@Test
	public void subScreenTakesTheWindowBackground() {
		openPreferences();
		tap("psubenc1");
		Dialog sub = ((PreferenceScreen) fragment.findPreference("prfsubprf")).getDialog();
		ColorDrawable own = (ColorDrawable) prefsScreen.getWindow().getDecorView().getBackground();
		ColorDrawable shown = (ColorDrawable) sub.getWindow().getDecorView().getBackground();
		assertEquals(own.getColor(), shown.getColor());
	}

	@Test
	public void customCodecFromAFileIsInstalledAndReachesTheMainScreen() throws Exception {
		Files.write(new File(PrefUtils.getExternalRoot(), "libffmpeg" + BSPCfd.libSuffix).toPath(), codecBytes());
		new File(PrefUtils.getExternalRoot(), "other.so").createNewFile();
		service = Robolectric.buildService(BSPbgcore.class).create();
		openPreferences();
		assertFalse(fragment.findPreference("pselcustcodec").isEnabled());
		tap("pdefcodec");
		assertFalse(prefs().getBoolean("pdefcodec", true));
		assertTrue(fragment.findPreference("pselcustcodec").isEnabled());
		assertEquals(BSPCfd.cpuLabel + " (libffmpeg" + BSPCfd.libSuffix + ")", fragment.findPreference("pselcustcodec").getSummary().toString());
		tap("pselcustcodec");
		Intent pick = shadowOf(prefsScreen).peekNextStartedActivityForResult().intent;
		BSPMediaFolders folders = started(BSPMediaFolders.class);
		assertEquals(ctx().getString(R.string.s_select_codec), folders.getTitle().toString());
		PlaylistAdapter rows = (PlaylistAdapter) browser(folders).getListAdapter();
		for (int i = 0; i < rows.getCount(); i++)
			assertFalse(rows.getItemPath(i).endsWith("other.so"));
		tapRow(browser(folders), PrefUtils.getExternalRoot() + "/libffmpeg" + BSPCfd.libSuffix);
		assertTrue(new File(customCodecPath()).exists());
		Dialog done = codecSetDialog(folders).getDialog();
		done.onBackPressed();
		assertTrue(done.isShowing());
		((AlertDialog) done).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(folders.isFinishing());
		assertEquals(60000, shadowOf(folders).getResultCode());
		shadowOf(prefsScreen).receiveResult(pick, 60000, null);
		assertTrue(shadowOf(service.get()).isStoppedBySelf());
		assertTrue(prefsScreen.isFinishing());
		assertEquals(60000, shadowOf(prefsScreen).getResultCode());
		shadowOf(main).receiveResult(prefsIntent, 60000, null);
		assertEquals(customCodecPath(), BSPCfd.ffmpegPath);
	}

	@Test
	public void customCodecFromAUrlIsDownloadedAndInstalled() throws Exception {
		byte[] codec = codecBytes();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/codec.so", ex -> {
			ex.sendResponseHeaders(200, codec.length);
			ex.getResponseBody().write(codec);
			ex.close();
		});
		server.start();
		openPreferences();
		tap("pdefcodec");
		tap("pselcustcodecurl");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/codec.so");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		File download = new File(ctx().getCacheDir(), "libffmpeg" + BSPCfd.libSuffix);
		waitUntil(() -> codecSetDialog(prefsScreen) != null);
		assertTrue(download.exists());
		assertTrue(new File(customCodecPath()).exists());
		((AlertDialog) codecSetDialog(prefsScreen).getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertFalse(download.exists());
		assertTrue(prefsScreen.isFinishing());
		assertEquals(60000, shadowOf(prefsScreen).getResultCode());
	}

	@Test
	public void reEnablingTheDefaultCodecEndsWithTheCodecResult() {
		prefs().edit().putBoolean("pdefcodec", false).commit();
		openPreferences();
		tap("pdefcodec");
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(ctx().getString(R.string.s_def_codec_set), shadowOf(d).getMessage().toString());
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(prefsScreen.isFinishing());
		assertEquals(60000, shadowOf(prefsScreen).getResultCode());
		shadowOf(main).receiveResult(prefsIntent, 60000, null);
		assertEquals(ctx().getApplicationInfo().dataDir + "/nlibs/libffmpeg" + BSPCfd.libSuffix, BSPCfd.ffmpegPath);
	}

	// ---- media folders jobs ----

	private BSPMediaFolders openMediaFolders() {
		openPreferences();
		tap("prfmedscfolder");
		return started(BSPMediaFolders.class);
	}

	@Test
	public void mediaFoldersListTheSavedFolders() {
		prefs().edit().putString("p_smediafld", "/a*/b").commit();
		BSPMediaFolders folders = openMediaFolders();
		MediaFolderListFragment list = (MediaFolderListFragment) folders.getSupportFragmentManager().findFragmentByTag("mf_fldl");
		assertEquals(2, list.getListAdapter().getCount());
		assertEquals(View.VISIBLE, folders.findViewById(R.id.addbtn).getVisibility());
		assertFalse(folders.findViewById(R.id.rmbtn).isEnabled());
		assertEquals(View.GONE, folders.findViewById(R.id.fokbtn).getVisibility());
	}

	@Test
	public void addFolderThroughTheFolderBrowser() {
		prefs().edit().putString("p_smediafld", "/a").commit();
		File movies = folder("Movies");
		BSPMediaFolders folders = openMediaFolders();
		click(folders, R.id.addbtn);
		assertEquals(View.VISIBLE, folders.findViewById(R.id.fokbtn).getVisibility());
		tapRow(browser(folders), movies.getPath());
		click(folders, R.id.fokbtn);
		assertEquals("/a*" + movies.getPath(), prefs().getString("p_smediafld", null));
		assertNull(browser(folders));
		assertEquals(View.VISIBLE, folders.findViewById(R.id.addbtn).getVisibility());
		assertEquals(View.GONE, folders.findViewById(R.id.fokbtn).getVisibility());
	}

	@Test
	public void removeCheckedFolders() {
		prefs().edit().putString("p_smediafld", "/a*/b*/c").commit();
		BSPMediaFolders folders = openMediaFolders();
		ListView list = ((MediaFolderListFragment) folders.getSupportFragmentManager().findFragmentByTag("mf_fldl")).getListView();
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, 2, 2);
		assertTrue(folders.findViewById(R.id.rmbtn).isEnabled());
		click(folders, R.id.rmbtn);
		assertEquals("/b", prefs().getString("p_smediafld", null));
		assertEquals(1, list.getAdapter().getCount());
		assertFalse(folders.findViewById(R.id.rmbtn).isEnabled());
	}

	@Test
	public void startFolderIsPickedFromTheSavedOne() {
		File start = folder("Start");
		File sub = folder("Start/Sub");
		prefs().edit().putString("pstartdir2", start.getPath()).commit();
		openPreferences();
		tap("pstartdirbr");
		BSPMediaFolders folders = started(BSPMediaFolders.class);
		assertEquals(ctx().getString(R.string.s_choose_folder), folders.getTitle().toString());
		assertEquals(start.getPath(), ((PlaylistAdapter) browser(folders).getListAdapter()).getHeader());
		tapRow(browser(folders), sub.getPath());
		click(folders, R.id.fokbtn);
		assertEquals(sub.getPath(), prefs().getString("pstartdir2", null));
		assertEquals(sub.getPath(), toast());
		assertTrue(folders.isFinishing());
	}

	@Test
	public void folderChoiceKeepsOneBrowserWhenTheScreenIsRecreated() {
		File start = folder("Start");
		prefs().edit().putString("pstartdir2", start.getPath()).commit();
		openPreferences();
		tap("pstartdirbr");
		Intent intent = shadowOf(prefsScreen).getNextStartedActivity();
		BSPMediaFolders folders = Robolectric.buildActivity(BSPMediaFolders.class, intent).setup().recreate().get();
		assertEquals(1, ((ViewGroup) folders.findViewById(R.id.fsbcontent)).getChildCount());
		assertEquals(View.GONE, folders.findViewById(R.id.addbtn).getVisibility());
		click(folders, R.id.fokbtn);
		assertEquals(start.getPath(), prefs().getString("pstartdir2", null));
	}

	@Test
	public void screenshotFolderIsPicked() {
		File shots = new File(PrefUtils.getScreenshotPath(ctx()), "Shots");
		shots.mkdirs();
		openPreferences();
		tap("pssshdirbr");
		BSPMediaFolders folders = started(BSPMediaFolders.class);
		assertEquals(shots.getParent(), ((PlaylistAdapter) browser(folders).getListAdapter()).getHeader());
		tapRow(browser(folders), shots.getPath());
		click(folders, R.id.fokbtn);
		assertEquals(shots.getPath(), prefs().getString("pssdir1", null));
		assertTrue(folders.isFinishing());
	}

	// ---- rules ----

	@Test
	public void editionGatesRemoveAndDisableTheirEntries() {
		openPreferences();
		for (String key : new String[] {"prefsccustar", "papreamp", "paud1chdm", "ploadfrpref", "prfstpreb1"})
			assertNull(key, fragment.findPreference(key));
		assertFalse(fragment.findPreference("pdropfa").isEnabled());
	}

	@Test
	public void theDefaultPlayModeIsTheOnlyDecodingSettingAlsoFromThePlayer() {
		Intent fromPlayer = new Intent(ctx(), BSPPreferences.class).putExtra("com.nortalix.bsplayeran.prefFrom", 1);
		BSPPreferences screen = Robolectric.buildActivity(BSPPreferences.class, fromPlayer).setup().get();
		PreferencesFragment f = (PreferencesFragment) screen.getSupportFragmentManager().findFragmentById(android.R.id.content);
		assertNull(f.findPreference("psoftmode"));
		assertTrue(f.findPreference("psoftmodev1").isEnabled());
	}

	@Test
	public void aRejectedCodecFileLeavesTheDefaultCodec() throws Exception {
		codecBytes();
		Files.write(new File(PrefUtils.getExternalRoot(), "libffmpeg" + BSPCfd.libSuffix).toPath(), "not a library".getBytes());
		openPreferences();
		tap("pdefcodec");
		tap("pselcustcodec");
		BSPMediaFolders folders = started(BSPMediaFolders.class);
		tapRow(browser(folders), PrefUtils.getExternalRoot() + "/libffmpeg" + BSPCfd.libSuffix);
		assertEquals(ctx().getString(R.string.s_codec_not_set), toast());
		assertTrue(prefs().getBoolean("pdefcodec", false));
		BSPCfd.setPathsAndCodec(ctx(), ctx().getApplicationInfo().dataDir);
		assertFalse(BSPCfd.ffmpegPath.contains("libffmpeg_c"));
		assertFalse(folders.isFinishing());
	}

	@Test
	public void backFromTheCodecPickerRestoresTheDefaultCodec() {
		openPreferences();
		tap("pdefcodec");
		tap("pselcustcodec");
		BSPMediaFolders folders = started(BSPMediaFolders.class);
		folders.onBackPressed();
		assertEquals(777, shadowOf(folders).getResultCode());
		assertTrue(prefs().getBoolean("pdefcodec", false));
	}

	@Test
	public void aFailedCodecDownloadLeavesTheDefaultCodec() throws Exception {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.start();
		openPreferences();
		tap("pdefcodec");
		tap("pselcustcodecurl");
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(ask).getView()).setText("http://127.0.0.1:" + server.getAddress().getPort() + "/none.so");
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		String notSet = ctx().getString(R.string.s_codec_not_set);
		waitUntil(() -> notSet.equals(toast()));
		assertTrue(prefs().getBoolean("pdefcodec", false));
		assertNull(codecSetDialog(prefsScreen));
	}
}
