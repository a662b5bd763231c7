/*
 * Account-settings screen that pushes edited values to the server as they change. A device-name
 * change re-registers the device, an account-info change sends UpdateAccountSettings, and a new
 * account image is uploaded while the user is logged in. After every change, and on each resume,
 * the device, login, name, reply-to and account-info summaries are refreshed.
 */
package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.preference.Preference;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.NetworkConnection;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.net.messages.user.UpdateAccountSettings;
import com.pelrofen.mindr.net.messages.user.UploadImage;
import com.pelrofen.mindr.utils.Utils;

public class AccountInfoPreferencesActivity extends BaseWizardPreferenceActivity {
    /**
     * Looked up on each resume. When the layout has no device-name preference, loginPref is not
     * looked up either and setDeviceSummary does nothing.
     */
    EditTextPreference deviceName;
    Preference loginPref;

    @Override
    protected void onResume() {
        super.onResume();

        deviceName = (EditTextPreference) getPreference(R.string.PrefMindrDeviceNameKey);
        if (deviceName != null) {
            loginPref = getPreference(R.string.PrefMindrLoginKey);
            // The listener returns false, so the preference's own click handling still proceeds.
            loginPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    return false;
                }
            });
        }

        setPreferencesSummary();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        super.onSharedPreferenceChanged(sharedPreferences, key);
        if (key != null) {
            if (key.equals(getString(R.string.PrefMindrDeviceNameKey))) {
                // Every device-name edit triggers a new registration; unlike the account-info
                // branch, there is no network check here.
                AsyncWebService.sendMessage(this, new RegisterDevice(this, true));
            } else if (key.equals(getString(R.string.PrefMindrAccountInfoKey))) {
                String rands = sharedPreferences.getString("Rands", null);
                // Account info is sent only when a Rands value is stored and the network is
                // available; otherwise the edit stays local.
                if (!Utils.isEmpty(rands) && NetworkConnection.isAvailable(this)) {
                    AsyncWebService.sendMessage(this, new UpdateAccountSettings(this, rands, sharedPreferences
                            .getString(getString(R.string.PrefMindrAccountInfoKey), "")));
                }
            } else if (key.equals(getString(R.string.PrefAccountImageKey)) && Utils.isUserLoggedIn(sharedPreferences)) {
                // A new account image is uploaded while the user is logged in.
                AsyncWebService.sendMessage(this, new UploadImage(this, Uri.parse(sharedPreferences.getString(key, ""))));
            }
        }
        // Runs for every key, including null, so the summaries always reflect the current values.
        setPreferencesSummary();
    }

    private void setPreferencesSummary() {
        setValueSummary(R.string.PreferenceUserNameKey);
        // -1 keeps the default not-set text, and the reply-to message is added as a second line.
        setValueSummary(R.string.PreferenceReplyToKey, -1, R.string.PreferenceReplyToMessage);
        setValueSummary(R.string.PrefMindrAccountInfoKey, R.string.PrefMindrAccountInfoDesc);
        setDeviceSummary();
    }

    private void setDeviceSummary() {
        if (deviceName != null) {
            String name = deviceName.getText();
            if (Utils.isEmpty(name)) {
                // With no device name, the summary is only the device identifier in parentheses;
                // otherwise the name comes first, as in "Car (…)".
                deviceName.setSummary("(" + Utils.getDeviceOrIMEI(this) + ")");
            } else {
                deviceName.setSummary(String.format("%s (%s)", name, Utils.getDeviceOrIMEI(this)));
            }

            SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(this);
            name = prefs.getString("Login", "");
            // Without a login token, the stored Login is replaced by the no-login text, matching
            // AccountInfoPreference.
            if (Utils.isEmpty(prefs.getString("LoginToken", null))) {
                name = getString(R.string.valueNoLogin);
            }
            loginPref.setSummary(name);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // ImageSelectActivity stores the account image while this screen is paused, so changes
        // are listened for until onDestroy.
        registerSelfSPChangeListener(true);
    }

    @Override
    protected void onDestroy() {
        registerSelfSPChangeListener(false);
        ImagePreference pref = (ImagePreference) findPreference(getString(R.string.PrefAccountImageKey));
        if (pref != null) {
            pref.cleanupListeners();
        }
        super.onDestroy();
    }

    @Override
    protected int getPreferenceID() {
        // Wizard mode uses the short preference layout; the help file is the short one in both
        // modes.
        if ((data != null) && data.isWizardMode()) {
            return R.xml.pref_account_info_short;
        }
        return R.xml.pref_account_info;
    }

    @Override
    protected String getHelpFilename() {
        return "pref/accountinfo_short.html";
    }
}
