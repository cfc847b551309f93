package com.priterex.booklib;

import android.database.Cursor;

public class TocIDClass
{
	int TocID;
	String Title;
	UnreadsClass Unreads;

	/**
	 * Reads the current row of a Tocs cursor.
	 */
	public TocIDClass(Cursor c)
	{
		TocID = c.getInt(c.getColumnIndex("TocID"));
		Title = c.getString(c.getColumnIndex("Title"));
		Unreads = new UnreadsClass(c);
	}
}
