/*
 * Reads and writes the SDK's settings in one private SharedPreferences file. StampServer stores
 * the time offset and the server-enabled flag after its requests, and the host app may set the
 * server URL. Every write uses apply, which changes the in-memory values at once and writes to
 * disk in the background without reporting a failure.
 */
package com.pelderio.stampauthenticationsdk;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * The SDK's settings, kept in the app's SharedPreferences.
 */
public final class SettingsHelper
{
	private static final String PREFERENCES = "stampauthenticationsdk";
	private static final String TIME_OFFSET = "time_offset";
	private static final String SERVER_ENABLED = "server_enabled";
	private static final String DEVICE_ID = "device_id";
	private static final String SERVER_URL = "server_url";

	private static SharedPreferences preferences(Context context)
	{
		return context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
	}

	/**
	 * Seconds by which the device clock runs ahead of the stamp server's.
	 */
	public static long getTimeOffset(Context context)
	{
		// Stays 0 until a request has received a Date header from the server.
		return preferences(context).getLong(TIME_OFFSET,0);
	}

	static void setTimeOffset(Context context,long seconds)
	{
		preferences(context).edit().putLong(TIME_OFFSET,seconds).apply();
	}

	/**
	 * True only once the stamp server has accepted the host app's label.
	 */
	public static boolean isServerEnabled(Context context)
	{
		return preferences(context).getBoolean(SERVER_ENABLED,false);
	}

	static void setServerEnabled(Context context,boolean enabled)
	{
		preferences(context).edit().putBoolean(SERVER_ENABLED,enabled).apply();
	}

	public static String getDeviceId(Context context)
	{
		// The first call finds no id and stores a random UUID; later calls return that same stored
		// text, so the id lasts as long as the app's preferences.
		String deviceId = preferences(context).getString(DEVICE_ID,null);
		if (deviceId == null)
		{
			deviceId = UUID.randomUUID().toString();
			preferences(context).edit().putString(DEVICE_ID,deviceId).apply();
		}
		return deviceId;
	}

	static String getServerUrl(Context context)
	{
		// With no URL set, requests go to port 8080 on localhost, the same port
		// StandInStampServer.main uses when given no argument.
		return preferences(context).getString(SERVER_URL,"http://localhost:8080");
	}

	public static void setServerUrl(Context context,String url)
	{
		preferences(context).edit().putString(SERVER_URL,url).apply();
	}
}
