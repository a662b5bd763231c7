/*
 * Checks a drawn gesture against the stored gesture library and returns a result to the caller
 * instead of a password string. The caller passes the title and the expected gesture names as
 * intent extras. A confident prediction naming the primary or admin gesture yields RESULT_OK, and
 * one naming the alternate yields RESULT_ALTERNATE. Any other gesture gives bad feedback and
 * leaves the screen open for another try. Cancelling returns RESULT_CANCELED.
 */
package com.pelrofen.mindr;

import android.app.Activity;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;

public class GesturePasswordActivity extends Activity {

	/**
	 * Returned when the gesture matches the alternate password name passed in by the caller.
	 */
	public static final int RESULT_ALTERNATE = RESULT_FIRST_USER;

	private GestureLibrary lib;
	private String password, altPassword;
	private boolean debugFeedback;
	private String adminPassword;

	private Vibrator vibrator;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_gesture);

		View btn = findViewById(R.id.okButton);
		// No confirm step is needed, because the result is chosen as soon as a gesture is
		// recognized.
		btn.setVisibility(View.GONE);

		int title = getIntent().getIntExtra("com.pelrofen.mindr.TITLE", R.string.CreateGestureTitle);
		setTitle(getString(title));

		GestureOverlayView gestureOverlay = (GestureOverlayView) findViewById(R.id.gestures_overlay);
		gestureOverlay.addOnGestureListener(new GesturesProcessor());

		// A gesture saved under this admin name is accepted in the same way as the primary
		// password.
		adminPassword = getString(R.string.PrefAdminPasswordKeyGesture);
		password = getIntent().getStringExtra("com.pelrofen.mindr.PASSWORD");
		altPassword = getIntent().getStringExtra("com.pelrofen.mindr.ALTPASSWORD");

		lib = Gestures.getStore(this);
		// The library must be loaded before onGestureEnded can call recognize.
		lib.load();

		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(this);

		debugFeedback = prefs.getBoolean(R.string.PrefDebugFeedbackKey, false);
		gestureOverlay.setGestureVisible(prefs.getBoolean(R.string.PrefGestureTrailsKey, true));

		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
	}

	public void cancelGesture(View v) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private class GesturesProcessor implements GestureOverlayView.OnGestureListener {

		@Override
		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		@Override
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			Gesture g = overlay.getGesture();
			// Gestures shorter than LENGTH_THRESHOLD, or no gesture at all, are cleared and
			// rejected without recognition.
			if (g != null && g.getLength() >= Gestures.LENGTH_THRESHOLD) {
				ArrayList<Prediction> predictions = lib.recognize(g);
				if (predictions.size() > 0) {
					int resultCode = 0;
					for (Prediction prediction : predictions) {
						// Predictions scoring no higher than ACCURACY, or with an empty name, are
						// skipped. The first qualifying prediction that matches a known name
						// decides the result.
						if (prediction.score > Gestures.ACCURACY && !Utils.isEmpty(prediction.name)) {
							DebugLog.d("Gesture", prediction.name + ": " + prediction.score);
							// The primary and admin names are checked first, so a name equal to
							// both the primary and the alternate password gives RESULT_OK.
							if (prediction.name.equals(password) || prediction.name.equals(adminPassword)) {
								resultCode = Activity.RESULT_OK;
							}
							else if (prediction.name.equals(altPassword)) {
								resultCode = RESULT_ALTERNATE;
							}
							else {
								// Continue to the next gesture
								continue;
							}

							setResult(resultCode);

							if (vibrator != null) {
								vibrator.vibrate(Gestures.VibrateGood, -1);
							}

							if (debugFeedback) {
								Toast.makeText(GesturePasswordActivity.this, Gestures.getGestureName(prediction.name) + ": " + prediction.score, Toast.LENGTH_SHORT).show();
								// In debug mode, finishing is delayed by 1000 ms so the toast with
								// the name and score can be seen first.
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										finish();
									}
								}, 1000);
							}
							else {
								finish();
							}

							// Returning here skips the failure feedback below.
							return;
						}

						if (Utils.isEmpty(prediction.name)) {
							continue;
						}

						if (!prediction.name.equals(password) && !prediction.name.equals(adminPassword) && !prediction.name.equals(altPassword)) {
						}
					}
				}
			}
			else {
				overlay.clear(false);
			}

			// Reached when the gesture is too short, when there are no predictions, or when no
			// qualifying prediction matched. The activity stays open for another attempt.
			if (vibrator != null) {
				vibrator.vibrate(Gestures.VibrateBad, -1);
			}

			Toast.makeText(GesturePasswordActivity.this, getString(R.string.gestureInvalid), Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		}

	}
}
