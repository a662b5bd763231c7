/*
 * Posts "l" as 0 to "battery", reporting the battery normal again.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public class BatteryOK extends SessionMessage {
	private static final long serialVersionUID = 1725066938214004953L;

	public BatteryOK(Context context) {
		super(context, "battery");
		addFormParam("l", 0);
	}
}
