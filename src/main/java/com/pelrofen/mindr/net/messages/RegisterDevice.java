/*
 * Registers the device with the server and sends only the details that changed since they were
 * last sent. Each tracked value is compared with a copy saved under a "Reg-" preference. A
 * differing value is both saved and sent, and all such saves share one lazily created editor. If
 * nothing changed, the call is not forced and fewer than the minimum days have passed since the
 * last registration, the message is marked not valid. parseResponse saves the version list, the
 * server-assigned device ID and the trial expiry. reset wipes the saved copies so that the next
 * registration sends everything again.
 */
package com.pelrofen.mindr.net.messages;

import android.Manifest;
import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;
import com.pelrofen.mindr.utils.VersionManager;

import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

public class RegisterDevice extends WebMessage
{

	private static final long serialVersionUID = 3179360345351150518L;

	private static final String RESPONSE_EXPIRY = "e";
	private static final String RESPONSE_VERSIONS = "v";
	private static final String RESPONSE_DEVICE = "d";

	private static final String FIELD_NAME = "n";
	private static final String FIELD_LOCALE = "l";
	private static final String FIELD_PHONE = "b";
	private static final String FIELD_VERSION = "v";
	private static final String FIELD_SUBLEVELVER = "s";
	private static final String FIELD_OS = "o";
	private static final String FIELD_TIMEZONE = "z";
	private static final String FIELD_TYPE = "t";
	private static final String FIELD_WIDTH = "w";
	private static final String FIELD_HEIGHT = "h";
	private static final String FIELD_DPI = "p";
	private static final String FIELD_MODEL = "m";

	private static final String PREF_NAME = "Reg-n";
	private static final String PREF_LOCALE = "Reg-l";
	private static final String PREF_PHONE = "Reg-b";
	private static final String PREF_SUBLEVELVER = "Reg-s";
	private static final String PREF_OS = "Reg-o";
	private static final String PREF_TIMEZONE = "Reg-z";
	private static final String PREF_REG = "Registered";

	/**
	 * Created on the first detected change, so a non-null editor at the end of the constructor
	 * means something changed. It is committed there and then set back to null.
	 */
	private SharedPrefs.Editor mEdit;

	private SharedPrefs.Editor getPrefEdit(SharedPrefs prefs) {
		if (mEdit == null && prefs != null)
			mEdit = prefs.edit();
		return mEdit;
	}

	private void addStringParam(SharedPrefs shared, String pref, String param, String value) {
		// Compares against an empty default, so an empty value with no saved copy is neither saved
		// nor sent.
		if (!shared.getString(pref, "").equals(value)) {
			getPrefEdit(shared).putString(pref, value);
			addFormParam(param, value);
		}
	}

	public RegisterDevice(Context context, boolean force)
	{
		super(context, Method.POST, "mindr_user/device");

		SharedPrefs sharedPrefs = SharedPrefs.getDefaultSharedPreferences(context);

		String deviceId = Utils.getDeviceId(context);
		// With no device ID, reset removes the saved copies so the checks below treat every value
		// as new, and the IMEI is sent under "i" instead.
		if (Utils.isEmpty(deviceId))
		{
			reset(context);
			addFormParam("i", Utils.getIMEI(context));
		}
		else
			addFormParam(RESPONSE_DEVICE, deviceId);

		addStringParam(sharedPrefs, PREF_LOCALE, FIELD_LOCALE, Locale
				.getDefault().toString());
		addStringParam(sharedPrefs, PREF_NAME, FIELD_NAME,
				sharedPrefs.getString(R.string.PrefMindrDeviceNameKey, ""));
		// The version is sent on every run and is not compared, so it never counts as a change.
		addFormParam(FIELD_VERSION, Utils.getVersionName(context));
		addStringParam(sharedPrefs, PREF_SUBLEVELVER, FIELD_SUBLEVELVER,
				sharedPrefs.getString("DataVersion", ""));
		addStringParam(sharedPrefs, PREF_OS, FIELD_OS,
				Integer.toString(Build.VERSION.SDK_INT));
		// The offset is in minutes; for example 3,600,000 ms becomes 3600 s and then 60, and
		// -12,600,000 ms becomes -210.
		addStringParam(sharedPrefs, PREF_TIMEZONE, FIELD_TIMEZONE,
				Long.toString((TimeZone.getDefault().getOffset(System
						.currentTimeMillis()) / 1000 / 60)));

		if (Utils.hasPermission(context, Manifest.permission.READ_PHONE_STATE))
		{
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			// The phone number is sent only with permission and when the service returns a number.
			if (tm != null && tm.getLine1Number() != null)
			{
				addStringParam(sharedPrefs, PREF_PHONE, FIELD_PHONE,
						tm.getLine1Number());
			}
		}

		long reg = sharedPrefs.getLong(PREF_REG, -1);
		// No saved registration time means first registration. This stores today, sends the device
		// type, screen size, density and model, and creates the editor, so the change branch below
		// runs.
		if (reg < 0l)
		{
			getPrefEdit(sharedPrefs).putLong(PREF_REG, Utils.today().getTimeInMillis());

			addFormParam(FIELD_TYPE, 1);
			DisplayMetrics outMetrics = new DisplayMetrics();
			WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			windowManager.getDefaultDisplay().getMetrics(outMetrics);
			addFormParam(FIELD_WIDTH, outMetrics.widthPixels);
			addFormParam(FIELD_HEIGHT, outMetrics.heightPixels);
			addFormParam(FIELD_DPI, outMetrics.densityDpi);
			addFormParam(FIELD_MODEL, Utils.getDeviceName());
		}
		
		if (mEdit != null) {
			// Any change also restarts the interval by stamping today.
			mEdit.putLong(PREF_REG, Utils.today().getTimeInMillis());
			mEdit.commit();
			mEdit = null;
		} else {
			// no change - only do this every [minRegisterDays]
			// if force, do it anyway
			if (!force && Utils.today().getTimeInMillis() < reg + sharedPrefs.getIntResource(R.string.minRegisterDaysKey, R.integer.minRegisterDays) * 24l * 60 * 60 * 1000)
			{
				setNotValid();
			} else
				sharedPrefs.edit().putLong(PREF_REG, Utils.today().getTimeInMillis()).commit();
		}
	}

	@Override
	protected void parseResponse(final JSONObject response)
	{
		// The version list is saved only when both "s" and "v" are present; "s" reuses the request
		// field constant.
		if (response.has(FIELD_SUBLEVELVER) && response.has(RESPONSE_VERSIONS)) {
			try {
				VersionManager
						.saveVersionList(getContext(),
								response.getString(FIELD_SUBLEVELVER),
								response.getJSONObject(RESPONSE_VERSIONS));
			} catch (JSONException e) {
				ErrorLog.logError("Register", "Could not parse version.", e);
			} catch (Exception e) {
				ErrorLog.logError("Register", "non-JSON error.", e);
			}
		}

		if (response.has(RESPONSE_DEVICE))
		{
			try
			{
				String device = response.getString(RESPONSE_DEVICE);
				SharedPrefs.getDefaultSharedPreferences(getContext()).edit()
						.putString("DID", device)
						.commit();
			}
			catch (JSONException e)
			{
				ErrorLog.logError("Register", "Could not parse device.", e);
			}
		}

		if (response.has(RESPONSE_EXPIRY))
		{
			try
			{
				// As in login, the decoded expiry is multiplied by 1000 before it is saved.
				long expiry = Utils.decodeTime(response
						.getString(RESPONSE_EXPIRY)) * 1000L;
				SharedPrefs.getDefaultSharedPreferences(getContext()).edit()
						.putLong("TrialExpiryTime", expiry)
						.commit();
			}
			catch (JSONException e)
			{
				ErrorLog.logError("Register", "Could not parse expiry.", e);
			}
			catch (Exception e)
			{
				ErrorLog.logError("Register", "Non-parse error.", e);
			}
		}
	}

	/**
	 * Also removes the registration time, so the next constructor takes the first-registration
	 * path and sends screen details again.
	 */
	public static void reset(final Context context)
	{
		SharedPrefs.Editor edit = SharedPrefs
				.getDefaultSharedPreferences(context).edit();
		edit.remove(PREF_REG).remove(PREF_NAME).remove(PREF_LOCALE)
				.remove(PREF_OS).remove(PREF_SUBLEVELVER).remove(PREF_TIMEZONE).remove(PREF_PHONE);
		edit.commit();
	}
}
