/*
 * Wraps android.util.Log behind one app-wide tag and a static minimum level that gates each call.
 * The level starts at DEBUG, so every method is active. init lowers it to ERROR once per process
 * when the package is not debuggable. After that, only e() still writes. Each message is written
 * under TAG as "caller-tag - message".
 */
package com.pelrofen.mindr.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Debug;

public class DebugLog {
	/**
	 * Cleared after the first init, so later init calls leave any level set through setLogLevel in
	 * place.
	 */
	private static boolean INIT = true;
	public static String TAG = "pelrofen";
	/**
	 * Holds an android.util.Log priority constant; a method writes only when this value is at or
	 * below that method's own priority.
	 */
	private static int LOG = android.util.Log.DEBUG;
	public static void init(Context context) {
		if(INIT) {
			resetLogLevel(context);
			INIT = false;
		}
	}
	/**
	 * Looks up this package's flags. If FLAG_DEBUGGABLE is clear, the level becomes ERROR. If the
	 * lookup throws, the current level stays as it is.
	 */
	public static void resetLogLevel(Context context) {
		try {
			if((context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.flags & ApplicationInfo.FLAG_DEBUGGABLE) == 0) {
				LOG = android.util.Log.ERROR;
			}
		} catch(Exception e) {}
	}
	public static void setLogLevel(int level) {
		LOG = level;
	}
	public static void e(String tag, String message, Throwable tr) {
		if(LOG <= android.util.Log.ERROR) android.util.Log.e(TAG, tag + " - " + message, tr);
	}
	public static void i(String tag, String message) {
		if(LOG <= android.util.Log.INFO) android.util.Log.i(TAG, tag + " - " + message);
	}
	public static void d(String tag, String message) {
		if(LOG <= android.util.Log.DEBUG){ android.util.Log.d(TAG, tag + " - " + message);}
	}
	/**
	 * Method tracing runs only at DEBUG level or lower; the tag argument is not used.
	 */
	public static void startTrace(String tag, String fileName) {
		if(LOG <= android.util.Log.DEBUG) Debug.startMethodTracing(fileName);
	}
	public static void stopTrace(String tag) {
		if(LOG <= android.util.Log.DEBUG) Debug.stopMethodTracing();
	}
}
