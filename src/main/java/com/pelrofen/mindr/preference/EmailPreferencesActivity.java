/*
 * Email preference screen that fills server, port and security from a chosen provider entry,
 * detects the provider and account name from a typed address, and keeps the summaries current. All
 * change handling runs through onSharedPreferenceChanged. The setText and setValue calls made
 * there write preferences, so they may call the same handler again before it returns.
 * prefChangeLevel counts that nesting so the summaries are rebuilt once, when the outermost call
 * finishes. onCreate wires both test-email entries to one click handler and sets the first
 * summaries.
 */
package com.pelrofen.mindr.preference;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceScreen;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Utils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class EmailPreferencesActivity extends BaseWizardPreferenceActivity {

	/**
	 * Depth of nested onSharedPreferenceChanged calls; it goes up on entry and down on exit, and
	 * summaries refresh only when it is back at zero.
	 */
	private int prefChangeLevel = 0;
	
	@Override
	protected int getPreferenceID() {
		return R.xml.preferences_email;
	}

	@Override
	protected String getHelpFilename() {
		return "pref/emailsettings.html";
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		//hookup test email buttons
		CustomPrefs.TestEmailPreference onClick = new CustomPrefs.TestEmailPreference(this);

		// Both test entries share the same handler instance.
		findPreference("testEmail").setOnPreferenceClickListener(onClick);
		findPreference("testEmail2").setOnPreferenceClickListener(onClick);
		
		//set the e-mail server info
		setPreferencesSummary();

	}

	
	 @Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {

		super.onSharedPreferenceChanged(sp, key);
		
		//note this is not thread safe
		prefChangeLevel++;
				
		// The provider value holds "server;port;security". For example, "host;587;1" sets server
		// to host, port to 587 and security to value 1. With fewer than three parts the fields are
		// left untouched, and any parts after the third are ignored.
		if (key.equals(getString(R.string.PrefEmailTypeKey)))
		{
			String emailType = sp.getString(key, "");

			EditTextPreference emailServer = (EditTextPreference) getPreference(R.string.PrefEmailServerKey);
			EditTextPreference emailPort = (EditTextPreference) getPreference(R.string.PrefEmailPortKey);
			ListPreference emailSecurity = (ListPreference) getPreference(R.string.PrefEmailSecurityKey);

			if (!Utils.isEmpty(emailType))
			{
				String[] data = emailType.split(";");
				//there better be three...
				if (data.length >= 3)
				{
					emailServer.setText(data[0]);
					emailPort.setText(data[1]);
					emailSecurity.setValue(data[2]);
				}						
			}
		}
		else if (key.equals(getString(R.string.PrefEmailAddrKey)))
		{
			String address = sp.getString(getString(R.string.PrefEmailAddrKey), "");
			
			if (!Utils.isEmpty(address))
			{
				//iterate the matches to see which one is right
				final String[] emailTypeArrayValues = getResources().getStringArray(R.array.emailTypeArrayValues);
				final String[] emailTypeArray = getResources().getStringArray(R.array.emailTypeArray);									
				final String[] emailTypeMatches = getResources().getStringArray(R.array.emailTypeHostMatches);
				
				// Patterns are tried in array order against the whole address, because matches()
				// is used and not find(). The first hit wins, and its index picks the label and
				// value from the two other arrays, so all three arrays must stay the same length
				// and order. Each pattern needs a capture group 1 for the account.
				for (int i = 0; i < emailTypeMatches.length; i++)
				{
					Pattern pattern = Pattern.compile(emailTypeMatches[i]);
					Matcher matcher = pattern.matcher(address);
					if (matcher.matches())
					{
						EditTextPreference emailAccount = (EditTextPreference) getPreference(R.string.PrefEmailAcctKey);
						ListPreference emailType = (ListPreference) getPreference(R.string.PrefEmailTypeKey);
						
						//account is the first matching group
						String acct = matcher.group(1);
						emailAccount.setText(acct);
						emailType.setSummary(emailTypeArray[i]);
						// Setting the type value can lead back into the branch above, which then
						// fills server, port and security for the detected provider.
						emailType.setValue(emailTypeArrayValues[i]);
						break;
					}
				}
			}
		}		
				
		prefChangeLevel--;
		
		if (prefChangeLevel == 0)
		{
			//refresh the summaries
			setPreferencesSummary();
		}

		onContentChanged();
	}

	void setPreferencesSummary() {
				
		setValueSummary(R.string.PrefEmailAddrKey);
		setValueSummary(R.string.PrefEmailAcctKey);		
		setValueSummary(R.string.PrefEmailServerKey);		
		setValueSummary(R.string.PrefEmailPortKey);
		setIsSetSummary(R.string.PrefEmailPassKey);

		setEmailPreferencesSummary();
	}
	
	private void setEmailPreferencesSummary() {
		// Email Settings
		final String[] emailTypeArray = getResources().getStringArray(R.array.emailTypeArray);									
		int idx;
		
		ListPreference LP = (ListPreference) getPreference(R.string.PrefEmailTypeKey);
		// findIndexOfValue gives -1 when the stored value is not among the entry values, which
		// leaves an empty summary.
		idx = LP.findIndexOfValue(LP.getValue());
		LP.setSummary(idx >= 0 ? emailTypeArray[idx] : "");	//group name

		PreferenceScreen PS = (PreferenceScreen) getPreference(R.string.PrefCategoryEmailKey);
		// With the default checkbox ticked, the category shows the default text instead of the
		// address.
		if (((CheckBoxPreference) getPreference(R.string.PrefEmailDefaultKey)).isChecked()) {
			PS.setSummary(getString(R.string.PrefEmailDefaultSummary));
		} else {
			PS.setSummary(((EditTextPreference) getPreference(R.string.PrefEmailAddrKey)).getText());
		}

		EditTextPreference serverText = (EditTextPreference) getPreference(R.string.PrefEmailServerKey);
		EditTextPreference portText = (EditTextPreference) getPreference(R.string.PrefEmailPortKey);

		PreferenceScreen serverPS = (PreferenceScreen) getPreference(R.string.PrefEmailSMTPServerKey);

		final String[] emailSecurityArray = getResources().getStringArray(R.array.emailSecurityArray);
		ListPreference securityLP = (ListPreference) getPreference(R.string.PrefEmailSecurityKey);
		idx = securityLP.findIndexOfValue(securityLP.getValue());
		// An unknown security value falls back to the index parsed from the emailSecurityDefault
		// string, so that string must be a valid index into emailSecurityArray.
		String securityText = (idx >= 0) ? emailSecurityArray[idx] : emailSecurityArray[Integer.parseInt(getString(R.string.emailSecurityDefault))];
		securityLP.setSummary(securityText);

		// Gives a summary such as "host:587 label", where label is the security text chosen above.
		serverPS.setSummary(String.format("%s:%s %s", serverText.getText(), portText.getText(), securityText));
	}

}
