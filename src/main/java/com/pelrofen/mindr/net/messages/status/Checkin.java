/*
 * Posts to "checkin" with no fields beyond those SessionMessage adds.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public class Checkin extends SessionMessage {
	private static final long serialVersionUID = 3842958209841620154L;

	public Checkin(Context context) {
		super(context, "checkin");
	}
}
