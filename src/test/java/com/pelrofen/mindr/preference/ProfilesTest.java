/*
 * Tests profile handling starting from two stored profiles, with "Walking" current. One test adds
 * a profile through the list screen and checks its stored defaults. It sets a check-in duration
 * with the duration picker, starts monitoring with that profile and checks the end time. Another
 * test checks that the current profile cannot be deleted but another can. The last chooses a
 * profile from the running screen and checks that it becomes current only once the monitor
 * password is given.
 */
package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.MainActivity;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.PreferencesActivity;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.widget.NumberPicker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ProfilesTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// As the EULA's acceptance leaves it: the trial running, the first profile current.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong("TrialExpiryTime", System.currentTimeMillis() + 86400000L)
				.putString(R.string.PreferenceProfileListKey, "Walking\nDriving").commit();
		SharedPrefs.restoreProfile(app, "Walking");
		SharedPrefs.restoreProfile(app, "Driving");
		SharedPrefs.getCurrentState(app).edit().putString(C.Prefs.CurrentProfile, "Walking").commit();
	}

	/**
	 * Depth-first search returning the first EditText in the tree, or null if there is none. The
	 * prompt's view and the seconds picker both hold their EditText inside other views.
	 */
	private static EditText input(View view) {
		if (view instanceof EditText)
			return (EditText) view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			EditText found = input(((ViewGroup) view).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void anAddedProfilesPickedIntervalIsWhatStartCountsDown() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		PreferenceClicks.click(settings, app.getString(R.string.PreferenceProfileListKey));
		ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class,
				shadowOf(settings).getNextStartedActivity()).setup().get();

		list.findViewById(R.id.profileAdd).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		input(shadowOf(prompt).getView()).setText("Cycling");
		PreferenceClicks.clickPositive(prompt);
		// The new name is appended after a newline.
		assertEquals("Walking\nDriving\nCycling",
				SharedPrefs.getDefaultSharedPreferences(app).getString(R.string.PreferenceProfileListKey, null));
		// It starts from the defaults, stored in the types the code reads them with.
		assertEquals(0, SharedPrefs.getProfile(app, "Cycling").getInt(R.string.ProfileUsePasswordsKey, -1));
		assertEquals("1", SharedPrefs.getProfile(app, "Cycling").getString(R.string.ProfileGPSMonitoringKey, null));

		Intent open = shadowOf(list).getNextStartedActivity();
		assertEquals("Cycling", open.getStringExtra(C.Extras.NAME));
		ProfilePreferenceActivity profile = Robolectric.buildActivity(ProfilePreferenceActivity.class, open).setup().get();
		assertEquals("Cycling settings", profile.getTitle().toString());

		// Hours and minutes picked, the seconds still being typed when OK is pressed.
		String key = app.getString(R.string.ProfileCheckinDurationKey);
		PreferenceClicks.click(profile, key);
		AlertDialog picker = (AlertDialog) ((DurationPickerPreference) profile.findPreference(key)).getDialog();
		((NumberPicker) picker.findViewById(R.id.hours)).setCurrent(1);
		((NumberPicker) picker.findViewById(R.id.minutes)).setCurrent(2);
		input(picker.findViewById(R.id.seconds)).setText("5");
		PreferenceClicks.clickPositive(picker);
		// 1 h 2 min 5 s is 3600 + 120 + 5 = 3725 seconds. The typed but uncommitted seconds are
		// included.
		assertEquals(3725, SharedPrefs.getProfile(app, "Cycling").getInt(key, 0));

		SharedPrefs.getCurrentState(app).edit().putString(C.Prefs.CurrentProfile, "Cycling").commit();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		long before = System.currentTimeMillis();
		main.findViewById(R.id.startButton).performClick();
		long end = SharedPrefs.getCurrentState(app).getLong(C.Prefs.MonitorEndTime, 0);
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));
		// The end time must lie between the moment before the click plus 3725000 ms and the moment
		// after it plus 3725000 ms.
		assertTrue(end >= before + 3725000L && end <= System.currentTimeMillis() + 3725000L);
	}

	@Test
	public void onlyAProfileOtherThanTheCurrentOneIsDeleted() {
		ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class,
				new Intent(app, ProfileListActivity.class).putExtra(C.Extras.EDIT, true)).setup().get();
		ListView rows = list.getListView();

		// Row 0 is "Walking", the current profile, so a long click only shows a toast. Row 1 is
		// "Driving", which asks for confirmation.
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 0, 0);
		assertEquals(app.getString(R.string.ProfileDeleteCurrent), ShadowToast.getTextOfLatestToast());
		rows.getOnItemLongClickListener().onItemLongClick(rows, null, 1, 1);
		PreferenceClicks.clickPositive(ShadowAlertDialog.getLatestAlertDialog());

		assertEquals("Walking", SharedPrefs.getDefaultSharedPreferences(app).getString(R.string.PreferenceProfileListKey, null));
		// Deleting a profile also removes its stored settings.
		assertFalse(SharedPrefs.getProfile(app, "Driving").contains(app.getString(R.string.ProfileUsePasswordsKey)));
		assertEquals(1, rows.getAdapter().getCount());
	}

	@Test
	public void aProfileChosenOnTheMonitorScreenBecomesCurrentAfterThePassword() {
		// Sets the monitor password to 4321 and makes "Walking" ask for passwords.
		SharedPrefs.getDefaultSharedPreferences(app).edit().putString(R.string.PrefMonitorPasswordKey, "4321").commit();
		SharedPrefs.getProfile(app, "Walking").edit().putInt(R.string.ProfileUsePasswordsKey, 1).commit();
		MindrState.setState(app, MindrState.State.RUNNING);
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();

		shadowOf(running).clickMenuItem(R.id.ChangeProfileMenu);
		Intent request = shadowOf(running).getNextStartedActivityForResult().intent;
		ProfileListActivity list = Robolectric.buildActivity(ProfileListActivity.class, request).setup().get();
		// Row 1 is "Driving".
		PreferenceClicks.clickRow(list.getListView(), 1);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		shadowOf(running).receiveResult(request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// The change waits for the password, so "Walking" is still current.
		assertEquals("Walking", SharedPrefs.getCurrentProfileName(app));

		AlertDialog password = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) password.findViewById(R.id.password_edit)).setText("4321");
		PreferenceClicks.clickPositive(password);
		// The correct password makes the chosen profile current.
		assertEquals("Driving", SharedPrefs.getCurrentProfileName(app));
	}
}
