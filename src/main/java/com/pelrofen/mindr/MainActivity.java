/*
 * Runs the idle screen: onCreate wires the buttons and either starts at once for the Start extra
 * or shows the initial wizard once, and onResume shows the current profile. Starting goes from
 * start through the password dialog to startAction, which schedules monitoring, tells the web
 * service and opens the next screen.
 */
package com.pelrofen.mindr;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.LoginActivity;
import com.pelrofen.mindr.net.messages.status.StartMonitoring;
import com.pelrofen.mindr.preference.ProfileListActivity;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.VersionManager;
import com.pelrofen.mindr.widget.ProfileIcons;
import com.pelrofen.mindr.wizard.Wizards;

/**
 * The main screen, shown while not monitoring: the current profile with its icons, a button that
 * chooses the profile and the Start button. Start asks for the monitor password and then starts
 * monitoring, unless the trial and subscription have both passed.
 */
public class MainActivity extends MindrStateActivity {
	/**
	 * Request code matched in onActivityResult.
	 */
	private static final int REQUEST_PROFILE = 1;
	private static final String PREF_INITIAL_WIZARD = "InitialWizard.Shown";

	private TextView profileName;
	private ProfileIcons profileIcons;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setValidStates(MindrState.State.MAIN);
		super.onCreate(savedInstanceState, "Main");
		setContentView(R.layout.main);

		profileName = (TextView) findViewById(R.id.profileName);
		profileIcons = (ProfileIcons) findViewById(R.id.profileIcons);

		findViewById(R.id.profileButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without the EDIT extra, the list returns the picked name.
				startActivityForResult(new Intent(MainActivity.this, ProfileListActivity.class), REQUEST_PROFILE);
			}
		});
		findViewById(R.id.startButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				start();
			}
		});

		// The widget sends its Start here when a monitor password must be asked.
		if (getIntent().getBooleanExtra("com.pelrofen.mindr.MainActivity.Start", false)) {
			start();
		} else if (!SharedPrefs.getDefaultSharedPreferences(this).getBoolean(PREF_INITIAL_WIZARD, false)) {
			// The flag is committed before the wizard opens, so the wizard opens only once however
			// it is left; a Start launch leaves the flag unset for a later launch.
			SharedPrefs.getDefaultSharedPreferences(this).edit().putBoolean(PREF_INITIAL_WIZARD, true).commit();
			startActivity(Wizards.getWizardIntent(this, Wizards.InitialWizard, R.string.wizardPromptCloseShort));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Also runs after onActivityResult, so a profile just picked shows at once.
		profileName.setText(SharedPrefs.getCurrentProfileName(this));
		profileIcons.updateIcons(SharedPrefs.getCurrentProfile(this));
	}

	private void start() {
		// Past expiry the login screen opens instead, and no Start event is tracked.
		if (VersionManager.isExpired(this)) {
			startActivity(new Intent(this, LoginActivity.class));
			return;
		}
		trackEvent("Action", "Start", "Main", 0);
		// The monitor password runs startAction and the duress password runs duressAction.
		showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, startAction, R.string.PrefDuressPasswordKey, duressAction, true);
	}

	private Runnable startAction = new Runnable() {
		@Override
		public void run() {
			LocationInfo.promptGPS(MainActivity.this);
			// setAlarm moves the state to RUNNING too.
			setAlarm(MindrState.State.RUNNING);
			// Carries RUNNING's ordinal and the profile name; it is not valid unless a user is
			// logged in.
			AsyncWebService.sendMessage(MainActivity.this, new StartMonitoring(MainActivity.this));
			// Comes last, so the screen it opens is chosen from the new state.
			changeState();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_PROFILE && resultCode == RESULT_OK) {
			// Only the current-state file changes here; onResume then shows the new name.
			SharedPrefs.getCurrentState(this).edit().putString(C.Prefs.CurrentProfile, data.getStringExtra(C.Extras.RESULT)).commit();
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
}
