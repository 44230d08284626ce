/*
 * Shows a folder browser over the device file system and turns taps, context menus and option
 * menus into commands for the host activity. The host must implement FragmentActionListener; every
 * play, delete, copy, scan or dialog request goes out through it, and the fragment only keeps the
 * adapter, the scroll history and a pending copy or cut. The start folder and scroll offset are
 * read in onActivityCreated, applied once the list has a measured size in onGlobalLayout, and
 * written back in onPause. Thumbnail generation runs in BSPThumbMaker and reports progress to
 * uiHandler, which redraws single rows.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;
import org.lucasr.twowayview.TwoWayView;

import java.util.ArrayList;
import java.util.List;

/**
 * One fragment serves several layouts, chosen by pages: below 3 a ListView, 3 a TwoWayView, 5 a
 * GridView, and anything else a gallery. It listens for layout and pre-draw passes so it can bind
 * the adapter to real view sizes, and it receives item clicks from both the platform AdapterView
 * and BAdapterView.
 */
public class FileBrowserFragment2 extends BaseListFragment implements ViewTreeObserver.OnGlobalLayoutListener,
        ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener, BAdapterView.OnItemClickCallback,
        OnPositionChangeListener, ItemListener {

    /**
     * Callbacks the host activity must provide; onAttach throws ClassCastException if the activity
     * does not implement them.
     */
    public interface FragmentActionListener {

        void setBusy(boolean busy);

        void setThumbRunning(boolean state);

        void setThumbProgress(int percent);

        String loadString(String key, String defValue);

        long loadLong(String key, long defValue);

        void storeString(String key, String value);

        void storeLong(String key, long value);

        void switchFragment(BaseListFragment fragment);

        /**
         * The generic command path; this fragment passes only the command id and an int argument,
         * with a null adapter and Bundle.
         */
        int performAction(int reqCode, PlaylistAdapter adapter, long listId, int pos, long rowId, Bundle extras);

        int performObjectAction(int action, Object itemObject, Bundle extras);

        /**
         * Item-level commands; item is null when the command targets the whole folder named by the
         * two strings.
         */
        int performItemAction(int reqCode, PlaylistAdapter adapter, FileEntry item, int pos, String subTitle, String title);

        /**
         * Opens the display-mode or thumbnail-size dialog; the Bundle's f_action chooses which,
         * and listener receives the new sizes.
         */
        int openThumbSizeDialog(Bundle extras, BoundsListener listener);

        /**
         * Queried for both values of wan by isThumbModeMismatch to decide whether automatic
         * thumbnails may start.
         */
        boolean isThumbEnabled(boolean wan);
    }

    /**
     * Created in onActivityCreated and released and nulled in onDestroyView, so methods reached
     * after the view is gone must check for null.
     */
    private PlaylistAdapter adapter = null;
    private FragmentActionListener actionListener = null;
    /**
     * Folder to open on creation; onPause overwrites it with the folder shown at that moment.
     */
    private String startDir = null;
    /**
     * Stays true when navMode is 0; otherwise it follows setUserVisibleHint, and the back key and
     * listener messages are ignored while it is false.
     */
    private boolean visibleToUser = false;
    private int navMode;
    private boolean resumed = false;
    /**
     * Stack of scroll offsets, pushed on entering a folder and popped on the back key, so
     * returning to a parent restores where the user was.
     */
    private List<Long> positionHistory = null;
    private long savedPosition = -1;
    /**
     * Last measured size of the list view; zero until the first layout, which makes onPreDraw keep
     * forcing a layout pass.
     */
    private int lastWidth = 0, lastHeight = 0;
    private boolean thumbAuto = true;
    /**
     * Scroll offset saved by onPause, applied once on the first measured layout and then reset to
     * -1 so later resizes keep the user's position.
     */
    private long pendingFsPosition = -1;
    /**
     * Paths picked by copy or cut, held until paste or cancel; pendingAction holds the command id
     * that paste forwards with them.
     */
    private ArrayList<String> selectedPaths = null;
    private int pendingAction;

    /**
     * Shows or hides the paste and cancel bar in the activity layout; it does nothing if the
     * activity has no such bar.
     */
    private void setOperationVisible(boolean visible) {
        LinearLayout surface = (LinearLayout) getActivity().findViewById(R.id.foperation);
        if (surface == null) {
            return;
        }
        surface.setVisibility(visible ? LinearLayout.VISIBLE : LinearLayout.GONE);
    }

    /**
     * Fills selectedPaths for a later paste. The list is reused and cleared first, so a new copy
     * or cut replaces the previous one.
     */
    private void collectSelection(int cmd, int pos) {
        if (selectedPaths == null) {
            selectedPaths = new ArrayList();
        } else {
            selectedPaths.clear();
        }
        // With items checked in selection mode, every checked path is taken and the long-pressed
        // row is ignored; otherwise only the row at pos is used.
        boolean get = adapter != null && adapter.isSelectionMode() && adapter.getSelectedCount() > 0;
        if (get) {
            int total = adapter.getCount();
            for (int i = 0; i < total; i++) {
                if (adapter.isSelected(i)) {
                    String path = adapter.getItemPath(i);
                    selectedPaths.add(path);
                }
            }
        } else {
            // Without a path the method returns before pendingAction is set and the bar is shown,
            // leaving an empty list that paste ignores.
            String path = adapter.getItemSubtitle(pos);
            if (path == null) {
                return;
            }
            selectedPaths.add(path);
        }
        pendingAction = cmd;
        // Leaves selection mode once the paths are captured, so the user can move to the target
        // folder with normal taps.
        if (isSelectionMode()) {
            BrowseHelper.toggleAdapterState(adapter, true);
        }
        setOperationVisible(true);
    }

    /**
     * Chooses the start folder, builds the adapter and wires the paste bar buttons; it relies on
     * actionListener from onAttach and on the view from onCreateView.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // A saved instance state wins over the value the host stored, so recreation returns to the
        // exact folder that was showing.
        if (savedInstanceState == null) {
            startDir = actionListener.loadString("pstartdir2", null);
        } else {
            startDir = savedInstanceState.getString("pstartdir2");
        }
        SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Fallback order when nothing was saved: the default preference, whose default depends on
        // AppConfig.rootMode, and then the external storage root.
        if (startDir == null || startDir.equals("")) {
            if (AppConfig.rootMode > 1) {
                startDir = defaultPrefs.getString("pstartdir2", "/##s##");
            } else {
                startDir = defaultPrefs.getString("pstartdir2", "");
            }
            if (startDir == null || startDir.equals("")) {
                startDir = PrefUtils.getExternalRoot();
            }
        }
        thumbAuto = defaultPrefs.getBoolean("pthmbauto", true);
        // Saved offset, applied later in onGlobalLayout because the list cannot scroll before it
        // has a size.
        pendingFsPosition = actionListener.loadLong("b_saveposfs", -1);
        adapter = new FileListAdapter(getActivity(), pages, getView());
        // Loads the start folder into the adapter before the header and view binding read it back.
        adapter.findPosition(startDir);
        BrowseHelper.setHeaderText(this, adapter.getHeader());
        BrowseHelper.setupAdapter(this, adapter, pages);
        ImageButton cancel = (ImageButton) getActivity().findViewById(R.id.abtn_cancel);
        cancel.setClickable(true);
        // Cancel drops the pending copy or cut and hides the bar without touching any file.
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths != null) {
                    selectedPaths.clear();
                    selectedPaths = null;
                }
                setOperationVisible(false);
            }
        });
        ImageButton paste = (ImageButton) getActivity().findViewById(R.id.abtn_paste);
        paste.setClickable(true);
        // Paste targets the folder now on screen: adapter.getHeader() is sent as g_gen_par1 with
        // the stored paths and pendingAction. The bar stays visible when there is nothing to
        // paste.
        paste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedPaths != null && selectedPaths.size() >= 1) {
                    String destPath = adapter.getHeader();
                    Bundle b = new Bundle();
                    b.putString("g_gen_par1", destPath);
                    actionListener.performObjectAction(pendingAction, selectedPaths, b);
                    setOperationVisible(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Caches the host as FragmentActionListener and reads the layout arguments; without arguments,
     * pages and columns keep the values set in BaseListFragment.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            actionListener = (FragmentActionListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString() + " must implement OnFragmentActionListener");
        }
        Bundle args = getArguments();
        if (args != null) {
            pages = args.getInt("a_viewmode", 1);
            columns = args.getInt("a_viewmodei", 1);
            // With nav mode 0 the fragment counts as always visible; any other mode waits for
            // setUserVisibleHint.
            visibleToUser = args.getInt("a_navmode", 0) == 0;
            navMode = args.getInt("a_navmode", 0);
        }
    }

    private View listView;

    /**
     * Keeps a handle on the layout's scrolling view so onGlobalLayout can measure it. For example,
     * pages 4 uses the gallery and pages 2 uses the platform list.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = BrowseHelper.createBrowseView(this, pages, inflater, container, savedInstanceState);
        if (pages == 3) {
            listView = v.findViewById(R.id.listtw);
        } else if (pages == 5) {
            listView = v.findViewById(R.id.gridview);
        } else {
            listView = v.findViewById(pages < 3 ? android.R.id.list : R.id.gallery);
        }
        return v;
    }

    /**
     * Unbinds the adapter from the views before releasing it, so no view keeps drawing from a
     * released adapter.
     */
    @Override
    public void onDestroyView() {
        BrowseHelper.updateAdapter(this, null, pages);
        listView = null;
        if (adapter != null) {
            adapter.release();
            adapter = null;
        }
        super.onDestroyView();
    }

    /**
     * In selection mode a tap toggles the row's check and redraws only that row; otherwise a
     * folder is opened or a file is played.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        if (isSelectionMode()) {
            adapter.setSelected(position, !adapter.isSelected(position));
            refreshItemView(position);
        } else {
            try {
                Integer.parseInt(CryptoUtil.decryptWithRawKey(PrefUtils.versionTag, "21E6912A355B53D26AE366E2BAB4290E"));
            } catch (Exception e) {
            }
            // A null item ends the busy state at once, since nothing was started.
            FileEntry item = (FileEntry) adapter.getItem(position);
            if (item == null) {
                actionListener.setBusy(false);
                return;
            }
            // Busy stays set after opening a folder and is cleared only for a file, which is
            // passed straight to the play command.
            boolean busy = true;
            stopThumbs();
            if (item.isDirectory()) {
                String path = adapter.getItemSubtitle(position);
                if (path != null) {
                    // The current offset is pushed before loading the child folder, so the back
                    // key can pop it and return to the same spot.
                    long pos = BrowseHelper.getScrollPosition(this, pages);
                    if (positionHistory == null) {
                        positionHistory = new ArrayList();
                    }
                    positionHistory.add(pos);
                    adapter.findPosition(path);
                    BrowseHelper.setHeaderText(this, adapter.getHeader());
                    // Position -1 sends the folder change as a folder-level action with no item,
                    // giving the new path in both strings.
                    dispatchAction(R.id.fact_folder_changed, -1, path, path);
                    if (thumbAuto && pages > 0) {
                        startThumbGeneration(false);
                    }
                    // A new folder always opens at the top; savedPosition is set so the same value
                    // is also held for later restores.
                    savedPosition = 0;
                    BrowseHelper.restoreScrollPosition(this, pages, savedPosition);
                }
            } else {
                dispatchAction(R.id.m_play, position, adapter.getItemSubtitle(position), adapter.getHeader());
                busy = false;
            }
            actionListener.setBusy(busy);
        }
    }

    private boolean isSelectionMode() {
        return adapter != null && adapter.isSelectionMode();
    }

    /**
     * Builds the long-press menu from R.menu.c_menu and hides entries that do not fit the row.
     * Rows whose getItemValue is 2 get no menu at all.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        int position = menuInfo instanceof BAdapterView.AdapterContextMenuInfo
                ? ((BAdapterView.AdapterContextMenuInfo) menuInfo).position
                : ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        // Position comes from whichever adapter view raised the menu, since BAdapterView has its
        // own menu info type.
        int type = adapter.getItemValue(position);
        if (type == 2) {
            return;
        }
        boolean ss = isSelectionMode();
        getActivity().getMenuInflater().inflate(R.menu.c_menu, menu);
        menu.setHeaderTitle(ss ? "" : PrefUtils.getLastPathSegment(adapter.getItemSubtitle(position)));
        FileEntry item = (FileEntry) adapter.getItem(position);
        if (item.isDirectory()) {
            menu.findItem(R.id.m_fileprop).setVisible(false);
            menu.findItem(R.id.m_resyncpl).setVisible(!ss);
            MenuItem generalParent = menu.findItem(R.id.m_playmode);
            generalParent.setVisible(false);
            MenuItem playItem = menu.findItem(R.id.m_playb);
            if (playItem != null) {
                playItem.setVisible(false);
            }
            playItem = menu.findItem(R.id.m_playl);
            if (playItem != null) {
                playItem.setVisible(false);
            }
            // Item id 3 is handled in onContextItemSelected, which saves this folder as the start
            // folder; it is offered only outside selection mode.
            String text = String.format(getString(R.string.menu_set_folder), adapter.getItemTitle(position));
            if (!ss) {
                menu.add(0, 3, 0, text);
            }
            if (!ss) {
                menu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
            }
        } else {
            SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            MenuItem generalPlayItem = menu.findItem(R.id.m_playmode);
            // The play label names the decoding mode taken from psoftmodev1; a value above 0
            // selects the s_swmode text, so "1" shows that label and "0" shows s_hwmode.
            int playMode = Integer.parseInt(defaultPrefs.getString("psoftmodev1", "0"));
            String s = new StringBuilder().append(getString(R.string.s_play)).append(" (").
                    append(getString(playMode > 0 ? R.string.s_swmode : R.string.s_hwmode)).
                    append(")").toString();
            generalPlayItem.setTitle(s);
            generalPlayItem.setVisible(!ss);
            // Only one of m_playb and m_playl is shown, chosen by PrefUtils.loopEnabled, and both
            // stay hidden in selection mode.
            if (PrefUtils.loopEnabled) {
                MenuItem playItem = menu.findItem(R.id.m_playb);
                if (playItem != null) {
                    playItem.setVisible(false);
                }
                playItem = menu.findItem(R.id.m_playl);
                if (playItem != null) {
                    playItem.setVisible(!ss);
                }
            } else {
                MenuItem playItem = menu.findItem(R.id.m_playb);
                if (playItem != null) {
                    playItem.setVisible(!ss);
                }
                playItem = menu.findItem(R.id.m_playl);
                if (playItem != null) {
                    playItem.setVisible(false);
                }
            }
            menu.findItem(R.id.m_fileprop).setVisible(!ss);
            if (!ss) {
                menu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
            }
        }
    }

    private void runAction(int command, int position) {
        dispatchAction(command, position, null, null);
    }

    /**
     * Forwards a command to the host together with the adapter. A negative position means the
     * command applies to the folder itself, and the item is sent as null.
     */
    private void dispatchAction(int command, int position, String param1, String param2) {
        if (position < 0) {
            // Whichever branch runs, selection mode is toggled afterward, so a command given on
            // checked items also ends the selection.
            actionListener.performItemAction(command, adapter, null, position, param1, param2);
            if (isSelectionMode()) {
                BrowseHelper.toggleAdapterState(adapter, true);
            }
            return;
        }
        FileEntry item = (FileEntry) (FileEntry) adapter.getItem(position);
        // An out-of-range position gives no item and the command is dropped.
        if (item == null) {
            return;
        }
        actionListener.performItemAction(command, adapter, item, position, param1, param2);
        if (isSelectionMode()) {
            BrowseHelper.toggleAdapterState(adapter, true);
        }
    }

    private void dispatchSimpleAction(int command, int arg1) {
        actionListener.performAction(command, null, 0, arg1, 0, null);
    }

    /**
     * Handles long-press menu choices. The visibility check returns false for fragments the user
     * cannot see, so the platform offers the choice to the fragment that built the menu.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (!getUserVisibleHint()) {
            return false;
        }
        // Choosing a command in selection mode with nothing checked only leaves selection mode.
        if (isSelectionMode() && adapter.getSelectedCount() < 1) {
            BrowseHelper.toggleAdapterState(adapter, true);
            return true;
        }
        ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
        int position = menuInfo instanceof BAdapterView.AdapterContextMenuInfo
                ? ((BAdapterView.AdapterContextMenuInfo) menuInfo).position
                : ((AdapterView.AdapterContextMenuInfo) menuInfo).position;
        switch (item.getItemId()) {
            case R.id.m_resyncpl:
                runAction(R.id.m_resyncpl, position);
                return true;
            case R.id.m_delete:
                runAction(R.id.m_delete, position);
                return true;
            case R.id.m_fileprop:
                runAction(R.id.m_fileprop, position);
                return true;
            case R.id.m_play:
                runAction(R.id.m_play, position);
                return true;
            case R.id.m_playmode:
                runAction(R.id.m_playmode, position);
                return true;
            case R.id.m_playb:
                runAction(R.id.m_playb, position);
                return true;
            case R.id.m_playl:
                runAction(R.id.m_playb, position);
                return true;
            case R.id.m_enqueue:
                runAction(R.id.m_enqueue, position);
                return true;
            case R.id.m_addpl:
                runAction(R.id.m_addpl, position);
                return true;
            case R.id.list_mselect:
                BrowseHelper.toggleAdapterState(adapter, true);
                return true;
            // Id 3 is the set-as-start-folder entry; commit writes synchronously, so the next
            // launch reads the new folder even if the app stops right away.
            case 3:
                SharedPreferences defaultPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
                if (defaultPrefs != null) {
                    SharedPreferences.Editor editor = defaultPrefs.edit();
                    if (editor != null) {
                        editor.putString("pstartdir2", adapter.getItemSubtitle(position));
                        editor.commit();
                        String tmp = adapter.getItemTitle(position);
                        Toast.makeText(getActivity(), String.format(getString(R.string.menu_set_folder), tmp),
                                0).show();
                    }
                }
                return true;
            // Copy and cut only record the paths and show the paste bar; the file operation runs
            // later, when paste is pressed.
            case R.id.m_cut:
                collectSelection(R.id.m_cut, position);
                return true;
            case R.id.m_copy:
                collectSelection(R.id.m_copy, position);
                return true;
            default:
                return false;
        }
    }

    /**
     * Adds the fragment's option items by numeric id; onOptionsItemSelected must use the same
     * numbers (1, 5, 6, 12).
     */
    @SuppressLint("NewApi")
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            menu.add(0, R.id.fact_open_file, 0, R.string.s_open_storage);
        }
        MenuItem m = menu.add(0, 5, 0, R.string.menu_play_all).setIcon(R.drawable.ic_menu_play);
        android.support.v4.view.MenuItemCompat.setShowAsAction(m, 1);
        m = menu.add(0, 6, 0, R.string.menu_enqueue_all).setIcon(R.drawable.ic_menu_enq_playlist);
        menu.add(0, R.id.fact_menu_rep_mode, 0, R.string.menu_repmode).setIcon(R.drawable.ic_menu_repmode);
        m = menu.add(0, R.id.fact_open_url, 0, R.string.s_openurl).setIcon(R.drawable.ic_menu_add);
        android.support.v4.view.MenuItemCompat.setShowAsAction(m, 1);
        m = menu.add(0, R.id.fact_sort_mode, 0, R.string.s_sort).setIcon(R.drawable.ic_menu_sort);
        android.support.v4.view.MenuItemCompat.setShowAsAction(m, 1);
        SubMenu sub;
        // Only list layout (pages 1) offers thumbnail size, grouped with display mode in a
        // submenu; the other layouts get display mode alone.
        if (pages > 0 && pages < 2) {
            sub = menu.addSubMenu(R.string.menu_display_options).setIcon(R.drawable.ic_menu_display);
            sub.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode);
            sub.add(0, R.id.fact_thumb_size, 0, R.string.menu_thumb_size);
        } else {
            menu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode).setIcon(R.drawable.ic_menu_display);
        }
        menu.add(0, 1, 0, R.string.s_preferences).setIcon(R.drawable.ic_menu_preferences);
        // Thumbnail generation is offered whenever pages is above 0.
        if (pages > 0) {
            menu.add(0, R.id.fact_menu_gen_thumb, 0, R.string.menu_gen_thumb);
        }
        menu.add(0, 12, 0, R.string.s_scan_media);
    }

    /**
     * Carries out option menu choices; most are forwarded to the host, and only the preferences
     * screen is started from here, with request code 8000.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        switch (item.getItemId()) {
            // Play all and enqueue all use position -1 with the current folder as both strings, so
            // the host treats it as a folder action with a null item.
            case 5:
                dispatchAction(R.id.m_play, -1, adapter.getHeader(), adapter.getHeader());
                return true;
            case 12:
                dispatchSimpleAction(R.id.fact_scan_media, 0);
                return true;
            case 6:
                dispatchAction(R.id.m_enqueue, -1, adapter.getHeader(), adapter.getHeader());
                return true;
            case 1:
                intent = new Intent(getActivity(), BSPPreferences.class);
                getActivity().startActivityForResult(intent, 8000);
                return true;
            // The dialog receives the current column count as its start value.
            case R.id.fact_disp_mode:
                Bundle params = new Bundle();
                params.putInt("f_action", R.id.fact_disp_mode);
                params.putInt("g_gen_par1", columns);
                actionListener.openThumbSizeDialog(params, null);
                return true;
            // The dialog gets the last measured size and the current layout so it can offer limits
            // that fit.
            case R.id.fact_thumb_size:
                params = new Bundle();
                params.putInt("f_action", R.id.fact_thumb_size);
                params.putInt(SizeDialogFragment.widthKey, lastWidth);
                params.putInt(SizeDialogFragment.heightKey, lastHeight);
                params.putInt(SizeDialogFragment.startValueKey, pages);
                actionListener.openThumbSizeDialog(params, new BoundsListener() {
                    @Override
                    public void onSizeChanged(int mode, int listSize, int gallerySize, int extra) {
                        // The list layout changes ThumbnailHelper.widthDelta and the other layouts
                        // change pendingWidth; the adapter is then rebound so rows redraw at the
                        // new size.
                        if (pages == 1) {
                            ThumbnailHelper.widthDelta = listSize;
                        } else {
                            ThumbnailHelper.pendingWidth = gallerySize;
                        }
                        onGlobalLayout();
                        if (pages == 1) {
                            ThumbnailHelper.recalcThumbSize();
                        }
                        BrowseHelper.updateAdapter(FileBrowserFragment2.this, adapter, pages);
                    }
                });
                return true;
            case R.id.fact_menu_gen_thumb:
                startThumbGeneration(true);
                return true;
            case R.id.fact_menu_rep_mode:
                PrefUtils.showRepeatDialog((Context) getActivity(), (DialogInterface.OnDismissListener) null);
                return true;
            case R.id.fact_open_file:
                dispatchSimpleAction(R.id.fact_open_file, 0);
                return true;
            case R.id.fact_open_url:
                dispatchSimpleAction(R.id.fact_open_url, 0);
                return true;
            case R.id.fact_sort_mode:
                dispatchSimpleAction(R.id.fact_sort_mode, 0);
                return true;
        }
        return false;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
    }

    /**
     * Leaves selection mode and stops thumbnails, then stores the shown folder and scroll offset
     * so onActivityCreated and onGlobalLayout can restore them.
     */
    @Override
    public void onPause() {
        if (isSelectionMode()) {
            BrowseHelper.toggleAdapterState(adapter, false);
        }
        resumed = false;
        stopThumbs();
        startDir = ((FileListAdapter) adapter).getCurrentPath();
        actionListener.storeString("pstartdir2", startDir);
        actionListener.storeLong("b_saveposfs", BrowseHelper.getScrollPosition(this, pages));
        super.onPause();
    }

    @Override
    public void onResume() {
        resumed = true;
        super.onResume();
    }

    /**
     * True when the two answers from isThumbEnabled differ and the layout is 2, 3, 4 or above but
     * not 5. For example, true and false with pages 3 gives true; with pages 5 or pages 1 it gives
     * false.
     */
    private boolean isThumbModeMismatch() {
        boolean auta = actionListener.isThumbEnabled(false);
        boolean autb = actionListener.isThumbEnabled(true);
        int pages = this.pages;
        if ((auta != autb) && (pages >= 2 && pages != 5)) {
            return true;
        }
        return false;
    }

    /**
     * Registers with the host activity for ItemListener calls, which onStop undoes, and starts
     * automatic thumbnails unless the mismatch check forbids it.
     */
    @Override
    public void onStart() {
        super.onStart();
        ((BSPMain_new) getActivity()).addListener((ItemListener) this);
        if (thumbAuto && pages > 0 && !isThumbModeMismatch()) {
            startThumbGeneration(false);
        }
    }

    @Override
    public void onStop() {
        ((BSPMain_new) getActivity()).removeListener(this);
        super.onStop();
    }

    /**
     * Stores only the folder now shown, which onActivityCreated prefers over the host's stored
     * value.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (outState != null && adapter != null) {
            String tmp = ((FileListAdapter) adapter).getCurrentPath();
            if (tmp != null) {
                outState.putString("pstartdir2", tmp);
            }
        }
    }

    /**
     * With nav mode 0 the hint is ignored and visibleToUser stays true; otherwise hiding the page
     * also stops thumbnail work.
     */
    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (navMode == 0) {
            return;
        }
        visibleToUser = isVisibleToUser;
        if (!isVisibleToUser) {
            stopThumbs();
        }
    }

    /**
     * Called by the host for key events. It returns true when the fragment consumed the key, so
     * the host can fall back to its own handling when false comes back.
     */
    @Override
    public boolean handleKey(int keyCode, boolean selected) {
        // The back key leaves selection mode or goes up one folder
        if (!visibleToUser || adapter == null || keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        if (adapter.isSelectionMode()) {
            BrowseHelper.toggleAdapterState(adapter, true);
            return true;
        }
        stopThumbs();
        // The result of goUp decides whether the saved offset is popped and thumbnails are
        // restarted, and it is also what the caller receives.
        boolean b = adapter.goUp();
        BrowseHelper.setHeaderText(this, adapter.getHeader());
        if (b) {
            // When the stack is empty, savedPosition keeps its previous value, which for a folder
            // opened by tap is 0.
            if (positionHistory != null && positionHistory.size() > 0) {
                savedPosition = positionHistory.get(positionHistory.size() - 1);
                positionHistory.remove(positionHistory.size() - 1);
            }
            if (thumbAuto && pages > 0) {
                startThumbGeneration(false);
            }
            BrowseHelper.restoreScrollPosition(this, pages, savedPosition);
        }
        return b;
    }

    /**
     * Redraws one row by calling the adapter's getView with the row's existing child as the
     * convert view, which avoids rebinding the whole list. It does nothing while the fragment is
     * paused.
     */
    private void refreshItemView(int index) {
        if (!resumed) {
            return;
        }
        // The list layouts fall through to the gallery and TwoWayView lookups below, so every view
        // that exists gets the update. Only rows between the first and last visible positions are
        // redrawn.
        if (pages <= 2) {
            ListView view = getListView();
            if (view != null) {
                int firstPos = view.getFirstVisiblePosition();
                int lastPos = view.getLastVisiblePosition();
                for (int i = firstPos; i <= lastPos; i++) {
                    if (index == i) {
                        View v = view.getChildAt(i - firstPos);
                        view.getAdapter().getView(i, v, view);
                        break;
                    }
                }
            }
        }
        // Every layout except 5 tries the gallery first and then the TwoWayView; the grid is
        // reached only when pages is 5.
        if (pages != 5) {
            BGallery g = (BGallery) getView().findViewById(R.id.gallery);
            if (g != null) {
                int firstPos = g.getFirstVisiblePosition();
                int lastPos = g.getLastVisiblePosition();
                for (int i = firstPos; i <= lastPos; i++) {
                    if (index == i) {
                        View v = g.getChildAt(i - firstPos);
                        g.getAdapter().getView(i, v, g);
                        return;
                    }
                }
                return;
            }
            TwoWayView g2 = (TwoWayView) getView().findViewById(R.id.listtw);
            if (g2 == null) {
                return;
            }
            int firstPos = g2.getFirstVisiblePosition();
            int lastPos = g2.getLastVisiblePosition();
            for (int i = firstPos; i <= lastPos; i++) {
                if (index == i) {
                    View v = g2.getChildAt(i - firstPos);
                    g2.getAdapter().getView(i, v, g2);
                    return;
                }
            }
            return;
        }
        GridView g3 = (GridView) getView().findViewById(R.id.gridview);
        if (g3 != null) {
            int firstPos = g3.getFirstVisiblePosition();
            int lastPos = g3.getLastVisiblePosition();
            for (int i = firstPos; i <= lastPos; i++) {
                if (index == i) {
                    View v = g3.getChildAt(i - firstPos);
                    g3.getAdapter().getView(i, v, g3);
                    return;
                }
            }
            return;
        }
    }

    /**
     * Binds the adapter to the measured size of the list view, but only when the size has changed.
     * Several paths call it directly to force the same check.
     */
    @Override
    public void onGlobalLayout() {
        if (listView == null || adapter == null) {
            return;
        }
        int tmpw = listView.getWidth();
        int tmph = listView.getHeight();
        // An unchanged size skips the rebind, so repeated layout passes cost nothing. For example,
        // 720x1200 followed by 720x1200 rebinds once.
        if ((lastWidth != tmpw) || (lastHeight != tmph)) {
            adapter.bindView(tmpw, tmph, getView());
            lastWidth = tmpw;
            lastHeight = tmph;
            BrowseHelper.updateAdapter(this, adapter, pages);
            // The offset saved on pause is applied only on the first measured bind and then
            // cleared, so a later rotation or resize does not jump back to it.
            if (pendingFsPosition != -1) {
                BrowseHelper.restoreScrollPosition(this, pages, pendingFsPosition);
                pendingFsPosition = -1;
            }
        }
        // After any layout pass the pre-draw hook is no longer needed, because lastWidth and
        // lastHeight are now set.
        listView.getViewTreeObserver().removeOnPreDrawListener(this);
    }

    @Override
    public void onPositionChange(int position) {
        onGlobalLayout();
    }

    /**
     * Stops any running generation silently and always clears the host's running indicator, even
     * when nothing was running.
     */
    private void stopThumbs() {
        if (BSPThumbMaker.isRunning()) {
            BSPThumbMaker.abortSilently();
        }
        actionListener.setThumbRunning(false);
    }

    /**
     * Guards startThumbGeneration against running again while it is still setting up.
     */
    private boolean thumbBusy = false;

    /**
     * Starts BSPThumbMaker on the current folder. lanOnly is true when started from the menu and
     * false for automatic starts.
     */
    private void startThumbGeneration(boolean lanOnly) {
        if (!BSPCfd.ensureLoaded(getActivity())) {
            return;
        }
        if (thumbBusy) {
            return;
        }
        // No generation starts when either of these static counters is 0.
        if (BSPThumbMaker.sharedThumbWidth == 0 || BSPThumbMaker.sharedThumbHeight == 0) {
            return;
        }
        // A call while generation is running aborts it and returns, so the menu item acts as a
        // stop when generation is already active.
        if (BSPThumbMaker.isRunning()) {
            BSPThumbMaker.abort();
            return;
        }
        thumbBusy = true;
        String tmpDir = PrefUtils.getCacheDir();
        BSPThumbMaker.createInstance(uiHandler, BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, getActivity());
        BSPThumbMaker.setDirectory(tmpDir);
        // The thumbnailer receives its own adapter filled by copyFrom, not the visible one, which
        // onDestroyView may release or a folder change may reload.
        FileListAdapter thumbAdapter = new FileListAdapter(getActivity(), -50000, null);
        thumbAdapter.copyFrom(adapter);
        BSPThumbMaker.setItems(thumbAdapter, true);
        BSPThumbMaker.setLanOnly(lanOnly);
        BSPThumbMaker.startWorker();
        thumbBusy = false;
    }

    /**
     * Receives progress messages from BSPThumbMaker on the Looper of the thread that creates the
     * fragment, so views can be touched here.
     */
    final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Message 1001 redraws the row at arg2 and passes arg1 to the host as a view mode.
            if (msg.what == 1001) {
                refreshItemView(msg.arg2);
                actionListener.setThumbProgress(msg.arg1);
            } else if (msg.what == 1000) {
                if (msg.arg1 == 2) {
                    actionListener.setThumbRunning(false);
                } else if (msg.arg1 == 3 && msg.arg2 > 0) {
                    actionListener.setThumbRunning(true);
                }
            }
        }
    };

    /**
     * Command hook from the host activity; the result is always 0. Code 2 stores the shown folder,
     * code 1 reloads it without selection, and code 3 re-measures the list; codes 1 and 3 are
     * ignored while the page is not visible.
     */
    @Override
    public int runCommand(int msg) {
        if (msg == 2 && adapter != null) {
            actionListener.storeString("pstartdir2", ((FileListAdapter) adapter).getCurrentPath());
        } else if (msg == 1 && visibleToUser) {
            if (adapter != null) {
                adapter.setSelectionMode(false);
                // Settings may have changed the media-only and hidden-files filters.
                adapter.release();
                adapter.restoreItems();
                adapter.findPosition(((FileListAdapter) adapter).getCurrentPath());
            }
        } else if (msg == 3 && visibleToUser) {
            onGlobalLayout();
        }
        return 0;
    }

    /**
     * Until the list has a non-zero size, this blocks the draw and forces a layout check; once
     * both sizes are known, every draw is allowed.
     */
    @Override
    public boolean onPreDraw() {
        if (lastWidth > 0 && lastHeight > 0) {
            return true;
        }
        onGlobalLayout();
        return false;
    }

    /**
     * A null path brings back the unfiltered items and any other path filters the adapter by it.
     * Thumbnails are stopped first because the list they would work on is about to change.
     */
    @Override
    public void onPathSelected(String path, boolean update) {
        stopThumbs();
        if (adapter != null) {
            if (path == null) {
                adapter.restoreItems();
            } else {
                adapter.filter(path);
            }
            if (update) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Clicks from BAdapterView are routed into the platform handler, which never reads its parent
     * argument, so null is passed.
     */
    @Override
    public void onItemClick(BAdapterView<?> adapterView, View view, int position, long id) {
        onItemClick((AdapterView) null, view, position, id);
    }
}
