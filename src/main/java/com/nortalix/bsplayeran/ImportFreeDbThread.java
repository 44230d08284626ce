/*
 * Replaces the local library tables with those of another installed package's database on a
 * background thread. run checks that the package resolves and that its database is a readable
 * file, attaches that file to a PlaylistStore connection as DBFREE, and copies the tables one by
 * one inside a single transaction. Every run ends with a scanDone message to the given Handler,
 * with arg1 set to 1 once the copy is committed and 0 otherwise.
 */
package com.nortalix.bsplayeran;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.SQLException;
import android.os.Handler;
import android.os.Message;

import java.io.File;

public class ImportFreeDbThread extends Thread  {

	/**
	 * Receives the single scanDone message sent at the end of run.
	 */
	private Handler handler;
	private Context context;
	private boolean cancelled;
	
	public ImportFreeDbThread(Handler handler, Context context)
	{
	this.handler = handler;
	this.context = context;
	this.cancelled = false;
	}
	
	public void cancel() 
	{ 
		cancelled = true; 
		interrupt();
	}

	@Override
	public void run()
	{
		boolean dbLoad = false;
		Context myContext = null;
		
			// createPackageContext succeeds only when that package is installed; a failure leaves
			// myContext null and skips the import.
			try {
				myContext = BSPApplication.getAppContext().createPackageContext("com.nortalix.bspandroid.free", 
						0);
			} catch (PackageManager.NameNotFoundException e) {
				
			}
		
			if (myContext != null)
			{
				// The path must name a regular file that this process can read; otherwise dbLoad
				// stays false.
				File hiddenFile = new File("/data/data/com.nortalix.bspandroid.free/databases/data");
		        if (hiddenFile != null) {
		            if (hiddenFile.isFile()) {
		                if (hiddenFile.canRead()) {
		                    PlaylistStore dbHelper = new PlaylistStore(BSPApplication.getAppContext());

		                    dbHelper.open();
		                    
		                    int res = 1;
		                    
		                    try
		                    {
		                    	// If ATTACH throws, res stays 1 and no table is touched.
		                    	dbHelper.execSql("ATTACH DATABASE '/data/data/com.nortalix.bspandroid.free/databases/data' AS DBFREE");
		                    	res = 0;
		                    }catch(SQLException e)
		                    {
		                    	
		                    }
		                    
		                    if (res == 0)
		                    {
				            // Local tables are emptied before copying so inserted rows cannot
				            // collide with existing keys; all in one transaction, so a failed copy
				            // leaves the library as it was.
				            dbHelper.execSql("BEGIN");
				            try
				            {
				            dbHelper.execSql("delete from playlist");
				            dbHelper.execSql("delete from files");
				            dbHelper.execSql("delete from content");
				            dbHelper.execSql("delete from playq");
				            dbHelper.execSql("delete from album");
				            dbHelper.execSql("delete from artist");
				            dbHelper.execSql("delete from genre");
				            
				            // Album, artist and genre are filled before files, then playlist,
				            // content and the queue. Each insert copies whole rows with select *,
				            // so both schemas need the same columns in the same order.
				            dbHelper.execSql("insert into album select * from DBFREE.album");
					    dbHelper.execSql("insert into artist select * from DBFREE.artist");
					    dbHelper.execSql("insert into genre select * from DBFREE.genre");
				            
				            dbHelper.execSql("insert into files select * from DBFREE.files");
				            dbHelper.execSql("insert into playlist select * from DBFREE.playlist");
				            dbHelper.execSql("insert into content select * from DBFREE.content");
				            dbHelper.execSql("insert into playq select * from DBFREE.playq");
				            
				            //reset flags
				            dbHelper.execSql("update files SET flags = 0");
				            
				            // dbLoad turns true only after COMMIT, so the catch rolls back only
				            // while the transaction is still open; a failing VACUUM keeps the
				            // committed copy and still reports 1.
				            dbHelper.execSql("COMMIT");
				            dbLoad = true;	
				            
				            // VACUUM cannot run inside a transaction
				            dbHelper.execSql("VACUUM");
				            }catch(SQLException e)
				            {
				            	if (!dbLoad)
				            		dbHelper.execSql("ROLLBACK");
				            }
		                    }
				            
		            		// The store is released whether or not ATTACH or the copy succeeded.
		            		dbHelper.release();	
		                }
		            }
		        }
			}
		        
		Message msg = handler.obtainMessage(Constants.scanDone);
		// Sent even when the package or file is missing, so the receiver always gets a reply; arg1
		// is 1 only after a commit.
		msg.arg1 = dbLoad?1:0;
		handler.sendMessage(msg);
	}

}
