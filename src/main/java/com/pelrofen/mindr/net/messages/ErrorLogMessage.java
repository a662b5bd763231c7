/*
 * Builds a POST that uploads every row of the local error log and then empties that log; the
 * server's reply is ignored. Each row becomes a JSON object keyed by one-letter field names, and
 * the whole array is sent as a single form parameter under the message key. When no row could be
 * converted, the message is marked not valid, so nothing is sent.
 */
package com.pelrofen.mindr.net.messages;

import android.content.Context;
import android.database.Cursor;

import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ErrorLogMessage extends WebMessage {
	protected static final String FIELD_DATE = "d"; 
	protected static final String FIELD_TAG = "t"; 
	protected static final String FIELD_MESSAGE = "m"; 
	protected static final String FIELD_EXTRA = "e"; 
	
	private static final long serialVersionUID = 948007282817580833L;

	public ErrorLogMessage(final Context context) {
		super(context, Method.POST, "mindr_user/log");
		setIgnoreResult(true);
		
		addDeviceID();

		JSONArray arr = new JSONArray();
		ErrorLog log = new ErrorLog(context);
		log.open();
		Cursor c = log.fullLog();
		if (c.moveToFirst()) {
			do {
				JSONObject obj = new JSONObject();
				try {
					// Cursor columns are read by position: time, tag, message, then extra.
					obj.put(FIELD_DATE, Utils.encodeTime(c.getLong(0)));
					obj.put(FIELD_TAG, c.getString(1));
					obj.put(FIELD_MESSAGE, c.getString(2));
					obj.put(FIELD_EXTRA, c.getString(3));
					arr.put(obj);
				} catch (Exception e) {
					ErrorLog.logError("ErrorLogMessage", "Could not create array entry.", e);
				}
			} while (c.moveToNext());
			// The log is cleared only when the cursor held at least one row, and this happens
			// while the log is still open.
			log.clear();
		}
		log.close();
		if (arr.length() == 0) {
			setNotValid();
		} else {
			addFormParam(FIELD_MESSAGE, arr.toString());
		}
		c.close();
	}

	@Override
	protected void parseResponse(JSONObject response) {
		// not required
	}
}
