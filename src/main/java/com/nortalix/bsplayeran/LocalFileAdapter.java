package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import java.util.Collections;

import jcifs.smb.SmbAuthException;
import jcifs.smb.SmbFile;

/**
 * Adapter listing one folder of an SMB server through jcifs: the shares of smb://host/, or the
 * folders and files of smb://host/share/folder/. URLs carry their credentials in plain form
 * (encrypted ones are taken too). Each row keeps its full URL as its label, as the host rows of
 * AddHostTarget do, so getItemSubtitle gives the URL of any row, also in a copy.
 */
public final class LocalFileAdapter extends PlaylistAdapter
{
	private String currentPath;
	private String errorMessage;
	private String extensions;
	private boolean filterByExt;
	private boolean showHiddenFiles;
	private Context context;
	/** A folder findPosition listed, with its path, until notifyDataSetChanged shows it. */
	private SelectableList<FileEntry> listed;
	private String listedPath;

	public LocalFileAdapter(Context context, int imgWidth, View emptyView)
	{
		super(context);
		this.context = context;
		extensions = "";

		// -50000 means no thumbnail source, as for FileListAdapter.
		if (imgWidth != -50000)
			source = new ThumbnailAdapter(context, this, imgWidth, emptyView);

		release();
	}

	@Override
	public void reload()
	{
		if (source != null)
		{
			source.release();
			source = null;
		}
	}

	/**
	 * Reads the same list settings as the Files page: hidden entries and the media extension
	 * filter.
	 */
	@Override
	public void release()
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		showHiddenFiles = pref.getBoolean("pshowhidf", true);
		filterByExt = pref.getBoolean("pshowext", true);
		if (filterByExt)
			extensions = MediaScanner.extensions;
	}

	@Override
	public void bindView(int kind, int idx, View view)
	{
		source.updateSize(context, kind, idx, view);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		return source.getView(position, convertView, parent, android.R.layout.simple_list_item_1, items);
	}

	/**
	 * Lists the folder at url on the calling thread, a loading thread of AddHostTarget: the rows
	 * shown change only when notifyDataSetChanged is next called, on the UI thread. Returns 0 when
	 * it is listed, -2 when the server refuses the credentials and -1 on any other failure; then
	 * the list stays as it was and getErrorMessage tells why.
	 */
	@Override
	public int findPosition(String url)
	{
		String path = PrefUtils.decryptSmbUrl(url);
		if (!path.endsWith("/"))
			path = path + "/";

		SelectableList<FileEntry> newList = new SelectableList<FileEntry>();
		PlaylistStore dbHelper = new PlaylistStore(context);
		try
		{
			dbHelper.open();
			for (SmbFile entry : new SmbFile(path).listFiles())
			{
				if (!showHiddenFiles && entry.isHidden())
					continue;

				String fname = entry.getName();
				FileEntry tmpInfo;
				if (entry.isDirectory())
				{
					tmpInfo = new FileEntry(fname.substring(0, fname.length() - 1), true, entry.lastModified(), 0);
				}
				else
				{
					String ext = PrefUtils.getExtension(fname);
					if (filterByExt && !(ext.length() > 0 && extensions.contains("," + ext + ",")))
						continue;

					tmpInfo = new FileEntry(fname, false, entry.lastModified(), 0);
					// The file length is kept in the lastPlayed field, as on the Files page.
					tmpInfo.setLastPlayed(entry.length());

					// The library keeps SMB paths encrypted.
					Cursor cursor = dbHelper.getFileByPath(PrefUtils.encryptSmbUrl(entry.getPath()));
					if (cursor.moveToFirst() && cursor.getLong(1) != 0)
					{
						tmpInfo.setDuration(cursor.getLong(1));
						tmpInfo.setPosition(cursor.getLong(2));
					}
					cursor.close();
				}
				tmpInfo.setLabel(entry.getPath());
				newList.add(tmpInfo);
			}
		}
		catch (SmbAuthException e)
		{
			errorMessage = e.getMessage();
			return -2;
		}
		catch (Exception e)
		{
			errorMessage = e.getMessage();
			return -1;
		}
		finally
		{
			dbHelper.release();
		}

		FileEntry.setSortMode(PrefUtils.sortOrder);
		Collections.sort(newList);
		synchronized (this)
		{
			listed = newList;
			listedPath = path;
		}
		return 0;
	}

	/** Shows the folder findPosition listed last, if any, then notifies. */
	@Override
	public void notifyDataSetChanged()
	{
		synchronized (this)
		{
			if (listed != null)
			{
				restoreItems();
				items.clear();
				items.addAll(listed);
				currentPath = listedPath;
				listed = null;
			}
		}
		super.notifyDataSetChanged();
	}

	/**
	 * Goes up to the parent folder; false when there is none or it can't be listed.
	 */
	@Override
	public boolean goUp()
	{
		String parent = getParent();
		return parent != null && findPosition(parent) == 0;
	}

	/**
	 * True when the shown folder lies inside a share, so that Back goes up through goUp;
	 * false on a server's share list and while the host list is shown. AddHostTarget reads it so.
	 */
	public boolean isInsideShare()
	{
		return getParent() != null;
	}

	/**
	 * The shown folder's parent down to smb://host/, or null.
	 */
	private String getParent()
	{
		if (currentPath == null)
			return null;
		int hostEnd = currentPath.indexOf('/', "smb://".length());
		int cut = currentPath.lastIndexOf('/', currentPath.length() - 2);
		return cut >= hostEnd ? currentPath.substring(0, cut + 1) : null;
	}

	public String getErrorMessage()
	{
		return errorMessage;
	}

	/**
	 * The shown folder for the header, without the credentials.
	 */
	public String getCurrentPath()
	{
		if (currentPath == null)
			return "";
		PrefUtils.SmbUrl url = new PrefUtils.SmbUrl(currentPath);
		url.credentials = null;
		return url.rebuild();
	}

	/**
	 * The list then shows no folder (AddHostTarget fills it with the hosts).
	 */
	@Override
	public void clear()
	{
		super.clear();
		currentPath = null;
		listed = null;
	}

	@Override
	public String getHeader()
	{
		return currentPath;
	}

	@Override
	public String getItemSubtitle(int position)
	{
		return items.size() > position ? items.get(position).getLabel() : null;
	}

	@Override
	public String getItemPath(int position)
	{
		return getItemSubtitle(position);
	}

	@Override
	public String getItemUrl(int position)
	{
		return items.size() > position ? items.get(position).getPath() : null;
	}
}
