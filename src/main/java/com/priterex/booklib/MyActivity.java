package com.priterex.booklib;

import android.app.Activity;

public class MyActivity extends Activity
{
	public GlobalApp getApp()
	{
		return (GlobalApp) getApplication();
	}
}
