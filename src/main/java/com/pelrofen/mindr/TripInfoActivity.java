/*
 * Lets the user edit a trip note and attach a camera photo. Both are kept in the current-state
 * preferences under "TripInfo", "TripPic" and "TripPicThumb". The photo is written to fileUri, and
 * a scaled copy goes to thumbUri. These URIs are set only once the storage and camera permissions
 * are held, either in onCreate or in the permission callback. On pause the note is saved and, if
 * it changed since the last resume or a new photo was taken, sent with UpdateTripInfo unless the
 * stored state is MAIN.
 */
package com.pelrofen.mindr;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;

import com.google.android.apps.analytics.easytracking.TrackedActivity;
import com.pelrofen.mindr.net.messages.status.UpdateTripInfo;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.Utils;

import java.io.File;

public class TripInfoActivity extends TrackedActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

	private ImageView image;
	private EditText tripText;

	/**
	 * Captured on each resume, so onPause compares only the edits made since that resume.
	 */
	private String originalText;
	/**
	 * Set true after a successful capture and reset only in onCreate, so every later pause of this
	 * instance sends the photo URI.
	 */
	private boolean newImage;
	/**
	 * Used as the camera request code and also passed to Media to choose the output location.
	 */
	private static final int IMAGE_CAPTURE = 1;

	private static final String IMAGE_FILE = "Info";
	private static final String IMAGE_THUMB = "InfoThumb";

	private Uri fileUri;
	private Uri thumbUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.trip_info);
		image = (ImageView) findViewById(R.id.tripInfoImage);

		String savedInfo = SharedPrefs.getCurrentState(this).getString("TripInfo", "");
		tripText = (EditText) findViewById(R.id.tripInfoEdit);
		tripText.setText(savedInfo);
		// When this returns false, fileUri stays null until permissions are granted, and takePic
		// shows an error toast instead of opening the camera.
		if(Utils.hasOrRequestAllPermissions(this,new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA})) {
			setFileUris();
		}
		newImage = false;

	}

	private void setFileUris() {
		fileUri = Media.getOutputFileUri(this, IMAGE_FILE, IMAGE_CAPTURE);
		thumbUri = Media.getOutputFileUri(this, IMAGE_THUMB, IMAGE_CAPTURE);
	}

	public void takePic(View view) {
		if(fileUri != null) {
			if (Media.checkOutputDir(this, IMAGE_CAPTURE)) {
				Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				startActivityForResult(intent, IMAGE_CAPTURE);
			}
		} else {
			Toast.makeText(this, R.string.TripInfoPicFileError, Toast.LENGTH_LONG).show();
		}
	}

	public void clearPic(View view) {
		Dialogs.getYNPrompt(this, R.string.PicClear, R.string.TripPicClearMessage, clearImage, null, true).show();
	}

	/**
	 * Also run when the camera reports success but no file exists, so a failed capture leaves no
	 * stale preference entries.
	 */
	private Runnable clearImage = new Runnable() {
		public void run() {
			// reset to the default logo and delete the saved pictures
			image.setImageResource(R.drawable.mindrlogo2);
			SharedPrefs.getCurrentState(TripInfoActivity.this).edit().remove("TripPic").remove("TripPicThumb")
					.commit();
			if (fileUri != null) {
				File cameraPic = new File(fileUri.getPath());
				if (cameraPic.exists())
					cameraPic.delete();
			}
			if (thumbUri != null) {
				File cameraPic = new File(thumbUri.getPath());
				if (cameraPic.exists())
					cameraPic.delete();
			}
		}
	};

	public void closePage(View view) {
		finish();
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Reloaded on every start because onStop clears the bitmap.
		String dest = SharedPrefs.getCurrentState(this).getString("TripPic", null);
		if (!Utils.isEmpty(dest)) {
			setImageBitmap();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == IMAGE_CAPTURE) {
			if (resultCode == RESULT_OK) {
				File f = new File(fileUri.getPath());
				if (!f.exists()) {
					clearImage.run();
					Toast.makeText(this, getString(R.string.TripInfoPicError), Toast.LENGTH_SHORT).show();
				} else {
					// If no thumbnail can be made, the full image URI is stored as the thumbnail.
					if (Media.createThumbnail(fileUri, thumbUri, getResources().getDimensionPixelSize(R.dimen.thumbnail_size))) {
						SharedPrefs.getCurrentState(this).edit().putString("TripPicThumb", thumbUri.toString()).commit();
					} else {
						SharedPrefs.getCurrentState(this).edit().putString("TripPicThumb", fileUri.toString()).commit();
					}
					// TripPic is stored before the bitmap is shown, as setImageBitmap reads it, and
					// newImage makes onPause send the photo.
					SharedPrefs.getCurrentState(this).edit().putString("TripPic", fileUri.toString()).commit();
					setImageBitmap();
					image.invalidate();
					newImage = true;

				}
			}
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private void setImageBitmap() {
		String dest = SharedPrefs.getCurrentState(this).getString("TripPic", null);
		if (!Utils.isEmpty(dest)) {
			Media.setImageBitmap(image, Uri.parse(dest));
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		originalText = tripText.getText().toString();
	}

	@Override
	protected void onPause() {
		String finalText = tripText.getText().toString();
		SharedPrefs.getCurrentState(this).edit().putString("TripInfo", finalText).commit();
		// send final state...
		if (!originalText.equals(finalText) || newImage) {
			// Nothing is sent while the stored state is MAIN; a missing state reads as "" and is
			// sent.
			if (!SharedPrefs.getCurrentState(this).getString("CurrentState", "").equals(MindrState.State.MAIN.toString())) {
				// The photo URI is included only when a new picture was taken; otherwise null is
				// passed.
				UpdateTripInfo.SendUpdate(this, finalText, newImage ? fileUri : null);
			}
		}
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Drops the bitmap while the screen is hidden; onStart loads it again.
		image.setImageBitmap(null);
		super.onStop();
	}

	@Override
	public void onRequestPermissionsResult(int permsRequestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
	    super.onRequestPermissionsResult(permsRequestCode, permissions, grantResults);
			// On denial both picture buttons are disabled, so fileUri can stay null without
			// takePic being reachable.
			if(!Utils.allPermissionsGranted(grantResults)) {
	    	findViewById(R.id.picTake).setEnabled(false);
	    	findViewById(R.id.picClear).setEnabled(false);
	    } else {
	    	setFileUris();
	    }
	}
}
