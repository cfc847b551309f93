package com.priterex.booklib;

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.util.Xml;

import com.priterex.booklib.db.MyDBHelper;

import java.io.IOException;
import java.io.Serializable;
import java.io.StringReader;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class BookInfoClass implements Serializable
{
	int BookID;
	String BookKey;
	String Title;
	String Next;
	boolean InMainBookList;
	UnreadsClass Unreads;
	// Only an update record has a date.
	String UpdateDate;

	// Saved places: set by GlobalApp.GetSharedBookList.
	int BookPageNo;
	int BookScrollPos;
	String MarkTitle;

	/**
	 * Reads the current row of a Books cursor.
	 */
	public BookInfoClass(Activity context, Cursor c)
	{
		BookID = c.getInt(c.getColumnIndex("BookID"));
		BookKey = c.getString(c.getColumnIndex("BookKey"));
		Title = c.getString(c.getColumnIndex("Title"));
		InMainBookList = c.getInt(c.getColumnIndex("InMainBookList")) != 0;
		Unreads = new UnreadsClass(c);
	}

	/**
	 * Reads one update record, such as
	 * <book BookKey="12" Title="..." Next="-1" InMainBookList="1" UnreadTEXT="2" UnreadAPP="0" date="2026-12-01"/>
	 */
	public BookInfoClass(String Rec) throws XmlPullParserException, IOException
	{
		XmlPullParser p = Xml.newPullParser();
		p.setInput(new StringReader(Rec));
		p.nextTag();
		p.require(XmlPullParser.START_TAG, null, "book");
		BookKey = p.getAttributeValue(null, "BookKey");
		Title = p.getAttributeValue(null, "Title");
		Next = p.getAttributeValue(null, "Next");
		InMainBookList = "1".equals(p.getAttributeValue(null, "InMainBookList"));
		Unreads = new UnreadsClass(p);
		UpdateDate = p.getAttributeValue(null, "date");
	}

	/**
	 * Returns null when the book has no TOC entry with that id.
	 */
	public TocIDClass GetTocByID(Activity context, int TocID)
	{
		MyDBHelper db = new MyDBHelper(context);
		Cursor c = db.GetToc(BookID, TocID);
		TocIDClass toc = c.moveToFirst() ? new TocIDClass(c) : null;
		c.close();
		db.close();
		return toc;
	}

	public void UpdateUnread(Activity context)
	{
		ContentValues cv = new ContentValues();
		Unreads.Put(cv);
		MyDBHelper db = new MyDBHelper(context);
		db.UpdateBook(BookID, cv);
		db.close();
	}
}
