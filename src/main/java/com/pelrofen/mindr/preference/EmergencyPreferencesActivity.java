/*
 * Emergency contact screen where the phone, SMS and email entries each open a contact picker under
 * their own request code, and the picked value is written to shared preferences. When the stored
 * GDisableContacts flag is set, all three entries are disabled. When no phone is available, only
 * phone and SMS are disabled. onActivityResult refuses a phone number that matches a stored
 * invalid-number pattern and shows an alert instead. Every preference change refreshes the contact
 * summary.
 */
package com.pelrofen.mindr.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import java.util.regex.Pattern;

public class EmergencyPreferencesActivity extends BaseWizardPreferenceActivity {

	/**
	 * Id handed to showDialog and matched in onCreateDialog for the invalid-phone alert.
	 */
	private static final int DIALOG_INVALIDPHONE = 100;	
	
	/**
	 * Request codes for the contact pickers
	 */
	private static final int PHONE_CONTACT  = 1;
	/**
	 * onActivityResult switches on these codes to pick the preference key that receives the
	 * result.
	 */
	private static final int SMS_CONTACT  	= 2;
	private static final int EMAIL_CONTACT  = 3;

	@Override
	protected int getPreferenceID() {
		return R.xml.preferences_emergency;
	}

	@Override
	protected String getHelpFilename() {
		return "pref/emergency.html";
	}
	        
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);

		//hook up the contacts stuff
		boolean disableContacts = SharedPrefs.getDefaultSharedPreferences(this).getBoolean("GDisableContacts", false);

		if (disableContacts)
		{			
			findPreference(getString(R.string.PreferencePhoneKey)).setEnabled(false);		
			findPreference(getString(R.string.PreferenceEMailKey)).setEnabled(false);							
			findPreference(getString(R.string.PreferenceSMSKey)).setEnabled(false);							
		}
		else
		{			
			findPreference(getString(R.string.PreferencePhoneKey)).setOnPreferenceClickListener(new CustomPrefs.PhoneContactPreference(this, PHONE_CONTACT));
			findPreference(getString(R.string.PreferenceEMailKey)).setOnPreferenceClickListener(new CustomPrefs.ContactListPreference (this, ContactDataActivity.EMAIL, EMAIL_CONTACT));		
			findPreference(getString(R.string.PreferenceSMSKey)).setOnPreferenceClickListener(new CustomPrefs.ContactListPreference (this, ContactDataActivity.PHONE, SMS_CONTACT));		
			
			//if there is no phone, there is no phone or SMS
			if (!Utils.isPhoneAvailable(this))
			{
				findPreference(getString(R.string.PreferencePhoneKey)).setEnabled(false);		
				findPreference(getString(R.string.PreferenceSMSKey)).setEnabled(false);										
			}
			
			//set the summary
			setEmergencyContactSummary(PreferenceManager.getDefaultSharedPreferences(this));			
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		if (resultCode == RESULT_OK) {

			//will make sure all changes affect the GUI but this will not get a full load
			registerSelfSPChangeListener(true);
			
			String result = null;
			// The picked value comes from the "com.pelrofen.mindr.RESULT" extra when the intent
			// has extras, and otherwise from its data string. Either source may give null.
			Bundle b = data.getExtras();
			if (b != null)
			{
				result = b.getString("com.pelrofen.mindr.RESULT");
			}
			else
			{
				result = data.getDataString();
			}
			SharedPreferences sp = safeGetSharedPreferences();
			if (sp == null)
			{
				// With no preferences available, nothing is saved and only an error is logged.
				ErrorLog.logError(this, "EmergencyPreference", "SP null in onActivityResult", null);
			}
			else
			{
				SharedPreferences.Editor editor = sp.edit();
				switch (requestCode) {
				case PHONE_CONTACT:
					
					// An empty result skips the validity check and is stored as is.
					if (!Utils.isEmpty(result))
					{
						String formattedPhone = Utils.massageContactData(result, false);
						String invalidPhone = sp.getString(getString(R.string.InvalidPhonePatternKey), getString(R.string.InvalidPhonePattern));
						// The pattern comes from preferences, falling back to the resource
						// default, and it must match the whole formatted number. On a match the
						// alert is shown and break leaves the switch without saving.
						if (Pattern.matches(invalidPhone, formattedPhone)) 
						{
							showDialog(DIALOG_INVALIDPHONE);
							break;
						}	
					}
					
					editor.putString(getString(R.string.PreferencePhoneKey), result);
					editor.commit();
					break;
				case SMS_CONTACT:
					editor.putString(getString(R.string.PreferenceSMSKey), result);
					editor.commit();
					break;
				case EMAIL_CONTACT:
					editor.putString(getString(R.string.PreferenceEMailKey), result);
					editor.commit();
					break;
				}
			}
			
			registerSelfSPChangeListener(false);
		}
	}
	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		// The framework calls this once per id and then reuses the dialog it built.
		case DIALOG_INVALIDPHONE:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.PreferenceInvalidPhoneMessage).setTitle(R.string.PreferenceInvalidPhoneTitle);
			builder.setPositiveButton(R.string.PreferenceInvalidPhoneButton, null);
			builder.setIcon(android.R.drawable.ic_dialog_alert);            
			return builder.create();
		}
		
		return super.onCreateDialog(id);
	}
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

		super.onSharedPreferenceChanged(sp, key);
		
		// Runs for every key, not only the contact keys.
		setEmergencyContactSummary(sp);
	}

}
