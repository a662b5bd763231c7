/*
 * Robolectric tests of MainActivity's start button. setUp restores the default profile and puts
 * the trial end a day ahead, so the app does not count as expired; each test then builds the
 * screen, clicks start and checks the stored state, the monitoring end time and which activity was
 * launched. enterPassword answers the newest password dialog and drains the main looper so the
 * click's work has run before the assertions.
 */
package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// As the EULA's acceptance leaves it: the default profiles and a running trial.
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		// 86400000 ms is 24 hours.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong(C.Prefs.TrialExpiryTime, System.currentTimeMillis() + 86400000L).commit();
	}

	@Test
	public void startWithoutPasswordStartsMonitoring() {
		// A 600-second check-in, so the end time should be about 600000 ms after the click.
		SharedPrefs.getCurrentProfile(app).edit().putInt(R.string.ProfileCheckinDurationKey, 600).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		long before = System.currentTimeMillis();
		main.findViewById(R.id.startButton).performClick();

		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		long end = SharedPrefs.getCurrentState(app).getLong(C.Prefs.MonitorEndTime, 0);
		// The end must lie between 600000 ms after the click began and 600000 ms after now, e.g. a
		// click at t gives an end in [t+600000, now+600000].
		assertTrue(end >= before + 600000L && end <= System.currentTimeMillis() + 600000L);
		assertNotNull(SharedPrefs.getCurrentState(app).getString(C.Prefs.TripStart, null));
		assertTrue(started(main, RunningActivity.class));
	}

	@Test
	public void monitorPasswordIsAskedFirst() {
		SharedPrefs.getDefaultSharedPreferences(app).edit().putString(R.string.PrefMonitorPasswordKey, "4711").commit();
		// Turning on passwords in the profile with a stored monitor password makes start ask for
		// it first.
		SharedPrefs.getCurrentProfile(app).edit().putInt(R.string.ProfileUsePasswordsKey, 1).commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();

		main.findViewById(R.id.startButton).performClick();
		// A wrong password keeps the state at MAIN and starts no running screen.
		enterPassword("1234");
		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
		assertTrue(!started(main, RunningActivity.class));

		main.findViewById(R.id.startButton).performClick();
		enterPassword("4711");
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		assertTrue(started(main, RunningActivity.class));
	}

	private static void enterPassword(String password) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) dialog.findViewById(R.id.password_edit)).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Each call consumes the started-activity queue until a match or its end, so the false result
	 * at the first attempt empties the queue before the second attempt is checked.
	 */
	private static boolean started(MainActivity main, Class<?> screen) {
		Intent intent;
		while ((intent = shadowOf(main).getNextStartedActivity()) != null) {
			if (screen.getName().equals(intent.getComponent().getClassName())) {
				return true;
			}
		}
		return false;
	}
}
