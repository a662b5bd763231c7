/*
 * Sends the account info text as form parameter "i" in a PUT to "mindr_user/" followed by the
 * given rands value. The server's reply is ignored.
 */
package com.pelrofen.mindr.net.messages.user;

import android.content.Context;

import org.json.JSONObject;

public class UpdateAccountSettings extends UserMessage {
    private static final long serialVersionUID = 6832490336157717191L;
    private final static String FIELD_INFO = "i";

    public UpdateAccountSettings(Context context, String rands, String info) {
        super(context, Method.PUT, "mindr_user/" + rands);
        addFormParam(FIELD_INFO, info);
    }

    @Override
    protected void parseResponse(JSONObject data) {
        // no response
    }

}
