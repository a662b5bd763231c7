/*
 * Collects static helpers used across the app: time and text formatting, turning stored
 * emergency-contact preferences into display text or server JSON, choosing a device identifier,
 * applying action lists sent by a server to preferences, version and permission checks, and
 * showing toasts. Contact preferences hold newline-separated entries in which a leading "* " marks
 * an unconfirmed contact and "||" separates a leading part from the contact value. The contact
 * methods share massageContactData for that split. Server actions are written through a
 * SharedPrefs editor, which the caller or the two-argument overload commits. The only shared state
 * is the lazily started handler thread and handler that sendToast posts to.
 */
package com.pelrofen.mindr.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelrofen.mindr.C;
import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Utils {
	/**
	 * Milliseconds in 24 hours: 24*60*60*1000 = 86,400,000. It turns trial day counts into an
	 * expiry timestamp.
	 */
	public static final long DAY = 24L * 60L * 60L * 1000L;
	
	/**
	 * Appends one labelled block: the previous text, a newline, the label, a space, then the
	 * contacts. Building starts from "", so the result always begins with a newline, e.g. "\nSMS a
	 * : b".
	 */
	private static final String CONSOLE_LINE = "%s\n%s %s";
	
	// Actions
	private static final String ACTION_NAME = 	   	"n";
	/**
	 * An action object that has the command key is handled as a command before the name key is
	 * checked, so an object holding both is treated only as a command.
	 */
	private static final String ACTION_COMMAND = 	"c";
	private static final String ACTION_TYPE =		"t";
	private static final String ACTION_VALUE =		"v";
	private static final String ACTION_REMOVE =		"r";

	/**
	 * The position of a type code in this list selects the switch case in processServerActions, so
	 * this order must match cases 0 to 3.
	 */
	private static final List<String> ACTION_TYPES = Arrays.asList("s", "i", "l", "b");

	/**
	 * Created once by initUIHandler and then shared by every sendToast call for the life of the
	 * process.
	 */
	private static HandlerThread uiThread;
	private static UIHandler uiHandler;
	
	/**
	 * Whitespace-only text counts as empty, so both null and "  " return true.
	 */
	public static boolean isEmpty(String value) {
		return (value == null || value.trim().length() == 0);
	}
	
	// A quick way of getting Calendar at midnight
	public static Calendar today() {
		// Clearing these four fields gives the first millisecond of the current day in the default
		// time zone.
		Calendar day = Calendar.getInstance();
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);

		return day;
	}
	
	/**
	 * Splits a second count into parts; 3725 gives hours 1, minutes 2, seconds 5 and picks the
	 * hours resource. All three values are always passed in seconds, minutes, hours order, and the
	 * format resource decides which ones it shows.
	 */
	public static String timeDisplay(Context ctx, long timeSeconds) {
		// Short-cut if time is both long and zero
		if(timeSeconds == 0) return "";
		
		try {
			long hours = timeSeconds / 3600;
			long minutes = (timeSeconds % 3600) / 60;
			long seconds = timeSeconds % 60;
			
			int resourceID;
			if(hours > 0) resourceID = R.string.timeDisplayHours;
			else resourceID = R.string.timeDisplay;
			
			return ctx.getString(resourceID, seconds, minutes, hours);
		} catch (Exception e) {
			// If formatting throws, the raw second count is shown through the seconds-only string
			// instead.
			DebugLog.e(ctx.getClass().getName(), "Could not parse time value (" + timeSeconds + ")", e);
			
			return ctx.getString(R.string.timeSeconds, timeSeconds);
		}
	}
	
	public static String encodeTime(long val) {
		// Base 36 uses digits 0-9 then a-z, so 1000 encodes to "rs" (27*36 + 28). decodeTime
		// reverses it and throws NumberFormatException on characters outside that range.
		return Long.toString(val, 36);
	}
	
	public static long decodeTime(String val) {
		return Long.parseLong(val, 36);
	}
	
	@SuppressWarnings("unused")
	public static boolean isIntentAvailable(Context context, String action) {
		final PackageManager packageManager = context.getPackageManager();
		final Intent intent = new Intent(action);
		// MATCH_DEFAULT_ONLY counts only activities that accept the default category, which is
		// what a plain startActivity of this action would reach.
		List<ResolveInfo> resolveInfo =	packageManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);

		if (resolveInfo.size() > 0) {
			return true;
		}
		
		return false;
	}
	
	public static boolean isPhoneAvailable(Context context) {
		return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}
	
	/**
	 * The delimiter goes only between elements: [a, b, c] with ", " gives "a, b, c", and an empty
	 * collection gives "". Elements are appended through StringBuilder, so a null element becomes
	 * "null".
	 */
	public static String join(Collection<?> col, String delim) {
	    StringBuilder sb = new StringBuilder();
	    Iterator<?> iter = col.iterator();
	    if (iter.hasNext())
	        sb.append(iter.next());
	    while (iter.hasNext()) {
	        sb.append(delim);
	        sb.append(iter.next());
	    }
	    return sb.toString();
	}
	
	/**
	 * Returns null instead of throwing on malformed JSON, so callers must null-check the result.
	 */
	public static JSONArray safeJSONArray(String json) {
		try {
			return new JSONArray(json);
		} catch (JSONException e) {
			return null;
		}
	}
	
	public static JSONObject safeJSONObject(String json) {
		try {
			return new JSONObject(json);
		} catch (JSONException e) {
			return null;
		}
	}
	
	/**
	 * Builds an object with keys "s", "e" and "p", each holding an array from the matching
	 * preference. SMS and phone preferences are read only when the device has telephony. A blank
	 * preference leaves its key out, and a failure drops only that key, e.g.
	 * {"e":[{"a":"Home","d":"x"}]}.
	 */
	public static String getCurrentContactsForServer(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		boolean phoneAva = Utils.isPhoneAvailable(context);
		
		String smsContacts = null;
		String emailContacts = null;
		String phoneContacts = null;
		
		if(phoneAva) {
			phoneContacts = prefs.getString(R.string.PreferencePhoneKey, "");
			smsContacts = prefs.getString(R.string.PreferenceSMSKey, "");
		}
		
		emailContacts = prefs.getString(R.string.PreferenceEMailKey, "");
		
		JSONObject jobj = new JSONObject();
		
		if(!Utils.isEmpty(smsContacts)) {
			try {
				JSONArray jsms = extractContactDataServer(smsContacts);
				// putOpt skips only nulls, and extractContactDataServer never returns null, so an
				// empty array is still put when every entry is unconfirmed.
				jobj.putOpt("s", jsms);
			} catch (Exception e) {
			}
		}

		if(!Utils.isEmpty(emailContacts)) {
			try {
				JSONArray jemail = extractContactDataServer(emailContacts);
				jobj.putOpt("e", jemail);
			} catch (JSONException e) {
			}
		}

		if(!Utils.isEmpty(phoneContacts)) {
			try {
				JSONArray jphone = extractContactDataServer(phoneContacts);
				jobj.putOpt("p", jphone);
			} catch (JSONException e) {
			}
		}
		
		return jobj.toString(); 
	}
	
	/**
	 * Builds display text with one labelled block per contact kind, in SMS, email, phone order.
	 * With activeOnly, unconfirmed entries are dropped from SMS and email. A kind with nothing
	 * left to show adds no block.
	 */
	public static String getCurrentContactsList(Context context, boolean activeOnly) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		boolean phoneAva = Utils.isPhoneAvailable(context);
		
		String smsContacts = null;
		String emailContacts = null;
		String phoneContacts = null;
		
		if(phoneAva) {
			phoneContacts = prefs.getString(R.string.PreferencePhoneKey, "");
			smsContacts = prefs.getString(R.string.PreferenceSMSKey, "");
		}
		
		emailContacts = prefs.getString(R.string.PreferenceEMailKey, "");
		
		String displayString = "";
		
		if(!Utils.isEmpty(smsContacts)) {
			smsContacts = getConfirmedContacts(activeOnly, smsContacts);
			
			if(!Utils.isEmpty(smsContacts)) {
				displayString = String.format(CONSOLE_LINE, displayString, context.getString(R.string.SMS), smsContacts);
			}
		}

		if(!Utils.isEmpty(emailContacts)) {
			emailContacts = getConfirmedContacts(activeOnly, emailContacts);
			
			if(!Utils.isEmpty(emailContacts)) {
				displayString = String.format(CONSOLE_LINE, displayString, context.getString(R.string.email), emailContacts);
			}
		}

		if(!Utils.isEmpty(phoneContacts)) {
			// Phone entries bypass getConfirmedContacts, so activeOnly never filters them and "* "
			// entries still appear, with "||" shown as " : ".
			phoneContacts = massageContactData(phoneContacts, true);
			
			displayString = String.format(CONSOLE_LINE, displayString, context.getString(R.string.phone), phoneContacts);
		}
		
		return displayString; 
	}

	/**
	 * Replaces "||" with " : " in every entry first; the "* " prefix survives that replace, so the
	 * filter still works afterwards. Returns null when filtering leaves nothing, which callers
	 * treat as empty and skip the block.
	 */
	private static String getConfirmedContacts(boolean activeOnly, String smsContacts) {
		smsContacts = massageContactData(smsContacts, true);
		
		if(activeOnly) {
			String[] contacts = smsContacts.split("\n");
			List<String> confirmedContacts = new ArrayList<String>();
			
			for(String contact : contacts) {
				if(!contact.startsWith("* ")) {
					confirmedContacts.add(contact);
				}
			}
			
			if(confirmedContacts.size() > 0) {
				smsContacts = join(confirmedContacts, "\n");
			}
			else smsContacts = null;
		}
		return smsContacts;
	}

	/**
	 * Unconfirmed lines are skipped and each remaining line becomes one JSON object, so the array
	 * can be empty.
	 */
	private static JSONArray extractContactDataServer(String contacts) throws JSONException {
		JSONArray contactList = new JSONArray();
		
		for(String contact : contacts.split("\n")) {
			if(contact.startsWith("* ")) {
				// not a confirmed contact
				continue;
			}
			
			JSONObject jsonContact = massageContactDataServer(contact);
			contactList.put(jsonContact);
		}
		
		return contactList;
	}
	
	/**
	 * Splits at the first "||": "Work||555" becomes {"a":"Work","d":"555"}, and a line without it
	 * becomes {"d":line}. massageContactData splits at the last "||" instead, so the two differ
	 * when a line holds more than one.
	 */
	private static JSONObject massageContactDataServer(String contact) throws JSONException {
		JSONObject jobj = new JSONObject();
		if(!Utils.isEmpty(contact) && contact.contains("||")) {
			int startIndex = contact.indexOf("||");
			
			jobj.put("a", contact.substring(0, startIndex));
			jobj.put("d", contact.substring(startIndex + "||".length()));
		}
		else {
			jobj.put("d", contact);
		}
		
		return jobj;
	}

	/**
	 * Display mode replaces every "||" with " : ". Otherwise only the text after the last "||" is
	 * kept, so "a||b||c" becomes "a : b : c" for display and "c" otherwise. Blank or null input is
	 * returned unchanged.
	 */
	public static String massageContactData(String contact, boolean forDisplay) {
		if(!Utils.isEmpty(contact) && contact.contains("||")) {
			int startIndex = 0;
			
			if(forDisplay) {
				contact = contact.replace("||", " : ");
			}
			else {
				startIndex = contact.lastIndexOf("||") + "||".length();
				
				contact = contact.substring(startIndex);
			}
		}
		return contact;
	}
	
	/**
	 * Returns only confirmed entries, each reduced to its part after the last "||". contacts must
	 * not be null, because split is called on it directly.
	 */
	public static List<String> extractContactData(String contacts) {
		List<String> contactList = new ArrayList<String>();
		
		for(String contact : contacts.split("\n")) {
			if(contact.startsWith("* ")) {
				// not a confirmed contact
				continue;
			}
			
			contact = massageContactData(contact, false);
			
			contactList.add(contact);
		}
		
		return contactList;
	}

	/**
	 * Prefers the id stored under "DID" and calls getIMEI only when that is null or blank.
	 */
	public static String getDeviceOrIMEI(Context context) {
		String devID = getDeviceId(context);
		
		if(Utils.isEmpty(devID)) return getIMEI(context);
		else return devID;
	}

	/**
	 * obtain the stored DeviceId
	 * @param context
	 * @return the stored id, or null if none is stored
	 */
	public static String getDeviceId(Context context) {
		return SharedPrefs.getDefaultSharedPreferences(context).getString("DID", null);		
	}

	/**
	 * obtain device IMEI or subscriber id, falling back to the Android id
	 * @param context
	 * @return the device identifier
	 */
	public static String getIMEI(Context context) {
		String devID = null;
		
		// Check the permission status first so reading the ids doesn't throw a security exception
		boolean pStat = hasPermission(context, Manifest.permission.READ_PHONE_STATE);
		if(pStat) {
			try {
		        // The subscriber id is used only when getDeviceId returns null. A
		        // SecurityException from either read leaves devID null, so the Android id below is
		        // used.
		        TelephonyManager telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		        if (telephonyManager != null) {
		            String imei = telephonyManager.getDeviceId();
		            
		            if(imei == null) imei = telephonyManager.getSubscriberId();
		            
		            devID = imei;
		        }
			} catch (SecurityException e) {
				// no access to the telephony ids
			}
		}

        if(devID == null) {
            // The Android id from secure settings is the last fallback.
            devID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        
        // When the id matches the pattern "0*", the PrefDebugIDKey preference replaces it if set;
        // otherwise the id is kept.
        if(devID.matches("0*")) {
        	SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
        	
        	devID = prefs.getString(R.string.PrefDebugIDKey, devID);
        }
        
        return devID;
	}

	public static String getDeviceName() {
	    // A blank model falls back to PRODUCT, then DEVICE. The check is case-sensitive:
	    // manufacturer "acme" with model "acme X1" gives "Acme X1", and with model "X1" gives
	    // "Acme X1".
	    String manufacturer = android.os.Build.MANUFACTURER;
	    String model = android.os.Build.MODEL;
	    
	    if(isEmpty(model)) {
	    	model = android.os.Build.PRODUCT;
	    }

	    if(isEmpty(model)) {
	    	model = android.os.Build.DEVICE;
	    }

	    if (model.startsWith(manufacturer)) {
	        return capitalize(model);
	    } else {
	        return capitalize(manufacturer) + " " + model;
	    }
	}

	/**
	 * Uppercases only the first character and leaves the rest as it is; null or empty input gives
	 * "".
	 */
	private static String capitalize(String s) {
	    if (s == null || s.length() == 0) {
	        return "";
	    }
	    char first = s.charAt(0);
	    if (Character.isUpperCase(first)) {
	        return s;
	    } else {
	        return Character.toUpperCase(first) + s.substring(1);
	    }
	}
	
	/**
	 * Reads "Rands" as a base-36 number, the same encoding as encodeTime. Returns -1 when the
	 * value is missing, blank or not parseable.
	 */
	public static long getUserIDLong(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		String userIDStr = prefs.getString("Rands", "");
		
		if(Utils.isEmpty(userIDStr)) return -1;
		
		try {
			return Long.parseLong(userIDStr, 36);
		} catch(NumberFormatException nfe) {
			return -1;
		}
	}

	/**
	 * Logged in means a non-blank "LoginToken" in the default preferences.
	 */
	public static boolean isUserLoggedIn(Context ctx) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
		return isUserLoggedIn(prefs);
	}

	public static boolean isUserLoggedIn(SharedPreferences prefs) {
		String token = prefs.getString("LoginToken", null);
		return !isEmpty(token);
	}


	/**
	 * Looks for a string resource named exactly after the activity's canonical class name.
	 * getIdentifier returns 0 when there is none, and then the class name itself is used.
	 */
	public static String getGAName(Activity act) {
		String name;
		
		String packageName = act.getPackageName();
		String className = act.getClass().getCanonicalName();
		Resources res = act.getResources();
		int resID = res.getIdentifier(className, "string", packageName);
		if(resID > 0) name = act.getString(resID);
		else name = className;
		return name;
	}

	/**
	 * Uses its own editor and commits once after every action, so all writes from this batch are
	 * applied together.
	 */
	public static void processServerActions(JSONArray actions, Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		SharedPrefs.Editor editor = prefs.edit();
		
		processServerActions(actions, context, editor);
		
		editor.commit();
	}


	public static String getGroupEmail(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		return prefs.getString("GEmail", C.DefaultGroupEmail);
	}


	public static String getGroupSubscription(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		return prefs.getString("GSubscription", C.DefaultGroupSubscription);
	}


	/**
	 * Each element is handled on its own: a JSON or other failure is logged and the loop goes on
	 * to the next element. admin and monitor clear stored passwords and gestures, trial sets an
	 * expiry, stop returns to MAIN, and upgrade stores a minimum version. Named actions remove or
	 * put one preference. Writes go to the caller's editor and take effect only when the caller
	 * commits.
	 */
	public static void processServerActions(JSONArray actions, Context context,
			SharedPrefs.Editor editor) {
		if(actions != null && actions.length() > 0) {
			for(int i = 0; i < actions.length(); i++) {
				try {
					JSONObject action = actions.getJSONObject(i);
					
					if(action.has(ACTION_COMMAND)) {
						ErrorLog.debug(context, "processServerActions", "action-" + action.toString());
						
						String command = action.getString(ACTION_COMMAND);
						
						if(command.equals("admin")) {
							editor.remove(R.string.PrefAdminPasswordKey).remove(R.string.PrefAdminPasswordKeyGesture);
						}
						else if(command.equals("monitor")) {
							editor.remove(R.string.PrefMonitorPasswordKey).remove(R.string.PrefMonitorPasswordKeyGesture);
						}
						else if(command.equals("trial")) {
							long days = 30;
							if(action.has("d")) {
								days = action.getLong("d");
							}
							
							// With d = 7 the expiry is now + 7 * 86,400,000 = now + 604,800,000
							// ms; without "d" it is 30 days.
							long trialEnds = System.currentTimeMillis() + days * Utils.DAY;
							
							editor.putLong("TrialExpiryTime", trialEnds);
						}
						else if(command.equals("stop")) {
							MindrState.State currState = MindrState.getState(context);
							
							// The state changes only when it is not already MAIN, and changeState
							// then gets the new-task and clear-task flags.
							if(currState != MindrState.State.MAIN) {
								MindrState.setState(context, MindrState.State.MAIN);
								
								MindrState.changeState(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
							}
						}
						else if(command.equals("upgrade")) {
							if(action.has(ACTION_VALUE)) {
								String minVersion = action.getString(ACTION_VALUE);

								SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
								
								// Committed at once, outside the batch editor, so that
								// needsUpgrade, which reads these preferences, sees the new value
								// immediately.
								prefs.edit().putString("minVersion", minVersion).commit();
								
								if(Utils.needsUpgrade(context, prefs)) {
									MindrState.State currState = MindrState.getState(context);
									
									if(currState != MindrState.State.MAIN) {
										MindrState.setState(context, MindrState.State.MAIN);
										MindrState.changeState(context, Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
									}
								}
							}
						}
					}
					else if(action.has(ACTION_NAME)) {
						String name = action.getString(ACTION_NAME);

						// For names containing "Pass", only the name is logged, so the value stays
						// out of the log.
						if(name.contains("Pass")) ErrorLog.debug(context, "processServerActions", "action-" + name);
						else ErrorLog.debug(context, "processServerActions", "action-" + action.toString());

						// Removal wins when an action has both the remove and value keys.
						if(action.has(ACTION_REMOVE)) {
							editor.remove(name);
						}
						else if(action.has(ACTION_VALUE)) {
							// A missing type defaults to 0 (string); an unknown code makes indexOf
							// return -1, which also falls through to the string case.
							int type = 0;
							
							if(action.has(ACTION_TYPE)) {
								String typeStr = action.getString(ACTION_TYPE);

								type = ACTION_TYPES.indexOf(typeStr);
							}

							switch(type) {
							case -1:
							case 0: // String
								editor.putString(name, action.getString(ACTION_VALUE));
								break;
							case 1: // int
								editor.putInt(name, action.getInt(ACTION_VALUE));
								break;
							case 2: // long
								editor.putLong(name, action.getLong(ACTION_VALUE));
								break;
							case 3: // boolean
								editor.putBoolean(name, action.getBoolean(ACTION_VALUE));
								break;
							}
						}
					}
				} catch(JSONException je) {
					ErrorLog.logError("serverActions", "Could not parse response.", je);
				} catch(Exception e) {
					ErrorLog.logError("serverActions", "Non-parse error response.", e);
				}
			}
		}
	}


	/**
	 * Compares dotted versions numerically part by part, over the parts of minVersion only. Min
	 * "1.2" against current "1.10.3": 1 = 1, then 2 < 10, so false. Min "2.0" against "1.9" gives
	 * true. Matching every part gives false, and a non-numeric part throws, is logged, and also
	 * gives false.
	 */
	public static boolean needsUpgrade(Context ctx, SharedPreferences prefs) {
		try {
			String minVersion = prefs.getString("minVersion", "0");
			
			String currVersion = Utils.getVersionName(ctx);
			
			// The parts are compared as numbers, so 1.0.10 is newer than 1.0.9; a missing part is 0.
			String[] min = minVersion.split("\\."), curr = currVersion.split("\\.");
			for(int i = 0; i < min.length; i++) {
				int m = Integer.parseInt(min[i]), c = i < curr.length ? Integer.parseInt(curr[i]) : 0;
				if(m != c) {
					return m > c;
				}
			}
		} catch (Exception e) {
			ErrorLog.logError(ctx, "Utils.needsUpgrade", "Could not get package info.", e);
		}
		
		return false;
	}


	/**
	 * Returns "" when the package info can't be read or versionName is blank; every exception is
	 * swallowed.
	 */
	public static String getVersionName(Context ctx) {
		String version = "";
		
		PackageManager pm = ctx.getPackageManager();
		try {
			PackageInfo info = pm.getPackageInfo(ctx.getPackageName(), 0);
			
			if(!Utils.isEmpty(info.versionName)) {
				version = info.versionName;
			}
		} catch (PackageManager.NameNotFoundException e) {
		} catch (Exception e) {
		}
		
		return version;
	}


	/**
	 * The name comes from PreferenceUserNameKey, then the emailNameDefault resource, then
	 * emergencyEmailDefaultUser. A readable phone number becomes " (number)", otherwise "". resID
	 * is formatted with the name and the phone part as its two arguments.
	 */
	public static String getDefaultEmailMessage(Context ctx, int resID) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(ctx);
		
		String name = prefs.getString(R.string.PreferenceUserNameKey, R.string.emailNameDefault);
		if(Utils.isEmpty(name)) {
			name = ctx.getString(R.string.emailNameDefault);
		}
		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr = (TelephonyManager)
		    ctx.getSystemService(Context.TELEPHONY_SERVICE); 
		// Like getIMEI, the number is read only with the phone-state permission.
		String phoneNo = hasPermission(ctx, Manifest.permission.READ_PHONE_STATE) ? mTelephonyMgr.getLine1Number() : null;
		
		if(Utils.isEmpty(name)) {
			name = ctx.getString(R.string.emergencyEmailDefaultUser);
		}
		
		if(phoneNo != null) {
			phoneNo = " (" + phoneNo + ")";
		}
		else phoneNo = "";
		
		return ctx.getString(resID, name, phoneNo);
	}
	
	/**
	 * Uses the same name fallbacks as the email message but adds no phone number, so the resource
	 * takes one argument.
	 */
	public static String getDefaultSMSMessage(Context ctx, int resID) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(ctx);
		
		String name = prefs.getString(R.string.PreferenceUserNameKey, R.string.emailNameDefault);
		if(Utils.isEmpty(name)) {
			name = ctx.getString(R.string.emailNameDefault);
		}
		
		if(Utils.isEmpty(name)) {
			name = ctx.getString(R.string.emergencyEmailDefaultUser);
		}
		
		return String.format(ctx.getString(resID), name);
	}


	/**
	 * Returns false only when an email contact is set, the email-default flag is on (it defaults
	 * to true), no reply-to address is set, and "Rands" or "Login" is blank; every other
	 * combination returns true.
	 */
	public static boolean isReplyEmailSetup(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		if(Utils.isEmpty(prefs.getString(R.string.PreferenceEMailKey, null))) {
			return true;
		}
		
		if(!prefs.getBoolean(R.string.PrefEmailDefaultKey, true)) {
			return true;
		}
		
		if(!Utils.isEmpty(prefs.getString(R.string.PreferenceReplyToKey, null))) {
			return true;
		}
		
		if(!(Utils.isEmpty(prefs.getString("Rands", null)) 
				|| Utils.isEmpty(prefs.getString("Login", null)))) {
			return true;
		}
		
		return false;
	}


	/**
	 * Returns true as soon as any of the three contact preferences is non-blank. Unlike the list
	 * builders, it does not check whether the device has telephony.
	 */
	public static boolean hasEmergencyContacts(Context context) {
		SharedPrefs prefs = SharedPrefs.getDefaultSharedPreferences(context);
		
		String phoneContacts = prefs.getString(R.string.PreferencePhoneKey, "");
		String smsContacts = prefs.getString(R.string.PreferenceSMSKey, "");
		String emailContacts = prefs.getString(R.string.PreferenceEMailKey, "");
		
		if(!Utils.isEmpty(emailContacts)) {
			return true;
		}
		
		if(!Utils.isEmpty(phoneContacts)) {
			return true;
		}

		if(!Utils.isEmpty(smsContacts)) {
			return true;
		}
		
		return false;
	}


	/**
	 * Can be called from any thread; the toast is shown on the handler thread. The duration
	 * travels in arg1 and goes straight to Toast.makeText.
	 */
	public static void sendToast(Context context, String message, int duration) {
		initUIHandler(context);
		
        Message msg = uiHandler.obtainMessage(UIHandler.DISPLAY_UI_TOAST);
        msg.obj=message;
        msg.arg1 = duration;
        uiHandler.sendMessage(msg);
	}


	/**
	 * Starts the thread and handler on first use only. The handler keeps the application context
	 * rather than the caller's context.
	 */
	private static void initUIHandler(Context context) {
		if(uiHandler == null) {
			uiThread = new HandlerThread("UIHandler");
			uiThread.start();

			uiHandler = new Utils.UIHandler(uiThread.getLooper(), context.getApplicationContext());
		}
	}
	
	/**
	 * Runs on the handler thread's looper and handles only DISPLAY_UI_TOAST; any other message is
	 * ignored.
	 */
	private static final class UIHandler extends Handler {
		public static final int DISPLAY_UI_TOAST = 0;
		@SuppressWarnings("unused")
		public static final int DISPLAY_UI_DIALOG = 1;
		
		
		private Context ctx;

		public UIHandler(Looper looper, Context context) {
            super(looper);
            ctx=context;
        }
		
		@Override
        public void handleMessage(Message msg)
        {
			if(msg.what == DISPLAY_UI_TOAST) {
				Toast.makeText(ctx,
						(String)msg.obj, msg.arg1)
	                	.show();
			}
        }
	}


	/**
	 * Helper method to check whether a specific permission is granted
	 * @param context
	 * @param permissionName Full permission name
	 * @return true if granted, always true before Android M
	 */
	public static boolean hasPermission(Context context, String permissionName) {
		// From Android M the runtime grant state is checked; before M, permissions are granted at
		// install, so the method returns true.
		if(isM()) {
			int corePermissionStatus = ContextCompat.checkSelfPermission(context, permissionName);
			if(corePermissionStatus == PackageManager.PERMISSION_GRANTED) {
				return true;
			}
			else {
				return false;
			}
		}
		
		// not M so permissions presented on device list during app install
		return true;
	}


	/**
	 * Stops at the first result that is not granted; an empty array returns true.
	 */
	public static boolean allPermissionsGranted(@NonNull int[] grantResults) {
		boolean allPermissionsGranted = true;
		
		for(int i = 0; i < grantResults.length; i++) {
			if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				allPermissionsGranted = false;
				break;
			}
		}
		
		return allPermissionsGranted;
	}


	public static boolean hasOrRequestAllPermissions(Activity act, String[] permissions) {
		// Uses request code 0.
		return hasOrRequestAllPermissions(act, permissions, 0);
	}


	/**
	 * Requests only the permissions not yet granted and returns false once it has asked; the
	 * outcome then arrives in the activity's permission callback with requestCode. Returns true
	 * when everything is granted or the device is below M.
	 */
	public static boolean hasOrRequestAllPermissions(Activity act,
			String[] permissions, int requestCode) {
		if(isM()) {
			ArrayList<String> permList = new ArrayList<String>();
			for(String perm : permissions) {
				if(ContextCompat.checkSelfPermission(act, perm) != PackageManager.PERMISSION_GRANTED) {
					permList.add(perm);
				}
			}
			
			if(permList.size() > 0) {
				// permissions required don't currently have so make a request for them
				String[] permRequest = new String[permList.size()];
				permList.toArray(permRequest);
				
				ActivityCompat.requestPermissions(act, permRequest, requestCode);
				return false;
			}
		}
		
		return true;
	}


	public static boolean isM() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}
	
	public static boolean isJellyBean() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN;
	}
	
	/**
	 * Before M there is no battery-optimization setting to query, so the result stays true.
	 */
	public static boolean isIgnoringBatteryOptimizations(Context context) {
		boolean isIBO = true;
		
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		if(Utils.isM()) {
			isIBO = pm.isIgnoringBatteryOptimizations(context.getPackageName());
		}
		
		return isIBO;
	}
}
