/*
 * Robolectric tests of the widget action service's stop and panic requests. Stopping an emergency
 * returns the app to MAIN, clears the emergency text and stops the ping service, and a later
 * emergency starts pinging again. A panic starts a single e-mail and leaves monitoring RUNNING.
 * Tapping the resulting notification reaches the run screen without sending the mail again.
 */
package com.pelrofen.mindr.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.EmergencyActivity;
import com.pelrofen.mindr.EmergencyPingService;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.Notifications;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.actions.EmailService;
import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class WidgetStopTest {

	@Test
	public void emergencyEndedFromWidgetIsRaisedAgainNextTime() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		MindrState.setState(app, MindrState.State.EMERGENCY);
		// Creating the emergency screen makes the ping service the first started service.
		Robolectric.buildActivity(EmergencyActivity.class).setup();
		assertEquals(EmergencyPingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		// A stop request as the widget would send it, run directly through onHandleIntent.
		Intent stop = new Intent(app, AppWidgetActionService.class).putExtra(AppWidgetActionService.ActionData, AppWidgetActionService.StopIntent);
		Robolectric.buildService(AppWidgetActionService.class, stop).create().get().onHandleIntent(stop);

		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
		assertNull(SharedPrefs.getCurrentState(app).getString(C.Prefs.EmergencyText, null));
		// Drains stopped services until the ping service turns up; stopped is null if it never
		// does.
		Intent stopped;
		while ((stopped = shadowOf(app).getNextStoppedService()) != null
				&& !EmergencyPingService.class.getName().equals(stopped.getComponent().getClassName())) {
		}
		assertNotNull(stopped);

		MindrState.setState(app, MindrState.State.EMERGENCY);
		// Old starts are cleared so the next check sees only the new screen's start.
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(EmergencyActivity.class).setup();
		assertEquals(EmergencyPingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	/**
	 * Drains the started-service queue and counts e-mail starts; because the queue is consumed,
	 * each call counts only the starts since the previous call.
	 */
	private static int startedEmails(Application app) {
		int n = 0;
		for (Intent i; (i = shadowOf(app).getNextStartedService()) != null;)
			if (EmailService.class.getName().equals(i.getComponent().getClassName()))
				n++;
		return n;
	}

	@Test
	public void panicFromWidgetGoesOutOnceAndItsNotificationOpensTheMonitor() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		// A trial a day ahead and a single e-mail contact, so exactly one e-mail start is
		// expected.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong(C.Prefs.TrialExpiryTime, System.currentTimeMillis() + 86400000L)
				.putString(R.string.PreferenceEMailKey, "Ann||ann@example.org").commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		// The RUNNING alarm is set before the panic, and the state is expected to stay RUNNING
		// afterwards.
		MindrState.setAlarm(app, MindrState.State.RUNNING);

		Intent panic = new Intent(app, AppWidgetActionService.class).putExtra(AppWidgetActionService.ActionData, AppWidgetActionService.PanicIntent);
		Robolectric.buildService(AppWidgetActionService.class, panic).create().get().onHandleIntent(panic);
		assertEquals(1, startedEmails(app));
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));

		// The emergency notification's tap, as Android hands it on.
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// The intent saved in the run notification's tap, which is then run through the widget
		// service.
		Intent tap = shadowOf(shadowOf(nm).getNotification(Notifications.NOT_ID_RUN).contentIntent).getSavedIntent();
		Robolectric.buildService(AppWidgetActionService.class, tap).create().get().onHandleIntent(tap);
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(RunningActivity.class.getName(), screen.getComponent().getClassName());
		Robolectric.buildActivity(RunningActivity.class, screen).setup();
		// No new e-mail starts: opening the run screen doesn't send the panic again, and the
		// emergency text stays unset.
		assertEquals(0, startedEmails(app));
		assertNull(SharedPrefs.getCurrentState(app).getString(C.Prefs.EmergencyText, null));
	}
}
