/*
 * Hands out the accepted serials as a fresh copy, so callers cannot alter the registry's own
 * array.
 */
package com.pelderio.stampauthenticationsdk;

/**
 * The serial numbers of the stamps this build of the SDK accepts.
 */
public final class HardwareRegistry
{
	private static final String[] hardwareIds = new String[]{"20231","20475","20718"};

	public static String[] getHardwareIds()
	{
		return hardwareIds.clone();
	}
}
