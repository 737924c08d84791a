/*
 * Posts JSON to the stamp server for stamp uploads and label verification. init must run before
 * getInstance, which returns null until then. Every request goes through post, which builds the
 * address from SettingsHelper's base URL and also resets the stored time offset from the answer's
 * Date header. A 200 answer counts as NoError, any other status as Refused, and an IOException as
 * NetworkNotAvialiable.
 */
package com.pelderio.stampauthenticationsdk;

import android.content.Context;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/**
 * The stamp server's client: POSTs JSON to the base URL that SettingsHelper keeps.
 */
public final class StampServer
{
	public enum ServerResult
	{
		NoError, NetworkNotAvialiable, Refused
	}

	private static StampServer instance;
	private Context context;

	private StampServer(Context context)
	{
		this.context = context;
	}

	public static synchronized void init(Context context)
	{
		// Keeps the application context, so the singleton holds no activity; each call replaces
		// the previous instance.
		instance = new StampServer(context.getApplicationContext());
	}

	public static synchronized StampServer getInstance()
	{
		return instance;
	}

	public ServerResult upload(String deviceId,String stampsJson)
	{
		// stampsJson is inserted as raw text, so it must already be valid JSON; only the device id
		// is quoted.
		return post("/upload","{\"deviceId\":" + JSONObject.quote(deviceId) + ",\"stamps\":" + stampsJson + "}");
	}

	/**
	 * Sends the host app's label; server-enabled is set only when the server accepts it.
	 */
	public ServerResult verify(String label)
	{
		ServerResult result = post("/verify","{\"label\":" + JSONObject.quote(label) + "}");
		if (result == ServerResult.NoError)
		{
			SettingsHelper.setServerEnabled(context,true);
		}
		return result;
	}

	private ServerResult post(String path,String body)
	{
		try
		{
			HttpURLConnection connection = (HttpURLConnection) new URL(SettingsHelper.getServerUrl(context) + path).openConnection();
			connection.setRequestMethod("POST");
			connection.setDoOutput(true);
			connection.setRequestProperty("Content-Type","application/json");
			try (OutputStream out = connection.getOutputStream())
			{
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			int status = connection.getResponseCode();
			// The answer's Date header gives the server's clock: the offset is the device's lead on it.
			long serverTime = connection.getHeaderFieldDate("Date",0);
			// 0 means the header was missing or could not be parsed, and the stored offset is then
			// left as it was.
			if (serverTime > 0)
			{
				// Example: a device clock at 1,000,005,000 ms against a server date of
				// 1,000,000,000 ms stores 5; a device behind the server stores a negative value.
				SettingsHelper.setTimeOffset(context,(System.currentTimeMillis() - serverTime) / 1000L);
			}
			connection.disconnect();
			return status == HttpURLConnection.HTTP_OK ? ServerResult.NoError : ServerResult.Refused;
		}
		catch (IOException e)
		{
			return ServerResult.NetworkNotAvialiable;
		}
	}
}
