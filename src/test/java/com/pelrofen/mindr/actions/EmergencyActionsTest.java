/*
 * Robolectric tests of the emergency contact actions against a local SMTP server. setUp grants the
 * phone permissions, reports telephony and a SIM subscription, and runs AsyncTask work inline. It
 * also points the user's mail account at the server and stores one e-mail contact, two SMS
 * contacts and one phone contact. The first test lets a warning run out and checks the call, the
 * mail and the text, then checks that a restart sends cancel messages and calls nobody. The second
 * checks that the ping service starts once across a re-created screen, and that mail is out when
 * the e-mail service returns.
 */
package com.pelrofen.mindr.actions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.telephony.SmsManager;
import android.telephony.SubscriptionManager;

import com.pelrofen.mindr.EmergencyActivity;
import com.pelrofen.mindr.EmergencyPingService;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.ProtectrServiceA;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.SmtpTestServer;
import com.pelrofen.mindr.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Executors;

@RunWith(RobolectricTestRunner.class)
public class EmergencyActionsTest {
	private Application app;
	private SmtpTestServer smtp;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(Manifest.permission.SEND_SMS, Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
		// Telephony is reported present, so the device counts as one that can text and call.
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
		// A device with a SIM: the SMS subscription is known without the telephony service.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", 1);
		// AsyncTask work runs on the calling thread, so mail is sent before the assertions read
		// the server.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		smtp = new SmtpTestServer();
		// The user's own mail account, pointing at the local server, and one contact of each kind;
		// the second SMS contact is not confirmed yet.
		SharedPrefs.getDefaultSharedPreferences(app).edit()
				.putBoolean(R.string.PrefEmailDefaultKey, false)
				.putString(R.string.PrefEmailServerKey, "127.0.0.1")
				.putString(R.string.PrefEmailPortKey, "" + smtp.getPort())
				.putString(R.string.PrefEmailAcctKey, "me")
				.putString(R.string.PrefEmailPassKey, "secret")
				.putString(R.string.PrefEmailAddrKey, "me@example.org")
				.putString(R.string.PrefEmailSecurityKey, "0")
				.putString(R.string.PreferenceEMailKey, "Ann||ann@example.org")
				.putString(R.string.PreferenceSMSKey, "Bob||5550001\n* ||5550002")
				.putString(R.string.PreferencePhoneKey, "Cy||5550003")
				.commit();
	}

	@After
	public void tearDown() throws Exception {
		smtp.close();
		// mSubId is put back to the default subscription so later tests don't inherit the SIM set
		// above.
		ReflectionHelpers.setField(SmsManager.getDefault(), "mSubId", SubscriptionManager.DEFAULT_SUBSCRIPTION_ID);
	}

	/** Runs the started e-mail and SMS services as Android would. */
	private void runStartedServices() {
		// Drains every started-service intent, running the e-mail and SMS ones through
		// onHandleIntent and skipping the rest, then idles the main looper for posted work.
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			String name = i.getComponent().getClassName();
			if (name.equals(EmailService.class.getName())) {
				Robolectric.buildService(EmailService.class, i).create().get().onHandleIntent(i);
			} else if (name.equals(SMSService.class.getName())) {
				Robolectric.buildService(SMSService.class, i).create().get().onHandleIntent(i);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String lastSMS() {
		SmsManager sms = SmsManager.getDefault();
		// The last destination must be the first SMS number, the confirmed contact; the multipart
		// parts are joined back into one text.
		assertEquals("5550001", shadowOf(sms).getLastSentMultipartTextMessageParams().getDestinationAddress());
		return String.join("", shadowOf(sms).getLastSentMultipartTextMessageParams().getParts());
	}

	@Test
	public void emergencyFromWarningEndReachesContactsAndRestartCancels() throws Exception {
		// The trip details that the emergency mail must carry.
		SharedPrefs.getCurrentState(app).edit().putString("TripInfo", "Blue van to the lake").commit();
		// The state goes from RUNNING to WARNING and the warning alarm is set before the state
		// service starts.
		MindrState.setState(app, MindrState.State.RUNNING);
		MindrState.setState(app, MindrState.State.WARNING);
		MindrState.setAlarm(app, MindrState.State.WARNING);
		Robolectric.buildService(ProtectrServiceA.class).create().startCommand(0, 0);

		// The warning runs out and the state service raises the emergency screen.
		shadowOf(Looper.getMainLooper()).runToEndOfTasks();
		// Once the main looper's queued tasks have run, the warning has run out and the state is
		// EMERGENCY.
		assertEquals(MindrState.State.EMERGENCY, MindrState.getState(app));
		Intent screen = shadowOf(app).getNextStartedActivity();
		assertEquals(EmergencyActivity.class.getName(), screen.getComponent().getClassName());
		EmergencyActivity emergency = Robolectric.buildActivity(EmergencyActivity.class, screen).setup().get();

		// Building the emergency screen has started a call to the phone contact's number.
		Intent call = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:5550003", call.getDataString());

		runStartedServices();
		String mail = smtp.nextMessage();
		assertNotNull(mail);
		// The mail must name the e-mail contact's address and include the trip text and the
		// TripStart value from the state; the text must be the default emergency SMS.
		assertTrue(mail.contains("To: ann@example.org"));
		assertTrue(mail.contains("Blue van to the lake"));
		assertTrue(mail.contains(SharedPrefs.getCurrentState(app).getString("TripStart", null)));
		assertEquals(Utils.getDefaultSMSMessage(app, R.string.emergencySMS), lastSMS());

		// Restarting monitoring sends the cancel mail and text, and calls nobody.
		emergency.findViewById(R.id.restartMonitorButton).performClick();
		// The restart button's services now send the cancel subject and the cancel SMS.
		runStartedServices();
		mail = smtp.nextMessage();
		assertNotNull(mail);
		assertTrue(mail.contains("Subject: " + app.getString(R.string.emergencyCancelEmailSubject)));
		assertEquals(Utils.getDefaultSMSMessage(app, R.string.emergencyCancelSMS), lastSMS());
		// Every remaining started activity is drained, and none of them may be a call.
		Intent next;
		while ((next = shadowOf(app).getNextStartedActivity()) != null) {
			assertTrue(!Intent.ACTION_CALL.equals(next.getAction()));
		}
	}

	@Test
	public void anEmergencyIsRaisedOnceAndItsMailIsSentWhileItsServiceRuns() throws Exception {
		// With contacts off, a re-created emergency screen starts nothing again.
		SharedPrefs.getDefaultSharedPreferences(app).edit().putBoolean("GDisableContacts", true).commit();
		MindrState.setState(app, MindrState.State.EMERGENCY);
		// Setup followed by recreate gives two creations of the screen in EMERGENCY with contacts
		// off.
		Robolectric.buildActivity(EmergencyActivity.class).setup().recreate();
		// Counts ping-service starts among all queued service starts; exactly one must appear
		// across both creations.
		int pings = 0;
		Intent i;
		while ((i = shadowOf(app).getNextStartedService()) != null) {
			pings += i.getComponent().getClassName().equals(EmergencyPingService.class.getName()) ? 1 : 0;
		}
		assertEquals(1, pings);

		// Android stops the e-mail service once onHandleIntent returns: the mail is out by then.
		ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
		// With a background executor the send leaves the calling thread; the intent names one
		// recipient in the stored contact format.
		i = new Intent(app, EmailService.class).putExtra("com.pelrofen.mindr.Recipient", "Ann||ann@example.org");
		Robolectric.buildService(EmailService.class, i).create().get().onHandleIntent(i);
		// sent() is read right after onHandleIntent returns, so the send must have finished by
		// then.
		assertNotNull(smtp.sent());
	}
}
