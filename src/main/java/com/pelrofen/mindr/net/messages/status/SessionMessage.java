package com.pelrofen.mindr.net.messages.status;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrofen.mindr.net.messages.WebMessage;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONObject;

public abstract class SessionMessage extends WebMessage {
	private static final long serialVersionUID = -4410528817725163375L;
	private static final String FIELD_TIME = "t";

	/**
	 * Monitoring status is sent only for a logged in user: without a login token the message is
	 * not valid. It carries the token, the csrf value when stored, the device id and the encoded
	 * time in seconds.
	 */
	protected SessionMessage(final Context context, String query) {
		super(context, Method.POST, query);
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String token = prefs.getString("LoginToken", null);
		if(Utils.isEmpty(token)) {
			setNotValid();
		} else {
			String csrf = prefs.getString("csrf", null);
			addFormParam("au", token);
			if(!Utils.isEmpty(csrf)) {
				addFormParam("cs", csrf);
			}
			addDeviceID();
			addFormParam(FIELD_TIME, Utils.encodeTime(System.currentTimeMillis()/1000));
		}
	}

	/**
	 * Status waits in AsyncWebService's queue until the network is back.
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	protected void parseResponse(JSONObject result) {
	}
}
