package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.pelrofen.mindr.R;

/**
 * The caller's number and picture that WarningActivity shows in place of the warning page when
 * the profile hides it.
 */
public class WarningCallPreferencesActivity extends BaseWizardPreferenceActivity {

	@Override
	protected int getPreferenceID() {
		return R.xml.preferences_warning_call;
	}

	@Override
	protected String getHelpFilename() {
		return "pref/warningcall.html";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setValueSummary(R.string.PrefWarningCallNumberKey, R.string.PrefWarningCallNumberSummary);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		super.onSharedPreferenceChanged(sp, key);
		setValueSummary(R.string.PrefWarningCallNumberKey, R.string.PrefWarningCallNumberSummary);
	}

	@Override
	protected void onDestroy() {
		// The picture entry listens for its thumbnail from ImageSelectActivity until it comes.
		ImagePreference pref = (ImagePreference) getPreference(R.string.PrefWarningCallImageKey);
		if (pref != null) {
			pref.cleanupListeners();
		}
		super.onDestroy();
	}
}
