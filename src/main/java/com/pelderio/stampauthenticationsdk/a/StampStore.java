/*
 * Keeps recognised stamps in one SQLite table until they are uploaded. save appends a row,
 * getStamps returns every row in insertion order, and removeStamps deletes rows by their row ids,
 * so a caller can remove exactly the rows it has sent.
 */
package com.pelderio.stampauthenticationsdk.a;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.pelderio.stampauthenticationsdk.b.StoredStamp;

/**
 * The stamps recognised on this device and not yet uploaded.
 */
public class StampStore extends SQLiteOpenHelper
{
	public StampStore(Context context)
	{
		super(context,"stamps.db",null,1);
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Column order matters: getStamps reads the columns by position, and id is the row key
		// SQLite assigns while stamp_id holds the serial.
		db.execSQL("CREATE TABLE stamps (id INTEGER PRIMARY KEY AUTOINCREMENT, stamp_id TEXT, ts INTEGER, server_enabled INTEGER, method INTEGER, timestamped_id TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db,int oldVersion,int newVersion)
	{
	}

	public void save(String id,long ts,int serverEnabled,int method,String timestampedId)
	{
		ContentValues values = new ContentValues();
		values.put("stamp_id",id);
		values.put("ts",ts);
		values.put("server_enabled",serverEnabled);
		values.put("method",method);
		values.put("timestamped_id",timestampedId);
		getWritableDatabase().insert("stamps",null,values);
	}

	public List<StoredStamp> getStamps()
	{
		List<StoredStamp> stamps = new ArrayList<StoredStamp>();
		// Ordered by the row key, which gives insertion order; try-with-resources closes the
		// cursor even if reading fails.
		try (Cursor cursor = getReadableDatabase().query("stamps",null,null,null,null,null,"id"))
		{
			while (cursor.moveToNext())
			{
				// Positions follow the CREATE TABLE order: id, stamp_id, ts, server_enabled,
				// method, timestamped_id.
				stamps.add(new StoredStamp(cursor.getLong(0),cursor.getString(1),cursor.getLong(2),cursor.getInt(3),cursor.getInt(4),cursor.getString(5)));
			}
		}
		return stamps;
	}

	/**
	 * Removes the rows whose ids are listed, separated by commas.
	 */
	public void removeStamps(String ids)
	{
		// Example: "3,7" gives the arguments 3 and 7 and the clause id IN (?,?); the values are
		// bound rather than pasted into the SQL. An empty string gives one empty argument.
		String[] rowIds = ids.split(",");
		String placeholders = TextUtils.join(",",Collections.nCopies(rowIds.length,"?"));
		getWritableDatabase().delete("stamps","id IN (" + placeholders + ")",rowIds);
	}
}
