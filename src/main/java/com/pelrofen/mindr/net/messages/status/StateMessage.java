package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public abstract class StateMessage extends SessionMessage {
	private static final long serialVersionUID = 5093372860716153187L;
	private static final String FIELD_STATE = "s";

	/**
	 * Sends the state number, the ordinal of MindrState.State, under "state".
	 */
	protected StateMessage(final Context context, int state) {
		super(context, "state");
		addFormParam(FIELD_STATE, state);
	}
}
