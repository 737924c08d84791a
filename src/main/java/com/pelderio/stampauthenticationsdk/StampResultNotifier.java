/*
 * Carries one result to StampListener.onStampResult: the stamp's id and text, how it was read, and
 * its timestamped id, all set in the constructor and only read afterwards.
 */
package com.pelderio.stampauthenticationsdk;

import com.pelderio.stampauthenticationsdk.StampListener.StampMethod;

public class StampResultNotifier
{
	private String id;
	private String text;
	private StampMethod method;
	private String timestampedId;

	public StampResultNotifier(String id,String text,StampMethod method,String timestampedId)
	{
		this.id = id;
		this.text = text;
		this.method = method;
		this.timestampedId = timestampedId;
	}

	public String getId()
	{
		return id;
	}

	public String getText()
	{
		return text;
	}

	public StampMethod getMethod()
	{
		return method;
	}

	public String getTimestampedId()
	{
		return timestampedId;
	}
}
