/*
 * Decides whether password checks apply by combining two sources. The first is the profile's
 * use-passwords mode: 0 none, 1 monitor, 2 check-in. The second is the app-wide settings that
 * record which passwords are set. When the gestures setting is on, a password counts as set
 * through its boolean gesture flag; otherwise it counts as set when its text value is non-empty.
 * The Context overloads look up the current profile and delegate, and summary builds display text
 * from the same app-wide settings.
 */
package com.pelrofen.mindr.utils;

import android.content.Context;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.util.ArrayList;
import java.util.List;

public class Passwords
{
	/**
	 * Modes stored under the profile's use-passwords key; any value above zero means some password
	 * is required, and the default is none.
	 */
	public final static int USEPASSWORD_NONE = 0;
	public final static int USEPASSWORD_DEFAULT = USEPASSWORD_NONE;
	public final static int USEPASSWORD_MONITOR = 1;
	public final static int USEPASSWORD_CHECKIN = 2;

	// determine if the current profile is configured to require the monitor password
	public static boolean hasMonitorPasswordDefined(Context ctx)
	{
		return hasMonitorPasswordDefined(ctx, SharedPrefs.getCurrentProfile(ctx));
	}

	// determine if the current profile is configured to require the monitor password
	public static boolean hasMonitorPasswordDefined(Context ctx, SharedPrefs profile)
	{
		// Both mode 1 and mode 2 pass this test, so a check-in profile also reports a monitor
		// password when one is set.
		if (profile.getInt(R.string.ProfileUsePasswordsKey, USEPASSWORD_DEFAULT) > 0)
			return isMonitorPasswordDefined(ctx);

		return false;
	}

	// determine if the configured settings security have the monitor password defined
	// this does not take into account if the profile requires passwords
	public static boolean isMonitorPasswordDefined(Context ctx)
	{
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(ctx);
		// The gesture setting decides which store is read: a text password is ignored while
		// gestures are on, and a gesture flag is ignored while they are off.
		if (prefs.getBoolean(R.string.PrefPasswordsUseGesturesKey, false))
			return prefs.getBoolean(R.string.PrefMonitorPasswordKeyGesture, false);
		
		return !Utils.isEmpty(prefs.getString(R.string.PrefMonitorPasswordKey, null));
	}

	// determine if the current gesture configuration and profile requires a gesture password
	public static boolean hasGestureMonitorPasswordDefined(SharedPrefs prefs, SharedPrefs current)
	{
		// Unlike hasMonitorPasswordDefined, this returns false when gestures are off, even if the
		// profile requires passwords and a text monitor password is set.
		if (current.getInt(R.string.ProfileUsePasswordsKey, USEPASSWORD_DEFAULT) > 0)
		{
			if (prefs.getBoolean(R.string.PrefPasswordsUseGesturesKey, false))
				return prefs.getBoolean(R.string.PrefMonitorPasswordKeyGesture, false);
		}

		return false;
	}

	public static boolean useCheckinPassword(Context ctx)
	{
		return useCheckinPassword(SharedPrefs.getCurrentProfile(ctx));
	}

	public static boolean useCheckinPassword(SharedPrefs profile)
	{
		// Exact match: only mode 2 counts, so the monitor mode (1) returns false.
		return profile.getInt(R.string.ProfileUsePasswordsKey, USEPASSWORD_DEFAULT) == USEPASSWORD_CHECKIN;
	}

	public static boolean usePasswords(SharedPrefs prof)
	{
		return prof.getInt(R.string.ProfileUsePasswordsKey, USEPASSWORD_DEFAULT) > 0;
	}

	// get a user-friendly summary of the password settings
	public static String summary(Context ctx)
	{
		List<String> summary = new ArrayList<String>();

		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(ctx);
		String template;
		// The template and the checks follow the same gesture switch as isMonitorPasswordDefined,
		// and titles are listed admin, monitor, duress in that order.
		if (prefs.getBoolean(R.string.PrefPasswordsUseGesturesKey, false))
		{
			template = ctx.getString(R.string.PrefPasswordsSummaryGestures);
			if (prefs.getBoolean(R.string.PrefAdminPasswordKeyGesture, false))
				summary.add(ctx.getString(R.string.PrefAdminPasswordTitle));
			if (prefs.getBoolean(R.string.PrefMonitorPasswordKeyGesture, false))
				summary.add(ctx.getString(R.string.PrefMonitorPasswordTitle));
			if (prefs.getBoolean(R.string.PrefDuressPasswordKeyGesture, false))
				summary.add(ctx.getString(R.string.PrefDuressPasswordTitle));
		}
		else
		{
			template = ctx.getString(R.string.PrefPasswordsSummaryText);
			if (!Utils.isEmpty(prefs.getString(R.string.PrefAdminPasswordKey, null)))
				summary.add(ctx.getString(R.string.PrefAdminPasswordTitle));
			if (!Utils.isEmpty(prefs.getString(R.string.PrefMonitorPasswordKey, null)))
				summary.add(ctx.getString(R.string.PrefMonitorPasswordTitle));
			if (!Utils.isEmpty(prefs.getString(R.string.PrefDuressPasswordKey, null)))
				summary.add(ctx.getString(R.string.PrefDuressPasswordTitle));
		}

		String value;
		// Example: with admin and duress text passwords set, the result is the text template, then
		// ": ", then the two titles joined by ", "; with none set, only the none string is
		// returned.
		if (summary.size() > 0)
		{
			value = Utils.join(summary, ", ");
			value = template + ": " + value;
		}
		else
		{
			value = ctx.getString(R.string.valueNone);
		}

		return value;
	}
}
