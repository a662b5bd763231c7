/*
 * Sends MAIN's ordinal to "state", the counterpart of StartMonitoring, without a profile name.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.MindrState;

public class StopMonitoring extends StateMessage {
	private static final long serialVersionUID = 2660937385590440331L;

	public StopMonitoring(Context context) {
		super(context, MindrState.State.MAIN.ordinal());
	}
}
