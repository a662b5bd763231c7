/*
 * Base for user-account web messages. It adds the stored login token as "au", the csrf value as
 * "cs" when present, and the encoded current time in seconds as "t". parseResponse ignores results
 * unless a subclass overrides it.
 */
package com.pelrofen.mindr.net.messages.user;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrofen.mindr.net.messages.WebMessage;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONObject;

public abstract class UserMessage extends WebMessage {
	private static final long serialVersionUID = 8029938798505058283L;
	private static final String FIELD_TIME = "t";

	protected UserMessage(final Context context, Method method, String query) {
		super(context, method, query);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("LoginToken", null);
		if(!Utils.isEmpty(token)) {
		    String csrf = prefs.getString("csrf", null);
			addFormParam("au", token);
			// csrf is sent only together with a token; with no token, neither value is added.
			if(!Utils.isEmpty(csrf)) {
				addFormParam("cs", csrf);
			}
		}
		addFormParam(FIELD_TIME, Utils.encodeTime(System.currentTimeMillis()/1000));
	}

	@Override
	protected void parseResponse(JSONObject result) {
	}
}
