/*
 * Shows the splash screen with a trimmed version label, moves an old boolean email setting into a
 * string one, and checks the connection. On each resume it walks a chain of EULA, privacy policy,
 * permissions notice, runtime permission grant and app start. A step is skipped at once when its
 * flag in the default preferences is set and checkState() returns false. Otherwise the step waits
 * two seconds and either opens EULAActivity for a result or moves to the next step.
 * onActivityResult records each answer, and a rejection ends the process.
 */
package com.pelrofen.mindr;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.DailyMessagesReceiver;
import com.pelrofen.mindr.net.MOTD;
import com.pelrofen.mindr.net.messages.MessageOfTheDay;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends MindrStateActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	/**
	 * EULA_DIALOG, PRIVACY_DIALOG and PERMISSIONS_DIALOG are request codes for EULAActivity
	 * results; PERM_DIALOG is the id passed to showDialog, which onCreateDialog ignores.
	 */
	static final int EULA_DIALOG = 0;
	static final int PERM_DIALOG = 1;
	static final int PRIVACY_DIALOG = 2;
	static final int PERMISSIONS_DIALOG = 3;

	private static final String PREF_EULA_KEY = "EULA.Accepted";
	private static final String PREF_PRIVACY_KEY = "PRIVACY.Accepted";
	private static final String PREF_PERMISSIONS_KEY = "PERMISSIONS.Accepted";

	/**
	 * Cleared the first time doPermissions shows the prompt; onRequestPermissionsResult re-shows
	 * the prompt without checking it.
	 */
	private boolean mFirst = true;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState, "Splash");
		setValidStates(MindrState.State.MAIN);
		DebugLog.init(this);
		setContentView(R.layout.splash);
		TextView version = (TextView) findViewById(R.id.appVersion);
		String v = Utils.getVersionName(SplashActivity.this);
		// Drops the last dotted part, so "2.3.1" is shown as "2.3"; a name with no dot is shown as
		// it is.
		if(!Utils.isEmpty(v) && v.contains(".")) {
			v = v.substring(0,v.lastIndexOf("."));
		}
		version.setText(getString(R.string.VersionFormat,v));

		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(this);
		// One-way migration: once the old key is removed, its default of false stops this branch
		// on later launches.
		if (prefs.getBoolean(R.string.PrefEmailSSLKey, false)) {
			prefs.edit().remove(R.string.PrefEmailSSLKey)
					.putString(R.string.PrefEmailSecurityKey, "1").commit();
		}
		AsyncWebService.checkConnection(this);
	}

	@Override
	protected void onResume() {
		DebugLog.d("Splash.onResume","checking state");
		// Runs on every resume, so returning from each EULAActivity screen re-enters the chain;
		// steps already accepted are skipped through their saved flags. onActivityResult only
		// stores the answer and leaves going on to this.
		doEULA();
		super.onResume();
	}

	private void doPermissions() {
		// All three permissions must be held, or the grant prompt is shown instead of starting the
		// app.
		boolean hasAllPerms = Utils.hasPermission(SplashActivity.this, Manifest.permission.CALL_PHONE) && Utils.hasPermission(SplashActivity.this, Manifest.permission.READ_PHONE_STATE) && Utils.hasPermission(SplashActivity.this, Manifest.permission.ACCESS_FINE_LOCATION);
		if (!hasAllPerms) {
			// only prompt once per activity instance
			if(mFirst) {
				mFirst = false;
				showDialog(PERM_DIALOG);
			}
		} else {
			startApp();
		}
	}

	private void doPermissionsRequest() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The runnable reads the flag again when it fires, so an answer stored during the
		// two-second wait is honoured.
		if(!checkState() && (prefs.getBoolean(PREF_PERMISSIONS_KEY, false))) {
			doPermissions();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					DebugLog.d("Splash.doPermissions","delayed start");
					if (!prefs.getBoolean(PREF_PERMISSIONS_KEY, false)) {
						Intent intent = new Intent(SplashActivity.this, EULAActivity.class);
						intent.putExtra(EULAActivity.CONFIRM, true);
						intent.putExtra(EULAActivity.FILE, "Permissions");
						intent.putExtra(EULAActivity.TITLE, R.string.PermissionsTitle);
						// The answer arrives in onActivityResult under PERMISSIONS_DIALOG; the
						// next onResume then starts the chain from doEULA again.
						startActivityForResult(intent, PERMISSIONS_DIALOG);
					} else {
						doPermissions();
					}
				}
			}, 2000);
		}
	}

	private void doPrivacy() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(!checkState() && (prefs.getBoolean(PREF_PRIVACY_KEY, false))) {
			doPermissionsRequest();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					DebugLog.d("Splash.doPrivacy","delayed start");
					if (!prefs.getBoolean(PREF_PRIVACY_KEY, false)) {
						Intent intent = new Intent(SplashActivity.this, EULAActivity.class);
						// Unlike the EULA and permissions screens, no CONFIRM extra is set here.
						intent.putExtra(EULAActivity.FILE, "PrivacyPolicy");
						intent.putExtra(EULAActivity.TITLE, R.string.PrivacyTitle);
						startActivityForResult(intent, PRIVACY_DIALOG);
					} else {
						doPermissionsRequest();
					}
				}
			}, 2000);
		}
	}

	private void doEULA() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		if(!checkState() && (prefs.getBoolean(PREF_EULA_KEY, false))) {
			doPrivacy();
		} else {
			new Handler().postDelayed(new Runnable() {
				public void run() {
					DebugLog.d("Splash.doEULA","delayed start");
					if (!prefs.getBoolean(PREF_EULA_KEY, false)) {
						Intent intent = new Intent(SplashActivity.this, EULAActivity.class);
						intent.putExtra(EULAActivity.CONFIRM, true);
						intent.putExtra(EULAActivity.FILE, "EULA");
						startActivityForResult(intent, EULA_DIALOG);
					} else {
						doPrivacy();
					}
				}
			}, 2000);
		}
	}

	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// EULA acceptance seeds four default profiles, makes the first one current and starts the
		// trial period.
		if (requestCode == EULA_DIALOG) {
			if (resultCode == Activity.RESULT_OK) {
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_EULA_KEY, true).commit();
				trackEvent("EULA", "Accept", null, 0);
				SharedPrefs.restoreProfile(this, R.string.ProfileDefault1);
				SharedPrefs.restoreProfile(this, R.string.ProfileDefault2);
				SharedPrefs.restoreProfile(this, R.string.ProfileDefault3);
				SharedPrefs.restoreProfile(this, R.string.ProfileDefault4);
				SharedPrefs.getCurrentState(this).edit().putString("CurrentProfile", getString(R.string.ProfileDefault1)).commit();
				List<String> profNames = new ArrayList<String>();
				profNames.add(getString(R.string.ProfileDefault1));
				profNames.add(getString(R.string.ProfileDefault2));
				profNames.add(getString(R.string.ProfileDefault3));
				profNames.add(getString(R.string.ProfileDefault4));
				SharedPrefs.Editor profs = SharedPrefs.getDefaultSharedPreferences(this).edit();
				// The list is stored as one newline-separated string in the same order as the
				// profiles.
				profs.putString(R.string.PreferenceProfileListKey, Utils.join(profNames, "\n"));
			
				// 2592000000 ms is 30 × 86,400,000 ms, so the trial ends 30 days after acceptance.
				profs.putLong("TrialExpiryTime", System.currentTimeMillis() + 2592000000L);  //30d
				profs.commit();
			} else {
				rejectEULA();
			}
		} else if (requestCode == PRIVACY_DIALOG) {
				// The privacy flag is stored for any result code, so backing out of this screen
				// still counts as accepted.
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_PRIVACY_KEY, true).commit();
		} else if (requestCode == PERMISSIONS_DIALOG) {
			if (resultCode == Activity.RESULT_OK) {
				// The device is registered before the permissions flag is written; the message of
				// the day is requested after it.
				AsyncWebService.sendMessage(this, new RegisterDevice(this, true));
				PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean(PREF_PERMISSIONS_KEY, true).commit();
				AsyncWebService.sendMessage(this,new MessageOfTheDay(this));
			} else {
				rejectEULA();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	void startApp() {
		DebugLog.d("Splash.startApp","start");
		// The daily schedule and the message of the day are updated before MainActivity opens;
		// finish() then removes the splash screen from the back stack.
		DailyMessagesReceiver.set(this);
		DebugLog.d("Splash.startApp","DailyMessagesReceiver.set");
		MOTD.update(SplashActivity.this);
		DebugLog.d("Splash.startApp","MOTD.update");

		// Launch the main activity
		Intent mainIntent = new Intent(getBaseContext(), MainActivity.class);
		DebugLog.d("Splash.startApp","start MainActivity");
		startActivity(mainIntent);
		DebugLog.d("Splash.startApp","startActivity");
		finish();
		DebugLog.d("Splash.startApp","finish");
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
		// Any denied permission brings the prompt back, so it repeats until every permission is
		// granted or the user declines it, which finishes the activity.
		if(!Utils.allPermissionsGranted(grantResults)) {
				showDialog(PERM_DIALOG);
    } else {
    	startApp();
    }
	}

	private void rejectEULA() {
		trackEvent("EULA", "Reject", null, 0);
		finish();
		// Killing the process after finish() ends the whole app, not just this screen.
		android.os.Process.killProcess(android.os.Process.myPid());

	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Every dialog id gets the same prompt. "Yes" asks for the three permissions with request
		// code 0, and the answer comes back through onRequestPermissionsResult; "No" finishes the
		// activity.
		return Dialogs.getYNPrompt(this, R.string.requiredPermissionsTitle, R.string.requiredPermissionsMessage, new Runnable() {
			public void run() {
				ActivityCompat.requestPermissions(SplashActivity.this, new String[]{Manifest.permission.CALL_PHONE,Manifest.permission.READ_PHONE_STATE,Manifest.permission.ACCESS_FINE_LOCATION},0);
			}
		}, new Runnable() {
			public void run() {
				finish();
			}
		}, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning false keeps the options menu from being shown.
		return false;
	}

}
