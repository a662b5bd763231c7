package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.TimeUnit;

/**
 * The app's first start as Android would run it, taken as a user would: the EULA accepted, the
 * privacy policy closed, the permissions notice accepted and the permissions granted, up to the
 * main screen, each consent screen and the main screen shown once. The splash is paused while a
 * consent screen is up, handed the result and resumed, as Android does. Prints what each screen
 * shows; start.sh runs it against the web-service stand-in (system property sysWSURL).
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Test
	public void firstRunReachesMainScreenWithDefaultProfile() throws InterruptedException {
		Application app = RuntimeEnvironment.getApplication();
		if (System.getProperty("sysWSURL") != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString(C.Prefs.SysWSRoot, System.getProperty("sysWSURL")).commit();
		}
		ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).setup();
		Activity splash = controller.get();
		show(splash);

		answer(controller, "EULA");
		answer(controller, "PrivacyPolicy");
		answer(controller, "Permissions");

		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		show(prompt);
		prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(app).grantPermissions(Manifest.permission.CALL_PHONE, Manifest.permission.READ_PHONE_STATE,
				Manifest.permission.ACCESS_FINE_LOCATION);
		((SplashActivity) splash).onRequestPermissionsResult(0, new String[] { Manifest.permission.CALL_PHONE,
				Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_FINE_LOCATION },
				new int[] { PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED });

		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		Intent next = null;
		for (Intent started; (started = shadowOf(splash).getNextStartedActivity()) != null;) {
			if (started.getComponent() != null && MainActivity.class.getName().equals(started.getComponent().getClassName())) {
				assertNull(next);
				next = started;
			}
		}
		Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
		show(main);
		TextView profile = main.findViewById(R.id.profileName);
		assertEquals(app.getString(R.string.ProfileDefault1), profile.getText().toString());
		assertTrue(splash.isFinishing());

		// Against the stand-in, the services the app started run too, as Android would run them.
		if (System.getProperty("sysWSURL") != null) {
			Intent service;
			while ((service = shadowOf(app).getNextStartedService()) != null) {
				if (AsyncWebService.class.getName().equals(service.getComponent().getClassName())) {
					Robolectric.buildIntentService(AsyncWebService.class, service).create().handleIntent();
				}
			}
			Thread.sleep(3000);
			System.out.println("== registered with the web service as device " + Utils.getDeviceId(app));
		}
	}

	/**
	 * Waits out the splash's delays, opens the one consent screen it started (showing file) while
	 * the splash is paused, presses OK, hands the result back and resumes the splash.
	 */
	private static void answer(ActivityController<SplashActivity> splash, String file) {
		shadowOf(Looper.getMainLooper()).idleFor(10, TimeUnit.SECONDS);
		ShadowActivity shadow = shadowOf(splash.get());
		ShadowActivity.IntentForResult started = shadow.getNextStartedActivityForResult();
		assertEquals(file, started.intent.getStringExtra(EULAActivity.FILE));
		assertNull(shadow.getNextStartedActivityForResult());
		splash.pause();
		Activity screen = Robolectric.buildActivity(EULAActivity.class, started.intent).setup().get();
		show(screen);
		screen.findViewById(R.id.okButton).performClick();
		shadow.receiveResult(started.intent, shadowOf(screen).getResultCode(), null);
		splash.resume();
	}

	private static void show(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName() + ": " + activity.getTitle());
		print(activity.getWindow().getDecorView());
	}

	private static void show(AlertDialog dialog) {
		System.out.println("== dialog: " + shadowOf(dialog).getTitle());
		System.out.println("  " + shadowOf(dialog).getMessage());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
