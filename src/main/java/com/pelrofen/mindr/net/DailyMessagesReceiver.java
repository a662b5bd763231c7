/*
 * Runs the app's daily network tasks when its alarm fires and schedules the next alarm. onReceive
 * sends device registration and the message of the day through AsyncWebService, and it logs in
 * again with the stored "Rands" value when there is one. It also uploads the error log once it
 * passes a configured size and checks version expiry. It then records the run in "DMExec" and
 * calls set with force true. set arms a single RTC alarm at request code 0, so each call replaces
 * the earlier one.
 */
package com.pelrofen.mindr.net;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.WarningManager;
import com.pelrofen.mindr.net.messages.ErrorLogMessage;
import com.pelrofen.mindr.net.messages.Login;
import com.pelrofen.mindr.net.messages.MessageOfTheDay;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.utils.VersionManager;

import java.util.Calendar;

public class DailyMessagesReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ErrorLog.debug(context, "DailyMessagesReceiver", "onReceive");
		
		AsyncWebService.sendMessage(context, new RegisterDevice(context, false));
		AsyncWebService.sendMessage(context, new MessageOfTheDay(context));
		
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		String rands = prefs.getString("Rands", null);
		
		if (!Utils.isEmpty(rands)) {
			// Executed directly inside onReceive, not handed to AsyncWebService.
			new Login(context, rands).execute();
		}
		
		ErrorLog log = new ErrorLog(context);
		
		// The threshold is read through a preference keyed by a string resource, with an integer
		// resource as its default.
		if (log.count() > prefs.getIntResource(R.string.minUsageLogSizeKey, R.integer.minUsageLogSize)) {
			AsyncWebService.sendMessage(context, new ErrorLogMessage(context));
		}
		
		VersionManager.checkExpired(context.getApplicationContext(), false);
		
		prefs.edit().putLong("DMExec", Utils.today().getTimeInMillis()).commit();
		set(context, true);
	}

	public static void set(Context context) {
		set(context, false);
	}
	
	public static void set(Context context, boolean force){
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		
		// Unless forced, set returns when "DMCheck" is less than INTERVAL_DAY (86400000 ms) old,
		// so repeated calls within a day are ignored.
		if (!force && prefs.getLong("DMCheck", 0) + AlarmManager.INTERVAL_DAY >= System.currentTimeMillis()) {
			return;
		}
		
		ErrorLog.debug(context, "DailyMessageReceiver", "set");
		
		Calendar today = Utils.today();
		PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, new Intent(context,
				DailyMessagesReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT);

		// If the tasks already ran on or after today's value, the alarm moves to the next day at
		// hour 3; otherwise it is set at the value Utils.today() returned.
		if (prefs.getLong("DMExec", 0) >= today.getTimeInMillis()) {
			today.add(Calendar.DATE, 1);
			today.set(Calendar.HOUR_OF_DAY, 3);
		}

		WarningManager.getAlarmManager(context).set(AlarmManager.RTC, today.getTimeInMillis(), pendingIntent);
		
		prefs.edit().putLong("DMCheck", Utils.today().getTimeInMillis()).commit();
	}
}
