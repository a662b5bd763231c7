/*
 * A table of four status icons (GPS, password, warning, emergency) whose visibility and images
 * follow the user's saved preferences. The constructor inflates the icon layout into this table,
 * keeps references to each icon and can hide the GPS icon for good through a layout attribute.
 * After that, each call to updateIcons reads the preferences again and sets each icon's state.
 * Once hideGPS has dropped the GPS reference, updateIcons no longer changes that icon.
 */
package com.pelrofen.mindr.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TableLayout;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.ScreenSizeHack;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Passwords;

public class ProfileIcons extends TableLayout {

	/**
	 * Set to null by hideGPS; updateIcons treats null as "never show the GPS icon here".
	 */
	private ImageView gps;
	private ImageView password;
	private ImageView warning;
	private ImageView emergency;

	public ProfileIcons(Context context, AttributeSet attrs) {
		super(context, attrs);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this table as the root attaches the icon rows to it, which the
		// findViewById calls below rely on.
		inflater.inflate(R.layout.profile_icons, this);
		ScreenSizeHack.set(context);

		this.gps = (ImageView) this.findViewById(R.id.profileGPS);
		this.password = (ImageView) this.findViewById(R.id.profilePassword);
		this.warning = (ImageView) this.findViewById(R.id.profileWarning);
		this.emergency = (ImageView) this.findViewById(R.id.profileEmergency);

		TypedArray typedArray = context.obtainStyledAttributes(attrs,
				R.styleable.profileIcons);

		// The icon is shown unless hideGPS is set true.
		boolean hideGPS = typedArray.getBoolean(R.styleable.profileIcons_hideGPS, false);
		if (hideGPS) {
			hideGPS();
		}
		// The styled attributes are read before this call; the TypedArray must not be used after
		// it.
		typedArray.recycle();
	}

	/**
	 * Calling this again does nothing, because the first call already cleared the reference.
	 * INVISIBLE keeps the icon's space in the row.
	 */
	public void hideGPS() {
		if (gps != null) {
			gps.setVisibility(View.INVISIBLE);
			gps = null;
		}
	}

	public void updateIcons(SharedPrefs prefs) {

		// Warning and emergency are plain on/off flags; each default comes from a boolean
		// resource.
		setImageVisibility(warning, prefs, R.string.ProfileHideWarningPageKey,
				R.bool.ProfileHideWarningPageDefault);
		setImageVisibility(emergency, prefs, R.string.ProfileShowEmergencyKey,
				R.bool.ProfileShowEmergencyDefault);

		// GPS
		if (gps != null) { // gps will be null if we are not to display GPS
			// icon
			String gpsState = prefs.getString(
					R.string.ProfileGPSMonitoringKey,
					"1");
			// Only "1" and "3" show the icon, with the on and prompt images; any other value hides
			// it. A missing key counts as "1".
			if ("1".equals(gpsState)) {
				gps.setVisibility(View.VISIBLE);
				gps.setImageResource(R.drawable.stat_gps_on);
			} else if ("3".equals(gpsState)) {
				gps.setVisibility(View.VISIBLE);
				gps.setImageResource(R.drawable.stat_gps_prompt);
			} else {
				gps.setVisibility(View.INVISIBLE);
			}
		}

		// Password
		password
				.setVisibility(Passwords.usePasswords(prefs) ? View.VISIBLE
						: View.INVISIBLE);

		// Two checks pick one of four images: for example, check-in password in use but no monitor
		// password defined gives stat_password_checkin_undefined.
		if (password.getVisibility() == View.VISIBLE) {
			if (Passwords.useCheckinPassword(prefs)) {
				if (Passwords.isMonitorPasswordDefined(getContext())) {
					password
							.setImageResource(R.drawable.stat_password_checkin);
				} else {
					password
							.setImageResource(R.drawable.stat_password_checkin_undefined);
				}

			} else {
				if (Passwords.isMonitorPasswordDefined(getContext())) {
					password.setImageResource(R.drawable.stat_password);
				} else {
					password
							.setImageResource(R.drawable.stat_password_undefined);
				}
			}
		}
	}

	/*****************************************************************************
	 * 
	 * Private Helper Methods
	 * 
	 ****************************************************************************/

	private void setImageVisibility(ImageView imageView, SharedPrefs prefs,
			int prefKey, int prefDefaultId) {
		// INVISIBLE rather than GONE, so a hidden icon still holds its place in the table.
		imageView.setVisibility(prefs.getBoolean(prefKey, prefDefaultId) ? View.VISIBLE
				: View.INVISIBLE);
	}
}
