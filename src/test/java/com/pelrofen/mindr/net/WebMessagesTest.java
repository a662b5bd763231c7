/*
 * Each test sets the server's answer function, triggers an app action (a screen tap, a widget
 * intent or a direct message send) and runs the AsyncWebService intent it starts. It then waits
 * for a recorded request, a stored preference, a dialog or an app state. Requests are recorded
 * into a shared list on the server's threads while the test thread reads it, and the answer
 * function can be swapped between steps. The sessions set lets a test make the server refuse a
 * stored token at any point.
 */
package com.pelrofen.mindr.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.TestWebService;
import com.pelrofen.mindr.appwidget.AppWidgetActionService;
import com.pelrofen.mindr.net.messages.RegisterDevice;
import com.pelrofen.mindr.net.messages.status.Checkin;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Utils;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.function.Function;
import java.util.function.Supplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The app's web-service messages against a small server started here on 127.0.0.1, with
 * sysWSURL pointing at it. Each request is answered from what it carries.
 */
@RunWith(RobolectricTestRunner.class)
public class WebMessagesTest {
	private Application app;
	private SharedPrefs prefs;
	private TestWebService server;
	/** Each request's form values, with its path under "path". */
	private final List<Map<String, String>> requests = new CopyOnWriteArrayList<>();
	/**
	 * Every request gets an empty JSON object until a test replaces this. It is volatile because
	 * server threads read it while the test thread swaps it.
	 */
	private volatile Function<Map<String, String>, String> answer = r -> "{}";
	/** The login tokens the server still accepts. */
	private final Set<String> sessions = new CopyOnWriteArraySet<>();

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		prefs = SharedPrefs.getDefaultSharedPreferences(app);
		// Query and body values go into one map, with body values overwriting query values of the
		// same name. The map is recorded only after the answer is computed, so a request seen in
		// the list has already been answered.
		server = new TestWebService(app, (path, query, body) -> {
			Map<String, String> r = new HashMap<>();
			parse(query, r);
			parse(body, r);
			r.put("path", path);
			String out = answer.apply(r);
			requests.add(r);
			return out;
		});
	}

	@After
	public void tearDown() {
		// The server is closed after each test, whether it passed or failed.
		server.close();
	}

	/**
	 * A null or empty form adds nothing. Each pair is split at its first "=", so "a=b=c" gives a →
	 * "b=c", and a name with no "=" maps to "". A repeated name keeps its last value.
	 */
	private static void parse(String form, Map<String, String> into) {
		if (form == null || form.isEmpty())
			return;
		for (String pair : form.split("&")) {
			String[] kv = pair.split("=", 2);
			into.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
					kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
		}
	}

	/** Runs the main looper until the condition holds (background sends run on real threads). */
	private <T> T waitFor(Supplier<T> condition) throws InterruptedException {
		// The deadline is ten seconds from the first call. Each pass idles the main looper so
		// callbacks posted by background threads can run. Null and Boolean.FALSE both mean "not
		// yet", so callers can wait for an object, a true flag or a non-null string alike.
		long end = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			T value = condition.get();
			if (value != null && !Boolean.FALSE.equals(value))
				return value;
			// fail throws, so this also ends the loop.
			if (System.currentTimeMillis() > end)
				fail("timed out");
			Thread.sleep(20);
		}
	}

	/**
	 * Returns the first recorded request with exactly this path, waiting until one arrives.
	 */
	private Map<String, String> request(String path) throws InterruptedException {
		return waitFor(() -> requests.stream().filter(r -> r.get("path").equals(path)).findFirst().orElse(null));
	}

	/** Runs the AsyncWebService intent the app started last, as Android would. */
	private IntentServiceController<AsyncWebService> runWebService() {
		// Pending started-service intents are taken in order, and any that are not for
		// AsyncWebService are discarded. This picks the earliest pending AsyncWebService intent,
		// and the assertion fails if the queue runs out first.
		Intent intent;
		do {
			intent = shadowOf(app).getNextStartedService();
			assertNotNull("AsyncWebService was not started", intent);
		} while (!intent.getComponent().getClassName().equals(AsyncWebService.class.getName()));
		// handleIntent handles the intent on the test thread. Anything the service hands to other
		// threads still has to be awaited with waitFor.
		return Robolectric.buildIntentService(AsyncWebService.class, intent).create().handleIntent();
	}

	/**
	 * Stores a complete session, with an expiry 30 days ahead. The server then answers v 0 only
	 * when "au" is a token still in sessions and "cs" equals "cs1", and v 5 otherwise. Clearing
	 * sessions afterwards therefore makes every later request refused.
	 */
	private void loggedIn() {
		sessions.add("tok");
		prefs.edit().putString("Login", "ann@example.com").putString("Rands", "1z").putString("LoginToken", "tok")
				.putString("csrf", "cs1").putString("DID", "D1")
				.putLong("SExpiry", System.currentTimeMillis() + 30 * Utils.DAY).commit();
		answer = r -> sessions.contains(r.get("au")) && "cs1".equals(r.get("cs")) ? "{\"v\":0}" : "{\"v\":5}";
	}

	@Test
	public void loginStoresTheSessionAndAWrongPasswordStoresNothing() throws Exception {
		// The expiry is in seconds, 90 days ahead, and is sent encoded with Utils.encodeTime. The
		// stored SExpiry is expected in milliseconds, hence expiry * 1000.
		final long expiry = System.currentTimeMillis() / 1000 + 90 * 24 * 3600;
		// Only the exact name and password get the full session reply. Any other pair gets v 1.
		answer = r -> "ann@example.com".equals(r.get("n")) && "secret".equals(r.get("p"))
				? "{\"v\":0,\"u\":\"1z\",\"au\":\"tok\",\"cs\":\"cs1\",\"c\":\"G1\",\"s\":\"Gold\",\"e\":\"" + Utils.encodeTime(expiry) + "\"}"
				: "{\"v\":1}";
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		((EditText) login.findViewById(R.id.login)).setText("ann@example.com");
		((EditText) login.findViewById(R.id.password)).setText("wrong");
		login.findViewById(R.id.okButton).performClick();

		// 1 is the screen's wrong-password dialog.
		assertTrue(waitFor(() -> shadowOf(login).getDialogById(1)).isShowing());
		// A refused password must leave no token or Rands behind.
		assertNull(prefs.getString("LoginToken", null));
		assertNull(prefs.getString("Rands", null));

		((EditText) login.findViewById(R.id.password)).setText("secret");
		login.findViewById(R.id.okButton).performClick();

		// A successful login finishes the screen, and waitFor returns once isFinishing is true.
		waitFor(login::isFinishing);
		assertEquals("ann@example.com", prefs.getString("Login", null));
		assertEquals("1z", prefs.getString("Rands", null));
		assertEquals("tok", prefs.getString("LoginToken", null));
		assertEquals("cs1", prefs.getString("csrf", null));
		assertEquals("Gold", prefs.getString("SName", null));
		assertEquals(expiry * 1000, prefs.getLong("SExpiry", 0));
	}

	@Test
	public void logoutWithThePasswordClearsTheSession() throws Exception {
		loggedIn();
		// Logout is accepted only when the stored device id D1 and the typed password are both
		// sent.
		answer = r -> "D1".equals(r.get("d")) && "secret".equals(r.get("p")) ? "{\"v\":0}" : "{\"v\":1}";
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.logout).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("secret");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The login form replaces the account view.
		waitFor(() -> login.findViewById(R.id.okButton));
		assertNull(prefs.getString("LoginToken", null));
		assertNull(prefs.getString("Rands", null));
		assertNull(prefs.getString("SName", null));
		// flogout stays false for a logout the user asked for. The refused-status test below
		// expects it to be true.
		assertFalse(prefs.getBoolean("flogout", false));
	}

	@Test
	public void aRefusedLogoutOrReloginShowsTheServersError() throws Exception {
		loggedIn();
		// Every request is refused with v 2.
		answer = r -> "{\"v\":2}";
		final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();

		login.findViewById(R.id.logout).performClick();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(prompt).getView()).setText("secret");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// 2 is the screen's unknown-user dialog, shown over the account view.
		assertTrue(waitFor(() -> shadowOf(login).getDialogById(2)).isShowing());

		// The server no longer knows the stored session: 5 is the session-ended dialog.
		answer = r -> "{\"v\":5}";
		login.findViewById(R.id.refresh).performClick();
		assertTrue(waitFor(() -> shadowOf(login).getDialogById(5)).isShowing());
	}

	@Test
	public void registeredDeviceIdIsStoredAndTheMessagesOfTheDayAreShown() throws Exception {
		// The device path answers with "D" followed by the sent "i" value, or with an empty object
		// when "i" is absent. Any other path reads "i" as a message number and returns one message
		// numbered one higher, titled with the sent "d".
		answer = r -> {
			if (r.get("path").equals("mindr_user/device"))
				return r.containsKey("i") ? "{\"d\":\"D" + r.get("i") + "\"}" : "{}";
			long last = Long.parseLong(r.get("i"));
			return "{\"m\":[{\"i\":" + (last + 1) + ",\"t\":\"Hello " + r.get("d") + "\",\"m\":\"<p>Welcome</p>\"}]}";
		};

		AsyncWebService.sendMessage(app, new RegisterDevice(app, true));
		runWebService();
		// The stored id is the device's "i" value with the server's "D" prefix.
		assertEquals("D5e1f2a3b4c5d6e7f", waitFor(() -> prefs.getString("DID", null)));

		MOTD.update(app);
		runWebService();
		// countNew throwing is treated as "not yet", as the store may still be being written.
		waitFor(() -> {
			try {
				return new MOTD(app).countNew() == 1;
			} catch (RuntimeException stillWriting) {
				return false;
			}
		});

		MOTDActivity screen = Robolectric.buildActivity(MOTDActivity.class).setup().get();
		assertFalse(screen.isFinishing());
		// The title shows the device id the app sent as "d", which it stored from the registration
		// above.
		assertEquals("Hello D5e1f2a3b4c5d6e7f", ((TextView) screen.findViewById(R.id.title)).getText().toString());
		assertTrue(shadowOf((WebView) screen.findViewById(R.id.motd)).getLastLoadData().data.contains("Welcome"));
	}

	@Test
	public void aCheckinReachesTheServerAsStatus() throws Exception {
		loggedIn();
		// The widget's check-in intent makes the widget service start an AsyncWebService send.
		Intent checkin = new Intent(app, AppWidgetActionService.class)
				.putExtra(AppWidgetActionService.ActionData, AppWidgetActionService.CheckinIntent);
		Robolectric.buildIntentService(AppWidgetActionService.class, checkin).create().handleIntent();
		runWebService();

		Map<String, String> status = request("checkin");
		assertEquals("tok", status.get("au"));
		assertEquals("D1", status.get("d"));
		// The status carries the token, the device id and a "t" value. The token survives because
		// the server answered v 0.
		assertNotNull(status.get("t"));
		assertEquals("tok", prefs.getString("LoginToken", null));
	}

	@Test
	public void aStatusTheServerRefusesLogsOutForcedly() throws Exception {
		loggedIn();
		// With no accepted tokens, the check-in gets v 5.
		sessions.clear();

		AsyncWebService.sendMessage(app, new Checkin(app));
		runWebService();
		request("checkin");

		// A refused status sets flogout and removes the session values, unlike the user logout
		// above.
		assertTrue(waitFor(() -> prefs.getBoolean("flogout", false)));
		assertNull(prefs.getString("LoginToken", null));
		assertNull(prefs.getString("Rands", null));
	}

	@Test
	public void serverCommandsInAnAnswerAreCarriedOut() throws Exception {
		loggedIn();
		MindrState.setState(app, MindrState.State.RUNNING);
		// A "stop" command in an answer moves the app from RUNNING to MAIN.
		answer = r -> "{\"v\":0,\"a\":[{\"c\":\"stop\"}]}";

		AsyncWebService.sendMessage(app, new Checkin(app));
		runWebService();

		waitFor(() -> MindrState.getState(app) == MindrState.State.MAIN);
	}

	@Test
	public void anUpgradeCommandComparesTheVersionsByNumber() throws Exception {
		loggedIn();
		// The installed version name becomes 1.0.10.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.0.10";
		MindrState.setState(app, MindrState.State.RUNNING);
		// 1.0.9 is lower than 1.0.10 by number, although "1.0.9" sorts after "1.0.10" as text. The
		// second entry names a preference "seen".
		answer = r -> "{\"v\":0,\"a\":[{\"c\":\"upgrade\",\"v\":\"1.0.9\"},{\"n\":\"seen\",\"v\":\"1\"}]}";

		AsyncWebService.sendMessage(app, new Checkin(app));
		runWebService();
		// Waiting for "seen" shows the answer was processed, so the unchanged RUNNING state is
		// final.
		waitFor(() -> prefs.getString("seen", null));
		assertEquals(MindrState.State.RUNNING, MindrState.getState(app));

		// 1.0.11 is higher than 1.0.10, so this upgrade command stops monitoring.
		answer = r -> "{\"v\":0,\"a\":[{\"c\":\"upgrade\",\"v\":\"1.0.11\"}]}";
		AsyncWebService.sendMessage(app, new Checkin(app));
		runWebService();
		waitFor(() -> MindrState.getState(app) == MindrState.State.MAIN);
	}

	@Test
	public void aCheckinSentOfflineWaitsInTheQueueUntilTheNetworkIsBack() throws Exception {
		loggedIn();
		ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
		NetworkInfo online = cm.getActiveNetworkInfo();
		// The original network info is kept so it can be restored later.
		shadowOf(cm).setActiveNetworkInfo(null);

		AsyncWebService.sendMessage(app, new Checkin(app));
		// The service handles it on its own worker, and ends with the message in its queue, which
		// it saves.
		ServiceController<AsyncWebService> service = Robolectric.buildService(AsyncWebService.class,
				shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		// The service stops itself once its worker has finished with the message.
		waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
		service.destroy();
		assertTrue(requests.isEmpty());
		// Nothing reached the server, and the queue file "mq" was written.
		assertTrue(app.getFileStreamPath("mq").exists());

		shadowOf(cm).setActiveNetworkInfo(online);
		// The connection check comes five minutes later.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		runWebService();

		assertEquals("tok", request("checkin").get("au"));
	}
}
