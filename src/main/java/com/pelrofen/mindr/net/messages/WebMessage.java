package com.pelrofen.mindr.net.messages;

import android.content.Context;
import android.net.Uri;

import com.pelrofen.mindr.net.NetworkConnection;
import com.pelrofen.mindr.net.SerializableNameValuePair;
import com.pelrofen.mindr.net.WebServiceUtils;
import com.pelrofen.mindr.preference.SharedPrefs;
import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import org.json.JSONObject;

import java.io.Serializable;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One request to the web service: its method, its path under sysWSURL and its form values.
 * Serializable, because AsyncWebService passes messages in Intents and saves its offline queue to
 * a file; the Context and the connection are not kept, so setContext must be called again before
 * a restored message is executed.
 */
public abstract class WebMessage implements Serializable {
	private static final long serialVersionUID = -2871364532150964527L;

	public enum Method { GET, POST, PUT, DELETE }

	/**
	 * The server's commands and settings ride on any answer under this key, as a JSON array for
	 * Utils.processServerActions.
	 */
	private static final String RESULT_ACTIONS = "a";
	private static final String RESULT_VALID = "v";
	/**
	 * The return code of a session the server no longer accepts.
	 */
	protected static final int RESULT_INVALID_SESSION = 5;

	private static final String FIELD_DEVICE = "d";
	private static final String FIELD_IMEI = "i";

	private transient Context context;
	private transient HttpURLConnection response;
	private transient volatile boolean cancelled = false;

	private final Method method;
	private final String query;
	private final ArrayList<SerializableNameValuePair> formParams = new ArrayList<SerializableNameValuePair>();
	private final HashMap<String, String> formFiles = new HashMap<String, String>();

	private boolean valid = true;
	private boolean ignoreResult = false;
	private boolean keepResponse = false;
	private boolean success = false;

	protected WebMessage(final Context context, Method method, String query) {
		this.context = context;
		this.method = method;
		this.query = query;
	}

	/**
	 * Sends the message and, unless the result is ignored, hands the answer's server actions to
	 * Utils.processServerActions and the answer to parseResponse. Success means an answer with a
	 * status below 300 came back.
	 */
	public boolean execute() {
		success = false;
		HttpURLConnection conn = null;
		try {
			NetworkConnection connection = NetworkConnection.getInstance(context);
			switch (method) {
			case GET:
				conn = connection.get(this);
				break;
			case PUT:
				conn = connection.put(this);
				break;
			case DELETE:
				conn = connection.delete(this);
				break;
			default:
				conn = connection.post(this);
				break;
			}
			response = conn;
			success = conn != null && conn.getResponseCode() < 300;

			if (success && !ignoreResult) {
				JSONObject result = WebServiceUtils.toJSONObject(conn);
				// A cancelled message stores nothing from its answer.
				if (result != null && !cancelled) {
					if (result.has(RESULT_ACTIONS)) {
						Utils.processServerActions(result.optJSONArray(RESULT_ACTIONS), context);
					}
					parseResponse(result);
					if (result.optInt(RESULT_VALID, 0) == RESULT_INVALID_SESSION) {
						logout(true);
					}
				}
			}
		} catch (Exception e) {
			success = false;
			ErrorLog.logError("WebMessage", "Could not send " + query, e);
		} finally {
			if (!keepResponse) {
				if (conn != null) {
					conn.disconnect();
				}
				response = null;
			}
		}
		return success;
	}

	public boolean isSuccess() {
		return success;
	}

	/**
	 * Stops a message that is running; its answer is then not parsed.
	 */
	public void cancel() {
		cancelled = true;
		HttpURLConnection conn = response;
		if (conn != null) {
			conn.disconnect();
		}
	}

	/**
	 * Clears the local session. forced marks a logout the user did not ask for, which the login
	 * screen shows.
	 */
	protected void logout(boolean forced) {
		SharedPrefs.Editor editor = SharedPrefs.getDefaultSharedPreferences(context).edit();
		editor.remove("LoginToken")
			.remove("csrf")
			.remove("Rands")
			.remove("LoginTime")
			.remove("SCode")
			.remove("SName")
			.remove("SExpiry");
		if (forced) {
			editor.putBoolean("flogout", true);
		}
		editor.commit();
	}

	protected abstract void parseResponse(JSONObject response);

	protected void addFormParam(String key, String value) {
		formParams.add(new SerializableNameValuePair(key, value));
	}

	protected void addFormParam(String key, int value) {
		addFormParam(key, Integer.toString(value));
	}

	/**
	 * NetworkConnection reads the value as a file path, so a file Uri is kept as its path.
	 */
	protected void addFormFile(String key, String file) {
		Uri uri = Uri.parse(file);
		formFiles.put(key, "file".equals(uri.getScheme()) ? uri.getPath() : file);
	}

	/**
	 * The device id the server gave, or before it gave one, the IMEI.
	 */
	protected void addDeviceID() {
		String deviceId = Utils.getDeviceId(context);
		if (Utils.isEmpty(deviceId)) {
			addFormParam(FIELD_IMEI, Utils.getIMEI(context));
		} else {
			addFormParam(FIELD_DEVICE, deviceId);
		}
	}

	public List<SerializableNameValuePair> getFormParams() {
		return formParams;
	}

	public Map<String, String> getFormFiles() {
		return formFiles;
	}

	public boolean isValid() {
		return valid;
	}

	protected void setNotValid() {
		valid = false;
	}

	/**
	 * Persistent messages wait in AsyncWebService's queue while there is no network.
	 */
	public boolean isPersistent() {
		return false;
	}

	protected void setIgnoreResult(boolean ignore) {
		ignoreResult = ignore;
	}

	/**
	 * Keeps the connection after execute, for getResponse.
	 */
	protected void setKeepResponse(boolean keep) {
		keepResponse = keep;
	}

	public HttpURLConnection getResponse() {
		return response;
	}

	public String getQuery() {
		return query;
	}

	protected Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}
}
