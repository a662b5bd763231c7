package com.pelrofen.mindr.utils;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * A tiny SMTP server on 127.0.0.1 for tests: it accepts every command (offering no AUTH) but a
 * recipient at nobody@, which it rejects, and keeps each message's DATA text.
 */
public class SmtpTestServer implements AutoCloseable {
	private final ServerSocket server;
	private final BlockingQueue<String> messages = new LinkedBlockingQueue<String>();

	public SmtpTestServer() throws Exception {
		server = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
		Thread t = new Thread(new Runnable() {
			public void run() {
				try {
					while (true) {
						serve(server.accept());
					}
				} catch (Exception e) {
					// closed
				}
			}
		});
		t.setDaemon(true);
		t.start();
	}

	public int getPort() {
		return server.getLocalPort();
	}

	/** The next message's DATA text, or null after 10 s. */
	public String nextMessage() throws InterruptedException {
		return messages.poll(10, TimeUnit.SECONDS);
	}

	/** A message already received, or null. */
	public String sent() {
		return messages.poll();
	}

	private void serve(Socket socket) throws Exception {
		try (Socket s = socket) {
			BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.UTF_8));
			OutputStream out = s.getOutputStream();
			reply(out, "220 localhost");
			String line;
			while ((line = in.readLine()) != null) {
				String cmd = line.toUpperCase();
				if (cmd.startsWith("DATA")) {
					reply(out, "354 go on");
					StringBuilder data = new StringBuilder();
					while (!(line = in.readLine()).equals(".")) {
						data.append(line).append('\n');
					}
					messages.add(data.toString());
					reply(out, "250 kept");
				} else if (cmd.startsWith("RCPT") && cmd.contains("<NOBODY@")) {
					reply(out, "550 no such user");
				} else if (cmd.startsWith("QUIT")) {
					reply(out, "221 bye");
					return;
				} else {
					reply(out, "250 ok");
				}
			}
		}
	}

	private static void reply(OutputStream out, String text) throws Exception {
		out.write((text + "\r\n").getBytes(StandardCharsets.US_ASCII));
		out.flush();
	}

	@Override
	public void close() throws Exception {
		server.close();
	}
}
