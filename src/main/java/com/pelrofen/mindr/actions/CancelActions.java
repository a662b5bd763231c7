package com.pelrofen.mindr.actions;

import android.content.Context;
import android.location.Location;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;

/**
 * Task that reads the SMS and e-mail contact settings when an action is cancelled; doInBackground
 * always returns null, so no location reaches onPostExecute.
 */
public class CancelActions extends DoActions
{

	public CancelActions(Context context)
	{
		super(context);
	}

	@Override
	protected Location doInBackground(Void... params)
	{
		SharedPrefs theCurrentPrefs = SharedPrefs.getDefaultSharedPreferences(mContext);
		theCurrentPrefs.getString(R.string.PreferenceSMSKey, "");
		theCurrentPrefs.getString(R.string.PreferenceEMailKey, "");
		
		return null;
	}
	
}
