package com.priterex.booklib;

import android.app.Activity;

/**
 * One menu item, written kind;titleName;key;val in a string-array. titleName names a string.
 */
public class MenuItemInfo
{
	String Kind;
	int TitleID;
	private String Key;
	private String Val;

	public MenuItemInfo(Activity context, String Item)
	{
		String[] parts = Item.split(";", -1);
		Kind = parts[0];
		TitleID = context.getResources().getIdentifier(parts[1], "string", context.getPackageName());
		Key = parts[2];
		Val = parts[3];
	}

	public String getKey() { return Key; }

	public String getVal() { return Val; }
}
