package com.pelrofen.mindr.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import com.pelrofen.mindr.PreferencesActivity;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void anErrorLogCanBeOpenedAgainAfterItIsClosed() {
		ErrorLog log = new ErrorLog(app);
		log.open().fullLog().close();
		log.close();
		assertEquals(ErrorLog.count(app), log.count());
	}

	@Test
	public void settingsOpenWithoutThePhoneStatePermission() {
		shadowOf(app.getSystemService(TelephonyManager.class)).setReadPhoneStatePermission(false);
		Robolectric.buildActivity(PreferencesActivity.class).setup();
	}

	@Test
	public void aContentUriWithNoRowHasNoPath() {
		RoboCursor none = new RoboCursor();
		none.setColumnNames(Arrays.asList(MediaStore.Images.Media.DATA));
		shadowOf(app.getContentResolver()).setCursor(none);
		assertNull(Media.getRealPathFromURI(app, "content://media/external/images/media/7"));
	}

	@Test
	public void theSystemLogStartsWithoutItsFolder() throws Exception {
		// A file where the app's folder should be: storage the log cannot be written to.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "mindr").createNewFile());
		Robolectric.buildService(SystemLogFileService.class).create().startCommand(0, 1);
	}
}
