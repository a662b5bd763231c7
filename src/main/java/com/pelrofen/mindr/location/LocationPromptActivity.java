/*
 * Short-lived activity, opened by LocationInfo.promptGPS, that applies the profile's GPS setting.
 * When the setting is enabled, it turns location updates on directly. When it is set to ask, it
 * shows a yes/no dialog: no clears the GPS flag and stops updates, and yes turns them on. After
 * turning updates on, it offers to open location settings if the GPS provider is off, and it
 * finishes once the user answers or when GPS is already on.
 */
package com.pelrofen.mindr.location;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Bundle;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Dialogs;

public class LocationPromptActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		SharedPrefs profile = SharedPrefs.getCurrentProfile(this);
		
		String gpsMonitoringPromptPreference = profile.getString(R.string.ProfileGPSMonitoringKey, LocationInfo.GPS_DEFAULT);
		if (LocationInfo.GPS_ENABLED.equals(gpsMonitoringPromptPreference)) {
			checkGPSEnabled();
		} else if (LocationInfo.GPS_PROMPT.equals(gpsMonitoringPromptPreference)) {
			// The first runnable handles yes and enables tracking; the second handles no.
			Dialog dialog = Dialogs.getYNPrompt(this, R.string.EnableGPSTitle, R.string.PromptGPSMessage, 
					new Runnable() {
						@Override
						public void run() {
							checkGPSEnabled();
						}
					}, new Runnable() {
						@Override
						public void run() {
							// Clearing the flag keeps later check-ins from restarting location
							// updates through LocationInfo.startUpdateTask.
							SharedPrefs.getCurrentState(LocationPromptActivity.this).edit().putBoolean("GPSCurrentState", false).commit();
							LocationInfo.endUpdateTask(LocationPromptActivity.this);
							finish();
						}
					}, false);
			dialog.show();
			
		}
	}

	private void checkGPSEnabled() {
		// startUpdateTask reads GPSCurrentState, so it is set true first and a first-time enable
		// starts the service here.
		SharedPrefs.getCurrentState(this).edit().putBoolean("GPSCurrentState", true).commit();
		LocationInfo.startUpdateTask(this);
		
		// check to see if GPS is enabled. If not prompt the user to enable via settings
		LocationManager locManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		// The service already started above keeps polling every 10 seconds for GPS, so turning it
		// on in settings later still starts listening.
		if(!locManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			// The dialog cannot be cancelled, so the user must pick one of the two buttons, and
			// both of them finish the activity.
			builder.setMessage(R.string.gpsDisabledPrompt).setCancelable(false)
			.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// only if yes selected load settings
					Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(gpsOptionsIntent);
					// Finishing after opening settings keeps this prompt from remaining behind the
					// settings screen.
					finish();}
			})
			.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.cancel();
					finish();
				}
			});
			AlertDialog alert = builder.create();
			alert.show();
		} else {	
			finish();
		}
		
	}
}
