/*
 * Schedules, cancels and restores the alarm that fires WarningReceiver at the warning deadline,
 * and keeps the time under "MonitorEndTime" in the current-state preferences so restoreWarning can
 * arm it again. setWarning and cancelWarning keep the system alarm and the stored time in step. A
 * static, reference-counted wake lock holds the device awake during a warning; acquireWakeLock
 * adds one hold and releaseWakeLock drops every hold.
 */
package com.pelrofen.mindr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;

import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import java.util.Date;

public class WarningManager {
	private static final String LOCK_NAME = "com.pelrofen.mindr.Static";
	/**
	 * Shared by every caller in the process and created on the first acquireWakeLock.
	 */
	private static PowerManager.WakeLock lockStatic = null;

	public static long setWarning(Context context, long seconds) {
		ErrorLog.debug(context, "WarningManager", "setWarning-" + seconds);

		// Seconds become an absolute time; for example, 90 seconds gives now plus 90,000 ms, which
		// is stored and returned.
		long time = System.currentTimeMillis() + (seconds * 1000l);

		setExactAlarm(context, AlarmManager.RTC_WAKEUP, time, getWarningIntent(context));
		storeAlarmTime(context, time);
		return time;
	}

	public static void setExactAlarm(Context context, int alarmType, long time, PendingIntent intent) {
		// When Utils.isM() is true, the alarm is set as an alarm clock with the same intent as its
		// show intent; otherwise a plain set of the given type is used.
		if (Utils.isM()) {
			getAlarmManager(context).setAlarmClock(new AlarmManager.AlarmClockInfo(time, intent), intent);
		} else {
			getAlarmManager(context).set(alarmType, time, intent);
		}
	}

	public static void cancelWarning(Context context) {
		ErrorLog.debug(context, "WarningManager", "cancelWarning-");

		// Cancelling needs a PendingIntent equal to the scheduled one, so it is rebuilt with the
		// same target and request code 0.
		getAlarmManager(context).cancel(getWarningIntent(context));
		storeAlarmTime(context, 0);
	}

	public static void restoreWarning(Context context) {
		long time = SharedPrefs.getCurrentState(context).getLong("MonitorEndTime", 0l);
		ErrorLog.debug(context, "WarningManager", "restoreWarning-" + time);

		// A stored time of 0 means no warning is pending; a time already past is still handed to
		// AlarmManager, which fires such alarms right away.
		if (time > 0) {
			ErrorLog.debug(context, "WarningManager", "setting warning for: " + new Date(time).toLocaleString());
			setExactAlarm(context, AlarmManager.RTC_WAKEUP, time, getWarningIntent(context));
		}
	}

	private static PendingIntent getWarningIntent(Context context) {
		return PendingIntent.getBroadcast(context, 0, new Intent(context, WarningReceiver.class),
				PendingIntent.FLAG_ONE_SHOT);
	}

	public static AlarmManager getAlarmManager(Context context) {
		return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
	}

	/**
	 * A time of zero or less removes the key rather than storing it, so a missing key and 0 read
	 * back the same in restoreWarning.
	 */
	private static void storeAlarmTime(Context context, long time) {
		SharedPrefs.Editor prefs = SharedPrefs.getCurrentState(context).edit();
		if (time > 0) {
			prefs.putLong("MonitorEndTime", time);
		} else {
			prefs.remove("MonitorEndTime");
		}
		prefs.commit();
	}

	public static void acquireWakeLock(Context context) {
		ErrorLog.debug(context, "WarningManager", "acquireWakeLock");
		if (lockStatic == null) {
			PowerManager mgr = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			lockStatic = mgr.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
					| PowerManager.ON_AFTER_RELEASE, LOCK_NAME);
			// Because the lock is reference-counted, each acquire adds a hold, and releaseWakeLock
			// loops until none remain.
			lockStatic.setReferenceCounted(true);
		}
		lockStatic.acquire();
	}

	public static void releaseWakeLock() {
		ErrorLog.debug("WarningManager", "releaseWakeLock");
		if (lockStatic != null) {
			ErrorLog.debug("WarningManager", "releaseWakeLock releasing");
			while (lockStatic.isHeld()) {
				lockStatic.release();
			}
		}
	}
}
