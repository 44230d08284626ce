package com.nortalix.bsplayeran;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.UUID;

/*
 * Keeps a random installation identifier in a private file
 * of the application.
 */
public class InstallId
{

    /*
     * Cached copy of the identifier, filled by the synchronized
     * accessors below.
     */
    private static String cachedId;

    /*
     * Returns the cached identifier, reading it from the file first.
     * If the file does not exist, a new random identifier is written.
     */
    public static synchronized String getInstallId(Context context)
    {
        // The file is read only once; later calls return the cache until clearCache.
        if( cachedId == null )
        {
            File file = new File( context.getFilesDir(), "BSPINSTALLF" );
            try
            {
                if( !file.exists() )
                {
                	writeRandomId( file );
                }
                cachedId = readFile( file );
            }
            catch( Exception e )
            {

                // Any read or write failure gives a fixed id instead of an exception.
                cachedId = "72893728913912";
            }
        }
        return cachedId;
    }

    /**
     * Writes the given id to the file and caches it.
     */
    public static synchronized String saveInstallId(Context context,String id)
    {
        File file = new File( context.getFilesDir(), "BSPINSTALLF" );
        try
        {
            writeFile(file,id);
            cachedId = readFile(file);
        }
        catch( Exception e )
        {
            cachedId = "72893728913912";
        }
        return cachedId;
    }





    public static synchronized void clearCache(){
        cachedId = null;
    }


    private static String readFile( File file )
    throws IOException
    {
        // Open file
        RandomAccessFile f = new RandomAccessFile( file, "r" );
        // Read file and return data
        byte[] data = new byte[(int) f.length()];
        f.readFully( data );
        f.close();
        // Uses the platform default charset, the same one used for writing.
        return new String( data );
    }

    private static void writeRandomId( File file )
    throws IOException
    {
        FileOutputStream out = new FileOutputStream( file );
        out.write(UUID.randomUUID().toString().getBytes());
        out.close();
        
    }
    
    private static void writeFile( File file, String txt )
    throws IOException
    {
        FileOutputStream out = new FileOutputStream( file );
        out.write(txt.getBytes());
        out.close();
    }
    public static String getDeviceHash(Context context) {
    	TelephonyManager tManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
    	String hwid = "1111";
        if(tManager==null) hwid = "1111";
        if (tManager != null) {
            try {
                hwid = tManager.getDeviceId();
            } catch (Exception e) {
                hwid = null;
            }
        }
        if(hwid==null) hwid = "1111";
        String dev = android.provider.Settings.Secure.getString(context.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        // A missing Android id, or that listed value, is replaced by a fixed value.
        if(dev==null || dev.equals("9774d56d682e549c")) dev = "8364564";
        // If neither device source gave a value, the install id is hashed instead; this is null
        // unless getInstallId ran first.
        if(hwid.equals("1111") && dev.equals("8364564")) return PrefUtils.sha1Hex(cachedId);
        else return PrefUtils.sha1Hex(hwid + dev);
    }
}
