/*
 * Imports media into a PlaylistStore database from local folders, SMB shares, playlist files or
 * URLs, either into a playlist or into the play queue. addPath inspects one path: a plain file or
 * URL is written to the store and queued at once, while folders, playlist files and URL lists go
 * to startBackgroundScan, whose ScanThread calls scanLocalPath or scanSmbPath. Those scanners walk
 * entries in name order, filter them by the comma-wrapped extensions list, recurse into subfolders
 * and report progress and completion to a Handler. The singleton's fields (cancel flag, collected
 * paths, added count, playlist flags) are shared by every scan on the instance and reset at the
 * start of each ScanThread run.
 */
package com.nortalix.bsplayeran;

import android.app.AlertDialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.EditText;

import com.nortalix.bspandroidl.free.R;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import jcifs.smb.SmbFile;

public class MediaScanner {	
	
	/**
	 * Set by cancel and cleared by startBackgroundScan; the scan loops check it after each entry
	 * and stop, still committing what was added so far.
	 */
	private boolean cancelled = false;
	/**
	 * Paths added during the current scan when path collection is on, otherwise null; ScanThread
	 * uses it afterwards to delete playlist rows that were not found.
	 */
	private List<String> addedPaths = null;
	/**
	 * Running total across all recursive calls of one scan; every twentieth addition sends a
	 * progress message.
	 */
	private int addedCount = 0;	
	/**
	 * Set whenever scanLocalPath parses a playlist file: true when it holds exactly one entry with
	 * rank 1000. Such an entry is never skipped, and the final message's extras get isHlsKey.
	 */
	private boolean singlePlaylist = false;
	/**
	 * Overwritten by every scanLocalPath call, recursive ones included; reported as isDirKey in
	 * the final message's extras.
	 */
	private boolean isPlaylist = false;
	private static MediaScanner instance;	
	/**
	 * Comma-wrapped list of accepted extensions; scanners look for ",ext," inside it, so
	 * ",mp3,flac," matches mp3 but "mp3,flac" would not.
	 */
	public static String extensions = "";
	
	/**
	 * Adds a leading and trailing comma if missing, e.g. "mp3,ogg" becomes ",mp3,ogg," while
	 * ",mp3," is returned unchanged; null passes through.
	 */
	public static String wrapCommas(String str) {
		if (str == null) return str;
		if (!str.startsWith(","))
			str = ","+str;
		if (!str.endsWith(","))
			str += ",";
		return str;		
	}
	
	/**
	 * Inverse of wrapCommas: strips at most one comma from each end, so ",mp3,ogg," becomes
	 * "mp3,ogg"; null passes through.
	 */
	public static String unwrapCommas(String str) {
		if (str == null) return str;
		if (str.startsWith(","))
			str = (String) str.subSequence(1, str.length());
		if (str.endsWith(","))			
			str = (String) str.subSequence(0, str.length()-1);		
		return str;		
	}	
	
	/**
	 * One shared negative-button listener for every dialog built below, wrapping Callback.noOp.
	 */
	private static final InputConfirmListener cancelClickListener = new InputConfirmListener(Callback.noOp);
	
	/**
	 * Builds, but does not show, a single-line name prompt; id 0 selects the "New playlist" title,
	 * any other id "Rename playlist". The EditText gets the fixed id R.id.bsp_deldlg_id, and OK is
	 * wired to an InputConfirmListener around successCallback.
	 */
	public static AlertDialog createPlaylistDialog(Context context, long id, Callback successCallback) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setCancelable(true);
		if (id == 0)
			builder.setTitle("New playlist");
		else
			builder.setTitle("Rename playlist");
		builder.setMessage("Playlist name");
		EditText input = new EditText(context);
		input.setId(R.id.bsp_deldlg_id);		
		input.setSingleLine(true);
		builder.setView(input);					
				
		builder.setPositiveButton(android.R.string.ok, new InputConfirmListener(successCallback));
		builder.setNegativeButton(R.string.s_cancel, cancelClickListener);
		
		AlertDialog dialog = builder.create();
		
		return dialog;
		
	}		
	
	/**
	 * Case-insensitive match of the extension against m3u, m3u8 and pls.
	 */
	public static boolean isPlaylistFile(String path) {
		return ((PrefUtils.getExtension(path)).equalsIgnoreCase("m3u") || (PrefUtils.getExtension(path)).equalsIgnoreCase("m3u8") || (PrefUtils.getExtension(path)).equalsIgnoreCase("pls"));
	}
	
	public static String normalizeUrl(String url) {		
		return url.replaceFirst("//:@", "//");
	}
	
	/**
	 * Lazily creates the one shared instance; synchronized so concurrent first calls get the same
	 * object.
	 */
	public static synchronized MediaScanner getInstance() {
		if (instance == null) instance = new MediaScanner();
		return instance;
	}
	
	/**
	 * Only raises the flag; a running scan stops at its next entry check.
	 */
	public void cancel() {
		cancelled = true; 
	}
	
	/**
	 * Scans one local folder, playlist file or single file and adds matching media to playlistId
	 * or to the queue, returning how many entries were added, subfolders included. playlistId -1
	 * asks for a playlist named after the folder, created on the first add and pruned of missing
	 * files at the end.
	 */
	public int scanLocalPath(PlaylistStore store, String path, long playlistId, boolean queue, boolean recursive, boolean checkExisting, int depth, Handler handler) {
		File file; String[] filelist = null; List<FileEntry> playlistList = null; boolean playlistMode = false;

		// Calls deeper than depth 10 add nothing, which bounds the recursion below.
		if (depth > 10) return 0; 

		String playlistName = "Default";
		
		boolean playlistFile = isPlaylistFile(path);
		
		// Overwritten by every call, recursive ones included, so it reflects the last path
		// scanned.
		isPlaylist = playlistFile;
		
		boolean newPl = false; 

		// -1 is only accepted for existing directories; the name is the last path part after
		// stripping a trailing slash, e.g. "/sdcard/Music/" gives "Music", and names starting with
		// a dot are rejected.
		if (playlistId == -1) {
			newPl = true;
			file = new File(path);
			if (!file.isDirectory()) return 0;
			if (!file.exists()) return 0;
			String newPath = file.getAbsolutePath();
			int len = newPath.length();
			if (newPath.contains("/"))
				if ((newPath.lastIndexOf("/")+1) == len)
					newPath = newPath.substring(0, len-1);
			playlistName = PrefUtils.getFileName(newPath);
			if (playlistName.startsWith(".")) return 0;
		}

		file = new File(path);					

		// Playlist entries keep file order and are not sorted, so index i below also indexes
		// playlistList when fetching display names.
		if (playlistFile) {					
			store.setPlayMode(1);
			playlistMode = true;
			playlistList = PlaylistParser2.parse(path);						
			filelist = new String[playlistList.size()];
			singlePlaylist = playlistList.size() == 1 && playlistList.get(0).getRank() == 1000;
			int x = 0;
			for (FileEntry entry : playlistList) {
				filelist[x] = entry.getPath();
				x++;
			}
		} else {
			store.setPlayMode(0);
			// listFiles returns null for a plain file, which is then scanned as a one-entry list.
			File[] files = file.listFiles();
			if (files == null && file.isFile()) {
				filelist = new String[1];
				PrefUtils.getFileName(file.getAbsolutePath());
				filelist[0] = file.getAbsolutePath();			
			} else if (files != null) {
				String[] newlist = new String[files.length];
				int x = 0;						
				for (File f : files) {
					String filename = PrefUtils.getFileName(f.getAbsolutePath());
					// A .nomedia entry makes the whole folder, subfolders included, yield 0 before
					// anything is written.
					if (filename.equals(".nomedia")) return 0;
					newlist[x] = f.getAbsolutePath();
					x++;
				}
				filelist = newlist;
			}
		}

		if (filelist != null && filelist.length > 0) {
			// Folder entries are sorted case-insensitively by full path, e.g. "b.mp3" before
			// "C.mp3".
			if (!playlistMode)
				Arrays.sort(filelist, new Comparator(){
					public int compare(Object str1, Object str2){
						return compareNames(str1, str2);
					}
					public int compareNames(Object str1, Object str2){
						if(str1 != null)
							return ((String) str1).compareToIgnoreCase((String) str2);
						return -1;
					}				
				});						

			// All inserts share one transaction, which is split around each recursive call.
			store.beginTransaction();

			int index = 1;

			// Queue inserts start at store.getMaxSord() and count up; playlist inserts ignore
			// index.
			if (queue)
				index = store.getMaxSord();

			// i follows the position in filelist and must advance on every path through the loop,
			// each continue included, so playlistList.get(i) stays aligned.
			int cnt = 0, i=0;

			for (String str : filelist) {
				File f = new File(str);

				// Any entry containing "://" is a URL: it skips the extension filter and the
				// rar/playlist skip, and smb URLs are stored encrypted by PrefUtils.encryptSmbUrl.
				boolean netMode = str.contains("://");
				boolean smbMode = str.startsWith("smb://");				

				if (netMode || f.isFile()) {					
					// A name without an extension wraps to ",,", which the length check rejects.
					String ext = "," + PrefUtils.getExtension(f.getName()) + ",";					
					boolean extOk = netMode ||
					(ext.length() > 2 && extensions.contains(ext));
					if (extOk) {	
						if (netMode) {
							if (smbMode) {
								str = PrefUtils.encryptSmbUrl(str);	
							} 
						} else {
							str = f.getAbsolutePath();
						}
						boolean skip = false;
						// Nested playlist files are skipped, and rar files unless
						// isUncompressedRar accepts them; a single-entry rank-1000 playlist
						// bypasses this.
						if (netMode || singlePlaylist) skip = false;
						else skip = ((ext.equals(",rar,") && !isUncompressedRar(str)) 
								||  ext.equals(",m3u,") || ext.equals(",m3u8,") || ext.equals(",pls,")) ;
						if (!skip) {							
							if (addedPaths != null)
								addedPaths.add(str);						
							addedCount++;
							// Progress goes out on additions 20, 40, 60 and so on, counted over
							// the whole scan.
							if (addedCount % 20 == 0 && handler != null)
								handler.sendMessage(handler.obtainMessage(Constants.msgOpen, Constants.msgCopy, addedCount));
							// the folder's playlist is looked up or created once, on the first file added
							if (newPl && playlistId < 0) {
								playlistId = store.getPlaylistIdByTitle(playlistName);
								if (playlistId < 0)
									playlistId = store.addPlaylist(playlistName, 0);
							}
							// Existing rows are reused by path; with checkExisting a file already
							// in the playlist is neither re-added nor counted, though it was
							// recorded in addedPaths above.
							long fileId = store.getFileIdByPath(str);
							if (fileId <= 0) {							
								// Display names come from the playlist entry when one is set,
								// otherwise the file name.
								String filen = playlistMode && !TextUtils.isEmpty(playlistList.get(i).getDisplayName()) ? playlistList.get(i).getDisplayName() : f.getName();
								fileId = store.addFile(str, filen, 0, 0, f.length(), f.lastModified());
							} else if (checkExisting) {
								if (store.isFileInPlaylist(playlistId, fileId)) {
									if (cancelled) break; else { i++; continue; }
								}
							}
							if (queue) {
								store.addToQueue(fileId, index);								
								index++;
							} else {
								store.addFileToPlaylist(playlistId, fileId);
							}
							cnt++;
						} else {
							i++;
							continue;
						}
					}						
				} else {
					// Subfolders starting with a dot are ignored. The transaction is committed
					// before recursing because the nested call begins and commits its own, then a
					// new one is begun; with newPl each subfolder gets -1 and so its own playlist
					// named after it.
					if (recursive) {
						if (f.isDirectory()) {
							String newPath = f.getAbsolutePath();
							String dirname = PrefUtils.getFileName(newPath);
							if (!dirname.startsWith(".")) {
								store.commitTransaction();
								cnt += scanLocalPath(store, newPath, newPl ? -1 : playlistId, queue, recursive, checkExisting, depth+1, handler);
								store.beginTransaction();
							}
						}
					}					
				}					
				// Breaking still reaches the commit below, keeping rows added so far.
				if (cancelled) break;
				i++;
			}

			store.commitTransaction();

			// Only folder playlists requested with -1 are pruned of local files that no longer
			// exist.
			if (newPl) {			
				removeMissingEntries(store, playlistId);
			}

			return cnt;

		}

		return 0;
	}
	
	/**
	 * SMB counterpart of scanLocalPath with the same ordering, filtering, progress and counting
	 * rules, but with no depth limit, no .nomedia check, no folder playlist creation and no
	 * single-entry playlist exception. Errors while opening or listing the path are swallowed; if
	 * no list results, 0 is returned.
	 */
	public int scanSmbPath(PlaylistStore store, String path, long playlistId, boolean queue, boolean recursive, boolean checkExisting, Handler handler) {
		List<FileEntry> playlistList = null; boolean playlistMode = false;		
		SmbFile file = null; String[] filelist = null;
		boolean playlistFile = isPlaylistFile(path);
		if (playlistFile) {
			store.setPlayMode(1);
			playlistMode = true;
			playlistList = PlaylistParser2.parse(normalizeUrl(path));
			filelist = new String[playlistList.size()];
			int x = 0;
			for (FileEntry entry : playlistList) {
				filelist[x] = entry.getPath();
				x++;
			}
		} else {
			store.setPlayMode(0);
			try {
				// The normalized URL is used for listing, and the children's canonical paths
				// become the entries.
				file = new SmbFile(normalizeUrl(path));
				SmbFile[] sfiles = null;
				if (file.isDirectory())
					sfiles = file.listFiles();
				if (sfiles == null && file.isFile()) {					
					filelist = new String[1];
					try {
						PrefUtils.getFileName(file.getCanonicalPath());
						filelist[0] = file.getCanonicalPath();
					} catch(Exception ex) {
					}					
				} else if (sfiles != null) {
					filelist = new String[sfiles.length];
					try {
						int x = 0;						
						for (SmbFile f : sfiles) {
							filelist[x] = f.getCanonicalPath();
							x++;
						}						
					} catch (Exception ex) {						
					}
				} 
			} catch (Exception ex) {
			}
		}
		// Requires that the SMB path opened or a playlist was parsed, and that at least one entry
		// exists.
		if ((file != null || playlistFile) && filelist != null && filelist.length > 0) {
			if (!playlistMode)
				Arrays.sort(filelist, new Comparator(){
					public int compare(Object str1, Object str2){
						return compareNames(str1, str2);
					}
					public int compareNames(Object str1, Object str2){
						if(str1 != null)
							return ((String) str1).compareToIgnoreCase((String) str2);
						return -1;
					}				
				});
			store.beginTransaction();

			int index = 1;

			if (queue)
				index = store.getMaxSord();

			int cnt = 0, i=0;

			for (String str : filelist) {
				file = null;
				// Here only non-smb URLs count as network entries; smb entries are opened as
				// SmbFile so their type, size and time can be read.
				boolean netMode = !str.toLowerCase().contains("smb://") && str.contains("://");
				if (!netMode)
					try {
						file = new SmbFile(str);
					} catch (MalformedURLException ex) {
					}
				boolean isFile = false, isDirectory = false;
				long size =0, modified = 0;
				// Metadata is read once per entry; an SmbException leaves it as not a file, not a
				// folder, size 0 and time 0, so the entry is then ignored.
				if (!netMode && file != null)
					try {								
						isFile = file.isFile();
						isDirectory = file.isDirectory();					
						if (!netMode && isFile)
							size = file.length();
						if (!netMode && isFile)
							modified = file.lastModified();
					} catch (jcifs.smb.SmbException ex) {
					}
				if (isFile || netMode) {
					String filename = netMode ? str : file.getName();
					String ext = PrefUtils.getExtension(filename);
					if (netMode || (ext.length() > 0 && extensions.contains("," + ext + ","))) {
						// The stored path is the encrypted SmbFile path; the rar check decrypts it
						// again to open the archive.
						if (!netMode)
							str = PrefUtils.encryptSmbUrl(file.getPath());
						boolean skip = false;
						if (netMode) skip = false;
						else skip = ((ext.equals("rar") && !isUncompressedRarSmb(PrefUtils.decryptSmbUrl(str))) ||  ext.equals("m3u") || ext.equals("m3u8") || ext.equals("pls")) ;						
						if (!skip) {
							if (addedPaths != null)
								addedPaths.add(str);						
							addedCount++;
							if (addedCount % 20 == 0 && handler != null)
								handler.sendMessage(handler.obtainMessage(Constants.msgOpen, Constants.msgCopy, addedCount));							
							long fileId = store.getFileIdByPath(str);
							if (fileId <= 0) {							
								String filen = playlistMode && !TextUtils.isEmpty(playlistList.get(i).getDisplayName()) ? playlistList.get(i).getDisplayName() : filename;
								fileId = store.addFile(str, filen, 0, 0, size, modified);
							} else if (checkExisting) {
								if (store.isFileInPlaylist(playlistId, fileId)) {
									if (cancelled) break; else { i++; continue; }
								}
							}
							if (queue) {
								store.addToQueue(fileId, index);
								index++;
							} else {
								store.addFileToPlaylist(playlistId, fileId);
							}
							cnt++;
						} else {
							i++;
							continue;
						}
					}						
				} else if (!netMode){
					if (recursive) {
						if (isDirectory) {
							String newPath = file.getPath();
							store.commitTransaction();
							// Recursion keeps the same playlistId, committing around the nested
							// call as in scanLocalPath.
							cnt += scanSmbPath(store, newPath, playlistId, queue, recursive, checkExisting, handler);
							store.beginTransaction();
						}
					}					
				}					
				if (cancelled) break;	
				i++;
			}
			store.commitTransaction();
			return cnt;
		}
		return 0;
	}
	
	/**
	 * Reverses the two bytes of a short, e.g. 0x1234 becomes 0x3412, turning a little-endian value
	 * read by the big-endian DataInputStream into its real value.
	 */
	private static short swapShortBytes(short s)
    {
            return (short)(((s >>> 8) & 0xff) |
                    ((s << 8) & 0xff00));
    }
    
    /**
     * Reverses all four bytes: each half is byte-swapped and the halves are exchanged, so
     * 0x11223344 becomes 0x44332211.
     */
    private static int swapIntBytes(int i)
    {
            short[] sParts = {
                            swapShortBytes((short)((i >>> 16) & 0xffff)),
                            swapShortBytes((short)(i & 0xffff))
                    };
            return ((int)(sParts[1])<<16) & 0xffff0000 |
                    ((int)(sParts[0])) & 0xffff;
    }
	
	// Returns true if the first file stored in the RAR archive is not compressed (method 0x30)
	private  boolean isUncompressedRar(String path) {
		DataInputStream ois = null;
		try {
			ois = new DataInputStream(new BufferedInputStream(new FileInputStream(path)));
		} catch (FileNotFoundException e) {
			return false;
		};
		try {
			// The file must start with the expected int and short signature; one more byte is then
			// skipped.
			if (ois.readInt() != 0x52617221 || ois.readShort() != 0x1A07)
				if (ois != null) {
					ois.close();
					return false;
				}
				ois.skip(1);
				int i = 0;
				// i roughly counts header bytes consumed; the search gives up after 256, or at the
				// first block whose type byte is 116.
				while (i < 256) {
					ois.skip(2);
					byte head = ois.readByte();
					// Type 115 blocks are stepped over using their little-endian size, plus a
					// four-byte extra size when bit 0x8000 of the preceding field is set; 7 bytes,
					// or 11 with the extra size, were already read.
					if (head == 115) {
						i += 4;						
						short avb = swapShortBytes(ois.readShort());
						short size = swapShortBytes(ois.readShort());
						boolean AV = (avb & 0x8000) != 0;
						if (AV) {
							int addsize = swapIntBytes(ois.readInt());
							int len = (size+addsize)-11;
							ois.skip(len);
							i += 4+size+addsize;
						} else {
							ois.skip(size-7);
							i += size;
						}						
					} else if (head == 116) {
						short flags = swapShortBytes(ois.readShort());
						boolean Solid = (flags & 1) == 1;
						boolean Encr = (flags & 7 << 5) == 7 << 5;
						if (Solid || Encr)
							break;
						ois.skip(20);
						byte meth = ois.readByte();
						if (meth == 0x30) {
							if (ois != null)
								ois.close(); 
							return true;							
						} else {
							break;
						}
					} else
						i+=3;
				} 			
				if (ois != null) {
					ois.close();
					return false;
				}						
		} catch (IOException e) {
			// Any read error, including reaching the end of the file, yields false after closing
			// the stream.
			try {
				ois.close();
			} catch (IOException e2) {
			}
			return false;
		}		
		return false;
	}
	
	// Same check as isUncompressedRar, reading the archive over SMB
	private  boolean isUncompressedRarSmb(String path) {
		DataInputStream ois = null;
		try {
			// Opens the archive through jcifs; connection and URL errors give false, as does any
			// read error below.
			ois = new DataInputStream(new BufferedInputStream(new jcifs.smb.SmbFileInputStream(path)));
		} catch (jcifs.smb.SmbException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		} catch (UnknownHostException e) {
			return false;
		};
		try {
			// Same signature check and block walk as isUncompressedRar.
			if (ois.readInt() != 0x52617221 || ois.readShort() != 0x1A07)
				if (ois != null) {
					ois.close();
					return false;
				}
				ois.skip(1);
				int i = 0;
				while (i < 256) {
					ois.skip(2);
					byte head = ois.readByte();
					if (head == 115) {
						i += 4;						
						short avb = swapShortBytes(ois.readShort());
						short size = swapShortBytes(ois.readShort());
						boolean AV = (avb & 0x8000) != 0;
						if (AV) {
							int addsize = swapIntBytes(ois.readInt());
							int len = (size+addsize)-11;
							ois.skip(len);
							i += 4+size+addsize;
						} else {
							ois.skip(size-7);
							i += size;
						}						
					} else if (head == 116) {
						short flags = swapShortBytes(ois.readShort());
						boolean Solid = (flags & 1) == 1;
						boolean Encr = (flags & 7 << 5) == 7 << 5;
						if (Solid || Encr)
							break;
						ois.skip(20);
						byte meth = ois.readByte();
						if (meth == 0x30) {
							if (ois != null)
								ois.close(); 
							return true;							
						} else {
							break;
						}
					} else
						i+=3;
				} 
				if (ois != null) {
					ois.close();
					return false;
				}						
		} catch (IOException e) {
			try {
				ois.close();
			} catch (IOException e2) {
			}
			return false;
		}		
		return false;
	}	
	
	/**
	 * Deletes rows of the playlist whose local path no longer exists and returns how many; URL
	 * entries are kept. Column 0 holds the value passed to deleteFile and column 1 the path.
	 */
	private int removeMissingEntries(PlaylistStore store, long playlistId) {
		Cursor 
		cur = store.getPlaylistFiles(playlistId, null);
		int n = 0;		
		store.beginTransaction();
		// Runs at most once, since cur is set to null after one pass; a null cursor skips the
		// work, but the transaction is still committed.
		while (cur != null) {
			cur.moveToFirst(); 
			while (!cur.isAfterLast()) {
				String path = cur.getString(1);
				if (path.contains("://")) {
					cur.moveToNext();
					continue;
				}
				File f = new File(path);
				if (!f.exists()) {
					store.deleteFile(cur.getLong(0));
					n++;
				} 
				cur.moveToNext();	
			}
			cur.close(); 
			cur = null;
		}
		store.commitTransaction();
		return n;
		
	}
	
	/**
	 * Returns at once; results arrive later through handler. cancelled is cleared first, and
	 * MediaScanThread.stopActive is called before the new ScanThread starts.
	 */
	public void startBackgroundScan(Context context, boolean smb, Handler handler, String path, long playlistId, boolean queue, boolean recursive, boolean collectPaths, Bundle b, ArrayList<String> urllist) {
		cancelled = false;
		MediaScanThread.stopActive();
		(new ScanThread(context, smb, handler, path, playlistId, queue, recursive, collectPaths, b, urllist)).start();		
	}
	
	/**
	 * Adds one user-chosen path. A plain file or URL is stored and queued synchronously and the
	 * handler told; a folder, playlist file or non-null urllist starts a background scan into the
	 * queue. Returns 0 only when a background scan was started, and -1 otherwise, including a
	 * missing path or a finished direct add.
	 */
	public int addPath(Context context, Handler handler, String path, boolean queue, boolean removeMarks, boolean isUrl, int depth, boolean asyncSmb, Bundle b, ArrayList<String> urllist) {
		File file = null; int index2 = 1; SmbFile smbfile = null;
		long size = 0, modified = 0;
		boolean isFile = false, isDirectory = false;
		
		boolean smbMode = path.startsWith("smb://");		
		boolean playlistFile = isPlaylistFile(path);
		boolean singleMode = true;
		
		// Playlist files and URL lists go to the scanner without touching the filesystem here.
		if (playlistFile || urllist != null) {
			singleMode = false;
			isDirectory = true;
			isFile = false;
		} else {		
			if (smbMode && !isUrl) {
				boolean exists = false;				
				try {
					smbfile = new SmbFile(normalizeUrl(path));
				} catch (MalformedURLException e1) {					
				}
				// With asyncSmb the SMB lookups run on a SmbInfoLoader thread while this one waits
				// in join, so its results are visible once join returns. The synchronous branch
				// leaves modified at 0.
				if (asyncSmb) {
					SmbInfoLoader loader = new SmbInfoLoader(smbfile);
					loader.start();
					try {
						loader.join();
					} catch (InterruptedException ex) {
					}
					exists = loader.isExists();
					if (exists) {
						isFile = loader.isFile();
						isDirectory = loader.isDirectory();
						if (isFile) {
							size = loader.getSize();						
							modified = loader.getModified();
						}
					}
				} else {
					try {
						if (smbfile != null) exists = smbfile.exists();
						if (!isUrl && exists) {
							isFile = smbfile.isFile();
							isDirectory = smbfile.isDirectory();					
							if (isFile)
								size = smbfile.length();
						}					
					} catch (jcifs.smb.SmbException ex) {						
					}
				}
				if (!exists) return -1;
			} else if (!isUrl) {
				file = new File(path);
				if (!file.exists()) return -1;				
				isFile = file.isFile();
				isDirectory = file.isDirectory();
				if (isFile)
					size = file.length();
			} else {
				// added as is, without checking the path
				isFile = true;
				isDirectory = false;
			}			
		}
		
		PlaylistStore store = new PlaylistStore(context); store.open();
		
		// Without queue, the queue is cleared and the file placed at index 1; with queue, it goes
		// at store.getMaxSord().
		if (singleMode && isFile) {
			store.setPlayMode(0);		
			PrefUtils.ready = true;							
			if (!queue)
				store.clearQueue();						
			// SMB paths are stored encrypted, the same form the scanners use, so getFileIdByPath
			// can find rows they added.
			if (!isUrl && smbMode) path = PrefUtils.encryptSmbUrl(path);
			long fileId = store.getFileIdByPath(path);
			if (fileId <= 0) {
				String filename = isUrl ? path : PrefUtils.getFileName(path);
				// For content URIs the name is taken from the URI's last path segment instead of
				// the whole string.
				if (path != null && path.toLowerCase().startsWith("content:/")) {
					String tphurl = Uri.parse(path).getLastPathSegment();					
					filename = PrefUtils.getFileName(tphurl);
				}				
				fileId = store.addFile(path, filename, 0, 0, size, modified);
			} else {		
				// removeMarks resets the saved position of an already known file to 0.
				if (removeMarks) store.setPosition(fileId, 0); 
			}
			if (queue) {				
				index2 = store.getMaxSord();
			}				
			store.addToQueue(fileId, index2);			
			// After replacing the queue, the first row of the re-sorted queue is handed to
			// PrefUtils.refreshCursor.
			if (!queue) {
				Cursor c = store.getSortedQueueCursor(PrefUtils.getSortSql());					
				if (c != null && c.getCount() > 0) {							
					c.moveToFirst(); PrefUtils.refreshCursor(c);
				}						
			}
			store.release();
			// arg1 is msgRename when the file was queued and msgClose when it replaced the queue;
			// arg2 is -1.
			Message msg = handler.obtainMessage(Constants.msgOpen, queue ? Constants.msgRename : Constants.msgClose, -1);
			if (b != null)				
				msg.setData(b);				
			handler.sendMessage(msg);
		} else {
			if (isDirectory) {						
				PrefUtils.ready = true;					
				if (!queue)
					store.clearQueue();
				store.release();
				// Directory scans always add to the queue with playlistId 0 and no path
				// collection; recursion follows the precuradd preference, true by default.
				startBackgroundScan(context, smbMode, handler, path, 0, true, PrefUtils.getBooleanPref(context, "precuradd", true), false, b, urllist);
				return 0;
			}
		}
		return -1;
	} 
	
	/**
	 * Fetches SMB existence, type, size and modification time on its own thread; addPath reads the
	 * getters after join. A null SmbFile or null canonical path reports not existing, and an
	 * SmbException keeps whatever was read before it.
	 */
	class SmbInfoLoader extends Thread {
		
		private boolean exists = false, directory = false, file = false;
		private long size = 0, modified = 0; 
		private SmbFile smbFile = null; 
		private String errorMessage;
		
		SmbInfoLoader(SmbFile smbFile) {
			this.smbFile = smbFile;
		}
		
		@Override
		public void run() {
			try {
				if (smbFile != null) {
					if (smbFile.getCanonicalPath() != null)
						exists = smbFile.exists();
					else
						exists = false;
				} 
				if (exists) {
					file = smbFile.isFile();
					directory = smbFile.isDirectory();					
					if (file) {
						size = smbFile.length();
						modified = smbFile.lastModified();
					}
				}
			} catch (jcifs.smb.SmbException ex) {
				errorMessage = ex.getMessage();
			}			
		}
		
		public boolean isExists() {
			return exists;
		}
		
		public boolean isDirectory() {
			return directory;
		}
		
		public boolean isFile() {
			return file;
		}

		public long getSize() {
			return size;
		}

		public long getModified() {
			return modified;
		}
	}
	
	/**
	 * Runs one background scan on the singleton's shared state and reports start, progress and the
	 * final count to handler, holding a screen wake lock throughout.
	 */
	class ScanThread extends Thread {
		
		private Handler handler; 
		private String path;
		private ArrayList<String> paths; 
		private long playlistId;
		private boolean queue;
		private boolean recursive;
		private Context context;		
		private boolean smb;
		private Bundle extras;
		private boolean collectPaths;
		private PlaylistStore database;
		
		ScanThread(Context context, boolean smb, Handler handler, String path, long playlistId, boolean queue, boolean recursive, boolean collectPaths, Bundle extras, ArrayList<String> paths) {
			this.handler = handler; this.path = path; this.playlistId = playlistId;
			this.queue = queue; this.recursive = recursive;
			this.collectPaths = collectPaths; this.context = context;
			this.smb = smb;
			this.extras = extras;
			this.paths = paths;
		}
		
		@Override
		public void run() {			
			// The first message marks the scan start with msgOpen and msgDelete.
			handler.sendMessage(handler.obtainMessage(Constants.msgOpen, Constants.msgDelete, 0));
			PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock cpuWakeLock = null;
			if (pm != null) {
				// SCREEN_BRIGHT_WAKE_LOCK keeps the screen on, and ON_AFTER_RELEASE extends that
				// briefly after the release at the end of run.
				cpuWakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ON_AFTER_RELEASE, "NortaLixWL");
				if (cpuWakeLock != null) 	cpuWakeLock.acquire();
			}			
			// Resets per-scan state, since the scanners append to addedPaths and addedCount across
			// recursive calls.
			if (addedPaths != null) {
				addedPaths.clear(); addedPaths = null;				
			}
			if (collectPaths) {
				addedPaths = new ArrayList<String>(); 
			}
			addedCount = 0;			
			singlePlaylist = false; isPlaylist = false;
			database = new PlaylistStore(context); 
			database.open();
			int result = 0;
			
			if (paths == null) {
				if (smb) {
					// collectPaths is also passed as checkExisting, so collecting scans do not
					// re-add files already in the playlist.
					result = scanSmbPath(database, path, playlistId, queue, recursive, collectPaths, handler);
				} else {
					result = scanLocalPath(database, path, playlistId, queue, recursive, collectPaths, 0, handler);
				}
			} else {
				// Each listed path is scanned in turn into the same playlistId and the counts
				// summed.
				for (String str : paths) {
					if (smb) {
						result += scanSmbPath(database, str, playlistId, queue, recursive, collectPaths, handler);
					} else {
						result += scanLocalPath(database, str, playlistId, queue, recursive, collectPaths, 0, handler);
					}
				}
			}
			
			if (paths != null) {
				// The caller's list is emptied after use.
				paths.clear(); paths = null;
			}
			
			int deleted = -1;
			
			// remove playlist entries that were not found in this scan
			if (addedPaths != null) {
				// Playlist rows whose path was not reached in this scan are deleted. An empty
				// collection deletes nothing, so a scan that found no files leaves the playlist
				// intact; deleted stays -1 when paths were not collected.
				if (addedPaths.size() > 0) {
					Cursor cur = database.getPlaylistFiles(playlistId, null);
					deleted = 0; database.beginTransaction();
					while (cur != null) {
						cur.moveToFirst(); 
						while (!cur.isAfterLast()) {
							String path = cur.getString(1);							
							if (!addedPaths.contains(path)) {
								database.deleteFile(cur.getLong(0));
								deleted++;
							}						
							cur.moveToNext();	
						}
						cur.close(); 
						cur = null;
					}	
					database.commitTransaction();
				} else {
					deleted = 0;
				}
				addedPaths.clear(); addedPaths = null;
			}						
			
			// A pending playlist is marked ready only if this scan added or removed something in
			// it.
			if ((deleted > 0 || result > 0) && PrefUtils.pendingId == playlistId) {
				PrefUtils.ready = true;
				PrefUtils.pendingId = -1;
			}
			
			database.release();				
			
			// Final message: arg1 msgRename for queue scans and msgClose otherwise, arg2 the added
			// count, obj the deleted count as text when pruning ran, and extras flagged for
			// single-entry playlists or playlist-file scans.
			Message msg = handler.obtainMessage(Constants.msgOpen, queue ? Constants.msgRename : Constants.msgClose, result);
			if (extras != null) {
				if (singlePlaylist) extras.putBoolean(Constants.isHlsKey, true);
				if (isPlaylist) extras.putBoolean(Constants.isDirKey, true);
				msg.setData(extras);				
			}
			if (deleted >= 0)
				msg.obj = Integer.toString(deleted);					

			handler.sendMessage(msg);
			
			// Released only after the final message is sent.
			if (cpuWakeLock != null)
				cpuWakeLock.release();
		}
	}
	
	
}
