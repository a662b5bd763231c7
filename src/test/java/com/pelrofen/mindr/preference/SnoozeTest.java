package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.pelrofen.mindr.BootReceiver;
import com.pelrofen.mindr.C;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.RunningActivity;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.widget.NumberPicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SnoozeTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void aSnoozeChoiceSetsTheSnoozeEndTimeWhichOutlastsAReboot() {
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong("TrialExpiryTime", System.currentTimeMillis() + 86400000L).commit();
		MindrState.setState(app, MindrState.State.RUNNING);
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();

		shadowOf(running).clickMenuItem(R.id.SnoozeMenu);
		Intent request = shadowOf(running).getNextStartedActivityForResult().intent;
		SnoozePreferenceActivity snooze = Robolectric.buildActivity(SnoozePreferenceActivity.class, request).setup().get();
		// The first of the default choices: five minutes.
		PreferenceClicks.clickRow(snooze.getListView(), 0);
		assertEquals(Activity.RESULT_OK, shadowOf(snooze).getResultCode());

		long before = System.currentTimeMillis();
		shadowOf(running).receiveResult(request, Activity.RESULT_OK, shadowOf(snooze).getResultIntent());
		long end = SharedPrefs.getCurrentState(app).getLong(C.Prefs.MonitorEndTime, 0);
		assertTrue(end >= before + 300000L && end <= System.currentTimeMillis() + 300000L);

		// A reboot clears the alarms; the boot broadcast sets the snooze's alarm again.
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		while (alarms.getNextScheduledAlarm() != null) {
		}
		new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
		assertTrue(alarms.getScheduledAlarms().stream().anyMatch(alarm -> alarm.getTriggerAtMs() == end));
	}

	@Test
	public void editingAddsAndRemovesChoices() {
		SnoozePreferenceActivity snooze = Robolectric.buildActivity(SnoozePreferenceActivity.class,
				new Intent(app, SnoozePreferenceActivity.class).putExtra(C.Extras.EDIT, true)).setup().get();
		String addKey = C.Prefs.SNOOZE_OPTIONS + C.Prefs.SnoozeTemp;

		PreferenceClicks.click(snooze, addKey);
		AlertDialog picker = (AlertDialog) ((DurationPickerPreference) snooze.findPreference(addKey)).getDialog();
		((NumberPicker) picker.findViewById(R.id.minutes)).setCurrent(2);
		PreferenceClicks.clickPositive(picker);
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(app);
		assertEquals("120\n300\n600\n900\n1800\n3600", prefs.getString(C.Prefs.SNOOZE_OPTIONS, null));
		assertFalse(prefs.contains(addKey));
		assertEquals(Utils.timeDisplay(app, 120), snooze.getPreferenceScreen().getPreference(0).getTitle());

		PreferenceClicks.clickRow(snooze.getListView(), 1);
		PreferenceClicks.clickPositive(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals("120\n600\n900\n1800\n3600", prefs.getString(C.Prefs.SNOOZE_OPTIONS, null));
	}

	@Test
	public void aDurationPickerMadeInCodeSavesThePickedTime() {
		SnoozePreferenceActivity snooze = Robolectric.buildActivity(SnoozePreferenceActivity.class,
				new Intent(app, SnoozePreferenceActivity.class).putExtra(C.Extras.EDIT, true)).setup().get();
		DurationPickerPreference pref = new DurationPickerPreference(snooze);
		pref.setKey("picked");
		snooze.getPreferenceScreen().addPreference(pref);
		PreferenceClicks.click(snooze, "picked");
		AlertDialog picker = (AlertDialog) pref.getDialog();
		((NumberPicker) picker.findViewById(R.id.minutes)).setCurrent(3);
		PreferenceClicks.clickPositive(picker);
		assertEquals(180, pref.getValue());
	}
}
