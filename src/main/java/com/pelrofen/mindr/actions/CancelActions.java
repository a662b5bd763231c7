package com.pelrofen.mindr.actions;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.Utils;

/**
 * Task that reads the SMS and e-mail contact settings when an action is cancelled; doInBackground
 * always returns null, so no location reaches onPostExecute.
 * It sends those contacts the cancel e-mail and text when an emergency ends; no call is made.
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
		String theSMS = theCurrentPrefs.getString(R.string.PreferenceSMSKey, "");
		String theEmail = theCurrentPrefs.getString(R.string.PreferenceEMailKey, "");
		
		if(!Utils.isEmpty(theEmail))
			mContext.startService(new Intent(mContext, EmailService.class).putExtra("com.pelrofen.mindr.Recipient", theEmail).putExtra(EmailService.CANCEL, true));
		if(!Utils.isEmpty(theSMS))
			sendSMS(theSMS, Utils.getDefaultSMSMessage(mContext, R.string.emergencyCancelSMS));
		
		return null;
	}
	
}
