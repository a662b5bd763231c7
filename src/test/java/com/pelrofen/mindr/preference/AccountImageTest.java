package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.TestWebService;
import com.pelrofen.mindr.net.AsyncWebService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountImageTest {

	@Test
	public void aNewAccountImageReachesTheServerWhileLoggedIn() throws Exception {
		final StringBuilder received = new StringBuilder();
		final CountDownLatch uploaded = new CountDownLatch(1);
		Application app = RuntimeEnvironment.getApplication();
		try (TestWebService server = new TestWebService(app, (path, query, body) -> {
			if (path.equals("upim")) {
				received.append(body);
				uploaded.countDown();
			}
			return "{}";
		})) {
			SharedPrefs.getDefaultSharedPreferences(app).edit().putString("LoginToken", "token1").commit();
			File image = new File(app.getFilesDir(), "account.jpg");
			try (FileOutputStream out = new FileOutputStream(image)) {
				out.write("image-bytes-42".getBytes());
			}
			ActivityController<AccountInfoPreferencesActivity> screen = Robolectric.buildActivity(AccountInfoPreferencesActivity.class).setup();
			shadowOf(app).clearStartedServices();

			// The image screen is in front when the new image is stored.
			screen.pause();
			SharedPrefs.getDefaultSharedPreferences(app).edit()
					.putString(R.string.PrefAccountImageKey, Uri.fromFile(image).toString()).commit();
			Robolectric.buildIntentService(AsyncWebService.class, shadowOf(app).getNextStartedService()).create().handleIntent();

			assertTrue(uploaded.await(10, TimeUnit.SECONDS));
			assertTrue(received.toString().contains("image-bytes-42"));
			assertTrue(received.toString().contains("token1"));
		}
	}
}
