package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.preference.SharedPrefs;

public class StartMonitoring extends StateMessage {
	private static final long serialVersionUID = -1569226375807183002L;

	/**
	 * The RUNNING state with the name of the profile monitoring starts with.
	 */
	public StartMonitoring(Context context) {
		super(context, MindrState.State.RUNNING.ordinal());
		addFormParam("p", SharedPrefs.getProfileName(SharedPrefs.getCurrentProfileName(context)));
	}
}
