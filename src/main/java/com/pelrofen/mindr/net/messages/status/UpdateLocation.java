/*
 * Builds a "locs" session message that holds one location fix, sent as form parameter "m": a
 * one-element JSON array with latitude under "l", longitude under "n" and the encoded current time
 * in seconds under "t".
 */
package com.pelrofen.mindr.net.messages.status;

import android.content.Context;
import android.location.Location;

import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateLocation extends SessionMessage {
    private static final long serialVersionUID = -368544522440345519L;
    private static String FIELD_ARRAY = "m";

    
	public UpdateLocation(Context context, Location loc) {
		super(context, "locs");
		// The payload is built only while isValid() is true. Any exception during building marks
		// the message not valid instead of propagating.
		if(isValid()) {
			JSONObject obj = new JSONObject();
			try {
				obj.put("l", loc.getLatitude());
				obj.put("n", loc.getLongitude());
				obj.put("t", Utils.encodeTime(System.currentTimeMillis()/1000));
				JSONArray arr = new JSONArray();
				arr.put(obj);
				addFormParam(FIELD_ARRAY, arr.toString());				
			} catch (JSONException e) {
				ErrorLog.logError("UpdateLocation", "Could not create request.", e);
				setNotValid();
			} catch(Exception e){
				ErrorLog.logError("UpdateLocation", "non-create error.", e);
				setNotValid();
			}
		}
	}

}
