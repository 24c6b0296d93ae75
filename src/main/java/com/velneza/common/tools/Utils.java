/*
 * Shared static helpers for the app: stream copying, choosing and recording a cache directory,
 * reading the platform API level, checking network connectivity, and a level-gated logger. DLog is
 * the logging path used by the other helpers and by other classes. createCache chooses external
 * storage first and falls back to the app's internal cache. It records the outcome in the
 * "cachePref" preferences so that other code can read the path and where it lives.
 */
package com.velneza.common.tools;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils {
	
	private static final String TAG = "Utilities";

    /**
     * Copies in 1024-byte chunks until read returns -1. Any exception silently ends the copy
     * early. Neither stream is closed here, so the caller keeps ownership of both.
     */
    public static void CopyStream(InputStream is, OutputStream os)
    {
        final int buffer_size=1024;
		try {
	        byte[] bytes=new byte[buffer_size];
	        for(;;)
	        {
	          int count=is.read(bytes, 0, buffer_size);
	          if(count==-1)
	              break;
	          os.write(bytes, 0, count);
	        }
		} catch(Exception ex){}
    }

	/**
	 * Returns the internal cache path directly; it does not read the "cacheDir" value that
	 * createCache stores.
	 */
	public static String getCachePreference(Context context) {
		return context.getCacheDir().toString();
	}
	
    /**
     * Prefers a "FreeAppMagicCache" folder on mounted external storage and otherwise uses the
     * internal cache directory, creating whichever folder it picks.
     */
    public static String createCache(Context context){
    	File cacheFolder = null;
    	boolean isOnSd = false;
    	// Create the cache directory one way or another
    	if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))  { //We can read and write the media
			File sdDir = Environment.getExternalStorageDirectory();
			if (sdDir != null)
			    cacheFolder = new File(sdDir, "FreeAppMagicCache");
			// Set before it is known that the folder exists; the fallback below resets it to false
			// if external creation failed.
			isOnSd = true;
			if (cacheFolder != null && !cacheFolder.exists()) cacheFolder.mkdirs();
    	}
    	// Reached when storage was not mounted, sdDir was null, or mkdirs failed, so the path
    	// saved below always points at a folder chosen by this fallback rule.
    	if (cacheFolder == null || !cacheFolder.exists()) {
    		cacheFolder = context.getCacheDir();
    		isOnSd = false;
        	if (cacheFolder != null && !cacheFolder.exists()) cacheFolder.mkdirs();
    	}
    	String cacheDir = cacheFolder.getAbsolutePath();
    	DLog.i(TAG, "Cache directory is " + cacheDir);
        // The chosen path and the external-storage flag are saved under "cachePref" for later
        // lookups.
        SharedPreferences settings = context.getSharedPreferences("cachePref", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("cacheDir", cacheDir);
        editor.putBoolean("isOnSd", isOnSd);
        editor.commit();
    	return cacheDir;
    }
    
	/**
	 * Parses the string SDK field. If it is not a number, the result is CUPCAKE, which is API
	 * level 3.
	 */
	public static int getSDKVersion() {
		int sdkVersion = Build.VERSION_CODES.CUPCAKE;
		try {
			sdkVersion = Integer.parseInt(Build.VERSION.SDK);
		} catch (NumberFormatException e){
			//Assume Cupcake
		}
		DLog.i(TAG, "SDK version is " + sdkVersion);
		return sdkVersion;
	}
	
	/**
	 * The network counts as online only if an active network exists and is both available and
	 * connected. The && chain stops at a null info before the later calls.
	 */
	public static boolean isOnline(Activity activity) {
		DLog.i(TAG, "Checking ONLINE status...");
	    ConnectivityManager cm =
	        (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null &&
	           cm.getActiveNetworkInfo().isAvailable() &&
	           cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Same check as the Activity overload, taking the connectivity service from a Service instead.
	 */
	public static boolean isOnline(Service service) {
		DLog.i(TAG, "Checking ONLINE status...");
	    ConnectivityManager cm =
	        (ConnectivityManager) service.getSystemService(Context.CONNECTIVITY_SERVICE);
	    return cm.getActiveNetworkInfo() != null &&
	           cm.getActiveNetworkInfo().isAvailable() &&
	           cm.getActiveNetworkInfo().isConnected();
	}
	
	/**
	 * Level-gated wrapper over android.util.Log. Errors are also reported to Flurry.
	 */
	public static class DLog {
		/**
		 * With 4 every flag below is true. The flags are computed once when the class initialises,
		 * so changing LOGLEVEL afterwards does not change them.
		 */
		public static int LOGLEVEL = 4;
		//App log levels
		public static boolean ERROR = LOGLEVEL > 0;
		public static boolean WARN = LOGLEVEL > 1;
		public static boolean INFO = LOGLEVEL > 2;
		public static boolean VERBOSE = LOGLEVEL > 3;
		
		public static void e(String className, String log) {
			if (ERROR) {
				// Each error is sent to Flurry as well as the system log, with the tag passed as
				// the error class.
				FlurryAgent.onError("From DLog.e()", log, className);
				Log.e(className, log);
			}
		}
		
		public static void w(String className, String log) {
			if (WARN) Log.w(className, log);
		}
		
		public static void i(String className, String log) {
			if (INFO) Log.i(className, log);
		}

		public static void v(String className, String log) {
			if (VERBOSE) Log.v(className, log);
		}

	}

}
