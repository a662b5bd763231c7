/*
 * Practice screen that checks drawn gestures against the stored gesture library without saving
 * anything. It reuses the create-gesture layout with the OK button hidden, loads the library, and
 * reports each finished stroke with a toast and a vibration. The title comes from an intent extra.
 * The debug-feedback and trails preferences are read once in onCreate. All recognition happens in
 * the inner listener, and only its onGestureEnded does work.
 */
package com.pelrofen.mindr.preference;

import android.app.Activity;
import android.content.Context;
import android.gesture.Gesture;
import android.gesture.GestureLibrary;
import android.gesture.GestureOverlayView;
import android.gesture.Prediction;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Gestures;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;

public class GestureTestActivity extends Activity {

	private GestureLibrary lib;
	private Vibrator vibrator;
	private boolean debugFeedback;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.create_gesture);
		
		//hide the save button
		findViewById(R.id.okButton).setVisibility(View.GONE);
		
		//set our title
		int title = getIntent().getIntExtra("com.pelrofen.mindr.TITLE", R.string.CreateGestureTitle);
		setTitle(getString(title));
		
        final GestureOverlayView gestures = (GestureOverlayView) findViewById(R.id.gestures_overlay);
        gestures.addOnGestureListener(new GesturesProcessor());
                
        lib = Gestures.getStore(this);
		// Reloading picks up gestures saved since the store was last loaded.
		lib.load();				//make sure we have current gestures

		SharedPrefs preferences = SharedPrefs.getDefaultSharedPreferences(this);
		// With debug feedback on, every qualifying name is listed with its score instead of only
		// the top match.
		debugFeedback = preferences.getBoolean(R.string.PrefDebugFeedbackKey, false);
		gestures.setGestureVisible(preferences.getBoolean(R.string.PrefGestureTrailsKey, true));		
		
		// The vibrator can be null, so each vibrate call checks for it.
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);		
		
	}
	
	public void cancelGesture(View v)
	{
		finish();
	}
	
    private class GesturesProcessor implements GestureOverlayView.OnGestureListener {
        /**
         * One toast is reused, so each message replaces the text of the one on screen instead of
         * queueing a new toast.
         */
        Toast I_LIKE_TOAST = Toast.makeText(GestureTestActivity.this, "", Toast.LENGTH_SHORT);

    	public void onGesture(GestureOverlayView overlay, MotionEvent event) {
        }

        public void onGestureStarted(GestureOverlayView overlay, MotionEvent event) {
        }

        public void onGestureCancelled(GestureOverlayView overlay, MotionEvent event) {
        }

        public void onGestureEnded(GestureOverlayView overlay, MotionEvent event) {
            //make sure this is not too short a gesture
            Gesture gesture = overlay.getGesture();
            
            // A missing stroke, or one shorter than the threshold, is rejected before recognition.
            // clear(false) removes it without the fade animation.
            if (gesture == null || gesture.getLength() < Gestures.LENGTH_THRESHOLD) {
                //clear the rejected gesture
                overlay.clear(false);
            	Toast(getString(R.string.gestureInvalid));
                return;
            }

            //get possible matches and scores
            ArrayList<Prediction> predictions = lib.recognize(gesture);

            //show none if zero and just the top match
            if (predictions.size() > 0) {
                if (debugFeedback)
                {
                	//show all predictions above the threshold (only show one per name, top scoring)
                	ArrayList<String> gestureNames = new ArrayList<String>();
                	ArrayList<Prediction> good = new ArrayList<Prediction>();
                	// This relies on recognize returning predictions sorted by descending score.
                	// The first one not above ACCURACY ends the loop, and repeated names keep only
                	// their first, highest entry. For example, with ACCURACY at 2.0, scores A 5.1,
                	// A 4.0, B 3.2, C 1.0 give the lines "A : 5.1" and "B : 3.2".
                	for (Prediction p : predictions)
                	{
                		if (p.score > Gestures.ACCURACY)
                		{
                			if (!gestureNames.contains(p.name))
                			{
                				gestureNames.add(p.name);
                				good.add(p);
                			}
                		}
                		else
                			break;	//done
                	}
                	if (good.size() > 0)
                	{
                		StringBuffer names = new StringBuffer();
                		for (Prediction p : good)
                		{
                			names.append(Gestures.getGestureName(p.name));
                			names.append(" : ");
                			names.append(p.score);
                			names.append("\n");
                		}
                		Toast(names.toString().trim());
    					if (vibrator != null)
    						vibrator.vibrate(Gestures.VibrateGood, -1);

                		return; //done
                	}
                }
                else
                {
                	Prediction p = predictions.get(0);
                	// Outside debug mode only the top prediction counts; it must beat ACCURACY and
                	// carry a non-empty name.
                	if (p.score > Gestures.ACCURACY && !Utils.isEmpty(p.name))
                	{
                		Toast(Gestures.getGestureName(p.name));
    					if (vibrator != null)
    						vibrator.vibrate(Gestures.VibrateGood, -1);
                		
                		return; //good exit point
                	}
                }
            }
            
        	// Reached when nothing qualified, including a debug run with no score above the
        	// threshold.
        	if (vibrator != null)
        		vibrator.vibrate(Gestures.VibrateBad, -1);

        	Toast(getString(R.string.gestureInvalid));
            
        }

		private void Toast(String string) {
    		I_LIKE_TOAST.setText(string);
    		I_LIKE_TOAST.show();
		}
    }	
}
