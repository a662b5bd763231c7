/*
 * Robolectric tests of the run screen's display modes and of the trip-info photo. The first test
 * starts the screen in RUNNING with the trial a day ahead, picks each of the five modes through
 * the menu's dialog and checks which background views show. It then stores the clock mode in the
 * profile and pauses and resumes, so the screen must apply the stored mode. The second test opens
 * trip info from the run screen's menu, writes a PNG to that screen's output file and hands it a
 * camera result. DeviceWallpaper gives WallpaperManager a fixed drawable, so the wallpaper mode
 * can be checked by identity.
 */
package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.WallpaperManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Config registers DeviceWallpaper for every test in this class, so a WallpaperManager.getDrawable
 * call made by the app returns the shadow's drawable.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = RunScreenTest.DeviceWallpaper.class)
public class RunScreenTest {

	/**
	 * The device's wallpaper. Robolectric 4.18's own WallpaperManager shadow names classes newer
	 * than SDK 35 and cannot load here.
	 */
	@Implements(WallpaperManager.class)
	public static class DeviceWallpaper {
		/**
		 * A single static instance, so assertSame can prove the image view shows exactly what the
		 * wallpaper call returned.
		 */
		static final Drawable WALLPAPER = new ColorDrawable(Color.BLUE);

		@Implementation
		protected Drawable getDrawable() {
			return WALLPAPER;
		}
	}

	/**
	 * True only for VISIBLE, so INVISIBLE and GONE both count as hidden.
	 */
	private static boolean shown(View v) {
		return v.getVisibility() == View.VISIBLE;
	}

	@Test
	public void eachRunScreenModeShowsItsViews() {
		Application app = RuntimeEnvironment.getApplication();
		// Behind the trial check, as the EULA's acceptance leaves it.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong("TrialExpiryTime", System.currentTimeMillis() + 86400000L).commit();
		// The state is set before the activity is built, so the screen is created in RUNNING.
		MindrState.setState(app, MindrState.State.RUNNING);
		ActivityController<RunningActivity> controller = Robolectric.buildActivity(RunningActivity.class).setup();
		RunningActivity activity = controller.get();
		View buttons = activity.findViewById(R.id.buttonBackground);
		View bar = activity.findViewById(R.id.buttonBar);
		View clock = activity.findViewById(R.id.clockBackground);
		ImageView image = (ImageView) activity.findViewById(R.id.imageBackground);

		// Modes in the order of runScreenModeArray: default, clock, black, white, wallpaper.
		for (int mode = 0; mode <= 4; mode++) {
			// Each pass opens the menu's dialog anew and clicks the item at index mode, then idles
			// the main looper so posted work lands before the checks.
			shadowOf(activity).clickMenuItem(R.id.RunScreenMenu);
			shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(mode);
			shadowOf(Looper.getMainLooper()).idle();

			// Worked case: mode 0 shows only the buttons and the bar, mode 1 only the clock, and
			// modes 2 to 4 only the image.
			assertEquals(mode == 0, shown(buttons));
			assertEquals(mode == 0, shown(bar));
			assertEquals(mode == 1, shown(clock));
			assertEquals(mode >= 2, shown(image));
			// Black and white are read from the image's ColorDrawable background; wallpaper, the
			// last mode, is checked after the loop.
			if (mode == 2 || mode == 3)
				assertEquals(mode == 2 ? Color.BLACK : Color.WHITE, ((ColorDrawable) image.getBackground()).getColor());
		}
		assertSame(DeviceWallpaper.WALLPAPER, image.getDrawable());

		// The choice is the profile's, and the screen shows the profile's mode when it comes back.
		SharedPrefs.getCurrentProfile(app).edit().putInt(R.string.ProfileRunScreenKey, 1).commit();
		// Pausing and resuming makes the screen read the profile again; with mode 1 the image is
		// hidden and left with no drawable.
		controller.pause().resume();
		assertEquals(true, shown(clock));
		assertEquals(false, shown(image));
		assertNull(image.getDrawable());
	}

	@Test
	public void theFirstTripPhotoTakenIsShown() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putLong("TrialExpiryTime", System.currentTimeMillis() + 86400000L).commit();
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA);
		MindrState.setState(app, MindrState.State.RUNNING);
		RunningActivity running = Robolectric.buildActivity(RunningActivity.class).setup().get();
		shadowOf(running).clickMenuItem(R.id.TripInfoMenu);
		// Built from the intent that the menu click started, so the trip screen receives whatever
		// the run screen put in that intent.
		TripInfoActivity trip = Robolectric.buildActivity(TripInfoActivity.class, shadowOf(running).getNextStartedActivity()).setup().get();

		// The camera writes its picture to the screen's output file and returns (Robolectric has no
		// media provider for takePic's camera intent).
		Uri photo = ReflectionHelpers.getField(trip, "fileUri");
		try (FileOutputStream out = new FileOutputStream(photo.getPath())) {
			// An 8-pixel-wide picture, so a width of 8 below shows that this file is the one
			// decoded.
			Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		// Request code 1 with null data, so the picture can only come from the file written above.
		trip.onActivityResult(1, Activity.RESULT_OK, null);
		assertEquals(8, ((BitmapDrawable) ((ImageView) trip.findViewById(R.id.tripInfoImage)).getDrawable()).getBitmap().getWidth());
	}
}
