// Stand-in for the old Chartboost SDK's Chartboost (not served): no ad network here, so only a
// location a test puts in `available` caches and shows. The delegate is kept for a test to call.
package com.chartboost.sdk;

import android.app.Activity;

import java.util.HashSet;
import java.util.Set;

public class Chartboost
{
	public static Chartboost shared;
	public Activity activity;
	public String appId, appSignature;
	public ChartboostDelegate delegate;
	/** Locations with content; only a test adds to it. */
	public final Set<String> available = new HashSet<>();
	public String cached, showing;

	public static Chartboost sharedChartboost()
	{
		if (shared == null)
			shared = new Chartboost();
		return shared;
	}

	public void onCreate(Activity activity, String appId, String appSignature, ChartboostDelegate delegate)
	{
		this.activity = activity;
		this.appId = appId;
		this.appSignature = appSignature;
		this.delegate = delegate;
	}

	public void onStart(Activity activity)
	{
	}

	public void onStop(Activity activity)
	{
	}

	public void onDestroy(Activity activity)
	{
	}

	public void cacheInterstitial(String location)
	{
		if (available.contains(location) && delegate.shouldRequestInterstitial(location))
		{
			cached = location;
			delegate.didCacheInterstitial(location);
		}
	}

	public void showInterstitial()
	{
		if (cached != null)
		{
			showing = cached;
			cached = null;
		}
	}

	/** Closes a showing interstitial and answers true; false when none shows. */
	public boolean onBackPressed()
	{
		if (showing == null)
			return false;
		String location = showing;
		showing = null;
		delegate.didCloseInterstitial(location);
		return true;
	}
}
