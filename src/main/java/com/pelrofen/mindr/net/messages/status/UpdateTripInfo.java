/*
 * Sends a trip's name (form parameter "n") and an optional image file ("ff") as a "trip" session
 * message. The static helpers build the message and queue it through AsyncWebService.
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;
import android.net.Uri;

import com.pelrofen.mindr.net.AsyncWebService;
import com.pelrofen.mindr.net.messages.WebMessage;

import java.io.File;

public class UpdateTripInfo extends SessionMessage {
	static private final long serialVersionUID = 8689533698500601243L;

	static public void SendUpdate(final Context context, final String name, final Uri imagePath) {		
		final WebMessage msg = new UpdateTripInfo(context, name, imagePath);
		AsyncWebService.sendMessage(context, msg);
	}

	static public void SendUpdate(final Context context, final String name, final String fileName) {
		Uri imagePath = null;
		if(fileName != null) {
			imagePath = Uri.parse(fileName);
		}
		SendUpdate(context, name, imagePath);
	}
	
	public UpdateTripInfo(final Context context, final String name, final Uri imagePath) {
		super(context, "trip");
		// A null name is sent as an empty string. A null Uri, or a path with no existing file,
		// adds no attachment.
		addFormParam("n", name == null ? "" : name);
		if(imagePath != null) {
			if(new File(imagePath.getPath()).exists()) {
				addFormFile("ff", imagePath.toString());
			}
		}
	}
	
}
