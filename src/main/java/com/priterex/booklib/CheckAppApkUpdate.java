package com.priterex.booklib;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DownloadManager;
import android.content.DialogInterface;
import android.net.Uri;

/**
 * Asks the server for the app's newest version code and offers to download a newer APK. The
 * progress dialog stays open for the data check that follows.
 */
public class CheckAppApkUpdate extends CheckUpdate
{
	String AppKey;

	public CheckAppApkUpdate(Activity context, String AppKey)
	{
		super(context);
		this.AppKey = AppKey;
	}

	@Override
	protected Boolean doInBackground(Void... params)
	{
		try
		{
			return Integer.parseInt(Request(GlobalApp.UpdateRequestTypes.VERCODE, AppKey, "").trim()) > GlobalApp.getAppVerCode(context);
		}
		catch (Exception e)
		{
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean isNewer)
	{
		if (isNewer)
		{
			new AlertDialog.Builder(context)
					.setMessage(R.string.new_version)
					.setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							DownloadManager dm = (DownloadManager) context.getSystemService(Activity.DOWNLOAD_SERVICE);
							dm.enqueue(new DownloadManager.Request(Uri.parse(context.getString(R.string.update_url) + AppKey + ".apk")));
						}
					})
					.setNegativeButton(R.string.later, null)
					.show();
		}
		Listener.Update(isNewer);
	}
}
