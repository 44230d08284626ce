/*
 * Shows a database-backed list of playlists (header id 0) and, after a tap, the entries of one
 * playlist, using one of several display modes. Menu choices, clicks and the back key are turned
 * into actions for the host activity through the FragmentActionListener callback. That callback
 * also stores the open playlist id, scroll positions and search filter on pause, and they are read
 * back in onCreateView and onActivityCreated. Layout and pre-draw callbacks rebind the adapter
 * whenever the view size changes and then restore any pending scroll position. Thumbnail
 * generation runs through BSPThumbMaker, which reports to thumbHandler; the handler is paused in
 * onPause and flushed in onResume, and a broadcast receiver tracks LAN availability between those
 * two calls.
 */
package com.nortalix.bsplayeran;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.view.MenuItemCompat;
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
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;
import org.lucasr.twowayview.TwoWayView;

public class PlaylistFragment extends BaseListFragment implements ViewTreeObserver.OnGlobalLayoutListener, 
						ViewTreeObserver.OnPreDrawListener, AdapterView.OnItemClickListener, BAdapterView.OnItemClickCallback, OnPositionChangeListener, ItemListener
	{
		
		/**
		 * Replaced with a new DbListAdapter when a playlist is opened or left in some display
		 * modes, and set to null in onDestroyView, so most handlers check it first.
		 */
		private PlaylistAdapter listAdapter = null;
		/**
		 * Set in onAttach from the host activity; every action, busy flag, thumbnail progress and
		 * stored value goes through it.
		 */
		private FileBrowserFragment2.FragmentActionListener callback = null;
		/**
		 * Starts as true only when the nav mode argument is 0; for other nav modes it follows
		 * setUserVisibleHint. handleKey, runCommand and onStart do nothing useful while it is
		 * false.
		 */
		private boolean userVisible = false;
		/**
		 * True from onResume until onPause; refreshItemView ignores thumbnail updates while it is
		 * false.
		 */
		private boolean resumed = false;
		/**
		 * Id of the open playlist, with 0 for the list of playlists; stored under "bspl_savedplid"
		 * on pause.
		 */
		private long savedPlaylistId = 0; 
		/**
		 * Drives getViewMode. It is usually set together with savedPlaylistId, but the branch for
		 * pages of 3 or more sets only savedPlaylistId before switching fragments.
		 */
		private long currentPlaylistId = 0;
		private String title = "";
		/**
		 * Size the adapter was last bound to. Setting it to 0 or -1 forces onGlobalLayout to
		 * rebind, and onPreDraw treats any non-positive value as not yet bound.
		 */
		private int viewWidth = 0, viewHeight = 0;
		private boolean autoThumbs = true;
		private boolean lanAvailable = false;
		private NetworkStateReceiver networkReceiver = null;
		/**
		 * Copied from the arguments in onAttach; 0 keeps userVisible fixed at its initial value.
		 */
		private int navMode;
		
		/**
		 * Scroll position to restore at the next rebind, or -1 when nothing is pending;
		 * onGlobalLayout clears it after use.
		 */
		private long savedPosition = -1;
		/**
		 * Scroll position of the playlist list, captured when a playlist is opened so it can be
		 * restored on the next start.
		 */
		private long savedPosition2 = -1;
		/**
		 * Current filter text, or null when unfiltered; persisted on pause and sent with every
		 * launchAction call.
		 */
		private String searchFilter = null;
		/**
		 * The item container picked by view mode in onCreateView; set to null in onDestroyView so
		 * the layout callbacks stop.
		 */
		private View listView = null;
		
		/**
		 * Re-entry guard used only inside generateThumbnails.
		 */
		private boolean thumbMakerRunning = false;
		
		/**
		 * Receives BSPThumbMaker messages. shouldQueue accepts every message for queuing; onPause
		 * pauses the handler and onResume flushes it.
		 */
		final PausableHandler thumbHandler = new PausableHandler() {

			@Override
			protected boolean shouldQueue(Message msg)
				{
					return true;
				}

			@Override
			public void handleNow(Message msg)
				{
					// Code 1001 is a per-item update: arg2 is the position, obj a Boolean telling
					// whether the adapter data changed, and arg1 the progress value shown by the
					// host.
					if (msg.what == 1001)
						{
							boolean added = (Boolean)msg.obj;
							refreshItemView(msg.arg2, added);
							callback.setThumbProgress(msg.arg1);
						} else
					if (msg.what == 1000)
						{
							// State message: arg1 == 2 means generation ended, and arg2 == 1 then
							// asks for a full reload through runCommand(1). arg1 == 3 means it
							// started, and progress is shown only when arg2 > 0.
							if (msg.arg1 == 2)
								{									
									callback.setThumbRunning(false);
									if (msg.arg2 == 1)
										{
											runCommand(1);
										}
								} else
							if (msg.arg1 == 3)
								{									
									if (msg.arg2 > 0)
										{
											callback.setThumbRunning(true);
										}										
								}
						}
				}
		};  
			
		
		/**
		 * Counts only Wi-Fi or Ethernet as connected, checking Ethernet only when Wi-Fi is down.
		 * It returns false when the fragment has no activity or the service is missing.
		 */
		private boolean isNetworkConnected()
			{
				if (getActivity()==null)
					return false;
				ConnectivityManager conn = (ConnectivityManager)getActivity().getSystemService(Context.CONNECTIVITY_SERVICE);
				if (conn==null)
					return false;
				
				boolean lan = false;
				if (conn!=null)
					{
						NetworkInfo netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
						boolean wifiConnected = netInfo!=null && netInfo.isConnected();
						if (!wifiConnected)
							{
								netInfo = conn.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
								lan = netInfo!=null && netInfo.isConnected();
							} else
								lan = true;
					}
				return lan;
			}
		
		@Override
		public void onActivityCreated(Bundle savedInstanceState)
			{
				super.onActivityCreated(savedInstanceState);
				
				// When "pthmbauto" is false, thumbnails are not started automatically in onStart
				// or when a playlist is opened; the menu entry still starts them.
				autoThumbs = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pthmbauto", true);
				// Runs after onCreateView, so savedPlaylistId already holds the restored id when
				// it is checked below.
				savedPosition = callback.loadLong("b_saveposlib", -1L);
				savedPosition2 = callback.loadLong("b_saveposlib2", -1L);
				searchFilter = callback.loadString("bspf_sfilter", null);
				// When the fragment reopens on the playlist list, the list's own scroll position
				// (saved when a playlist was entered) replaces the generic one. For example,
				// stored values 40 and 12 with id 0 give savedPosition 12.
				if (savedPlaylistId==0 && savedPosition2!=-1)
					{
						savedPosition = savedPosition2;
						savedPosition2 = -1;
					}
				
				// The adapter is built with the view mode derived from the restored playlist id,
				// so it must be created after onCreateView has set currentPlaylistId.
				listAdapter = new DbListAdapter(getActivity(), getViewMode(), getView());
				BrowseHelper.setupAdapter(this, listAdapter, getViewMode());
			}

		
		@Override
		public void onDestroy()
			{
				super.onDestroy();
			}

		@Override
		public void onAttach(Activity activity)
			{
				super.onAttach(activity);
				try 
					{
						callback = (FileBrowserFragment2.FragmentActionListener) activity;
					} catch (ClassCastException e)
						{
							// Rethrown with a message naming the activity, so a host without the
							// listener interface fails at attach time.
							throw new ClassCastException(activity.toString() + " must implement OnFragmentActionListener");
						}
				
				Bundle args = getArguments();
				if (args!=null)
					{
						// pages is the display mode and columns the column count; both are used by
						// getViewMode and the menus.
						pages = args.getInt("a_viewmode", 1);
						columns = args.getInt("a_viewmodei", 1);
						userVisible = args.getInt("a_navmode", 0) == 0;
						navMode = args.getInt("a_navmode", 0);
					}
			}


		@Override
		public void onSaveInstanceState(Bundle outState)
			{
				// The adapter header holds the current list id as a string; onCreateView parses it
				// back into savedPlaylistId.
				if (outState!=null && listAdapter!=null)
					{
						String hdr = listAdapter.getHeader();
						if (hdr!=null)
							{
								outState.putString("bspl_savedplid", hdr);
							}
					}
			}

		/**
		 * Uses the configured mode only when it is 1 or a playlist is open; otherwise it returns
		 * 0. For example, pages 3 gives 0 on the playlist list and 3 inside playlist 7.
		 */
		private int getViewMode()
			{
				return (pages == 1 || currentPlaylistId != 0) ? pages : 0;
			}
		
		@Override
		public int getPagesAt(int level)
			{
				// Level 1 always reports 1; any other level reports itself when a playlist is open
				// and 0 otherwise.
				return level==1 ? level : (currentPlaylistId != 0 ? level : 0);
			}

		@Override
		public int getPages()
			{
				return getViewMode();
			}

		
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
			 {
				if (savedInstanceState!=null)
					{
						// A missing or unparsable header falls back to 0, and negative ids are
						// clamped to 0, so the fragment opens on the playlist list.
						savedPlaylistId = PrefUtils.parseIntOrDefault(savedInstanceState.getString("bspl_savedplid"), 0);
						if (savedPlaylistId<0)
							savedPlaylistId = 0;
						searchFilter = savedInstanceState.getString("bspf_sfilter");
					} else
						savedPlaylistId = callback.loadLong("bspl_savedplid", 0L);
				currentPlaylistId = savedPlaylistId;
				
				View v = BrowseHelper.createBrowseView(this, getViewMode(), inflater, container, savedInstanceState);

				// Mode 3 uses the TwoWayView, mode 5 the GridView, modes 0 to 2 the standard list
				// and any other mode the gallery.
				if (getViewMode()==3)
					{
						listView = v.findViewById(R.id.listtw);
					} else
							if (getViewMode()==5)
								{
									listView = v.findViewById(R.id.gridview);
								}
							else
								listView = v.findViewById(getViewMode()<3 ? android.R.id.list : R.id.gallery);
				
				return v;
			}


		@Override
		public void onDestroyView()
			{
				// The adapter is detached from the view before it is reloaded and dropped, so the
				// widget no longer points at it.
				BrowseHelper.updateAdapter(this, null, getViewMode());
				listView = null;
				if (listAdapter!=null)
					{
						listAdapter.reload();
						listAdapter = null;
					}
				super.onDestroyView();
			}


		private void setHeaderText(String h)
			{
				View v = getView();
				if (v==null)
					return;
				
				// A missing header view is ignored, and a null text shows as "-".
				TextView textView = (TextView)v.findViewById(R.id.bHeader);
				if (textView != null)
					textView.setText(h == null ? "-" : h);
			}


		private boolean isListReady()
			{
				// True only while an adapter exists and is in selection mode; several handlers use
				// this to choose selection behaviour over normal clicks.
				return listAdapter != null && listAdapter.isSelectionMode();
			}

		@Override
		public void onCreateContextMenu(ContextMenu mnu, View v, ContextMenu.ContextMenuInfo menuInfo)
			{
				super.onCreateContextMenu(mnu, v, menuInfo);
				
				if (mnu==null || menuInfo==null)
					return;
				
				long id;
				// Either the custom widget or a standard AdapterView may have raised the menu, and
				// each supplies its own info class.
				if (menuInfo instanceof BAdapterView.AdapterContextMenuInfo)
					id = ((BAdapterView.AdapterContextMenuInfo)menuInfo).id; 
				else
					id = ((AdapterView.AdapterContextMenuInfo)menuInfo).id; 
				
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity()); 
				// A value above 0 labels the mode-specific play entry with the software-mode
				// string, otherwise with the hardware-mode string.
				int softPrg = Integer.parseInt(prefs.getString("psoftmodev1", "0"));

				// The header is the id of the list on screen. At id 0, only entries with ids above
				// 4 can be renamed or deleted. Ids 1 to 4 each get their own set of entries, and
				// ids above 4 share one set. A negative id adds nothing.
				long currentListID = Long.parseLong(listAdapter.getHeader());
				boolean multiSelect = isListReady();
				
				if (currentListID == 0)
					{
						if (id > 4)
							{
								if (!multiSelect)
									mnu.add(0, R.id.fact_ren_pl, 0, R.string.s_rename);
								mnu.add(0, R.id.fact_del_pl, 0, R.string.menu_delete);
							}
						if (!multiSelect)
							mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
					} else
						if (currentListID > 0)
							{
								if (currentListID > 4)
									{
										if (!multiSelect)
											mnu.add(0, R.id.m_play, 0, R.string.s_play);
										if (!multiSelect)
											mnu.add(0, R.id.m_playmode, 0, getString(R.string.s_play)+" ("+getString(softPrg>0 ? R.string.s_swmode : R.string.s_hwmode)+")");
										if (!multiSelect)
											mnu.add(0, PrefUtils.loopEnabled ? R.id.m_playl : R.id.m_playb, 0, PrefUtils.loopEnabled ? R.string.menu_play_last : R.string.menu_play_begin);
										if (!multiSelect)
											mnu.add(0, R.id.fact_ren_pl, 0, R.string.s_rename);
										mnu.add(0, R.id.fact_del_pl, 0, R.string.menu_delete);
										if (!multiSelect)
											mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
									} else
								if (currentListID == 1)
									{
										if (!multiSelect)
											mnu.add(0, R.id.m_play, 0, R.string.s_play);
										if (!multiSelect)
											mnu.add(0, R.id.m_playmode, 0, getString(R.string.s_play)+" ("+getString(softPrg>0 ? R.string.s_swmode : R.string.s_hwmode)+")");
										if (!multiSelect)
											mnu.add(0, PrefUtils.loopEnabled ? R.id.m_playl : R.id.m_playb, 0, PrefUtils.loopEnabled ? R.string.menu_play_last : R.string.menu_play_begin);
										mnu.add(0, R.id.fact_del_pl, 0, R.string.menu_delete);
										mnu.add(0, R.id.fact_add_pl, 0, R.string.addpl);
										if (!multiSelect)
											mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
									} else
										if (currentListID == 2)
											{
												if (!multiSelect)
													mnu.add(0, R.id.m_play, 0, R.string.s_play);
												if (!multiSelect)
													mnu.add(0, R.id.m_playmode, 0, getString(R.string.s_play)+" ("+getString(softPrg>0 ? R.string.s_swmode : R.string.s_hwmode)+")");
												if (!multiSelect)
													mnu.add(0, PrefUtils.loopEnabled ? R.id.m_playl : R.id.m_playb, 0, PrefUtils.loopEnabled ? R.string.menu_play_last : R.string.menu_play_begin);
												mnu.add(0, R.id.fact_del_pl, 0, R.string.menu_delete);
												mnu.add(0, R.id.fact_add_pl, 0, R.string.addpl);
												if (!multiSelect)
													mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
											} else
												if (currentListID == 3)
													{
														if (!multiSelect)
															mnu.add(0, R.id.m_play, 0, R.string.s_play);
														if (!multiSelect)
															mnu.add(0, R.id.m_playmode, 0, getString(R.string.s_play)+" ("+getString(softPrg>0 ? R.string.s_swmode : R.string.s_hwmode)+")");
														if (!multiSelect)
															mnu.add(0, PrefUtils.loopEnabled ? R.id.m_playl : R.id.m_playb, 0, PrefUtils.loopEnabled ? R.string.menu_play_last : R.string.menu_play_begin);
														mnu.add(0, R.id.fact_del_pl, 0, R.string.menu_delete);
														mnu.add(0, R.id.fact_add_pl, 0, R.string.addpl);														
														if (!multiSelect)
															mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
													} else
														if (currentListID == 4)
															{
																if (!multiSelect)
																	mnu.add(0, R.id.m_play, 0, R.string.s_play);
																if (!multiSelect)
																	mnu.add(0, R.id.m_playmode, 0, getString(R.string.s_play)+" ("+getString(softPrg>0 ? R.string.s_swmode : R.string.s_hwmode)+")");
																if (!multiSelect)
																	mnu.add(0, PrefUtils.loopEnabled ? R.id.m_playl : R.id.m_playb, 0, PrefUtils.loopEnabled ? R.string.menu_play_last : R.string.menu_play_begin);
																mnu.add(0, R.id.fact_add_pl, 0, R.string.addpl);
																if (!multiSelect)
																	mnu.add(0, R.id.list_mselect, 0, R.string.s_mselect);
															}
								// Properties are offered for any positive list id, but not in
								// selection mode.
								if (!multiSelect)
									mnu.add(0, R.id.m_fileprop, 0, R.string.menu_file_prop);
							}
			}

		
		/**
		 * Adds the active filter, when there is one, so the receiver can work on the filtered
		 * items.
		 */
		private void launchAction(int what, long listID, int position, long itemId)
			{
				Bundle params = null;
				if (searchFilter!=null)
					{
						params = new Bundle();
						params.putString("bspf_sfilter", searchFilter);
					}
				callback.performAction(what, listAdapter, listID, position, itemId, params);
			}
		
		
		/**
		 * Sends no adapter, list id, item id or parameters; only the action and position are
		 * passed.
		 */
		private void launchSimpleAction(int what, int position)
			{
				callback.performAction(what, null, 0, position, 0, null);
			}
		
		
		@Override 
		public boolean onContextItemSelected(MenuItem item)
			{
				// Context item selections can reach fragments that are not on screen, so only the
				// visible one handles them.
				if (!getUserVisibleHint())
					return false;

				// In selection mode with nothing selected, any choice just toggles the adapter
				// state and is consumed.
				if (isListReady() && listAdapter.getSelectedCount() < 1)
					{
						BrowseHelper.toggleAdapterState(listAdapter, true);
						return true;
					}
				
				ContextMenu.ContextMenuInfo menuInfo = item.getMenuInfo();
				long id;
				int position;
				if (menuInfo instanceof BAdapterView.AdapterContextMenuInfo)
					{
						BAdapterView.AdapterContextMenuInfo info = (BAdapterView.AdapterContextMenuInfo)menuInfo; 
						id = info.id;
						position = info.position;
					} else
						{
							AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
							id = info.id;
							position = info.position;
						}
				
				switch (item.getItemId()) 
					{
						case R.id.fact_add_pl : 
							{
								launchAction(R.id.fact_add_pl, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}

						case R.id.fact_del_pl : 
							{
								launchAction(R.id.fact_del_pl, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}

						case R.id.fact_ren_pl : 
							{
								launchAction(R.id.fact_ren_pl, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}

						case R.id.list_mselect :
							{
								BrowseHelper.toggleAdapterState(listAdapter, true);
								return true;
							}

						case R.id.m_fileprop:
							{
								launchAction(R.id.m_fileprop, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}

						case R.id.m_play:
							{
								launchAction(R.id.m_play, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}

						case R.id.m_playb:
						// Both ids are sent as m_playb, so the receiver gets the same action
						// whichever label was shown.
						case R.id.m_playl:
							{
								launchAction(R.id.m_playb, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}
						
						case R.id.m_playmode:
							{
								launchAction(R.id.m_playmode, Long.parseLong(listAdapter.getHeader()), position, id);
								return true;
							}
					}
				
				return false;
			}

		
		@SuppressLint("NewApi")
		@Override
		public void onCreateOptionsMenu(Menu mnu, MenuInflater inflater)
			{
				// No menu is built until the adapter exists, because the header gives the list id
				// used below.
				if (listAdapter==null)
					return;
				
				long currentListID = Long.parseLong(listAdapter.getHeader());

				// On API level 23 and above an extra open-storage entry is offered.
				if (Build.VERSION.SDK_INT>=23)
					mnu.add(0, R.id.fact_open_file, 0, R.string.s_open_storage);
				
				// Add-playlist and open-URL entries appear on the playlist list. User playlists
				// (id above 4) get add-URL, delete-content and sort, while ids 1 to 3 get open-URL
				// and delete-content.
				if (currentListID <= 0)
					{
						MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_add_pl2, 0, R.string.menu_add_plist).setIcon(R.drawable.ic_menu_add_playlist), MenuItem.SHOW_AS_ACTION_IF_ROOM);
						MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_open_url, 0, R.string.s_openurl).setIcon(R.drawable.ic_menu_add), MenuItem.SHOW_AS_ACTION_IF_ROOM);
					} else
						if (currentListID > 4)
							{
								MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_addurl_pl, 0, R.string.s_addurl).setIcon(R.drawable.ic_menu_add), MenuItem.SHOW_AS_ACTION_IF_ROOM);
								mnu.add(0, R.id.fact_del_cont_pl, 0, R.string.menu_delete_contnent).setIcon(R.drawable.ic_menu_delete);
								MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_sort_mode, 0, R.string.s_sort).setIcon(R.drawable.ic_menu_sort), MenuItem.SHOW_AS_ACTION_IF_ROOM);
							} else
								if (currentListID==1 || currentListID==2 || currentListID==3)
									{
										MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_open_url, 0, R.string.s_openurl).setIcon(R.drawable.ic_menu_add), MenuItem.SHOW_AS_ACTION_IF_ROOM);
										mnu.add(0, R.id.fact_del_cont_pl, 0, R.string.menu_delete_contnent).setIcon(R.drawable.ic_menu_delete);
									}
				mnu.add(0, R.id.fact_rep_mode, 0, R.string.menu_repmode).setIcon(R.drawable.ic_menu_repmode);
				
				// Only pages equal to 1 gets a submenu holding both display mode and thumbnail
				// size; other modes get the display-mode entry alone.
				if (pages > 0 && pages < 2)
					{
						SubMenu smnu = mnu.addSubMenu(R.string.menu_display_options).setIcon(R.drawable.ic_menu_display);
						smnu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode);
						smnu.add(0, R.id.fact_thumb_size, 0, R.string.menu_thumb_size);
					} else	
						mnu.add(0, R.id.fact_disp_mode, 0, R.string.menu_display_mode).setIcon(R.drawable.ic_menu_display);
				
				if (currentListID == 4)
					{
						MenuItemCompat.setShowAsAction(mnu.add(0, R.id.fact_sort_mode, 0, R.string.s_sort).setIcon(R.drawable.ic_menu_sort), MenuItem.SHOW_AS_ACTION_IF_ROOM);
						mnu.add(0, R.id.fact_clean_pl, 0, R.string.menu_delete_files).setIcon(R.drawable.ic_menu_delete );
					}

				// Uses the plain id 1, which onOptionsItemSelected matches to open the preferences
				// screen.
				mnu.add(0, 1, 0, R.string.s_preferences).setIcon(R.drawable.ic_menu_preferences);
				
				if (getViewMode()>=1)
					mnu.add(0, R.id.fact_menu_gen_thumb, 0, R.string.menu_gen_thumb);

				mnu.add(0, R.id.fact_scan_media, 0, R.string.s_scan_media);
			} 

		
		@Override
		public void onPrepareOptionsMenu(Menu mnu)
			{
			}


		@Override
		public boolean onOptionsItemSelected(final MenuItem item)
			{
				switch (item.getItemId())
					{
						case 1:
							{
								// Started from the activity with request code 8000, so the
								// activity receives the result.
								getActivity().startActivityForResult(new Intent(getActivity(), BSPPreferences.class), 8000);
								break;
							}
						
						case R.id.fact_disp_mode:
							{
								Bundle params = new Bundle();
								params.putInt("f_action", R.id.fact_disp_mode);
								// The current column count is passed as the dialog's start value.
								params.putInt("g_gen_par1", columns);
								callback.openThumbSizeDialog(params, null);
								break;
							}

						case R.id.fact_thumb_size:
							{
								Bundle params = new Bundle();
								params.putInt("f_action", R.id.fact_thumb_size);
								params.putInt(SizeDialogFragment.widthKey, viewWidth);
								params.putInt(SizeDialogFragment.heightKey, viewHeight);
								params.putInt(SizeDialogFragment.startValueKey, getViewMode());
								callback.openThumbSizeDialog(params, new BoundsListener()
									{
										@Override
										public void onSizeChanged(int w1, int h1, int w2, int h2)
											{
												// Mode 1 changes the thumbnail width delta from h1
												// and then recalculates thumbnail sizes. The other
												// modes set a pending width from w2.
												// onGlobalLayout() runs in between to rebind at the
												// current size; rows keep the icon size they were
												// made with, so the rebind is forced.
												if (getViewMode()==1)
													ThumbnailHelper.widthDelta = h1;
												else
													ThumbnailHelper.pendingWidth = w2;
												viewWidth = -1;
												onGlobalLayout();
												if (getViewMode()==1)
													ThumbnailHelper.recalcThumbSize();
												// Redraws rows so they pick up the new thumbnail
												// size.
												listAdapter.notifyDataSetChanged();
											}
									});

								break;
							}
						
						case R.id.fact_menu_gen_thumb:
							{
								generateThumbnails(true);
								break;
							}
						
						case R.id.fact_addurl_pl:
							{
								// Whole-list actions pass position -1 and item id 0, since no
								// single item is involved.
								launchAction(R.id.fact_addurl_pl, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_del_cont_pl:
							{
								launchAction(R.id.fact_del_cont_pl, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_sort_mode:
							{
								launchAction(R.id.fact_sort_mode, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_clean_pl:
							{
								launchAction(R.id.fact_clean_pl, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_rep_mode:
							{
								launchAction(R.id.fact_rep_mode, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_open_url:
							{
								launchSimpleAction(R.id.fact_open_url, 0);
								break;
							}
						
						case R.id.fact_add_pl2:
							{
								launchAction(R.id.fact_add_pl2, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						case R.id.fact_open_file:
							{
								launchSimpleAction(R.id.fact_open_file, 0);
								break;
							}
						
						case R.id.fact_scan_media:
							{
								launchAction(R.id.fact_scan_media, Long.parseLong(listAdapter.getHeader()), -1, 0);
								break;
							}
						
						default:
							return false;
					}

				return true;
			}
		
		
		@Override
		public void onPause()
			{
				// Selection mode is left before pausing so the list is not restored half-selected.
				if (isListReady())
					BrowseHelper.toggleAdapterState(listAdapter, false);

				// Thumbnail messages that arrive while paused are handled by the paused handler
				// until onResume flushes it.
				thumbHandler.pause();
				resumed = false;
				if (networkReceiver!=null)
					{
						// Paired with the registration in onResume; the field is cleared so the
						// receiver is not unregistered twice.
						getActivity().unregisterReceiver(networkReceiver);
						networkReceiver = null;
					}
				stopThumbnailing();
				callback.storeLong("bspl_savedplid", savedPlaylistId);
				// The scroll position is read here, while the view still exists, and is restored
				// as savedPosition at the next rebind.
				callback.storeLong("b_saveposlib", BrowseHelper.getScrollPosition(this, getViewMode()));
				callback.storeLong("b_saveposlib2", savedPosition2);
				callback.storeString("bspf_sfilter", searchFilter);
				super.onPause();
			}
		
		
		/**
		 * When full thumbnails are enabled, this is true for several columns in modes below 3, or
		 * a single column in modes above 1. Otherwise it is true for modes above 2 except 5. For
		 * example, 3 columns in mode 2 gives true, and mode 5 without full thumbnails gives false.
		 */
		private boolean shouldShowPreview()
			{
				boolean full = callback.isThumbEnabled(false);
				int vm = getViewMode();
				return full ? (columns > 1 && vm < 3) || (columns < 2 && vm > 1) : vm > 2 && vm != 5;
			}
		
		@Override
		public void onStart()
			{
				super.onStart();
				((BSPMain_new)getActivity()).addListener((ItemListener) this);

				// Reopens the saved playlist only when visible. An id of 0 or less leaves the
				// title empty, so no header text is set.
				if (userVisible && listAdapter!=null)
					{
						if (savedPlaylistId<=0)
							title = "";
						else
							{
								String t = ((DbListAdapter)listAdapter).getPathById(savedPlaylistId);
								title = t == null ? "" : t;
							}
						
						// Passing the id as a string positions the adapter on that list; "0" is
						// used elsewhere for the playlist list.
						listAdapter.findPosition(Long.toString(savedPlaylistId));
						if (searchFilter!=null)
							onPathSelected(searchFilter, true);
						// The count is appended only inside a playlist; for example, title "Music"
						// with 12 items shows "Music(12)".
						if (title.length()>0)
							setHeaderText(savedPlaylistId==0 ? title : title+"("+listAdapter.getCount()+")");
						
						// Automatic generation starts only inside a playlist, in a non-zero view
						// mode, and when no preview is shown.
						if (autoThumbs && getViewMode()>0 && savedPlaylistId>0 && !shouldShowPreview())
							generateThumbnails(false);
					}

			}


		@Override
		public void onStop()
			{
				((BSPMain_new)getActivity()).removeListener(this);
				
				super.onStop();
			}


		@Override
		public void onResume()
			{
				super.onResume();
				
				resumed = true;
				// Read once here because the receiver reports only later changes.
				lanAvailable = isNetworkConnected();
				networkReceiver = new NetworkStateReceiver();
				IntentFilter filter = new IntentFilter();
				filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
				filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
				getActivity().registerReceiver(networkReceiver, filter);
				// Rebuilds the options menu, whose entries depend on the current list id.
				getActivity().supportInvalidateOptionsMenu();
				// Handles thumbnail messages that were held while the fragment was paused.
				thumbHandler.flushQueue();
			}

		
		@Override
		public void setUserVisibleHint(boolean isVisibleToUser)
			{
				super.setUserVisibleHint(isVisibleToUser);
				
				// With nav mode 0, visibility was fixed in onAttach and pager hints are ignored.
				if (navMode==0)
					return;
				
				userVisible = isVisibleToUser;

				if (userVisible && listAdapter!=null)
					{
						listAdapter.findPosition(Long.toString(savedPlaylistId));
						if (searchFilter!=null)
							onPathSelected(searchFilter, true);
					}
			}

		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			{
				// In selection mode a click only changes selection and redraws that row; it never
				// opens or plays.
				if (isListReady())
					{
						// A disabled item is left alone. An enabled item toggles its selection.
						if (listAdapter.isItemEnabled(position))
							listAdapter.setSelected(position, !listAdapter.isSelected(position));
						refreshItemView(position, false);
						return;
					}
				
				final String v = PrefUtils.versionTag;
				try
					{
						Integer.parseInt(CryptoUtil.decryptWithRawKey(v, "21E6912A355B53D26AE366E2BAB4290E"));
					} catch (Exception e) {}
				
				// A missing entry clears the busy indicator and does nothing else.
				FileEntry fe = (FileEntry)listAdapter.getItem(position);
				if (fe==null)
					{
						callback.setBusy(false);
						return;
					}
				
				// Directory entries are playlists, and their subtitle holds the playlist id as
				// text; running thumbnail work is stopped first because the list is about to
				// change.
				if (fe.isDirectory())
					{
						stopThumbnailing();
						
						String path = listAdapter.getItemSubtitle(position);

						if (path==null)
							return;

						// Keeps the playlist list's scroll position so it can be restored later,
						// and drops the filter for the new list.
						savedPosition2 = BrowseHelper.getScrollPosition(this, getViewMode());
						searchFilter = null;
						
						// Mode 2 swaps in a new adapter after currentPlaylistId changes, so
						// getViewMode now yields the in-playlist mode. The old adapter is reloaded
						// only after the new one is attached.
						if (pages==2)
							{
								BrowseHelper.updateAdapter(this, null, getViewMode());
								savedPlaylistId = Long.parseLong(path);
								currentPlaylistId = savedPlaylistId;
								title = savedPlaylistId==0 ? "" : listAdapter.getItemUrl(position); 
								
								PlaylistAdapter pa = listAdapter; 
								listAdapter = new DbListAdapter(getActivity(), getViewMode(), getView());
								listAdapter.findPosition(Long.toString(savedPlaylistId));
								BrowseHelper.updateAdapter(this, listAdapter, getViewMode());
								pa.reload();
							} else
								if (pages >= 3)
									{
										BrowseHelper.updateAdapter(this, null, getViewMode());
										savedPlaylistId = Long.parseLong(path);
										callback.switchFragment(this);
										viewWidth = 0;
										viewHeight = 0;
										callback.setBusy(true);
										return;
									} else
										{
											savedPlaylistId = Long.parseLong(path);
											currentPlaylistId = savedPlaylistId;
											title = savedPlaylistId==0 ? "" : listAdapter.getItemUrl(position);
										}

						// getItemUrl may return null, and title.length() is called next.
						if (title==null)
							title = "";
						
						listAdapter.findPosition(Long.toString(savedPlaylistId));
						if (title.length()>0)
							setHeaderText(savedPlaylistId==0 ? title : title+"("+listAdapter.getCount()+")");

						getActivity().supportInvalidateOptionsMenu();
						
						if (autoThumbs && getViewMode()>0 && savedPlaylistId>0)
							generateThumbnails(false);

						callback.setBusy(true);
					} else
						{
							// SMB entries need a LAN connection; without one a toast is shown and
							// nothing is played.
							String url = listAdapter.getItemPath(position);
							if (url!=null && !lanAvailable && url.startsWith("smb://"))
								{
									Toast.makeText(getActivity(), "LAN connection is not available.", Toast.LENGTH_SHORT).show();
									return;
								}
							
							// Item id -1 is passed, so the receiver works from the position.
							launchAction(R.id.m_play, Long.parseLong(listAdapter.getHeader()), position, -1);
							callback.setBusy(false);
						}
			}
		
		
		@Override
		public void onGlobalLayout()
			{
				if (listView == null || listAdapter==null)
					return;

				int w = listView.getWidth();
				int h = listView.getHeight();
				
				// Rebinding happens only on a size change: the adapter is detached, the scroll
				// position captured if none is pending, bound to the new size, reattached, and
				// then scrolled to the pending position.
				if (viewWidth != w || viewHeight != h)
					{
						BrowseHelper.updateAdapter(this, null, getViewMode());
						
						if (savedPosition==-1)
							savedPosition = BrowseHelper.getScrollPosition(this, getViewMode());

						listAdapter.bindView(w, h, getView());
						viewWidth = w;
						viewHeight = h;
						BrowseHelper.updateAdapter(this, listAdapter, getViewMode());
						
						if (savedPosition!=-1)
							{
								BrowseHelper.restoreScrollPosition(this, getViewMode(), savedPosition);
								savedPosition = -1;
							}
					}
				
				// The pre-draw hook is only needed until a layout pass has run, so it is removed
				// here on every call.
				listView.getViewTreeObserver().removeOnPreDrawListener(this);
			}
		
		
		@Override
		public void onPositionChange(int position)
			{
				// A position change is handled as a possible size change.
				onGlobalLayout();
			}
		
		
		@Override
		public boolean handleKey(final int keyCode, boolean force)
			{
				if (!userVisible || listAdapter==null)
					return false;
				
				// The back key steps back from a playlist to the list of playlists. In selection
				// mode it only leaves selection mode.
				if (keyCode == KeyEvent.KEYCODE_BACK)
					{
						// In selection mode, back only toggles the adapter state and is consumed.
						if (listAdapter.isSelectionMode())
							{
								BrowseHelper.toggleAdapterState(listAdapter, true);
								return true;
							}
						
						stopThumbnailing();
						boolean browsePlaylists = true;
						
						if (savedPlaylistId>0)
							{
								// Above mode 2, the adapter moves to the playlist list with its
								// enabled state off during the move, and the host rebuilds the
								// fragment. The size reset forces a rebind.
								if (getViewMode() > 2)
									{
										BrowseHelper.updateAdapter(this, null, getViewMode());
										listAdapter.setEnabled(false);
										listAdapter.findPosition("0");
										listAdapter.setEnabled(true);
										callback.switchFragment(this);
										viewWidth = 0;
										viewHeight = 0;
									} else
										if (getViewMode() > 1)
											{
												BrowseHelper.updateAdapter(this, null, getViewMode());
												
												PlaylistAdapter pa = listAdapter; 
												listAdapter = new DbListAdapter(getActivity(), 0, getView());
												listAdapter.findPosition("0");
												BrowseHelper.updateAdapter(this, listAdapter, 0);
												pa.reload();
											} else
												listAdapter.findPosition("0");
							} else
								browsePlaylists = listAdapter.goUp();
							
						if (browsePlaylists)
							{
								title = "";
								setHeaderText(title);
								
								String pl = listAdapter.getHeader();
								if (pl==null)
									return false;

								// The header after navigation gives the new list id; a null header
								// makes back go unhandled.
								savedPlaylistId = Integer.parseInt(pl);
								currentPlaylistId = savedPlaylistId;
								getActivity().supportInvalidateOptionsMenu();
							}
						
						return browsePlaylists;
					}
				
				return false;
			}
		

/**
 * The thumbnail indicator is cleared even when no maker was running.
 */
private void stopThumbnailing()
	{
		if (BSPThumbMaker.isRunning())
			BSPThumbMaker.abortSilently();
		callback.setThumbRunning(false);
	}		
	
		
		@Override
		public void onItemClick(BAdapterView<?> parent, View v, int position, long id) 
			{
				// Clicks from the custom widget are forwarded with a null parent, which the main
				// handler never reads.
				onItemClick((AdapterView<?>) null, v, position, id);
			}

		
		private void generateThumbnails(boolean active)
			{				
				// Thumbnail generation is skipped when the required component fails to load.
				if (!BSPCfd.ensureLoaded(getActivity()))
					return;
				
				// This flag blocks re-entry while the maker is being set up. It is cleared again
				// as soon as startWorker() returns.
				if (thumbMakerRunning)
					return;
				// When "pthmblan" is false only automatic starts are skipped; a menu request
				// (active) still proceeds.
				if (!PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("pthmblan", true) && !active)
					return;
				
				// No thumbnail size is known yet, so there is nothing to generate.
				if (BSPThumbMaker.sharedThumbWidth==0 || BSPThumbMaker.sharedThumbHeight==0)
					return;
				
				// An existing maker is aborted instead of being recreated.
				if (BSPThumbMaker.isRunning())
					{
						BSPThumbMaker.abort();
						return;
					}
				thumbMakerRunning = true;
				String cdir = PrefUtils.getCacheDir();
				BSPThumbMaker.createInstance(thumbHandler, BSPThumbMaker.sharedThumbWidth, BSPThumbMaker.sharedThumbHeight, getActivity());
				BSPThumbMaker.setDirectory(cdir);
				
				// The maker gets its own adapter, with no view and depth 1, positioned on the
				// current list, so it does not change the list on screen.
				PlaylistAdapter pa = new DbListAdapter(getActivity(), -50000, null);
				((DbListAdapter)pa).setDepth(1);
				pa.findPosition(listAdapter.getHeader());				
				BSPThumbMaker.setItems(pa, true);
				// The active flag from the caller is passed on as the LAN-only setting.
				BSPThumbMaker.setLanOnly(active);
				BSPThumbMaker.startWorker();
				
				thumbMakerRunning = false;
			}

		
		private class NetworkStateReceiver extends BroadcastReceiver
			{
				  @Override
				  public void onReceive(Context context, Intent intent)
				  	{
				  		// Updated on every Wi-Fi or connectivity broadcast; onItemClick checks it
				  		// before playing SMB items.
				  		lanAvailable = isNetworkConnected();
				    }
			}
		
		
		/**
		 * Redraws one row in place by passing its existing child view to the adapter's getView;
		 * positions that are not visible are ignored. Nothing happens while the fragment is not
		 * resumed.
		 */
		private void refreshItemView(int position, boolean dataChanged)
			{
				if (!resumed)
					return;
				
				if (dataChanged)
					listAdapter.onDataChanged();

				// Modes up to 2 use the ListView and mode 5 the GridView; the rest use the
				// gallery, falling back to the TwoWayView when there is no gallery.
				if (getViewMode() <= 2)
					{
						ListView lst = getListView();
						if (lst == null)
							return;
						int firstVisPos = lst.getFirstVisiblePosition();
						int lastVisPos = lst.getLastVisiblePosition();
						for (int i = firstVisPos; i <= lastVisPos; ++i) 
							{
								if (position == i) 
									{
										// Children are indexed from the first visible row; for
										// example, first visible 10 and position 12 give child 2.
										View cv = lst.getChildAt(i - firstVisPos);
										lst.getAdapter().getView(i, cv, lst);
										return;
									}
							}
					} else
						if (getViewMode() == 5)
							{
								GridView grd = (GridView)getView().findViewById(R.id.gridview);
								if (grd == null)
									return;
								int firstVisPos = grd.getFirstVisiblePosition();
								int lastVisPos = grd.getLastVisiblePosition();
								for (int i = firstVisPos; i <= lastVisPos; ++i) 
									{
										if (position == i) 
											{
												View cv = grd.getChildAt(i - firstVisPos);
												grd.getAdapter().getView(i, cv, grd);
												return;
											}
									}
							} else
								{
									BGallery gal = (BGallery)getView().findViewById(R.id.gallery);
									if (gal != null)
										{									
											int firstVisPos = gal.getFirstVisiblePosition();
											int lastVisPos = gal.getLastVisiblePosition();
											for (int i = firstVisPos; i <= lastVisPos; ++i) 
												{
													if (position == i) 
														{
															View cv = gal.getChildAt(i - firstVisPos);
															gal.getAdapter().getView(i, cv, gal);
															return;
														}
												}
										} else
											{
												TwoWayView twa = (TwoWayView)getView().findViewById(R.id.listtw);
												if (twa == null)
													return;
												
												int firstVisPos = twa.getFirstVisiblePosition();
												int lastVisPos = twa.getLastVisiblePosition();
												for (int i = firstVisPos; i <= lastVisPos; ++i) 
													{
														if (position == i) 
															{
																View cv = twa.getChildAt(i - firstVisPos);
																twa.getAdapter().getView(i, cv, twa);
																return;
															}
													}
											}
								}
			}


		@Override
		public int runCommand(int code)
			{
				// Code 1 reloads the list, but only when visible. It leaves selection mode and
				// notes whether a maker was running so it can restart it afterwards.
				if (code==1)
					{
						if (!userVisible)
							return 0;
						PrefUtils.clearCurrentId();
						if (listAdapter==null)
							return 0;
						listAdapter.setSelectionMode(false);
						boolean active = BSPThumbMaker.isRunning();
						stopThumbnailing();
						
						// Releasing and then positioning on the same header reloads the list,
						// after which the filter is applied again.
						listAdapter.release();
						listAdapter.findPosition(listAdapter.getHeader());
						if (searchFilter!=null)
							onPathSelected(searchFilter, true);
						if (active)
							generateThumbnails(false);
					} else
						if (code==3)
						{
							// Code 3 asks for a rebind check when visible; every code returns 0.
							if (userVisible)
								onGlobalLayout();
						}
				
				return 0;
			}


		@Override
		public boolean onPreDraw()
			{
				// Once a size has been bound the frame draws; otherwise this binds now and cancels
				// the current frame.
				if (viewWidth > 0 && viewHeight > 0)
					return true;
				onGlobalLayout();
				return false;
			}

		@Override
		public void onPathSelected(String path, boolean refresh) 
			{
				// Read before stopping, so thumbnails can be restarted on the filtered list.
				boolean thb = BSPThumbMaker.isRunning();
				stopThumbnailing();
				if (listAdapter!=null)
					{
						stopThumbnailing();

						// A null path clears the filter and restores all items, and does nothing
						// when no filter is set.
						if (path == null) 
							{
								if (searchFilter == null)
									return;
								searchFilter = null;
								listAdapter.restoreItems();
							} else 
								{
									listAdapter.filter(path);
									searchFilter = path;
								}
						
						if (thb)
							generateThumbnails(false);
						
						// Without refresh the data changes but the widget and header count are not
						// updated here.
						if (refresh)
							{
								listAdapter.notifyDataSetChanged();
							
								if (title.length()>0)
									setHeaderText(savedPlaylistId==0 ? title : title+"("+listAdapter.getCount()+")");
							}
					}				
			}

	}
