package com.pelrofen.mindr.preference;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Takes a picture with the camera or chooses one from the gallery, or clears it, for an
 * ImagePreference. The picture is saved through Media under the ImageName extra, its thumbnail
 * under ThumbName at ThumbSize, and their Uris are stored under the ImagePref and ThumbPref keys.
 */
public class ImageSelectActivity extends Activity {

	private static final int TAKE_PIC = 1;
	private static final int CHOOSE_PIC = 2;

	private String imageName;
	private String thumbName;
	private String imagePref;
	private String thumbPref;
	private int thumbSize;
	/**
	 * The Media file type the files are saved as.
	 */
	private int saveID;

	private Uri fileUri;
	private Uri thumbUri;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.image_select);
		setTitle(R.string.ImageSelectTitle);

		Intent i = getIntent();
		imageName = i.getStringExtra(C.Extras.IMAGE_NAME);
		thumbName = i.getStringExtra(C.Extras.THUMB_NAME);
		if (thumbName == null && imageName != null) {
			thumbName = imageName + "Thumb";
		}
		imagePref = i.getStringExtra(C.Extras.IMAGE_PREF);
		thumbPref = i.getStringExtra(C.Extras.THUMB_PREF);
		thumbSize = i.getIntExtra(C.Extras.THUMB_SIZE, getResources().getDimensionPixelSize(R.dimen.thumbnail_size));
		saveID = i.getIntExtra(C.Extras.SAVE_ID, Media.FILE_TYPE_IMAGE);
		if (savedInstanceState != null) {
			fileUri = savedInstanceState.getParcelable("fileUri");
			thumbUri = savedInstanceState.getParcelable("thumbUri");
		}

		String thumb = thumbPref == null ? null : getPrefs().getString(thumbPref, null);
		if (!Utils.isEmpty(thumb)) {
			Media.setImageBitmap((ImageView) findViewById(R.id.imageSelectImage), Uri.parse(thumb));
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera may run while this screen is gone.
		outState.putParcelable("fileUri", fileUri);
		outState.putParcelable("thumbUri", thumbUri);
	}

	private SharedPreferences getPrefs() {
		return PreferenceManager.getDefaultSharedPreferences(this);
	}

	/**
	 * Makes the output Uris once storage may be written; until the permissions are granted the
	 * request is made and false returned, so the user taps again.
	 */
	private boolean setFileUris(String[] permissions) {
		if (!Utils.hasOrRequestAllPermissions(this, permissions)) {
			return false;
		}
		fileUri = Media.getOutputFileUri(this, imageName, saveID);
		thumbUri = Media.getOutputFileUri(this, thumbName, saveID);
		if (fileUri == null || thumbUri == null || !Media.checkOutputDir(this, saveID)) {
			Toast.makeText(this, R.string.TripInfoPicFileError, Toast.LENGTH_LONG).show();
			return false;
		}
		return true;
	}

	public void takePic(View view) {
		if (setFileUris(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA })) {
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(intent, TAKE_PIC);
		}
	}

	public void choosePic(View view) {
		if (setFileUris(new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE })) {
			Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
			intent.setType("image/*");
			startActivityForResult(intent, CHOOSE_PIC);
		}
	}

	public void clearPic(View view) {
		SharedPreferences prefs = getPrefs();
		deletePic(prefs.getString(imagePref, null));
		deletePic(prefs.getString(thumbPref, null));
		prefs.edit().remove(imagePref).remove(thumbPref).commit();
		setResult(RESULT_OK);
		finish();
	}

	public void cancelPic(View view) {
		setResult(RESULT_CANCELED);
		finish();
	}

	private static void deletePic(String uri) {
		if (!Utils.isEmpty(uri)) {
			File file = new File(Uri.parse(uri).getPath());
			if (file.exists()) {
				file.delete();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode != RESULT_OK || fileUri == null) {
			return;
		}
		if (requestCode == CHOOSE_PIC && (data == null || data.getData() == null || !copy(data.getData()))) {
			Toast.makeText(this, R.string.TripInfoPicError, Toast.LENGTH_SHORT).show();
			return;
		}
		if (!new File(fileUri.getPath()).exists()) {
			Toast.makeText(this, R.string.TripInfoPicError, Toast.LENGTH_SHORT).show();
			return;
		}
		// Without a thumbnail the picture itself stands in for it.
		Uri thumb = Media.createThumbnail(fileUri, thumbUri, thumbSize) ? thumbUri : fileUri;
		// The files keep their names, so the stored Uris carry the picture's time in their fragment,
		// which readers of the path pass over: each new picture is a change to the preferences.
		String time = Long.toString(System.currentTimeMillis());
		getPrefs().edit().putString(imagePref, fileUri.buildUpon().fragment(time).build().toString())
				.putString(thumbPref, thumb.buildUpon().fragment(time).build().toString()).commit();
		setResult(RESULT_OK);
		finish();
	}

	/**
	 * Copies the chosen picture into the output file.
	 */
	private boolean copy(Uri source) {
		try {
			InputStream in = getContentResolver().openInputStream(source);
			OutputStream out = new FileOutputStream(fileUri.getPath());
			try {
				byte[] buffer = new byte[8192];
				int len;
				while ((len = in.read(buffer)) > 0) {
					out.write(buffer, 0, len);
				}
			} finally {
				in.close();
				out.close();
			}
			return true;
		} catch (Exception e) {
			ErrorLog.logError(this, "ImageSelectActivity", "Could not copy the chosen picture", e);
			return false;
		}
	}
}
