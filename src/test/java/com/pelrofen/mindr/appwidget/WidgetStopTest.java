package com.pelrofen.mindr.appwidget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.EmergencyActivity;
import com.pelrofen.mindr.EmergencyPingService;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WidgetStopTest {

	@Test
	public void emergencyEndedFromWidgetIsRaisedAgainNextTime() {
		Application app = RuntimeEnvironment.getApplication();
		SharedPrefs.restoreProfile(app, R.string.ProfileDefault1);
		MindrState.setState(app, MindrState.State.EMERGENCY);
		Robolectric.buildActivity(EmergencyActivity.class).setup();
		assertEquals(EmergencyPingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

		Intent stop = new Intent(app, AppWidgetActionService.class).putExtra(AppWidgetActionService.ActionData, AppWidgetActionService.StopIntent);
		Robolectric.buildService(AppWidgetActionService.class, stop).create().get().onHandleIntent(stop);

		assertEquals(MindrState.State.MAIN, MindrState.getState(app));
		assertNull(SharedPrefs.getCurrentState(app).getString(C.Prefs.EmergencyText, null));
		Intent stopped;
		while ((stopped = shadowOf(app).getNextStoppedService()) != null
				&& !EmergencyPingService.class.getName().equals(stopped.getComponent().getClassName())) {
		}
		assertNotNull(stopped);

		MindrState.setState(app, MindrState.State.EMERGENCY);
		shadowOf(app).clearStartedServices();
		Robolectric.buildActivity(EmergencyActivity.class).setup();
		assertEquals(EmergencyPingService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
