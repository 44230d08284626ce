/*
 * Row model for a file or folder with optional playback data, ordered by a sort mode held in one
 * static field shared by every instance. Callers set the mode with setSortMode before sorting, and
 * compareTo dispatches on it. Every mode puts directories before files and a '..' path before its
 * peers. It then orders by name, last played time or date.
 */
package com.nortalix.bsplayeran;

public class FileEntry implements Comparable
{
	@Override
	public int compareTo(Object arg) 
	{
		// Because of the cast, comparing against an object that is not a FileEntry throws
		// ClassCastException.
		return compareWithMode((FileEntry) arg);
	}
	
	private String displayName;
	private String path;
	private boolean directory;
	private boolean visible;
	private int type;
	private String label;
	private long duration;
	private long position;
	private long lastPlayed;
	private long date;
	private int rank;
	private boolean remote;
	
	/**
	 * The display name starts as the full path. remote is true when the path contains '://' and
	 * false for a null path.
	 */
	public FileEntry(String path, boolean isDirectory, long date, int type) 
	{
		this.path = "";
		this.displayName = "";
		this.visible = true;
		this.type = type;
		this.path = path;
		this.directory = isDirectory;
		duration = 0;
		position = 0;
		lastPlayed = 0;
		this.date = date;
		rank = 0;
		this.displayName = path;
		remote = (path != null) ? path.contains("://") : false;
	}
	
	public boolean isDirectory()
	{
		return directory;
	}
	
	public String getPath()
	{
		return path;
	}
	
	public String getDisplayName()
	{
		return displayName;
	}
	
	public long getDate()
	{
		return date;
	}

	public void setDisplayName(String s)
	{
		displayName = s;
	}

	public void setDuration(long duration)
	{
		this.duration = duration;
	}
	
	public void setPosition(long position)
	{
		this.position = position;
	}

	public long getDuration()
	{
		return duration;
	}
	
	public long getPosition()
	{
		return position;
	}
	
	public void setLabel(String label)
	{
		this.label = label;
	}
	
	public String getLabel() 
	{
		return label;
	}
	
	public void setRank(int rank)
	{
		this.rank = rank;
	}
	
	public int getRank()
	{
		return rank;
	}
	
	public void setLastPlayed(long lastPlayed) 
	{
		this.lastPlayed = lastPlayed;
	}
	
	public long getLastPlayed()
	{
		return this.lastPlayed;
	}
	/**
	 * Starts at 0, which is name ascending. Changing it affects every later comparison of every
	 * entry.
	 */
	private static int sortMode;
	public static void setSortMode(int mode)
	{
		sortMode = mode;
	}
	/**
	 * 0 is name ascending, 10 name descending, 1 and 11 last played ascending and descending, and
	 * 2 date ascending. Any other value sorts by date descending.
	 */
	public int compareWithMode(FileEntry arg0)
	{
		if (sortMode==0)
			return compareByName(arg0);
        else if (sortMode==10)
        	return compareByNameDesc(arg0);
		else if(sortMode==1)
			return compareByLastPlayedAsc(arg0);
		else if(sortMode==11)
			return compareByLastPlayedDesc(arg0);
		else if(sortMode==2)
			return compareByDateAsc(arg0);
		else
			return compareByDateDesc(arg0);
	}
	private int compareByName(FileEntry arg0)
	{
		// Throws when this entry's path is null. A null path on the argument fails in the '..'
		// check with NullPointerException.
		if (path == null) 
		{
			throw new IllegalArgumentException();
		} 
		else if (isDirectory() && !arg0.isDirectory()) 
		{
			return -1;
		} 
		else if (!isDirectory() && arg0.isDirectory()) 
		{
			return 1;
		} 
		else if(path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
		else 
		{
			// Case-insensitive, so 'a.mp4' and 'A.mp4' compare equal.
			return path.compareToIgnoreCase(arg0.getPath());
		}
	}
	private int compareByNameDesc(FileEntry arg0)
	{
		if (path == null) 
		{
			throw new IllegalArgumentException();
		} 
		else if (isDirectory() && !arg0.isDirectory()) 
		{
			return -1;
		} 
		else if (!isDirectory() && arg0.isDirectory()) 
		{
			return 1;
		} 
		else if(path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
        else if(isDirectory() && arg0.isDirectory())
        {
			return -(path.compareToIgnoreCase(arg0.getPath()));
        }
		else 
		{
			return -(path.compareToIgnoreCase(arg0.getPath()));
		}
	}

	private int compareByDateDesc(FileEntry arg0) 
    {
		if(isDirectory() && !arg0.isDirectory()) {
			return -1;
		}
		else if(!isDirectory() && arg0.isDirectory()) {
			return 1;
		}
		else if(path != null && path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
		else {
            // Newer first: dates 200 and 100 give -1, so the 200 entry goes ahead. Equal dates
            // give 0.
            if(date == arg0.getDate()) { return 0; }
            return (date > arg0.getDate()) ? -1 : 1;
        }
    }
	private int compareByDateAsc(FileEntry arg0) 
    {
		if(isDirectory() && !arg0.isDirectory()) {
			return -1;
		}
		else if(!isDirectory() && arg0.isDirectory()) {
			return 1;
		}
		else if(path != null && path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
		else {
	        if(date == arg0.getDate()) { return 0; }
	        return (date > arg0.getDate()) ? 1 : -1;
		}
    }
	private int compareByLastPlayedDesc(FileEntry arg0)
	{
		if(isDirectory() && !arg0.isDirectory()) {
			return -1;
		}
		else if(!isDirectory() && arg0.isDirectory()) {
			return 1;
		}
		else if(path != null && path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
        else if(isDirectory() && arg0.isDirectory() && path != null)
        {
        	return path.compareToIgnoreCase(arg0.getPath());
        }
		else {
            // The larger lastPlayed comes first, and equal times return 0.
            if(lastPlayed == arg0.getLastPlayed()) { return 0; }
            return (lastPlayed > arg0.getLastPlayed()) ? -1 : 1;
        }
    }
	private int compareByLastPlayedAsc(FileEntry arg0)
	{
		if(isDirectory() && !arg0.isDirectory()) {
			return -1;
		}
		else if(!isDirectory() && arg0.isDirectory()) {
			return 1;
		}
		else if(path != null && path.compareTo("..") == 0) {
			return -1;
		}
		else if(arg0.getPath().compareTo("..") == 0) {
			return 1;
		}
        else if(isDirectory() && arg0.isDirectory() && path != null)
        {
        	return path.compareToIgnoreCase(arg0.getPath());
        }
		else {
            if(lastPlayed == arg0.getLastPlayed()) { return 0; }
            return (lastPlayed > arg0.getLastPlayed()) ? 1 : -1;
        }
    }
}
