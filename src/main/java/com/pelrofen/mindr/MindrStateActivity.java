/*
 * Serves as the base for the app's state-bound screens: each subclass declares which MindrState
 * states it may be shown in, and on every resume checkState compares the stored state against that
 * list. On a mismatch it hands control to MindrState.changeState and finishes itself. It also
 * builds the shared options menu (settings, message-of-the-day, feedback, support) and sends
 * protected actions through showPasswordDialog. That method either runs the action at once,
 * launches the gesture screen and resumes in onActivityResult, or passes the work to Dialogs.
 * Subclasses must call the two-argument onCreate so pageName is set before logging and tracking
 * use it.
 */
package com.pelrofen.mindr;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.pelrofen.mindr.MindrState.State;
import com.pelrofen.mindr.actions.DoActions;
import com.pelrofen.mindr.appwidget.MindrAppWidgetProvider;
import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.MOTD;
import com.pelrofen.mindr.net.MOTDActivity;
import com.pelrofen.mindr.net.messages.status.Panic;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.GoogleAnalyticsSessionManager;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public abstract class MindrStateActivity extends FragmentActivity {

	/**
	 * Password dialog result
	 */
	protected static final int PASSWORD_GESTURE = RESULT_FIRST_USER+999;

	/*
	 * My Actions 
	 */
	protected final Activity This = this;


	/**
	 * The name use to report its page when tracking usage.
	 */
	private String pageName;

	/**
	 * Last Gesture methods..
	 */
	protected Runnable gestureSuccess;
	/**
	 * These three fields are set by showPasswordDialog just before it launches the gesture screen,
	 * because the result arrives later in onActivityResult; a second call before that result
	 * returns overwrites them.
	 */
	protected Runnable gestureAlt;
	protected boolean gestureSuccessAfterAlt;
	
	/**
	 * Re-read from the PrefDebugFeedbackKey preference on every onResume, and false when the
	 * preference is unset.
	 */
	protected boolean debugFeedback;
	/**
	 * Static, so the one Vibrator that vibrate fetches lazily is shared by every instance of every
	 * subclass.
	 */
	private static Vibrator vibrator;

	/**
	 * Password to use for panic
	 */
	protected Runnable duressAction = new Runnable() {
		@Override
		public void run() {
			trackEvent("Action","Duress",pageName,0);

			// Builds the contact list for the server and sends it in a Panic message, then
			// executes DoActions against this activity.
			final String contacts = Utils.getCurrentContactsForServer(This);
			AsyncWebService.sendMessage(This, new Panic(This, contacts));
			new DoActions(This).execute();
		}
	};

	/**
	 * States this page is valid for.
	 */
	private List<State> mStates = new ArrayList<State>(); 

	/**
	 * Action to use if password correct to open preferences activity.
	 */
	private Runnable preferencesAction = new Runnable() {
		@Override
		public void run() {
			// Passed to showPasswordDialog by the settings menu item, so the preferences screen
			// opens only after the password step succeeds or is skipped.
			final Intent intent = new Intent(This, PreferencesActivity.class);
			startActivity(intent);
		}
	};

	private MOTD motd;

	/**
	 * Called when the activity is first created.
	 */
	protected void onCreate(Bundle savedInstanceState, String pageName) {
		super.onCreate(savedInstanceState);

		// Stored first because onResume, onPause, the menu handlers and duressAction all report
		// this name.
		this.pageName = pageName;

		ErrorLog.debug(this,pageName,"onCreate");

		// Google Analytics
		GoogleAnalyticsSessionManager.getInstance(getApplication()).incrementActivityCount();

	}

	/**
	 * Track use of the menu button.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the hardware menu key is tracked; every key still goes to the superclass, so normal
		// key handling is unchanged.
		if(keyCode==KeyEvent.KEYCODE_MENU)
		{
			this.trackEvent("Action","Menu",pageName,2); 
		}
		return super.onKeyUp(keyCode, event);
	};

	/**
	 * Set what states this page is valid for.
	 * If not valid it gets forwarded to correct page.
	 * @param state
	 */
	public void setValidStates(State... state) {
		// Replaces the list rather than appending to it, so the last call wins; called with no
		// arguments it leaves the list empty, and checkState then redirects on every resume.
		mStates.clear();
		for(State s: state) {
			mStates.add(s);
		}		
	}

	/**
	 * Sets the state.
	 * @param state
	 */
	protected void setState(State state) {
		MindrState.setState(this, state);
	}

	/**
	 * Changes state.
	 */
	protected void changeState() {
		this.changeState(0);
	}

	/**
	 * Changes state.
	 */
	protected void changeState(int flags) {
		// After MindrState.changeState moves to the proper screen, widgets are refreshed to show
		// the new state and this activity finishes, so callers should not touch its UI afterwards.
		MindrState.changeState(this,flags);
		
		// Update Widgets
		MindrAppWidgetProvider.updateWidgets(this);
		
		finish();
	}
	

	/**
	 * Gets the current state of the app.
	 * @return
	 */
	protected State getState() {
		return MindrState.getState(this);
	}
	
	protected void stopWarningService() {
		stopService(ProtectrServiceA.getIntent(this));
	}

	/**
	 * Checks state, if not matching, sends to main activity. 
	 */
	protected boolean checkState() {
		final State state = getState();

		// Example: a subclass registered with setValidStates(MAIN) while the stored state is
		// anything else reaches the default branch, starts the location update task, is sent to
		// the matching screen and returns false.
		if(!mStates.contains(state)) {
			switch(state) {
			case MAIN:
				// Do nothing
				break;
			default:
				LocationInfo.startUpdateTask(this);
				break;
			}

			// NO_ANIMATION hides the hop away from a screen that should not be showing;
			// changeState also finishes this activity, so a false return tells the caller to stop
			// its own setup.
			this.changeState(Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_NEW_TASK);
			return(false);			
		} else {
			return(true);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onResume() {
		// State is checked before the preference read and super.onResume; on a failed check the
		// activity is already finishing, but the rest of onResume still runs.
		checkState();
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		debugFeedback = prefs.getBoolean(getString(R.string.PrefDebugFeedbackKey),false);
		
		ErrorLog.debug(this,pageName,"onResume");
		
		super.onResume();
	}

	@Override
	protected void onPause() {
		ErrorLog.debug(this,pageName,"onPause");
		
		super.onPause();
	}


	/**
	 * Called when an activity is called when menu button is pressed
	 */
	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		// Both menu resources inflate into one Menu, so their item ids must stay distinct for the
		// switch in onOptionsItemSelected.
		getMenuInflater().inflate(R.menu.settings, menu); 
		getMenuInflater().inflate(R.menu.feedback, menu); 


		// Fix the screen size
		ScreenSizeHack.set(getApplicationContext());

		// return true so the menu gets displayed
		return true;
	}

	/**
	 * Created on the first call and then reused for the life of this activity.
	 */
	protected MOTD getMOTD() {
		if(motd==null) {
			motd = new MOTD(this);
		}
		return(motd);
	}
	
	
	/**
	 * Called when an item is selected from options menu.
	 */
	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {

		switch (item.getItemId()) {

		case R.id.motdNewMenu:
		{
			trackEvent("Action","MOTDNew",pageName,0);

			final Intent intent = new Intent(this, MOTDActivity.class);
			startActivity(intent);

			return true;
		}
		
		case R.id.motdMenu:
		{
			trackEvent("Action","MOTD",pageName,0);

			// Opens the same screen as motdNewMenu but sets the ALL extra to true; the
			// new-messages item sends no extra.
			final Intent intent = new Intent(this, MOTDActivity.class);
			intent.putExtra("com.pelrofen.mindr.net.MOTD.ALL", true);
			startActivity(intent);

			return true;
		}

		case R.id.settings: {
			trackEvent("Action","Settings",pageName,0);

			// allowEscapeKey is true here, so the first no-password shortcut in showPasswordDialog
			// never applies; altKey 0 means the gesture path adds no alternative key.
			showPasswordDialog(
					R.string.adminPasswordTitle,
					R.string.PrefAdminPasswordKey,
					preferencesAction, 0, null, false, true, null);
		}
		return true;

		case R.id.feedbackMenu: 
		{
			trackEvent("Action","Feedback",pageName,0);
			// Feedback and support both build an ACTION_SEND addressed to the group email, with
			// device id and version name in the body; only feedback sets a subject.
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Utils.getGroupEmail(this) });
			intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Mindr Android Feedback");
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.supportBody, Utils.getDeviceOrIMEI(this), Utils.getVersionName(this)));
			try {
				// A chooser lets the user pick any installed app that accepts the send.
				startActivity(Intent.createChooser(intent, null));
			}
			catch (final ActivityNotFoundException e) {
				// ActivityNotFoundException means nothing can handle the send; any other exception
				// gets a generic toast, so no exception leaves the handler.
				Toast.makeText(getApplicationContext(), "No email application found or setup.", Toast.LENGTH_LONG).show();
			} catch(final Exception e) {
				Toast.makeText(getApplicationContext(), "Non-activity error", Toast.LENGTH_LONG).show();
			}
			return true;
		}
		case R.id.supportMenu: 
		{
			trackEvent("Action","Support",pageName,0);
			final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
			intent.setType("plain/text");
			intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { Utils.getGroupEmail(this) });
			intent.putExtra(android.content.Intent.EXTRA_TEXT, getString(R.string.supportBody, Utils.getDeviceOrIMEI(this), Utils.getVersionName(this)));
			try {
				startActivity(Intent.createChooser(intent, null));
			}
			catch (final ActivityNotFoundException e) {
				Toast.makeText(getApplicationContext(), "No email application found or setup.", Toast.LENGTH_LONG).show();
			} catch(final Exception e) {
				Toast.makeText(getApplicationContext(), "Non-activity error.", Toast.LENGTH_LONG).show();
			}
			return true;

		}

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Sets the alarm for the given state.
	 * @param state
	 * @return
	 */
	protected long setAlarm(State state) {
		return MindrState.setAlarm(this, state);
	}
	
	protected void ToastMe(CharSequence text) {
		Toast.makeText(getApplicationContext(), text, Toast.LENGTH_SHORT).show();
	}

	protected void showPasswordDialog(int title, int passwordKey,
			Runnable gestureSuccess, int altKey,
			Runnable gestureAlt, boolean allowEscapeKey) {
		showPasswordDialog(title, passwordKey,
				gestureSuccess, altKey,
				gestureAlt, allowEscapeKey, false, null);
	}

	/**
	 * Ends in one of three ways: gestureSuccess runs at once, GesturePasswordActivity opens and
	 * the result is handled in onActivityResult, or Dialogs takes over with the same runnables.
	 */
	protected void showPasswordDialog(int title, int passwordKey,
			Runnable gestureSuccess, int altKey,
			Runnable gestureAlt, boolean gestureSuccessAfterAlt,
			boolean allowEscapeKey, String profileId) {
		
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		
		// The shortcut applies only when allowEscapeKey is false, the current profile uses no
		// passwords, and either no profileId is given or that profile also uses none. Example:
		// profileId is empty and the current profile has passwords off, so gestureSuccess runs
		// with no prompt.
		if (!allowEscapeKey
				&& (!Passwords.usePasswords(SharedPrefs.getCurrentProfile(this))
						&& (Utils.isEmpty(profileId) ||  
								!Passwords.usePasswords(SharedPrefs.getProfile(this,profileId)) ))) {
			gestureSuccess.run();
		} else if ((prefs.getBoolean(getString(R.string.PrefPasswordsUseGesturesKey), false))) {
			// Check if we have a gesture set?
			// XXX TODO: check we decide we need another way to tell if use gestures.
			String gestureKey = getString(passwordKey)+"Gesture";
			// Gestures are enabled per password, under that password key's string plus "Gesture";
			// when this flag is false or absent, the action runs without any prompt.
			if(prefs.getBoolean(gestureKey, false)) {
				final Intent intent = new Intent(this, GesturePasswordActivity.class);
	
				intent.putExtra("com.pelrofen.mindr.TITLE", title);
				
				intent.putExtra("com.pelrofen.mindr.PASSWORD", gestureKey);
	
				if (altKey > 0)
					intent.putExtra("com.pelrofen.mindr.ALTPASSWORD", getString(altKey)+"Gesture");
	
				// Stored only on this path, because only here does the outcome come back later
				// through onActivityResult.
				this.gestureSuccess = gestureSuccess;
				this.gestureAlt = gestureAlt;
				this.gestureSuccessAfterAlt = gestureSuccessAfterAlt;
	
				startActivityForResult(intent, PASSWORD_GESTURE);
			} else {
				gestureSuccess.run();
			}
		} else {
			Dialogs.showPasswordDialog(this, title, passwordKey, gestureSuccess,
					altKey, gestureAlt, gestureSuccessAfterAlt);
		}
	}

	/**
	 * If returning from the gesture dialog.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK and RESULT_FIRST_USER act; any other result, such as a cancel, runs
		// nothing and leaves the stored runnables in place.
		switch (requestCode) {
		case PASSWORD_GESTURE:
			switch(resultCode) {
			case RESULT_OK:
				if (gestureSuccess != null) {
					gestureSuccess.run();
				}
				break;
			case GesturePasswordActivity.RESULT_ALTERNATE:
				// Switch to the alternative password
				if (gestureAlt != null) {
					// The alternative password's action runs first, then gestureSuccess too when
					// gestureSuccessAfterAlt was set; with no gestureAlt, neither runs.
					gestureAlt.run();
					if (gestureSuccessAfterAlt && gestureSuccess != null)
						gestureSuccess.run();
				}
				break;
			}
		}
		// Still calls super so FragmentActivity can pass results on to its fragments.
		super.onActivityResult(requestCode, resultCode, data);
	}

	protected void trackEvent(String category, String action, String label, int value)
	{
	  // Event tracking is disabled.
	}
	
	/**
	 * A null pattern cancels any running vibration; otherwise pattern and repeat go to
	 * Vibrator.vibrate, where repeat -1 plays once and an index repeats from that position. If no
	 * vibrator service is returned, the call does nothing.
	 */
	protected void vibrate(long[] pattern, int repeat) {
		if(vibrator==null) {
			vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		}
		if(vibrator!=null) {
			if(pattern==null) {
				vibrator.cancel();
			} else {
				vibrator.vibrate(pattern, repeat);
			}
		}
	}

	protected void offerReward(String action) {
	}

	
	/** Misc events **/

	@Override
	protected void onDestroy() {
		GoogleAnalyticsSessionManager.getInstance(getApplication()).decrementActivityCount();
		super.onDestroy();
	}
}
