package com.pelrofen.mindr;

import android.content.Context;
import android.preference.PreferenceManager;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A web service for tests on 127.0.0.1, with the app's sysWSURL setting pointing at it. Each
 * request is answered with what the test's Answer makes of its path, query and body; the body is
 * read as ISO-8859-1, so an uploaded file arrives byte for byte.
 */
public class TestWebService implements AutoCloseable {
	public interface Answer {
		String answer(String path, String query, String body);
	}

	private final HttpServer server;

	public TestWebService(Context context, Answer answer) throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			byte[] out = answer.answer(exchange.getRequestURI().getPath().substring(1), exchange.getRequestURI().getRawQuery(),
					new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, out.length);
			exchange.getResponseBody().write(out);
			exchange.close();
		});
		server.start();
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString(C.Prefs.SysWSRoot, "http://127.0.0.1:" + server.getAddress().getPort() + "/").commit();
	}

	@Override
	public void close() {
		server.stop(0);
	}
}
