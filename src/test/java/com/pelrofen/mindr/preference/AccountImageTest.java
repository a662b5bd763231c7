/*
 * Chooses a picture for the account image and checks that each choice reaches the server while
 * logged in. The local server queues the body of every "upim" request, and the test thread reads
 * that queue. Each choice writes a picture file and opens ImageSelectActivity with the
 * account-image preference's intent. It hands back a gallery result and runs the AsyncWebService
 * intent that the choice started. Two choices with different contents must each be uploaded, and
 * the first must carry the stored login token.
 */
package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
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
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AccountImageTest {
	private final Application app = RuntimeEnvironment.getApplication();

	/**
	 * Chooses a picture holding content through the account image's ImageSelectActivity, with the
	 * account screen paused meanwhile, and runs the web message that the choice sends.
	 */
	private void choose(ActivityController<AccountInfoPreferencesActivity> screen, String content) throws Exception {
		// Each call overwrites the same file. The second upload holding the new content shows that
		// the file is read again for each choice.
		File picture = new File(app.getFilesDir(), "gallery.jpg");
		try (FileOutputStream out = new FileOutputStream(picture)) {
			out.write(content.getBytes());
		}
		Intent select = screen.get().findPreference(app.getString(R.string.PrefAccountImageKey)).getIntent();
		// Pausing and resuming the account screen around the choice mirrors it being covered by
		// the chooser.
		screen.pause();
		ImageSelectActivity chooser = Robolectric.buildActivity(ImageSelectActivity.class, select).setup().get();
		chooser.choosePic(null);
		Intent gallery = shadowOf(chooser).getNextStartedActivityForResult().intent;
		shadowOf(chooser).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
		// This assumes the upload is the next started service. The test clears services started
		// during setup for that reason.
		Robolectric.buildIntentService(AsyncWebService.class, shadowOf(app).getNextStartedService()).create().handleIntent();
		screen.resume();
	}

	@Test
	public void eachNewAccountImageReachesTheServerWhileLoggedIn() throws Exception {
		final BlockingQueue<String> uploads = new LinkedBlockingQueue<>();
		try (TestWebService server = new TestWebService(app, (path, query, body) -> {
			if (path.equals("upim")) {
				uploads.add(body);
			}
			return "{}";
		})) {
			SharedPrefs.getDefaultSharedPreferences(app).edit().putString("LoginToken", "token1").commit();
			shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
			ActivityController<AccountInfoPreferencesActivity> screen = Robolectric.buildActivity(AccountInfoPreferencesActivity.class).setup();
			// Drops services started while the screen was set up, so the next started service in
			// choose is the upload.
			shadowOf(app).clearStartedServices();

			choose(screen, "image-bytes-42");
			// Waits up to ten seconds for the server thread to queue the upload body.
			String first = uploads.poll(10, TimeUnit.SECONDS);
			assertTrue(first.contains("image-bytes-42") && first.contains("token1"));
			choose(screen, "other-image-43");
			assertTrue(uploads.poll(10, TimeUnit.SECONDS).contains("other-image-43"));
		}
	}
}
