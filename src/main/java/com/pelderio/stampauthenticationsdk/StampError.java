/*
 * Holds an error's code, domain and message as the SDK reports them through
 * StampListener.onStampError; the values are set in the constructor and never changed.
 */
package com.pelderio.stampauthenticationsdk;

public class StampError
{
	private int code;
	private String domain;
	private String message;

	public StampError(int code,String domain,String message)
	{
		this.code = code;
		this.domain = domain;
		this.message = message;
	}

	public int getCode()
	{
		return code;
	}

	public String getDomain()
	{
		return domain;
	}

	public String getMessage()
	{
		return message;
	}
}
