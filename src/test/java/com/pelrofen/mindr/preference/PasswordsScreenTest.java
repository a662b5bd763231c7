/*
 * Tests the passwords screen and gesture creation. A monitor password typed in a text preference
 * is later demanded when stopping a RUNNING monitor, for a profile that uses passwords. A gesture
 * returned to the screen's monitor-gesture preference is saved under that preference's key in the
 * gesture store, and Passwords then reports it as defined. CreateGestureActivity is fed touch
 * events directly: a line, then three circles. The result must be the circle drawn anew after a
 * failed repeat.
 */
package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.GesturePoint;
import android.gesture.GestureStroke;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.EditTextPreference;
import android.view.MotionEvent;
import android.widget.EditText;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Passwords;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class PasswordsScreenTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aMonitorPasswordSetAsTextIsThenAskedFor() {
		// Sets the trial to end a day (86400000 ms) from now.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong("TrialExpiryTime", System.currentTimeMillis() + 86400000L).commit();
		PasswordPreferencesActivity screen = Robolectric.buildActivity(PasswordPreferencesActivity.class).setup().get();
		String key = app.getString(R.string.PrefMonitorPasswordKey);
		PreferenceClicks.click(screen, key);
		EditTextPreference monitor = (EditTextPreference) screen.findPreference(key);
		monitor.getEditText().setText("4321");
		PreferenceClicks.clickPositive(monitor.getDialog());
		// Once OK is pressed, the summary reports that a value is set.
		assertTrue(monitor.getSummary().toString().startsWith(app.getString(R.string.valueSet)));

		// A profile that asks for passwords: stopping waits for the password.
		SharedPrefs.getCurrentProfile(app).edit().putInt(R.string.ProfileUsePasswordsKey, Passwords.USEPASSWORD_MONITOR).commit();
		MindrState.setState(app, MindrState.State.RUNNING);
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();
		shadowOf(running).clickMenuItem(R.id.stop_serviceButton);
		// The menu stop leaves the state RUNNING until the password dialog is answered.
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) ask.findViewById(R.id.password_edit)).setText("4321");
		PreferenceClicks.clickPositive(ask);
		// The matching password moves the state to MAIN.
		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
	}

	@Test
	public void aMonitorGestureSavedHereIsFoundByPasswords() {
		PasswordPreferencesActivity screen = Robolectric.buildActivity(PasswordPreferencesActivity.class).setup().get();
		// The gestures-toggle row is clicked before the monitor-gesture row.
		PreferenceClicks.click(screen, app.getString(R.string.PrefPasswordsUseGesturesKey));
		String key = app.getString(R.string.PrefMonitorPasswordKeyGesture);
		PreferenceClicks.click(screen, key);
		Intent create = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(CreateGestureActivity.class.getName(), create.getComponent().getClassName());
		// Nothing is defined until the created gesture comes back.
		assertFalse(Passwords.isMonitorPasswordDefined(app));

		// Builds one stroke of 20 points directly: x rises 20 per point, y is the square of the
		// index, and times are 10 ms apart. It stands in for the gesture the creation screen would
		// return.
		ArrayList<GesturePoint> points = new ArrayList<GesturePoint>();
		for (int i = 0; i < 20; i++)
			points.add(new GesturePoint(i * 20, i * i, i * 10L));
		Gesture gesture = new Gesture();
		gesture.addStroke(new GestureStroke(points));
		shadowOf(screen).receiveResult(create, Activity.RESULT_OK, new Intent().putExtra(C.Extras.GESTURE, gesture));

		assertTrue(Passwords.isMonitorPasswordDefined(app));
		GestureLibrary store = Gestures.getStore(app);
		// Loading the store again reads what the screen saved under the preference key.
		store.load();
		assertNotNull(store.getGestures(key));
	}

	@Test
	public void aGestureDrawnAnewAfterAFailedRepeatIsTheOneReturned() {
		CreateGestureActivity create = Robolectric.buildActivity(CreateGestureActivity.class).setup().get();
		GestureOverlayView overlay = create.findViewById(R.id.gestures_overlay);
		// A line, a circle that fails as its repeat, then a circle drawn twice.
		draw(overlay, false);
		for (int i = 0; i < 3; i++)
			draw(overlay, true);
		Gesture gesture = shadowOf(create).getResultIntent().getParcelableExtra(C.Extras.GESTURE);
		// A circle of radius 100 is 200 high, while the line is 0 high. A height of 200 within 1
		// shows a circle was returned.
		assertEquals(200f, gesture.getBoundingBox().height(), 1f);
	}

	/** A line across, or a circle 200 high. */
	private static void draw(GestureOverlayView overlay, boolean circle) {
		// Sends 17 events 20 ms apart: DOWN at step 0, UP at step 16, and MOVE between. Sixteen
		// steps of π/8 make a full turn of radius 100 around (150, 150). The line runs from x 0 to
		// 320 at y 0.
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 16; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 16 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			double a = i * Math.PI / 8;
			overlay.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, action,
					circle ? (float) (150 + 100 * Math.cos(a)) : i * 20, circle ? (float) (150 + 100 * Math.sin(a)) : 0, 0));
		}
		// Advancing the clock one second runs work the overlay posted with a delay before the next
		// drawing starts.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}
}
