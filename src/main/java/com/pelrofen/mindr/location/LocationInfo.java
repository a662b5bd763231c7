/*
 * Keeps the latest location fix in static fields that LocationUpdateService writes and other code
 * reads, and starts or stops that service. The "GPSCurrentState" flag in the current state
 * preferences gates starting. promptGPS either clears the flag and stops updates when the profile
 * disables GPS, or hands the choice to LocationPromptActivity.
 */
package com.pelrofen.mindr.location;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.util.Date;

public class LocationInfo {

	/**
	 * Values of the profile's GPS monitoring setting: "1" enabled (the default), "2" disabled, "3"
	 * ask first.
	 */
	public static final String GPS_DEFAULT = "1";
	/**
	 * Seconds between updates; LocationUpdateService multiplies this by 1000, so "150" gives
	 * 150000 ms.
	 */
	public static final String GPS_ACCURACY_DEFAULT = "150";
	public static final String GPS_PROMPT = "3";
	public static final String GPS_DISABLED = "2";
	public static final String GPS_ENABLED = "1";

	private static Location LastLocation;
	/**
	 * Milliseconds taken from Location.getTime. It is 0 after resetLocation, so any real fix
	 * counts as newer.
	 */
	private static long LastLocationDate;
	private static Intent intent;

	public static void setLastLocation(Location location) {
		LastLocation = location;
		// The location must be non-null, since its time is read here.
		LastLocationDate = location.getTime();
	}
	
	public static Location getLastKnownLocation(Context context) {
		return LastLocation;
	}
	
	public static Date getLastLocationDate() {
		return new Date(LastLocationDate);
	}
	
	public static long getLastLocationDateLong() {
		return LastLocationDate;
	}

	public static void resetLocation() {
		LastLocation = null;
		LastLocationDate = 0;
		
	}

	public static void startUpdateTask(Context context) {
		// Updates start only when the flag is true, so callers that want them set it first, as
		// LocationPromptActivity does.
		boolean enabled = SharedPrefs.getCurrentState(context).getBoolean("GPSCurrentState", false);
		if (enabled) {
			context.startService(getUpdateLocationIntent(context));
		}
	}

	public static void endUpdateTask(Context context) {
		context.stopService(getUpdateLocationIntent(context));
		
	}
	private static Intent getUpdateLocationIntent(Context context) {
		// Built once from the application context, so start and stop always target the same
		// service component.
		if (intent == null) {
			intent = new Intent(context.getApplicationContext(), LocationUpdateService.class);
		}
		return intent;
	}

	public static void promptGPS(Context context) {
		SharedPrefs profile = SharedPrefs.getCurrentProfile(context);
		
		String gpsMonitoringPromptPreference = profile.getString(R.string.ProfileGPSMonitoringKey, LocationInfo.GPS_DEFAULT);
		// A disabled profile turns tracking off without showing any screen; every other value goes
		// to the prompt activity.
		if (LocationInfo.GPS_DISABLED.equals(gpsMonitoringPromptPreference)) {
			SharedPrefs.getCurrentState(context).edit().putBoolean("GPSCurrentState", false).commit();
			endUpdateTask(context);

		} else {
			Intent i = new Intent(context, LocationPromptActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		}
	}


}
