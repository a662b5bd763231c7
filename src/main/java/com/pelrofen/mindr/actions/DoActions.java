/*
 * Runs the emergency contact actions off the main thread. doInBackground reads the phone, SMS and
 * e-mail contacts from the default preferences and, for each one that is set, starts EmailService,
 * starts SMSService or places a call. E-mail and SMS are handed over as service intents, while the
 * call path can block this background thread on a Looper until an ongoing call ends. All steps
 * share the application context stored at construction, and subclasses such as CancelActions
 * override doInBackground but reuse sendSMS.
 */
package com.pelrofen.mindr.actions;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.pelrofen.mindr.MindrState;
import com.pelrofen.mindr.R;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

public class DoActions extends AsyncTask<Void, Void, Location>
{
	Context mContext;
	
	public DoActions(Context context)
	{
		// The application context is kept so that a task outliving its caller does not hold an
		// Activity.
		mContext = context.getApplicationContext();
	}
	
	protected Context getContext()
	{
		return mContext;
	}
	
	@Override
	protected Location doInBackground(Void... params)
	{
		// Sends the e-mail and SMS to the contacts and calls the phone contact; always returns
		// null.
		SharedPrefs theCurrentPrefs = SharedPrefs.getDefaultSharedPreferences(mContext);
		// Trip details come from the current-state store, while contacts and messages come from
		// the default preferences.
		SharedPrefs theState = SharedPrefs.getCurrentState(mContext);
		
		String thePhone = theCurrentPrefs.getString(R.string.PreferencePhoneKey, "");
		String theSMS = theCurrentPrefs.getString(R.string.PreferenceSMSKey, "");
		String theEmail = theCurrentPrefs.getString(R.string.PreferenceEMailKey, "");
		
		if(!Utils.isEmpty(theEmail))
			sendEmail(theEmail, theState.getString("TripInfo", null), theState.getString("TripStart", null), theCurrentPrefs.getString(R.string.PrefMindrAccountInfoKey, null));
		String theMsg = theCurrentPrefs.getString(R.string.PrefCustomMessagesSMSKey, null);
		if(!Utils.isEmpty(theSMS))
			sendSMS(theSMS, Utils.isEmpty(theMsg) ? Utils.getDefaultSMSMessage(mContext, R.string.emergencySMS) : theMsg);
		if(!Utils.isEmpty(thePhone))
			callPhone(thePhone);
		
		return null;
	}
	
	private void sendEmail(String theRecipient, String theTripInfo, String theTripStart, String theAccountInfo)
	{
		Intent theIntent = new Intent(mContext, EmailService.class);
		theIntent.putExtra("com.pelrofen.mindr.Recipient", theRecipient);
		theIntent.putExtra("com.pelrofen.mindr.TripInfo", theTripInfo);
		theIntent.putExtra("com.pelrofen.mindr.TripStart", theTripStart);
		theIntent.putExtra("com.pelrofen.mindr.AccountInfo", theAccountInfo);
		mContext.startService(theIntent);
	}
	
	/**
	 * Protected so subclasses can send their own text; without SEND_SMS permission nothing is
	 * queued and no error is raised.
	 */
	protected void sendSMS(String theRecipient, String theMsg)
	{
		if(Utils.hasPermission(getContext(), Manifest.permission.SEND_SMS))
		{
			Intent theIntent = new Intent(mContext, SMSService.class);
			theIntent.putExtra("com.pelrofen.mindr.Recipient", theRecipient);
			theIntent.putExtra("com.pelrofen.mindr.Message", theMsg);
			mContext.startService(theIntent);
		}
	}

	private void callPhone(final String thePhone)
	{
		if(Utils.hasPermission(getContext(), Manifest.permission.CALL_PHONE))
		{
			if(Utils.isPhoneAvailable(mContext))
			{
				try
				{
					final TelephonyManager theTelephony = (TelephonyManager)mContext.getSystemService(android.content.Context.TELEPHONY_SERVICE);
					if(theTelephony.getCallState() == TelephonyManager.CALL_STATE_IDLE)
					{
						makePhoneCall(thePhone);
					}
					else
					{
						/* Block this thread until the current call ends */
						Looper.prepare();
						theTelephony.listen(new PhoneStateListener()
						{
							@Override
							public void onCallStateChanged(int state, String incomingNumber)
							{
								switch(state)
								{
									case TelephonyManager.CALL_STATE_IDLE:
										// The call is placed only if the app is still in the
										// EMERGENCY state after the other call ends, so a cancel
										// in between stops it.
										if(MindrState.getState(mContext) == MindrState.State.EMERGENCY)
										{
											//If we are still in emergency state make the call now.
											makePhoneCall(thePhone);
										}
										//Don't listen for the phone state anymore - we don't care.
										theTelephony.listen(this, PhoneStateListener.LISTEN_NONE);
										Looper.myLooper().quit();
										break;
								}
							}
						}, PhoneStateListener.LISTEN_CALL_STATE);
				        Looper.loop();
					}
				}
				catch(Exception ex)
				{
					ErrorLog.logError(mContext, "DoActions.CallPhone", "Unexpected Error", ex);
				}
			}
		}
	}

	private void makePhoneCall(String thePhone)
	{
		if(Utils.hasPermission(mContext, Manifest.permission.CALL_PHONE))
		{
			try
			{
				thePhone = Utils.massageContactData(thePhone, false);
				Intent theIntent = new Intent(Intent.ACTION_CALL);
				theIntent.setData(Uri.parse("tel:" + thePhone));
				// NEW_TASK is required because the call activity is started from the application
				// context, not from an Activity.
				theIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(theIntent);
				// Speakerphone defaults to on when the current profile has no setting.
				if(SharedPrefs.getCurrentProfile(mContext).getBoolean(R.string.ProfileEmergencySpeakerPhoneKey, true))
				{
					//Turn on the speakerphone at full call volume.
					AudioManager theService = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
					if (theService != null)
					{
						theService.setSpeakerphoneOn(true);
						theService.setStreamVolume(AudioManager.STREAM_VOICE_CALL, theService.getStreamMaxVolume(AudioManager.STREAM_VOICE_CALL), AudioManager.FLAG_SHOW_UI);
					}
				}
			}
			catch (Exception ex)
			{
				ErrorLog.logError(mContext, "DoActions.makePhoneCall", "Unexpected Error", ex);
			}
		}
	}
}
