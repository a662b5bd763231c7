/*
 * Lets the user pick one phone number or email address from the device contacts, filtered by a
 * typed name fragment, or type one in by hand, and returns it to the caller as an activity result.
 * The TYPE extra chooses the phone or email query, and text changes are debounced through a
 * Handler before updateList queries the contacts provider again and installs a new two-line cursor
 * adapter. A list tap, the manual-entry dialog and the no-contact button all end in setContact,
 * which packs "name||data", the row id and an optional photo id into the result intent and
 * finishes.
 */
package com.pelrofen.mindr.preference;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.pelrofen.mindr.R;

public class ContactDataActivity extends ListActivity {

	/**
	 * Selection clause with a single placeholder that updateList fills with a wildcard pattern, so
	 * typing "ann" matches any display name containing "ann".
	 */
	public static final String NAME_FILTER = ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " LIKE ?";
	/**
	 * Limits phone rows to the listed number types and then ANDs the name filter, so the phone
	 * query still takes exactly one selection argument; number types missing from this list, such
	 * as pager or fax, never appear.
	 */
	public static final String PHONE_CODES = ContactsContract.CommonDataKinds.Phone.TYPE + " IN " + 
							"("+ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM+","+ContactsContract.CommonDataKinds.Phone.TYPE_ASSISTANT+","+ContactsContract.CommonDataKinds.Phone.TYPE_CAR+","+ContactsContract.CommonDataKinds.Phone.TYPE_COMPANY_MAIN+","+ContactsContract.CommonDataKinds.Phone.TYPE_HOME+"," +
							ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE+","+ContactsContract.CommonDataKinds.Phone.TYPE_WORK+","+ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE+","+ContactsContract.CommonDataKinds.Phone.TYPE_MAIN+","+ContactsContract.CommonDataKinds.Phone.TYPE_OTHER+","+ContactsContract.CommonDataKinds.Phone.TYPE_TTY_TDD+")" +
							" AND " + NAME_FILTER; 
	
	private EditText searchText;
	/**
	 * Cursor behind the current list, replaced on every updateList and read by position in
	 * onListItemClick, so its column order must stay name, data, id, photo id.
	 */
	private Cursor cursor;

	public static final String SHOWBUTTON = "ContactDataActivity.ShowButton";

	public static final String TYPE = "ContactDataActivity.Type";

	/**
	 * Values for the TYPE extra; updateList treats any value other than PHONE as an email query.
	 */
	public static final int PHONE = 1;
	public static final int EMAIL = 2;

	public static final int CUSTOM_DIALOG = 1;
	
	protected int dataType;
	
	private Handler mHandler;
	/**
	 * A single shared Runnable instance, so removeCallbacks can cancel a refresh that is still
	 * pending.
	 */
	private Runnable updateList = new Runnable() {public void run(){updateList();}};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Missing TYPE extra defaults to phone numbers.
		dataType = getIntent().getIntExtra(TYPE, PHONE);
		
		setContentView(R.layout.contact_list_search);
		// Defaults to showing the no-contact button; ContactListActivity passes false to hide it.
		boolean showButton = getIntent().getBooleanExtra(SHOWBUTTON, true);
		
		Button button = (Button)findViewById(R.id.noContactButton);
		button.setVisibility(showButton ? View.VISIBLE: View.GONE);
		button.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				// Returns a null contact string with id 0 and photo id -1, so the result carries
				// no PHOTO extra.
				setContact(null, 0, -1);
			}
		});
		
		mHandler = new Handler();

		searchText = (EditText)findViewById(R.id.searchText);
		searchText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				// run with a delay in case this is called frequently
				mHandler.removeCallbacks(updateList);
				// Each change restarts the 750 ms wait, so typing "anna" quickly runs one query
				// 750 ms after the last letter.
				mHandler.postDelayed(updateList, 750);
			}
			
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {	
			}
		});

		// Initial load runs with empty search text, giving the pattern "%%", which matches every
		// name.
		updateList();

		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setScrollbarFadingEnabled(false);			
	}
	
	private void updateList() {
		// Releases the previous cursor before a new one replaces it.
		if(cursor != null)
			cursor.deactivate();
		
		String pattern = "%"+(searchText.getText() != null ? searchText.getText().toString(): "")+"%";
		String[] from;
		if( dataType == PHONE ) {
			from = new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER};
			// Projection order is what onListItemClick reads: 0 name, 1 number, 2 row id, 3 photo
			// id; rows sort by name with the super-primary number first.
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone._ID, ContactsContract.CommonDataKinds.Phone.PHOTO_ID}, PHONE_CODES,new String[] {pattern},
				ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC, "+ContactsContract.CommonDataKinds.Phone.IS_SUPER_PRIMARY+" DESC");
		} else {
			from = new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS };
			cursor = getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] { ContactsContract.Data.DISPLAY_NAME, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email._ID, ContactsContract.CommonDataKinds.Email.PHOTO_ID }, NAME_FILTER,new String[] {pattern},
				ContactsContract.Data.DISPLAY_NAME + " ASC, "+ContactsContract.CommonDataKinds.Email.IS_SUPER_PRIMARY+" DESC");
		}
		// Hands the cursor to the activity so it follows the activity lifecycle.
		startManagingCursor(cursor);
		// Only the first two columns are shown, mapped onto the two text views of the stock
		// two-line item.
		SimpleCursorAdapter adapter = new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor, from, new int[] { android.R.id.text1, android.R.id.text2 });
		setListAdapter(adapter);
		onContentChanged();
	}
	
	@Override
	public boolean onSearchRequested() {
		// Redirects the search key to the in-page filter field and returns false so no system
		// search UI starts.
		if(searchText.requestFocus()) {
			searchText.selectAll();
		}
		
		return false;
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {		
		// The list position equals the cursor row because the adapter is backed directly by this
		// cursor.
		cursor.moveToPosition(position);
		// Builds e.g. "Ann Lee||555 1234" plus the row id and photo id from columns 2 and 3.
		setContact(cursor.getString(0)+"||"+ cursor.getString(1), cursor.getLong(2), cursor.getLong(3));
	}

	private void setContact(String contactString, long id, long photoId) {
		Intent result = new Intent();
		result.putExtra("com.pelrofen.mindr.RESULT", contactString);
		result.putExtra("com.pelrofen.mindr.ID", id);
		// Only a positive photo id is sent, so callers see a missing PHOTO extra for -1 or 0.
		if(photoId > 0)
			result.putExtra("com.pelrofen.mindr.PHOTO", photoId);
		
		setResult(RESULT_OK, result);
		finish();
	}

	public void enterButton(View v) {
		showDialog(CUSTOM_DIALOG);
	}

	public void cancelButton(View v) {
		// Cancel returns no data at all.
		setResult(RESULT_CANCELED);
		finish();
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialog: this builds it on the first showDialog call and the activity reuses it
		// afterwards.
		if(id == CUSTOM_DIALOG) {
			View v = LayoutInflater.from(this).inflate(R.layout.contact_custom, null);
			final EditText editName = (EditText)v.findViewById(R.id.editName);
			final EditText editContent = (EditText)v.findViewById(R.id.editContent);
			
			// For email, relabels the content field and switches to an email keyboard; phone keeps
			// the layout defaults.
			if(dataType == EMAIL) {
				((TextView)v.findViewById(R.id.contentText)).setText(R.string.email);
				editContent.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setView(v).setTitle(dataType == EMAIL ? R.string.enterEmail: R.string.enterPhone).
				setNegativeButton(R.string.cancel, null).
				setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int which) {
						Editable ed = editContent.getText();
						// Empty content closes the dialog without a result, leaving the user on
						// the list.
						if(ed != null && ed.length() > 0) {
							// A blank name still produces the separator, e.g. "||555 1234", which
							// ContactListActivity reads as an empty name.
							String contactString = (editName.getText() == null ? "": editName.getText().toString())
									+"||"+
									ed.toString();
							setContact(contactString, 0, -1);
						}
					}
				});
			return builder.create();
		} else {
			return super.onCreateDialog(id);
		}
	}
}
