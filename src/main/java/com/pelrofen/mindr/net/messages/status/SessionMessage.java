package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.net.messages.user.UserMessage;
import com.pelrofen.mindr.utils.Utils;

public abstract class SessionMessage extends UserMessage {
	private static final long serialVersionUID = -4410528817725163375L;

	/**
	 * Monitoring status is sent only for a logged in user: without a login token the message is
	 * not valid. Beside what UserMessage adds (the token, the csrf value when stored and the time)
	 * it carries the device id.
	 */
	protected SessionMessage(final Context context, String query) {
		super(context, Method.POST, query);
		if(!Utils.isUserLoggedIn(context)) {
			setNotValid();
		} else {
			addDeviceID();
		}
	}

	/**
	 * Status waits in AsyncWebService's queue until the network is back.
	 */
	@Override
	public boolean isPersistent() {
		return true;
	}
}
