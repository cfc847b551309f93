package com.priterex.booklib;

public class TocData
{
	String AppKey;
	String BookKey;
	int TocID;

	public TocData(String AppKey, String BookKey, int TocID)
	{
		this.AppKey = AppKey;
		this.BookKey = BookKey;
		this.TocID = TocID;
	}
}
