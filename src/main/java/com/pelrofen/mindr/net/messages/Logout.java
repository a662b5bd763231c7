/*
 * POSTs a logout request carrying the password. When the server answers with code 0 under "v", it
 * calls logout(false) to end the local session. isValidLogout requires both a successful request
 * and that code.
 */
package com.pelrofen.mindr.net.messages;

import android.content.Context;

import com.pelrofen.mindr.utils.ErrorLog;

import org.json.JSONException;
import org.json.JSONObject;

public class Logout extends WebMessage
{
	private static final long serialVersionUID = -6386208826149527378L;

	private static final String RESULT_VALID = "v";

	private static final String FIELD_PASS = "p";

	/**
	 * Remains -1 when the request fails or the reply lacks "v".
	 */
	private int retVal = -1;

	public Logout(final Context context, final String pass)
	{
		super(context, Method.POST, "mindr_user/logout");

		addDeviceID();
		
		addFormParam(FIELD_PASS, pass);

		setKeepResponse(true);
	}

	@Override
	protected void parseResponse(JSONObject response)
	{

		if (response.has(RESULT_VALID))
		{
			try
			{
				retVal = response.getInt(RESULT_VALID);
				// Any non-zero code leaves the local session as it was.
				if (retVal == 0)
				{
					logout(false);
				}
			}
			catch (JSONException e)
			{
				ErrorLog.logError("Logout", "Could not parse response.", e);
			}
			catch (Exception e)
			{
				ErrorLog.logError("Logout", "Non-parse error.", e);
			}
		}
	}

	public boolean isValidLogout()
	{
		return isSuccess() && retVal == 0;
	}

	public int returnValue()
	{
		return retVal;
	}

}
