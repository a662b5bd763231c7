/*
 * Builds the app's main settings screen from an XML resource, hooks some entries to other screens,
 * wizards, a ringtone picker and menu actions, and keeps entry summaries in step with the stored
 * values. setPreferencesSummary is the shared refresh routine. onCreate and onResume call it with
 * a null key to refresh everything, and onSharedPreferenceChanged passes the changed key so that
 * only the message summaries are redone. A ringtone pick comes back through onActivityResult under
 * the RINGTONE request code and is written to shared preferences between calls to
 * registerSelfSPChangeListener(true) and registerSelfSPChangeListener(false). The clear-log
 * confirmation dialog is built in onCreateDialog under DIALOG_CLEARLOG.
 */
package com.pelrofen.mindr;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;

import com.pelrofen.mindr.net.MOTD;
import com.pelrofen.mindr.preference.AccountInfoPreference;
import com.pelrofen.mindr.preference.BasePreferenceActivity;
import com.pelrofen.mindr.preference.CustomPrefs;
import com.pelrofen.mindr.preference.ProfileListActivity;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.preference.SnoozePreferenceActivity;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.wizard.Wizards;

/**
 * This is the main preferences activity for the MINDr application.
 *
 */
public class PreferencesActivity extends BasePreferenceActivity
    {
    /**
     * Request and dialog IDs. DIALOG_CLEARLOG is handed to ErrorLogPreference and matched again in
     * onCreateDialog, and RINGTONE is handed to RingtonePreference and matched again in
     * onActivityResult, so each pair must use the same value.
     */
    private static final int
        DIALOG_CLEARLOG = 101,
        RINGTONE = 20
        ;

    /*
     * (non-Javadoc)
     * @see com.pelrofen.mindr.preference.BasePreferenceActivity#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
        {
        super.onCreate(savedInstanceState);

        // Any failure in this block, such as a key missing from the XML that makes findPreference
        // return null, is shown as an exception dialog, and the remaining wiring in the block is
        // skipped.
        try {
            addPreferencesFromResource(R.xml.preferences);
            setPreferencesSummary(PreferenceManager.getDefaultSharedPreferences(this),  null);


        findPreference(getString(R.string.PreferenceProfileListKey)).setOnPreferenceClickListener(
                new CustomPrefs.EditListPreference(this, ProfileListActivity.class));

        findPreference(getString(R.string.PreferenceSnoozeListKey)).setOnPreferenceClickListener(
            new CustomPrefs.EditListPreference(this, SnoozePreferenceActivity.class));

        findPreference(getString(R.string.PrefWarningRingtoneKey)).setOnPreferenceClickListener(
            new CustomPrefs.RingtonePreference(this, RINGTONE));

        findPreference("setupWizard").setOnPreferenceClickListener(new CustomPrefs.WizardPreference(this, Wizards.SetupWizard));
        findPreference("helpWizard").setOnPreferenceClickListener(new CustomPrefs.WizardPreference(this, Wizards.Help));
        findPreference("discreetHelp").setOnPreferenceClickListener(new CustomPrefs.WizardPreference(this, Wizards.DiscreetHelp));

        disableScrollbarFading();
        
        // Hide MOTD entries if there are no MOTDs to display
        MOTD motd = new MOTD(this);
        // A count of zero or less removes the entry, so each MOTD item appears only when there is
        // at least one message of that kind.
        if (motd.countNew() <= 0)
            getPreferenceScreen().removePreference(findPreference(getString(R.string.PreferenceMOTDNewKey)));
        if (motd.countCurrent() <= 0 )
            getPreferenceScreen().removePreference(findPreference(getString(R.string.PreferenceMOTDKey)));
            }
        catch (Exception e)
            {
            Dialogs.showException(this, "Preferences.onCreate", e);
            }
        
        // This runs outside the try above, after it whether or not it succeeded. Each dialog shows
        // the base prompt followed by the built-in default message. The SMS version adds a
        // trailing newline.
        String baseMessage = getString(R.string.PrefCustomMessagesMessage);
        EditTextPreference et;

        et = (EditTextPreference) findPreference(getString(R.string.PrefCustomMessagesEmailKey));
        et.setDialogMessage(baseMessage +
            Utils.getDefaultEmailMessage(this, R.string.emergencyEmailBody));

        et = (EditTextPreference) findPreference(getString(R.string.PrefCustomMessagesSMSKey));
        et.setDialogMessage(baseMessage +
            Utils.getDefaultSMSMessage(this, R.string.emergencySMS) + "\n");
        }


    @Override
    public boolean onCreateOptionsMenu(Menu menu)
        {
        getMenuInflater().inflate(R.menu.preferences_menu, menu);
        return true;
        }


    @Override
    public boolean onOptionsItemSelected(MenuItem item)
        {
        // Both menu items reuse preference click handlers by calling onPreferenceClick(null)
        // directly, so those handlers must not rely on the Preference argument.
        switch (item.getItemId())
            {
            case R.id.devtools:
                (new CustomPrefs.DevPreference(this)).onPreferenceClick(null);
                return true;

            case R.id.usagelog:
                (new CustomPrefs.ErrorLogPreference(this, DIALOG_CLEARLOG)).onPreferenceClick(null);
                return true;

            default:
                return super.onOptionsItemSelected(item);
            }
        }


    /*
     * (non-Javadoc)
     * @see com.pelrofen.mindr.preference.BasePreferenceActivity#onResume()
     */
    @Override
    protected void onResume()
        {
        super.onResume();

        SharedPrefs sp = SharedPrefs.getDefaultSharedPreferences(this);

        /*
         * Disable (fade out) the emergency preferences category if
         * contacts are disabled.
         */
        boolean disableContacts = sp.getBoolean("GDisableContacts", false);
        // The flag is read on every resume, so a change made on another screen shows as soon as
        // the user returns here.
        findPreference(getString(R.string.PrefCategoryEmergencyKey))
            .setEnabled(!disableContacts);

        // A null key means a full refresh, including the account, password and ringtone summaries.
        setPreferencesSummary(safeGetSharedPreferences(), null);
        }


    /*
     * (non-Javadoc)
     * @see com.pelrofen.mindr.preference.BasePreferenceActivity#onPause()
     */
    @Override
    protected void onPause()
        {
        super.onPause();
        }


    /*
     * (non-Javadoc)
     * @see com.pelrofen.mindr.preference.BasePreferenceActivity#onSharedPreferenceChanged
     *          (android.content.SharedPreferences, java.lang.String)
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sp, String key)
        {
        // Errors are logged rather than shown, so a bad summary cannot break the change callback.
        super.onSharedPreferenceChanged(sp, key);

        try
            {
            setPreferencesSummary(sp, key);
            }
        catch (Exception e)
            {
            ErrorLog.logError(this, "Preferences.onSharedPreferenceChanged", "Unexpected error", e);
            }
        }


    @Override
    protected Dialog onCreateDialog(int id)
        {
        Dialog dlg;

        switch (id)
            {
            case DIALOG_CLEARLOG:
                // This runs only when the user confirms. The negative action is passed as null.
                Runnable onOK = new Runnable()
                    {
                    @Override public void run() { (new ErrorLog(PreferencesActivity.this)).clear(); }
                    };

                dlg = Dialogs.getYNPrompt(this, R.string.UsageLogClearTitle,
                    R.string.UsageLogClearPrompt, onOK, null, true);

                break;

            default:
                // Any other ID is left to the base class.
                dlg = super.onCreateDialog(id);
                }

        return dlg;
        }


    /*
     * (non-Javadoc)
     * @see com.pelrofen.mindr.preference.BasePreferenceActivity#onActivityResult
     *          (int, int, android.content.Intent)
     */
    @Override
    protected void onActivityResult(final int requestCode, int resultCode,
        final Intent data)
        {
        // Only OK results are handled, so a cancelled picker leaves the stored ringtone unchanged.
        if (resultCode == RESULT_OK)
            {
            registerSelfSPChangeListener(true);
            SharedPreferences sp = safeGetSharedPreferences();

            if (sp == null)
                {
                ErrorLog.logError(this, "PreferencesActivity",
                    "SP null in onActivityResult", null);
                }
            else
                {
                SharedPreferences.Editor editor = sp.edit();

                switch (requestCode)
                    {
                    case RINGTONE:
                        if (data != null)
                            {
                            // A null URI from the picker is stored as null. For
                            // SharedPreferences.Editor this is the same as removing the key, so
                            // the summary code then finds no stored value.
                            Uri uri = data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
                            editor.putString(getString(R.string.PrefWarningRingtoneKey),
                                (uri != null) ?  uri.toString() : null);
                            // The commit happens before the listener registration is turned back
                            // off.
                            editor.commit();
                            }
                    }
                }

            registerSelfSPChangeListener(false);
            }
        }



    /**
     * Set the summary string for all the preferences where the summary should
     * be the value of the preference.  An optional key can be specified indicating
     * which preference did change.  If the key is null it is assumed that all
     * preferences can change.
     * 
     * @param sp The shared preferences
     * @param key The preference key that was changed or null if unknown, in which
     * all preferences can be considered to have changed.
     */
    void setPreferencesSummary(SharedPreferences sp, String key)
        {
        // safeGetSharedPreferences can return null, as onActivityResult checks, in which case
        // nothing is updated.
        if (sp == null)
            return;

        // Account info, password state and the ringtone title are refreshed only on a full
        // refresh, not for a single changed key.
        if (key == null)
            {
            ((AccountInfoPreference) getPreference(R.string.PrefAccountInfoKey)).updateSummary();
            getPreference(R.string.PrefCategoryPasswordsKey).setSummary(Passwords.summary(this));

            String ringTone = sp.getString(getString(R.string.PrefWarningRingtoneKey), null);
            Preference p = getPreference(R.string.PrefWarningRingtoneKey);
            try
                {
                // An empty stored value falls back to the system default ringtone URI. getRingtone
                // can return null for a URI it cannot resolve, and any exception here leaves the
                // fixed summary text in place.
                p.setSummary(
                RingtoneManager.getRingtone(this,
                    Utils.isEmpty(ringTone)
                        ? Settings.System.DEFAULT_RINGTONE_URI
                        : Uri.parse(ringTone)).getTitle(this));
                }
            catch (Exception e)
                {
                p.setSummary(R.string.PrefWarningRingtoneSummary);
                }
            }

        // Both message summaries are refreshed on every call, whatever the key, and each is given
        // its built-in default message text.
        setValueSummary(R.string.PrefCustomMessagesEmailKey,
            Utils.getDefaultEmailMessage(this, R.string.emergencyEmailBody));

        setValueSummary(R.string.PrefCustomMessagesSMSKey,
            Utils.getDefaultSMSMessage(this, R.string.emergencySMS));
        }


    }
