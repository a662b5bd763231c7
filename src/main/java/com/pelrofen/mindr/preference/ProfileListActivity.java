/*
 * Keeps the profile list as one "\n"-joined string in the default preferences: loadNames splits it
 * into names and a new adapter, and saveNames joins names back, stores it and reloads. In pick
 * mode a tap returns the name and finishes. In edit mode a tap opens ProfilePreferenceActivity,
 * the add button prompts through NAME_FILTER, and a long press asks before clearing a profile.
 * Every change goes through saveNames, so names and the rows stay in step.
 */
package com.pelrofen.mindr.preference;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.utils.Action;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Lists the profiles named under PreferenceProfileListKey (names joined by "\n"). Opened for a
 * result it returns the chosen name in RESULT; opened with EDIT it opens a profile's settings,
 * adds profiles and deletes any but the current one.
 */
public class ProfileListActivity extends ListActivity {

	/**
	 * Set from the EDIT extra; it decides whether a tap returns a pick or opens the profile's
	 * settings.
	 */
	private boolean editMode;
	/**
	 * Matches the adapter's rows, so a list position indexes both.
	 */
	private List<String> names;

	/**
	 * A name is kept in a "\n" joined list and in a file name, so neither may hold those
	 * characters.
	 */
	private static final InputFilter NAME_FILTER = new InputFilter() {
		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			StringBuilder sb = new StringBuilder();
			for (int i = start; i < end; i++) {
				char c = source.charAt(i);
				if (c != '\n' && c != '/' && c != '\\') {
					sb.append(c);
				}
			}
			// Null keeps the input as typed; otherwise the filtered text replaces it, e.g. typing
			// "a/b" (3 chars) gives "ab" of length 2.
			return sb.length() == end - start ? null : sb.toString();
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.profile_list);

		editMode = getIntent().getBooleanExtra(C.Extras.EDIT, false);
		setTitle(editMode ? R.string.ProfileListEditTitle : R.string.ProfileListTitle);
		if (editMode) {
			findViewById(R.id.profileListHint).setVisibility(View.VISIBLE);
			findViewById(R.id.profileAdd).setVisibility(View.VISIBLE);
			getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					deleteProfile(names.get(position));
					return true;
				}
			});
		}
		loadNames();
	}

	private void loadNames() {
		String list = SharedPrefs.getDefaultSharedPreferences(this).getString(R.string.PreferenceProfileListKey, "");
		names = new ArrayList<String>();
		if (!Utils.isEmpty(list)) {
			// Without the empty check, "".split("\n") would yield one empty name.
			names.addAll(Arrays.asList(list.split("\n")));
		}
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
	}

	private void saveNames() {
		SharedPrefs.getDefaultSharedPreferences(this).edit()
				.putString(R.string.PreferenceProfileListKey, Utils.join(names, "\n")).commit();
		// Rebuilds names and the adapter from the string just stored.
		loadNames();
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		String name = names.get(position);
		if (editMode) {
			openProfile(name);
		} else {
			Intent result = new Intent();
			// MainActivity stores this name as the current profile.
			result.putExtra(C.Extras.RESULT, name);
			setResult(RESULT_OK, result);
			finish();
		}
	}

	private void openProfile(String name) {
		Intent intent = new Intent(this, ProfilePreferenceActivity.class);
		intent.putExtra(C.Extras.NAME, name);
		startActivity(intent);
	}

	/**
	 * Asks for the new profile's name; the profile starts from the profile settings' defaults and
	 * its settings open.
	 */
	public void addProfile(View view) {
		Dialogs.getTextPrompt(this, R.string.ProfileAddTitle, R.string.ProfileAddMessage,
				new InputFilter[] { NAME_FILTER }, new Action<String>() {
					@Override
					public void onAction(String text) {
						if (Utils.isEmpty(text)) {
							return;
						}
						// Trimmed before the duplicate check, so " Home " is refused when "Home"
						// exists.
						String name = text.trim();
						if (names.contains(name)) {
							Toast.makeText(ProfileListActivity.this, R.string.ProfileExists, Toast.LENGTH_SHORT).show();
							return;
						}
						// The profile's settings are written before its name joins the list and
						// its screen opens.
						SharedPrefs.restoreProfile(ProfileListActivity.this, name);
						names.add(name);
						saveNames();
						openProfile(name);
					}
				}).show();
	}

	private void deleteProfile(final String name) {
		// The current profile is kept, since the current-state file names it.
		if (name.equals(SharedPrefs.getCurrentProfileName(this))) {
			Toast.makeText(this, R.string.ProfileDeleteCurrent, Toast.LENGTH_SHORT).show();
			return;
		}
		Dialogs.getYNPrompt(this, R.string.ProfileDeleteTitle, getString(R.string.ProfileDeleteMessage, name),
				new Runnable() {
					@Override
					public void run() {
						// Clears the profile's stored settings, then drops its name from the list.
						SharedPrefs.getProfile(ProfileListActivity.this, name).edit().clear().commit();
						names.remove(name);
						saveNames();
					}
				}, null, true).show();
	}
}
