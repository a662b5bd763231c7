package com.pelrofen.mindr.utils;

import java.security.Provider;

/**
 * The app's own security provider, which SMTPSender registers before any mail is sent. It adds no
 * algorithms of its own: Security.addProvider puts it after the installed providers, so the
 * platform's JSSE still makes the SSL and TLS sockets.
 */
public final class JSSEProvider extends Provider
{
	private static final long serialVersionUID = 1L;

	public static final String NAME = "MindrJSSE";

	public JSSEProvider()
	{
		super(NAME, 1.0, "Mindr provider; SSL and TLS come from the platform's JSSE");
	}
}
