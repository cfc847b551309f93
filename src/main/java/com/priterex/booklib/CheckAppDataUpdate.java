package com.priterex.booklib;

import android.content.ContentValues;

import com.priterex.booklib.db.MyDBHelper;

import java.util.ArrayList;

/**
 * Asks the server for the book records (when book updates are on) and the app list's records
 * (when the menu has an app item) since the last update, and applies them: a record adds its
 * unread counts to the stored book with its key, or is inserted. Nothing changes unless every
 * answer came.
 */
public class CheckAppDataUpdate extends CheckUpdate
{
	MainPageActivity page;

	public CheckAppDataUpdate(MainPageActivity page)
	{
		super(page);
		this.page = page;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		GlobalApp App = page.getApp();
		String AppKey = App.getAppKey();
		MyDBHelper db = new MyDBHelper(page);
		try
		{
			String Since = db.GetUpdateDate(AppKey);
			ArrayList<BookInfoClass> Recs = new ArrayList<BookInfoClass>();
			if (App.EnableBookUpdate)
				Recs.addAll(Records(App, GlobalApp.UpdateRequestTypes.BOOKLIST, AppKey, Since));
			if (page.MyMenuItems.AppListIdx != -1)
				Recs.addAll(Records(App, GlobalApp.UpdateRequestTypes.APPPAGES, AppKey, Since));

			for (BookInfoClass Rec : Recs)
			{
				BookInfoClass Book = App.FromBookKey(page, Rec.BookKey);
				if (Book != null)
				{
					Book.Unreads.Add(Rec.Unreads);
					Book.UpdateUnread(page);
				}
				else
				{
					ContentValues cv = new ContentValues();
					cv.put("AppKey", AppKey);
					cv.put("BookKey", Rec.BookKey);
					cv.put("Title", Rec.Title);
					cv.put("Next", Rec.Next);
					cv.put("InMainBookList", Rec.InMainBookList ? 1 : 0);
					Rec.Unreads.Put(cv);
					db.InsertBook(cv);
				}
				db.SetUpdateDate(AppKey, Rec.UpdateDate);
			}
			if (Recs.isEmpty())
				return false;
			page.FillBookList();
			return true;
		}
		catch (Exception e)
		{
			return false;
		}
		finally
		{
			db.close();
		}
	}

	ArrayList<BookInfoClass> Records(GlobalApp App, GlobalApp.UpdateRequestTypes Type, String AppKey, String Since) throws Exception
	{
		String Answer = Request(Type, AppKey, Since);
		return Answer.isEmpty() ? new ArrayList<BookInfoClass>() : App.GetBookList(Answer);
	}

	@Override
	protected void onPostExecute(Boolean isUpdated)
	{
		pDlg.dismiss();
		Listener.Update(isUpdated);
	}
}
