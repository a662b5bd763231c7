/*
 * Shows the warning screen, counts down to a deadline, and moves the monitor to the emergency
 * state unless the user cancels first by password, confirmation prompt or gesture. onCreate arms
 * the WARNING alarm through setAlarm, which gives callTime. From onResume, mUpdateTimeTask reposts
 * itself every second to redraw the countdown, restart a stopped ring and call gotoEmergency once
 * callTime passes. cancelWarning and gotoEmergency clear startService; while it is still set,
 * onPause hands the warning to ProtectrServiceA. playAlarmSound sets the playingSound flag, which
 * onAnswerClick and the update task read.
 */
package com.pelrofen.mindr;

import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.status.Checkin;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.Passwords;
import com.pelrofen.mindr.utils.RingManager;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;

public class WarningActivity extends MindrStateActivity implements GestureOverlayView.OnGesturePerformedListener {

	/**
	 * These flags let the window show over the lock screen, switch the screen on and keep it on;
	 * onDestroy clears the same set.
	 */
	public static int WINDOW_FLAGS = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
			| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

	/**
	 * Becomes true after a full onCreate; onPause starts ProtectrServiceA only while it is true,
	 * so cancelWarning and gotoEmergency set it false before the activity pauses.
	 */
	private boolean startService;
	private RingManager mRingManager;
	/**
	 * Absolute epoch milliseconds of the deadline, compared with System.currentTimeMillis() by
	 * both the countdown text and the update task.
	 */
	private long callTime;
	private boolean playingSound = false;
	private boolean vibrate;
	private boolean mHiddenInterface;
	private boolean mGesturePasswords;
	private String adminGestureKey;
	private String duressGestureKey;
	private String monitorGestureKey;
	MediaPlayer mp;

	private static long SPEED = 100;
	/**
	 * With SPEED at 100 the array is {0, 100, 100, 100, 100, 100, 600}; playAlarmSound passes it
	 * with 0 as the second argument.
	 */
	private static long[] vibratePattern = new long[] { 0, SPEED, SPEED, SPEED, SPEED, SPEED, 6 * SPEED };

	/**
	 * The success callback given to the password dialog and the yes/no prompt, and run directly on
	 * a matching gesture; it cancels the warning and then closes the screen.
	 */
	private Runnable cancelAction = new Runnable() {
		public void run() {
			cancelWarning();
			finish();
		}
	};

	public void onCreate(Bundle savedInstanceState) {
		setValidStates(MindrState.State.WARNING);

		// When restored with CANCELWARNING set, the warning is cancelled and onCreate returns
		// before setContentView.
		if (savedInstanceState != null && savedInstanceState.getBoolean("CANCELWARNING")) {
			super.onCreate(savedInstanceState, "Warning");
			mRingManager = new RingManager(this, true);
			cancelWarning();
			return;
		}

		// The window feature and flags are set before super.onCreate and setContentView, because a
		// window feature must be requested before content is added.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WINDOW_FLAGS);
		// The wake lock taken here is released in cancelWarning.
		WarningManager.acquireWakeLock(this);

		super.onCreate(savedInstanceState, "Warning");

		startService = true;

		SharedPrefs prefs = SharedPrefs.getCurrentProfile(this);
		SharedPrefs settings = SharedPrefs.getDefaultSharedPreferences(this);
		mHiddenInterface = prefs.getBoolean(R.string.ProfileHideWarningPageKey, R.bool.ProfileHideWarningPageDefault);
		// The hidden interface shows a call-like screen built from the stored contact thumbnail,
		// or the app logo when none is stored, and the stored number.
		if (mHiddenInterface) {
			setTheme(android.R.style.Theme);
			setContentView(R.layout.warning_call);
			ImageView image = (ImageView) findViewById(R.id.contactImage);

			final String uri = settings.getString(R.string.PrefWarningCallImageThumbKey, null);
			if (!Utils.isEmpty(uri)) {
				Media.setImageBitmap(image, Uri.parse(uri));
			} else {
				image.setImageResource(R.drawable.mindrlogo2);
			}
			((TextView) findViewById(R.id.contactText)).setText(settings.getString(
					R.string.PrefWarningCallNumberKey, ""));
		} else {
			setContentView(R.layout.warning);
		}

		// Arming the WARNING alarm also gives the deadline that the countdown and the update task
		// use.
		callTime = setAlarm(MindrState.State.WARNING);
		mRingManager = new RingManager(this, true);

		vibrate = prefs.getBoolean(R.string.ProfileWarningVibrateKey, true);

		takeKeyEvents(true);

		GestureOverlayView overlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		// When gesture passwords exist, the visible cancel button stops responding to taps, so
		// cancelling goes through the overlay; mGesturePasswords also picks the button's text.
		if (Passwords.hasGestureMonitorPasswordDefined(settings, prefs)) {
			overlay.addOnGesturePerformedListener(this);
			overlay.setGestureVisible(settings.getBoolean(R.string.PrefGestureTrailsKey, true));
			if (!mHiddenInterface) {
				findViewById(R.id.cancelButton).setClickable(false);
			}
			mGesturePasswords = true;
		} else {
			overlay.setGestureVisible(false);
		}

		adminGestureKey = getString(R.string.PrefAdminPasswordKeyGesture);
		monitorGestureKey = getString(R.string.PrefMonitorPasswordKeyGesture);
		duressGestureKey = getString(R.string.PrefDuressPasswordKeyGesture);

		refreshCountDown();

		// When opened with this extra, the monitor password dialog appears at once: the monitor
		// password runs cancelAction and the duress password runs duressAction.
		if (getIntent().getBooleanExtra("com.pelrofen.mindr.MainActivity.Start", false)) {
			showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey,
					cancelAction, R.string.PrefDuressPasswordKey, duressAction, true);
		}

		LocationInfo.startUpdateTask(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		getWindow().clearFlags(WINDOW_FLAGS);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// A CANCELWARNING extra cancels the warning but leaves the activity open, unlike
		// cancelAction, which also finishes it.
		if (intent.hasExtra("CANCELWARNING")) {
			cancelWarning();
		}
		if (intent.getBooleanExtra("com.pelrofen.mindr.MainActivity.Start", false)) {
			showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey,
					cancelAction, R.string.PrefDuressPasswordKey, duressAction, true);
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// The hardware call key acts like the on-screen answer button.
		case KeyEvent.KEYCODE_CALL:
			onAnswerClick(null);
			return true;
		default:
			return super.onKeyUp(keyCode, event);
		}
	}

	@Override
	protected void onResume() {
		// Any pending tick is removed before posting, so only one chain of update callbacks runs;
		// the service is stopped because the visible activity now drives the warning.
		playAlarmSound(true);
		mHandler.removeCallbacks(mUpdateTimeTask);
		mHandler.postDelayed(mUpdateTimeTask, 100);
		stopWarningService();

		super.onResume();
	}

	/**
	 * startService is cleared before anything else, so the onPause that follows does not restart
	 * the service; the tick is removed so it cannot move the state to emergency after the switch
	 * back to RUNNING.
	 */
	private void cancelWarning() {
		playAlarmSound(false);
		startService = false;

		mHandler.removeCallbacks(mUpdateTimeTask);
		setAlarm(MindrState.State.RUNNING);
		WarningManager.releaseWakeLock();
		stopWarningService();
		AsyncWebService.sendMessage(This, new Checkin(This));
		changeState();
	}

	/**
	 * The button works in two stages: while the alarm sounds, the first press silences it and
	 * plays the R.raw.ruok clip; a later press stops and releases that player and starts the
	 * cancel flow.
	 */
	public void onAnswerClick(View view) {
		if (playingSound) {
			trackEvent("Action", "Call", null, 0);
			playAlarmSound(false);
			mp = MediaPlayer.create(this, R.raw.ruok);
			if (mp != null) {
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
					public void onCompletion(MediaPlayer mp) {
						if (mp != null) {
							mp.release();
						}
					}
				});
				mp.start();
			}
		} else {
			// Errors from stopping or releasing the player are ignored, so the cancel flow still
			// runs.
			try {
				if (mp != null && mp.isPlaying()) {
					mp.stop();
				}
			} catch (Exception e) {
			}
			try {
				if (mp != null) {
					mp.release();
					mp = null;
				}
			} catch (Exception e) {
			}
			trackEvent("Action", "Call2", null, 0);
			onCancelClick(null);
		}
	}

	/**
	 * Only the screen closes; startService is still true, so onPause passes the live warning to
	 * ProtectrServiceA.
	 */
	public void onDismissClick(View view) {
		trackEvent("Action", "EndCall", null, 0);
		finish();
	}

	public void onCancelClick(View view) {
		// view is null when onAnswerClick calls this, so only real button taps log this event.
		if (view != null) {
			trackEvent("Action", "CancelWarning", "Warning", 0);
		}
		SharedPrefs prefs = SharedPrefs.getCurrentProfile(this);
		// With passwords in use, the monitor or duress password is required; otherwise a yes/no
		// confirmation runs cancelAction.
		if (Passwords.usePasswords(prefs)) {
			showPasswordDialog(R.string.monitorPasswordTitle, R.string.PrefMonitorPasswordKey, cancelAction,
					R.string.PrefDuressPasswordKey, duressAction, true);
		} else {
			Dialogs.getYNPrompt(this, R.string.confirmWarningCancelTitle,
					R.string.confirmWarningCancelMessage, cancelAction, null, true).show();
		}
	}

	@Override
	public void onPause() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		playAlarmSound(false);
		// Leaving the screen while the warning is still live hands it to the background service.
		if (startService) {
			startService(ProtectrServiceA.getIntent(this));
		}
		takeKeyEvents(false);
		super.onPause();
	}

	@Override
	public void onGesturePerformed(GestureOverlayView overlay, Gesture gesture) {
		// The store is reloaded on each gesture, so newly saved gestures are recognised; gestures
		// no longer than LENGTH_THRESHOLD are ignored without feedback.
		GestureLibrary store = Gestures.getStore(this);
		store.load();
		if (gesture != null && gesture.getLength() > Gestures.LENGTH_THRESHOLD) {
			ArrayList<Prediction> predictions = store.recognize(gesture);
			if (predictions.size() > 0) {
				Prediction prediction = predictions.get(0);
				// Only the top prediction is judged. Above ACCURACY, the monitor or admin gesture
				// cancels, and the duress gesture runs duressAction and then cancels.
				if (prediction.score > Gestures.ACCURACY) {
					if (monitorGestureKey.equals(prediction.name) || adminGestureKey.equals(prediction.name)) {
						cancelAction.run();
					} else if (duressGestureKey.equals(prediction.name)) {
						duressAction.run();
						cancelAction.run();
					} else {
						// A stored gesture that is none of the three password keys cancels nothing.
						vibrate(Gestures.VibrateBad, -1);
						return;
					}
					vibrate(Gestures.VibrateGood, -1);
					trackEvent("Action", "CancelWarning", "Gesture", 0);
					DebugLog.d("Gesture", prediction.name + ": " + prediction.score);
					if (debugFeedback) {
						ToastMe(getString(R.string.checkingIn) + " " + Gestures.getGestureName(prediction.name) + " "
								+ prediction.score);
					}
					return;
				} else if (monitorGestureKey.equals(prediction.name) || adminGestureKey.equals(prediction.name)
						|| duressGestureKey.equals(prediction.name)) {
					vibrate(Gestures.VibrateBad, -1);
					trackEvent("Password", "Gesture", prediction.name, (int) (prediction.score * 100));
				}
			} else {
				vibrate(Gestures.VibrateBad, -1);
				trackEvent("Password", "GestureFail", null, 0);
			}
		}
	}

	/**
	 * playingSound is set last; the update task reads it to restart a ring that stopped while the
	 * alarm should still sound.
	 */
	private void playAlarmSound(boolean playSound) {
		DebugLog.d("playAlarmSound", Boolean.toString(playSound));
		if (playSound) {
			mRingManager.play();
			if (vibrate) {
				vibrate(vibratePattern, 0);
			}
		} else {
			mRingManager.stop();
			if (vibrate) {
				vibrate(null, 0);
			}
		}
		playingSound = playSound;
	}

	private void refreshCountDown() {
		Button button = (Button) findViewById(R.id.cancelButton);

		if (!mHiddenInterface) {
			// Example: with 125,400 ms left, seconds is 125, so the text shows 2 minutes and 5
			// seconds; on the hidden interface no text is written.
			int seconds = (int) ((callTime - System.currentTimeMillis()) / 1000);
			int minutes = seconds / 60;
			seconds = seconds % 60;
			button.setText(getString(mGesturePasswords ? R.string.warningButtonGesture : R.string.warningButton,
					minutes, seconds));
		}
	}

	private Handler mHandler = new Handler();
	/**
	 * Each tick follows a state changed elsewhere, reschedules itself one second later before the
	 * deadline, and switches to emergency once the deadline has passed.
	 */
	private Runnable mUpdateTimeTask = new Runnable() {
		public void run() {
			refreshCountDown();

			if (playingSound && !mRingManager.isPlaying()) {
				mRingManager.play();
			}

			if (MindrState.State.WARNING != getState()) {
				changeState();
			} else if (System.currentTimeMillis() < callTime) {
				mHandler.postDelayed(mUpdateTimeTask, 1000);
			} else {
				gotoEmergency();
			}
		}
	};

	private void gotoEmergency() {
		// The flag, tick and sound are cleared before the state change, so the pause that follows
		// starts no service and no further tick runs.
		startService = false;
		mHandler.removeCallbacks(mUpdateTimeTask);
		playAlarmSound(false);
		setState(MindrState.State.EMERGENCY);
		changeState();
	}
}
