/*
 * Base for the app's preference screens. It listens for shared-preference changes between onResume
 * and onPause, and offers helpers that fill preference summaries from current values. Preferences
 * are found by string-resource key and cached per resource id, so subclasses call getPreference
 * instead of findPreference. The summary helpers cover list entries, text values cut to three
 * lines, set/not-set flags, and the emergency-contact category, which lists the contact kinds that
 * have values. onSharedPreferenceChanged does nothing here; subclasses override it.
 */
package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.SparseArray;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class BasePreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Maps a key's string-resource id to its Preference; filled lazily by getPreference.
     */
    private SparseArray<Preference> prefMap = new SparseArray<Preference>();

    protected void disableScrollbarFading() {
        findViewById(android.R.id.list).setScrollbarFadingEnabled(false);
    }

    protected SharedPreferences safeGetSharedPreferences() {
        // The screen's preferences may be unavailable; fall back to the
        // default shared preferences then.
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            SharedPreferences prefs = screen.getSharedPreferences();
            if (prefs != null) {
                return prefs;
            }
        }
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * Registers or unregisters this activity on whichever preferences safeGetSharedPreferences
     * returns, so subclasses change the target by overriding that method.
     */
    protected void registerSelfSPChangeListener(boolean register) {
        SharedPreferences prefs = safeGetSharedPreferences();
        if (prefs != null) {
            if (register) {
                prefs.registerOnSharedPreferenceChangeListener(this);
            } else {
                prefs.unregisterOnSharedPreferenceChangeListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
        registerSelfSPChangeListener(true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        registerSelfSPChangeListener(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    // ///////////////////////////////////////////////////////////////////////////
    //
    // Helpers functions for settings summaries....
    //
    // ///////////////////////////////////////////////////////////////////////////
    protected void setListSummary(int keyID, int arrayID, int defValue) {
        String[] names = getResources().getStringArray(arrayID);
        ListPreference pref = (ListPreference) getPreference(keyID);
        String summary = null;

        // findIndexOfValue returns a negative index when the stored value is not among the
        // entries. In that case defValue is used if it indexes names, otherwise the summary is
        // empty. Example: no value and defValue 0 shows names[0].
        int index = pref.findIndexOfValue(pref.getValue());
        if (index >= 0) {
            summary = names[index];
        } else if (defValue >= 0 && (defValue < names.length)) {
            summary = names[defValue];
        } else {
            summary = "";
        }
        pref.setSummary(summary);
    }

    protected void setListSummary(int keyID, int arrayID, String defValue) {
        String[] names = getResources().getStringArray(arrayID);
        ListPreference pref = (ListPreference) getPreference(keyID);
        String summary = null;

        // Here an unmatched value shows defValue itself as the text.
        int index = pref.findIndexOfValue(pref.getValue());
        if (index >= 0) {
            summary = names[index];
        } else {
            summary = defValue;
        }
        pref.setSummary(summary);
    }

    /**
     * Returns the value actually used for the summary, shortened when long, so callers can check
     * for a value even when the screen has no preference for the key.
     */
    protected String setTextPreferenceSummary(SharedPreferences prefs, int key, int nullValue) {
        String keyStr = getString(key);

        Preference pref = getPreference(key);
        String value = prefs.getString(keyStr, null);
        if (Utils.isEmpty(value)) {
            if (pref != null) {
                pref.setSummary(getString(nullValue));
            }
        } else {
            // only take first 3 lines
            String[] lines = value.split("\n", 4);
            // A split limit of 4 gives at most four parts, with the last holding the rest.
            // Example: "a\nb\nc\nd\ne" yields four parts and becomes "a\nb\nc ...".
            if (lines.length > 3) {
                List<String> lst = new ArrayList<String>();
                lst.add(lines[0]);
                lst.add(lines[1]);
                lst.add(lines[2] + " ...");
                value = Utils.join(lst, "\n");
            }
            if (pref != null) {
                pref.setSummary(Utils.massageContactData(value, true));
            }
        }
        return value;
    }

    protected void setIsSetSummary(int keyID) {
        setIsSetSummary(keyID, -1);
    }

    protected void setIsSetSummary(int keyID, int furtherHelp) {
        // Casts and dereferences without a null check, so keyID must name an EditTextPreference on
        // the screen.
        EditTextPreference pref = (EditTextPreference) getPreference(keyID);
        // Shows only whether text exists, never the text itself. furtherHelp adds a second line
        // only when it is a positive resource id.
        String summary = getString(R.string.valueNotSet);
        if (!Utils.isEmpty(pref.getText())) {
            summary = getString(R.string.valueSet);
        }
        if (furtherHelp > 0) {
            summary += "\n";
            summary += getString(furtherHelp);
        }
        pref.setSummary(summary);
    }

    protected void setValueSummary(int keyID) {
        setValueSummary(keyID, R.string.valueNotSet);
    }

    protected void setValueSummary(int keyID, int nullValue) {
        setValueSummary(keyID, nullValue, -1);
    }

    protected void setValueSummary(int keyID, int nullValue, int furtherHelp) {
        EditTextPreference pref = (EditTextPreference) getPreference(keyID);
        // A nullValue of 0 or less falls back to the not-set text. Unlike the String overload, a
        // missing preference is tolerated.
        String summary = getString(nullValue > 0 ? nullValue : R.string.valueNotSet);
        if (pref != null && !Utils.isEmpty(pref.getText())) {
            summary = pref.getText();
        }
        if (furtherHelp > 0) {
            summary += "\n";
            summary += getString(furtherHelp);
        }
        if (pref != null) {
            pref.setSummary(summary);
        }

    }

    protected void setValueSummary(int keyID, String nullValue) {
        // Requires the preference to exist. Empty text shows nullValue, which may itself be null.
        EditTextPreference pref = (EditTextPreference) getPreference(keyID);
        String summary = null;
        if (!Utils.isEmpty(pref.getText())) {
            summary = pref.getText();
        } else {
            summary = nullValue;
        }
        pref.setSummary(summary);
    }

    protected void setEmergencyContactSummary(SharedPreferences prefs) {
        String phone = null;
        String sms = null;
        // Phone and SMS stay null on devices without phone support, so they never appear in the
        // category summary.
        if (Utils.isPhoneAvailable(this)) {
            phone = setTextPreferenceSummary(prefs, R.string.PreferencePhoneKey, R.string.PreferencePhoneSummary);
            sms = setTextPreferenceSummary(prefs, R.string.PreferenceSMSKey, R.string.PreferenceSMSSummary);
        }
        String email = setTextPreferenceSummary(prefs, R.string.PreferenceEMailKey, R.string.PreferenceEMailSummary);

        Preference pref = getPreference(R.string.PrefCategoryEmergencyKey);
        if (pref != null) {
            // Titles are listed in the order email, phone, SMS and joined by ", ". Example: only
            // email and SMS set gives their two titles; none set gives the none text.
            List<String> lst = new ArrayList<String>();
            if (!Utils.isEmpty(email)) {
                lst.add(getString(R.string.PreferenceEMailTitle));
            }
            if (!Utils.isEmpty(phone)) {
                lst.add(getString(R.string.PreferencePhoneTitle));
            }
            if (!Utils.isEmpty(sms)) {
                lst.add(getString(R.string.PreferenceSMSTitle));
            }
            if (lst.isEmpty()) {
                pref.setSummary(getString(R.string.valueNone));
            } else {
                pref.setSummary(Utils.join(lst, ", "));
            }
        }
    }

    protected Preference getPreference(int id) {
        Preference pref = prefMap.get(id);
        // A null result is stored too, but SparseArray.get cannot tell it from a miss, so absent
        // keys are searched again on each call.
        if (pref == null) {
            pref = findPreference(getString(id));
            prefMap.put(id, pref);
        }
        return pref;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
