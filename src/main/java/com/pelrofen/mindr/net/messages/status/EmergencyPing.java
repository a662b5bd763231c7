package com.pelrofen.mindr.net.messages.status;

import android.content.Context;

import com.pelrofen.mindr.MindrState;

public class EmergencyPing extends SessionMessage {
	private static final long serialVersionUID = -2237781505813520690L;

	/**
	 * Valid only in the EMERGENCY state, so EmergencyPingService stops once the emergency ends.
	 */
	public EmergencyPing(Context context) {
		super(context, "ping");
		if(MindrState.getState(context) != MindrState.State.EMERGENCY) {
			setNotValid();
		}
	}
}
