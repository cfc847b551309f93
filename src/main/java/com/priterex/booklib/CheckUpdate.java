package com.priterex.booklib;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * An update check against the update server (update_url). The result tells whether there is
 * something new.
 */
public abstract class CheckUpdate extends AsyncTask<Void, Void, Boolean>
{
	public interface MyUpdateListener
	{
		void Update(boolean isUpdated);
	}

	Activity context;
	ProgressDialog pDlg;
	MyUpdateListener Listener;

	CheckUpdate(Activity context)
	{
		this.context = context;
	}

	public void SetOnUpdateListener(MyUpdateListener listener)
	{
		Listener = listener;
	}

	/**
	 * Asks the server for what it has of a type since a date (yyyy-MM-dd). Throws when the server
	 * can't be reached or refuses.
	 */
	String Request(GlobalApp.UpdateRequestTypes Type, String AppKey, String Since) throws IOException
	{
		URL url = new URL(context.getString(R.string.update_url) + "?type=" + Type + "&app=" + AppKey + "&since=" + Since);
		HttpURLConnection con = (HttpURLConnection) url.openConnection();
		try
		{
			InputStream in = con.getInputStream();
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				out.write(buf, 0, n);
			return out.toString("UTF-8");
		}
		finally
		{
			con.disconnect();
		}
	}
}
