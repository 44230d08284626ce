/*
 * Robolectric tests that work the main screen's Library page as a user would, through row taps,
 * option and context menus, dialogs and the back key, and then check the PlaylistStore, toasts and
 * started intents. Each test seeds the store before start(), because the screen reads the database
 * while it is being set up. Static state that outlives a test is reset in freshDatabase: the
 * store's shared helper, BSPMain_new.pageState, the play mode and PrefUtils.loopEnabled.
 * Background jobs such as scans, clearing and thumbnails are awaited with waitFor, which keeps
 * idling the main looper so their handler messages are handled. The later tests call the store,
 * parsers and scanner directly.
 */
package com.nortalix.bsplayeran;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.nortalix.bspandroidl.free.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The Library page of the main screen (BSPMain_new with PlaylistFragment) and the store, playlist
 * parsing and scanning it rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryTest {
	/**
	 * A new folder for each test, removed afterwards; the media and playlist files that scans and
	 * parsers read are written here.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Kept so closeScreen can take the activity through pause, stop and destroy; it stays null in
	 * tests that never call start.
	 */
	private ActivityController<BSPMain_new> controller;
	private BSPMain_new main;
	/**
	 * Opened in freshDatabase and released in closeScreen; tests use it to seed rows before start
	 * and to check results afterwards.
	 */
	private PlaylistStore store;

	/** Each test gets a fresh database, however many stores the previous one left open. */
	@Before
	public void freshDatabase() throws Exception {
		// Runs before the store below is opened, so that open does not start from a helper a
		// previous test left behind.
		dropDatabaseHelper();
		// pageState is static on BSPMain_new, so without this a list or page remembered by an
		// earlier test would carry into this one.
		BSPMain_new.pageState.clear();
		store = new PlaylistStore(ctx()).open();
		// The play mode and PrefUtils.loopEnabled are shared settings that tests change (the
		// repeat option sets loopEnabled), so each test starts them from 0 and false.
		store.setPlayMode(0);
		PrefUtils.loopEnabled = false;
		// Granted so the screen can read the files the tests write under the temporary folder.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
	}

	/** The screen is closed once the thumbnail maker is done with the database. */
	@After
	public void closeScreen() throws Exception {
		// Waits at most 500 × 10 ms = 5 s and then carries on anyway, so a thumbnail job that
		// hangs cannot stall the suite.
		for (int i = 0; i < 500 && BSPThumbMaker.isRunning(); i++)
			Thread.sleep(10);
		// Null when the test never started the screen, as in the parser and scanner tests.
		if (controller != null)
			controller.pause().stop().destroy();
		store.release();
	}

	/** Forgets PlaylistStore's process-wide helper, which a previous test may have left open. */
	private static void dropDatabaseHelper() throws Exception {
		// Looked up by its binary name with '$' because the nested class can't be named from here;
		// null is passed as the receiver because both fields are static.
		Class<?> helper = Class.forName("com.nortalix.bsplayeran.PlaylistStore$DatabaseHelper");
		for (String name : new String[]{"instance", "refCount"}) {
			Field f = helper.getDeclaredField(name);
			f.setAccessible(true);
			// refCount is an int, so Field.set unboxes the 0; instance is set to null.
			f.set(null, name.equals("refCount") ? 0 : null);
		}
	}

	// ---- helpers ----

	private static Context ctx() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Runs everything queued on the main looper, so posted UI work and handler messages land
	 * before the next assertion.
	 */
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits for a background thread's messages to arrive and be handled. */
	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// The condition is checked before any sleep, then polled up to 400 × 10 ms = 4 s; the
		// closing assertTrue fails the test if it never came true.
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private BSPMain_new start(Intent intent) {
		// setup() runs the whole launch sequence through resume and makes the activity visible; a
		// null intent gives the default launch.
		controller = Robolectric.buildActivity(BSPMain_new.class, intent).setup();
		main = controller.get();
		idle();
		return main;
	}

	/**
	 * Returns the first attached fragment of the class, or null if none is attached.
	 */
	private <T extends Fragment> T page(Class<T> cls) {
		for (Fragment f : main.getSupportFragmentManager().getFragments())
			if (cls.isInstance(f))
				return cls.cast(f);
		return null;
	}

	private PlaylistFragment library() {
		return page(PlaylistFragment.class);
	}

	/** The list the Library page shows. */
	private DbListAdapter shown() {
		// The Library page's adapter is a DbListAdapter; its header is the id of the list shown,
		// "0" for the overview and "5" once playlist Rock is open.
		return (DbListAdapter) library().getListAdapter();
	}

	/** The Library page's options item, from the menu the screen builds. */
	private void option(int id) {
		FilesTest.option(main, id);
	}

	/** The Library page's context item on a row, from the menu a long press builds. */
	private void context(int id, int position) {
		// FilesTest.context takes the position before the id, the reverse of this helper's order.
		FilesTest.context(FilesTest.view(library()), position, id);
	}

	/** Types into the EditText of the latest dialog and presses OK. */
	private static void answer(String text) {
		// The name dialogs used here, both new playlist and rename, keep their EditText under
		// bsp_deldlg_id.
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.bsp_deldlg_id)).setText(text);
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	/** Picks a row of the latest list dialog. */
	private static void choose(int row) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		shadowOf(d).clickOnItem(row);
		idle();
	}

	/** Presses and releases the back key. */
	private void back() {
		// The back key only counts as pressed when an up follows a tracked down, so both events
		// are sent.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
	}

	private Intent started() {
		// getNextStartedActivity removes the intent it returns, so repeated calls step through the
		// launches in order.
		return shadowOf(main).getNextStartedActivity();
	}

	private int count(Cursor c) {
		// Closed here so each count leaves no cursor from the store open.
		int n = c.getCount();
		c.close();
		return n;
	}

	/** Opens the Library row at position. */
	private void open(int position) {
		// Called directly with null parent and view, passing the item id the adapter gives for the
		// row, just as a tap would.
		library().onItemClick(null, null, position, shown().getItemId(position));
		idle();
	}

	private static File media(File dir, String name) throws IOException {
		// The file's text is its own name, so every file is non-empty; parent folders are created
		// for nested names such as "sub/y.ogg".
		File f = new File(dir, name);
		f.getParentFile().mkdirs();
		return write(f, name);
	}

	private static File write(File f, String text) throws IOException {
		try (FileWriter w = new FileWriter(f)) {
			w.write(text);
		}
		return f;
	}

	/** Playlist "Rock" (id 5) with a.mp3 (played twice) and b.mp3, plus c.mp3 in no playlist. */
	private long seed() {
		// The files get ids 1, 2 and 3 in this order; tests rely on that, for example file 3 is
		// c.mp3 and setPosition(2, …) targets b.mp3.
		long pl = store.addPlaylist("Rock", 0);
		long a = store.addFile("/m/a.mp3", "a.mp3", 0, 0, 100, 0);
		long b = store.addFile("/m/b.mp3", "b.mp3", 0, 0, 200, 0);
		store.addFile("/m/c.mp3", "c.mp3", 0, 0, 300, 0);
		store.addFileToPlaylist(pl, a);
		store.addFileToPlaylist(pl, b);
		store.recordPlay(a, 0, 0);
		store.recordPlay(a, 0, 0);
		return pl;
	}

	// ---- jobs, each from the Library page as the launcher starts it ----

	@Test
	public void browseListsOpenAPlaylistAndGoBack() {
		// The overview shows five rows: four built-in lists plus Rock at row 4.
		seed();
		start(null);
		assertEquals("0", shown().getHeader());
		assertEquals(5, shown().getCount());
		open(4);
		assertEquals("5", shown().getHeader());
		assertEquals(2, shown().getCount());
		back();
		assertEquals("0", shown().getHeader());
		// Per-row counts that follow from seed; row 3 lists all three files.
		int[] counts = {0, 1, 1, 3};
		for (int row = 0; row < 4; row++) {
			open(row);
			assertEquals(counts[row], shown().getCount());
			back();
		}
		// Back inside a list returns to the overview; only back on the overview finishes the
		// activity.
		assertFalse(main.isFinishing());
		back();
		assertTrue(main.isFinishing());
	}

	@Test
	public void searchFiltersTheShownList() {
		seed();
		start(null);
		// Row 3 shows all three files; firing IME_ACTION_SEARCH narrows it to what matches "b.",
		// and empty text restores all three.
		open(3);
		EditText search = (EditText) main.findViewById(R.id.msearch);
		search.setText("b.");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(1, shown().getCount());
		assertEquals("/m/b.mp3", shown().getItemPath(0));
		search.setText("");
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(3, shown().getCount());
	}

	@Test
	public void createRenameAndDeletePlaylists() {
		seed();
		start(null);
		option(R.id.fact_add_pl2);
		answer("Jazz");
		// Jazz becomes row 5 with id 6, after Rock's id 5.
		assertEquals(6, shown().getCount());
		context(R.id.fact_ren_pl, 5);
		answer("Blues");
		assertEquals("Blues", store.getPlaylistTitle(6));
		// multi-select: the built-in rows cannot be picked, both user playlists go
		context(R.id.list_mselect, 0);
		// Row 0 has id 1, a built-in list, so this tap selects nothing; rows 4 and 5 (ids 5 and 6)
		// are selected.
		library().onItemClick(null, null, 0, 1);
		library().onItemClick(null, null, 4, 5);
		library().onItemClick(null, null, 5, 6);
		context(R.id.fact_del_pl, 4);
		// Six rows minus the two deleted playlists leaves four.
		assertEquals(4, shown().getCount());
		// the playlist's files go with it, files opened on their own stay
		assertEquals(1, count(store.getAllFiles(null)));
	}

	@Test
	public void deleteEntriesAndClearLists() throws Exception {
		seed();
		// Queues file 1 (a.mp3) and file 3 (c.mp3).
		store.addToQueue(1, 1);
		store.addToQueue(3, 2);
		start(null);
		open(4);
		// On a file row inside a playlist, the delete item removes that entry, leaving b.mp3 in
		// Rock.
		context(R.id.fact_del_pl, 0);
		assertEquals(1, shown().getCount());
		back();
		open(0);
		assertEquals(1, shown().getCount());
		option(R.id.fact_del_cont_pl);
		// Clearing runs off the main thread, so the test polls until the list empties.
		waitFor(() -> shown().getCount() == 0);
		back();
		// Added and played after the screen is up, so row 1 has one row for the same clear option
		// to remove.
		long c = store.addFile("/m/c2.mp3", "c2.mp3", 0, 0, 0, 0);
		store.recordPlay(c, 0, 0);
		open(1);
		assertEquals(1, shown().getCount());
		option(R.id.fact_del_cont_pl);
		waitFor(() -> shown().getCount() == 0);
		assertEquals(ctx().getString(R.string.s_done), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void addListItemsToAPlaylist() {
		seed();
		start(null);
		open(3);
		// row 0 of the choice list makes a new playlist, later rows are the user playlists
		context(R.id.fact_add_pl, 2);
		choose(0);
		answer("Mix");
		assertTrue(store.isFileInPlaylist(6, 3));
		context(R.id.list_mselect, 0);
		// Ids 1 and 3, a.mp3 and c.mp3, are selected and sent to row 1 of the choice list, Rock.
		library().onItemClick(null, null, 0, 1);
		library().onItemClick(null, null, 2, 3);
		context(R.id.fact_add_pl, 0);
		choose(1);
		// Rock held two entries and two were added; the count of 4 shows a.mp3, already in Rock,
		// is not dropped as a duplicate.
		assertEquals(4, count(store.getPlaylistFiles(5, null)));
		assertEquals(ctx().getString(R.string.s_fileadded), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aRowMadeAnewInMultiSelectShowsItsBox() {
		seed();
		start(null);
		open(3);
		for (int mode : new int[] {1, 5}) {
			// Both display modes are tried; multi-select is entered again after each switch.
			option(R.id.fact_disp_mode);
			choose(mode);
			context(R.id.list_mselect, 0);
			// a row or cell inflated now, as one scrolled into sight is
			PlaylistAdapter rows = (PlaylistAdapter) FilesTest.view(library()).getAdapter();
			// A null convertView makes the adapter inflate a new row, so the checkbox state has to
			// come from the selection mode rather than from a reused view.
			CheckBox box = (CheckBox) rows.getView(2, null, FilesTest.view(library())).findViewById(R.id.selcbox);
			assertEquals(View.VISIBLE, box.getVisibility());
			box.performClick();
			assertTrue(rows.isSelected(2));
		}
	}

	@Test
	public void addAFolderAndAPlaylistFileToAPlaylist() throws Exception {
		File dir = tmp.newFolder("music");
		media(dir, "x.mp3");
		media(dir, "sub/y.ogg");
		media(dir, "notes.txt");
		media(dir, "z.mp3");
		write(new File(dir, "list.m3u"), "#EXTM3U\n#EXTINF:10,Ex\nx.mp3\nhttp://127.0.0.1/s.mp3\nz.mp3\n");
		// The file browser page opens at the folder this preference names.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("pstartdir2", dir.getPath()).commit();
		start(null);
		((ViewPager) main.findViewById(R.id.mpager)).setCurrentItem(1);
		idle();
		FileBrowserFragment2 page = page(FileBrowserFragment2.class);
		PlaylistAdapter files = (PlaylistAdapter) page.getListAdapter();
		int folder = -1, list = -1;
		// Rows are matched by subtitle, since the order of the folder's entries on the page is not
		// fixed here.
		for (int i = 0; i < files.getCount(); i++) {
			if ("sub".equals(PrefUtils.getLastPathSegment(files.getItemSubtitle(i))))
				folder = i;
			if (files.getItemSubtitle(i).endsWith("list.m3u"))
				list = i;
		}
		// a folder offers a playlist named after it (row 1)
		FilesTest.context(FilesTest.view(page), folder, R.id.m_addpl);
		choose(1);
		// Adding a folder runs in the background and ends with a toast, which is the signal waited
		// on.
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		long sub = store.getPlaylistIdByTitle("sub");
		assertEquals(1, count(store.getPlaylistFiles(sub, null)));
		// a playlist file's entries are added to it; an untitled one is named after its file
		ShadowToast.reset();
		FilesTest.context(FilesTest.view(page), list, R.id.m_addpl);
		// Row 2 targets playlist "sub", as its count going from 1 to 4 shows: the three entries
		// x.mp3, the URL and z.mp3 are added.
		choose(2);
		waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals(ctx().getString(R.string.s_scan_result, 3, "0"), ShadowToast.getTextOfLatestToast());
		assertEquals(4, count(store.getPlaylistFiles(sub, null)));
		Cursor z = store.getFile(store.getFileIdByPath(dir.getPath() + "/z.mp3"));
		assertEquals("z.mp3", z.getString(2));
		z.close();
	}

	@Test
	public void scanMediaFoldersAndCleanUp() throws Exception {
		File dir = tmp.newFolder("media");
		media(dir, "Live/one.mp4");
		File gone = media(dir, "Live/two.mkv");
		media(dir, ".hidden/three.mp4");
		// Scanning reads the media folder from this preference.
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("p_smediafld", dir.getPath()).commit();
		// A URL entry that cleaning must keep even though there is no local file behind it.
		long url = store.addFile("http://127.0.0.1/radio", "radio", 0, 0, 0, 0);
		start(null);
		option(R.id.fact_scan_media);
		waitFor(() -> ctx().getString(R.string.s_stop_scan).equals(ShadowToast.getTextOfLatestToast()));
		// Four built-in rows plus "Live"; the ".hidden" folder gives no playlist.
		assertEquals(5, shown().getCount());
		assertEquals(2, count(store.getPlaylistFiles(store.getPlaylistIdByTitle("Live"), null)));
		gone.delete();
		// All files shows one.mp4, two.mkv and the radio URL; after two.mkv is deleted on disk,
		// cleaning leaves two rows and reports one removal.
		open(3);
		option(R.id.fact_clean_pl);
		waitFor(() -> shown().getCount() == 2);
		assertEquals(String.format(ctx().getString(R.string.s_db_del), 1), ShadowToast.getTextOfLatestToast());
		assertTrue(store.getFileIdByPath("http://127.0.0.1/radio") == url);
	}

	@Test
	public void sortRepeatThumbnailSizeAndDisplayMode() {
		seed();
		start(null);
		open(3);
		option(R.id.fact_sort_mode);
		choose(1);
		// Sort row 1 puts c.mp3 first among the three seeded files.
		assertEquals("/m/c.mp3", shown().getItemPath(0));
		option(R.id.fact_rep_mode);
		choose(1);
		assertTrue(PrefUtils.loopEnabled);
		option(R.id.fact_thumb_size);
		SeekBar bar = (SeekBar) ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BSPSizeDialog")).getDialog().findViewById(R.id.sbar);
		// The listener is called directly with progress 10 and fromUser true, as dragging the bar
		// would.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 10, true);
		idle();
		// With progress 10 the thumbnail width becomes twice the icon width plus 10, and the first
		// visible row's icon takes that width.
		assertEquals(ThumbnailHelper.iconWidth * 2 + 10, ThumbnailHelper.thumbWidth);
		assertEquals(ThumbnailHelper.thumbWidth, FilesTest.view(library()).getChildAt(0).findViewById(R.id.icon).getLayoutParams().width);
		option(R.id.fact_disp_mode);
		choose(0);
		// Display mode row 0 shows no pages but keeps all three rows.
		assertEquals(0, library().getPages());
		assertEquals(3, shown().getCount());
	}

	@Test
	public void generateThumbnailsAndMetadata() throws Exception {
		File song = new File(tmp.getRoot(), "song.wav");
		// 44 header bytes plus 16 × 300 = 4,800 bytes of silence.
		Files.write(song.toPath(), wav(300));
		long id = store.addFile(song.getPath(), "song.wav", 0, 0, song.length(), 0);
		// the first start sets the engine up
		start(null);
		waitFor(() -> BSPCfd.ensureLoaded(ctx()));
		open(3);
		option(R.id.fact_menu_gen_thumb);
		// Bit 1 of the file's flags is set once the job has handled it.
		waitFor(() -> (store.getFlags(id) & 1) == 1);
		Cursor c = store.getAllFiles(null);
		c.moveToFirst();
		// Column 4 holds 300, the length in milliseconds that wav(300) encodes.
		assertEquals(300, c.getLong(4));
		c.close();
		// stored as audio (2), as CastManager reads the type
		assertEquals(2, store.getTrackInfo(id).mediaType);
	}

	/** A mono 8 kHz 16-bit PCM WAVE file of the given length. */
	private static byte[] wav(int ms) {
		// 8,000 samples per second at 2 bytes each is 16,000 bytes per second, 16 bytes per
		// millisecond; the allocated buffer is zero-filled, so the samples are silence.
		ByteBuffer b = ByteBuffer.allocate(44 + 16 * ms).order(ByteOrder.LITTLE_ENDIAN);
		// The RIFF size counts everything after its own 8-byte header: 36 header bytes plus the
		// data.
		b.put("RIFF".getBytes()).putInt(36 + 16 * ms).put("WAVEfmt ".getBytes()).putInt(16);
		// Format 1 (PCM), 1 channel, 8,000 Hz, 16,000 bytes per second, block align 2, 16 bits per
		// sample.
		b.putShort((short) 1).putShort((short) 1).putInt(8000).putInt(16000).putShort((short) 2).putShort((short) 16);
		b.put("data".getBytes()).putInt(16 * ms);
		return b.array();
	}

	@Test
	public void playFromAList() {
		seed();
		// File 2 is b.mp3; its stored position of 5,000 ms is what plain play resumes from.
		store.setPosition(2, 5000);
		start(null);
		open(4);
		context(R.id.m_play, 1);
		Intent play = started();
		assertEquals(pbcore.class.getName(), play.getComponent().getClassName());
		assertEquals("/m/b.mp3", play.getStringExtra("com.nortalix.bsplayeran.fName"));
		assertEquals(5000, play.getLongExtra("com.nortalix.bsplayeran.cmPos", -1));
		// Playing from Rock queues both of its files.
		assertEquals(2, count(store.getQueueCursor()));
		context(R.id.m_playb, 1);
		// The play-from-start item gives position 0 instead of the stored 5,000.
		assertEquals(0, started().getLongExtra("com.nortalix.bsplayeran.cmPos", -1));
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("psoftmodev1", "1").commit();
		context(R.id.m_playmode, 0);
		play = started();
		assertEquals("/m/a.mp3", play.getStringExtra("com.nortalix.bsplayeran.fName"));
		// The fpmod extra carries the value of the psoftmodev1 preference set just before.
		assertEquals(1, play.getIntExtra("com.nortalix.bsplayeran.fpmod", -1));
	}

	@Test
	public void theHistoryListsPlayInTheOrderTheyShow() throws Exception {
		long[] ids = new long[3];
		for (int i = 0; i < 3; i++)
			ids[i] = store.addFile(PlayerTest.file("abc".charAt(i) + ".wav", PlayerTest.wav(100)).getPath(), "abc".substring(i, i + 1), 0, 0, 0, 0);
		// played: c three times, a twice, b once
		for (int i : new int[] {2, 0, 2, 1, 0, 2})
			store.recordPlay(ids[i], 0, 0);
		start(null);
		open(1);
		context(R.id.m_play, 0);
		pbcore p = PlayerTest.player(started());
		StringBuilder played = new StringBuilder();
		// Titles are polled until the player finishes; each single-letter title is recorded once,
		// in the order it first appears.
		waitFor(() -> {
			if (played.indexOf(p.getTitle().toString()) < 0)
				played.append(p.getTitle());
			return p.isFinishing();
		});
		assertEquals("cab", played.toString());
	}

	@Test
	public void propertiesOpenUrlAddUrlAndOpenFromStorage() {
		seed();
		start(null);
		open(4);
		context(R.id.m_fileprop, 0);
		Dialog props = ShadowDialog.getLatestDialog();
		assertTrue(((TextView) props.findViewById(R.id.fpropname)).getText().toString().endsWith("a.mp3"));
		option(R.id.fact_addurl_pl);
		// The URL is added to the open playlist Rock, which grows from two rows to three.
		urlDialog("http://127.0.0.1/live.m3u8");
		assertEquals(3, shown().getCount());
		back();
		option(R.id.fact_open_url);
		urlDialog("http://127.0.0.1/movie.mp4");
		assertEquals("http://127.0.0.1/movie.mp4", started().getStringExtra("com.nortalix.bsplayeran.fName"));
		option(R.id.fact_open_file);
		Intent pick = started();
		assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.getAction());
		// Feeds a picked document back to the screen as the picker would, so the screen hands its
		// URI to the player.
		shadowOf(main).receiveResult(pick, android.app.Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/document/song.mp3")));
		idle();
		assertEquals("content://docs/document/song.mp3", started().getStringExtra("com.nortalix.bsplayeran.fName"));
	}

	private void urlDialog(String url) {
		DialogFragment d = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("BSPOpenUrlDialog");
		AlertDialog a = (AlertDialog) d.getDialog();
		((EditText) shadowOf(a).getView()).setText(url);
		a.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	@Test
	public void aPlaylistFileHandedOverIsQueuedAndPlayed() throws Exception {
		File dir = tmp.newFolder("pl");
		File m3u = write(new File(dir, "party.m3u"), "#EXTM3U\n#EXTINF:61,First\nhttp://127.0.0.1/1.mp3\n#EXTINF:62,Second\nhttp://127.0.0.1/2.mp3\n");
		// The playlist arrives by path in the fileName extra, together with bspoptwpl set to true.
		Intent view = new Intent(Intent.ACTION_VIEW).putExtra("fileName", m3u.getPath()).putExtra("bspoptwpl", true);
		start(view);
		// peekNextStartedActivity leaves the intent in place, so started() can still take it
		// below.
		waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent play = started();
		assertEquals("http://127.0.0.1/1.mp3", play.getStringExtra("com.nortalix.bsplayeran.fName"));
		// The title comes from the first #EXTINF line.
		assertEquals("First", play.getStringExtra("com.nortalix.bsplayeran.mTitle"));
		assertEquals(2, count(store.getQueueCursor()));
	}

	// ---- rules the jobs rest on ----

	@Test
	public void storeQueriesPerListMode() {
		seed();
		// b.mp3 gets one play and c.mp3 is queued, so lists 1, 2, 4 and 5 hold 1, 2, 3 and 2 rows.
		store.recordPlay(2, 0, 0);
		store.addToQueue(3, 1);
		PrefUtils.sortOrder = 0;
		String order = PrefUtils.getDbOrderBy();
		// the queue (1) plays as it is; the others replace it
		assertEquals(1, count(store.loadPlaylistQueue(1, order)));
		Cursor c = store.loadPlaylistQueue(2, order);
		assertEquals(2, c.getCount());
		c.moveToFirst();
		assertEquals("a.mp3", c.getString(2));
		c.close();
		assertEquals(3, count(store.loadPlaylistQueue(4, order)));
		assertEquals(2, count(store.loadPlaylistQueue(5, order)));
		// filtered: All files queues what matches; a playlist queues whole and shows what matches
		assertEquals(1, count(store.loadFilteredPlaylistQueue(4, order, "c.")));
		assertEquals(1, count(store.getQueueCursor()));
		assertEquals(1, count(store.loadFilteredPlaylistQueue(5, order, "b.")));
		assertEquals(2, count(store.getQueueCursor()));
		// the shown history lists are capped by pmaxhist
		PreferenceManager.getDefaultSharedPreferences(ctx()).edit().putString("pmaxhist", "1").commit();
		DbListAdapter shown = new DbListAdapter(ctx(), -50000, null);
		// List 2 holds two played files, but with pmaxhist at 1 only one is shown.
		shown.findPosition("2");
		assertEquals(1, shown.getCount());
		shown.filter("zzz");
		assertEquals(0, shown.getCount());
		shown.restoreItems();
		assertEquals(1, shown.getCount());
		shown.findPosition("5");
		// Playlist 5 is not a history list, so the cap leaves both of its rows.
		assertEquals(2, shown.getCount());
		shown.reload();
	}

	@Test
	public void playlistFilesParse() throws Exception {
		File dir = tmp.newFolder("lists");
		List<FileEntry> m3u = PlaylistParser2.parse(write(new File(dir, "a.m3u"),
				"#EXTM3U\n\n# by hand\n#EXTINF:123,Title One\n#EXTVLCOPT:start-time=5\nsong.mp3\n#EXTINF:9.009,Two\nhttp://127.0.0.1/two.mp3\n#EXT-X-FOO\nplain.mp3\n").getPath());
		// Blank lines, plain comments, #EXTVLCOPT and #EXT-X-FOO give no entries; the three paths
		// do.
		assertEquals(3, m3u.size());
		// A relative entry is resolved against the playlist's own folder.
		assertEquals(dir.getPath() + "/song.mp3", m3u.get(0).getPath());
		assertEquals("Title One", m3u.get(0).getDisplayName());
		// The #EXTINF seconds are stored in milliseconds, 123 giving 123,000; the fractional 9.009
		// gives 0.
		assertEquals(123000, m3u.get(0).getLastPlayed());
		assertEquals("http://127.0.0.1/two.mp3", m3u.get(1).getPath());
		assertEquals(0, m3u.get(1).getLastPlayed());
		// An entry with no #EXTINF has an empty display name.
		assertEquals("", m3u.get(2).getDisplayName());
		// a companion .url file (a downloaded playlist) is the base of relative entries
		write(new File(dir, "b.url"), "http://127.0.0.1/dir/b.m3u\n");
		assertEquals("http://127.0.0.1/dir/x.mp3", PlaylistParser2.parse(write(new File(dir, "b.m3u"), "x.mp3\n").getPath()).get(0).getPath());
		// HLS: the playlist itself is the one entry, named by its path
		File hls = write(new File(dir, "live.m3u8"), "#EXTM3U\n#EXT-X-TARGETDURATION:10\nseg1.ts\n");
		List<FileEntry> live = PlaylistParser2.parse(hls.getPath());
		assertEquals(1, live.size());
		// The single entry carries rank 1000.
		assertEquals(1000, live.get(0).getRank());
		assertEquals(hls.getPath(), live.get(0).getDisplayName());
		// PLS with capitalised section and keys, read by ini4j; relative entries take the .url base
		write(new File(dir, "c.url"), "http://127.0.0.1/radio/c.pls\n");
		List<FileEntry> pls = PlaylistParser2.parse(write(new File(dir, "c.pls"),
				"[Playlist]\nNumberOfEntries=2\nFile1=http://127.0.0.1/a.mp3\nTitle1=Radio A\nLength1=-1\nFile2=b.mp3\nLength2=30\n").getPath());
		assertEquals(2, pls.size());
		assertEquals("Radio A", pls.get(0).getDisplayName());
		// Length -1 gives 0, while Length2=30 gives 30,000.
		assertEquals(0, pls.get(0).getLastPlayed());
		assertEquals("http://127.0.0.1/radio/b.mp3", pls.get(1).getPath());
		assertEquals(30000, pls.get(1).getLastPlayed());
	}

	@Test
	public void atomFeedEntriesTakeTheirAlternateLink() throws Exception {
		PlaylistParser parser = new PlaylistParser();
		List<PlaylistParser.FeedEntry> entries = parser.parse(new ByteArrayInputStream(("<feed><title>Casts</title>"
				+ "<entry><title>One</title><link href=\"http://127.0.0.1/1.mp3\"/></entry>"
				+ "<entry><title>Two</title><link rel=\"self\" href=\"http://127.0.0.1/feed/2\"/><link rel=\"alternate\" href=\"http://127.0.0.1/2.mp3\"/></entry>"
				+ "</feed>").getBytes()));
		assertEquals("Casts", parser.getTitle());
		assertEquals(2, entries.size());
		// a link without rel is the alternate one
		assertEquals("http://127.0.0.1/1.mp3", entries.get(0).link);
		assertEquals("Two", entries.get(1).title);
		assertEquals("http://127.0.0.1/2.mp3", entries.get(1).link);
	}

	@Test
	public void folderScanAddsMediaSkipsTheRestAndDropsWhatIsGone() throws Exception {
		// Only these extensions count as media while this scan runs.
		MediaScanner.extensions = MediaScanner.wrapCommas("mp3,ogg,m3u");
		File dir = tmp.newFolder("lib");
		media(dir, "a.mp3");
		File b = media(dir, "b.ogg");
		media(dir, "c.txt");
		media(dir, "list.m3u");
		media(dir, "quiet/d.mp3");
		media(dir, "quiet/.nomedia");
		media(dir, ".hid/e.mp3");
		media(dir, "sub/f.mp3");
		MediaScanner scanner = new MediaScanner();
		// each folder with media becomes a playlist named after it
		assertEquals(3, scanner.scanLocalPath(store, dir.getPath(), -1, false, true, true, 0, null));
		long lib = store.getPlaylistIdByTitle("lib");
		assertEquals(2, count(store.getPlaylistFiles(lib, null)));
		assertEquals(1, count(store.getPlaylistFiles(store.getPlaylistIdByTitle("sub"), null)));
		assertEquals(-1, store.getPlaylistIdByTitle("quiet"));
		// a second scan skips what is there and drops what is gone
		b.delete();
		// Nothing new is added, so 0 is returned, and the deleted b.ogg leaves lib with one file.
		assertEquals(0, scanner.scanLocalPath(store, dir.getPath(), -1, false, true, true, 0, null));
		assertEquals(1, count(store.getPlaylistFiles(lib, null)));
	}
}
