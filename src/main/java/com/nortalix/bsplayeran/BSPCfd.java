/*
 * Prepares the native player libraries for the detected CPU and loads them. At class load,
 * detectCpu picks a CPU index, a library suffix and a codec package name. setPaths then builds the
 * file names of the ffmpeg, mplay, cpdmod and NortaLix libraries under nlibs from the app's data
 * directory and the API level. doInit checks those files and, when ffmpeg is missing, falls back
 * to an installed CPU codec package; otherwise it has native initLibsJ unpack the libarm raw
 * resource into nlibs. init runs doInit on a worker thread and reports the result code to a
 * Handler, while the static busyCounter gates doInit, isInitialized and ensureLoaded, and ready
 * must be true before loadNortalix loads anything.
 */
package com.nortalix.bsplayeran;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.preference.PreferenceManager;
import android.widget.Toast;

import com.nortalix.bspandroidl.free.R;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Instances exist only for init's background run and for calling the native initLibsJ; all shared
 * setup state is static.
 */
public class BSPCfd implements Runnable {
	public static int processorCount = 1; // initial value, set in detectCpu()
	/**
	 * Stays false if cpuf_v20 could not load; otherwise detectCpu sets it true and clears it again
	 * when no library set matches the ARM architecture.
	 */
	public static boolean cpuSupported = false;
	/**
	 * The static initializer runs detectCpu, which overwrites this before any method here can read
	 * it.
	 */
	public static boolean libLoaded = true;
	/**
	 * Set only when every required library file is readable after a fast-path check or a
	 * successful initLibs; loadNortalix does nothing until it is true.
	 */
	private static boolean ready = false;
	/**
	 * Zero means free. A caller takes the gate with getAndIncrement and proceeds only if the old
	 * value was 0, and the holder sets it back to 0 on each exit. doInit spins in 50 ms steps
	 * until it wins, while isInitialized and ensureLoaded return false at once.
	 */
	private static AtomicInteger busyCounter = new AtomicInteger(0);
	public static String ffmpegPath;
	public static String ffmpegCodecPath;
	public static boolean useCustomCodec;
	public static String mplayPath;
	private static String cpdmodPath;
	private static String nortalixPath;
	private static boolean nortalixLoaded=false;
	public static String libSuffix="";
	public static String cpuPackage="";
	public static String cpuDescription="";
	public static String cpuLabel="";
	/**
	 * A nonzero value forces the non-ffmpeg libraries to be unpacked again even when all files
	 * exist, and is passed to initLibsJ as the library type.
	 */
	public static int  wrapperMode=0;
	/**
	 * Set by checkExternalCodecs once it has run with a non-null ffmpegPath, so the add-on check
	 * runs once per process.
	 */
	public static boolean  pathsChecked=false;
	// returns 0 - OK, 1 - failed, 10 - lib not loaded, 11 - CPU not supported,
	// 1000 - ffmpeg failed, 1001 - ffmpeg failed and the installed codec package has an incompatible version
	public int doInit(Context ctx) {
		int install=0; // 1 - codec package found, but its version is not compatible
		boolean wrapperModeReset=false;
		boolean libsPresent=false;
		// A losing attempt still increments the counter; this is harmless because the holder
		// resets it to 0, after which the next getAndIncrement sees 0 and wins.
		while (busyCounter.getAndIncrement()>=1) {// doInit was already called somewhere else, let's wait
		try { Thread.sleep(50); } catch (InterruptedException ee) {}    
		}
		if (isInitialized()) { // initialization was already performed by another way
		  busyCounter.set(0);
		  return 0; // is already initialized
	    }
		// This is the same class lock used by isInitialized, ensureLoaded and the synchronized
		// loadNortalix, so these never interleave.
		synchronized(BSPCfd.class) {
	     if (!libLoaded) { busyCounter.set(0); return 10; } 
		 if (!cpuSupported) { busyCounter.set(0); return 11; } 
		 // Paths are rebuilt on each run, which re-reads pdefcodec; a true value there means the
		 // default codec is used.
		 setPaths(ctx);
		 // This repeats the custom-codec switch done inside setPaths; if setPaths already fell
		 // back, useCustomCodec is false here and the block is skipped.
		 if (useCustomCodec && ffmpegCodecPath!=null && ffmpegCodecPath.length()>1) // user is using custom codec
			{
			  if (PrefUtils.isReadableFile(ffmpegCodecPath))
			    ffmpegPath=ffmpegCodecPath;
			  else {
				  useCustomCodec=false;
				  showCodecNotSet(ctx);
				  PrefUtils.putBooleanPref(ctx, "pdefcodec", true);
			  }
			}
		 // When the bundled ffmpeg is absent, the codec package named by cpuPackage may supply it
		 // from its own lib folder; NameNotFoundException, meaning the package is not installed,
		 // leaves install at 0.
		 if (!PrefUtils.isReadableFile(ffmpegPath)) {
			 try {
			  String packageFullName = ctx.getPackageManager().getApplicationInfo(cpuPackage, PackageManager.GET_SHARED_LIBRARY_FILES).dataDir+"/lib/libffmpeg"+libSuffix;
			  if (PrefUtils.isReadableFile(packageFullName)) {
				  // codec package found, check it's version
				  PackageInfo pi=ctx.getPackageManager().getPackageInfo(cpuPackage, 0);
				  // Only the hundreds are compared. Example: versionCode 5012 becomes 5000 and is
				  // accepted, while 5100 stays 5100 and sets install to 1, which turns a later
				  // ffmpeg failure into 1001.
				  int minPackageVersion=(pi!=null)?(pi.versionCode/100)*100:0;
				  if (pi!=null && minPackageVersion==5000) 
				  {// package exists and is compatible
				  	  install=0;
				  	  ffmpegPath=packageFullName;
				  } else install=1;
			  }	 else install=0;
			  
			 } catch (PackageManager.NameNotFoundException e) { install=0; };
		 }
		 else install=0;
		 
		 // Fast path: when every file is readable and wrapperMode is 0, nothing is unpacked. At
		 // API 7 and below, the mplay file is not required.
		 if (PrefUtils.isReadableFile(ffmpegPath)) {
			 if (Build.VERSION.SDK_INT<=7 || (Build.VERSION.SDK_INT>7 && PrefUtils.isReadableFile(mplayPath))) {
				if (PrefUtils.isReadableFile(cpdmodPath)) {
					if (PrefUtils.isReadableFile(nortalixPath)) {
						 if (wrapperMode==0) {
							ready=true;
						    busyCounter.set(0);
						    return 0; // all required libs are already present, no config needed
						 } else libsPresent=true;
					}
				}
			 }
		 } 
		 // When all files are present but wrapperMode is nonzero, files whose path contains
		 // libffmpeg are kept and the rest are unpacked again. These include a custom libffmpeg_c
		 // and the codec add-ons.
		 if (libsPresent) {
			 File file = new File(ctx.getApplicationInfo().dataDir+"/nlibs/");
             deleteNonFfmpegFiles(file); // keep the ffmpeg libs, remove the rest
		 }
		 else {
		 	 // Otherwise nlibs is emptied. wrapperModeReset records that a nonzero mode was
		 	 // dropped, so the preference is rewritten to 0 after success.
		 	 if (wrapperMode!=0) { wrapperMode=0; wrapperModeReset=true; }
		 	 File file = new File(ctx.getApplicationInfo().dataDir+"/nlibs/");
		 	 deleteFiles(file);
		 }
		 // initLibs returns -1 when the resource or the nlibs folder cannot be used, and otherwise
		 // the native result; only 0 counts as success.
		 int initLibsResult=initLibs(ctx,BSPCfd.cpuFamily,BSPCfd.cpuIndex);
		 if (Build.VERSION.SDK_INT<=7) // in case of Android 2.1 we don't require mplay to be existing
		 	ready = (initLibsResult==0 && PrefUtils.isReadableFile(ffmpegPath) && PrefUtils.isReadableFile(cpdmodPath) && PrefUtils.isReadableFile(nortalixPath));
		 else
		    ready = (initLibsResult==0 && PrefUtils.isReadableFile(ffmpegPath) && PrefUtils.isReadableFile(mplayPath) && PrefUtils.isReadableFile(cpdmodPath) && PrefUtils.isReadableFile(nortalixPath));
		 // cpdmod and NortaLix are present but the set is still not ready, which is taken to mean
		 // ffmpeg is at fault; 1001 is returned when an installed codec package had the wrong
		 // version.
		 if (!ready && PrefUtils.isReadableFile(cpdmodPath) && PrefUtils.isReadableFile(nortalixPath)) { // ffmpeg failed
			 busyCounter.set(0);
			 return (install!=0)?1001:1000;
		 }
		 // After a successful run that started from a nonzero or reset mode, 0 is stored under
		 // ipbspndnwlib so later launches can take the fast path.
		 if ((wrapperModeReset || wrapperMode!=0) && ready && initLibsResult==0) {
			 wrapperMode=0;
			 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
			 if (prefs!=null) { 
			  SharedPreferences.Editor spe=prefs.edit();
			  if (spe!=null) { spe.putInt("ipbspndnwlib", wrapperMode); spe.commit(); } // setting wrapperMode to default
			 }
		 }
		 busyCounter.set(0);
		 // ready already requires initLibsResult 0, so this yields 0 on success and 1 when cpdmod
		 // or NortaLix could not be produced.
		 return ((initLibsResult==0) && ready)?0:1;
		}
		}
	/**
	 * Passes the libarm raw resource to native code as the package file's descriptor plus the
	 * resource's start offset, and names nlibs as the target, creating that folder first.
	 * wrapperMode goes along as the library type.
	 */
	private int initLibs(Context ctx, int cpuF, int cpuI)
	{
		 FileDescriptor fileDescriptor = null;
			long offset=0L;
			 AssetFileDescriptor afd=null;
	    	 if ((afd=ctx.getResources().openRawResourceFd(R.raw.libarm))==null) return -1;
	     	 fileDescriptor = afd.getFileDescriptor();
	     	 offset=afd.getStartOffset();
	    
		    String tmpDir=ctx.getApplicationInfo().dataDir+"/nlibs/";
			File tmpFile=new File(tmpDir);
			if (!tmpFile.exists()) if (!tmpFile.mkdir()) return -1;
			if (!tmpFile.isDirectory() || !tmpFile.canWrite()) return -1;
	    	int rc=initLibsJ(Build.VERSION.SDK_INT,cpuF,cpuI,fileDescriptor,offset, tmpDir, wrapperMode);
	    	try { afd.close(); } catch (IOException e) {}
	    	return rc;
	}
    /**
     * Uses the same unpack path as initLibs, but reads from another package's Resources, and
     * passes libType+1000 as the mode (checkExternalCodecs passes 0, giving 1000). Failures return
     * silently and the native result is not used.
     */
    public static void extractLib(Context ctx, Resources res, int libId, int libType) {
		 FileDescriptor fileDescriptor = null;
			long offset=0L;
			 AssetFileDescriptor afd=null;
	    	 if ((afd=res.openRawResourceFd(libId))==null) return;
	     	 fileDescriptor = afd.getFileDescriptor();
	     	 offset=afd.getStartOffset();
	    
		    String tmpDir=ctx.getApplicationInfo().dataDir+"/nlibs/";
			File tmpFile=new File(tmpDir);
			if (!tmpFile.exists()) if (!tmpFile.mkdir()) return;
			if (!tmpFile.isDirectory() || !tmpFile.canWrite()) return;
			new BSPCfd().initLibsJ(Build.VERSION.SDK_INT,cpuFamily,cpuIndex,fileDescriptor,offset, tmpDir, libType+1000);
			try { afd.close(); } catch (IOException e) {}
	}

	private BSPCfd() {
	}
	/**
	 * Builds every path under the app's nlibs folder, or as bare file names when ctx is null. When
	 * the custom codec is chosen but its file is unreadable, it switches back to the default
	 * codec, stores pdefcodec as true and shows a toast.
	 */
	private static void setPaths(Context ctx) {
		String fullPathPrefix=(ctx!=null?ctx.getApplicationInfo().dataDir+"/nlibs/":"");
		ffmpegPath=fullPathPrefix+"libffmpeg"+libSuffix;
		useCustomCodec=!PrefUtils.getBooleanPref(ctx, "pdefcodec", true);
		ffmpegCodecPath=fullPathPrefix+"libffmpeg_c"+libSuffix;
		if (useCustomCodec && ffmpegCodecPath!=null && ffmpegCodecPath.length()>1) // user is using custom codec
		{
		  if (PrefUtils.isReadableFile(ffmpegCodecPath))
		    ffmpegPath=ffmpegCodecPath;
		  else {
			  useCustomCodec=false;
			  showCodecNotSet(ctx);
			  PrefUtils.putBooleanPref(ctx, "pdefcodec", true);
		  }
		}
		// Example: API 19 gives libbspmplayk1_v20.so and API 22 gives l1; APIs 9 and 10 share g,
		// and 11 to 13 give h.
		mplayPath=fullPathPrefix+"libbspmplay"+((Build.VERSION.SDK_INT<=7)?"e":
			                                    ((Build.VERSION.SDK_INT==8)?"f":
			                                    ((Build.VERSION.SDK_INT==9)?"g":
			                                    ((Build.VERSION.SDK_INT==10)?"g":	                               
			                                    ((Build.VERSION.SDK_INT>=21)?"l1"
			                                     :((Build.VERSION.SDK_INT>=19)?"k1"
				                                 :((Build.VERSION.SDK_INT>=18)?"j3"
					                             :(Build.VERSION.SDK_INT>=17)?"j2":(Build.VERSION.SDK_INT>=16)?"j1":(Build.VERSION.SDK_INT>=14)?"i"
				   							     :(Build.VERSION.SDK_INT>=11)?"h":"h")))))))+
					   							     "_v20.so";
		// Example: API 23 gives libNortaLix16_v20.so, and levels below 8 use 7.
		nortalixPath=fullPathPrefix+"libNortaLix"+((Build.VERSION.SDK_INT>=24)?"24"
		:(Build.VERSION.SDK_INT>=16)?"16":(Build.VERSION.SDK_INT>=14)?"14":(Build.VERSION.SDK_INT>=9)?"9":(Build.VERSION.SDK_INT>=8)?"8":(Build.VERSION.SDK_INT>=7)?"7":"7")+"_v20.so";
		cpdmodPath=fullPathPrefix+"libcpdmod2_v20.so";
		// From API 24 on no separate mplay library exists; pointing it at the NortaLix library
		// keeps the readability checks passing.
		if (Build.VERSION.SDK_INT>=24)
			mplayPath=nortalixPath;
	}

	/**
	 * Produces the same file names as setPaths, but under any storage directory, and leaves the
	 * custom-codec fields to setPathsAndCodec.
	 */
	private static void setPathsFromDir(String storageDir) {
		String fullPathPrefix=storageDir+"/nlibs/";
		ffmpegPath=fullPathPrefix+"libffmpeg"+libSuffix;
		mplayPath=fullPathPrefix+"libbspmplay"+((Build.VERSION.SDK_INT<=7)?"e":
            ((Build.VERSION.SDK_INT==8)?"f":
            ((Build.VERSION.SDK_INT==9)?"g":
            ((Build.VERSION.SDK_INT==10)?"g":	                               
            ((Build.VERSION.SDK_INT>=21)?"l1"
			 :((Build.VERSION.SDK_INT>=19)?"k1"
	         :((Build.VERSION.SDK_INT>=18)?"j3"
             :(Build.VERSION.SDK_INT>=17)?"j2":(Build.VERSION.SDK_INT>=16)?"j1":(Build.VERSION.SDK_INT>=14)?"i"
		     :(Build.VERSION.SDK_INT>=11)?"h":"h")))))))+
						     "_v20.so";
		nortalixPath=fullPathPrefix+"libNortaLix"+((Build.VERSION.SDK_INT>=24)?"24"
		:(Build.VERSION.SDK_INT>=16)?"16":(Build.VERSION.SDK_INT>=14)?"14":(Build.VERSION.SDK_INT>=9)?"9":(Build.VERSION.SDK_INT>=8)?"8":(Build.VERSION.SDK_INT>=7)?"7":"7")+"_v20.so";
		cpdmodPath=fullPathPrefix+"libcpdmod2_v20.so";
		if (Build.VERSION.SDK_INT>=24)
			mplayPath=nortalixPath;
	}
    /**
     * Without a context the preference is not read, so useCustomCodec keeps its current value.
     * setPathsFromDir resets ffmpegPath to the same default before the custom codec may replace
     * it.
     */
    public static void setPathsAndCodec(Context ctx,String storageDir) {
	ffmpegPath=storageDir+"/nlibs/libffmpeg"+libSuffix;
	ffmpegCodecPath=storageDir+"/nlibs/libffmpeg_c"+libSuffix;
	if (ctx != null)
	  useCustomCodec=!PrefUtils.getBooleanPref(ctx, "pdefcodec", true);
	setPathsFromDir(storageDir);
	if (useCustomCodec && ffmpegCodecPath!=null && ffmpegCodecPath.length()>1) // user is using custom codec
	{
	  if (PrefUtils.isReadableFile(ffmpegCodecPath))
	    ffmpegPath=ffmpegCodecPath;
	  else {
		  useCustomCodec=false;
		  showCodecNotSet(ctx);
		  if (ctx != null) PrefUtils.putBooleanPref(ctx, "pdefcodec", true);
	  }
	}
}

	/**
	 * The paths are also set on worker threads and from native callbacks without a context, so the
	 * toast is shown from the main thread, and only when there is a context.
	 */
	private static void showCodecNotSet(final Context ctx) {
		if (ctx != null)
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				public void run() { Toast.makeText(ctx, R.string.s_codec_not_set, Toast.LENGTH_LONG).show(); }
			});
	}

	/**
	 * Deletes only direct children; a non-empty subfolder stays, because File.delete fails on it.
	 */
	private void deleteFiles(File file) {
		if (file.isDirectory()) {
			File[] filelist = file.listFiles();
			for (File f : filelist)
				 f.delete();
		}
	}
	private void deleteNonFfmpegFiles(File file) {
		if (file.isDirectory()) {
			File[] filelist = file.listFiles();
			for (File f : filelist)
				 if (!f.getAbsolutePath().contains("libffmpeg"))
				  f.delete();
		}
	}
	/**
	 * Sent back to the handler as the message object, so the receiver gets the dialog shown during
	 * setup.
	 */
	private ProgressDialog ProgDlg;

	private Handler h;

	private Context ctx;

	/**
	 * The dialog is created and shown on the calling thread before the worker starts, and cannot
	 * be cancelled, so it stays up until run reports.
	 */
	private void startInit(Context ctx, Handler h) {
		this.ctx = ctx;
		this.h = h;
		this.ProgDlg = new ProgressDialog(ctx);
		this.ProgDlg.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		this.ProgDlg.setMessage(ctx.getString(R.string.s_init_eng));
		this.ProgDlg.setCancelable(false);
		this.ProgDlg.show();
		new Thread(this).start();
	}
	public static void init (Context ctx, Handler h) { (new BSPCfd()).startInit(ctx, h); }
	@Override
	public void run() {
	 int rc;
	 // An exception inside doInit would leave the counter held; it is released and reported as a
	 // failed setup.
	 try {
	    rc=doInit(this.ctx);
	 } catch (RuntimeException e) {
	    busyCounter.set(0);
	    rc=1;
	 }
	 // The message has what 1, the dialog as obj, and the doInit code (0, 1, 10, 11, 1000 or 1001)
	 // in arg1.
	 Message msg = h.obtainMessage(1,this.ProgDlg);
	 msg.arg1=rc;
	 h.sendMessage(msg);
	}
	/**
	 * Does not wait: if another caller holds busyCounter, it reports false even when ready is
	 * true.
	 */
	public static boolean isInitialized() {
		if (BSPCfd.busyCounter.getAndIncrement()>=1) return false;
		synchronized(BSPCfd.class) {
		  BSPCfd.busyCounter.set(0);
		  return ready;
		}
	}
	private native int initLibsJ(int apiLevel, int family, int index, Object fd, long offset, String path, int libType);

	private static native long androidgetCpuFeatures();
	private static native long androidgetCpuArch();
	private static native int androidgetCpuFamily();
	/**
	 * installCodec keeps a copied codec only when this returns 1.
	 */
	private static native int getcfmcver(String libPath);
    /**
     * Copies in 1 KB chunks into dst, replacing any existing content. The nested finally blocks
     * close the output and then the input, even when a read or write throws.
     */
    private static void copyFile(File src, File dst) throws IOException
	{
	    InputStream in = new FileInputStream(src);
	    try {
	    OutputStream out = new FileOutputStream(dst);
	    try {
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = (in.read(buf)))>0) {
	        out.write(buf, 0, len);
	    }
	    } finally { out.close(); }
	    } finally { in.close(); }
	}
	/**
	 * Loads the NortaLix library at most once, and only after the ready flag has been set.
	 */
	public static synchronized void loadNortalix()
	{
	  if (nortalixLoaded) return;
	  if (ready) { System.load(nortalixPath); nortalixLoaded=true; }
	}
	/**
	 * Copies codecPath to libffmpeg_c in nlibs and accepts it only if getcfmcver returns 1.
	 * Success turns useCustomCodec on for this process, but stores no preference and leaves
	 * ffmpegPath unchanged; failure clears ffmpegCodecPath.
	 */
	public static boolean installCodec(Context ctx,String codecPath)
	{
		boolean success=false;
		ffmpegCodecPath=(ctx!=null?(ctx.getApplicationInfo().dataDir+"/nlibs/"):"")+"libffmpeg_c"+libSuffix;
		try {
	        copyFile(new File(codecPath), new File(ffmpegCodecPath));
	        success=true;
	    } catch (IOException e) { success=false; }
		if (success)
	      if (getcfmcver(ffmpegCodecPath)==1) success=true; else success=false; 
		if (success) useCustomCodec=true; else { useCustomCodec=false; ffmpegCodecPath=null; }
		return success;
	}
    /**
     * Stays -1 when detectCpu finds no matching library set.
     */
    public static int cpuIndex = -1;
    public static long cpuFeatures;
    public static  long cpuArch;
    public static int  cpuFamily;
	static {
	  detectCpu();
	}

	/**
	 * Returns null when the package is not installed, after printing the stack trace.
	 */
	public static Resources getPackageResources(PackageManager packMan, String packageName) {
		Resources packageResources=null;
		 try
		 {
		   packageResources=packMan.getResourcesForApplication(packageName);
		 } 
		 catch (PackageManager.NameNotFoundException e)
		 {
			e.printStackTrace(); 
		 }
		 return packageResources;
	}

	/**
	 * Runs once per process, once a path is set: for each installed extra codec package whose ffmpeg
	 * add-on is not yet in the ffmpeg folder, its libarm resource is extracted.
	 */
	public static void checkExternalCodecs(Context ctx) {
		if (pathsChecked) return;
		PackageManager pm=ctx.getPackageManager();
		 if (PrefUtils.isPackageInstalled("com.nortalix.bspandroid.data.d2", pm) && ffmpegPath!=null) {
			 // The add-on must sit beside ffmpegPath. Example: with .../nlibs/libffmpeg7_v20.so,
			 // this checks .../nlibs/libffmpegac37_v20.so.
			 if (!(PrefUtils.isReadableFile(ffmpegPath.substring(0, ffmpegPath.lastIndexOf(File.separator))+File.separator+"libffmpegac3"+libSuffix))) {
				 Resources res=getPackageResources(pm,"com.nortalix.bspandroid.data.d2");
				 if (res!=null) {
					 BSPCfd.extractLib(ctx,res,res.getIdentifier("libarm", "raw", "com.nortalix.bspandroid.data.d2"),0);
				 }
			 }
		 }
		 if (PrefUtils.isPackageInstalled("com.nortalix.bspandroid.data.d3", pm) && ffmpegPath!=null) {
			 if (!(PrefUtils.isReadableFile(ffmpegPath.substring(0, ffmpegPath.lastIndexOf(File.separator))+File.separator+"libffmpegeac3"+libSuffix))) {
				 Resources res=getPackageResources(pm,"com.nortalix.bspandroid.data.d3");
				 if (res!=null) {
					 BSPCfd.extractLib(ctx,res,res.getIdentifier("libarm", "raw", "com.nortalix.bspandroid.data.d3"),0);
				 }
			 }
		 }
		 if (PrefUtils.isPackageInstalled("d4.data.bspandroid.nortalix.com", pm) && ffmpegPath!=null) {
			 if (!(PrefUtils.isReadableFile(ffmpegPath.substring(0, ffmpegPath.lastIndexOf(File.separator))+File.separator+"libffmpegtruehd"+libSuffix))) {
				 Resources res=getPackageResources(pm,"d4.data.bspandroid.nortalix.com");
				 if (res!=null) {
					 BSPCfd.extractLib(ctx,res,res.getIdentifier("libarm", "raw", "d4.data.bspandroid.nortalix.com"),0);
				 }
			 }
		 }
		 // Without a path nothing could be checked, so the next call checks again.
		 pathsChecked=(ffmpegPath!=null);
	 
	}
	/**
	 * Returns false at once when another caller holds the counter. Otherwise it loads NortaLix if
	 * ready is set; if not, it rebuilds the paths and sets ready when every file exists and
	 * wrapperMode is 0, without unpacking anything. The result tells whether NortaLix is loaded.
	 */
	public static boolean ensureLoaded(Context ctx)
	{
		if (BSPCfd.busyCounter.getAndIncrement()>=1) return false;
		synchronized(BSPCfd.class) {
		  // The first call runs with whatever paths are set at the time; once pathsChecked is set,
		  // the call after setPaths does nothing. With no path set yet, that call does the checks.
		  checkExternalCodecs(ctx);
		  if (nortalixLoaded) { BSPCfd.busyCounter.set(0); return true; }
		  if (ready) { loadNortalix();  BSPCfd.busyCounter.set(0); return nortalixLoaded; }
		  // Native setup is impossible without the CPU library or a supported CPU, so only an
		  // earlier load can make this true.
		  if (!libLoaded || !cpuSupported) { BSPCfd.busyCounter.set(0); return nortalixLoaded; }
		  setPaths(ctx);
		  checkExternalCodecs(ctx);
		  if (PrefUtils.isReadableFile(ffmpegPath) && (Build.VERSION.SDK_INT<=7 || PrefUtils.isReadableFile(mplayPath)) && PrefUtils.isReadableFile(cpdmodPath) && PrefUtils.isReadableFile(nortalixPath) && wrapperMode==0)
				 ready=true;
		  else { BSPCfd.busyCounter.set(0); return nortalixLoaded; }
		  loadNortalix();
		  BSPCfd.busyCounter.set(0);
		  return nortalixLoaded;
		}
	}
	/**
	 * If cpuf_v20 fails to load with any Throwable, libLoaded stays false and the native CPU
	 * queries, which need that library, are skipped.
	 */
	public static void detectCpu() {
		try {
		  System.loadLibrary("cpuf_v20");
		  libLoaded=true;
		} catch (Throwable ee) {
			libLoaded=false;
		}
		if (!libLoaded) return;
	  cpuSupported=true;
	  cpuFeatures=androidgetCpuFeatures();
	  cpuArch=androidgetCpuArch();
	  cpuFamily=androidgetCpuFamily();
	  processorCount=Runtime.getRuntime().availableProcessors();
		 // The family is tested before the ARM level, so an ARM64 family gets index 5 whatever
		 // cpuArch says. Example: cpuArch 7 with features 0x14 has the NEON bit (0x14 & 0x04 = 4),
		 // so it gets index 4 and suffix 7_v20.so.
		 if (cpuFamily==ANDROID_CPU_FAMILY_X86_64) {
			 cpuIndex=11; libSuffix="x86_64_v20.so"; 
			 cpuPackage="com.nortalix.bsplayeran.cpu.x86_64";
			 cpuDescription="Intel x86_64 support"; cpuLabel="Intel x86_64";
		 } else if (cpuFamily==ANDROID_CPU_FAMILY_X86) {
			 cpuIndex=10; libSuffix="x86_v20.so";
			 cpuPackage="com.nortalix.bsplayeran.cpu.x86";
			 cpuDescription="Intel x86 support"; cpuLabel="Intel x86";
		 } else if (cpuFamily==ANDROID_CPU_FAMILY_ARM64) {
			 cpuIndex=5; libSuffix="8_v20.so";
			 cpuPackage="com.nortalix.bsplayeran.cpu.armv8";
			 cpuDescription="ARM64 AArch64 support"; cpuLabel="ARM64"; 
		 } else if (cpuArch>=7) {
			 if ((cpuFeatures & ANDROID_CPU_ARM_FEATURE_NEON)!=0) {
				 cpuIndex=4; libSuffix="7_v20.so";
				 cpuPackage="com.nortalix.bsplayeran.cpu.armv7";
				 cpuDescription="ARMv7 VFP+NEON support"; cpuLabel="ARMv7 NEON";
			 } else if ((cpuFeatures & ANDROID_CPU_ARM_FEATURE_VFPv3)!=0) {
				 cpuIndex=3; libSuffix="7v_v20.so";
				 cpuPackage="com.nortalix.bsplayeran.cpu.armv7v";
				 cpuDescription="ARMv7 VFP support"; cpuLabel="ARMv7 VFP";
			 } else if ((cpuFeatures & ANDROID_CPU_ARM_FEATURE_VFPv2)!=0) {
				 cpuIndex=3; libSuffix="7v_v20.so";
				 cpuPackage="com.nortalix.bsplayeran.cpu.armv7v";
				 cpuDescription="ARMv7 VFP support"; cpuLabel="ARMv7 VFP";
			 } else
				 cpuSupported=false;
			 
		 } else if (cpuArch>=6) {
			 if ((cpuFeatures & ANDROID_CPU_ARM_FEATURE_VFPv2)!=0) {
				 cpuIndex=2; libSuffix="6v_v20.so";				
				 cpuPackage="com.nortalix.bsplayeran.cpu.armv6v";
				 cpuDescription="ARMv6 VFP support"; cpuLabel="ARMv6 VFP";
			 } else {
				 cpuIndex=1; libSuffix="6_v20.so";				 
				 cpuPackage="com.nortalix.bsplayeran.cpu.armv6";
				 cpuDescription="ARMv6 support"; cpuLabel="ARMv6";
			 }
		 } else if (cpuArch>=5) {
			 cpuIndex=0; libSuffix="5_v20.so";
			 cpuPackage="com.nortalix.bsplayeran.cpu.armv5";
			 cpuDescription="ARMv5 support"; cpuLabel="ARMv5";
		 } else cpuSupported=false;
	}

	      /**
	       * detectCpu compares these with androidgetCpuFamily's result.
	       */
	      static final int ANDROID_CPU_FAMILY_X86 = 2;
	      static final int ANDROID_CPU_FAMILY_ARM64 = 4;
	      static final int ANDROID_CPU_FAMILY_X86_64 = 5;


	      /**
	       * Bit masks tested against cpuFeatures.
	       */
	      static final long ANDROID_CPU_ARM_FEATURE_VFPv3 = 0x0002L;
	      static final long ANDROID_CPU_ARM_FEATURE_NEON  = 0x0004L;
	      static final long ANDROID_CPU_ARM_FEATURE_VFPv2 = 0x0010L;
	      
}
