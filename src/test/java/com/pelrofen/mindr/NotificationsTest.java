/*
 * Robolectric tests of the notifications Notifications posts. setUp resets its static first-use
 * flags, and tapOf reads a posted notification by id, checks that its channel exists and returns
 * the intent its tap would send. One test shows that warning and emergency share the state id
 * NOT_ID_RUN and are removed by cancelState; the other answers MessageOfTheDay from a local
 * TestWebService and follows the tap into MOTDActivity.
 */
package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.pelrofen.mindr.appwidget.AppWidgetActionService;
import com.pelrofen.mindr.net.MOTDActivity;
import com.pelrofen.mindr.net.messages.MessageOfTheDay;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {
	private Application app;
	private NotificationManager nm;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		// Each test is a new process: the channels are registered again.
		for (String first : new String[] { "mMsgFirst", "mEmergFirst", "mWarnFirst", "mRunFirst" })
			ReflectionHelpers.setStaticField(Notifications.class, first, true);
	}

	private Intent tapOf(int id) {
		Notification n = shadowOf(nm).getNotification(id);
		// A notification posted on a channel that was never created fails here.
		assertNotNull(nm.getNotificationChannel(n.getChannelId()));
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void warningAndEmergencyArePostedAsTheStateNotificationAndOpenTheCurrentScreen() {
		Notifications.setWarning(app);
		assertEquals(AppWidgetActionService.CurrentIntent, tapOf(Notifications.NOT_ID_RUN).getStringExtra(AppWidgetActionService.ActionData));
		Notifications.setEmergency(app);
		assertEquals(AppWidgetActionService.CurrentIntent, tapOf(Notifications.NOT_ID_RUN).getStringExtra(AppWidgetActionService.ActionData));
		// Only one notification remains: the emergency replaced the warning under the same id.
		assertEquals(1, shadowOf(nm).size());

		Notifications.cancelState(app);
		assertEquals(0, shadowOf(nm).size());
	}

	@Test
	public void newMessagesFromTheServerRaiseTheMessagesNotificationWhichOpensThem() throws Exception {
		// Every request gets the same reply, a list with one message titled News.
		try (TestWebService server = new TestWebService(app, (path, query, body) ->
				"{\"m\":[{\"i\":7,\"t\":\"News\",\"m\":\"<p>Hello</p>\"}]}")) {
			// Runs inside the try so the server is stopped once the request is done.
			new MessageOfTheDay(app).execute();
		}

		// The messages notification is posted under NOT_ID_WARN.
		Intent tap = tapOf(Notifications.NOT_ID_WARN);
		assertEquals(MOTDActivity.class.getName(), tap.getComponent().getClassName());
		MOTDActivity screen = Robolectric.buildActivity(MOTDActivity.class, tap).setup().get();
		assertEquals("News", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		// Opening the messages screen takes its notification away.
		assertNull(shadowOf(nm).getNotification(Notifications.NOT_ID_WARN));
	}
}
