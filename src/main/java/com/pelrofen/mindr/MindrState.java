package com.pelrofen.mindr;

import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.preference.SharedPrefs;

import java.text.DateFormat;
import java.util.Date;

/**
 * The app's monitoring state, kept in the current-state file. The ordinals of State are the state
 * numbers sent to the web service, so their order must not change.
 */
public class MindrState {
	public enum State { MAIN, RUNNING, SNOOZE, WARNING, EMERGENCY }

	/**
	 * Set while a panic raised the warning; lives only as long as the process.
	 */
	private static boolean panic = false;

	public static State getState(Context context) {
		return State.valueOf(SharedPrefs.getCurrentState(context).getString(C.Prefs.CurrentState, State.MAIN.name()));
	}

	/**
	 * Stores the state and puts up its notification, as BootReceiver does again after a reboot.
	 */
	public static void setState(Context context, State state) {
		final State previous = getState(context);
		SharedPrefs.Editor editor = SharedPrefs.getCurrentState(context).edit()
				.putString(C.Prefs.PreviousState, previous.name())
				.putString(C.Prefs.CurrentState, state.name());
		if (previous == State.MAIN && state == State.RUNNING) {
			editor.putString(C.Prefs.TripStart, DateFormat.getDateTimeInstance().format(new Date()));
		}
		// A warning's end time ends with it, so that the next warning gets its own.
		if (previous == State.WARNING && state != State.WARNING) {
			editor.remove(C.Prefs.WarnEndTime);
		}
		editor.commit();

		// The emergency's pings and its saved text end with it, however it is left.
		if (previous == State.EMERGENCY && state != State.EMERGENCY) {
			context.stopService(EmergencyPingService.getIntent(context));
			EmergencyActivity.removeTextPreference(context);
		}

		switch (state) {
		case RUNNING:
		case SNOOZE:
			Notifications.setRunning(context);
			break;
		case WARNING:
			Notifications.setWarning(context);
			break;
		case EMERGENCY:
			Notifications.setEmergency(context);
			break;
		default:
			Notifications.cancelState(context);
			break;
		}
	}

	/**
	 * Opens the screen of the current state.
	 */
	public static void changeState(Context context, int flags) {
		final Class<?> screen;
		switch (getState(context)) {
		case RUNNING:
		case SNOOZE:
			screen = RunningActivity.class;
			break;
		case WARNING:
			screen = WarningActivity.class;
			break;
		case EMERGENCY:
			screen = EmergencyActivity.class;
			break;
		default:
			screen = MainActivity.class;
			break;
		}
		final Intent intent = new Intent(context, screen);
		intent.addFlags(flags);
		context.startActivity(intent);
	}

	/**
	 * Moves to the given state and schedules its end; returns that time in ms.
	 */
	public static long setAlarm(Context context, State state) {
		// A warning screen created again during its warning keeps the warning's end.
		final long warnEnd = SharedPrefs.getCurrentState(context).getLong(C.Prefs.WarnEndTime, 0);
		if (state == State.WARNING && getState(context) == State.WARNING && warnEnd > System.currentTimeMillis()) {
			return warnEnd;
		}
		setState(context, state);
		final SharedPrefs profile = SharedPrefs.getCurrentProfile(context);
		switch (state) {
		case SNOOZE:
			return WarningManager.setWarning(context,
					Long.parseLong(SharedPrefs.getCurrentState(context).getString(C.Prefs.CurrentSnooze, "0")));
		case WARNING:
			WarningManager.cancelWarning(context);
			final long time = System.currentTimeMillis()
					+ profile.getIntResource(R.string.ProfileWarningDurationKey, R.integer.ProfileWarningDurationDefault) * 1000L;
			SharedPrefs.getCurrentState(context).edit().putLong(C.Prefs.WarnEndTime, time).commit();
			return time;
		default:
			return WarningManager.setWarning(context,
					profile.getIntResource(R.string.ProfileCheckinDurationKey, R.integer.ProfileCheckinDurationDefault));
		}
	}

	public static boolean isPanic() {
		return panic;
	}

	public static void setPanic(boolean p) {
		panic = p;
	}
}
