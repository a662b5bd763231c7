/*
 * Fires at the warning deadline and brings RunningActivity forward with the WARNING extra. Above
 * Android P it does this through a full-screen, insistent notification, because activities cannot
 * be started directly from the background there. On older versions it takes the wake lock, starts
 * location updates and starts the activity directly.
 */
package com.pelrofen.mindr;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.utils.ErrorLog;

public class WarningReceiver extends BroadcastReceiver {
	private static final String TAG = "Receiver";
	public static final String CHANNEL_ID = "channel_1111";
	/**
	 * Kept per receiver instance, so a new instance creates the channel again; creating a channel
	 * whose id already exists has no harmful effect.
	 */
	private boolean mFirst = true;

	private void createNotificationChannel(Context context) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			int importance = NotificationManager.IMPORTANCE_MAX;
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Check-ins", importance);
			channel.setDescription("Monitoring check-ins while not in foreground");
			channel.enableLights(true);
			channel.enableVibration(true);
			NotificationManager notificationManager = ContextCompat.getSystemService(context,
					NotificationManager.class);
			notificationManager.createNotificationChannel(channel);
		}
	}

	public void onReceive(Context context, Intent intentX) {
		// True from API level 29 (Android 10) on.
		boolean useNotification = Build.VERSION.SDK_INT > Build.VERSION_CODES.P;

		if (useNotification) {
			ErrorLog.debug(context, "WarningReceiver", "Using Android 10");
			Intent intent = new Intent(context, RunningActivity.class);
			intent.putExtra("WARNING", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each warning.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

			if (mFirst) {
				createNotificationChannel(context);
				mFirst = false;
			}

			// Maximum priority, the call category and the full-screen intent let the warning take
			// over the screen, even on the lock screen; it cannot be swiped away, and it clears
			// when tapped.
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
					.setSmallIcon(R.drawable.stat_emergency_10)
					.setContentTitle("Mindr Mobile Emergency Warning")
					.setContentText("Press here to go to app to cancel Warning.")
					.setPriority(NotificationCompat.PRIORITY_MAX)
					.setCategory(Notification.CATEGORY_CALL)
					.setAutoCancel(true)
					.setOngoing(true)
					.setContentIntent(pendingIntent)
					.setFullScreenIntent(pendingIntent, true);

			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

			Notification n = builder.build();

			// FLAG_INSISTENT repeats the alert sound until the notification is opened or
			// cancelled.
			n.flags |= Notification.FLAG_INSISTENT;

			// The fixed id replaces any earlier warning notification rather than stacking a new
			// one.
			notificationManager.notify(Notifications.NOT_ID_RUN, n);
		} else {
			ErrorLog.debug(context, "WarningReceiver", "onReceive");
			// This wake lock keeps the device awake until the warning is cancelled through
			// WarningActivity.
			WarningManager.acquireWakeLock(context);
			LocationInfo.startUpdateTask(context);

			Intent intent = new Intent(context, RunningActivity.class);
			intent.putExtra("WARNING", true);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
		}
	}
}
