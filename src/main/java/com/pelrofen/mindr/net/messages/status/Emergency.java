package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.MindrState;

public class Emergency extends StateMessage {
	private static final long serialVersionUID = -6723091446719937418L;

	/**
	 * The EMERGENCY state with the contacts JSON of Utils.getCurrentContactsForServer.
	 */
	public Emergency(Context context, String contacts) {
		super(context, MindrState.State.EMERGENCY.ordinal());
		addFormParam("e", contacts);
	}
}
