/*
 * Posts the current profile's name under "p" to "profile", as a persistent session message.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.preference.SharedPrefs;

public class ChangeProfile extends SessionMessage {
	private static final long serialVersionUID = -8000431350528786521L;

	/**
	 * Sends the name of the profile now current.
	 */
	public ChangeProfile(Context context) {
		super(context, "profile");
		// The stored name goes through SharedPrefs.getProfileName, as in StartMonitoring.
		addFormParam("p", SharedPrefs.getProfileName(SharedPrefs.getCurrentProfileName(context)));
	}
}
