package com.nordemex.myhorse.Marketing;

import android.app.Activity;

public class Marketing {

	public static void onCreate(Activity activity)
	{
		// Only onCreate reaches IronSource; the other lifecycle hooks here do nothing.
		MfIronSource.onCreate(activity);
	}

	public static void onStart(Activity activity)
	{
	}

	public static void onStop(Activity activity)
	{
	}

	public static boolean onBackPressed()
	{
		return false;
	}

	public static void onDestroy(Activity activity)
	{
	}

	public static void OnResume()
	{
	}

	public static void OnUpdate()
	{
	}

	public static void OnPause()
	{
	}
}
