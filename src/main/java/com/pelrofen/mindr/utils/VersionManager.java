package com.pelrofen.mindr.utils;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.WarningManager;
import com.pelrofen.mindr.appwidget.MindrAppWidgetProvider;
import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.LoginActivity;
import com.pelrofen.mindr.net.messages.status.StopMonitoring;
import com.pelrofen.mindr.preference.SharedPrefs;

import org.json.JSONObject;

/**
 * The trial and subscription check. The trial ends at TrialExpiryTime (30 days from the EULA's
 * acceptance, or what the server gives) and the subscription at SExpiry (from login); both are
 * stored in ms, and the app is expired only once both have passed.
 */
public class VersionManager {

	private static final String CHANNEL_ID_EXPIRED = "MM_expired";
	private static final int NOT_ID_EXPIRED = 9;

	public static boolean isExpired(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		long now = System.currentTimeMillis();
		return prefs.getLong("TrialExpiryTime", 0) < now && prefs.getLong("SExpiry", 0) < now;
	}

	public static void checkExpired(Context context) {
		checkExpired(context, true);
	}

	/**
	 * Ends monitoring (RUNNING or SNOOZE; a warning or emergency goes on) once expired, as a stop
	 * does, and sends the user to the login screen. With show the login screen opens now under a
	 * toast; without it (the daily alarm) a notification opens it. ExpiringCheck notes the time.
	 */
	public static void checkExpired(Context context, boolean show) {
		MindrState.State state = MindrState.getState(context);
		if ((state != MindrState.State.RUNNING && state != MindrState.State.SNOOZE) || !isExpired(context)) {
			return;
		}
		ErrorLog.debug(context, "VersionManager", "expired-" + state);

		MindrState.setState(context, MindrState.State.MAIN);
		WarningManager.cancelWarning(context);
		LocationInfo.endUpdateTask(context);
		AsyncWebService.sendMessage(context, new StopMonitoring(context));
		MindrAppWidgetProvider.updateWidgets(context);
		SharedPrefs.getDefaultSharedPreferences(context).edit()
				.putLong("ExpiringCheck", System.currentTimeMillis()).commit();

		Intent login = new Intent(context, LoginActivity.class);
		login.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		if (show) {
			Toast.makeText(context, R.string.expiredMessage, Toast.LENGTH_LONG).show();
			context.startActivity(login);
		} else {
			NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID_EXPIRED,
						context.getText(R.string.expiredTitle), NotificationManager.IMPORTANCE_HIGH));
			}
			NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID_EXPIRED);
			builder.setContentTitle(context.getText(R.string.expiredTitle));
			builder.setContentText(context.getText(R.string.expiredMessage));
			builder.setSmallIcon(R.drawable.stat_running_10);
			builder.setAutoCancel(true);
			builder.setContentIntent(PendingIntent.getActivity(context, NOT_ID_EXPIRED, login,
					PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
			nm.notify(NOT_ID_EXPIRED, builder.build());
		}
	}

	/**
	 * Keeps the server's data level, which RegisterDevice sends back under "s", and its version
	 * list.
	 */
	public static void saveVersionList(Context context, String level, JSONObject versions) {
		SharedPrefs.getDefaultSharedPreferences(context).edit()
				.putString("DataVersion", level)
				.putString("DataVersions", versions.toString())
				.commit();
	}
}
