package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceScreen;

/**
 * This class provides the base functionality needed to properly support
 * multiple "profiles".
 */
public abstract class BaseProfilePreferenceActivity extends BasePreferenceActivity {
    String profileName;

    /**
     * Falls back to the profile's file instead of the default preferences, so listeners attach to
     * the edited profile.
     */
    @Override
    protected SharedPreferences safeGetSharedPreferences() {
        // fall back to the profile's preferences
        PreferenceScreen screen = getPreferenceScreen();
        if (screen != null) {
            SharedPreferences prefs = screen.getSharedPreferences();
            if (prefs != null) {
                return prefs;
            }
        }
        return SharedPrefs.getProfile(this, profileName);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The profile name comes from the launching intent and selects which preferences file this
        // screen edits.
        profileName = getIntent().getStringExtra("com.pelrofen.mindr.NAME");
        // Must be set before preferences are loaded so they read and write the profile file.
        getPreferenceManager().setSharedPreferencesName(SharedPrefs.getProfileFilename(profileName));

        setTitle(getString(getTitleID(), SharedPrefs.getProfileName(profileName)));
        disableScrollbarFading();
    }

    /**
     * Only tests key suffixes; no value is read or written.
     */
    protected void logProfileValue(SharedPreferences prefs, String key) {
        // checks the value type by key suffix; nothing is logged
        if (!key.endsWith("Bool") && !key.endsWith("Duration")) {
            key.endsWith("Int");
        }
    }

    abstract protected int getTitleID();
}
