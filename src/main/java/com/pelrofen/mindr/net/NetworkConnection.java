/*
 * Sends HTTP requests with HttpURLConnection to a base URL read from the shared preference
 * "sysWSURL". getInstance caches one instance through a weak reference and replaces it whenever
 * the preference value changes. GET and DELETE put the parameters in the query string. PUT writes
 * them URL-encoded in the body, and POST does the same unless files are given, in which case it
 * sends a multipart body. Every request ends in exec, which sets the connect timeout and connects,
 * returning the connection or null after logging a failure; the caller reads the response. A
 * separate builder assembles a pooled Apache DefaultHttpClient with timeouts and a retry handler.
 */
package com.pelrofen.mindr.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import androidx.annotation.NonNull;

import com.pelrofen.mindr.net.messages.WebMessage;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.DebugLog;
import com.pelrofen.mindr.utils.ErrorLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLContext;

import org.apache.http.HttpEntity;
import org.apache.http.HttpVersion;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;

public class NetworkConnection
{
	/**
	 * Held weakly, so the instance may be collected once no caller holds it. getInstance then
	 * builds a new one.
	 */
	private static WeakReference<NetworkConnection>	_Instance;

	private String									mBaseUrl;
	private static final String						UTF8	= "UTF-8";

	public static NetworkConnection getInstance(Context ctx)
	{
		String baseUrl = SharedPrefs.getDefaultSharedPreferences(ctx).getString("sysWSURL", "https://service.example/");
		NetworkConnection instance = _Instance == null ? null : _Instance.get();
		// A changed preference value produces a new instance with the new base URL.
		if (instance == null || !instance.mBaseUrl.equals(baseUrl))
			_Instance = new WeakReference<NetworkConnection>(instance = new NetworkConnection(baseUrl));
		return instance;
	}

	/**
	 * Only drops the cached reference. Callers that still hold the old instance keep using it.
	 */
	public static void resetInstance()
	{
		if (_Instance != null)
			_Instance.clear();
	}

	/**
	 * Returns true only when there is an active network and it reports itself connected.
	 */
	public static boolean isAvailable(Context ctx)
	{
		NetworkInfo info = ((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public NetworkConnection(String baseUrl)
	{
		mBaseUrl = baseUrl;
	}

	public String getBaseUrl()
	{
		return mBaseUrl;
	}

	public HttpURLConnection get(WebMessage message) throws Exception
	{
		return get(message.getQuery(), message.getFormParams());
	}

	/**
	 * The URL is the base URL plus query, followed by "?" and the encoded params when any are
	 * given.
	 */
	public HttpURLConnection get(String query, List<SerializableNameValuePair> params) throws Exception
	{
		String fullUrl = getUrl(query, params);
		return exec((HttpURLConnection) new URL(fullUrl).openConnection());
	}

	public HttpURLConnection post(WebMessage message) throws Exception
	{
		return post(message.getQuery(), message.getFormParams(), message.getFormFiles());
	}

	/**
	 * Unlike put, this logs any exception and returns null instead of throwing.
	 */
	public HttpURLConnection post(String query, List<SerializableNameValuePair> params, Map<String, String> files) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(query)).openConnection();

		conn.setRequestMethod("POST");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		try
		{
			// A null or empty files map selects the URL-encoded form body.
			if (files == null || files.size() == 0)
			{
				OutputStream os = conn.getOutputStream();
				BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
				writer.write(getQuery(params));
				writer.flush();
				writer.close();
				os.close();
			}
			else
			{
				MultipartEntityBuilder builder = MultipartEntityBuilder.create();
				builder.setMode(HttpMultipartMode.BROWSER_COMPATIBLE);
				// params must not be null in either branch, because both iterate over it.
				for (int i = 0; i < params.size(); i++)
					builder.addTextBody(params.get(i).getName(), params.get(i).getValue());
				for (Map.Entry<String, String> file : files.entrySet())
				{
					// Each entry is sent twice: as a text field holding the path, and as a file
					// part named files[key] holding the file's bytes. For example, the key "photo"
					// gives a field "photo" and a part "files[photo]".
					builder.addTextBody(file.getKey(), file.getValue());
					File upload = new File(file.getValue());
					FileBody body = new FileBody(upload);
					builder.addPart("files[" + file.getKey() + "]", body);
				}
				HttpEntity entity = builder.build();
				// Length and content type come from the built entity. The content type carries the
				// multipart boundary that the body uses.
				conn.addRequestProperty("Content-length", entity.getContentLength() + "");
				conn.addRequestProperty(entity.getContentType().getName(), entity.getContentType().getValue());
				OutputStream os = conn.getOutputStream();
				entity.writeTo(os);
				os.close();
			}

			return exec(conn);

		}
		catch (UnsupportedEncodingException ex)
		{
			// This catch has to precede the general one, because Java rejects a subclass catch
			// placed after its superclass.
			ErrorLog.logError("NetworkConn", "Bad url encoding for " + getUrl(query, params), ex);
		}
		catch (Exception e)
		{
			ErrorLog.logError("NetworkConn", "Non-Bad error.", e);
		}
		return null;
	}

	/**
	 * Joins pairs with "&" after URL-encoding each name and value. For example, (a, "x y") and (b,
	 * "1&2") give "a=x+y&b=1%262". An empty list gives "".
	 */
	private String getQuery(List<SerializableNameValuePair> params) throws UnsupportedEncodingException
	{
		StringBuilder result = new StringBuilder();
		boolean first = true;

		for (SerializableNameValuePair pair : params)
		{
			if (first)
				first = false;
			else
				result.append("&");

			result.append(URLEncoder.encode(pair.getName(), UTF8));
			result.append("=");
			result.append(URLEncoder.encode(pair.getValue(), UTF8));
		}

		return result.toString();
	}

	public HttpURLConnection put(WebMessage message) throws Exception
	{
		return put(message.getQuery(), message.getFormParams());
	}

	/**
	 * Exceptions raised while writing the body propagate to the caller.
	 */
	public HttpURLConnection put(String query, List<SerializableNameValuePair> params) throws Exception
	{
		HttpURLConnection conn = (HttpURLConnection) new URL(getUrl(query)).openConnection();

		conn.setRequestMethod("PUT");
		conn.setDoInput(true);
		conn.setDoOutput(true);
		OutputStream os = conn.getOutputStream();
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
		writer.write(getQuery(params));
		writer.flush();
		writer.close();
		os.close();

		return exec(conn);
	}

	public HttpURLConnection delete(WebMessage message) throws Exception
	{
		return delete(message.getQuery(), message.getFormParams());
	}

	public HttpURLConnection delete(String query, List<SerializableNameValuePair> params) throws Exception
	{
		String fullUrl = getUrl(query, params);
		HttpURLConnection conn = (HttpURLConnection) new URL(fullUrl).openConnection();
		conn.setRequestMethod("DELETE");
		return exec(conn);
	}

	@NonNull
	private String getUrl(String query, List<SerializableNameValuePair> params)
	{
		StringBuilder builder = new StringBuilder(getUrl(query));
		if (params != null && !params.isEmpty())
		{
			builder.append("?");
			builder.append(URLEncodedUtils.format(params, UTF8));
		}
		return builder.toString();
	}

	/**
	 * Plain concatenation, so the base URL and query together must supply the separating slash.
	 */
	private String getUrl(String query)
	{
		return mBaseUrl + query;
	}

	/**
	 * Sets the process-wide keepAlive property before each connect and allows 20000 ms to connect.
	 * On any failure it logs the method and path and returns null, so every caller must check for
	 * null.
	 */
	private static HttpURLConnection exec(HttpURLConnection conn) throws UnknownHostException
	{
		try
		{
			System.setProperty("http.keepAlive", "false");

			conn.setConnectTimeout(20000);

			conn.connect();

			return conn;
		}
		catch (Exception e)
		{
			ErrorLog.logError("NetworkConnection.exec", conn.getRequestMethod() + " " + conn.getURL().getPath().toString(), e);
			return null;
		}
	}

	/**
	 * An Apache SSLSocketFactory whose two createSocket overrides take their sockets from its own
	 * TLS SSLContext rather than from the parent's.
	 */
	public static class MySSLSocketFactory extends SSLSocketFactory
	{
		SSLContext	sslContext	= SSLContext.getInstance("TLS");

		public MySSLSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
		{
			super(truststore);

			// Use the platform's default trust managers
			sslContext.init(null, null, null);
		}

		@Override
		public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException
		{
			return sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
		}

		@Override
		public Socket createSocket() throws IOException
		{
			return sslContext.getSocketFactory().createSocket();
		}
	}

	/**
	 * Held weakly. getHttpClient rebuilds the client after it has been collected.
	 */
	private static WeakReference<DefaultHttpClient>	_client;

	/**
	 * Builds a client with 20000 ms connect and socket timeouts, UTF-8 content, HTTP/1.1 and up to
	 * 100 pooled connections. It registers http on port 80 and https on port 443.
	 */
	private static DefaultHttpClient getHttpClient()
	{
		if (_client == null || _client.get() == null)
		{
			BasicHttpParams params = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(params, 20000);
			HttpConnectionParams.setSoTimeout(params, 20000);

			HttpProtocolParams.setContentCharset(params, UTF8);
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);

			ConnManagerParams.setMaxTotalConnections(params, 100);

			SSLSocketFactory sslSocketFactory;
			// Chooses between the library's default HTTPS factory and MySSLSocketFactory over an
			// empty keystore. If building MySSLSocketFactory throws, it falls back to the default.
			if (Build.VERSION.SDK_INT >= 80)
			{
				sslSocketFactory = SSLSocketFactory.getSocketFactory();
			}
			else
			{
				try
				{
					KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
					trustStore.load(null, null);

					sslSocketFactory = new MySSLSocketFactory(trustStore);
					sslSocketFactory.setHostnameVerifier(SSLSocketFactory.ALLOW_ALL_HOSTNAME_VERIFIER);
				}
				// --------------------------------------------------------------
				// Last resort:
				catch (Exception e)
				{
					sslSocketFactory = SSLSocketFactory.getSocketFactory();
				}
			}

			SchemeRegistry schemeRegistry = new SchemeRegistry();
			schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			schemeRegistry.register(new Scheme("https", sslSocketFactory, 443));

			// The thread-safe manager lets the single shared client serve concurrent requests.
			ThreadSafeClientConnManager ccm = new ThreadSafeClientConnManager(params, schemeRegistry);
			DefaultHttpClient client = new DefaultHttpClient(ccm, params);
			// Allows up to 10 retries, including for requests that were already sent.
			client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(10, true)
			{
				@Override
				public boolean retryRequest(IOException exception, int executionCount, HttpContext context)
				{
					// Retry unknown hosts after a short pause
					if (executionCount > getRetryCount())
						return false;

					// For an unknown host it sleeps 2000 ms and retries until executionCount
					// exceeds 10. For example, the 11th attempt stops. Other errors follow the
					// default handler's rules.
					if (exception instanceof UnknownHostException)
					{
						DebugLog.d("NetworkConnection.RetryHandler", "UnknownHostException");
						try
						{
							Thread.sleep(2000);
						}
						catch (Exception e)
						{
						}
						return true;
					}

					return super.retryRequest(exception, executionCount, context);
				}
			});

			_client = new WeakReference<DefaultHttpClient>(client);
		}
		return _client.get();
	}
}
