/*
 * Forwards the host activity's lifecycle and frame events to the ad network wrappers. Create goes
 * to IronSource and ChartBoost; start, stop, back and destroy go only to ChartBoost; resume and
 * pause go to PlayHaven, Aarki, the video ads and Burstly, and update goes only to PlayHaven and
 * Aarki.
 */
package com.nordemex.myhorse.Marketing;

import android.app.Activity;

public class Marketing {

	public static void onCreate(Activity activity)
	{
		// IronSource starts here; ChartBoost, PlayHaven, Aarki, the video ads and Burstly get the hooks of the same name.
		MfIronSource.onCreate(activity);
		MfChartBoost.onCreate(activity);
	}

	public static void onStart(Activity activity)
	{
		MfChartBoost.onStart(activity);
	}

	public static void onStop(Activity activity)
	{
		MfChartBoost.onStop(activity);
	}

	public static boolean onBackPressed()
	{
		// The back press counts as handled only when ChartBoost reports that it consumed it.
		return MfChartBoost.onBackPressed();
	}

	public static void onDestroy(Activity activity)
	{
		MfChartBoost.onDestroy(activity);
	}

	public static void OnResume()
	{
		MfPlayHaven.OnResume();
		MfAarki.OnResume();
		MfVideoAds.onResume();
		MfBurstly.OnResume();
	}

	public static void OnUpdate()
	{
		MfPlayHaven.OnUpdate();
		MfAarki.OnUpdate();
	}

	public static void OnPause()
	{
		MfPlayHaven.OnPause();
		MfAarki.OnPause();
		MfVideoAds.onPause();
		MfBurstly.OnPause();
	}
}
