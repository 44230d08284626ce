package com.nortalix.bsplayeran;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Main screen: the Library, Files and Network pages in a pager. It carries out the actions the
 * pages send, passes the back key and activity results on to them and receives the scanner's
 * messages.
 */
public class BSPMain_new extends FragmentActivity implements FileBrowserFragment2.FragmentActionListener, OpenUrlDialog.OpenUrlDialogListener
{
	/**
	 * Rows of the sort dialog as FileEntry.compareWithMode values: name, size and date, each up
	 * and down.
	 */
	private static final int[] sortModes = {0, 10, 1, 11, 2, 12};
	private static final int openFileRequest = 9000;
	private static final int aboutItem = 20;
	private static final int helpItem = 21;

	MediaScanner mediaScanner = MediaScanner.getInstance();
	final Handler scanHandler = new ScanHandler();
	private final ArrayList<ItemListener> listeners = new ArrayList<ItemListener>();
	static final HashMap<String, Object> pageState = new HashMap<String, Object>();
	private ViewPager pager;
	private EditText search;
	private ProgressBar progress;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.bspmain);
		MediaScanner.extensions = MediaScanner.wrapCommas("asf,avi,divx,m2v,m4v,m2p,m2ts,mts,mkv,mp4,mov,flv,mpeg,mpg,ogm,ogv,rmvb,vob,wmv,wtv,3gp,ts,webm,rar,mp3,mp2,ape,flac,ogg,wav,wma,opus,m4a,m3u,m3u8,pls");
		PrefUtils.sortOrder = sortModes[prefs().getInt("psortord", 0)];
		// The engine is set up on the first start, as CmdParse does; the player and the
		// thumbnails need it.
		if (!BSPCfd.ensureLoaded(this))
			BSPCfd.init(this, new Handler(msg -> {
				((Dialog)msg.obj).dismiss();
				if (msg.arg1 == 0)
					BSPCfd.loadNortalix();
				else
					CmdParse.reportSetupFailure(this, msg.arg1, true);
				return true;
			}));
		progress = (ProgressBar)findViewById(R.id.mprogress);
		pager = (ViewPager)findViewById(R.id.mpager);
		pager.setAdapter(new Pages(getSupportFragmentManager()));
		search = (EditText)findViewById(R.id.msearch);
		// The query filters the page on screen; an empty one brings its whole list back.
		search.setOnEditorActionListener((v, actionId, event) -> {
			String query = v.getText().toString();
			visiblePage().onPathSelected(query.length() > 0 ? query : null, true);
			return true;
		});
		// A playlist file handed over by CmdParse is read into the play queue, which then plays.
		Intent intent = getIntent();
		if (savedInstanceState == null && Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getBooleanExtra("bspoptwpl", false))
			mediaScanner.addPath(this, scanHandler, intent.getStringExtra("fileName"), false, false, false, 0, false, playRequest(R.id.m_play), null);
	}

	/**
	 * The pager hints a page before the page is attached and has read its a_navmode, so the hint
	 * is given again once it is.
	 */
	@Override
	public void onAttachFragment(Fragment fragment)
	{
		super.onAttachFragment(fragment);
		fragment.setUserVisibleHint(fragment.getUserVisibleHint());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		menu.add(0, aboutItem, 0, R.string.s_about);
		menu.add(0, helpItem, 0, R.string.s_help);
		CastManager.getInstance(this).addCastMenuItem(menu, this);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() != aboutItem && item.getItemId() != helpItem)
			return super.onOptionsItemSelected(item);
		startActivity(new Intent(this, item.getItemId() == aboutItem ? bsp_about.class : bsp_doc.class));
		return true;
	}

	/**
	 * Keys go to the registered pages first; a page that is not on screen, or that has nothing to
	 * step back from, leaves the key to the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		for (ItemListener l : listeners)
			if (l.handleKey(keyCode, false))
				return true;
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		// Preferences end with 0xea60 when the codec changed; the next playback takes the new one.
		if (requestCode == 8000 && resultCode == 0xea60)
			BSPCfd.setPathsAndCodec(this, getApplicationInfo().dataDir);
		if (requestCode != openFileRequest)
			reloadPages();
		else if (resultCode == RESULT_OK && data != null && data.getData() != null)
			mediaScanner.addPath(this, scanHandler, data.getData().toString(), false, false, true, 0, false, playRequest(R.id.m_play), null);
	}

	public void addListener(ItemListener listener)
	{
		listeners.add(listener);
	}

	public void removeListener(ItemListener listener)
	{
		listeners.remove(listener);
	}

	private SharedPreferences prefs()
	{
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	private BaseListFragment visiblePage()
	{
		for (ItemListener l : listeners)
			if (((Fragment)l).getUserVisibleHint())
				return (BaseListFragment)l;
		return null;
	}

	/**
	 * Code 1 reloads the shown list of every registered page that is on screen.
	 */
	private void reloadPages()
	{
		for (ItemListener l : listeners)
			l.runCommand(1);
	}

	/**
	 * The decoding mode m_playmode forces, the one its label names; -1 leaves it to the player.
	 */
	private int forcedMode(int how)
	{
		return how != R.id.m_playmode ? -1 : Integer.parseInt(prefs().getString("psoftmodev1", "0")) > 0 ? 1 : 0;
	}

	/**
	 * Extras for a scan whose end message plays the queue.
	 */
	private Bundle playRequest(int how)
	{
		Bundle b = new Bundle();
		b.putInt(Constants.actionKey, Constants.modeSingle);
		b.putInt(Constants.forcePmKey, forcedMode(how));
		return b;
	}

	/**
	 * The ids of the checked rows in selection mode, which is then left, else only the given id.
	 */
	private static ArrayList<Long> selectedIds(PlaylistAdapter adapter, long id)
	{
		ArrayList<Long> ids = new ArrayList<Long>();
		if (!adapter.isSelectionMode())
		{
			ids.add(id);
			return ids;
		}
		for (int i = 0; i < adapter.getCount(); i++)
			if (adapter.isSelected(i))
				ids.add(adapter.getItemId(i));
		BrowseHelper.toggleAdapterState(adapter, true);
		return ids;
	}

	/**
	 * The paths of the checked rows in selection mode, else only the given path.
	 */
	private static ArrayList<String> selectedPaths(PlaylistAdapter adapter, String path)
	{
		ArrayList<String> paths = new ArrayList<String>();
		if (!adapter.isSelectionMode() || adapter.getSelectedCount() == 0)
			paths.add(path);
		else
			for (int i = 0; i < adapter.getCount(); i++)
				if (adapter.isSelected(i))
					paths.add(adapter.getItemPath(i));
		return paths;
	}

	private static void deleteTree(File f)
	{
		File[] children = f.listFiles();
		if (children != null)
			for (File c : children)
				deleteTree(c);
		f.delete();
	}

	private static void copyTree(File src, File dst) throws IOException
	{
		if (src.isDirectory())
		{
			dst.mkdirs();
			for (File c : src.listFiles())
				copyTree(c, new File(dst, c.getName()));
			return;
		}
		InputStream in = new FileInputStream(src);
		OutputStream out = new FileOutputStream(dst);
		byte[] buf = new byte[65536];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		in.close();
		out.close();
	}

	/**
	 * The rows AddPathToPlaylist and AddFilesToPlaylist expect: "new playlist", the named playlist
	 * when offered, then the cursor's playlists.
	 */
	private CharSequence[] choices(Cursor c, String named)
	{
		ArrayList<String> items = new ArrayList<String>();
		items.add(getString(R.string.menu_add_plist));
		if (named != null)
			items.add(named);
		while (c.moveToNext())
			items.add(c.getString(1));
		return items.toArray(new CharSequence[0]);
	}

	/**
	 * Starts the player on the queue row the cursor stands on, from its resume position unless
	 * fromStart.
	 */
	private void play(Cursor c, boolean fromStart, int mode)
	{
		PrefUtils.refreshCursor(c);
		PrefUtils.ready = true;
		Intent i = new Intent(this, pbcore.class);
		i.putExtra("com.nortalix.bsplayeran.fName", PrefUtils.decryptSmbUrl(c.getString(1)));
		i.putExtra("com.nortalix.bsplayeran.fID", c.getLong(0));
		i.putExtra("com.nortalix.bsplayeran.mTitle", c.getString(2));
		i.putExtra("com.nortalix.bsplayeran.cmPos", fromStart ? 0 : c.getLong(5));
		i.putExtra("com.nortalix.bsplayeran.fpmod", mode);
		startActivity(i);
	}

	/**
	 * Plays the play queue from its first row, in the mode the request forces; false when the
	 * queue is empty.
	 */
	private boolean playQueue(Bundle request)
	{
		PlaylistStore store = new PlaylistStore(this).open();
		Cursor c = store.getSortedQueueCursor(PrefUtils.getSortSql());
		boolean found = c.moveToFirst();
		if (found)
			play(c, false, request.getInt(Constants.forcePmKey, -1));
		c.close();
		store.release();
		return found;
	}

	/**
	 * listId is the shown list's id and rowId the row's id (a playlist at the top level, else a
	 * file); extras carry the page's filter.
	 */
	@Override
	public int performAction(int reqCode, PlaylistAdapter adapter, long listId, int pos, long rowId, Bundle extras)
	{
		PlaylistStore store;
		Cursor c;
		switch (reqCode)
		{
			case R.id.m_play:
			case R.id.m_playb:
			case R.id.m_playmode:
				store = new PlaylistStore(this).open();
				// Most played and Recently played are queued in their own order, which the player keeps.
				if (listId > 1)
					store.setPlayMode(listId < 4 ? 1 : 0);
				String filter = extras == null ? null : extras.getString("bspf_sfilter");
				c = filter == null ? store.loadPlaylistQueue(listId, PrefUtils.getDbOrderBy()) : store.loadFilteredPlaylistQueue(listId, PrefUtils.getDbOrderBy(), filter);
				// m_playb starts from the beginning unless the menu offered "play from last".
				if (c.moveToPosition(pos))
					play(c, reqCode == R.id.m_playb && !PrefUtils.loopEnabled, forcedMode(reqCode));
				c.close();
				store.release();
				break;

			case R.id.fact_add_pl:
				store = new PlaylistStore(this).open();
				c = store.getPlaylists(5);
				new AlertDialog.Builder(this).setTitle(R.string.addpl).setItems(choices(c, null), new AddFilesToPlaylist(this, store, selectedIds(adapter, rowId), rowId, c)).show();
				break;

			case R.id.fact_del_pl:
				store = new PlaylistStore(this).open();
				for (long id : selectedIds(adapter, rowId))
				{
					if (listId == 0)
					{
						store.deletePlaylistWithFiles(id);
						store.deletePlaylist(id);
					}
					else if (listId == 1)
						store.removeFileFromQueue(id);
					else if (listId == 2)
						store.resetPlayCount(id);
					else if (listId == 3)
						store.resetLastPlayed(id);
					else
					{
						store.deleteFile(id);
						store.removeFileFromQueue(id);
					}
				}
				store.release();
				reloadPages();
				break;

			case R.id.fact_ren_pl:
				MediaScanner.createPlaylistDialog(this, rowId, name -> {
					PlaylistStore s = new PlaylistStore(this).open();
					if (listId == 0)
						s.renamePlaylist(rowId, (String)name);
					else
						s.renameFile(rowId, (String)name);
					s.release();
					reloadPages();
				}).show();
				break;

			case R.id.fact_add_pl2:
				MediaScanner.createPlaylistDialog(this, 0, name -> {
					PlaylistStore s = new PlaylistStore(this).open();
					s.addPlaylist((String)name, 0);
					s.release();
					reloadPages();
				}).show();
				break;

			case R.id.fact_del_cont_pl:
				// The built-in lists are cleared by the cleanup thread: the queue (mode 4), play
				// counts (1) and last played (2).
				if (listId <= 4)
				{
					new LibraryCleanupThread(scanHandler, this, listId == 1 ? 4 : (int)listId - 1).start();
					break;
				}
				store = new PlaylistStore(this).open();
				store.deletePlaylistWithFiles(listId);
				store.release();
				reloadPages();
				break;

			case R.id.m_fileprop:
				new FilePropertiesDialog(this).createDialog(adapter.getItemPath(pos), (FileEntry)adapter.getItem(pos)).show();
				break;

			// fact_open_url comes with list 0, so the URL is played; fact_addurl_pl adds it to
			// the shown playlist.
			case R.id.fact_open_url:
			case R.id.fact_addurl_pl:
				OpenUrlDialog d = new OpenUrlDialog();
				Bundle args = new Bundle();
				args.putLong("g_gen_par1", listId);
				d.setArguments(args);
				d.show(getSupportFragmentManager(), "BSPOpenUrlDialog");
				break;

			case R.id.fact_open_file:
				startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), openFileRequest);
				break;

			case R.id.fact_scan_media:
				MediaScanThread.startScan(this, scanHandler, true);
				break;

			case R.id.fact_clean_pl:
				new LibraryCleanupThread(scanHandler, this, 0).start();
				break;

			case R.id.fact_sort_mode:
				SingleChoiceDialogFragment.show(this, getString(R.string.s_sort), getResources().getTextArray(R.array.sort_modes),
						prefs().getInt("psortord", 0), "psortord", (dialog, which) -> {
							PrefUtils.sortOrder = sortModes[which];
							reloadPages();
						});
				break;

			case R.id.fact_rep_mode:
				PrefUtils.showRepeatDialog(this, null);
				break;
		}
		return 0;
	}

	/**
	 * Commands on a file or folder of the Files and Network pages. subTitle, when given, is the
	 * path acted on (a tapped file, or the folder itself for play all); else it is the row's.
	 * Add to playlist and resync (a playlist filled again from the folder or playlist file) go
	 * through the choice list of AddPathToPlaylist.
	 */
	@Override
	public int performItemAction(int reqCode, PlaylistAdapter adapter, FileEntry item, int pos, String subTitle, String title)
	{
		String path = subTitle != null ? subTitle : adapter.getItemSubtitle(pos);
		switch (reqCode)
		{
			case R.id.m_play:
			case R.id.m_playb:
			case R.id.m_playmode:
				mediaScanner.addPath(this, scanHandler, path, false, reqCode == R.id.m_playb && !PrefUtils.loopEnabled, false, 0, true, playRequest(reqCode), null);
				break;

			case R.id.m_enqueue:
				mediaScanner.addPath(this, scanHandler, path, true, false, false, 0, true, new Bundle(), null);
				break;

			case R.id.m_fileprop:
				new FilePropertiesDialog(this).createDialog(adapter.getItemPath(pos), item).show();
				break;

			case R.id.m_delete:
				// Every checked row in selection mode, else the row; a folder goes with all it holds.
				for (String p : selectedPaths(adapter, path))
					deleteTree(new File(p));
				reloadPages();
				break;

			case R.id.m_addpl:
			case R.id.m_resyncpl:
				ArrayList<String> paths = adapter.isSelectionMode() && adapter.getSelectedCount() > 0 ? selectedPaths(adapter, path) : null;
				String name = PrefUtils.getLastPathSegment(path);
				PlaylistStore store = new PlaylistStore(this).open();
				boolean named = paths == null && (item.isDirectory() || MediaScanner.isPlaylistFile(path)) && store.getPlaylistIdByTitle(name) < 0;
				Cursor c = store.getPlaylists(5);
				new AlertDialog.Builder(this).setTitle(R.string.addpl).setItems(choices(c, named ? name : null),
						new AddPathToPlaylist(this, paths, path, store, reqCode == R.id.m_resyncpl, path.startsWith("smb://"),
								PrefUtils.getBooleanPref(this, "precuradd", true), item, name, c, named)).show();
				break;
		}
		return 0;
	}

	/**
	 * m_copy or m_cut from the Files page: the picked paths go into the folder on screen; a cut
	 * that cannot be renamed in place is copied and then deleted.
	 */
	@Override
	public int performObjectAction(int action, Object itemObject, Bundle extras)
	{
		File dest = new File(extras.getString("g_gen_par1"));
		try
		{
			for (String p : (ArrayList<String>)itemObject)
			{
				File src = new File(p);
				File target = new File(dest, src.getName());
				// Onto itself, or a folder into itself, is left as it is.
				if (target.equals(src) || (dest.getPath() + "/").startsWith(src.getPath() + "/"))
					continue;
				if (action == R.id.m_cut && src.renameTo(target))
					continue;
				copyTree(src, target);
				if (action == R.id.m_cut)
					deleteTree(src);
			}
		}
		catch (IOException e)
		{
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
		}
		reloadPages();
		return 0;
	}

	/**
	 * f_action fact_disp_mode picks the view mode of the page on screen, kept per page; any other
	 * opens the thumbnail size slider.
	 */
	@Override
	public int openThumbSizeDialog(Bundle extras, BoundsListener listener)
	{
		if (extras.getInt("f_action") == R.id.fact_disp_mode)
		{
			BaseListFragment page = visiblePage();
			String key = "pvmode" + pager.getCurrentItem();
			SingleChoiceDialogFragment.show(this, getString(R.string.menu_display_mode), getResources().getTextArray(R.array.view_modes),
					prefs().getInt(key, 1), key, (dialog, which) -> {
						// The page keeps what it shows; the old view is taken down in the old mode
						// before the new one is built.
						((ItemListener)page).runCommand(2);
						getSupportFragmentManager().beginTransaction().detach(page).commitNow();
						page.setPages(which);
						getSupportFragmentManager().beginTransaction().attach(page).commitNow();
					});
			return 0;
		}
		SizeDialogFragment d = new SizeDialogFragment();
		d.setArguments(extras);
		d.setListener(listener);
		d.show(getSupportFragmentManager(), "BSPSizeDialog");
		return 0;
	}

	/**
	 * Builds the fragment's view again, in its current view mode.
	 */
	@Override
	public void switchFragment(BaseListFragment fragment)
	{
		getSupportFragmentManager().beginTransaction().detach(fragment).attach(fragment).commit();
	}

	/**
	 * A page reports busy after it opened a folder or playlist, which drops its filter, so the
	 * search entry is cleared too.
	 */
	@Override
	public void setBusy(boolean busy)
	{
		if (busy)
			search.setText("");
	}

	@Override
	public void setThumbRunning(boolean state)
	{
		progress.setVisibility(state ? View.VISIBLE : View.GONE);
	}

	/**
	 * Thumbnail progress in percent.
	 */
	@Override
	public void setThumbProgress(int percent)
	{
		progress.setProgress(percent);
	}

	/**
	 * Automatic thumbnails for local lists (wan false) and over the LAN (wan true).
	 */
	@Override
	public boolean isThumbEnabled(boolean wan)
	{
		return prefs().getBoolean(wan ? "pthmblan" : "pthmbauto", true);
	}

	/**
	 * The pages' own state (the list or folder shown, the scroll position) lasts for the process,
	 * so a new start opens the start folder the user chose in the default preferences.
	 */
	@Override
	public String loadString(String key, String defValue)
	{
		return pageState.containsKey(key) ? (String)pageState.get(key) : defValue;
	}

	@Override
	public long loadLong(String key, long defValue)
	{
		return pageState.containsKey(key) ? (Long)pageState.get(key) : defValue;
	}

	@Override
	public void storeString(String key, String value)
	{
		pageState.put(key, value);
	}

	@Override
	public void storeLong(String key, long value)
	{
		pageState.put(key, value);
	}

	/**
	 * g_gen_par1 is 0 to play the URL, else the playlist it is added to.
	 */
	@Override
	public void onUrlEntered(DialogFragment df, String url)
	{
		if (url.length() == 0)
			return;
		long plId = df.getArguments().getLong("g_gen_par1");
		if (plId == 0)
		{
			mediaScanner.addPath(this, scanHandler, url, false, false, true, 0, false, playRequest(R.id.m_play), null);
			return;
		}
		PlaylistStore store = new PlaylistStore(this).open();
		long fileId = store.getFileIdByPath(url);
		store.addFileToPlaylist(plId, fileId > 0 ? fileId : store.addFile(url, url, 0, 0, 0, 0));
		store.release();
		Toast.makeText(this, R.string.s_fileadded, Toast.LENGTH_SHORT).show();
		reloadPages();
	}

	/**
	 * Library, Files and Network; each page keeps the view mode chosen for it under
	 * "pvmode"+position.
	 */
	class Pages extends FragmentPagerAdapter
	{
		Pages(FragmentManager fm)
		{
			super(fm);
		}

		@Override
		public Fragment getItem(int position)
		{
			BaseListFragment f = position == 0 ? new PlaylistFragment() : position == 1 ? new FileBrowserFragment2() : new AddHostTarget();
			int mode = prefs().getInt("pvmode" + position, 1);
			Bundle args = new Bundle();
			args.putInt("a_viewmode", mode);
			args.putInt("a_viewmodei", mode);
			args.putInt("a_navmode", 1);
			f.setArguments(args);
			return f;
		}

		@Override
		public int getCount()
		{
			return 3;
		}

		@Override
		public CharSequence getPageTitle(int position)
		{
			return getString(position == 0 ? R.string.s_page_library : position == 1 ? R.string.s_page_files : R.string.s_page_network);
		}
	}

	/**
	 * Receives the messages of MediaScanner (msgOpen), MediaScanThread (scanStatus) and
	 * LibraryCleanupThread (scanDone), reloads the shown lists and reports the result.
	 */
	class ScanHandler extends Handler
	{
		@Override
		public void handleMessage(Message msg)
		{
			if (msg.what == Constants.scanStatus)
			{
				// 3: no read permission yet, so it is asked for; the user starts the scan again.
				if (msg.arg1 == 3)
				{
					requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
					return;
				}
				Toast.makeText(BSPMain_new.this, msg.arg1 == 1 ? R.string.s_start_scan : R.string.s_stop_scan, Toast.LENGTH_SHORT).show();
				if (msg.arg1 == 2)
					reloadPages();
			}
			else if (msg.what == Constants.scanDone)
			{
				Toast.makeText(BSPMain_new.this, msg.arg1 == 3 ? String.format(getString(R.string.s_db_del), msg.arg2) : getString(R.string.s_done), Toast.LENGTH_SHORT).show();
				reloadPages();
			}
			// The end of a scan: arg2 files were added and obj holds the number removed by a
			// resync.
			else if (msg.what == Constants.msgOpen && (msg.arg1 == Constants.msgRename || msg.arg1 == Constants.msgClose))
			{
				reloadPages();
				if (msg.getData().getInt(Constants.actionKey) == Constants.modeSingle && playQueue(msg.getData()))
					return;
				Toast.makeText(BSPMain_new.this, msg.arg2 < 0 ? getString(R.string.s_fileadded) : getString(R.string.s_scan_result, msg.arg2, msg.obj == null ? "0" : msg.obj), Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Click handler for the playlist choice list: row 0 creates a playlist, later rows map to cursor
	 * rows.
	 */
	static class AddFilesToPlaylist
		implements DialogInterface.OnClickListener
	{
		final BSPMain_new activity;
		final PlaylistStore playlistStore;
		final ArrayList<Long> fileIds;
		final long fileId;
		final Cursor cursor;

		AddFilesToPlaylist(BSPMain_new activity, PlaylistStore playlistStore, ArrayList<Long> fileIds, long fileId, Cursor cursor)
		{
			this.activity = activity;
			this.playlistStore = playlistStore;
			this.fileIds = fileIds;
			this.fileId = fileId;
			this.cursor = cursor;
		}

		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// position 0 asks for a new playlist, the others are rows of the cursor
			if (which == 0)
			{
				NewPlaylist localCallback = new NewPlaylist(this);
				// The cursor is closed before the name dialog opens; the store stays open until that dialog
				// is dismissed.
				this.cursor.close();
				AlertDialog localAlertDialog = MediaScanner.createPlaylistDialog(this.activity, 0L, localCallback);
				localAlertDialog.setOnDismissListener(new ReleaseStore(this));
				localAlertDialog.show();
			}
			else
			{
				// List position 3 reads cursor row 2, since position 0 is the "new playlist" entry.
				this.cursor.moveToPosition(which - 1);
				long playlistId = this.cursor.getLong(0);
				if (this.fileIds != null)
				{
					for (Long id : this.fileIds)
					{
						this.playlistStore.addFileToPlaylist(playlistId, id);
					}
				}
				else
				{
					this.playlistStore.addFileToPlaylist(playlistId, this.fileId);
				}
				Toast.makeText(this.activity.getApplicationContext(), this.activity.getString(R.string.s_fileadded), Toast.LENGTH_SHORT).show();
				// Cursor and store are released here only on this branch; the new-playlist branch frees the
				// store on dismiss.
				this.cursor.close();
				this.playlistStore.release();
			}
		}

		/**
		 * Creates the playlist named in the dialog and adds the files to it.
		 */
		static class NewPlaylist
			implements Callback
		{
			final AddFilesToPlaylist choice;

			NewPlaylist(AddFilesToPlaylist choice)
			{
				this.choice = choice;
			}

			@Override
			public void onResult(Object name)
			{
				// The entered name arrives as the callback result; the new playlist's id receives every file.
				long playlistId = this.choice.playlistStore.addPlaylist((String)name, 0L);
				// A non-null id list wins over the single file id.
				if (this.choice.fileIds != null)
				{
					for (Long id : this.choice.fileIds)
					{
						this.choice.playlistStore.addFileToPlaylist(playlistId, id);
					}
				}
				else
				{
					this.choice.playlistStore.addFileToPlaylist(playlistId, this.choice.fileId);
				}
				Toast.makeText(this.choice.activity, this.choice.activity.getString(R.string.s_fileadded), Toast.LENGTH_SHORT).show();
			}
		}

		static class ReleaseStore
			implements DialogInterface.OnDismissListener
		{
			final AddFilesToPlaylist choice;

			ReleaseStore(AddFilesToPlaylist choice)
			{
				this.choice = choice;
			}

			@Override
			public void onDismiss(DialogInterface dialog)
			{
				// Releases the store once the name dialog closes, whether a playlist was created or not.
				this.choice.playlistStore.release();
			}
		}
	}
}
