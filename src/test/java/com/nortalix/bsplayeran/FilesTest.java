/*
 * Robolectric tests of the Files page. setUp rebuilds a fixed Media tree on the first storage
 * volume and clears the PlaylistStore helper and the main screen's saved page state, so tests do
 * not see each other's leftovers. openFiles starts BSPMain_new, moves the pager to the Files page
 * and keeps its fragment. Tests act through tap, back, context, option and choose, which mirror
 * user input, and check the header and row names. Background work such as scans, thumbnails and
 * player starts is awaited with waitFor, which pumps the main looper. view, context and option are
 * static so other test classes can drive their own screens with them.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.lucasr.twowayview.TwoWayView;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The Files page (FileBrowserFragment2 on FileListAdapter) of the main screen: one test per job,
 * driven through the page's clicks, context menu and options menu on folders made here; then the
 * listing, filter, sort and storage-list rules.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FilesTest {
	/**
	 * Kept so a test can take the screen through destroy and open it again.
	 */
	private ActivityController<BSPMain_new> controller;
	private BSPMain_new main;
	/**
	 * Set by openFiles once the pager shows the Files page.
	 */
	private FileBrowserFragment2 fb;
	/**
	 * Rebuilt before every test; song is the larger of the two WAVE files at the top level.
	 */
	private File media, alpha, song;

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	private static void delete(File f) {
		// Recursive delete: listFiles gives null for a plain or missing file, which ends the
		// recursion there.
		File[] in = f.listFiles();
		for (int i = 0; in != null && i < in.length; i++)
			delete(in[i]);
		f.delete();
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

	/** A mono 8 kHz 16-bit PCM WAVE of `samples` samples. */
	private static byte[] wav(int samples) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// A 44-byte header counting the size field appended next; ISO-8859-1 keeps each char as a
		// single byte.
		o.writeBytes("RIFF\0\0\0\0WAVEfmt \20\0\0\0\1\0\1\0\100\37\0\0\200\76\0\0\2\0\20\0data".getBytes(StandardCharsets.ISO_8859_1));
		// The data size 2 * samples, little-endian; samples >> 7 equals (2 * samples) >> 8. For
		// wav(800), 1600 = 0x640 gives 0x40 and 6, and the file is 44 + 1600 = 1644 bytes, the
		// size the properties test expects.
		o.writeBytes(new byte[] {(byte) (2 * samples), (byte) (samples >> 7), 0, 0});
		o.writeBytes(new byte[2 * samples]);
		return o.toByteArray();
	}

	/** One 32x18 YUV4MPEG2 frame: a video the engine stand-in makes a thumbnail of. */
	private static byte[] y4m() {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.writeBytes("YUV4MPEG2 W32 H18 F25:1 C420\nFRAME\n".getBytes());
		// A 4:2:0 frame is the 32x18 luma plane plus two quarter-size chroma planes: 576 + 144 +
		// 144 = 864 bytes.
		o.writeBytes(new byte[32 * 18 * 3 / 2]);
		return o.toByteArray();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void waitFor(BooleanSupplier done) throws Exception {
		// Up to 300 polls 20 ms apart, about 6 s of real time, idling the main looper after each.
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			Thread.sleep(20);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** media: Alpha/ (clip.wav), song.wav (the larger file), b.wav, notes.txt. */
	@Before
	public void setUp() throws Exception {
		dropDatabaseHelper();
		// Without this the page would reopen in the folder the previous test left it in, ignoring
		// the start-folder preference.
		BSPMain_new.pageState.clear();
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
		// AppConfig reads the volumes once per JVM, so every test works in the first one's
		delete(new File(AppConfig.storagePaths[0], "Media"));
		media = dir(new File(AppConfig.storagePaths[0]), "Media");
		alpha = dir(media, "Alpha");
		file(alpha, "clip.wav", wav(80));
		song = file(media, "song.wav", wav(800));
		file(media, "b.wav", wav(8));
		file(media, "notes.txt", new byte[3]);
		// sortOrder is static and outlives a test; mode 0 lists folders first, then files by name.
		PrefUtils.sortOrder = 0;
	}

	@After
	public void tearDown() throws Exception {
		dropDatabaseHelper();
	}

	/** PlaylistStore's process-wide helper outlives a test; each test gets a fresh database. */
	private static void dropDatabaseHelper() throws Exception {
		Class<?> helper = Class.forName("com.nortalix.bsplayeran.PlaylistStore$DatabaseHelper");
		// The nested helper is found by its binary name. Closing it, then nulling the instance and
		// zeroing the count, makes the next PlaylistStore.open() build a new one.
		Field instance = helper.getDeclaredField("instance");
		Field refCount = helper.getDeclaredField("refCount");
		instance.setAccessible(true);
		refCount.setAccessible(true);
		if (instance.get(null) != null)
			((SQLiteOpenHelper) instance.get(null)).close();
		instance.set(null, null);
		refCount.set(null, 0);
	}

	/** Starts the main screen, with start as the preferred start folder if given, and swipes to Files. */
	private void openFiles(String start) {
		if (start != null)
			PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("pstartdir2", start).commit();
		controller = Robolectric.buildActivity(BSPMain_new.class).setup();
		main = controller.get();
		((ViewPager) main.findViewById(R.id.mpager)).setCurrentItem(1);
		idle();
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (f instanceof FileBrowserFragment2)
				fb = (FileBrowserFragment2) f;
	}

	private String header() {
		return ((TextView) fb.getView().findViewById(R.id.bHeader)).getText().toString();
	}

	/**
	 * Each display name is followed by a comma, so an empty adapter gives an empty string.
	 */
	private static String names(PlaylistAdapter a) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < a.getCount(); i++)
			sb.append(((FileEntry) a.getItem(i)).getDisplayName()).append(',');
		return sb.toString();
	}

	private String rows() {
		return names((PlaylistAdapter) view().getAdapter());
	}

	/** The page's list, strip, cover flow or grid, whichever its view mode shows. */
	static AdapterView<?> view(BaseListFragment page) {
		// Tries the gallery, strip and grid in that order; only a view with an adapter attached
		// counts, and otherwise the page's list is used.
		for (int id : new int[] {R.id.gallery, R.id.listtw, R.id.gridview})
			if (page.getView().findViewById(id) != null && ((AdapterView<?>) page.getView().findViewById(id)).getAdapter() != null)
				return (AdapterView<?>) page.getView().findViewById(id);
		return page.getListView();
	}

	private AdapterView<?> view() {
		return view(fb);
	}

	private View row(int pos) {
		// An AdapterView holds only its visible rows, so the child index is taken relative to the
		// first visible position; a row off screen gives null.
		return view().getChildAt(pos - view().getFirstVisiblePosition());
	}

	private void tap(int pos) {
		// The position also serves as the row id.
		view().performItemClick(row(pos), pos, pos);
		idle();
	}

	private void back() {
		// Both the down and the up event are sent, so back is handled whichever of the two the
		// screen acts on.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	/** Long-presses the row and picks the context menu entry with the id. */
	private void context(int pos, int id) {
		context(view(), pos, id);
	}

	/** Long-presses row pos of the page's view and picks the entry with the id from the menu it builds. */
	static void context(AdapterView<?> view, int pos, int id) {
		// the rows are laid out on the next frame, with the row brought on screen
		if (pos < view.getFirstVisiblePosition() || pos > view.getLastVisiblePosition())
			view.setSelection(pos);
		// setSelection only asks for the scroll; advancing the clock 20 ms lets the layout pass
		// put the row on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		view.showContextMenuForChild(view.getChildAt(pos - view.getFirstVisiblePosition()));
		// The context menu shows as an AlertDialog whose list items are the MenuItems, so entries
		// are matched by item id, and a missing id fails the test.
		AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView menu = d.getListView();
		for (int i = 0; i < menu.getAdapter().getCount(); i++)
			if (((MenuItem) menu.getAdapter().getItem(i)).getItemId() == id) {
				shadowOf(d).clickOnItem(i);
				idle();
				return;
			}
		fail("no menu entry " + id);
	}

	private void option(int id) {
		option(main, id);
	}

	/** Picks the item with the id from the options menu the screen and its page on show build. */
	static void option(Activity screen, int id) {
		// The menu is built fresh as the framework would: create, then prepare, so items that
		// prepare hides fail the visibility check.
		RoboMenu menu = new RoboMenu(screen);
		screen.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		screen.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = find(menu, id);
		assertTrue("no option " + id, item != null && item.isVisible());
		// an item's own click listener (the cast item's) first, then the screen
		((RoboMenuItem) item).click();
		screen.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		idle();
	}

	/**
	 * Depth-first through submenus; returns the first item with the id, or null.
	 */
	private static MenuItem find(Menu menu, int id) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (item.getItemId() == id)
				return item;
			MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), id) : null;
			if (sub != null)
				return sub;
		}
		return null;
	}

	/** Picks row `which` of the list dialog on screen (the host's choice dialogs). */
	private static void choose(int which) {
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(which);
		idle();
	}

	/** Waits until BSPMain_new has set the engine up (first start in this JVM) and no thumbnailer runs. */
	private static void engineReady() throws Exception {
		// BSPCfd's private static flag is read by reflection; any failure to read it counts as not
		// ready.
		Field loaded = BSPCfd.class.getDeclaredField("nortalixLoaded");
		loaded.setAccessible(true);
		waitFor(() -> {
			try {
				return loaded.getBoolean(null) && !BSPThumbMaker.isRunning();
			} catch (Exception e) {
				return false;
			}
		});
	}

	private Intent playerStarted() throws Exception {
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		// peek waits without consuming; get then removes the intent, so the next call sees the
		// next start.
		Intent i = shadowOf(main).getNextStartedActivity();
		assertEquals(pbcore.class.getName(), i.getComponent().getClassName());
		return i;
	}

	/**
	 * Unlike the AppStartTest helper, a TextView returns only its own text and its children are
	 * not visited.
	 */
	private static String texts(View v) {
		if (v instanceof TextView)
			return ((TextView) v).getText() + "\n";
		StringBuilder sb = new StringBuilder();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	// ---- jobs ----

	/** Back until the storage list shows. */
	private void upToStorageList() {
		// At most 20 backs; the storage list must then hold only the first volume's label.
		for (int i = 0; i < 20 && !header().equals(main.getString(R.string.s_storage_dev)); i++)
			back();
		assertEquals(AppConfig.storageLabels[0] + ",", rows());
	}

	@Test
	public void browsesFoldersAndTheStorageListAndComesBackThere() throws Exception {
		openFiles(media.getPath());
		assertEquals(media.getPath(), header());
		// notes.txt does not appear here under the default settings.
		assertEquals("Alpha,b.wav,song.wav,", rows());
		tap(0);
		assertEquals(alpha.getPath(), header());
		assertEquals("clip.wav,", rows());
		back();
		assertEquals(media.getPath(), header());
		upToStorageList();
		tap(0);
		assertEquals(AppConfig.storagePaths[0], header());
		assertTrue(rows().contains("Media,"));
		upToStorageList();
		// the last folder shown, here the storage list, is where the page opens next time
		controller.pause().stop().destroy();
		openFiles(media.getPath());
		assertEquals(main.getString(R.string.s_storage_dev), header());
		// Back at the storage list leaves the app.
		back();
		assertTrue(main.isFinishing());
	}

	private String queue() {
		// Reads the queue in the current sort order; column 1 holds the path, which is cut down to
		// the file name.
		PlaylistStore store = new PlaylistStore(ctx()).open();
		Cursor c = store.getSortedQueueCursor(PrefUtils.getSortSql());
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(PrefUtils.getFileName(c.getString(1))).append(',');
		c.close();
		store.release();
		return sb.toString();
	}

	@Test
	public void opensFilesAndPlaylistsAndPlaysOrQueuesAFolder() throws Exception {
		openFiles(media.getPath());
		// Option 6 queues the folder's media including Alpha's clip.wav, as the wait shows; option
		// 5 then starts the player on the first of them, b.wav.
		option(6);
		waitFor(() -> queue().equals("b.wav,clip.wav,song.wav,"));
		option(5);
		assertEquals(media.getPath() + "/b.wav", playerStarted().getStringExtra("com.nortalix.bsplayeran.fName"));
		// Tapping a file plays it and leaves only that file in the queue.
		tap(2);
		assertEquals(song.getPath(), playerStarted().getStringExtra("com.nortalix.bsplayeran.fName"));
		assertEquals("song.wav,", queue());
		file(alpha, "list.m3u", "#EXTM3U\n#EXTINF:1,First\nclip.wav\n".getBytes());
		// Tap 0 enters Alpha, where list.m3u sorts after clip.wav; opening it plays the playlist's
		// one entry.
		tap(0);
		tap(1);
		assertEquals(alpha.getPath() + "/clip.wav", playerStarted().getStringExtra("com.nortalix.bsplayeran.fName"));
		assertEquals("clip.wav,", queue());
	}

	@Test
	public void queueingAnEmptyFolderReportsNothingAdded() throws Exception {
		openFiles(dir(media, "Empty").getPath());
		option(6);
		// The toast expected when nothing is added, formatted with a count of 0.
		String none = main.getString(R.string.s_scan_result, 0, "0");
		waitFor(() -> none.equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertEquals("", queue());
	}

	@Test
	public void addsAFileAndResyncsAFolderIntoPlaylists() throws Exception {
		PlaylistStore store = new PlaylistStore(ctx()).open();
		long mix = store.addPlaylist("Mix", 0);
		openFiles(media.getPath());
		context(2, R.id.m_addpl);
		choose(1);
		assertEquals(main.getString(R.string.s_fileadded), ShadowToast.getTextOfLatestToast());
		assertTrue(store.isFileInPlaylist(mix, store.getFileIdByPath(song.getPath())));
		context(0, R.id.m_resyncpl);
		choose(1);
		// Resyncing runs in the background, so the test waits for the Alpha playlist to exist and
		// hold clip.wav.
		waitFor(() -> store.getPlaylistIdByTitle("Alpha") > 0
				&& store.isFileInPlaylist(store.getPlaylistIdByTitle("Alpha"), store.getFileIdByPath(alpha.getPath() + "/clip.wav")));
		// once it exists, the folder's playlist is offered once, among the others
		context(0, R.id.m_resyncpl);
		ListView offered = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
		StringBuilder rows = new StringBuilder();
		for (int i = 0; i < offered.getAdapter().getCount(); i++)
			rows.append(offered.getAdapter().getItem(i)).append(',');
		assertEquals(main.getString(R.string.menu_add_plist) + ",Mix,Alpha,", rows.toString());
		store.release();
	}

	private void paste() {
		assertEquals(View.VISIBLE, main.findViewById(R.id.foperation).getVisibility());
		main.findViewById(R.id.abtn_paste).performClick();
		idle();
		assertEquals(View.GONE, main.findViewById(R.id.foperation).getVisibility());
	}

	@Test
	public void copiesCutsAndDeletesFilesAndFoldersAlsoPickedTogether() throws Exception {
		File beta = dir(media, "Beta");
		openFiles(media.getPath());
		// onto itself a file is left as it is, and a folder is not copied into itself
		context(3, R.id.m_copy);
		paste();
		assertEquals(wav(800).length, song.length());
		// Alpha copied and pasted inside itself adds nothing to it.
		context(0, R.id.m_copy);
		tap(0);
		paste();
		assertEquals("clip.wav,", rows());
		back();
		context(3, R.id.m_copy);
		tap(0);
		paste();
		assertEquals("clip.wav,song.wav,", rows());
		assertTrue(song.isFile());
		// list_mselect starts multiple selection, the taps pick clip.wav and song.wav, and cut
		// acts on both; tap 1 after back enters Beta, where the paste moves them and leaves Alpha
		// empty.
		context(0, R.id.list_mselect);
		tap(0);
		tap(1);
		context(0, R.id.m_cut);
		back();
		tap(1);
		paste();
		assertEquals("clip.wav,song.wav,", rows());
		assertEquals(0, alpha.list().length);
		back();
		context(0, R.id.list_mselect);
		tap(0);
		tap(1);
		// With Alpha and Beta selected, delete from row 2's menu removes both folders, not just
		// that row.
		context(2, R.id.m_delete);
		assertEquals("b.wav,song.wav,", rows());
		assertFalse(alpha.exists() || beta.exists());
	}

	@Test
	public void showsFilePropertiesAndSetsTheStartFolder() throws Exception {
		openFiles(media.getPath());
		context(2, R.id.m_fileprop);
		String shown = texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
		assertTrue(shown, shown.contains(": song.wav\n"));
		assertTrue(shown, shown.contains(": " + media.getPath() + "\n"));
		// 1644 bytes is 44 + 1600; 1644 / 1024 is about 1.605, shown as 1.61KiB.
		assertTrue(shown, shown.contains(": 1.61KiB (1644 bytes)\n"));
		// Context entry id 3 on Alpha stores it as pstartdir2 and shows a toast, as the next two
		// lines check.
		context(0, 3);
		assertEquals(alpha.getPath(), PreferenceManager.getDefaultSharedPreferences(ctx()).getString("pstartdir2", null));
		assertEquals(String.format(main.getString(R.string.menu_set_folder), "Alpha"), ShadowToast.getTextOfLatestToast());
		// a new start of the app (the pages' state gone) opens there
		controller.pause().stop().destroy();
		// Clearing the page state as a fresh start would means the stored start folder decides
		// where the page opens.
		BSPMain_new.pageState.clear();
		openFiles(null);
		assertEquals(alpha.getPath(), header());
	}

	@Test
	public void switchesViewModesSortsResizesAndMakesThumbnails() throws Exception {
		File video = file(media, "clip.avi", y4m());
		openFiles(media.getPath());
		engineReady();
		// Indexed by view mode: modes 0 to 2 show a ListView, 3 a TwoWayView, 4 the CoverFlow and
		// 5 a GridView.
		Class<?>[] views = {ListView.class, ListView.class, ListView.class, TwoWayView.class, CoverFlow.class, GridView.class};
		String folder = media.getPath();
		for (int mode : new int[] {5, 4, 3, 2, 0, 1}) {
			option(R.id.fact_disp_mode);
			choose(mode);
			assertEquals(views[mode], view().getClass());
			assertEquals(folder, header());
			// The cover flow names the position among 4 entries (Alpha, b.wav, clip.avi,
			// song.wav); tapping Alpha changes the folder later modes must show.
			if (mode == 4) {
				assertEquals("1/4 - Alpha", ((TextView) fb.getView().findViewById(R.id.finfo)).getText().toString());
				tap(0);
				folder = alpha.getPath();
			}
		}
		assertEquals("clip.wav,", rows());
		back();
		assertEquals("Alpha,b.wav,clip.avi,song.wav,", rows());
		// opening the folder made its video's thumbnail; the menu makes it again
		File thumb = new File(PrefUtils.getCacheDir(), PrefUtils.md5Hex(video.length() + "clip.avi") + ".tjpg");
		engineReady();
		assertTrue(thumb.isFile());
		thumb.delete();
		option(R.id.fact_menu_gen_thumb);
		engineReady();
		assertTrue(thumb.isFile());
		option(R.id.fact_sort_mode);
		choose(3);
		// Sort choice 3 keeps folders first and orders files by size from largest: song.wav 1644,
		// clip.avi 899, b.wav 60 bytes.
		assertEquals("Alpha,song.wav,clip.avi,b.wav,", rows());
		option(R.id.fact_thumb_size);
		SeekBar bar = ShadowDialog.getLatestDialog().findViewById(R.id.sbar);
		// The listener is called directly, as if the user moved the bar to 10.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
		idle();
		// The new thumbnail width is twice the icon width plus the bar's progress, and the rows
		// already shown take it at once.
		assertEquals(ThumbnailHelper.iconWidth * 2 + 10, ThumbnailHelper.thumbWidth);
		assertEquals(ThumbnailHelper.thumbWidth, ((ImageView) row(2).findViewById(R.id.icon)).getLayoutParams().width);
	}

	// ---- rules ----

	@Test
	public void listingShowsMediaAndFoldersWithSizeAndPlayStateAndFilters() throws Exception {
		// A hidden folder, listed while the hidden-files setting is left on.
		dir(media, ".cache");
		PlaylistStore store = new PlaylistStore(ctx()).open();
		// The stored position 1000 and duration 5000 reach the row's FileEntry.
		store.updatePlayback(store.addFile(song.getPath(), "song.wav", 0, 0, 0, 0), 1000, 5000);
		store.release();
		openFiles(media.getPath());
		PlaylistAdapter a = (PlaylistAdapter) fb.getListAdapter();
		assertEquals(".cache,Alpha,b.wav,song.wav,", names(a));
		FileEntry e = (FileEntry) a.getItem(3);
		assertEquals(song.length(), e.getLastPlayed());
		assertEquals(5000, e.getDuration());
		assertEquals(1000, e.getPosition());
		// Settings changed and left: the page shows what they now filter
		option(1);
		Intent settings = shadowOf(main).getNextStartedActivity();
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("pshowhidf", false).putBoolean("pshowext", false).commit();
		shadowOf(main).receiveResult(settings, 0, null);
		idle();
		assertEquals("Alpha,b.wav,notes.txt,song.wav,", names(a));
		// a filter keeps matching names; going up drops it and goes to the parent folder
		a.filter("O");
		assertEquals("notes.txt,song.wav,", names(a));
		assertTrue(a.goUp());
		assertEquals(AppConfig.storagePaths[0], a.getHeader());
	}

	@Test
	public void foldersComeFirstWithTheParentEntryOnTopInEverySortOrder() throws Exception {
		// b.wav and Alpha get the later modification time, and song.wav and (old) the earlier one.
		new File(media, "b.wav").setLastModified(2000000000000L);
		song.setLastModified(1000000000000L);
		dir(media, "(old)").setLastModified(1000000000000L);
		alpha.setLastModified(2000000000000L);
		openFiles(media.getPath());
		// A second adapter, used directly without the page's view.
		FileListAdapter a = new FileListAdapter(main, -50000, null);
		a.setShowParent(true);
		// Read from the expected orders: 0 sorts by name, 1 by size (b.wav 60 bytes before
		// song.wav 1644) and 2 by modification time. Adding 10 reverses each order within files
		// and within folders, except that folders keep name order in modes 1 and 11.
		int[] modes = {0, 10, 1, 11, 2, 12};
		String[] orders = {"..,(old),Alpha,b.wav,song.wav,", "..,Alpha,(old),song.wav,b.wav,", "..,(old),Alpha,b.wav,song.wav,",
				"..,(old),Alpha,song.wav,b.wav,", "..,(old),Alpha,song.wav,b.wav,", "..,Alpha,(old),b.wav,song.wav,"};
		for (int i = 0; i < modes.length; i++) {
			PrefUtils.sortOrder = modes[i];
			a.findPosition(media.getPath());
			assertEquals("mode " + modes[i], orders[i], names(a));
		}
	}

	@Test
	public void storageListNamesTheVolumesAndOpensThem() throws Exception {
		openFiles("/##s##");
		FileListAdapter a = (FileListAdapter) fb.getListAdapter();
		assertEquals(main.getString(R.string.s_storage_dev), a.getHeader());
		assertEquals("/##s##", a.getCurrentPath());
		// Each volume's row carries the list path plus its label as subtitle, and passing that
		// back to findPosition opens the volume.
		assertEquals("/##s##/" + AppConfig.storageLabels[0], a.getItemSubtitle(0));
		// The storage list has nothing above it, so goUp refuses.
		assertFalse(a.goUp());
		a.findPosition(a.getItemSubtitle(0));
		assertEquals(AppConfig.storagePaths[0], a.getHeader());
		// an unknown volume or a path that is no folder opens the root
		a.findPosition("/##s##/nothing");
		assertEquals("/", a.getHeader());
		a.findPosition(song.getPath());
		assertEquals("/", a.getHeader());
	}

	/** Runs the thumbnailer over the adapter's rows; gives the messages it sent (what/arg1). */
	private static String thumbnails(PlaylistAdapter items) throws Exception {
		StringBuilder sb = new StringBuilder();
		// The handler runs on the main looper, so messages the worker sends are recorded only when
		// idle() runs them.
		Handler h = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message m) {
				sb.append(m.what).append('/').append(m.arg1).append(',');
			}
		};
		// Thumbnails are made at 64x36; createInstance must succeed before the directory and items
		// are set and the worker is started.
		assertTrue(BSPThumbMaker.createInstance(h, 64, 36, ctx()));
		BSPThumbMaker.setDirectory(PrefUtils.getCacheDir());
		BSPThumbMaker.setItems(items, false);
		BSPThumbMaker.startWorker();
		// engineReady waits for the worker to stop, and the idle then delivers the messages still
		// queued.
		engineReady();
		idle();
		return sb.toString();
	}

	@Test
	public void thumbnailerMakesVideoThumbnailsOnceAndSkipsOtherFiles() throws Exception {
		File dir = dir(media, "Thumbs");
		File video = file(dir, "clip.avi", y4m());
		File readme = file(dir, "README", y4m());
		file(dir, "song.wav", wav(8));
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putBoolean("pshowext", false).commit();
		openFiles(media.getPath());
		engineReady();
		FileListAdapter a = new FileListAdapter(main, -50000, null);
		a.findPosition(dir.getPath());
		assertEquals("clip.avi,README,song.wav,", names(a));
		// The first run sends three messages, and only the video gets a thumbnail even though
		// README holds the same bytes.
		assertEquals("1000/3,1001/100,1000/2,", thumbnails(a));
		assertTrue(new File(PrefUtils.getCacheDir(), PrefUtils.md5Hex(video.length() + "clip.avi") + ".tjpg").isFile());
		assertFalse(new File(PrefUtils.getCacheDir(), PrefUtils.md5Hex(readme.length() + "README") + ".tjpg").exists());
		// the second run finds the thumbnail made and has nothing to do
		assertEquals("1000/2,", thumbnails(a));
	}
}
