package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Utils;

/**
 * Edits one profile's file, named by the NAME extra (see BaseProfilePreferenceActivity).
 */
public class ProfilePreferenceActivity extends BaseProfilePreferenceActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences_profile);
		setPreferencesSummary();
	}

	@Override
	protected int getTitleID() {
		return R.string.ProfilePrefTitle;
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		super.onSharedPreferenceChanged(sp, key);
		logProfileValue(sp, key);
		setPreferencesSummary();
	}

	private void setPreferencesSummary() {
		setValueSummary(R.string.ProfileDescriptionKey, R.string.ProfileDescriptionSummary);
		setDurationSummary(R.string.ProfileCheckinDurationKey);
		setDurationSummary(R.string.ProfileWarningDurationKey);
		setListSummary(R.string.ProfileRunScreenKey, R.array.runScreenModeArray, 0);
		setListSummary(R.string.ProfileUsePasswordsKey, R.array.profileUsePasswordsArray, 0);
		setListSummary(R.string.ProfileWarningMinVolumeKey, R.array.profileWarningMinVolumeArray,
				getString(R.string.ProfileWarningMinVolumeDefault));
		setListSummary(R.string.ProfileGPSMonitoringKey, R.array.profileGPSMonitoringArray, 0);
		setListSummary(R.string.ProfileGPSAccuracyKey, R.array.profileGPSAccuracyArray, 2);
	}

	private void setDurationSummary(int keyID) {
		DurationPickerPreference pref = (DurationPickerPreference) getPreference(keyID);
		pref.setSummary(Utils.timeDisplay(this, pref.getValue()));
	}
}
