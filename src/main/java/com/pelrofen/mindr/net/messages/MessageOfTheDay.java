/*
 * Fetches messages of the day newer than those already stored locally. execute rebuilds the form
 * parameters on every run from the MOTD store's last IDs, and adds a per-user ID only when a login
 * token is saved. parseResponse stores each returned message and then refreshes notifications. The
 * uid field is set in execute and read in parseResponse to tag user-specific messages, so it
 * depends on execute having run first.
 */
package com.pelrofen.mindr.net.messages;

import android.content.Context;

import com.pelrofen.mindr.Notifications;
import com.pelrofen.mindr.net.MOTD;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MessageOfTheDay extends WebMessage
{
	private static final long serialVersionUID = -8176009020773485545L;
	
	private final static String FIELD_ID_MESSAGE = "i";
	private final static String FIELD_ID_USER = "u";
	
	private final static String RESPONSE_MOTD = "m";
	private final static String RESPONSE_EXPIRY = "e";
	private final static String RESPONSE_USER = "u";
	private final static String RESPONSE_REPEAT = "r";
	private final static String RESPONSE_TITLE = "t";
	
	private long uid;
		
	public MessageOfTheDay(final Context context)
	{
		super(context, Method.POST, "mindr_user/motd.json");
	}
	
	@Override
	public boolean execute() {
		// Clearing first stops repeated execute calls on the same object from piling up duplicate
		// IDs and device parameters.
		if (getFormParams() != null)
			getFormParams().clear();
		MOTD motds = new MOTD(getContext());
		addFormParam(FIELD_ID_MESSAGE, Long.toString(motds.lastID()));
		addDeviceID();
		if (!Utils.isEmpty(SharedPrefs.getDefaultSharedPreferences(getContext()).getString("LoginToken", null))) {
			// Without a token, uid keeps its previous value, which is 0 on a new object.
			uid = Utils.getUserIDLong(getContext());
			addFormParam(FIELD_ID_USER, Long.toString(motds.lastIDbyUser()));
		}
		return super.execute();
	}

	@Override
	protected void parseResponse(final JSONObject response)
	{
		try {
			if (response.has(RESPONSE_MOTD))
			{
				JSONArray motds = response.getJSONArray(RESPONSE_MOTD);
				if (motds != null && motds.length() > 0) {
					MOTD local = new MOTD(getContext());
					local.open();
					for (int i = 0; i < motds.length(); i++) {
						JSONObject motd = motds.getJSONObject(i);
						// Entries without text are skipped. An entry missing "i" or "t" throws,
						// which jumps to the catch and ends the loop for all later entries.
						if (motd.has(RESPONSE_MOTD)) {
							String message = motd.getString(RESPONSE_MOTD);
							// The request key "i" also names the message ID in each response
							// entry.
							long mid = motd.getLong(FIELD_ID_MESSAGE);
							String title = motd.getString(RESPONSE_TITLE);
							String expiry = null;
							if (motd.has(RESPONSE_EXPIRY))
								expiry = motd.getString(RESPONSE_EXPIRY);
							int repeat = 0;
							if (motd.has(RESPONSE_REPEAT))
								repeat = motd.getInt(RESPONSE_REPEAT);
							long duid = 0;
							// "u" acts only as a flag: its value is ignored and the message is
							// stored under the current uid, or 0 otherwise.
							if (motd.has(RESPONSE_USER))
								duid = uid;
							local.add(mid, duid, expiry, repeat, title, message);
						}
					}
					local.close();
					// Runs only when the reply held at least one message.
					Notifications.setMessages(getContext());
				}
			}
		}
		catch (JSONException e)
		{
			ErrorLog.logError("MOTD", "Could not parse response.", e);
		}
		catch (Exception e)
		{
			ErrorLog.logError("MOTD", "Non-parse error.", e);
		}
	}
}
