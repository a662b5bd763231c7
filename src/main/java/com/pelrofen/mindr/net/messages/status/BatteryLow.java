package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public class BatteryLow extends SessionMessage {
	private static final long serialVersionUID = -5548012096335127316L;

	/**
	 * "l" is 1 for a low battery, 0 once it is back to normal (BatteryOK).
	 */
	public BatteryLow(Context context) {
		super(context, "battery");
		addFormParam("l", 1);
	}
}
