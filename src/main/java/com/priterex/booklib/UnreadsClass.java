package com.priterex.booklib;

import android.content.ContentValues;
import android.database.Cursor;

import java.io.Serializable;

import org.xmlpull.v1.XmlPullParser;

/**
 * One unread count a MediaTypes, stored in the Unread<TYPE> columns and attributes.
 */
public class UnreadsClass implements Serializable
{
	int[] Counts = new int[MediaTypes.values().length];

	public UnreadsClass(Cursor c)
	{
		for (MediaTypes t : MediaTypes.values())
			Counts[t.ordinal()] = c.getInt(c.getColumnIndex("Unread" + t));
	}

	/**
	 * A missing attribute counts 0.
	 */
	public UnreadsClass(XmlPullParser p)
	{
		for (MediaTypes t : MediaTypes.values())
		{
			String v = p.getAttributeValue(null, "Unread" + t);
			Counts[t.ordinal()] = v == null ? 0 : Integer.parseInt(v);
		}
	}

	void Put(ContentValues cv)
	{
		for (MediaTypes t : MediaTypes.values())
			cv.put("Unread" + t, Counts[t.ordinal()]);
	}

	void Add(UnreadsClass u)
	{
		for (int i = 0; i < Counts.length; i++)
			Counts[i] += u.Counts[i];
	}

	public int All()
	{
		int all = 0;
		for (int n : Counts)
			all += n;
		return all;
	}

	public boolean HasUnread()
	{
		return All() > 0;
	}

	/**
	 * A count never goes below 0.
	 */
	public void MinusUnreads(int n, MediaTypes t)
	{
		Counts[t.ordinal()] = Math.max(0, Counts[t.ordinal()] - n);
	}
}
