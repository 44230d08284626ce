package com.nortalix.bsplayeran;

/**
 * One row of the files table as PlaylistStore.getTrackInfo reads it.
 */
public class MediaRecord {
	public String name;
	public String path;
	public long length;
	public long size;
	public String format;
	public long mediaType;
	public String artist;
	public String album;
	public String genre;
}
