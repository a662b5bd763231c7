/*
 * Edits the list of chosen contacts for one data type: entries arrive newline-joined in the VALUES
 * extra, are shown sorted with delete and test buttons per row, and go back joined when Back is
 * pressed. The add button launches ContactDataActivity, and a returned pick is checked for
 * duplicates, prefixed with a "* " mark and added. A row's test button sends a test email or SMS
 * through the matching service and removes the mark from that entry's raw string. The activity and
 * its adapter share one list of maps, so every change is made on that list and followed by
 * notifyDataSetChanged.
 */
package com.pelrofen.mindr.preference;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.actions.EmailService;
import com.pelrofen.mindr.actions.SMSService;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/* The contacts come in as a newline-separated list of strings, which are
 * converted into maps (name, data, raw) for the list adapter and joined
 * back into a string list when leaving.
 */
public class ContactListActivity extends ListActivity {
	
	/**
	 * Request code for the contact picker, matched in onActivityResult.
	 */
	private static final int CONTACT_LIST = 1;

	/**
	 * Each map holds name, data and raw; raw is the exact stored string, used for duplicate checks
	 * and for the joined output.
	 */
	private ArrayList<Map<String, String>> values = new ArrayList<Map<String,String>>();
	private SimpleAdapter adapter;
	private int dataType;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Reads the same TYPE extra with the same phone default as the picker, and passes it on to
		// it.
		dataType = getIntent().getIntExtra(ContactDataActivity.TYPE, ContactDataActivity.PHONE);
		
		final String valueList = getIntent().getStringExtra("com.pelrofen.mindr.VALUES");
		// A missing or empty VALUES extra leaves the list empty, which shows the
		// NoContactsSelected text.
		if(!Utils.isEmpty(valueList)) {
			// An empty line between entries, as in "a\n\nb", becomes an entry with empty name and
			// data.
			String[] items = valueList.split("\n");
			for(String value: items) {
				addValue(value);
			}
		}
		Collections.sort(values, C.Maps.StringMapCompare);	
	
		setContentView(R.layout.contact_list);
		ListView lv = (ListView)findViewById(android.R.id.list);
		lv.setScrollbarFadingEnabled(false);			
		// Lets the delete and test buttons inside each row take focus and clicks.
		lv.setItemsCanFocus(true);
		
		TextView empty = (TextView)findViewById(android.R.id.empty);
		empty.setText(R.string.NoContactsSelected);
	
		Button addContact = (Button)findViewById(R.id.noContactButton);
		addContact.setOnClickListener(new View.OnClickListener() {
			
			public void onClick(View v) {
				Intent intent = new Intent(ContactListActivity.this, ContactDataActivity.class);
				intent.putExtra(ContactDataActivity.TYPE, dataType);
				// Hides the picker's no-contact button; a null pick would be dropped here anyway
				// by the empty check.
				intent.putExtra(ContactDataActivity.SHOWBUTTON, false);
				startActivityForResult(intent, CONTACT_LIST);
			}
		});
		
		// The adapter gets the same values list object, so sorting and adding here show up after
		// notifyDataSetChanged.
		adapter = new ContactListItemAdapter(this, values, R.layout.contact_item, new String[] {"name", "data"}, new int[] {android.R.id.text1, android.R.id.text2});
		setListAdapter(adapter);
	}
	
	/**
	 * Splits at the first "||": "Ann||555||9" gives name "Ann" and data "555||9"; with no
	 * separator the name is "" and data is the whole string.
	 */
	private void addValue(final String nvalue) {
		String name, value;
		if(nvalue.contains("||")) {
			name = nvalue.substring(0, nvalue.indexOf("||"));
			value = nvalue.substring(nvalue.indexOf("||")+"||".length());
		} else {
			name = "";
			value = nvalue;
		}
		
		Map<String, String> map = new HashMap<String, String>();
		map.put("name", name);
		map.put("data", value);
		map.put("raw", nvalue);
		
		values.add(map);
	}
	
	/**
	 * Linear scan comparing raw strings exactly; returns -1 when nothing matches.
	 */
	private int indexOfValue(final String value) {
		
		for(int i=0; i<values.size(); i++) {
			if(values.get(i).get("raw").equals(value))
				return i;
		}
		return -1;
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		switch(requestCode) {
			case CONTACT_LIST:
				if(resultCode == RESULT_OK) {
					String value = data.getExtras().getString("com.pelrofen.mindr.RESULT");
					if(!Utils.isEmpty(value)) {
						// "Ann||555" becomes "* Ann||555" and a bare "555" becomes "* ||555", so
						// the stored name starts with "* ".
						String marked = value.contains("||") ? "* "+value: "* ||"+value;
						// A stored entry counts as the same value with or without that mark.
						if(indexOfValue(value) >= 0 || indexOfValue(marked) >= 0) {
							Toast.makeText(ContactListActivity.this, getString(R.string.ContactAlreadySelected), Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(ContactListActivity.this, getString(dataType == ContactDataActivity.EMAIL ? R.string.confirmEmail: R.string.confirmSMS), Toast.LENGTH_LONG).show();
							// The new entry is stored in its marked form and kept sorted before
							// the view refreshes.
							addValue(marked);
							Collections.sort(values, C.Maps.StringMapCompare);	
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
		}
	}

	@Override
	public void onBackPressed() {
		// Always returns RESULT_OK with the sorted raw strings joined by "\n"; entries never
		// tested keep their "* " mark.
		Collections.sort(values, C.Maps.StringMapCompare);	
		ArrayList<String> alist = new ArrayList<String>();
		for(Map<String,String> m: values) {
			alist.add(m.get("raw"));
		}
		String value = Utils.join(alist, "\n");
		
		Intent result = new Intent();
		result.putExtra("com.pelrofen.mindr.RESULT", value);
		setResult(RESULT_OK, result);
		finish();
	}
	
	/**
	 * Inner class so its listeners can read the activity's dataType and adapter.
	 */
	public class ContactListItemAdapter extends SimpleAdapter {
		private Activity ctx;
		/**
		 * Same list as values, so a deletion here changes what onBackPressed returns.
		 */
		private List<? extends Map<String,String>> mdata;

		public ContactListItemAdapter(Activity context,
				List<? extends Map<String, String>> data, int resource,
				String[] from, int[] to) {
			super(context, data, resource, from, to);
			this.ctx = context;
			mdata = data;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = super.getView(position, convertView, parent);
			View imageButton = view.findViewById(R.id.delButton);
			// The row's map travels in the tag, set again on every getView, so a recycled view
			// always acts on the entry it currently shows.
			imageButton.setTag(mdata.get(position));
			imageButton.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(final View v) {
					// Skips the prompt when the tagged map is no longer in the list.
					if(mdata.contains(v.getTag())) {
						AlertDialog dialog = Dialogs.getYNPrompt(ctx, R.string.PreferenceContactDeleteTitle, getString(R.string.PreferenceContactDeleteMessage, ((Map<String,String>)v.getTag()).get("name")), new Runnable() {
							
							public void run() {
								mdata.remove(v.getTag());
								adapter.notifyDataSetChanged();								
							}
						}, null, true);
						dialog.show();
					}
				}
			});
			
			View testButton = view.findViewById(R.id.testButton);
			testButton.setTag(mdata.get(position));
			if(dataType == ContactDataActivity.EMAIL) {
				testButton.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						// Email tests need a reply address set up; otherwise only an explanatory
						// dialog is shown.
						if(Utils.isReplyEmailSetup(ContactListActivity.this)) {
							Map<String,String> item = (Map<String,String>)v.getTag();
							String email = item.get("raw");
							// Removes the mark: "* ||ann@x" becomes "ann@x", while "* Ann||ann@x"
							// becomes "Ann||ann@x"; only raw is rewritten, the name field keeps
							// its "* ".
							if(email.startsWith("* ")) {
								email = email.substring("* ".length());
								if(email.startsWith("||")) {
									email = email.substring("||".length());
								}
								item.put("raw", email);
							}
							// User name from preferences, defaulting to "", inserted into the test
							// message body.
							String driver = SharedPrefs.getDefaultSharedPreferences(getBaseContext()).getString(R.string.PreferenceUserNameKey, "");
							Intent intent = new Intent(ctx, EmailService.class);
							intent.putExtra("com.pelrofen.mindr.Recipient", email );
							intent.putExtra("com.pelrofen.mindr.TripInfo", String.format(ctx.getString(R.string.testContactEmailBody), driver));
							// Flags the service request as a test message.
							intent.putExtra("com.pelrofen.mindr.actions.EmailService.TEST", true);
							ctx.startService(intent);
							Toast.makeText(ctx, R.string.testContactEmailSending, Toast.LENGTH_SHORT).show();
						} else {
							AlertDialog dialog = Dialogs.getSimpleMessageDialog(ContactListActivity.this, R.string.emailNoReplySetTitle, R.string.emailNoReplySetMessage);
							dialog.show();
						}
					}
				});
			} else {
				testButton.setOnClickListener(new View.OnClickListener() {				
					public void onClick(View v) {
						Map<String,String> item = (Map<String,String>)v.getTag();
						String phone = item.get("raw");
						// Same mark removal as the email test, written back into raw so the saved
						// entry loses its mark.
						if(phone.startsWith("* ")) {
							phone = phone.substring("* ".length());
							if(phone.startsWith("||")) {
								phone = phone.substring("||".length());
							}
							item.put("raw", phone);
						}
						String driver = SharedPrefs.getDefaultSharedPreferences(getBaseContext()).getString(R.string.PreferenceUserNameKey, "");
						Intent intent = new Intent(ctx, SMSService.class);
						intent.putExtra("com.pelrofen.mindr.Recipient", phone);
						// Uses the same body template as the email test.
						intent.putExtra("com.pelrofen.mindr.Message", String.format(ctx.getString(R.string.testContactEmailBody), driver));
						ctx.startService(intent);
						Toast.makeText(ctx, R.string.testContactSMSSending, Toast.LENGTH_SHORT).show();
					}
				});
			}
			return view;
		}
	}
}
