/*
 * Sends one e-mail per queued intent through SMTPSender, in test, cancel or emergency form.
 * onHandleIntent reads the recipient and trip extras, builds the SMTP settings from the built-in
 * account or the user's own server, and picks subject and body from the TESTMODE and CANCEL
 * extras. The emergency body is built by a Func that adds the last known location, account info
 * and the current profile. Toasts are shown only for test intents, and failures of other intents
 * go to the error log.
 */
package com.pelrofen.mindr.actions;

import android.Manifest;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import com.pelrofen.mindr.R;
import com.pelrofen.mindr.location.LocationInfo;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Func;
import com.pelrofen.mindr.utils.Media;
import com.pelrofen.mindr.utils.SMTPSender;
import com.pelrofen.mindr.utils.Utils;

import java.text.DateFormat;
import java.util.List;

public class EmailService extends IntentService
{
	/**
	 * TESTMODE and CANCEL are intent extra keys; only their presence is checked, so their values
	 * are ignored, and TESTMODE wins if both are present.
	 */
	public static final String TESTMODE = "com.pelrofen.mindr.actions.EmailService.TEST";
	public static final String CANCEL = "com.pelrofen.mindr.actions.EmailService.CANCEL";
	
	public EmailService()
	{
		super(EmailService.class.getName());
	}
	
	@Override
	protected void onHandleIntent(final Intent intent)
	{
		DebugLog.i("EmailService", "Started HandleIntent");
		// The SMTP work runs on this service's worker thread and is done when onHandleIntent
		// returns, so the service stops only after the send and keeps the intents queued behind it.
		new AsyncTask<Context, Void, Void>()
		{
			// Mail settings filled by doInBackground before the sender is built; the SSL setting
			// stays a string as passed to setSSL.
			String mailHost; 
        	String mailUser; 
        	String mailPass; 
        	String mailPort;
        	String mailFrom;
        	String mailUserName;
        	String mailSSLEnabled;
        	String mailReplyTo;
			
			@Override
			protected Void doInBackground(Context... params)
			{
				final Context theContext = params[0];
				final String theRecipient = intent.getExtras().getString("com.pelrofen.mindr.Recipient");
				final String theTripInfo = intent.getExtras().getString("com.pelrofen.mindr.TripInfo");
				final String theTripStart = intent.getExtras().getString("com.pelrofen.mindr.TripStart");
				
				try
				{
					final SharedPrefs theCurrentPrefs = SharedPrefs.getDefaultSharedPreferences(theContext);
		            
					mailReplyTo = theCurrentPrefs.getString(R.string.PreferenceReplyToKey, null);
					
		            boolean validMail = true;
					// The built-in account is used unless the user turned it off; the other branch
					// reads the user's own server settings.
					if(theCurrentPrefs.getBoolean(R.string.PrefEmailDefaultKey, true))
		        	{
		            	mailHost = theCurrentPrefs.getString(R.string.emailServerDefaultKey, R.string.emailServerDefault);
		            	mailUser = theCurrentPrefs.getString(R.string.emailUserDefaultKey, R.string.emailUserDefault);
		            	mailFrom = theCurrentPrefs.getString(R.string.emailAddrDefaultKey, R.string.emailAddrDefault);
		            	mailPort = theCurrentPrefs.getString(R.string.emailPortDefaultKey, R.string.emailPortDefault);
		            	mailPass = theCurrentPrefs.getString(R.string.emailPassDefaultKey, R.string.emailPassDefault);
		            	mailSSLEnabled = theCurrentPrefs.getString(R.string.emailSecurityDefaultKey, R.string.emailSecurityDefault);
		            	validMail = !Utils.isEmpty(mailHost) && !Utils.isEmpty(mailUser) && !Utils.isEmpty(mailPass) && !Utils.isEmpty(mailPort);
		            	// With no reply-to set and a non-empty "Rands" preference, the stored
		            	// "Login" value becomes the reply-to address.
		            	if(Utils.isEmpty(mailReplyTo) && !Utils.isEmpty(theCurrentPrefs.getString("Rands", null)))
						{
							mailReplyTo = theCurrentPrefs.getString("Login", null);
						}
		            	// A reply-to address is used as the sender instead
		            	if(!Utils.isEmpty(mailReplyTo))
						{
							// The reply-to then becomes the sender and is cleared, so mail is sent
							// from that address and carries no separate reply-to.
							mailFrom = mailReplyTo;
							mailReplyTo = null;
						}
		            	// The sender address is checked only here, after the swap, since the
		            	// reply-to may have replaced it.
		            	validMail = validMail && !Utils.isEmpty(mailFrom);
	            	}
		        	else
		        	{
		            	mailHost = theCurrentPrefs.getString(R.string.PrefEmailServerKey, R.string.emailServerDefault);
		            	mailUser = theCurrentPrefs.getString(R.string.PrefEmailAcctKey, R.string.emailUserDefault);
		            	mailPass = theCurrentPrefs.getString(R.string.PrefEmailPassKey, R.string.emailPassDefault);
		            	mailPort = theCurrentPrefs.getString(R.string.PrefEmailPortKey, R.string.emailPortDefault);
		            	// No default here, so a user-defined server without a from address makes
		            	// validMail false.
		            	mailFrom = theCurrentPrefs.getString(R.string.PrefEmailAddrKey, null);
		            	mailSSLEnabled = theCurrentPrefs.getString(R.string.PrefEmailSecurityKey, R.string.emailSecurityDefault);
		            	validMail = !Utils.isEmpty(mailHost) && !Utils.isEmpty(mailUser) && !Utils.isEmpty(mailPass) && !Utils.isEmpty(mailPort) && !Utils.isEmpty(mailFrom);
	            	}
					
					if(validMail)
					{
						mailUserName = theCurrentPrefs.getString(R.string.PreferenceUserNameKey, R.string.emailNameDefault);
						if(Utils.isEmpty(mailUserName))
							mailUserName = getString(R.string.emailNameDefault);
		
						List<String> theRecipients = Utils.extractContactData(theRecipient);
						if(theRecipients.size() == 0)
							return null;
						
						// send email
						SMTPSender sender = new SMTPSender(theContext);
						sender.setMailHost(mailHost)
						.setCredentials(mailUser, mailPass)
						.setPort(mailPort)
						.setSSL(mailSSLEnabled);
						String theMsg;
						if(intent.hasExtra(TESTMODE))
						{
							addImages(theContext, sender);
							// A test without trip info sends the generic test body; with trip info
							// the trip text itself is the body of a contact test mail.
							if(Utils.isEmpty(theTripInfo))
							{
								theMsg = sender.sendMail(getString(R.string.emergencyEmailSubject),
										getString(R.string.testEmailBody),
										mailFrom, mailUserName, mailReplyTo, Utils.join(theRecipients, ","));
							}
							else
							{
								theMsg = sender.sendMail(getString(R.string.testContactEmailSubject),
										theTripInfo,
										mailFrom, mailUserName, mailReplyTo, Utils.join(theRecipients, ","));
							}
						}
						else if(intent.hasExtra(CANCEL))
						{
							// The cancel mail carries no attachments and no location.
							theMsg = sender.sendMail(getString(R.string.emergencyCancelEmailSubject),
									Utils.getDefaultEmailMessage(theContext, R.string.emergencyCancelEmailBody),
									mailFrom, mailUserName, mailReplyTo, Utils.join(theRecipients, ","));
						}
						else
						{
							addImages(theContext, sender);
							final String theActivity = SharedPrefs.getCurrentProfileName(theContext);
							final String theTransInfo = SharedPrefs.getCurrentProfile(theContext).getString(R.string.ProfileDescriptionKey, null);
							final String theAcctInfo = intent.getExtras().getString("com.pelrofen.mindr.AccountInfo");
							// The body is passed as a Func, so it is built only when execute is
							// called and uses the location known at that moment.
							Func<String> theMessageFunc = new Func<String>()
							{
								public String execute()
								{
									String theMsg = theCurrentPrefs.getString(R.string.PrefCustomMessagesEmailKey, null);
									if(Utils.isEmpty(theMsg))
										theMsg = Utils.getDefaultEmailMessage(theContext, R.string.emergencyEmailBody) + "<br/><br/>";
									else
										theMsg = theMsg + "<BR/><BR/>";
									
									Location theLocation = LocationInfo.getLastKnownLocation(theContext);
									if(theLocation != null)
									{
										SharedPrefs thePrefs = SharedPrefs.getDefaultSharedPreferences(theContext);
										String theMapURL = thePrefs.getString(R.string.mapURLKey, getString(R.string.mapURL));
										// The map URL preference is used as a format string taking
										// latitude then longitude, followed by the time of the
										// last fix.
										theMsg += getString(R.string.emergencyEmailLocation, 
												String.format(theMapURL, theLocation.getLatitude(), theLocation.getLongitude()),
												DateFormat.getDateTimeInstance().format(LocationInfo.getLastLocationDate()));
									}
									
									if(!Utils.isEmpty(theAcctInfo))
									{
										theMsg += getString(R.string.emergencyEmailAccountInfo, theAcctInfo);
									}
									
									theMsg += getString(R.string.emergencyEmailActivity, theActivity, theTransInfo, theTripInfo, theTripStart);
									
									return theMsg;
								}
							};
							theMsg = sender.sendMail(getString(R.string.emergencyEmailSubject),
									theMessageFunc,
									mailFrom, mailUserName, mailReplyTo, Utils.join(theRecipients, ","));
						}
					
						DebugLog.d("EmailService", theMsg);
						// sendToast drops this unless the intent is a test; the success text
						// depends on whether trip info was given.
						sendToast(intent, getString(Utils.isEmpty(theTripInfo) ? R.string.testEmailSuccess : R.string.testContactEmailSuccess));
					}
					else
					{
						ErrorLog.debug(EmailService.this, "EmailService", "Can't send email, some info missing.");
						sendToast(intent, getString(R.string.testEmailFail) + getString(R.string.testEmailFailMissing));
					}
				}
				catch(Exception e)
				{
					if(intent.hasExtra(TESTMODE))
					{
						// Keeps the text after the last dot and cuts it before "Exception", so
						// "javax.mail.AuthenticationFailedException" is shown as
						// "AuthenticationFailed".
						String theMsg = e.toString().substring(e.toString().lastIndexOf(".") + 1);
						if(theMsg.contains("Exception"))
							theMsg = theMsg.substring(0, theMsg.indexOf("Exception"));
						sendToast(intent, getString(R.string.testEmailFail) + theMsg);
					}
					else
					{
						ErrorLog.logError(EmailService.this, "SendMail", "Unexpected error", e);
					}
				}
				return null; 
			}
			
			// Attaches the account picture and the trip picture only when storage can be read; any
			// exception goes to the catch in doInBackground.
			private void addImages(Context context, SMTPSender sender) throws Exception
			{
				if(Utils.hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE))
				{
					sender.addAttachment(Media.getRealPathFromURI(context, SharedPrefs.getDefaultSharedPreferences(context).getString(R.string.PrefAccountImageKey, null)), getString(R.string.PrefAccountImageTitle));
					sender.addAttachment(Media.getRealPathFromURI(context, SharedPrefs.getCurrentState(context).getString("TripPic", null)), getString(R.string.TripInfoPic));
				}
			}
		}.doInBackground(this);
	}

	/**
	 * Non-test intents never show a toast.
	 */
	private void sendToast(Intent intent, String message)
	{
		if(intent.hasExtra(TESTMODE))
		{
			Utils.sendToast(this, message, Toast.LENGTH_LONG);
		}
	}
}
