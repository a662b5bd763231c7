package com.pelrofen.mindr.utils;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.security.Security;

import javax.mail.SendFailedException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SMTPSenderTest {

	@Test
	public void mailSendsAfterProviderIsRegistered() throws Exception {
		try (SmtpTestServer smtp = new SmtpTestServer()) {
			SMTPSender sender = new SMTPSender(RuntimeEnvironment.getApplication());
			assertNotNull(Security.getProvider(JSSEProvider.NAME));

			sender.setMailHost("127.0.0.1").setCredentials("me", "secret").setPort("" + smtp.getPort()).setSSL("0");
			sender.sendMail("Hello there", "A short body", "me@example.org", "Me", null, "you@example.org");

			String mail = smtp.nextMessage();
			assertTrue(mail.contains("Subject: Hello there"));
			assertTrue(mail.contains("A short body"));
		}
	}

	@Test(expected = SendFailedException.class)
	public void aRejectedRecipientFailsTheSend() throws Exception {
		try (SmtpTestServer smtp = new SmtpTestServer()) {
			new SMTPSender(RuntimeEnvironment.getApplication()).setMailHost("127.0.0.1").setCredentials("me", "secret")
					.setPort("" + smtp.getPort()).setSSL("0")
					.sendMail("Hello there", "A short body", "me@example.org", "Me", null, "nobody@example.org");
		}
	}
}
