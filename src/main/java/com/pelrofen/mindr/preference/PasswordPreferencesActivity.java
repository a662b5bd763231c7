package com.pelrofen.mindr.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.os.Bundle;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Gestures;

/**
 * The admin, monitor and duress passwords as text, and with gestures on, a gesture for each.
 * A gesture is saved in Gestures.getStore under its entry's key (the password key plus
 * "Gesture"), and the boolean of that key in the default preferences says it is set.
 */
public class PasswordPreferencesActivity extends BaseWizardPreferenceActivity {

	/**
	 * Request codes for CreateGestureActivity, the indexes of GESTURE_KEYS and GESTURE_TITLES.
	 */
	private static final int ADMIN_GESTURE = 0;
	private static final int MONITOR_GESTURE = 1;
	private static final int DURESS_GESTURE = 2;

	private static final int[] GESTURE_KEYS = { R.string.PrefAdminPasswordKeyGesture,
			R.string.PrefMonitorPasswordKeyGesture, R.string.PrefDuressPasswordKeyGesture };
	private static final int[] GESTURE_TITLES = { R.string.PrefAdminPasswordTitle,
			R.string.PrefMonitorPasswordTitle, R.string.PrefDuressPasswordTitle };

	@Override
	protected int getPreferenceID() {
		return R.xml.preferences_password;
	}

	@Override
	protected String getHelpFilename() {
		return "pref/passwords.html";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		for (int request = ADMIN_GESTURE; request <= DURESS_GESTURE; request++) {
			getPreference(GESTURE_KEYS[request]).setOnPreferenceClickListener(
					new CustomPrefs.GesturePasswordPreference(this, GESTURE_TITLES[request], request));
		}
		getPreference(R.string.PrefGestureTestKey).setOnPreferenceClickListener(new CustomPrefs.GestureTestPreference(this));

		setPreferencesSummary();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && data != null && requestCode >= ADMIN_GESTURE && requestCode <= DURESS_GESTURE) {
			// CreateGestureActivity returns OK with no gesture when saved before it was repeated.
			Gesture gesture = data.getParcelableExtra("com.pelrofen.mindr.GESTURE");
			if (gesture != null) {
				saveGesture(getString(GESTURE_KEYS[requestCode]), gesture);
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void saveGesture(String key, Gesture gesture) {
		GestureLibrary store = Gestures.getStore(this);
		store.load();
		store.removeEntry(key);
		store.addGesture(key, gesture);
		if (store.save()) {
			SharedPrefs.getDefaultSharedPreferences(this).edit().putBoolean(key, true).commit();
		}
		setPreferencesSummary();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		super.onSharedPreferenceChanged(sp, key);
		setPreferencesSummary();
	}

	private void setPreferencesSummary() {
		setIsSetSummary(R.string.PrefAdminPasswordKey, R.string.PrefAdminPasswordHelp);
		setIsSetSummary(R.string.PrefMonitorPasswordKey, R.string.PrefMonitorPasswordHelp);
		setIsSetSummary(R.string.PrefDuressPasswordKey, R.string.PrefDuressPasswordHelp);

		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(this);
		for (int key : GESTURE_KEYS) {
			getPreference(key).setSummary(prefs.getBoolean(key, false) ? R.string.valueSet : R.string.valueNotSet);
		}
	}
}
