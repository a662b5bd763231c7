package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.preference.EditTextPreference;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.WarningActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class WarningCallTest {

	@Test
	public void theCallerAndPictureChosenShowOnTheDiscreetWarning() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
		File picked = new File(app.getFilesDir(), "picked.png");
		ImageIO.write(new BufferedImage(300, 200, BufferedImage.TYPE_INT_RGB), "png", picked);

		WarningCallPreferencesActivity screen = Robolectric.buildActivity(WarningCallPreferencesActivity.class).setup().get();
		String numberKey = app.getString(R.string.PrefWarningCallNumberKey);
		PreferenceClicks.click(screen, numberKey);
		EditTextPreference number = (EditTextPreference) screen.findPreference(numberKey);
		number.getEditText().setText("Mum");
		PreferenceClicks.clickPositive(number.getDialog());

		PreferenceClicks.click(screen, app.getString(R.string.PrefWarningCallImageKey));
		ImageSelectActivity select = Robolectric.buildActivity(ImageSelectActivity.class,
				shadowOf(screen).getNextStartedActivity()).setup().get();
		select.findViewById(R.id.imageChoose).performClick();
		Intent gallery = shadowOf(select).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
		shadowOf(select).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertTrue(select.isFinishing());

		// The picture is saved under its name, and the thumbnail beside it.
		SharedPrefs settings = SharedPrefs.getDefaultSharedPreferences(app);
		String image = Uri.parse(settings.getString(R.string.PrefWarningCallImageKey, "")).getPath();
		String thumb = Uri.parse(settings.getString(R.string.PrefWarningCallImageThumbKey, "")).getPath();
		assertTrue(image.endsWith("IMG_WarningCall.jpg") && new File(image).length() == picked.length());
		assertTrue(thumb.endsWith("IMG_WarningCallThumb.jpg") && new File(thumb).exists());

		// A profile that hides the warning page shows the call instead (silent: no player here).
		SharedPrefs.getCurrentProfile(app).edit().putBoolean(R.string.ProfileHideWarningPageKey, true)
				.putBoolean(R.string.ProfileWarningMuteKey, true).commit();
		MindrState.setState(app, MindrState.State.WARNING);
		WarningActivity warning = Robolectric.buildActivity(WarningActivity.class).setup().get();
		assertEquals("Mum", ((TextView) warning.findViewById(R.id.contactText)).getText().toString());
		BitmapDrawable shown = (BitmapDrawable) ((ImageView) warning.findViewById(R.id.contactImage)).getDrawable();
		assertNotNull(shown.getBitmap());
		assertEquals(96, Math.max(shown.getBitmap().getWidth(), shown.getBitmap().getHeight()));
	}
}
