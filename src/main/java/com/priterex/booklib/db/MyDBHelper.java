package com.priterex.booklib.db;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.icu.util.ULocale;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * The book database. It ships prebuilt in assets (made by db/booklib.sql) and is copied on the
 * first open.
 */
public class MyDBHelper extends SQLiteOpenHelper
{
	static final String DB_NAME = "booklib.db";

	Context context;
	public ProgressDialog pDlg = null;
	public String DlgMess;

	public MyDBHelper(Context context)
	{
		super(context, DB_NAME, null, 1);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db)
	{
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
	}

	public boolean LastDBExists()
	{
		return context.getDatabasePath(DB_NAME).exists();
	}

	/**
	 * The first call copies the shipped database, showing the copied size on pDlg. A failed copy
	 * throws.
	 */
	@Override
	public synchronized SQLiteDatabase getReadableDatabase()
	{
		if (!LastDBExists())
		{
			try
			{
				CopyDB();
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
		}
		return super.getReadableDatabase();
	}

	void CopyDB() throws IOException
	{
		File db = context.getDatabasePath(DB_NAME);
		// The copy gets its name only when whole, so a broken copy is made again on the next start.
		File part = new File(db.getPath() + ".part");
		db.getParentFile().mkdirs();
		InputStream in = context.getAssets().open(DB_NAME);
		OutputStream out = new FileOutputStream(part);
		try
		{
			byte[] buf = new byte[8192];
			int n, copied = 0;
			while ((n = in.read(buf)) > 0)
			{
				out.write(buf, 0, n);
				copied += n;
				if (pDlg != null)
				{
					final String mess = DlgMess + " " + copied / 1024 + " KB";
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						@Override
						public void run() {
							pDlg.setMessage(mess);
						}
					});
				}
			}
		}
		finally
		{
			in.close();
			out.close();
		}
		if (!part.renameTo(db))
			throw new IOException("cannot rename " + part);
	}

	public Cursor GetPageList(int BookID)
	{
		return getReadableDatabase().rawQuery("SELECT PageNo, Next FROM Pages WHERE BookID=?", new String[] { String.valueOf(BookID) });
	}

	public Cursor GetBookList(String AppKey)
	{
		return getReadableDatabase().rawQuery("SELECT * FROM Books WHERE AppKey=?", new String[] { AppKey });
	}

	public Cursor GetBookInfoByKey(String AppKey, String BookKey)
	{
		return getReadableDatabase().rawQuery("SELECT * FROM Books WHERE AppKey=? AND BookKey=?", new String[] { AppKey, BookKey });
	}

	public Cursor GetToc(int BookID, int TocID)
	{
		return getReadableDatabase().rawQuery("SELECT * FROM Tocs WHERE BookID=? AND TocID=?", new String[] { String.valueOf(BookID), String.valueOf(TocID) });
	}

	public void UpdateBook(int BookID, ContentValues Values)
	{
		getWritableDatabase().update("Books", Values, "BookID=?", new String[] { String.valueOf(BookID) });
	}

	public void InsertBook(ContentValues Values)
	{
		getWritableDatabase().insert("Books", null, Values);
	}

	/**
	 * The date (yyyy-MM-dd) of the newest update applied.
	 */
	public String GetUpdateDate(String AppKey)
	{
		Cursor c = getReadableDatabase().rawQuery("SELECT UpdateDate FROM Apps WHERE AppKey=?", new String[] { AppKey });
		String date = c.moveToFirst() ? c.getString(0) : "";
		c.close();
		return date;
	}

	/**
	 * Moves the update date on; an earlier date leaves it.
	 */
	public void SetUpdateDate(String AppKey, String Date)
	{
		getWritableDatabase().execSQL("UPDATE Apps SET UpdateDate=? WHERE AppKey=? AND UpdateDate<?", new Object[] { Date, AppKey, Date });
	}

	/**
	 * The update date in the Persian calendar (yyyy/MM/dd), or "" when book updates are off.
	 */
	public String GetAppPersianDate(String AppKey, boolean EnableBookUpdate) throws ParseException
	{
		if (!EnableBookUpdate)
			return "";
		return new android.icu.text.SimpleDateFormat("yyyy/MM/dd", new ULocale("en@calendar=persian"))
				.format(new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(GetUpdateDate(AppKey)));
	}
}
