package com.priterex.booklib;

/**
 * Request codes of the screens that the main page starts for a result.
 */
public enum ActivityResult
{
	FROM_APPLIST(1),
	FROM_SETTINGS(2),
	FROM_MEDIA_SELECT(3),
	FROM_MAIN_INDEX(4),
	FROM_BOOK_INDEX(5),
	FROM_MEDIADOWNLOADEDLIST(6);

	private final int id;
	ActivityResult(int id)
	{
		this.id = id;
	}
	public int value() { return id; }
}
