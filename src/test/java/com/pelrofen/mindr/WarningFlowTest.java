/*
 * Robolectric tests of the missed check-in warning path. prepare resets the default profile and
 * sets a muted 90-second warning, a state and a monitoring end relative to now. alarmTap fires the
 * warning receiver and returns the intent the run notification's tap would deliver. The tests
 * check several cases. A tap after the end hands over to the warning screen, and the warning's end
 * is fixed once and survives re-creation. Cancelling returns to monitoring. The manifest asks for
 * the needed permissions and declares both screens singleTop. A screen resumed late warns, and a
 * restarted state service keeps only the newest warning end.
 */
package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Looper;

import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WarningFlowTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Sets a day of trial, a muted 90-second warning and no auto check-in, moves to state and puts
	 * MonitorEndTime endIn ms from now; for example, -1000 puts the end one second in the past.
	 * The end is returned so a test can wait for it.
	 */
	private long prepare(MindrState.State state, long endIn) {
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong(C.Prefs.TrialExpiryTime, System.currentTimeMillis() + 86400000L).commit();
		SharedPrefs.getCurrentProfile(app).edit().putBoolean(R.string.ProfileWarningMuteKey, true)
				.putInt(R.string.ProfileWarningDurationKey, 90).putBoolean(R.string.ProfileAutoCheckinKey, false).commit();
		MindrState.setState(app, state);
		long end = System.currentTimeMillis() + endIn;
		SharedPrefs.getCurrentState(app).edit().putLong(C.Prefs.MonitorEndTime, end).commit();
		return end;
	}

	/**
	 * Calls the receiver directly, then returns the intent saved in the run notification's content
	 * PendingIntent, which is the one Android would deliver on a tap.
	 */
	private Intent alarmTap() {
		new WarningReceiver().onReceive(app, new Intent(app, WarningReceiver.class));
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		return shadowOf(shadowOf(nm).getNotification(Notifications.NOT_ID_RUN).contentIntent).getSavedIntent();
	}

	/** Checks that the screen moved to WARNING and opened the warning screen; returns that intent. */
	private Intent assertWarningOpens(Activity screen) {
		// getNextStartedActivity consumes the queued entry, so this method can be called only once
		// for each expected start.
		assertEquals(MindrState.State.WARNING, MindrState.getState(app));
		Intent warning = shadowOf(screen).getNextStartedActivity();
		assertEquals(WarningActivity.class.getName(), warning.getComponent().getClassName());
		return warning;
	}

	@Test
	public void missedCheckinWarnsAndCancelGoesBackToMonitoring() throws InterruptedException {
		prepare(MindrState.State.RUNNING, -1000);

		// The countdown has run out: the alarm's notification is tapped and the monitoring screen
		// hands over to the warning screen.
		Intent tap = alarmTap();
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class, tap).setup().get();
		Intent warning = assertWarningOpens(running);

		// Taken before the screen is built: if creation takes d ms, warnEnd must lie between
		// before+90000 and before+d+90000.
		long before = System.currentTimeMillis();
		WarningActivity screen = Robolectric.buildActivity(WarningActivity.class, warning).setup().get();
		long warnEnd = SharedPrefs.getCurrentState(app).getLong(C.Prefs.WarnEndTime, 0);
		assertTrue(warnEnd >= before + 90000L && warnEnd <= System.currentTimeMillis() + 90000L);
		// Created again (a rotation, a reopen) the screen keeps the warning's end.
		Thread.sleep(20);
		screen = Robolectric.buildActivity(WarningActivity.class, warning).setup().get();
		assertEquals(warnEnd, SharedPrefs.getCurrentState(app).getLong(C.Prefs.WarnEndTime, 0));

		// Called with a null view; the confirmation dialog's positive button then cancels, and
		// idling runs the posted return to monitoring.
		screen.onCancelClick(null);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		assertEquals(RunningActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theWarningReachesTheRunScreenOnTop() throws Exception {
		PackageManager pm = app.getPackageManager();
		// The permissions declared in the app's manifest, read with GET_PERMISSIONS.
		List<String> requested = Arrays.asList(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
		assertTrue(requested.contains(Manifest.permission.USE_FULL_SCREEN_INTENT));
		assertTrue(requested.contains(Manifest.permission.MODIFY_AUDIO_SETTINGS));
		// Both screens must be singleTop, so that a new intent reaches the instance already on top
		// instead of stacking a copy.
		for (Class<?> screen : new Class<?>[] { RunningActivity.class, WarningActivity.class }) {
			assertEquals(ActivityInfo.LAUNCH_SINGLE_TOP, pm.getActivityInfo(new ComponentName(app, screen), 0).launchMode);
		}

		// A snooze runs out while its screen is on top: singleTop hands the alarm's intent to it.
		prepare(MindrState.State.SNOOZE, 60000);
		ActivityController<RunningActivity> snoozing = Robolectric.buildActivity(RunningActivity.class).setup();
		// pause, newIntent and resume is the order in which Android hands an intent to a singleTop
		// activity that is on top.
		snoozing.pause().newIntent(alarmTap()).resume();
		assertWarningOpens(snoozing.get());
	}

	@Test
	public void aRunScreenResumedAfterItsEndOpensTheWarning() throws InterruptedException {
		long end = prepare(MindrState.State.RUNNING, 3000);
		// Paused while the end is still 3000 ms ahead, so the state is still RUNNING.
		ActivityController<RunningActivity> running = Robolectric.buildActivity(RunningActivity.class).setup().pause();
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		// Sleeps until 10 ms past the end; for example, with 2990 ms left it sleeps 3000 ms.
		Thread.sleep(end + 10 - System.currentTimeMillis());
		running.resume();
		assertWarningOpens(running.get());
	}

	@Test
	public void aWarningKeepsToItsLatestEndAndARestoredCancelEndsIt() {
		prepare(MindrState.State.WARNING, 60000);
		// The state service started again after the warning's end moved on keeps only the new end.
		SharedPrefs.getCurrentState(app).edit().putLong(C.Prefs.WarnEndTime, System.currentTimeMillis() + 10000).commit();
		// The first start sees a warning end 10 s ahead; the end then moves to 60 s and the
		// service is started again.
		ServiceController<ProtectrServiceA> service = Robolectric.buildService(ProtectrServiceA.class).create().startCommand(0, 1);
		SharedPrefs.getCurrentState(app).edit().putLong(C.Prefs.WarnEndTime, System.currentTimeMillis() + 60000).commit();
		service.startCommand(0, 2);
		// Twenty seconds passes the first end but not the second, so a state still at WARNING
		// shows that only the latest end counts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
		assertEquals(MindrState.State.WARNING, MindrState.getState(app));

		// A saved state with the cancel flag set; create(saved) runs only onCreate, which must
		// already return to RUNNING and finish the screen.
		Bundle saved = new Bundle();
		saved.putBoolean("CANCELWARNING", true);
		WarningActivity screen = Robolectric.buildActivity(WarningActivity.class).create(saved).get();
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		assertTrue(screen.isFinishing());
	}
}
