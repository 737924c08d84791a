/*
 * Holds one row of the store; getId gives the row key used for removal, while toJson builds the
 * upload form, in which the serial is sent as "id" and the row key is left out.
 */
package com.pelderio.stampauthenticationsdk.b;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row of the stamp store.
 */
public class StoredStamp
{
	private long id;
	private String stampId;
	private long ts;
	private int serverEnabled;
	private int method;
	private String timestampedId;

	public StoredStamp(long id,String stampId,long ts,int serverEnabled,int method,String timestampedId)
	{
		this.id = id;
		this.stampId = stampId;
		this.ts = ts;
		this.serverEnabled = serverEnabled;
		this.method = method;
		this.timestampedId = timestampedId;
	}

	public long getId()
	{
		return id;
	}

	public JSONObject toJson()
	{
		try
		{
			return new JSONObject().put("id",stampId).put("ts",ts).put("serverEnabled",serverEnabled).put("method",method).put("timestampedId",timestampedId);
		}
		catch (JSONException e)
		{
			// put(String, long) and put(String, int) throw JSONException only for a null name,
			// which these fixed names rule out, so the checked exception is rethrown unchecked.
			throw new IllegalStateException(e);
		}
	}
}
