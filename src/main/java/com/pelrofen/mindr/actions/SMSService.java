/*
 * Sends one text message to every number in the recipient extra. Each intent is checked for
 * SEND_SMS permission and telephony support; if either is missing it is dropped without a message.
 * The message is trimmed, split once into parts and sent as a multipart message to each recipient.
 */
package com.pelrofen.mindr.actions;

import android.Manifest;
import android.app.IntentService;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.telephony.SmsManager;

import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.Utils;

import java.util.ArrayList;
import java.util.List;

public class SMSService extends IntentService
{
	public SMSService()
	{
		super(SMSService.class.getName());
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	 	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(Utils.hasPermission(getBaseContext(), Manifest.permission.SEND_SMS) && this.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY))
		{
			 DebugLog.i("SMSService", "Started HandleIntent");
			 String theRecipient = intent.getExtras().getString("com.pelrofen.mindr.Recipient");
			 String theMessage = intent.getExtras().getString("com.pelrofen.mindr.Message");
			 
			 SmsManager theManager = SmsManager.getDefault();
		     if(theManager != null)
		     {
		    	 List<String> theRecipients = Utils.extractContactData(theRecipient);
		    	 if(theRecipients.size() == 0)
	    			 return;
		    	 
		    	 theMessage = theMessage.trim();
		    	 // The text is split into parts that each fit one SMS, and the same list of parts
		    	 // is reused for every recipient.
		    	 ArrayList<String> theDividedMsg = theManager.divideMessage(theMessage);
		    	 for(String theRecp : theRecipients)
		    	 {
					// Null sent and delivery intents mean no result is reported back for any
					// recipient.
					theManager.sendMultipartTextMessage(theRecp, null, theDividedMsg, null, null);
				 }
		     }
		}
	}
}
