/*
 * Sends mail through JavaMail over SMTP, acting as its own authenticator so the session gets the
 * stored user name and password. Callers first set host, port and SSL or STARTTLS mode through
 * chained setters that write session properties. They may also add file attachments before calling
 * sendMail, which builds the message and retries sending while it waits for connectivity. All
 * content lives in one multipart kept by the instance. Attachments are appended to it, and the
 * inline body part is swapped in at index 0 on each attempt, so this state carries over between
 * sends on the same instance.
 */
package com.pelrofen.mindr.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.File;
import java.security.Security;
import java.util.Properties;

import javax.activation.DataHandler;
import javax.activation.DataSource;
import javax.activation.FileDataSource;
import javax.mail.Authenticator;
import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.Multipart;
import javax.mail.PasswordAuthentication;
import javax.mail.SendFailedException;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

public class SMTPSender extends Authenticator
{
	/**
	 * Delay between attempts in milliseconds; 120 attempts at 30 seconds each make up the hour.
	 */
	private final static int RETRY_DELAY = 30 * 1000;
	private final static int EMAIL_ATTEMPTS = 120; // attempts means 60 minutes

	static
	{
		// Registered once when the class loads, before any session is created.
		Security.addProvider(new JSSEProvider());
	}

	/**
	 * Values accepted by setSSL: "1" selects implicit SSL, "2" selects STARTTLS, and anything else
	 * selects plain SMTP.
	 */
	private static final String SSL = "1";
	private static final String TLS = "2";

	private String user;
	private String password;
	protected Properties props = new Properties();
	private String contentType = "text/html";
	private BodyPart _mainBody;
	/**
	 * Shared by attachments and the body for the life of the instance, so attachments added for
	 * one send remain in the next.
	 */
	Multipart _multipart = new MimeMultipart();
	private Context mContext;

	public SMTPSender(Context ctx)
	{
		props.put("mail.transport.protocol", "smtp");
		props.put("mail.smtp.auth", "true");
		props.put("mail.smtp.quitwait", "false");
		
		mContext = ctx;
	}

	public SMTPSender setCredentials(String userName, String pass)
	{
		user = userName;
		password = pass;
		return this;
	}

	public SMTPSender setMailHost(String value)
	{
		props.setProperty("mail.host", value);
		return this;
	}

	public SMTPSender setPort(String value)
	{
		props.put("mail.smtp.port", value);
		// The same port is given to the socket factory, so the SSL mode from setSSL connects on it
		// too.
		props.put("mail.smtp.socketFactory.port", value);
		return this;
	}

	public SMTPSender setContentType(String value)
	{
		contentType = value;
		return this;
	}

	public SMTPSender setSSL(String value)
	{
		// Each branch removes the keys of the other modes, so a later call replaces the earlier
		// mode instead of mixing the two.
		if (TLS.equals(value))
		{
			props.remove("mail.smtp.socketFactory.class");
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.put("mail.smtp.starttls.enable", "true");
		}
		else if (SSL.equals(value))
		{
			props.put("mail.smtp.socketFactory.class", "javax.net.ssl.SSLSocketFactory");
			props.put("mail.smtp.socketFactory.fallback", "false");
			props.remove("mail.smtp.starttls.enable");
		}
		else
		{
			props.remove("mail.smtp.starttls.enable");
			props.remove("mail.smtp.socketFactory.class");
			props.remove("mail.smtp.socketFactory.fallback");
		}
		return this;
	}

	@Override
	protected PasswordAuthentication getPasswordAuthentication()
	{
		return new PasswordAuthentication(user, password);
	}

	public synchronized String sendMail(String subject, final String body, String fromAddr, String senderName,
			String replyToAddr, String recipients) throws Exception
	{
		// Wraps the fixed text in a supplier so both overloads share one retry loop; every attempt
		// returns the same body.
		return sendMail(subject, new Func<String>()
		{
			public String execute()
			{
				return body;
			}
		}, fromAddr, senderName, replyToAddr, recipients);
	}

	/**
	 * Blocks the calling thread, for up to about an hour, while it waits for connectivity. The
	 * body supplier runs again on each attempt, so it can return fresh content. Returns the last
	 * body built, or null if no attempt ran; a rejected message or address throws.
	 */
	public synchronized String sendMail(String subject, Func<String> getBody, String fromAddr, String senderName,
			String replyToAddr, String recipients) throws Exception
	{
		// Note: This method will attempt to connect to the server/network up to EMAIL_ATTEMPTS times

		Session session = Session.getInstance(props, this);

		InternetAddress sender;

		if (Utils.isEmpty(senderName))
			sender = new InternetAddress(fromAddr);
		else
			sender = new InternetAddress(fromAddr, senderName);

		MimeMessage msg = new MimeMessage(session);
		msg.setSender(sender);
		msg.setFrom(sender);
		msg.setSubject(subject);
		msg.setContent(_multipart);

		if (!Utils.isEmpty(replyToAddr))
			msg.setReplyTo(new InternetAddress[] { new InternetAddress(replyToAddr) });

		// A comma after the first character means a list, parsed into several TO addresses;
		// otherwise a single address is built.
		if (recipients.indexOf(',') > 0)
			msg.setRecipients(Message.RecipientType.TO, InternetAddress.parse(recipients));
		else
			msg.setRecipient(Message.RecipientType.TO, new InternetAddress(recipients));

		String body = null;
		
		ConnectivityManager conManager = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE); 
		
		int attempts = 0;
		while (attempts < EMAIL_ATTEMPTS)
		{
			// check the network every time around
			NetworkInfo networkInfo = conManager.getActiveNetworkInfo();
			// With no connected network the attempt is still counted and the loop sleeps. A device
			// that stays offline therefore uses up every attempt and gets null back, with no
			// exception.
			if ((networkInfo != null) && (networkInfo.isConnected()))
			{
				try
				{
					body = getBody.execute();
					addBody(body);
					msg.saveChanges();
					Transport.send(msg);
					break;
				}
				catch (SendFailedException e)
				{
					// A rejected message or address won't succeed on retry, so the caller is told
					// at once.
					throw e; // stop trying if the message was rejected
				}
				catch (Exception ex)
				{
					DebugLog.e("SendMail", ex.getMessage(), ex);
					// Only the failure on the final attempt is thrown; earlier ones are logged and
					// retried after the delay.
					if (attempts == EMAIL_ATTEMPTS - 1)
						throw ex;
				}
			}
			
			attempts++;
			Thread.sleep(RETRY_DELAY);
		}

		return body;
	}

	private void addBody(String body) throws Exception
	{
		// Removing the previous body part keeps exactly one inline body at index 0 when a retry or
		// a later send calls this again.
		if (_mainBody != null)
			_multipart.removeBodyPart(_mainBody);

		_mainBody = new MimeBodyPart();
		_mainBody.setContent(body, contentType);
		_mainBody.setDisposition(MimeBodyPart.INLINE);
		_multipart.addBodyPart(_mainBody, 0);
	}

	public void addAttachment(String filename, String description) throws Exception
	{
		// An empty path or a file that does not exist is skipped without an error.
		File attachment = Utils.isEmpty(filename) ? null : new File(filename);
		if (attachment != null && attachment.exists())
		{
			BodyPart messageBodyPart = new MimeBodyPart();
			DataSource source = new FileDataSource(filename);
			messageBodyPart.setDataHandler(new DataHandler(source));
			// Recipients see the text after the last '/' as the name; a path without '/' is used
			// whole.
			messageBodyPart.setFileName(filename.substring(filename.lastIndexOf('/') + 1));
			messageBodyPart.setDescription(description);
			messageBodyPart.setDisposition(MimeBodyPart.ATTACHMENT);
			_multipart.addBodyPart(messageBodyPart);
		}
	}
}
