package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public class Panic extends SessionMessage {
	private static final long serialVersionUID = 7195503829651164440L;

	/**
	 * The contacts JSON of Utils.getCurrentContactsForServer goes under "e", as Warning sends it.
	 */
	public Panic(Context context, String contacts) {
		super(context, "panic");
		addFormParam("e", contacts);
	}
}
