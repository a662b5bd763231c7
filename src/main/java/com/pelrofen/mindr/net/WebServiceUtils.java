/*
 * Converts HTTP responses into org.json values and returns null instead of throwing when the
 * status is 300 or above, the body is empty or absent, or parsing fails. toJSONArray reads an
 * Apache HttpResponse body in one call, while toJSONObject reads an HttpURLConnection stream line
 * by line and closes it itself. Every failure is written to ErrorLog, so callers must treat null
 * as the single failure signal.
 */
package com.pelrofen.mindr.net;

import com.pelrofen.mindr.utils.ErrorLog;
import com.pelrofen.mindr.utils.Utils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public final class WebServiceUtils
{

	public static JSONArray toJSONArray(HttpResponse httpResp)
	{
		// Any status below 300 counts as success; redirects and errors return null without the
		// body being read.
		if (httpResp.getStatusLine().getStatusCode() < 300)
		{
			HttpEntity entity = httpResp.getEntity();
			if (entity != null)
			{
				try
				{
					String body = EntityUtils.toString(entity);
					if (!Utils.isEmpty(body))
						return new JSONArray(body);
				}
				catch (Exception e)
				{
					ErrorLog.logError("WebServiceUtils.toJSONArray", "Unexpected Error", e);
				}
			}
		}
		return null;
	}

	public static JSONObject toJSONObject(HttpURLConnection connection)
	{
		StringBuffer res = new StringBuffer();
		InputStream is = null;
		try
		{
			if (connection.getResponseCode() < 300)
			{
				is = new BufferedInputStream(connection.getInputStream());
				BufferedReader reader = new BufferedReader(new InputStreamReader(is));
				String line;
				// Lines are joined without their line breaks, which does not change the parsed
				// result because JSON ignores whitespace between tokens.
				while ((line = reader.readLine()) != null)
				{
					res.append(line);
				}
				String str = res.toString();
				if (!Utils.isEmpty(str))
				{
					// Only text whose first character is '{' is parsed, so an array body or one
					// with leading whitespace returns null.
					if (str.startsWith("{"))
						return new JSONObject(str);
				}
			}
		}
		catch (Exception e)
		{
			ErrorLog.logError("WebServiceUtils.toJSONObject", "Unexpected Error", e);
		}
		finally
		{
			// The stream is null when the status check failed before it was opened, so there is
			// nothing to close.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException e)
				{
					ErrorLog.logError("WebServiceUtils.toJSONObject", "Error closing InputStream", e);
				}
				catch (Exception e)
				{
					ErrorLog.logError("WebServiceUtils.toJSONObject", "Non-IO Error closing InputStream", e);
				}
			}
		}
		return null;
	}
}
