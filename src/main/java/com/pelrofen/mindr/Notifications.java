/*
 * Posts and cancels the app's status-bar notifications through static methods that share cached
 * state. Each set method first calls useNotifications and cancels instead of posting when the
 * current profile has notifications off. Each method also registers its Android 8+ channel once
 * per process, guarded by a static first-run flag. setRunning builds the ongoing check-in
 * notification, whose tap either checks in through AppWidgetActionService or opens
 * NotificationDialog. cancelState removes that notification using the same id choice made when it
 * was posted.
 */
package com.pelrofen.mindr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelrofen.mindr.appwidget.AppWidgetActionService;
import com.pelrofen.mindr.net.MOTDActivity;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;

public class Notifications {

	/**
	 * Filled by getNotificationManager from the first context passed in and then kept for the
	 * whole process.
	 */
	private static NotificationManager nm;

	/**
	 * setRunning posts under NOT_ID_RUN on the isJellyBean branch, and cancelState looks up the
	 * same id.
	 */
	public static final int NOT_ID_MSG = 5;
	public static final int NOT_ID_EMERG = 6;
	public static final int NOT_ID_WARN = 7;
	public static final int NOT_ID_RUN = 8;
	
	/**
	 * Static flags, so each channel creation call is attempted at most once per process; they
	 * start true again after the process restarts.
	 */
	private static boolean mMsgFirst = true;
	private static boolean mEmergFirst = true;
	private static boolean mWarnFirst = true;
	private static boolean mRunFirst = true;
	
	/**
	 * Given to both NotificationChannel and NotificationCompat.Builder; on Android 8+ a
	 * notification shows only once its channel id has been registered.
	 */
	public static final String CHANNEL_ID_MSG = "MM_msg";
	public static final String CHANNEL_ID_EMERG = "MM_emerg";
	public static final String CHANNEL_ID_WARN = "MM_warn";
	public static final String CHANNEL_ID_RUN = "MM_run";

	private static void createRunNotificationChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = "Running";
			String description = "Monitoring Checkins while not in foreground maybe";
			// LOW importance shows the notification without sound, which suits a permanent running
			// indicator.
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_RUN, name, importance);
			channel.setDescription(description);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void setRunning(Context context) {
		// When the profile has notifications off, any running notification already posted is
		// removed instead.
		if(!useNotifications(context)) {
			cancelState(context);
			return;
		}
		
		ErrorLog.debug(context,"Notifications","setRunning");

		// Create Notification channels
		if(mRunFirst) {
			createRunNotificationChannel(context);
			mRunFirst = false;
		}

		final CharSequence title = context.getText(R.string.notification_checkinTitle);

		// Pending Intent
		final PendingIntent intent;
		// When a monitor password is defined and the check-in password option is on, a tap starts
		// the service directly; otherwise the tap opens NotificationDialog, which offers check-in,
		// open or end.
		if (Passwords.hasMonitorPasswordDefined(context) && Passwords.useCheckinPassword(context)) {
			// Use Service to checkin to avoid popup.
			Intent i = new Intent(context.getApplicationContext(), AppWidgetActionService.class);
			i.putExtra("com.pelrofen.mindr.appwidget.ACTION", "com.pelrofen.mindr.appwidget.action.CHECKIN");
			i.putExtra("com.pelrofen.mindr.appwidget.SOURCE", "Notification");

			// The string resource id doubles as the request code, and FLAG_UPDATE_CURRENT
			// refreshes the extras of a matching earlier PendingIntent instead of keeping stale
			// ones.
			intent = PendingIntent.getService(context.getApplicationContext(), R.string.notification_checkinTitle,
					i, PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			final Intent nIntent = new Intent(context.getApplicationContext(), NotificationDialog.class);
			
			// NEW_TASK is required to start an activity from a non-activity context; NO_HISTORY
			// and EXCLUDE_FROM_RECENTS keep the dialog out of the back stack and the recents list.
			nIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_HISTORY
					| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
			intent = PendingIntent.getActivity(context.getApplicationContext(), R.string.notification_checkinTitle,
					nIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		}

		NotificationCompat.Builder builder;
		builder = new NotificationCompat.Builder(context.getApplicationContext(), CHANNEL_ID_RUN);
		builder.setContentIntent(intent);
		builder.setContentText(context.getText(R.string.notification_checkinContent));
		builder.setContentTitle(title);
		builder.setSmallIcon(R.drawable.stat_running_10);
		// Ongoing means the user cannot swipe it away, so cancelState is what removes it.
		builder.setOngoing(true);
		builder.setTicker(title);
		builder.setWhen(System.currentTimeMillis());

		if(Utils.isJellyBean() & true) {
			// Post it with std.
			final NotificationManagerCompat mgr = NotificationManagerCompat.from(context.getApplicationContext());
			// Posted under NOT_ID_RUN, the id that cancelState cancels on the same branch.
			mgr.notify(NOT_ID_RUN, builder.build());
		} else {
			Notification notification = builder.getNotification();
			// On this path FLAG_NO_CLEAR keeps "clear all" from removing it, and the notification
			// is keyed by the title's string id, matching cancelState's else branch.
			notification.flags = notification.flags | Notification.FLAG_NO_CLEAR;

			getNotificationManager(context).notify(R.string.notification_checkinTitle, notification);
		}
	}

	private static void createWarningNotificationChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = "Warnings";
			String description = "Monitoring Warnings while not in foreground";
			// MAX importance with lights and vibration lets warnings appear as heads-up alerts.
			int importance = NotificationManager.IMPORTANCE_MAX;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_WARN, name, importance);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.enableVibration(true);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}
	
	public static void setWarning(Context context) {
		if(!useNotifications(context)) {
			cancelState(context);
			return;
		}
		
		ErrorLog.debug(context,"Notifications","setWarning");
		
		// Create Notification channels
		if(mWarnFirst) {
			createWarningNotificationChannel(context);
			mWarnFirst = false;
		}

		CharSequence title = context.getText(R.string.notification_warningTitle);
		post(context, CHANNEL_ID_WARN, title, R.drawable.stat_emergency_10, currentScreen(context), true, NOT_ID_RUN, R.string.notification_checkinTitle);
	}

	private static void createEmergNotificationChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = "Emergency";
			String description = "Monitoring Warnings while not in foreground";
			int importance = NotificationManager.IMPORTANCE_MAX;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_EMERG, name, importance);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.enableVibration(true);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void setEmergency(Context context) {
		if(!useNotifications(context)) {
			cancelState(context);
			return;
		}
		ErrorLog.debug(context,"Notifications","setEmergency");

		CharSequence title = context.getText(R.string.notification_emergencyTitle);

		// Create Notification channels
		if(mEmergFirst) {
			createEmergNotificationChannel(context);
			mEmergFirst = false;
		}
		post(context, CHANNEL_ID_EMERG, title, R.drawable.stat_emergency_10, currentScreen(context), true, NOT_ID_RUN, R.string.notification_checkinTitle);
	}
	
	private static void createMsgNotificationChannel(Context context) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the NotificationChannel, but only on API 26+ because
			// the NotificationChannel class is new and not in the support library
			CharSequence name = "Messages";
			String description = "Messages from the service";
			int importance = NotificationManager.IMPORTANCE_LOW;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID_MSG, name, importance);
			channel.setDescription(description);
			channel.enableLights(true);
			channel.enableVibration(true);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			NotificationManager notificationManager = ContextCompat.getSystemService(context, NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public static void setMessages(Context context) {
		if(!useNotifications(context)) {
			cancelMessages(context);
			return;
		}
		ErrorLog.debug(context,"Notifications","setMessages");

		CharSequence title = context.getText(R.string.notification_messagesTitle);

		// Create Notification channels
		if(mMsgFirst) {
			createMsgNotificationChannel(context);
			mMsgFirst = false;
		}
		// Without the ALL extra MOTDActivity shows the new messages.
		final Intent screen = new Intent(context.getApplicationContext(), MOTDActivity.class);
		screen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		post(context, CHANNEL_ID_MSG, title, R.drawable.mindrlogo2, PendingIntent.getActivity(context.getApplicationContext(), R.string.notification_messagesTitle, screen, PendingIntent.FLAG_UPDATE_CURRENT), false, NOT_ID_WARN, R.string.notification_messagesTitle);
	}

	/**
	 * A tap that opens the screen of the current state through AppWidgetActionService's CURRENT
	 * action, so that it shows what is going on and raises nothing again. Its own request code
	 * keeps FLAG_UPDATE_CURRENT off setRunning's check-in intent.
	 */
	private static PendingIntent currentScreen(Context context) {
		Intent i = new Intent(context.getApplicationContext(), AppWidgetActionService.class);
		i.putExtra(AppWidgetActionService.ActionData, AppWidgetActionService.CurrentIntent);
		i.putExtra(AppWidgetActionService.Source, "Notification");
		return PendingIntent.getService(context.getApplicationContext(), R.string.notification_warningTitle, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	/**
	 * Posts a notification with the given tap, under id on the isJellyBean branch and under oldId
	 * otherwise: the ids that cancelState or cancelMessages cancel.
	 */
	private static void post(Context context, String channel, CharSequence title, int icon, PendingIntent tap, boolean ongoing, int id, int oldId) {
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context.getApplicationContext(), channel);
		builder.setContentIntent(tap);
		builder.setContentTitle(title);
		builder.setSmallIcon(icon);
		builder.setOngoing(ongoing);
		builder.setAutoCancel(!ongoing);
		builder.setTicker(title);
		builder.setWhen(System.currentTimeMillis());
		if(Utils.isJellyBean()) {
			NotificationManagerCompat.from(context.getApplicationContext()).notify(id, builder.build());
		} else {
			getNotificationManager(context).notify(oldId, builder.build());
		}
	}

	public static void cancelState(Context context) {
		ErrorLog.debug(context,"Notifications","cancelState");
		// Uses the same id choice as setRunning: NOT_ID_RUN when isJellyBean is true, the title
		// string id otherwise, so the cancel reaches the notification that was posted.
		if(Utils.isJellyBean()) {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOT_ID_RUN);
		} else {
			getNotificationManager(context).cancel(R.string.notification_checkinTitle);
		}
	}

	public static void cancelMessages(Context context) {
		ErrorLog.debug(context,"Notifications","cancelMessages");
		if(Utils.isJellyBean()) {
			((NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(NOT_ID_WARN);
		} else {
			getNotificationManager(context).cancel(R.string.notification_messagesTitle);
		}
	}

	/**
	 * Fetched from the first context given, then reused for every later call.
	 */
	private static NotificationManager getNotificationManager(final Context context) {
		if (nm == null)
			nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		return nm;
	}
	
	public static boolean useNotifications(final Context context) {
		// Reads the current profile's notification setting with true as the default, so
		// notifications stay on unless the profile turns them off.
		return SharedPrefs.getCurrentProfile(context).getBoolean(R.string.ProfileNotificationKey,true);
	}

}
