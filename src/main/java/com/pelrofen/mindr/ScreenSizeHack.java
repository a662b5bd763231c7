/*
 * Rewrites the screen size in the context's resource configuration from xlarge to large, so code
 * reading that configuration afterwards sees a large screen.
 */
package com.pelrofen.mindr;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;

// Reports an xlarge screen layout as large on API 11 and above
public final class ScreenSizeHack {
	/**
	 * Returns true only on API 11 or later when the xlarge size bit is set in the screen layout.
	 */
	public static boolean isXLargeScreen(Context c) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return false;

		return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB 
				&& (c.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_XLARGE) > 0);
	}

	public static void set(Context c) {
		if (isXLargeScreen(c)) {
			Configuration config = c.getResources().getConfiguration();
			// Clearing the xlarge bit and then OR-ing in the large value leaves exactly the large
			// size in that field.
			config.screenLayout &= ~Configuration.SCREENLAYOUT_SIZE_XLARGE;
			config.screenLayout |= Configuration.SCREENLAYOUT_SIZE_LARGE;
		}
	}

	public static void unset(Context c) {

	}
}
