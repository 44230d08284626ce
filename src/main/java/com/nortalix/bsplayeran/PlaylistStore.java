/*
 * Keeps a music player's library in a SQLite database named "data" at schema version 7. It holds
 * the files with their play statistics, the built-in and user playlists, the play queue, and
 * artist, album and genre lookup tables. A nested helper shares one SQLiteOpenHelper across every
 * store through a static reference count. open() takes a reference and a writable database, and
 * close() or release() hands the reference back; when the count reaches zero the helper is closed.
 * Loading a playlist rebuilds the playq table from files or content and returns a cursor over the
 * queue joined with files. The play mode is static, so setting it on one store affects all of
 * them.
 */
package com.nortalix.bsplayeran;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.nortalix.bspandroidl.free.R;

public class PlaylistStore 
{
	/**
	 * Stays null until open() runs, and while it is null release(), acquire() and close() do
	 * nothing.
	 */
	private DatabaseHelper helper=null;
	/**
	 * Set only by open(). Every query and update method below uses it directly, so open() must
	 * come first.
	 */
	private SQLiteDatabase db;
	private final Context context;
	/**
	 * Static and shared by every instance. A value of 1 makes getSortedQueueCursor ignore its
	 * order argument.
	 */
	private static int playMode=0;
	
	// shared, reference-counted database helper
	private static class DatabaseHelper extends SQLiteOpenHelper 
	{ 		
		/**
		 * The one shared helper. It is built from the application context of the first caller and
		 * cleared again when the reference count drops to zero.
		 */
		private static DatabaseHelper instance=null;	
		/**
		 * Counts outstanding references: getInstance and acquire add one, and release removes one.
		 * It is only changed while holding the DatabaseHelper class lock.
		 */
		private static int refCount=0;
		private Context context=null;
		
		DatabaseHelper(Context aContext) {					
			// The database file is "data" at version 7. A new file runs onCreate, and an existing
			// file with a lower version runs onUpgrade.
			super(aContext, "data", null, 7);		
			this.context=aContext;
		}		
		
		/**
		 * Static synchronized, so it locks the same class monitor as the blocks in release and
		 * acquire. Every call counts a reference, including calls that reuse an existing instance.
		 */
		public static synchronized DatabaseHelper getInstance(Context aContext) 
		 {
		    if (instance == null) 
		       {
		          instance = new DatabaseHelper(aContext.getApplicationContext());	          
		       }
		    refCount++;	    
		    return instance;
		 }
		
		/**
		 * Decrements the count under the class lock. At exactly zero it closes the database and
		 * drops the instance, so the next getInstance builds a fresh helper. If there were more
		 * releases than references, the count goes below zero; the database is then closed and the
		 * count reset to zero, but the instance object is kept.
		 */
		public void release()
		{
			synchronized (DatabaseHelper.class) 
	        {				
				refCount--;
				if (refCount<0)
					{
						if (instance!=null)
						 {
							instance.close(); //close DB
						 }
						refCount=0;
					}
				else
					if (refCount==0 && instance!=null)
					{
						instance.close(); //close DB
						instance = null;
					}
	        }
		}
		
		/**
		 * Adds a reference without going through getInstance. Each call needs a matching release
		 * for the helper ever to be closed.
		 */
		public void acquire()
		{
			synchronized (DatabaseHelper.class) 
	        {
				refCount++;		    
	        }
		}
		
		
		/**
		 * Gives up one reference, the same as release().
		 */
		public void releaseRef()
		{
			release();
		}

		
		@Override
		protected void finalize () throws Throwable 
		{
		    super.finalize();
		}
		
		// replaces the default playlist titles with localized ones
		private void localizePlaylistTitles(SQLiteDatabase db)
		{
			ContentValues values = new ContentValues();
			values.put("title",context.getString(R.string.s_play_queue));
			db.update("playlist", values, "_id=1", null);
			values.clear();
			values.put("title",context.getString(R.string.s_most_played));
			db.update("playlist", values, "_id=2", null);
			values.clear();
			values.put("title",context.getString(R.string.s_recent_played));
			db.update("playlist", values, "_id=3", null);
			values.clear();
			values.put("title",context.getString(R.string.s_all_files));
			db.update("playlist", values, "_id=4", null);
		}
		
		@Override
		public void onCreate(SQLiteDatabase db) 
		{							
			 // pflags holds per-playlist flags set through addPlaylist and defaults to 0.
			 db.execSQL("create table playlist (_id integer primary key autoincrement,title text not null,pflags integer default 0);");
			 // Links playlists to files: id_playlist points at playlist._id, id_files at
			 // files._id, and sord keeps the order within a playlist. One file can appear in
			 // several playlists, or more than once in one.
			 db.execSQL("create table content (_id integer primary key autoincrement,id_playlist integer not null,id_files integer not null,sord integer default 0);");
			 db.execSQL("CREATE INDEX cplidx ON content (id_playlist);");
			 db.execSQL("CREATE INDEX cflidx ON content (id_files);");
			 db.execSQL("CREATE INDEX csoidx ON content (sord);");
			 // numplay and lastplay feed the most-played and recently-played lists. recordPlay
			 // stores lastplay in seconds, and position and mlength as the values it is passed.
			 // id_album, id_artist and id_genre point into the lookup tables created below.
			 db.execSQL("create table files (_id integer primary key autoincrement,path text not null,name text not null,numplay integer default 0,lastplay integer default 0,fsize integer default 0,mlength integer default 0, position integer default 0, flags integer default 0, mdim integer default 0, fdate INTEGER DEFAULT 0,mt INTEGER DEFAULT 0, id_album INTEGER DEFAULT 0, id_artist INTEGER DEFAULT 0, id_genre DEFAULT 0, fadded INTEGER DEFAULT 0, fmt text" +
			 			");");
			 db.execSQL("CREATE INDEX fididx ON files (_id);");
			 db.execSQL("CREATE INDEX fnpidx ON files (numplay);");
			 db.execSQL("CREATE INDEX flpidx ON files (lastplay);");
			 db.execSQL("CREATE INDEX fptidx ON files (path);");
			 db.execSQL("CREATE INDEX fdidx ON files (fdate);");
			 // Inserted in this order into an empty autoincrement table, so on a new database
			 // these rows get ids 1 to 4. localizePlaylistTitles and the plid checks in the queue
			 // loaders use those ids.
			 db.execSQL("insert into playlist (title) VALUES ('Play queue')");
			 db.execSQL("insert into playlist (title) VALUES ('Most played')");
			 db.execSQL("insert into playlist (title) VALUES ('Recently played')");
			 db.execSQL("insert into playlist (title) VALUES ('All files')");
			 
			 // The current play queue. id_file points at files._id, and sord is a sort key
			 // supplied by whoever inserts the row.
			 db.execSQL("create table playq (_id integer primary key autoincrement,id_file integer default 0,sord integer default 0);");

			 db.execSQL("create table artist (_id integer primary key autoincrement,title text);");
			 db.execSQL("CREATE INDEX artidx ON artist (title);");
			 
			 db.execSQL("create table album (_id integer primary key autoincrement,title text);");
			 db.execSQL("CREATE INDEX albidx ON album (title);");
			 
			 db.execSQL("create table genre (_id integer primary key autoincrement,title text);");
			 db.execSQL("CREATE INDEX genidx ON genre (title);");
						
			 // Must run after the four inserts above, because it updates those rows by id.
			 localizePlaylistTitles(db);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int from, int to) 
		{
			// The steps are chained by incrementing from, so an old database passes through every
			// later step. For example, going from 4 to 7 adds fdate and localizes the titles, sets
			// from to 5, adds pflags, sets from to 6, and then adds the tag columns and lookup
			// tables. A version below 4 matches no step.
			if(from == 4) 
			{
				db.execSQL("ALTER TABLE files ADD fdate INTEGER DEFAULT 0");
				db.execSQL("CREATE INDEX fdidx ON files (fdate)");
				localizePlaylistTitles(db);
				from++;
			}
			if (from==5)
			{
				db.execSQL("ALTER TABLE playlist ADD pflags integer default 0");
				from++;
			}
			// This is the last step, so it leaves from unchanged. It builds the same artist, album
			// and genre tables that onCreate creates.
			if (from==6)
			{
				db.execSQL("ALTER TABLE files ADD mt integer default 0");
				db.execSQL("ALTER TABLE files ADD id_album integer default 0");
				db.execSQL("ALTER TABLE files ADD id_artist integer default 0");
				db.execSQL("ALTER TABLE files ADD id_genre integer default 0");
				db.execSQL("ALTER TABLE files ADD fadded integer default 0");
				db.execSQL("ALTER TABLE files ADD fmt text");
				db.execSQL("CREATE INDEX fmti ON files (mt)");
				db.execSQL("CREATE INDEX fidali ON files (id_album)");
				db.execSQL("CREATE INDEX fidari ON files (id_artist)");
				db.execSQL("CREATE INDEX fidgei ON files (id_genre)");
				db.execSQL("CREATE INDEX ffadi ON files (fadded)");
				db.execSQL("create table artist (_id integer primary key autoincrement,title text);");
				db.execSQL("CREATE INDEX artidx ON artist (title);");
				db.execSQL("create table album (_id integer primary key autoincrement,title text);");
				db.execSQL("CREATE INDEX albidx ON album (title);");
				db.execSQL("create table genre (_id integer primary key autoincrement,title text);");
				db.execSQL("CREATE INDEX genidx ON genre (title);");
			}
		}	
	} 
	
	
	/**
	 * Only stores the context; nothing touches the database until open().
	 */
	public PlaylistStore(Context context)
	{
		this.context = context;
	}

	/**
	 * Each call adds one reference to the shared helper. It returns this so a caller can write new
	 * PlaylistStore(ctx).open().
	 */
	public PlaylistStore open()
	{ 
		helper=DatabaseHelper.getInstance(context);
		db=helper.getWritableDatabase();
		
		return this; 
	}
	
	public void release()
	{
		if (helper!=null)
			helper.release();
	}
	
	public void acquire()
	{
		if (helper!=null)
			helper.acquire();
	}
	
	/**
	 * Gives up one reference, the same as release(). Calling both close() and release() after one
	 * open() gives up two references.
	 */
	public void close() {
		if (helper!=null)
			helper.releaseRef();
	}

	public void execSql(String sql) { 
		db.execSQL(sql); 
	} 
	
	/**
	 * Writes the static field, so the mode applies to every store in the process.
	 */
	public void setPlayMode(int aMode)
	{
		playMode=aMode;
	}
	
	//queue operations
	//inserts a track into play queue 
	//returns the row ID of the newly inserted row, or -1 if an error occurred.
      public long addToQueue(long idfile, int sord) 
        { 
            ContentValues initialValues = new ContentValues();
            initialValues.put("id_file", idfile); 
            initialValues.put("sord", sord);         
            // Returns the new queue row id. The caller chooses sord; getMaxSord can give the
            // current highest value.
            return db.insert("playq", null, initialValues); 
        }


       public boolean clearQueue() 
       {
   //remove all rows       
         return db.delete("playq", null, null) > 0;
       }
      
       public boolean removeFromQueue(long qid) {   
        // Deletes by queue row id (idq in the queue cursors). It returns true whether or not a row
        // matched.
        db.delete("playq", "_id="+qid, null);
	return true;
    }
       
       public boolean removeFileFromQueue(long fid) 
       {   
    	   // Deletes by file id, removing every queue entry for that file.
    	   db.delete("playq", "id_file="+fid, null);
    	   return true;
       }
       	
       public Cursor getSortedQueueCursor(String order)
       {
           // In mode 1 the queue comes back without an ORDER BY and the order argument is ignored.
           if (playMode==1)
        	 return getQueueCursor();
           
	      // The string "playq._id as idq,0,files.flags" expands into three columns: idq, a
	      // constant 0, and flags. The left join keeps queue rows whose file no longer exists,
	      // with null file columns. order is used as a raw ORDER BY clause, or none when it is
	      // null.
	      return db.query("playq left join files on (files._id=playq.id_file)", new String[] {"files._id", "path", "name as title", "files.fsize", "mlength", "position", "playq._id as idq,0,files.flags"}, null, null, null, null, order);
       }
       
       
     //queue operations
       public Cursor searchQueueCursor(String order, String query)
       {
     	  // The name must contain query anywhere, because % wildcards wrap it. Filtering on
     	  // files.name also drops queue rows that have no matching file.
     	  return db.query("playq left join files on (files._id=playq.id_file)", 
     		new String[] {"files._id", "path", "name as title", "files.fsize", "mlength", "position", "playq._id as idq,0,files.flags"}, 
     		"files.name like ?", new String[]{"%" + query + "%"}, null, null, order);    	  
       }
       
       public Cursor getQueueCursor()
       {
	      // Same columns as the sorted variant but with no ORDER BY.
	      return db.query("playq left join files on (files._id=playq.id_file)", 
	    		new String[] {"files._id", "path", "name as title", "files.fsize", "mlength", "position", "playq._id as idq,0,files.flags"}, null, null, null, null, null);
       }
       /**
        * MAX with no GROUP BY always returns exactly one row, and that row is NULL when playq is
        * empty. So the default of 1 survives only if the cursor has no rows at all.
        */
       public int getMaxSord()
	    {  
			Cursor cur = db.query("playq", new String[] {"MAX(sord)"}, null, null, null, null, null);
			int ret=1;
	    		
			if (cur != null) 
			{
				if (cur.getCount() > 0)
				{
		            cur.moveToFirst();
		            ret=cur.getInt(0);
		            
				}
	            cur.close();
	        }
			return ret;
	    }
       
       
    /**
     * Playlist 1 is the queue itself and is returned as it stands. Any other id clears the queue
     * first and refills it. With plid 2 or 3, up to 100 files with a nonzero numplay or lastplay
     * are copied in, highest first. With plid 4, all files are copied; with ids above 4, the
     * playlist's content rows are copied. An id of 0 or below leaves the queue empty.
     */
    public Cursor loadPlaylistQueue(long plid, String order)
    {
    	if (plid==1)
    		{
    			return getSortedQueueCursor(order);
    			}
    	else
    			clearQueue();
    		
          //if plid==2 Most Played
    	if (plid==2)
    		{
    		   // The file id is used as sord here. The cursor is returned unsorted, so the order
    		   // argument does not apply to these lists.
    		   db.execSQL("insert into playq (id_file,sord) select _id,_id from files where numplay>0 order by numplay desc limit 100");  
    		   return getQueueCursor();
			} 
    	
    	//if plid==3 Recently Played
    	if (plid==3)
		{							
			   db.execSQL("insert into playq (id_file,sord) select _id,_id from files where lastplay>0 order by lastplay desc limit 100");   
		   	   return getQueueCursor();
		}     		
		
    	//if plid==4 All files
    	if (plid==4)
    	   db.execSQL("insert into playq (id_file,sord) select _id,_id from files order by "+order);
    	else
    	   if (plid>4)
    	     db.execSQL("insert into playq (id_file,sord) select id_files,sord from content where id_playlist="+plid);
    		
    	return getSortedQueueCursor(order);  
    }
      
    //filtered playlist queue
    public Cursor loadFilteredPlaylistQueue(long plid, String order, String query) 
    {
    	if (plid==1)
    		return searchQueueCursor(order, query);
    	else
    	   clearQueue();
    	
          //if plid==2 Most Played    	
    	if (plid==2)
    		{
    		   db.execSQL("insert into playq (id_file,sord) select _id,_id from files where numplay>0 and name like ? order by numplay desc limit 100",new String[]{"%" + query+"%"});  
    		   return getQueueCursor();
			} 
    	
    	//if plid==3 Recently Played
    	if (plid==3)
		{
    		   db.execSQL("insert into playq (id_file,sord) select _id,_id from files where lastplay>0 and name like ? order by lastplay desc limit 100",new String[]{"%" + query+"%"});
		   	   return getQueueCursor();
		}     		
		
    	//if plid==4 All files
    	if (plid==4)
    	   db.execSQL("insert into playq (id_file,sord) select _id,_id from files where name like ? order by "+order, new String[]{"%" + query+"%"});    		
    	else
    	   if (plid>4)
    	   {
    	      db.execSQL("insert into playq (id_file,sord) select id_files,sord from content where id_playlist="+plid);
    	      return searchQueueCursor(order, query);
    	   }
    		
    	// Reached for plid 4 and for ids of 0 or below; for ids at or below 0 the queue stays
    	// empty.
    	return getSortedQueueCursor(order);  
    }
    
    //playlists operations
    //returns row ID of added playlist, -1 otherwise
    public long addPlaylist(String title, long flags)
    {
       ContentValues initialValues = new ContentValues();
       initialValues.put("title", title);
       if (flags!=0) 
    	   initialValues.put("pflags", flags);
       long res=db.insert("playlist", null, initialValues);
       return res;
    }

    public boolean deletePlaylist(long plid) 
    {
       // Removes only the playlist row; its content rows and queue entries are untouched. It
       // returns true when a row with that id existed.
       return db.delete("playlist", "_id="+plid, null) > 0;
    }
    
    /**
     * mmode 0 lists every playlist. Any other value lists ids from mmode upward; for example,
     * mmode 5 skips rows 1 to 4.
     */
    public Cursor getPlaylists(long mmode) 
       {
	    if (mmode==0)
	       return db.query("playlist", new String[] {"_id", "title"}, null, null, null, null, null);	      
	    else
		  return db.query("playlist", new String[] {"_id", "title"}, "_id>="+mmode, null, null, null, null);	    	
       }
       
    //search playlists by title
    public Cursor searchPlaylists(long mmode, String query) 
    {
 	    if (mmode==0)
 	       return db.query("playlist", new String[] {"_id", "title"}, "title like ?", new String[]{"%" + query + "%"}, null, null, null);	      
 	    else
 		  return db.query("playlist", new String[] {"_id", "title"}, "_id>="+mmode+" and title like ?", new String[]{"%" + query + "%"}, null, null, null);	    	
        }
    //get playlist name by id
    public String getPlaylistTitle(long plid) 
    {
  	  String nam=null;
  	  Cursor cur=db.query("playlist", new String[] {"_id", "title"}, "_id="+plid, null, null, null, null);
  	  if (cur != null) 
      {
          if (cur.getCount()>0)
          {
     	     cur.moveToFirst();
     	     nam=cur.getString(1);
          }
          cur.close();          
      }
      return nam;
    }
    //end get playlist name by id
    //get playlist id by name, -1 if not found
    public long getPlaylistIdByTitle(String title) 
    {
  	  long id=-1;
  	  // Titles are not unique. If several playlists share one, this returns the id from the first
  	  // row the cursor yields.
  	  Cursor cur=db.query(true, "playlist", new String[] {"_id","title"}, "title=?", new String[]{title}, null, null, null, null);
  	  if (cur != null) 
      {
          if (cur.getCount()>0)
          {
     	     cur.moveToFirst();
     	     id=cur.getLong(0);
          }
          cur.close();
          
      }
      return id;
    }
    //end get playlist id by name
    
    public boolean renamePlaylist (long plid, String newname)
    {
    	ContentValues values = new ContentValues();
        values.put("title", newname);    
        return db.update("playlist", values, "_id="+plid, null) >0;
    }
    
    //inserts a file into a playlist
    //returns newly inserted rowid or -1 otherwise
    public long addFileToPlaylist(long plid,long fileid)
    {
       // sord is not set, so the row gets the default of 0. Nothing here prevents duplicates;
       // isFileInPlaylist can check beforehand.
       ContentValues initialValues = new ContentValues();
       initialValues.put("id_playlist", plid);
       initialValues.put("id_files", fileid);
              
       return db.insert("content", null, initialValues);
    }

    //check if file already in playlist
    public boolean isFileInPlaylist(long plid,long fileid)
    {
    	boolean res=false;
        // count(*) always returns one row, so moveToFirst has a row to read.
        Cursor cur = db.rawQuery("select count(*) from content where id_playlist="+plid+" and id_files="+fileid,null);
        if (cur != null &&  ! cur.isClosed()) 
        {
    	   cur.moveToFirst();	    	   
    	   res=cur.getLong(0)>0;
    	   cur.close();    	   
        }
        return res;
    }
    //end check if file in playlist
    
    //check if playlist is empty
    public boolean isPlaylistEmpty(long plid)
    {
    	// Starts as false, so if the cursor is null or closed the playlist is reported as not
    	// empty.
    	boolean res=false;
        Cursor cur = db.rawQuery("select count(*) from content where id_playlist="+plid,null);
        if (cur != null &&  ! cur.isClosed()) 
        {
    	   cur.moveToFirst();	    	   
    	   res=cur.getLong(0)<=0;
    	   cur.close();    	   
        }
        return res;
    }
    
    //removes the playlist's items from the queue, its files not retained by other playlists, and its content rows
    public boolean deletePlaylistWithFiles(long plid) 
    {  
	    // The order of steps matters: both subqueries read content, so content rows are deleted
	    // last. This first delete removes queue entries for every file in the playlist, including
	    // files that other playlists also hold. The playlist row itself stays.
	    db.delete("playq", "id_file in (select distinct id_files from content where id_playlist="+plid+")", null);
	    // Only this playlist's files are candidates; the second subquery takes the files of every
	    // other playlist, so a file shared with another playlist survives.
	    db.delete("files", "_id in (select id_files from content where id_playlist=?) and _id not in (select distinct id_files from content where id_playlist<>"+plid+")", new String[]{String.valueOf(plid)});
	    db.delete("content", "id_playlist="+plid, null);//all playrows in this playlist can be deleted 
	    
    	// Always returns true, whatever the deletes removed.
    	return true;
    }
    
    //removes queue entries and files that are not linked to any playlist
    public boolean removeOrphanFiles() {   
    	   // Runs first so the queue loses its entries for files that are about to be deleted
    	   // below. A file is kept as long as any content row refers to it.
    	   db.delete("playq", "id_file not in (select distinct id_files from content)", null);
    	   db.delete("files", "_id not in (select distinct id_files from content)", null);

    	return true;
    }
  //end delete with files
    
  //delete file from files and from all playlists
    public boolean deleteFile(long fid) 
    {
	 // Queue rows for the file are not touched, so the queue's left join will show them with null
	 // file columns.
	 db.delete("files", "_id="+fid, null);
	 db.delete("content", "id_files="+fid, null);
	 return true;
    }
    
       /**
        * One row per content row, so a file added twice appears twice. Rows whose file is gone
        * have null file columns.
        */
       public Cursor getPlaylistFiles(long plid, String order) 
       {
          return db.query("content left join files on (files._id=content.id_files)", 
        		  new String[] {"files._id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
        		  "content.id_playlist="+plid, null, null, null, order);	    
       }
       
       
       public Cursor searchPlaylistFiles(long plid, String order, String query) 
       {
          return db.query("content left join files on (files._id=content.id_files)", 
        		new String[] {"files._id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, "content.id_playlist="+plid+" and files.name like ?", 
        		new String[]{"%" + query + "%"}, null, null, order);
	    
       }
       
       public Cursor getMostPlayed(int nrows) 
       {
           // nrows becomes the LIMIT clause; the rows come highest numplay first.
           return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
           	"numplay>0", null, null, null, "numplay desc", Integer.toString(nrows));	    
       }
       
       public Cursor searchMostPlayed(int nrows, String query) 
       {
           return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
            	"numplay>0 and files.name like ?", new String[]{"%" + query + "%"}, null, null, "numplay desc", Integer.toString(nrows));	    
        }   
       
       public Cursor getRecentlyPlayed(int nrows) 
       {
           // nrows becomes the LIMIT clause; the rows come most recent lastplay first.
           return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
            	"lastplay>0", null, null, null, "lastplay desc", Integer.toString(nrows));	    
       }
       
       public Cursor searchRecentlyPlayed(int nrows, String query) 
       {
           return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
            	"lastplay>0 and files.name like ?", new String[]{"%" + query + "%"}, null, null, "lastplay desc", Integer.toString(nrows));	    
       }
       
       //resets the play count of one file, or of all files if fildId<=0
       public void resetPlayCount(long fildId)
       {
    	   ContentValues values = new ContentValues();
           values.put("numplay", 0);   
           String where=null;
           if (fildId>0)
        	   where="_id="+fildId;
           // A null where clause updates every row of files.
           db.update("files", values, where , null);
       }
       
       //resets the last played time of one file, or of all files if fildId<=0
       public void resetLastPlayed(long fildId)
       {
    	   ContentValues values = new ContentValues();
           values.put("lastplay", 0);   
           String where=null;
           if (fildId>0)
        	   where="_id="+fildId;
           db.update("files", values, where , null);
       }
       
       public void resetPositions()
       {
    	   ContentValues values = new ContentValues();
           values.put("position", 0);
           // Sets position to 0 for every file at once.
           db.update("files", values, null , null);
       }
    
    //files operations
       //inserts new record in files
    public long addFile(String path, String name, long numplay, long lastplay, long size, long fdate)
      {
          // mlength, position, flags and the tag columns are left to their column defaults.
          // Nothing here checks for an existing path; getFileIdByPath can check first.
          ContentValues initialValues = new ContentValues();
          initialValues.put("path", path);
          initialValues.put("name", name);
          initialValues.put("numplay", numplay);
          initialValues.put("lastplay", lastplay);
          initialValues.put("fsize", size);
          initialValues.put("fdate", fdate);
          return db.insert("files", null, initialValues);
      }
    
    //get all files by order
    public Cursor getAllFiles(String order) 
    {	     
   	  return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
  			null, null, null, null, order);    	  
    }
    
    //search files
    public Cursor searchFiles(String order, String query) 
    {	     
    	  return db.query("files", new String[] {"_id", "path", "name as title", "fsize", "mlength", "position", "numplay", "lastplay", "flags"}, 
    			"files.name like ?", new String[]{"%" + query + "%"}, null, null, order);
    }
    
    //returns the file id for a path, 0 if not found
    public long getFileIdByPath(String path)
    {
    	long res=0;
        // Returns 0 when nothing matches. Ids from the autoincrement key start at 1, so 0 never
        // names a real file.
        Cursor cur = db.query(true, "files", new String[] {"_id"}, "path=?", new String[]{path}, null, null, null, null);
        if (cur != null) 
        {
      	   if (cur.getCount()>0)
      	   {	      		   
      			cur.moveToFirst();	    	   
      			res=cur.getLong(0);
      	   }
      	   cur.close();    	   
        }
        return res;
    }
    //end get file id by path
    
  //get file by id
    public Cursor getFile(long fid)
    {
        // moveToFirst's result is ignored, so a missing file still gives a non-null cursor with no
        // current row. The caller must check getCount and close the cursor.
        Cursor cur = db.query(true, "files", new String[] {"_id", "path", "name", "numplay", "lastplay", "fsize", "mlength", "position"}, 
        	"_id="+fid, null, null, null, null, null);
        if (cur != null) 
        {
        	cur.moveToFirst();
        }
        return cur;
    }
    //end get file by id
    
    
    //file row joined with artist, album and genre titles
    public Cursor getFileDetails(long fid) 
    {
    	Cursor cur=null;
    	// Left joins keep the file row when its artist, album or genre id has no match, leaving
    	// those titles null. The column indexes 0 to 9 follow the order of this select list.
    	final String query = "SELECT files._id, files.path, files.name, files.fsize, files.mlength, files.fmt, files.mt,artist.title, album.title, genre.title "+
    			"FROM files "+
    			"LEFT JOIN artist ON files.id_artist = artist._id "+
    			"LEFT JOIN album ON files.id_album = album._id "+
    			"LEFT JOIN genre ON files.id_genre = genre._id "+
    			"WHERE files._id=?";
    	 cur = db.rawQuery(query,new String[]{String.valueOf(fid)});
        if (cur != null) 
        {
        	cur.moveToFirst();
        }
        return cur;
    }
    
    /**
     * A SQLException from the query is swallowed and leads to null, as does a missing row. The
     * indexes read below must stay in step with the select list in getFileDetails.
     */
    public MediaRecord getTrackInfo(long fid)
    { 
    	Cursor cur=null;
    	try {
    	 cur = getFileDetails(fid);
    	}catch (SQLException ex)
    	{
    		}
    	
    	if (cur==null)
    		return null;
    	
        if (!cur.moveToFirst())
        {
        	cur.close();
        	return null;     
        }
    	 
    	MediaRecord res=new MediaRecord(); 
    	 res.name=cur.getString(2);
         res.path=cur.getString(1);    
          res.length=cur.getLong(4);
    	 res.size=cur.getLong(3);
    	 res.format=cur.getString(5);
    	 res.mediaType=cur.getLong(6);
    	 
    	 res.artist=cur.getString(7);
    	 res.album=cur.getString(8);
    	 res.genre=cur.getString(9);
    	 cur.close();
         return res;
    }
    
    //cursor not closed
    public Cursor getFileByPath(String path) 
    {
    	// The caller must close the returned cursor.
    	return db.query(true, "files", new String[] {"_id", "mlength", "position"}, 
    	    "path=?", new String[]{path}, null, null, null, null);
    }
 
    public boolean updateFile (long fid, ContentValues values)
    {
        // The keys in values must be columns of files; the update hits only the row with that id.
        return db.update("files", values, "_id="+fid, null) >0;
    }
    
    public boolean renameFile (long fid, String newname)
    {
    	ContentValues values = new ContentValues();
        values.put("name", newname);       
        return db.update("files", values, "_id="+fid, null) >0;
    }
    
    
    //increments play count and stores last play time, position and length
    public boolean recordPlay(long fid,long curpos_ms, long duration_ms)
    {
    	// Seconds since the epoch, cast to int, which is the unit lastplay is compared in. It also
    	// adds one to numplay and overwrites position and mlength.
    	int tim=(int)(System.currentTimeMillis()/1000); 
    	String query="update files SET numplay=numplay+1,lastplay="+tim+",position="+curpos_ms+",mlength="+duration_ms+" where _id="+fid;
    	db.execSQL(query);
    	return true;
    }
    
    public boolean updatePlayback(long fid,long curpos_ms, long duration_ms)
    {
		   long tim=System.currentTimeMillis()/1000; 
		   // Stores position and length only; numplay and lastplay stay as they are.
		   String query="update files SET position="+curpos_ms+",mlength="+duration_ms+" where _id="+fid;
	       db.execSQL(query);
		   return true;
    }
    
    public boolean setPosition (long fid, long newpos)
    {
    	ContentValues values = new ContentValues();
        values.put("position", newpos);       
        return db.update("files", values, "_id="+fid, null) >0;
    }
    
  //returns the flags of a file, 0 if not found
    public long getFlags(long fid)
    {
  	  // Returns 0 both when the file has no flags set and when the id does not exist.
  	  long flags=0;
  	  Cursor cur=db.query("files", new String[] {"flags"}, "_id="+fid, null, null, null, null);
  	  if (cur != null) 
        {
  		  if (cur.getCount()>0)
  		  {
	          if (cur.moveToFirst())
	          {
	     	     flags=cur.getLong(0);
	          }
  		  }
          cur.close();          
        }
        return flags;
    }
    //end get flags

    //artist
    public long addArtist(String title)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        return db.insert("artist", null, initialValues);
    }

    /**
     * Returns 0 when the title is absent (autoincrement ids start at 1), so a caller can test for
     * 0 and then call addArtist. If several rows share a title, the one returned is whichever the
     * cursor yields first.
     */
    public long getArtistIdByTitle(String title)
    {
        long id = 0;
        Cursor cur=db.query(true, "artist", new String[] {"_id"}, "title=?", new String[]{title}, null, null, null, null);
        if (cur != null) 
        {
       	   if (cur.getCount()>0)
       	   {
       	      cur.moveToFirst();
       	      id=cur.getLong(0);
       	   }
       	   cur.close();       	   
        }
        return id;
     }

    //remove ids where not connected in files
    public long removeUnusedArtists()
    {
       // The count is taken with the same join condition as the delete below, so it equals the
       // number of rows removed unless the tables change in between.
       long result = 0;
      Cursor cursor = db.rawQuery("select count(*) from artist left join files on artist._id=files.id_artist where files._id is NULL", null);

        if(cursor != null && !cursor.isClosed()) 
        {
	        cursor.moveToFirst();
	        result = cursor.getLong(0);
	        cursor.close();	        
        }
	      
	    db.execSQL("delete from artist where _id in (select artist._id from artist left join files on artist._id=files.id_artist where files._id is NULL)");
	    return result;
    }
    
    //-----------------------------------------
    public long addAlbum(String title)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        return db.insert("album", null, initialValues);
    }
    
    /**
     * Returns 0 when the title is absent, just like getArtistIdByTitle.
     */
    public long getAlbumIdByTitle(String title)
    {
        long id = 0;
        Cursor cur=db.query(true, "album", new String[] {"_id"}, "title=?", new String[]{title}, null, null, null, null);
        if (cur != null) 
        {
       	   if (cur.getCount()>0)
       	   {
       	      cur.moveToFirst();
       	      id=cur.getLong(0);
       	   }
       	   cur.close();       	   
        }
        return id;
    }

    public long removeUnusedAlbums()
    {
      long result = 0;
      // The count uses the same join condition as the following delete, so the return value is the
      // number of albums no file refers to.
      Cursor cursor = db.rawQuery("select count(*) from album left join files on album._id=files.id_album where files._id is NULL", null);

        if(cursor != null && !cursor.isClosed()) 
        {
	        cursor.moveToFirst();
	        result = cursor.getLong(0);
	        cursor.close();	        
        }
	      
        db.execSQL("delete from album where _id in (select album._id from album left join files on album._id=files.id_album where files._id is NULL)");
        
        return result;
    }
    //-----------------------------------------

    //genre _id, title
    public long addGenre(String title)
    {
        ContentValues initialValues = new ContentValues();
        initialValues.put("title", title);
        return db.insert("genre", null, initialValues);
    }

    /**
     * Returns 0 when the title is absent, just like getArtistIdByTitle.
     */
    public long getGenreIdByTitle(String title)
    {
        long id = 0;
        Cursor cur=db.query(true, "genre", new String[] {"_id"}, "title=?", new String[]{title}, null, null, null, null);
        if (cur != null) 
        {
       	   if (cur.getCount()>0)
       	   {
       	      cur.moveToFirst();
       	      id=cur.getLong(0);
       	   }
       	   cur.close();       	   
        }
        return id;
    }

    public long removeUnusedGenres()
    {
        long result = 0;
        // The count uses the same join condition as the following delete, so the return value is
        // the number of genres no file refers to.
        Cursor cursor = db.rawQuery("select count(*) from genre left join files on genre._id=files.id_genre where files._id is NULL", null);

          if(cursor != null && !cursor.isClosed()) 
          {
  	        cursor.moveToFirst();
  	        result = cursor.getLong(0);
  	        cursor.close();	        
          }
  	       
          db.execSQL("delete from genre where _id in (select genre._id from genre left join files on genre._id=files.id_genre where files._id is NULL)");
          
          return result;
    }
    
    /**
     * Pairs with commitTransaction. No method here ends a transaction without marking it
     * successful.
     */
    public void beginTransaction()
    {
    	db.beginTransaction();
    }
    
    public void commitTransaction()
    {
    	// Marks the transaction as successful and then ends it, so the writes made since
    	// beginTransaction are committed together.
    	db.setTransactionSuccessful();
    	db.endTransaction();
    }

}
