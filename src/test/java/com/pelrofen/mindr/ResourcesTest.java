/*
 * Robolectric smoke tests that resources and screens fit together. Every layout in R.layout is
 * inflated; a set of activities is built through setup and must not finish; a set of preference
 * screens must open without an error dialog; and three settings entries must launch the first page
 * of their wizard. click finds a preference by key in the settings list adapter and performs a
 * list click on it.
 */
package com.pelrofen.mindr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.ListAdapter;

import com.pelrofen.mindr.preference.AccountInfoPreferencesActivity;
import com.pelrofen.mindr.preference.ContactDataActivity;
import com.pelrofen.mindr.preference.ContactListActivity;
import com.pelrofen.mindr.preference.CreateGestureActivity;
import com.pelrofen.mindr.preference.DevPreferenceActivity;
import com.pelrofen.mindr.preference.EmailPreferencesActivity;
import com.pelrofen.mindr.preference.EmergencyPreferencesActivity;
import com.pelrofen.mindr.preference.GestureTestActivity;
import com.pelrofen.mindr.utils.SystemLogFileService;
import com.pelrofen.mindr.wizard.Wizards;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		// A device has an id; Robolectric's has none until it is set.
	}

	@Test
	public void everyLayoutInflates() throws Exception {
		// R.layout's public fields are static ints, hence getInt(null); inflating into a
		// FrameLayout gives each layout a parent for its layout parameters.
		for (Field f : R.layout.class.getFields()) {
			LayoutInflater.from(app).inflate(f.getInt(null), new FrameLayout(app), true);
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void screensFindTheirViews() {
		// Each screen looks its views up in onCreate; a missing or mistyped view fails here.
		for (Class<?> screen : new Class<?>[] { NotificationDialog.class, TripInfoActivity.class,
				GesturePasswordActivity.class, GestureTestActivity.class, CreateGestureActivity.class,
				ContactListActivity.class, ContactDataActivity.class }) {
			Activity activity = Robolectric.buildActivity((Class<? extends Activity>) screen).setup().get();
			// A screen that finishes itself in onCreate fails, with its class name as the message.
			assertFalse(screen.getName(), activity.isFinishing());
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	public void preferenceScreensFindTheirPreferences() {
		// The developer screen binds the system-log service; Robolectric hands it the real binder.
		Intent log = SystemLogFileService.getIntent(app);
		// Maps the log service's intent to the binder of a service created here, so binding
		// succeeds in the test.
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(log, log.getComponent(),
				Robolectric.buildService(SystemLogFileService.class).create().get().onBind(log));
		for (Class<?> screen : new Class<?>[] { PreferencesActivity.class, DevPreferenceActivity.class,
				EmailPreferencesActivity.class, EmergencyPreferencesActivity.class,
				AccountInfoPreferencesActivity.class }) {
			Robolectric.buildActivity((Class<? extends Activity>) screen).setup();
			// Runs posted work so any error dialog has been created before it is checked.
			shadowOf(Looper.getMainLooper()).idle();
			// The settings and developer screens show a failed lookup in an exception dialog.
			assertNull(screen.getName(), ShadowAlertDialog.getLatestAlertDialog());
		}
	}

	@Test
	public void settingsEntriesStartTheWizards() {
		PreferencesActivity settings = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		String[] keys = { "setupWizard", "helpWizard", "discreetHelp" };
		// Parallel to keys: keys[i] should start wizard wizards[i].
		int[] wizards = { Wizards.SetupWizard, Wizards.Help, Wizards.DiscreetHelp };
		for (int i = 0; i < keys.length; i++) {
			click(settings, keys[i]);
			Intent started = shadowOf(settings).getNextStartedActivity();
			assertEquals(wizards[i], started.getIntExtra(Wizards.WIZ_ID, -1));
			// WizardPages[id][0] is the first page class of wizard id, which is what the entry
			// must start.
			assertEquals(Wizards.WizardPages[wizards[i]][0].getName(), started.getComponent().getClassName());
		}
	}

	private static void click(PreferenceActivity activity, String key) {
		// Lets the list view fill its adapter before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
				// A list item click is what the preference screen turns into the preference's
				// click.
				activity.getListView().performItemClick(null, i, adapter.getItemId(i));
				return;
			}
		}
		// assertNotNull on null always fails, so a missing key fails the test with this message.
		assertNotNull("no preference " + key, null);
	}
}
