/*
 * Logs the user in one of two ways. The first is a GET for a user ID that resends the stored login
 * and csrf tokens. The second is a POST with name and password that can also ask the server to
 * create the account. parseResponse reads the result code under "v". On 0 it writes the session
 * tokens, subscription details and group details into shared preferences, and on
 * RESULT_INVALID_SESSION it shows a dialog. isValidLogin and returnValue report that outcome
 * afterwards.
 */
package com.pelrofen.mindr.net.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Dialogs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Login extends WebMessage
{
	private static final long serialVersionUID = -1018347054849615628L;

	private static final String RESULT_VALID = "v";
	private static final String RESULT_UID = "u";
	private static final String RESULT_VCODE = "c";
	private static final String RESULT_VNAME = "s";
	private static final String RESULT_VEXPIRY = "e";
	private static final String RESULT_NAME = "n";
	private static final String RESULT_GROUP = "g";
	/**
	 * Group keys repeat the letters of top-level keys ("n", "e", "s") because they are read from
	 * the nested group object, not the response itself.
	 */
	private static final String RESULT_GROUP_NAME = "n";
	private static final String RESULT_GROUP_EMAIL = "e";
	private static final String RESULT_GROUP_INFO = "i";
	private static final String RESULT_GROUP_LOGO = "l";
	private static final String RESULT_GROUP_SUBSCRIPTION = "s";
	private static final String RESULT_DISABLE_CONTACTS = "dc";

	private static final String FIELD_LOGIN = "n";
	private static final String FIELD_PASS = "p";
	private static final String FIELD_CREATE = "c";
	
	/**
	 * Set only by the credential constructor and null for token login, which decides whether the
	 * name and user ID get saved.
	 */
	private String login;

	/**
	 * Stays -1 until a response containing "v" is parsed, so a failed request or a reply without
	 * "v" leaves -1.
	 */
	private int retVal = -1;

	public Login(final Context context ,final String userId)
	{
		super(context, Method.GET, "mindr_user/" + userId);
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		
		String loginToken = sp.getString("LoginToken", null);
		// The token is sent only when one is stored, and csrf only alongside a token.
		if (!Utils.isEmpty(loginToken))
		{
			String csToken = sp.getString("csrf", null);
			addFormParam("au", loginToken);
			if (!Utils.isEmpty(csToken))
				addFormParam("cs", csToken);
		}
		
		addDeviceID();
	}

	public Login(final Context context, final String login, final String pass, final boolean create)
	{
		super(context, Method.POST, "mindr_user/");

		addDeviceID();
		
		addFormParam(FIELD_LOGIN, login);
		addFormParam(FIELD_PASS, pass);
		if (create)
			addFormParam(FIELD_CREATE, 1);
		
		this.login = login;

		setKeepResponse(true);
	}

	@Override
	protected void parseResponse(JSONObject response) {

		if (response.has(RESULT_VALID)) {
			try {
				retVal = response.getInt(RESULT_VALID);
				SharedPrefs.Editor editor = SharedPrefs.getDefaultSharedPreferences(getContext()).edit();
				if (retVal == 0) {
					// remove forced log out flag
					editor.remove("flogout");
					
					// Token re-login keeps the previously saved name, user ID and login time
					// untouched.
					if (!Utils.isEmpty(login)) {
						editor.putString("Login", login);

						editor.putString("Rands", response.getString(RESULT_UID));
						editor.putLong("LoginTime", System.currentTimeMillis());
					}

					if (response.has("au")) {
						editor.putString("LoginToken", response.getString("au"));
						if (response.has("cs"))
							editor.putString("csrf", response.getString("cs"));
							
					}

					if (response.has(RESULT_VCODE)) {
						editor.putString("SCode", response.getString(RESULT_VCODE));
					}
					if (response.has(RESULT_VNAME)) {
						editor.putString("SName", response.getString(RESULT_VNAME));
					}
					if (response.has(RESULT_VEXPIRY)) {
						// The decoded value is scaled by 1000 before saving, e.g. 90 becomes
						// 90000.
						long expiry = Utils.decodeTime(response.getString(RESULT_VEXPIRY)) * 1000L;
						editor.putLong("SExpiry", expiry);
					}
					if (response.has(RESULT_NAME)) {
						editor.putString(R.string.PreferenceUserNameKey, response.getString(RESULT_NAME));
					}
					// With a group object, each group key is either overwritten or removed, so
					// values left by an earlier group cannot survive; without one, all six are
					// cleared.
					if (response.has(RESULT_GROUP)) {
						JSONObject group = response.getJSONObject(RESULT_GROUP);
						if (group.has(RESULT_GROUP_NAME)) {
							editor.putString("GName", group.getString(RESULT_GROUP_NAME));
						} else {
							editor.remove("GName");
						}
						if (group.has(RESULT_GROUP_EMAIL)) {
							editor.putString("GEmail", group.getString(RESULT_GROUP_EMAIL));
						} else {
							editor.remove("GEmail");
						}
						if (group.has(RESULT_GROUP_INFO)) {
							editor.putString("GInfo", group.getString(RESULT_GROUP_INFO));
						} else {
							editor.remove("GInfo");
						}
						if (group.has(RESULT_GROUP_LOGO)) {
							editor.putString("GLogo", group.getString(RESULT_GROUP_LOGO));
						} else {
							editor.remove("GLogo");
						}
						if (group.has(RESULT_GROUP_SUBSCRIPTION)) {
							editor.putString("GSubscription", group.getString(RESULT_GROUP_SUBSCRIPTION));
						} else {
							editor.remove("GSubscription");
						}
						// Only the presence of "dc" inside the group matters; its value is never
						// read.
						if (group.has(RESULT_DISABLE_CONTACTS)) {
							editor.putBoolean("GDisableContacts", true);
						} else {
							editor.remove("GDisableContacts");
						}
							
					} else {
						editor.remove("GName")
							.remove("GEmail")
							.remove("GInfo")
							.remove("GLogo")
							.remove("GSubscription")
							.remove("GDisableContacts");
					}
				} else if (retVal == RESULT_INVALID_SESSION) {
					// invalid session - show dialog
					Dialogs.getSimpleMessageDialog(
							getContext(), R.string.messageInvalidSessionTitle, R.string.messageInvalidSession).show();
				}
				// If a JSON read throws partway through, this commit is skipped and none of the
				// earlier edits are saved.
				editor.commit();
			} catch (JSONException e) {
				ErrorLog.logError("Login", "Could not parse response.", e);
			} catch (Exception e) {
				ErrorLog.logError("Login", "non-parse error.", e);
			}
		}
	}

	public boolean isValidLogin() {
		// Both conditions are required, because retVal can hold 0 only after a parsed reply, and
		// isSuccess covers the request itself.
		return isSuccess() && retVal == 0;
	}

	public int returnValue() {
		return retVal;
	}

}
