package com.pelrofen.mindr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;

import com.pelrofen.mindr.MainActivity;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.TestWebService;
import com.pelrofen.mindr.net.DailyMessagesReceiver;
import com.pelrofen.mindr.net.LoginActivity;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
	private static final long DAY = 24L * 60 * 60 * 1000;

	private Application app;
	private SharedPrefs prefs;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		prefs = SharedPrefs.getDefaultSharedPreferences(app);
	}

	/** The trial as the EULA's acceptance sets it; expired means it and the subscription are past. */
	private void trial(boolean expired) {
		long now = System.currentTimeMillis();
		prefs.edit().putLong("TrialExpiryTime", expired ? now - DAY : now + 30 * DAY)
				.putLong("SExpiry", now - DAY).commit();
	}

	private String nextStartedActivity() {
		Intent i = shadowOf(app).getNextStartedActivity();
		return i == null ? null : i.getComponent().getClassName();
	}

	@Test
	public void expiredStartOpensLoginAndDoesNotMonitor() {
		trial(true);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (nextStartedActivity() != null) { }

		a.findViewById(R.id.startButton).performClick();

		assertEquals(LoginActivity.class.getName(), nextStartedActivity());
		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
	}

	@Test
	public void expiredCountdownStopsMonitoringAtNextTick() {
		MindrState.setState(app, MindrState.State.RUNNING);
		MindrState.setAlarm(app, MindrState.State.RUNNING);
		Robolectric.buildActivity(RunningActivity.class).setup();
		while (nextStartedActivity() != null) { }
		trial(true);

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
		assertEquals(0, SharedPrefs.getCurrentState(app).getLong("MonitorEndTime", 0));
		assertEquals(LoginActivity.class.getName(), nextStartedActivity());
	}

	@Test
	public void withinTrialStartAndCountdownGoOn() {
		trial(false);
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		while (nextStartedActivity() != null) { }

		a.findViewById(R.id.startButton).performClick();
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		Intent running = shadowOf(app).getNextStartedActivity();
		assertEquals(RunningActivity.class.getName(), running.getComponent().getClassName());

		Robolectric.buildActivity(RunningActivity.class, running).setup();
		while (nextStartedActivity() != null) { }
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		assertNull(nextStartedActivity());
	}

	@Test
	public void dailyCheckEndsMonitoringWithNotificationNotScreen() {
		MindrState.setState(app, MindrState.State.RUNNING);
		MindrState.setAlarm(app, MindrState.State.RUNNING);
		trial(true);

		new DailyMessagesReceiver().onReceive(app, new Intent());

		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
		assertNull(nextStartedActivity());
		NotificationManager nm = (NotificationManager) app.getSystemService(NotificationManager.class);
		assertEquals(app.getString(R.string.expiredTitle), shadowOf(nm).getAllNotifications().get(0)
				.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
	}

	@Test
	public void warningIsNotEndedByExpiry() {
		MindrState.setState(app, MindrState.State.WARNING);
		trial(true);

		VersionManager.checkExpired(app);

		assertEquals(MindrState.State.WARNING, MindrState.getState(app));
	}

	@Test
	public void registerDeviceKeepsDataLevelAndSendsItBack() throws Exception {
		final List<String> bodies = new CopyOnWriteArrayList<String>();
		try (TestWebService server = new TestWebService(app, (path, query, body) -> {
			bodies.add(body);
			return "{\"s\":\"42\",\"v\":{\"android\":\"3\"}}";
		})) {
			assertTrue(new RegisterDevice(app, true).execute());
			assertEquals("42", prefs.getString("DataVersion", null));
			assertTrue(new RegisterDevice(app, true).execute());

			assertFalse(bodies.get(0).matches("(.*&)?s=.*"));
			assertTrue(bodies.get(1).matches("(.*&)?s=42(&.*)?"));
		}
	}
}
