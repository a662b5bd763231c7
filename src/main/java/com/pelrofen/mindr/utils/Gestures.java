/*
 * Holds the shared gesture library loaded from a private app file, together with constants for
 * vibration patterns and gesture matching. getStore creates the library on first use and also
 * caches three localized password titles. getGestureName maps a stored gesture name to one of
 * those titles by its first letter.
 */
package com.pelrofen.mindr.utils;

import android.content.Context;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;

import com.pelrofen.mindr.R;

public class Gestures {
	public static long[] VibrateGood = { 0, 100 };
	public static long[] VibrateBad = { 0, 100, 100, 100 };
	public static final float LENGTH_THRESHOLD = 120.0f;
	public static final float ACCURACY = 1.5F;
	private static GestureLibrary sStore;
	private static final String File = "mindr.gestures";
	/**
	 * Both the library and the titles are created only once; later calls return the cached library
	 * whatever the Context.
	 */
	public static GestureLibrary getStore(Context context) {
        if (sStore == null) {
            sStore = GestureLibraries.fromPrivateFile(context.getApplicationContext(), File);
        }
        if(admin == null) {
        	admin = context.getString(R.string.PrefAdminPasswordTitle);
        	monitor = context.getString(R.string.PrefMonitorPasswordTitle);
        	duress = context.getString(R.string.PrefDuressPasswordTitle);
        }
        return sStore;
    }
	private static String admin;
	private static String monitor;
	private static String duress;
	/**
	 * Maps "a…", "m…" and "d…" to the admin, monitor and duress titles; any other name, or any
	 * name before getStore has run, gives null.
	 */
	public static String getGestureName(String name) {
		if (name.startsWith("a")) {
			return admin;
		} else if (name.startsWith("m")) {
			return monitor;
		} else if (name.startsWith("d")) {
			return duress;
		}
		return null;
	}
}
