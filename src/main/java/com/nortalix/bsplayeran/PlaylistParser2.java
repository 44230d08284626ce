/*
 * Turns an M3U, HLS or PLS playlist, local or on an SMB share, into a list of FileEntry objects.
 * parse first finds the base for relative entries, then scans the lines for M3U entries; when it
 * meets a [playlist] header it stops and hands the file to parsePls, which reads it as an INI
 * file. Entries containing "://" are kept as given and titled with their address when they have no
 * title; all other entries get the base prefixed. Duration goes into the last-played field in
 * milliseconds. Read errors end parsing, and the entries gathered so far are returned.
 */
package com.nortalix.bsplayeran;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PlaylistParser2 {
	
	public static List<FileEntry> parse(String path){
		// The original location is kept for opening the file, since path may be replaced by the
		// .url file's address.
		String orgPath = path;
		boolean smbFile = path.startsWith("smb://");
		List<FileEntry> files = new ArrayList<FileEntry>();
		File urlFile = new File(PrefUtils.replaceExtension(path, ".url"));
		String urlPrefix = "";
		// a companion .url file holds the address the playlist was fetched from
		if(urlFile.exists() && urlFile.isFile() && urlFile.canRead()) {
			try {
				BufferedReader r = new BufferedReader(new FileReader(urlFile)); 
				String sLine = r.readLine();
				// an empty .url file leaves the playlist's own folder as the base
				if(sLine == null)
					sLine = path;
				path = sLine;
				r.close();
				urlPrefix = PrefUtils.getParentPath(sLine) + "/";
			} catch (Exception e) {}
		} 
		else {
			urlPrefix = PrefUtils.getParentPath(path) + "/";
		}
		String fileName = "";
		String title = "";
		boolean plsFile = false;
		try {
			BufferedReader r;
			if(smbFile) {
				jcifs.smb.SmbFileInputStream f = new jcifs.smb.SmbFileInputStream(orgPath);
				InputStream is = f;
				r = new BufferedReader(new InputStreamReader(is));
			} else {
				r = new BufferedReader(new FileReader(orgPath));
			}
			try {
				String sLine;
				while((sLine = r.readLine()) != null) {
					if(sLine.length() > 8192)
						continue;
					if(sLine.equalsIgnoreCase("[playlist]")) {
						plsFile = true;
						break;
					}
					if(sLine.contains("#EXTM3U"))
						continue;
					// HLS stream: the playlist itself becomes the only entry
					if(sLine.startsWith("#EXT-X-TARGETDURATION") || sLine.startsWith("#EXT-X-STREAM-INF")) {
						Date date = new Date();
						Timestamp ts = new Timestamp(date.getTime());
						if(title.length() <= 0)
							title = path;
						// The entry points at path, which holds the .url file's address when one
						// was read, not the local copy.
						FileEntry timeFileEntry = 	new FileEntry(path, false, ts.getTime(), 0);
						timeFileEntry.setLastPlayed(0);
						timeFileEntry.setDisplayName(title);
						timeFileEntry.setRank(1000);
						files.add(timeFileEntry);
						break;
					}
					int tdat;
					int duration = 0;
					// "#EXTINF:123,Title" gives duration 123 and title "Title"; the file name is
					// taken from the next line that is neither blank nor a comment, which may be null
					// at end of file.
					if((tdat = sLine.indexOf("#EXTINF:")) >= 0) {
						String inf = sLine.substring(tdat + 8);
						tdat = inf.indexOf(",");
						// tdat > 0 requires text before the comma; "#EXTINF:,Name" keeps duration
						// 0 but still takes "Name" as the title.
						if(tdat > 0) {
							try {
								duration = Integer.parseInt(inf.substring(0, tdat));
							} catch(NumberFormatException e){}
						}
						if(tdat >= 0)
							title = inf.substring(tdat + 1);
						fileName = r.readLine();
						while(fileName != null && (fileName.startsWith("#") || fileName.trim().length() == 0))
							fileName = r.readLine();
					} else if(sLine.startsWith("#") || sLine.trim().length() == 0)
						continue;
					else{
						// A bare line clears any title left from an earlier #EXTINF, so that title
						// is not reused.
						title = "";
						fileName = sLine;
					}
					
					// End of file after an #EXTINF yields no entry; the loop then ends at the next
					// read.
					if(fileName == null) 
						continue;
					
					FileEntry fileEntry;
					Date date = new Date();
					Timestamp ts = new Timestamp(date.getTime());
					
					if(fileName.contains("://")) {
						if(title.length() <= 0)
							title = fileName;
						fileEntry = new FileEntry(fileName, false, ts.getTime(), 0);
					} 
					else {
						fileEntry = new FileEntry(urlPrefix + fileName, false, ts.getTime(), 0);
					}
					
					// Seconds from #EXTINF become milliseconds; for example, 123 gives 123000.
					fileEntry.setLastPlayed(duration * 1000);
					fileEntry.setDisplayName(title);
					files.add(fileEntry);
				}
			} finally {
				r.close();
			}
		} catch(IOException ie) {}
		// Entries gathered before the [playlist] header are discarded, and the PLS parse reopens
		// the file from the start.
		if(plsFile)
			return parsePls(orgPath, urlPrefix);
		return files;
	}
	
	/**
	 * Parses an INI-style PLS file; reads fileN, titleN and lengthN for N from 1 up to
	 * numberofentries, stopping at the first missing fileN. Relative entries take urlPrefix, the
	 * base parse() found (the companion .url file's, else the file's own folder).
	 */
	public static List<FileEntry> parsePls(String path, String urlPrefix){
		boolean smbFile = path.startsWith("smb://");
		List<FileEntry> files = new ArrayList<FileEntry>();
	
		boolean error = false;
		BufferedReader fileReader = null;
		try {
			if(smbFile) {
				jcifs.smb.SmbFileInputStream f = new jcifs.smb.SmbFileInputStream(path);
				InputStream is = f;
				fileReader = new BufferedReader(new InputStreamReader(is));
			} 
			else{
				fileReader = new BufferedReader(new FileReader(path));
			}
		}
		catch(IOException io) {
			error = true;
		}
		
		if(error == false) {
			org.ini4j.Ini iniReader = null;
			
			try {
				iniReader = new org.ini4j.Ini();
				org.ini4j.Config iniConfig = iniReader.getConfig();
				if(iniConfig != null) {
					iniConfig.setLowerCaseOption(true);
					iniConfig.setLowerCaseSection(true);
				}
				iniReader.load(fileReader);
			} 
			catch (IOException e) {
				error = true;
			}
			if(error == false) {
				// Key names were lower-cased on load, so lookups use lower case; for example,
				// NumberOfEntries=3 reads file1 to file3.
				int nFiles = iniReader.get("playlist", "numberofentries", int.class);
				// Counts outside 1 to 9999 yield an empty list.
				if(nFiles > 0 && nFiles < 10000) {
					for(int i = 1; i <= nFiles; i++) {
						String fileName = iniReader.get("playlist", "file" + i);
						if(fileName == null) {
							break;
						} 
						String title = iniReader.get("playlist", "title" + i);
						if(title == null) 
							title = "";
						int duration = 0; 
						try {
							duration = iniReader.get("playlist", "length" + i, int.class);
						} 
						catch(Exception e) {}
						
						FileEntry fileEntry = null;
						Date date = new Date();
						Timestamp ts = new Timestamp(date.getTime());
						
						if(fileName.contains("://")) {
							if(title.length() <= 0)
								title = fileName;
							fileEntry = new FileEntry(fileName, false, ts.getTime(), 0);
						} 
						else {
							fileEntry = new FileEntry(urlPrefix + fileName, false, ts.getTime(), 0);
						}
						// Non-positive lengths are stored as 0; a length of 180 becomes 180000.
						fileEntry.setLastPlayed((duration > 0) ? duration * 1000 : 0L);
						fileEntry.setDisplayName(title);
						files.add(fileEntry);
					}
				}
			}
		}
		// The reader is closed here on every path that opened it, including a failed load.
		if(fileReader != null) {
			try {
				fileReader.close();
			}
			catch(IOException e) {}
		}
		return files;
	}

}
