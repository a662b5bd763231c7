/*
 * Supplies click handlers for entries on a settings screen. Each nested subclass is registered as
 * a Preference click listener and, on click, opens a screen, service, picker or dialog through the
 * PreferenceActivity held by the base class. Several handlers start activities for result with a
 * request code chosen by the caller, so the hosting activity's result handling receives and stores
 * what comes back. The error log handler reads the log on a background task, reports progress to a
 * horizontal progress dialog, then shows the text in an alert dialog whose buttons clear or send
 * the log. The two contact handlers open their screens only when the permission helper returns
 * true for reading contacts.
 */
package com.pelrofen.mindr.preference;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.actions.EmailService;
import com.pelrofen.mindr.utils.Action;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.wizard.Wizards;

import java.text.DateFormat;
import java.util.Date;

/**
 * Create functional preferences for custom hookups. 
 */
public abstract class CustomPrefs implements Preference.OnPreferenceClickListener {

	/**
	 * Every handler starts its intents from, reads preferences through and shows dialogs and
	 * toasts on this activity.
	 */
	protected PreferenceActivity mActivity;
	
	protected CustomPrefs(PreferenceActivity activity) {
		mActivity = activity;
	}
	
	/**
	 * Resolves string resources through the held activity, so nested handlers can call getString
	 * without a Context of their own.
	 */
	protected String getString(int textId) {
		return mActivity.getString(textId);
	}
	
	public static class DevPreference extends CustomPrefs {

		public DevPreference(PreferenceActivity activity) {
			super(activity);
		}
		
		/**
		 * Returns true at once, although the prompt's answer only arrives later through the Action
		 * callback.
		 */
		public boolean onPreferenceClick(Preference preference) {
			//put a password in.
			Dialogs.getPasswordPrompt(mActivity, R.string.PrefCategoryDevelopment, R.string.PrefCategoryDevelopmentPrompt,
					new Action<String>() {
						@Override
						public void onAction(String text) {
							// Only an exact match opens the developer screen with the edit flag
							// set; any other text, null included, shows a toast and nothing opens.
							if ("mindrdev3".equals(text)) {
								Intent myIntent = new Intent(mActivity, DevPreferenceActivity.class);
								myIntent.putExtra("com.pelrofen.mindr.EDIT", true);
								mActivity.startActivity(myIntent);								
							} else {
								Toast.makeText(mActivity, R.string.messageInvalidPassword, Toast.LENGTH_LONG).show();
							}
						}
					}).show();
			return true;
		}
		
	}
	
	public static class WizardPreference extends CustomPrefs {

		private int wizID;
		
		/**
		 * The id is passed unchanged to Wizards.getWizardIntent on every click.
		 */
		public WizardPreference(PreferenceActivity activity, int id) {
			super(activity);
			wizID = id;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			Intent myIntent = Wizards.getWizardIntent(mActivity, wizID, R.string.wizardPromptCloseShort);
			mActivity.startActivity(myIntent);
			return true;
		}
	}
	
	public static class ErrorLogPreference extends CustomPrefs {

		/**
		 * Managed dialog id that the log dialog's Clear button passes to showDialog on the
		 * activity.
		 */
		private int dialogID;
		
		public ErrorLogPreference(PreferenceActivity activity, int id) {
			super(activity);
			dialogID = id;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			// The progress dialog is built here on the UI thread and handed to the task as its
			// only parameter; since it can't be cancelled, it stays up until onPostExecute
			// dismisses it.
			final ProgressDialog dialog = new ProgressDialog(mActivity);
			dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			dialog.setMessage("Loading...");
			dialog.setCancelable(false);
			
			final AsyncTask<ProgressDialog, Integer, String> task = new AsyncTask<ProgressDialog, Integer, String>() {
				
				// Set first in doInBackground, then read by onProgressUpdate and onPostExecute,
				// which run on the UI thread after that.
				ProgressDialog progress;
				
				@Override
				protected String doInBackground(ProgressDialog... params) {
					progress = params[0];
			    	final ErrorLog log = new ErrorLog(mActivity);
			    	log.open();
			    	Cursor logs = log.fullLog();
			    	// The bar's maximum is the row count, so progress counts rows read: with 40
			    	// rows it climbs from 1 to 40.
			    	progress.setMax(logs.getCount());
			    	String imei = Utils.getDeviceOrIMEI(mActivity);
			    	final StringBuilder builder = new StringBuilder();
			    	builder.append("ID: ");
			    	builder.append(imei.toUpperCase());
			    	builder.append("\n");
			    	final DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(mActivity);
			    	final DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(mActivity);
			    	// moveToFirst returns false on an empty cursor, so an empty log produces only
			    	// the ID line.
			    	if (logs.moveToFirst()) {
			    		int count = 0;
			    		while (!logs.isAfterLast()) {
			    			// The counter is raised before publishing, so the first row reports 1
			    			// and the last reports the row count, filling the bar.
			    			publishProgress(++count);
			    			// Column 0 is read as epoch milliseconds; each row becomes "date time
			    			// - col1 col2 - col3" on its own line.
			    			final Date date = new Date(logs.getLong(0));
				    		builder.append(dateFormat.format(date));
				    		builder.append(" ");
				    		builder.append(timeFormat.format(date));
				    		builder.append(" - ");
				    		builder.append(logs.getString(1));
				    		builder.append(" ");
				    		builder.append(logs.getString(2));
				    		builder.append(" - ");
				    		builder.append(logs.getString(3));
				    		builder.append("\n");
				    		logs.moveToNext();
			    		}
			    	}
			    	// The cursor and the log are closed before returning, whether or not any rows
			    	// were read.
			    	logs.close();
			    	log.close();

			    	return builder.toString();
				}
				
				@Override
				protected void onProgressUpdate(Integer... values) {
					//Update Progress
					progress.setProgress(values[0]);
				}
				
				@Override
				protected void onPostExecute(String output) {
					//Log is ready.
					final AlertDialog.Builder showLogs = new AlertDialog.Builder(mActivity);
	            	showLogs.setTitle(getString(R.string.PrefUsageLogTitle));
	                View scrollView = LayoutInflater.from(mActivity).inflate(R.layout.dark_theme_text, null);
	                final TextView logText = (TextView)scrollView.findViewById(R.id.eulaText);
	            	logText.setText(output);
	            	showLogs.setView(scrollView);
	            	showLogs.setPositiveButton(getString(R.string.cancel), null);
	            	showLogs.setNeutralButton(R.string.clear, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface diag, int which) {
	            			mActivity.showDialog(dialogID);
	            		}
	            	});
	            	showLogs.setNegativeButton(R.string.sendLog, new DialogInterface.OnClickListener() {
	            		public void onClick(DialogInterface diag, int which) {
	            			ErrorLog.sendLog(mActivity);
	            		}
	            	});
	            	// The progress dialog goes away just before the result dialog opens, so the
	            	// two never stack.
	            	progress.dismiss();
	    			showLogs.create().show();
				}
			};
			
			dialog.show();
			task.execute(dialog);
			// Unlike most handlers here, the click is reported to the framework as not handled.
			return false;
		}
	}
	
	public static class GestureTestPreference extends CustomPrefs {

		public GestureTestPreference(PreferenceActivity activity) {
			super(activity);
		}
		
		public boolean onPreferenceClick(Preference preference) {
			Intent myIntent = new Intent(mActivity, GestureTestActivity.class);
    		mActivity.startActivity(myIntent);
			return true;
		}
	}
	
	public static class GesturePasswordPreference extends CustomPrefs {

		private int title;
		private int request;
		
		/**
		 * The title resource id goes to the gesture screen as an extra; the result comes back to
		 * the activity under the request code.
		 */
		public GesturePasswordPreference(PreferenceActivity activity, int title, int request) {
			super(activity);
			this.title = title;
			this.request = request;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			final Intent myIntent = new Intent(mActivity, CreateGestureActivity.class);
			myIntent.putExtra("com.pelrofen.mindr.TITLE", title);
			mActivity.startActivityForResult(myIntent, request);
			return true;
		}
	}
	
	public static class ContactListPreference extends CustomPrefs {

		private int dataType;
		private int request;
		
		public ContactListPreference(PreferenceActivity activity, int dataType, int request) {
			super(activity);
			this.dataType = dataType;
			this.request = request;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// If the helper returns false, nothing is launched; in either case the method returns
			// false.
			if (Utils.hasOrRequestAllPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS})) {
				SharedPreferences prefs = mActivity.getPreferenceScreen().getSharedPreferences();
				final Intent myIntent = new Intent(mActivity, ContactListActivity.class);
				//Pull prefered contacts for the appropriate database type.
				myIntent.putExtra("com.pelrofen.mindr.VALUES", prefs.getString(preference.getKey(), null));
				myIntent.putExtra("ContactDataActivity.Type", dataType);
				mActivity.startActivityForResult(myIntent, request);
			}
			return false;
		}
		
	}
	
	public static class PhoneContactPreference extends CustomPrefs {

		private int request;
		/**
		 * The two-argument constructor leaves this true; it is sent as the ShowButton extra.
		 */
		private boolean showNone = true;
		public PhoneContactPreference(PreferenceActivity activity, int request) {
			super(activity);
			this.request = request;
		}
		
		public PhoneContactPreference(PreferenceActivity activity, int request, boolean showNone) {
			this(activity, request);
			this.showNone = showNone;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			if (Utils.hasOrRequestAllPermissions(mActivity, new String[]{Manifest.permission.READ_CONTACTS})) {
				final Intent myIntent = new Intent(mActivity, ContactDataActivity.class);
				myIntent.putExtra("ContactDataActivity.ShowButton", showNone);
				mActivity.startActivityForResult(myIntent, request);
			}
			return true;
		}
		
	}
	
	public static class TestEmailPreference extends CustomPrefs {

		public TestEmailPreference(PreferenceActivity activity) {
			super(activity);
		}
		
		public boolean onPreferenceClick(Preference preference) {
			final Intent myIntent = new Intent(mActivity, EmailService.class);
			// The recipient is read from the email address preference on the same screen, cast to
			// EditTextPreference, so that key must resolve to one there.
			final EditTextPreference recipientPref = (EditTextPreference)mActivity.findPreference(getString(R.string.PrefEmailAddrKey)); 
			myIntent.putExtra("com.pelrofen.mindr.Recipient", recipientPref.getText());
			myIntent.putExtra("com.pelrofen.mindr.actions.EmailService.TEST", true);
			mActivity.startService(myIntent);
			// The toast shows as soon as the service is started, not when the test mail is sent.
			Toast.makeText(mActivity, getString(R.string.testEmailStart), Toast.LENGTH_SHORT).show();
			return true;
		}
	}
	
	public static class RingtonePreference extends CustomPrefs {

		private int request;
	
		public RingtonePreference(PreferenceActivity activity, int requestID) {
			super(activity);
			request = requestID;
		}
		
		public boolean onPreferenceClick(Preference preference) {
			// The preselected tone comes from the warning ringtone key, whatever key the clicked
			// preference has.
			SharedPreferences prefs = mActivity.getPreferenceScreen().getSharedPreferences();
			final Intent myIntent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            String uri = prefs.getString(getString(R.string.PrefWarningRingtoneKey), null);
            // A missing or empty stored URI falls back to the system default ringtone, so the
            // picker always has a selection.
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, 
                    (Utils.isEmpty(uri) ? Settings.System.DEFAULT_RINGTONE_URI : Uri.parse(uri)));
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, true);
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_DEFAULT_URI, 
                    (Settings.System.DEFAULT_RINGTONE_URI));
            // The picker lists the default entry but no silent entry, so the result is never a
            // silent choice.
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false);
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
            myIntent.putExtra(RingtoneManager.EXTRA_RINGTONE_TITLE, preference.getTitle());
            // The chosen URI comes back through the activity's result handling under this request
            // code; nothing is saved here.
            mActivity.startActivityForResult(myIntent, request);
			return true;
		}
	}
	
	public static class EditListPreference extends CustomPrefs {

		private Class<?> mIntentClass;
		
		/**
		 * Any activity class can be given; it is opened with the edit flag set.
		 */
		public EditListPreference(PreferenceActivity activity, Class<?> intentClass) {
			super(activity);
			mIntentClass = intentClass;
		}
		
		@Override
		public boolean onPreferenceClick(Preference preference) {
			final Intent myIntent = new Intent(mActivity, mIntentClass);
			myIntent.putExtra("com.pelrofen.mindr.EDIT", true);
			mActivity.startActivity(myIntent);
			return true;
		}
		
	}
}
