/*
 * Records a gesture drawn twice and returns it once the second drawing is recognized as the first.
 * The first long enough stroke is stored under a fixed entry in a private gesture library, the
 * next is matched against it through recognize, and a match moves mode to 2 and calls addGesture,
 * which puts the stored gesture in the result. A failed match deletes the entry and starts over,
 * and both exits remove the temporary entry before finishing.
 */
package com.pelrofen.mindr.preference;

import android.app.Activity;
import android.content.Intent;
import android.gesture.Gesture;
import android.gesture.GestureLibraries;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;

public class CreateGestureActivity extends Activity {

	private static final String TestFile = "mindr.test"; 
	private static final String TEST = "TEST";
	/**
	 * Library over a private file; the code here never calls load or save, so it holds only
	 * gestures added during this run.
	 */
	private GestureLibrary store;
	
	/**
	 * 0 waits for the first drawing, 1 waits for the repeat, 2 means the repeat matched.
	 */
	private int mode;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_gesture);
		// Title comes from a string resource id in the TITLE extra, falling back to
		// CreateGestureTitle.
		setTitle(getString(getIntent().getIntExtra("com.pelrofen.mindr.TITLE", R.string.CreateGestureTitle)));
		
		GestureOverlayView view = (GestureOverlayView)findViewById(R.id.gestures_overlay);
		view.addOnGestureListener(new GesturesProcessor());
		
		store = GestureLibraries.fromPrivateFile(this, TestFile);
		mode = 0;
		debugFeedback = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.PrefDebugFeedbackKey), false);
	}
	
	private boolean debugFeedback;

	private class GesturesProcessor implements GestureOverlayView.OnGestureListener {

		
		public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
			Gesture gesture = overlay.getGesture();
			// Strokes shorter than the threshold are cleared and rejected without changing mode.
			if(gesture.getLength() < Gestures.LENGTH_THRESHOLD) {
				overlay.clear(false);
				Toast.makeText(CreateGestureActivity.this, getString(R.string.gestureInvalid), Toast.LENGTH_SHORT).show();
			} else {
				switch(mode) {
				case 0:
					store.addGesture(TEST, gesture);
					Toast.makeText(CreateGestureActivity.this, getString(R.string.PrefPasswordsReenter), Toast.LENGTH_SHORT).show();
					mode = 1;
					break;
				case 1:
					ArrayList<Prediction> predictions = store.recognize(gesture);
					boolean match = false;
					// No predictions counts as a mismatch.
					if (predictions.size() > 0) {
						Prediction prediction = predictions.get(0);
						// The repeat matches only when the top prediction scores above 1.5. A
						// failed match removes the stored gesture and sends mode back to 0 to
						// record a new first gesture.
						match = prediction.score > Gestures.ACCURACY && !Utils.isEmpty(prediction.name);
						if(match && debugFeedback) {
							// Shows the match score only when the debug feedback preference is on.
							Toast.makeText(CreateGestureActivity.this, prediction.score+"", Toast.LENGTH_SHORT).show();
						}
					}
					if(match) {
						mode = 2;
						// Passes a null view; addGesture does not use it.
						addGesture(null);
					} else {
						Toast.makeText(CreateGestureActivity.this, getString(R.string.PrefPasswordsNoMatch), Toast.LENGTH_SHORT).show();
						// Deletes the first drawing so the next stroke is stored as a new first
						// one.
						store.removeEntry(TEST);
						mode = 0;
					}
					break;
				}
			}
		}

		public void onGesture(GestureOverlayView overlay, MotionEvent event) {
		}

		public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
		}

		public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
		}
		
	}
	
	public void cancelGesture(View v) {
		setResult(RESULT_CANCELED);
		store.removeEntry(TEST);
		finish();
	}
	
	public void addGesture(View v) {
		Intent result = new Intent();
		Gesture gesture = null;
		// Below mode 2 the GESTURE extra is null, so the caller still gets RESULT_OK but no
		// gesture.
		if(mode > 1) {
			ArrayList<Gesture> array = store.getGestures(TEST);
			// Takes the first gesture stored under the test entry, leaving null if there is none.
			if(array != null && array.size() > 0)
				gesture = array.get(0);
			
			result.putExtra("com.pelrofen.mindr.GESTURE", gesture);
		} else 
			result.putExtra("com.pelrofen.mindr.GESTURE", gesture);
		
		setResult(RESULT_OK, result);
		// Clears the temporary entry only after the gesture has been read into the result.
		store.removeEntry(TEST);
		finish();
	}
}
