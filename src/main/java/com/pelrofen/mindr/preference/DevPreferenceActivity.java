/*
 * Developer settings screen: click handlers start and stop the system log file service, email the
 * current and rotated log files, send a device registration message, and switch the web service
 * URL between its default and a custom one while clearing stored login and registration values.
 * While resumed, the screen stays bound to the log service. Once connected, the binder tells
 * whether logging runs, and checkSystemLogPrefs enables only the start entry or only the stop
 * entry to match; with no binder both are enabled. Every shared preference change reruns that
 * check and refreshes the server summary.
 */
package com.pelrofen.mindr.preference;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.preference.Preference;
import android.util.Log;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.NetworkConnection;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.utils.Action;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.SMTPSender;
import com.pelrofen.mindr.utils.SystemLogFileService;
import com.pelrofen.mindr.utils.Utils;

import java.io.File;

public class DevPreferenceActivity extends BasePreferenceActivity {

	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // An exception during setup is shown in an exception dialog instead of ending the screen;
        // handlers registered before the failure stay in place.
        try {
            addPreferencesFromResource(R.xml.preferences_dev);

            getPreference(R.string.PrefSystemLogKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					//Start Service
					startService(SystemLogFileService.getIntent(getBaseContext()));
					// Starting the log also lowers the debug log level to DEBUG; the stop handler
					// restores it through resetLogLevel.
					DebugLog.setLogLevel(Log.DEBUG);
					return true;
				}
			});
			
            getPreference(R.string.PrefSystemLogClearKey).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				public boolean onPreferenceClick(Preference preference) {
					//Stop Service
					stopService(SystemLogFileService.getIntent(getBaseContext()));
					// The binder is null until the service connects; then only stopService and the
					// level reset run.
					if (systemLogBinder != null) {systemLogBinder.stopLog();}
					DebugLog.resetLogLevel(DevPreferenceActivity.this);
					return true;
				}
			});

            final Preference emailSyslogPref = findPreference(getString(R.string.PrefSystemLogSendKey));
            emailSyslogPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                	// Only the main log's existence is checked, so if it is absent nothing is
                	// sent, even when rotated files exist.
                	final File syslog = Media.getOutputFile(DevPreferenceActivity.this, "System", Media.FILE_TYPE_LOG);
                    if (syslog.exists()) {
                    	try {
		                    Utils.sendToast(getBaseContext(), "Sending.  Be patient.", Toast.LENGTH_LONG);

		                    final SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(DevPreferenceActivity.this);
		                    // Each SMTP setting comes from stored preferences, with a string
		                    // resource as the fallback default.
		                    final String server = prefs.getString(R.string.emailServerDefaultKey, R.string.emailServerDefault); 
		                    final String smtpUser = prefs.getString(R.string.emailUserDefaultKey, R.string.emailUserDefault);
		                    final String port = prefs.getString(R.string.emailPortDefaultKey, R.string.emailPortDefault);
		                    final String smtpPass = prefs.getString(R.string.emailPassDefaultKey, R.string.emailPassDefault);
		                    final String sslType = prefs.getString(R.string.emailSecurityDefaultKey, R.string.emailSecurityDefault);
		                    final String senderName = prefs.getString(R.string.PreferenceUserNameKey, R.string.emailNameDefault);
		                    
		                    SMTPSender sender = new SMTPSender(DevPreferenceActivity.this);
		                    sender.setMailHost(server).setCredentials(smtpUser, smtpPass)
		                            .setPort(port).setSSL(sslType);
                    	
		                    sender.addAttachment(syslog.getPath(), syslog.getName());

		                    // rotated log files
		                    for (int i = 1; i <= SystemLogFileService.LogCount; i++) {
		                        // Rotated files are the main path with ".1" up to ".LogCount"
		                        // appended; any missing number is skipped, and each one found goes
		                        // into the same message.
		                        File log = new File(syslog.getPath() + "." + i);
		                        if (log.exists()) {
		                            sender.addAttachment(log.getPath(), log.getName());
		                        }
		                    }
		                    
		                    // If the sender name preference is empty, the resource default name is
		                    // used; any exception while building or sending is caught below, shown
		                    // as a toast and written to the error log.
		                    sender.sendMail("System Log", "Device ID: " + Utils.getDeviceOrIMEI(getBaseContext()),
		                            smtpUser, (Utils.isEmpty(senderName) ? getString(R.string.emailNameDefault) : senderName),
		                            null, "usagelog@company.example");

		                    Utils.sendToast(getBaseContext(), "Log Sent.", Toast.LENGTH_LONG);
                    	} catch (Exception e) {
                    		//Alert user.
				            Utils.sendToast(getBaseContext(), "Error sending system log.", Toast.LENGTH_LONG);
				            ErrorLog.logError(getBaseContext(), "System Log", "Error Sending System Log", e);
                    	}
                    } else {
                        Utils.sendToast(getBaseContext(), "No log files to send.", Toast.LENGTH_LONG);
                    } 
					return true;
                }
            });

            findPreference(getString(R.string.PrefSendRegisterKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    AsyncWebService.sendMessage(getBaseContext(), new RegisterDevice(getBaseContext(), true));
                    Toast.makeText(getBaseContext(), "Sent", Toast.LENGTH_SHORT).show();
                    return true;
                }
            });

            findPreference(getString(R.string.PrefDebugServerKey)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                public boolean onPreferenceClick(Preference preference) {
                    // Toggle: when no custom URL is stored one is written, otherwise the stored
                    // one is removed so the default applies.
                    final String url = SharedPrefs.getDefaultSharedPreferences(getBaseContext()).getString("sysWSURL", null);
                    final SharedPrefs.Editor edit = SharedPrefs.getDefaultSharedPreferences(getBaseContext()).edit();
                    if (url == null) {
                    	//Set custom url.
                    	edit.putString("sysWSURL", "http://staging2.example");
                    } else {
                    	edit.remove("sysWSURL");
                    }
                    // clear authentication
	                edit.remove("LoginToken");
	                edit.remove("csrf");
	                edit.remove("LoginSession");
	                edit.remove("LoginDomain");
	                edit.remove("LoginTime");
	                edit.remove("Rands");// do not translate
	                // clear device registration
	                edit.remove("SCode");// do not translate
	                edit.remove("SName");// do not translate
	                edit.remove("SExpiry");// do not translate
                    edit.commit();
                    return true;
                }
            });
            
            // The summary shows the base URL NetworkConnection reports when the screen is created.
            findPreference(getString(R.string.PrefDebugServerKey)).setSummary(NetworkConnection.getInstance(getBaseContext()).getBaseUrl());

            // hide the weird scrollbar fade
            disableScrollbarFading();
        } catch (Exception e) {
            Dialogs.showException(this, "DevPreferences.onCreate", e);
        }
    }
	
    /**
     * Non-null only between onServiceConnected and the release that onPause or
     * onServiceDisconnected performs.
     */
    private SystemLogFileService.SystemLogBinder systemLogBinder;
    
    @Override
    protected void onResume() {
    	// Binding here and unbinding in onPause pair each bind with one unbind; BIND_AUTO_CREATE
    	// creates the service for the binding if it isn't running.
    	super.onResume();
    	//Bind Service
    	bindService(SystemLogFileService.getIntent(getBaseContext()), systemLogConnection, BIND_AUTO_CREATE);
    }
    
    @Override
    protected void onPause() {
    	//Unbind Service; no disconnect callback follows, so the binder is released here.
    	unbindService(systemLogConnection);
    	// The disconnect handler dereferences the binder, so it is called only while one is held.
    	if (systemLogBinder != null) systemLogConnection.onServiceDisconnected(null);
    	super.onPause();
    }
    
    private ServiceConnection systemLogConnection = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			//Release resources
			systemLogBinder.setUpdateAction(null);
			systemLogBinder = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder is stored, given the update action so later state changes refresh the
			// entries, and the entries are refreshed now.
			systemLogBinder = (SystemLogFileService.SystemLogBinder)service;
			systemLogBinder.setUpdateAction(syslogUpdateAction);
			checkSystemLogPrefs();
		}
	};
	
	/**
	 * The binder runs this whenever it fires its update action; it only rechecks which log entries
	 * are enabled.
	 */
	private Action<Void> syslogUpdateAction = new Action<Void>() {
		public void onAction(Void nothing) {
			checkSystemLogPrefs();
		}
	};
	
	@Override
	public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
	    super.onSharedPreferenceChanged(prefs, key);
	    // Failures here are written to the error log and not shown to the user.
	    try {
	        checkSystemLogPrefs();
	        findPreference(getString(R.string.PrefDebugServerKey)).setSummary(NetworkConnection.getInstance(getBaseContext()).getBaseUrl());
	    } catch (Exception e) {
	        ErrorLog.logError(this, "DevPreferences.onSharedPreferenceChanged", "Unexpected error", e);
	    }
	}

	private void checkSystemLogPrefs() {
	    if (systemLogBinder == null) {
            getPreference(R.string.PrefSystemLogKey).setEnabled(true);
            getPreference(R.string.PrefSystemLogClearKey).setEnabled(true);
	    } else {
    	    final boolean hasLog = systemLogBinder.isRunning();
            getPreference(R.string.PrefSystemLogKey).setEnabled(!hasLog);
            getPreference(R.string.PrefSystemLogClearKey).setEnabled(hasLog);
	    }
	}
}
