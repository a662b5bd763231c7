/*
 * Robolectric tests of location monitoring. The first sets the current profile's GPS-monitoring
 * setting to the prompt value and accepts the prompt dialog. It then checks that
 * LocationUpdateService is the next service the app started. The second disables the GPS provider
 * and starts that service. It waits until the service's listener thread is in a timed wait,
 * destroys the service and requires the thread to end within two seconds.
 */
package com.pelrofen.mindr.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.location.LocationManager;
import android.os.Looper;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LocationPromptTest {

	@Test
	public void acceptingGpsTheFirstTimeStartsLocationUpdates() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.getCurrentProfile(app).edit().putString(R.string.ProfileGPSMonitoringKey, LocationInfo.GPS_PROMPT).commit();
		Robolectric.buildActivity(LocationPromptActivity.class).setup();

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling the main looper runs the work the click posted before the started-service list is
		// read.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(LocationUpdateService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void destroyingTheServiceEndsItsWaitForGps() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		ServiceController<LocationUpdateService> service = Robolectric.buildService(LocationUpdateService.class).create().startCommand(0, 1);
		Thread poll = service.get().startListenerThread;
		// The loop also ends if the thread has already finished. Waiting for TIMED_WAITING makes
		// destroy arrive while the thread sits in its timed wait, not before it starts waiting.
		while (poll.isAlive() && poll.getState() != Thread.State.TIMED_WAITING)
			Thread.sleep(10);
		service.destroy();
		// The two-second limit makes a thread that never ends fail the assertion instead of
		// hanging the test.
		poll.join(2000);
		assertFalse(poll.isAlive());
	}
}
