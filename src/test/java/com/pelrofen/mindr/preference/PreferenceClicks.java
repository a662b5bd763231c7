/*
 * Helpers that idle the main looper around each tap, so that work posted by the screens runs
 * before the next step. click finds the row whose Preference has the given key in the list adapter
 * and fails the test if there is none. clickRow performs the item click, and clickPositive presses
 * an AlertDialog's OK button.
 */
package com.pelrofen.mindr.preference;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Clicks a preference screen's rows and dialog buttons as a user's taps would.
 */
final class PreferenceClicks {

	static void click(PreferenceActivity activity, String key) {
		// Idling first lets posted work fill the adapter before it is searched.
		shadowOf(Looper.getMainLooper()).idle();
		ListAdapter adapter = activity.getListView().getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof Preference && key.equals(((Preference) item).getKey())) {
				clickRow(activity.getListView(), i);
				return;
			}
		}
		fail("no preference " + key);
	}

	static void clickRow(ListView list, int position) {
		shadowOf(Looper.getMainLooper()).idle();
		// The item click is sent with no view and with the adapter's own id for the position.
		list.performItemClick(null, position, list.getAdapter().getItemId(position));
		shadowOf(Looper.getMainLooper()).idle();
	}

	static void clickPositive(Dialog dialog) {
		((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}
}
