/*
 * Runs the screen shown while monitoring is active or snoozed. It shows a countdown to the end
 * time stored in the current-state preferences. The user can check in by tapping or by drawing a
 * gesture, raise a panic alarm with a long press, or snooze, change profile or stop. Check-in,
 * snooze, profile change and stop all go through showPasswordDialog, with duressAction as the
 * alternative outcome. While the activity is resumed, a Handler re-reads MonitorEndTime and
 * redraws the countdown every second. When the end time passes in the RUNNING state, the screen
 * switches to WARNING. In gesture-password mode, a gesture overlay takes the place of the
 * clickable views.
 */
package com.pelrofen.mindr;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.graphics.Color;
import android.graphics.LightingColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.LoginActivity;
import com.pelrofen.mindr.net.messages.status.ChangeProfile;
import com.pelrofen.mindr.net.messages.status.Checkin;
import com.pelrofen.mindr.net.messages.status.StopMonitoring;
import com.pelrofen.mindr.net.messages.status.Warning;
import com.pelrofen.mindr.preference.ProfileListActivity;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.preference.SnoozePreferenceActivity;
import com.pelrofen.mindr.utils.Action;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.utils.VersionManager;

import java.util.ArrayList;

public class RunningActivity extends MindrStateActivity implements Action<Integer>, GestureOverlayView.OnGestureListener {
	/**
	 * The explicit argument indices 2$ and 3$ let the hours-free format take the same (hours,
	 * minutes, seconds) argument list as the hours format and skip the first argument. For
	 * example, (0, 5, 7) gives "05:07", while (1, 5, 7) with the hours format gives "1:05:07".
	 */
	private static final String BUTTON_FORMAT = "%2$02d:%3$02d";
	private static final String BUTTON_FORMAT_HOURS = "%d:%02d:%02d";
	/**
	 * Captured from the layout's default profile text colour so checkinAction can restore it after
	 * snoozeAction has turned the text white.
	 */
	private int TEXT_MONITOR;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Android requires window features to be requested before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// The valid states are set before super.onCreate so they are in place when the base
		// class's onCreate runs.
		setValidStates(MindrState.State.RUNNING, MindrState.State.SNOOZE);
		super.onCreate(savedInstanceState, "Monitor");
		setContentView(R.layout.run);

		// This must be loaded before loadEndTime, which reads MonitorEndTime from it.
		currentState = SharedPrefs.getCurrentState(this);

		buttonBackground = findViewById(R.id.buttonBackground);
		imageBackground = (ImageView) findViewById(R.id.imageBackground);
		clockBackground = findViewById(R.id.clockBackground);
		buttonBar = findViewById(R.id.buttonBar);
		profileText = (TextView) findViewById(R.id.activityText);
		TEXT_MONITOR = profileText.getTextColors().getDefaultColor();
		okButton = findViewById(R.id.ImOKButton);
		countdownText = (TextView) findViewById(R.id.countdown);
		okText = (TextView) findViewById(R.id.okText);
		panicText = findViewById(R.id.panicText);
		overlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		overlay.setGestureVisible(false);

		adminGestureKey = getString(R.string.PrefAdminPasswordKeyGesture);
		monitorGestureKey = getString(R.string.PrefMonitorPasswordKeyGesture);
		duressGestureKey = getString(R.string.PrefDuressPasswordKeyGesture);

		// If no end time is stored, the fallback is one hour from now.
		loadEndTime();

		View menuButton = findViewById(R.id.menuButton);
		menuButton.getBackground().setColorFilter(C.MenuButtonColorFilter);
		menuButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The xlarge screen layout is rewritten as large just before the options menu is
				// opened.
				ScreenSizeHack.set(getApplicationContext());
				openOptionsMenu();
			}
		});

		View stopButton = findViewById(R.id.stopButton);
		// Multiplying by white keeps the button's own colour, and adding 0xff0000 pushes the red
		// channel to full.
		stopButton.getBackground().setColorFilter(new LightingColorFilter(Color.WHITE, 0xff0000));
		stopButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				stopMonitoring();
			}
		});

		// Multiplying by green with nothing added keeps only the green channel of the background.
		okButton.getBackground().setColorFilter(new LightingColorFilter(Color.GREEN, 0));

		// Fills the countdown once so the screen is not blank before the first tick in onResume.
		refreshCountDown();
		// The OK button, the image background and the clock background share the same handlers: a
		// tap checks in and a long press raises panic.
		okButton.setOnClickListener(checkinClick);
		okButton.setOnLongClickListener(panicClick);
		imageBackground.setOnClickListener(checkinClick);
		imageBackground.setOnLongClickListener(panicClick);
		clockBackground.setOnClickListener(checkinClick);
		clockBackground.setOnLongClickListener(panicClick);

		MindrState.State s = getState();
		/*
		 * If the monitor end time has already passed (or a warning was saved), go straight to the warning state.
		 * Otherwise handle start/stop requests passed in the intent.
		 */

		if (savedInstanceState != null && savedInstanceState.getBoolean("WARNING")
				|| endTime > 0 && endTime <= System.currentTimeMillis() && s == MindrState.State.RUNNING) {
			// The return skips the Start/Stop intent handling and the contact and email checks
			// entirely.
			gotoWarning();
			return;
		}

		Intent i = getIntent();
		if (i != null) {
			// Start opens the password dialog, where the monitor password checks in and the duress
			// password runs duressAction. Stop is only looked at when Start is absent, so Start
			// wins if both are set.
			boolean requested = i.getBooleanExtra("com.pelrofen.mindr.MainActivity.Start", false);
			if (requested) {
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, checkinAction, R.string.PrefDuressPasswordKey, duressAction, true);
			} else {
				requested = i.getBooleanExtra("com.pelrofen.mindr.MainActivity.Stop", false);
				if (requested) {
					showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, stopAction, R.string.PrefDuressPasswordKey, duressAction, true);
				}
			}
			// Prompt to enable GPS if requested
			requested = i.getBooleanExtra("com.pelrofen.mindr.GPS", false);
			if (requested) {
				// The extra is removed from the activity's intent so later reads of getIntent no
				// longer see it.
				i.removeExtra("com.pelrofen.mindr.GPS");
				LocationInfo.promptGPS(this);
			}
		}

		// Check to see if user has emergency contacts
		if (!SharedPrefs.getDefaultSharedPreferences(this).getBoolean("GDisableContacts", false) && !Utils.hasEmergencyContacts(this)) {
			// The email reply check runs only when the contacts check passes, so at most one of
			// these two dialogs is shown.
			Dialogs.getSimpleMessageDialog(this, R.string.monitorNoContactsTitle, R.string.monitorNoContactsMessage).show();
		} else if (!Utils.isReplyEmailSetup(this)) { // Verify we are good for emails
			Dialogs.getSimpleMessageDialog(this, R.string.emailNoReplySetTitle, R.string.emailNoReplySetMessage).show();
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Three menu resources are inflated into the same menu, so their items appear together.
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.run_menu, menu);
		inflater.inflate(R.menu.settings, menu);
		inflater.inflate(R.menu.feedback, menu);
		ScreenSizeHack.set(getApplicationContext());
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.loginMenu:
			trackEvent("Action", "Login", "MonitorMenu", 0);
			startActivity(new Intent(this, LoginActivity.class));
			return true;
		case R.id.SnoozeMenu:
			startActivityForResult(new Intent(this, SnoozePreferenceActivity.class), REQUEST_SNOOZE);
			return true;
		case R.id.RunScreenMenu:
			showDialog(DIALOG_RUNSCREEN);
			return true;
		case R.id.stop_serviceButton:
			stopMonitoring();
			return true;
		case R.id.TripInfoMenu:
			trackEvent("Action", "TripInfo", "MonitorMenu", 0);
			startActivity(new Intent(this, TripInfoActivity.class));
			return true;
		case R.id.ChangeProfileMenu:
			trackEvent("Action", "CurrentActivity", "MonitorMenu", 0);
			startActivityForResult(new Intent(this, ProfileListActivity.class), REQUEST_CHANGEPROFILE);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Neither a profile change nor a snooze takes effect until the password dialog succeeds. The
	 * chosen snooze is written to CurrentSnooze immediately, even if that dialog is then
	 * cancelled. With RESULT_OK, both branches read the result extra from a non-null intent.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case REQUEST_CHANGEPROFILE: {
			if (resultCode == RESULT_OK) {
				String pro = intent.getStringExtra("com.pelrofen.mindr.RESULT");
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, new ChangeProfileAction(pro), R.string.PrefDuressPasswordKey, duressAction, true, false, pro);
			}
			break;
		}
		case REQUEST_SNOOZE: {
			if (resultCode == RESULT_OK) {
				String s = intent.getStringExtra("com.pelrofen.mindr.RESULT");
				currentState.edit().putString("CurrentSnooze", s).commit();
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, snoozeAction, R.string.PrefDuressPasswordKey, duressAction, true);
			}

			break;
		}
		default:
			super.onActivityResult(requestCode, resultCode, intent);
			break;
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		switch (id) {
		case DIALOG_RUNSCREEN:
			// Passing this as the Action makes a choice in the run-screen dialog arrive in
			// onAction.
			return Dialogs.getRunScreenDialog(this, null, this);
		case DIALOG_NONETWORK:
			return Dialogs.getSimpleMessageDialog(this, R.string.messageNoNetworkExTitle, R.string.messageNoNetworkEx);
		default:
			return super.onCreateDialog(id);
		}
	}

	@Override
	public void onAction(Integer p) {
		setRunScreen(p);
	}

	/**
	 * Default shows the button layout and the button bar, clock the clock background; black, white
	 * and wallpaper show the image background in black, in white or with the device's wallpaper.
	 */
	private void setRunScreen(int which) {
		buttonBackground.setVisibility(which == RS_DEFAULT ? View.VISIBLE : View.GONE);
		buttonBar.setVisibility(which == RS_DEFAULT ? View.VISIBLE : View.GONE);
		imageBackground.setVisibility(which >= RS_BLACK ? View.VISIBLE : View.GONE);
		clockBackground.setVisibility(which == RS_CLOCK ? View.VISIBLE : View.GONE);
		imageBackground.setBackgroundColor(which == RS_WHITE ? Color.WHITE : Color.BLACK);
		imageBackground.setImageDrawable(which == RS_WALLPAPER ? WallpaperManager.getInstance(this).getDrawable() : null);
	}

	private void stopMonitoring() {
		showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, stopAction, R.string.PrefDuressPasswordKey, duressAction, true);
	}

	@Override
	public void onResume() {
		super.onResume();
		stopWarningService();
		MindrState.State s = getState();

		if (endTime > 0 && endTime <= System.currentTimeMillis() && s == MindrState.State.RUNNING) {
			gotoWarning();
			changeState();
			return;
		}

		SharedPrefs sp = SharedPrefs.getCurrentProfile(this);

		boolean autocheckin = sp.getBoolean(R.string.ProfileAutoCheckinKey, true);

		if (s == MindrState.State.RUNNING && autocheckin && !Passwords.useCheckinPassword(this)) {
			checkinAction.run();
		}

		loadEndTime();
		// Removing any pending tick before posting keeps a single update chain running across
		// repeated resumes. The first tick comes after 100 ms.
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);

		updateProfileInterface();

		Intent i = getIntent();
		if (i != null) {
			// 0 means no dialog was requested. The extra is removed after showing so a later
			// resume does not show it again.
			int d = i.getIntExtra("com.pelrofen.mindr.DIALOG", 0);
			if (d > 0) {
				showDialog(d);
				i.removeExtra("com.pelrofen.mindr.DIALOG");
			}
		}

	}

	@SuppressWarnings("deprecation")
	private void updateProfileInterface() {
		SharedPrefs pp = SharedPrefs.getDefaultSharedPreferences(this);
		SharedPrefs sp = SharedPrefs.getCurrentProfile(this);

		boolean ds = sp.getBoolean(R.string.ProfileRunDisableSleepKey, false);
		if (ds) {
			overlay.setKeepScreenOn(true);
		} else {
			overlay.setKeepScreenOn(false);
		}

		if (Passwords.hasGestureMonitorPasswordDefined(pp, sp) && Passwords.useCheckinPassword(sp)) {
			if (!gesturePasswords) {
				boolean trails = pp.getBoolean(R.string.PrefGestureTrailsKey, true);
				overlay.setGestureVisible(trails);
				overlay.setEventsInterceptionEnabled(true);
				overlay.addOnGestureListener(this);
				setViewClickable(false);
			}
			gesturePasswords = true;
		} else {
			if (gesturePasswords) {
				overlay.setGestureVisible(false);
				overlay.setEventsInterceptionEnabled(false);
				overlay.removeAllOnGestureListeners();
				setViewClickable(true);
				gesturePasswords = false;
			}
		}

		mPanicEnabled = sp.getBoolean(R.string.ProfileRunPanicEnabledKey, R.bool.ProfileRunPanicEnabledDefault);

		profileText.setText(SharedPrefs.getCurrentProfileName(this));

		setRunScreen(SharedPrefs.getCurrentProfile(this).getInt(R.string.ProfileRunScreenKey, 0));
		// Run last so the panic hint and the OK text reflect the gesture mode and panic setting
		// just read.
		refreshCountDown(); // Update panic
	}

	/**
	 * Toggles both tap and long-press on all three views that carry the check-in and panic
	 * handlers.
	 */
	private void setViewClickable(boolean b) {
		okButton.setLongClickable(b);
		okButton.setClickable(b);
		imageBackground.setLongClickable(b);
		imageBackground.setClickable(b);
		clockBackground.setLongClickable(b);
		clockBackground.setClickable(b);
	}

	@Override
	public void onPause() {
		// Stops the once-a-second refresh while paused; onResume posts it again.
		mHandler.removeCallbacks(mUpdateTimeTask);
		super.onPause();
	}

	@Override
	protected void onNewIntent(Intent i) {
		if (i.hasExtra("WARNING")) {
			gotoWarning();
			return;
		}

		boolean requested = i.getBooleanExtra("com.pelrofen.mindr.MainActivity.Start", false);
		if (requested) {
			showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, checkinAction, R.string.PrefDuressPasswordKey, duressAction, true);
		} else {
			requested = i.getBooleanExtra("com.pelrofen.mindr.MainActivity.Stop", false);
			if (requested) {
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, stopAction, R.string.PrefDuressPasswordKey, duressAction, true);
			}
		}
	}

	private void gotoWarning() {
		setState(MindrState.State.WARNING);
	}

	/**
	 * The password dialog is shown only when a check-in password is required; otherwise a tap
	 * checks in directly.
	 */
	private View.OnClickListener checkinClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (Passwords.useCheckinPassword(RunningActivity.this)) {
				showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, checkinAction, R.string.PrefDuressPasswordKey, duressAction, true);
			} else {
				checkinAction.run();
			}
		}
	};

	/**
	 * Returning false when panic is off leaves the long press unconsumed, so Android also delivers
	 * the tap on release, which is handled as a normal check-in. When panic fires, any scheduled
	 * warning is cancelled, the state moves to WARNING, a "panic" Warning is sent, the panic flag
	 * is set, and only then is changeState called.
	 */
	private View.OnLongClickListener panicClick = new View.OnLongClickListener() {
		@Override
		public boolean onLongClick(View v) {
			if (mPanicEnabled && !overlay.isGestureVisible()) {
				WarningManager.cancelWarning(RunningActivity.this);
				gotoWarning();
				AsyncWebService.sendMessage(RunningActivity.this, new Warning(RunningActivity.this, "panic"));
				MindrState.setPanic(true);
				changeState();
				return true;
			} else
				return false;
		}
	};

	/**
	 * Holds the profile name chosen in the profile list until the password is accepted. It then
	 * stores the profile, reports the change, checks in so the alarm is reset under the new
	 * profile, and offers the GPS prompt.
	 */
	private class ChangeProfileAction implements Runnable {
		String mProfile;

		ChangeProfileAction(String pro) {
			mProfile = pro;
		}

		@Override
		public void run() {
			currentState.edit().putString("CurrentProfile", mProfile).commit();
			AsyncWebService.sendMessage(RunningActivity.this, new ChangeProfile(RunningActivity.this));
			checkinAction.run();
			LocationInfo.promptGPS(RunningActivity.this);
		}
	};

	private Runnable checkinAction = new Runnable() {
		@Override
		public void run() {
			// setAlarm returns the new end time. refreshCountDown below then re-reads it from
			// MonitorEndTime anyway.
			endTime = setAlarm(MindrState.State.RUNNING);
			buttonBackground.setBackgroundColor(BG_MONITOR);
			buttonBar.setBackgroundColor(BG_MONITOR);
			profileText.setTextColor(TEXT_MONITOR);
			MindrState.setPanic(false);
			AsyncWebService.sendMessage(RunningActivity.this, new Checkin(RunningActivity.this));
			refreshCountDown();
		}
	};

	private Runnable stopAction = new Runnable() {
		@Override
		public void run() {
			// The tick is removed first so no countdown refresh runs after the state has left
			// RUNNING or SNOOZE.
			mHandler.removeCallbacks(mUpdateTimeTask);
			WarningManager.cancelWarning(RunningActivity.this);
			setState(MindrState.State.MAIN);
			LocationInfo.endUpdateTask(RunningActivity.this);
			AsyncWebService.sendMessage(RunningActivity.this, new StopMonitoring(RunningActivity.this));
			changeState();
		}
	};

	private Runnable snoozeAction = new Runnable() {
		@Override
		public void run() {
			// Snooze uses a black background with white text, reversing the monitor colours.
			endTime = setAlarm(MindrState.State.SNOOZE);
			buttonBackground.setBackgroundColor(BG_SNOOZE);
			buttonBar.setBackgroundColor(BG_SNOOZE);
			profileText.setTextColor(TEXT_SNOOZE);
			refreshCountDown();
			offerReward("Taking a break");
		}
	};

	/**
	 * This is boxed, and it is assigned by loadEndTime in onCreate before any code reads it.
	 */
	private Long endTime;

	private void loadEndTime() {
		endTime = currentState.getLong("MonitorEndTime", System.currentTimeMillis() + 3600000L);
	}

	private Handler mHandler = new Handler();

	/**
	 * Reschedules itself every second until the end time is reached, then clears any pending
	 * posts. Moving to the warning state is left to onResume, onCreate or onNewIntent. The expiry
	 * check runs on every tick, including the last.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {

		@Override
		public void run() {
			refreshCountDown();

			if (System.currentTimeMillis() < endTime) {
				mHandler.postDelayed(mUpdateTimeTask, 1000);
			} else {

				mHandler.removeCallbacks(mUpdateTimeTask);
			}

			VersionManager.checkExpired(RunningActivity.this);
		}
	};
	private boolean mPanicEnabled;
	private View okButton;
	private ImageView imageBackground;
	private View buttonBackground;
	private View buttonBar;
	private SharedPrefs currentState;
	private TextView countdownText;
	private TextView okText;
	private TextView profileText;
	/**
	 * These are opaque ARGB colours: black and white backgrounds, and white text for snooze.
	 */
	private static final int BG_SNOOZE = 0xff000000;
	private static final int BG_MONITOR = 0xffffffff;
	private static final int TEXT_SNOOZE = 0xffffffff;
	/**
	 * Dialog ids and request codes are separate numbering spaces, so the shared values 1 and 2 do
	 * not collide.
	 */
	private static final int DIALOG_RUNSCREEN = 1;
	public static final int DIALOG_NONETWORK = 2;

	private static final int REQUEST_SNOOZE = 1;
	private static final int REQUEST_CHANGEPROFILE = 2;
	private String monitorGestureKey;
	private String adminGestureKey;
	private View panicText;
	private String duressGestureKey;
	private View clockBackground;

	private static final int RS_DEFAULT = 0;
	private static final int RS_CLOCK = 1;
	private static final int RS_BLACK = 2;
	private static final int RS_WHITE = 3;
	private static final int RS_WALLPAPER = 4;
	private GestureOverlayView overlay;
	private boolean gesturePasswords;

	/**
	 * Re-reads the end time and splits the remaining time by integer division. For example,
	 * 3725500 ms leaves 3725 s, which is 1 hour, then 125 s, which is 2 minutes and 5 seconds,
	 * shown as "1:02:05". Any state other than RUNNING or SNOOZE leaves the texts unchanged.
	 */
	private void refreshCountDown() {
		loadEndTime();
		MindrState.State s = getState();

		int secondsLeft = (int) ((endTime - System.currentTimeMillis()) / 1000);
		int hours = secondsLeft / 3600;
		secondsLeft = secondsLeft % 3600;
		int minutes = secondsLeft / 60;
		secondsLeft = secondsLeft % 60;
		String format;
		if (hours > 0)
			format = BUTTON_FORMAT_HOURS;
		else
			format = BUTTON_FORMAT;
		switch (s) {
		case RUNNING:
			// In gesture mode the OK label explains gestures instead of asking for a tap.
			okText.setText(gesturePasswords ? R.string.RunGesturesEnabled : R.string.ImOK);
			countdownText.setText(String.format(format, hours, minutes, secondsLeft));
			break;
		case SNOOZE:
			okText.setText(R.string.ImAwake);
			countdownText.setText(String.format(format, hours, minutes, secondsLeft));
			break;
		default:
			// Something is wrong
			break;
		}
		// The panic hint is hidden in gesture mode, where long presses are disabled, or when the
		// profile turns panic off.
		panicText.setVisibility(gesturePasswords || !mPanicEnabled ? View.INVISIBLE : View.VISIBLE);
	}

	@Override
	public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
		GestureLibrary library = Gestures.getStore(this);
		library.load();

		Gesture gesture = overlay.getGesture();
		if (gesture == null)
			return;
		if (gesture.getLength() <= Gestures.LENGTH_THRESHOLD) {
			return;
		}
		ArrayList<Prediction> predictions = library.recognize(gesture);
		if (predictions.size() > 0) {
			Prediction prediction = predictions.get(0);
			if (prediction.score > Gestures.ACCURACY) {
				trackEvent("Password", "Gesture", prediction.name, (int) (prediction.score * 100.0));
				if (monitorGestureKey.equals(prediction.name) || adminGestureKey.equals(prediction.name)) {
					checkinAction.run();
				} else if (duressGestureKey.equals(prediction.name)) {
					duressAction.run();
					checkinAction.run();
				}
				vibrate(Gestures.VibrateGood, -1);
				trackEvent("Action", "Checkin", "Gesture", 0);
				DebugLog.d("Gesture", prediction.name + ": " + prediction.score);
				if (debugFeedback) {
					ToastMe(getString(R.string.checkingIn) + " " + Gestures.getGestureName(prediction.name) + " " + prediction.score);
				}
			} else {
				if (monitorGestureKey.equals(prediction.name) || adminGestureKey.equals(prediction.name) || duressGestureKey.equals(prediction.name)) {
					vibrate(Gestures.VibrateBad, -1);
					trackEvent("Password", "Gesture", prediction.name, (int) (prediction.score * 100.0));
				}
			}
		} else {
			vibrate(Gestures.VibrateBad, -1);
			trackEvent("Password", "GestureFail", null, 0);
		}
	}

	@Override
	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
	}

	@Override
	public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
	}

}
