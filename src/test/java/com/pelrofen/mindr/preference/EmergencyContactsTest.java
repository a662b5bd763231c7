/*
 * Picks the same emergency e-mail contact twice and checks that it is stored once. The settings
 * screen's e-mail preference opens ContactListActivity. For each pick, the list opens
 * ContactDataActivity, a name and address are entered in its dialog, and the picker's result is
 * handed back to the list. The second identical pick must raise the already-selected toast. Going
 * back returns the list's result to the settings screen, which must store one entry.
 */
package com.pelrofen.mindr.preference;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;

import com.pelrofen.mindr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmergencyContactsTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Test
	public void theSameContactPickedTwiceIsStoredOnce() {
		shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
		EmergencyPreferencesActivity settings = Robolectric.buildActivity(EmergencyPreferencesActivity.class).setup().get();
		PreferenceClicks.click(settings, app.getString(R.string.PreferenceEMailKey));
		ShadowActivity.IntentForResult toList = shadowOf(settings).getNextStartedActivityForResult();
		ContactListActivity list = Robolectric.buildActivity(ContactListActivity.class, toList.intent).setup().get();

		// Activities built separately are not linked, so each result is passed on by hand with
		// receiveResult. Each pass builds a fresh picker.
		for (int pick = 0; pick < 2; pick++) {
			list.findViewById(R.id.noContactButton).performClick();
			ShadowActivity.IntentForResult toPicker = shadowOf(list).getNextStartedActivityForResult();
			ContactDataActivity picker = Robolectric.buildActivity(ContactDataActivity.class, toPicker.intent).setup().get();
			picker.enterButton(null);
			AlertDialog entry = ShadowAlertDialog.getLatestAlertDialog();
			((EditText) entry.findViewById(R.id.editName)).setText("Bob");
			((EditText) entry.findViewById(R.id.editContent)).setText("bob@example.org");
			PreferenceClicks.clickPositive(entry);
			shadowOf(list).receiveResult(toPicker.intent, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		}
		assertEquals(app.getString(R.string.ContactAlreadySelected), ShadowToast.getTextOfLatestToast());

		// Going back sets the list's result intent, which is then handed to the settings screen.
		list.onBackPressed();
		shadowOf(settings).receiveResult(toList.intent, Activity.RESULT_OK, shadowOf(list).getResultIntent());
		// Two picks give one stored entry.
		assertEquals("* Bob||bob@example.org",
				SharedPrefs.getDefaultSharedPreferences(app).getString(R.string.PreferenceEMailKey, null));
	}
}
