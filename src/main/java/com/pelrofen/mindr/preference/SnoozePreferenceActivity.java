/*
 * Shows the snooze durations stored in the default preferences as a sorted list of entries, one
 * per number of seconds. onCreate seeds the defaults once, then fillScreen rebuilds the keyless
 * choice entries from getOptions. In pick mode a tap returns the seconds and finishes; in edit
 * mode a tap asks before removing that choice. A new duration reaches the list through the keyed
 * add entry: its value lands in onSharedPreferenceChanged, is deleted again and, if positive and
 * new, is passed to saveOptions, which sorts, writes and redraws.
 */
package com.pelrofen.mindr.preference;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceScreen;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The snooze choices, in seconds joined by "\n" under C.Prefs.SNOOZE_OPTIONS in the default
 * preferences. Opened for a result a choice returns its seconds, as a string, in RESULT; opened
 * with EDIT a choice is removed on a tap and the duration entry adds one.
 */
public class SnoozePreferenceActivity extends BasePreferenceActivity {

	/**
	 * Read once from the intent; it decides both whether the add entry stays and what a tap on a
	 * choice does.
	 */
	private boolean editMode;
	/**
	 * The add entry stores the picked duration here; it is moved into the list and removed.
	 */
	private final String tempKey = C.Prefs.SNOOZE_OPTIONS + C.Prefs.SnoozeTemp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		editMode = getIntent().getBooleanExtra(C.Extras.EDIT, false);
		setTitle(editMode ? R.string.SnoozeEditTitle : R.string.SnoozeTitle);

		createDefaults(this);
		addPreferencesFromResource(R.xml.preferences_snooze);
		// Index 0 is the add entry; it is the only keyed entry, which is what lets fillScreen tell
		// it apart from the choices.
		Preference add = getPreferenceScreen().getPreference(0);
		if (editMode) {
			add.setKey(tempKey);
		} else {
			getPreferenceScreen().removePreference(add);
		}
		fillScreen();
		disableScrollbarFading();
	}

	/**
	 * The first choices are written once; after that the list is the user's.
	 */
	private static void createDefaults(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		// The flag, not the list, guards the seeding, so a list the user has emptied is not filled
		// again.
		if (!prefs.getBoolean(C.Prefs.SnoozeDefaults, false)) {
			List<Integer> values = new ArrayList<Integer>();
			for (int value : context.getResources().getIntArray(R.array.snoozeDefaults)) {
				values.add(value);
			}
			// commit writes synchronously, so getOptions in fillScreen sees the seeded list right
			// after.
			prefs.edit().putString(C.Prefs.SNOOZE_OPTIONS, Utils.join(values, "\n"))
					.putBoolean(C.Prefs.SnoozeDefaults, true).commit();
		}
	}

	/**
	 * Blank pieces are skipped, so "60\n300\n" gives [60, 300] and a missing key ("" splits to one
	 * empty piece) gives an empty list; a piece that is not a number throws NumberFormatException.
	 */
	private List<Integer> getOptions() {
		String list = SharedPrefs.getDefaultSharedPreferences(this).getString(C.Prefs.SNOOZE_OPTIONS, "");
		List<Integer> values = new ArrayList<Integer>();
		for (String value : list.split("\n")) {
			if (!Utils.isEmpty(value)) {
				values.add(Integer.valueOf(value.trim()));
			}
		}
		return values;
	}

	private void saveOptions(List<Integer> values) {
		// Sorting here keeps the shown and stored order shortest first after every add or remove.
		Collections.sort(values);
		SharedPrefs.getDefaultSharedPreferences(this).edit()
				.putString(C.Prefs.SNOOZE_OPTIONS, Utils.join(values, "\n")).commit();
		fillScreen();
	}

	private void fillScreen() {
		PreferenceScreen screen = getPreferenceScreen();
		// Choices are the keyless entries; walking backwards keeps the remaining indices valid
		// while removing.
		for (int i = screen.getPreferenceCount() - 1; i >= 0; i--) {
			if (screen.getPreference(i).getKey() == null) {
				screen.removePreference(screen.getPreference(i));
			}
		}
		int order = 0;
		for (final Integer seconds : getOptions()) {
			Preference choice = new Preference(this);
			choice.setPersistent(false);
			// Orders follow the sorted stored list, 0, 1, 2 and so on.
			choice.setOrder(order++);
			choice.setTitle(Utils.timeDisplay(this, seconds));
			choice.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					if (editMode) {
						removeOption(seconds);
					} else {
						Intent result = new Intent();
						result.putExtra(C.Extras.RESULT, seconds.toString());
						setResult(RESULT_OK, result);
						finish();
					}
					return true;
				}
			});
			screen.addPreference(choice);
		}
	}

	private void removeOption(final Integer seconds) {
		Dialogs.getYNPrompt(this, R.string.SnoozeRemoveTitle,
				getString(R.string.SnoozeRemoveMessage, Utils.timeDisplay(this, seconds)), new Runnable() {
					@Override
					public void run() {
						List<Integer> values = getOptions();
						// seconds is an Integer, so this is remove(Object) and drops the value,
						// not the element at that index.
						values.remove(seconds);
						saveOptions(values);
					}
				}, null, true).show();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
		super.onSharedPreferenceChanged(sp, key);
		// Removing the key below fires this listener again for the same key; contains is then
		// false, so that second call does nothing.
		if (tempKey.equals(key) && sp.contains(key)) {
			Integer seconds = sp.getInt(key, 0);
			sp.edit().remove(key).commit();
			List<Integer> values = getOptions();
			// A zero duration or one already listed is discarded, though the temporary key has
			// already been cleared.
			if (seconds > 0 && !values.contains(seconds)) {
				values.add(seconds);
				saveOptions(values);
			}
		}
	}
}
