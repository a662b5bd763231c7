/*
 * Shows the emergency screen and raises the emergency only once per occurrence, using the stored
 * "EmergencyText" state value as the marker. On the first creation the key is absent, so it starts
 * the ping service, sends a Panic or Emergency message, stores the contacts text and runs the
 * emergency actions. On later creations it only redisplays the stored text. The restart button
 * leads either straight to restartAction or through a password dialog. Both paths end in
 * duressAction, which returns the app to the running state and clears the marker.
 */
package com.pelrofen.mindr;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.pelrofen.mindr.actions.CancelActions;
import com.pelrofen.mindr.actions.DoActions;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.Checkin;
import com.pelrofen.mindr.net.messages.status.Emergency;
import com.pelrofen.mindr.net.messages.status.Panic;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;

public class EmergencyActivity extends MindrStateActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		setValidStates(MindrState.State.EMERGENCY);

		getWindow().addFlags(WarningActivity.WINDOW_FLAGS);
		// The wake lock taken here is released in onPause and taken again in onResume, so it is
		// only held while the screen is in front.
		WarningManager.acquireWakeLock(this);
		stopWarningService();

		super.onCreate(savedInstanceState, "Emergency");

		setContentView(R.layout.emergency);

		findViewById(R.id.restartMonitorButton).setOnClickListener(mRestartMonitoringListener);

		// A present value, even an empty one, means the emergency was already raised, so contacts
		// are not alerted a second time when the activity is recreated.
		String emergencyText = SharedPrefs.getCurrentState(this).getString("EmergencyText", null);
		if (emergencyText == null) {
			startService(EmergencyPingService.getIntent(this));

			emergencyContact();

			boolean showEmergency = SharedPrefs.getCurrentProfile(this).getBoolean(R.string.ProfileShowEmergencyKey, R.bool.ProfileShowEmergencyDefault);
			// When the profile hides this screen, the activity closes right after alerting, but
			// the ping service and the actions it started keep running.
			if (!showEmergency) {
				finish();
			}
		}
		else {
			TextView consoleView = (TextView) findViewById(R.id.emergencyConsole);
			consoleView.setText(emergencyText);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Undoes the window flags added in onCreate.
		this.getWindow().clearFlags(WarningActivity.WINDOW_FLAGS);
	}

	@Override
	protected void onResume() {
		WarningManager.acquireWakeLock(this);
		super.onResume();
	}

	@Override
	public void onPause() {
		WarningManager.releaseWakeLock();
		super.onPause();
	}

	private void emergencyContact() {
		String alertContacts = Utils.getCurrentContactsForServer(this);
		// The same contacts string goes to the server either way; only the message type changes
		// with the panic state.
		if (MindrState.isPanic()) {
			AsyncWebService.sendMessage(this, new Panic(this, alertContacts));
		}
		else {
			AsyncWebService.sendMessage(this, new Emergency(this, alertContacts));
		}

		// With GDisableContacts set, the server message is still sent but the console text and
		// DoActions are skipped; an empty EmergencyText still marks the emergency as raised.
		if (!SharedPrefs.getDefaultSharedPreferences(this).getBoolean("GDisableContacts", false)) {
			String consoleText = Utils.getCurrentContactsList(this, true);
			TextView consoleView = (TextView) findViewById(R.id.emergencyConsole);
			consoleView.setText(consoleText);
			// The text is read back from the view and stored, so a recreated activity shows
			// exactly what was displayed here.
			SharedPrefs.getCurrentState(this).edit().putString("EmergencyText", consoleView.getText().toString()).commit();

			new DoActions(this) { }.execute();
		}
		else {
			SharedPrefs.getCurrentState(this).edit().putString("EmergencyText", "").commit();
		}
	}

	public static void removeTextPreference(Context context) {
		SharedPreferences.Editor edit = SharedPrefs.getCurrentState(context).edit();
		// Without the key, the next onCreate treats the emergency as new and alerts contacts
		// again.
		edit.remove("EmergencyText");
		edit.commit();
	}

	// ****************************************************************************
	// * Restart Monitoring
	// ****************************************************************************

	private View.OnClickListener mRestartMonitoringListener = new View.OnClickListener() {
		@Override
		public void onClick(View arg0) {
			trackEvent("Action", "EndEmergency", null, 0);

			// With a check-in password, the monitor password maps to restartAction and the duress
			// password to duressAction. The duress path skips CancelActions, so the emergency
			// actions are left running while the screen looks like normal monitoring.
			if (Passwords.useCheckinPassword(This)) {
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, restartAction,
						R.string.PrefDuressPasswordKey, duressAction, false);
			}
			else {
				restartAction.run();
			}
		}
	};

	private Runnable restartAction = new Runnable() {
		@Override
		public void run() {
			// Cancels the emergency actions, then reuses duressAction for the return-to-running
			// steps shared by both paths.
			new CancelActions(This).execute();
			duressAction.run();
		}
	};

	private Runnable duressAction = new Runnable() {
		@Override
		public void run() {
			setAlarm(MindrState.State.RUNNING);

			AsyncWebService.sendMessage(This, new Checkin(This));

			WarningManager.releaseWakeLock();
			// The marker is cleared before changeState, so the next emergency starts fresh.
			removeTextPreference(EmergencyActivity.this);

			changeState();
		}
	};

}
