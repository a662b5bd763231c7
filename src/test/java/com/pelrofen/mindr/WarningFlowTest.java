package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class WarningFlowTest {

	@Test
	public void missedCheckinWarnsAndCancelGoesBackToMonitoring() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong(C.Prefs.TrialExpiryTime, System.currentTimeMillis() + 86400000L).commit();
		SharedPrefs.getCurrentProfile(app).edit().putBoolean(R.string.ProfileWarningMuteKey, true)
				.putInt(R.string.ProfileWarningDurationKey, 90).commit();
		MindrState.setState(app, MindrState.State.RUNNING);
		SharedPrefs.getCurrentState(app).edit().putLong(C.Prefs.MonitorEndTime, System.currentTimeMillis() - 1000).commit();

		// The countdown has run out: the alarm's notification is tapped and the monitoring screen
		// hands over to the warning screen.
		new WarningReceiver().onReceive(app, new Intent(app, WarningReceiver.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent tap = shadowOf(shadowOf(nm).getNotification(8).contentIntent).getSavedIntent();
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class, tap).setup().get();
		assertEquals(MindrState.State.WARNING, MindrState.getState(app));
		Intent warning = shadowOf(running).getNextStartedActivity();
		assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());

		long before = System.currentTimeMillis();
		WarningActivity screen = Robolectric.buildActivity(WarningActivity.class, warning).setup().get();
		long warnEnd = SharedPrefs.getCurrentState(app).getLong(C.Prefs.WarnEndTime, 0);
		assertTrue(warnEnd >= before + 90000L && warnEnd <= System.currentTimeMillis() + 90000L);
		// Created again (a rotation, a reopen) the screen keeps the warning's end.
		Thread.sleep(20);
		screen = Robolectric.buildActivity(WarningActivity.class, warning).setup().get();
		assertEquals(warnEnd, SharedPrefs.getCurrentState(app).getLong(C.Prefs.WarnEndTime, 0));

		screen.onCancelClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		assertEquals(RunningActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}
}
