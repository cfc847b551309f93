package com.priterex.booklib;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A menu read from a string-array. Kinds: menu (val names the submenu's array), app (the app
 * list), toc (key: a book key, val: a TOC id) and update.
 */
public class MenuItems
{
	ArrayList<MenuItemInfo> Items = new ArrayList<MenuItemInfo>();
	int AppListIdx = -1;
	int DIndexIdx = -1;

	public void FillItemInfo(Activity context, int ArrayID)
	{
		for (String item : context.getResources().getStringArray(ArrayID))
		{
			MenuItemInfo Info = new MenuItemInfo(context, item);
			if (Info.Kind.equals("app"))
				AppListIdx = Items.size();
			else if (Info.Kind.equals("toc"))
				DIndexIdx = Items.size();
			Items.add(Info);
		}
	}

	public MenuItemInfo GetItemInfo(int idx)
	{
		return Items.get(idx);
	}

	/**
	 * Counts are read when a row is drawn, so invalidateViews shows new ones.
	 */
	public ArrayAdapter<MenuItemInfo> GetAdapter(final MainPageActivity page)
	{
		return new ArrayAdapter<MenuItemInfo>(page, android.R.layout.simple_list_item_1, Items) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				TextView tv = (TextView) super.getView(position, convertView, parent);
				MenuItemInfo Info = getItem(position);
				GlobalApp App = page.getApp();
				String Title = page.getString(Info.TitleID);
				if (Info.Kind.equals("app"))
					tv.setText(App.GetUnreadSpan(Title, page.ApplistBookInfo == null ? 0 : page.ApplistBookInfo.Unreads.All()));
				else if (Info.Kind.equals("toc"))
					tv.setText(App.GetUnreadSpan(Title, page.DIndexTocID == null ? 0 : page.DIndexTocID.Unreads.All()));
				else if (Info.Kind.equals("update"))
					tv.setText(App.GetMenuDescSpan(App.GetUnreadSpan(Title, App.AllUreads), page.lastUpdateStr));
				else
					tv.setText(Title);
				return tv;
			}
		};
	}

	/**
	 * The app list's and the TOC's screens are not part of this project: their items do nothing.
	 */
	public AdapterView.OnItemClickListener GetItemClick(final MainPageActivity page)
	{
		return new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuItemInfo Info = GetItemInfo(position);
				if (Info.Kind.equals("menu"))
				{
					Intent intent = new Intent(page, MainPageActivity.class);
					intent.putExtra("ItemsID", page.getResources().getIdentifier(Info.getVal(), "array", page.getPackageName()));
					intent.putExtra("MenuTitleID", Info.TitleID);
					page.startActivityForResult(intent, ActivityResult.FROM_MAIN_INDEX.value());
				}
				else if (Info.Kind.equals("update"))
					page.CheckUpdates();
			}
		};
	}
}
