/*
 * Posts to "shutdown" with no fields beyond those SessionMessage adds.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

public class Shutdown extends SessionMessage {
	private static final long serialVersionUID = -3094186624708731249L;

	public Shutdown(Context context) {
		super(context, "shutdown");
	}
}
