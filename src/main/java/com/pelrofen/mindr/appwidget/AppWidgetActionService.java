/*
 * Handles taps on the home-screen widget's buttons on the worker thread that IntentService
 * provides, choosing a branch from the action string in the intent extras. Start, stop and
 * check-in change the monitoring state directly, setting state and alarm, starting or stopping
 * location updates and sending a server message, unless a monitor password is defined. In that
 * case an activity is opened with a flag extra so the user enters the password first. Panic never
 * asks for a password. After any action, every placed widget is redrawn from the new state.
 */
package com.pelrofen.mindr.appwidget;

import android.app.IntentService;
import android.content.Intent;

import com.pelrofen.mindr.MainActivity;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.Notifications;
import com.pelrofen.mindr.ProtectrServiceA;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.WarningActivity;
import com.pelrofen.mindr.WarningManager;
import com.pelrofen.mindr.actions.DoActions;
import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.Checkin;
import com.pelrofen.mindr.net.messages.status.Panic;
import com.pelrofen.mindr.net.messages.status.StartMonitoring;
import com.pelrofen.mindr.net.messages.status.StopMonitoring;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;

public class AppWidgetActionService extends IntentService {
	public static final String StartIntent = "com.pelrofen.mindr.appwidget.action.START";
	public static final String StopIntent = "com.pelrofen.mindr.appwidget.action.STOP";
	public static final String PanicIntent = "com.pelrofen.mindr.appwidget.action.PANIC";
	public static final String CheckinIntent = "com.pelrofen.mindr.appwidget.action.CHECKIN";
	public static final String WarningCheckinIntent = "com.pelrofen.mindr.appwidget.action.WARNINGCHECKIN";
	public static final String CurrentIntent = "com.pelrofen.mindr.appwidget.action.CURRENT";
	public static final String ActionData = "com.pelrofen.mindr.appwidget.ACTION";
	public static final String Source = "com.pelrofen.mindr.appwidget.SOURCE";

	public AppWidgetActionService() {
		super("com.pelrofen.mindr.appwidget.AppWidgetActionService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// The action comes from the extra that MindrAppWidgetProvider.setIntent puts on each
		// button's intent; an intent without extras or without this key fails here.
		String action = intent.getExtras().getString(ActionData);
		ErrorLog.debug(this, "AppWidgetActionService", "action-" + action);
		boolean passwordRequired = false;

		SharedPrefs profile = SharedPrefs.getCurrentProfile(this);

        // Read once per tap, and every guarded branch below uses this value, so the initial false
        // is always overwritten.
        passwordRequired = Passwords.hasMonitorPasswordDefined(this);
		if (action.equals(StartIntent)) {
            if (!passwordRequired) {
                // Order matters: the GPS prompt may open LocationPromptActivity, and the state is
                // set to RUNNING before the StartMonitoring message is sent.
                Notifications.cancelState(this);
                LocationInfo.promptGPS(this);
                MindrState.setState(this, MindrState.State.RUNNING);
                MindrState.setAlarm(this, MindrState.State.RUNNING);
                AsyncWebService.sendMessage(this, new StartMonitoring(this));
            }
            else {
                // Defers the start to MainActivity, flagged by the boolean extra whose key is the
                // second argument.
                checkPassword(MainActivity.class, "com.pelrofen.mindr.MainActivity.Start");
            }
		} else if (action.equals(CheckinIntent) || action.equals(WarningCheckinIntent)) {
            // Check-in goes ahead without a password when none is defined or the profile does not
            // use one for check-ins. For example, with a password defined but useCheckinPassword
            // false, the check-in is direct.
            if (!passwordRequired || !Passwords.useCheckinPassword(profile)) {
                // Stops the service named by ProtectrServiceA.getIntent before monitoring returns
                // to RUNNING.
                stopService(ProtectrServiceA.getIntent(this));
                MindrState.setState(this, MindrState.State.RUNNING);
                MindrState.setAlarm(this, MindrState.State.RUNNING);
                LocationInfo.startUpdateTask(this);
                AsyncWebService.sendMessage(this, new Checkin(this));
            } else {
                // A plain check-in opens RunningActivity and a warning check-in opens
                // WarningActivity; both carry the same Start extra key.
                checkPassword(
                        action.equals(CheckinIntent) ? RunningActivity.class : WarningActivity.class, "com.pelrofen.mindr.MainActivity.Start");
            }
		} else if (action.equals(StopIntent)) {
            if (!passwordRequired) {
                // Returns to MAIN, clears any warning, and stops LocationUpdateService before
                // telling the server.
                MindrState.setState(this, MindrState.State.MAIN);
                WarningManager.cancelWarning(this);
                LocationInfo.endUpdateTask(this);
                AsyncWebService.sendMessage(this, new StopMonitoring(this));
            }
            else {
                checkPassword(RunningActivity.class, "com.pelrofen.mindr.MainActivity.Stop");
            }
		} else if (action.equals(PanicIntent)) {
			// Panic sends the current contacts with the message and then runs DoActions, whatever
			// the password setting.
			Notifications.setEmergency(this);
			String contacts = Utils.getCurrentContactsForServer(this);
			AsyncWebService.sendMessage(this, new Panic(this, contacts));
			new DoActions(this).execute();
		} else if (action.equals(CurrentIntent)) {
			try {
				// Opens the screen that matches the current state; errors are logged so the widget
				// refresh below still runs.
				MindrState.changeState(getBaseContext(), Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
			} catch (Exception e) {
				ErrorLog.logError(getBaseContext(), "WidgetService", "Unexpected Error", e);
			}
        }

		// Runs after every branch, including an unrecognised action, so the buttons match the
		// state just set.
		MindrAppWidgetProvider.updateWidgets(this);
	}

    private void checkPassword(Class<?> activity , String action) {
        Intent i = new Intent(this, activity);
        i.putExtra(action, true);
        // NEW_TASK is required because the activity is started from a service context, not from an
        // activity.
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(i);
    }
}
