package com.priterex.booklib;

/**
 * TEXT counts a book's pages, APP the app list. Each has an Unread<TYPE> column.
 */
public enum MediaTypes
{
	TEXT,
	APP
}
