/*
 * Wraps the Chartboost SDK for interstitial ads. InitPlatform only records that the game wants
 * ads; the SDK itself is fetched and started in onCreate, with this class as its delegate.
 * Requests remember the location and ask the SDK on the UI thread to cache it, and show displays
 * the cached interstitial. Delegate callbacks report cached, closed, dismissed and failed
 * interstitials to the game, and the lifecycle methods forward to the SDK only once it exists.
 */
package com.nordemex.myhorse.Marketing;

import android.app.Activity;
import android.os.Build;
import android.util.Log;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDefaultDelegate;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

public class MfChartBoost extends ChartboostDefaultDelegate {
	private static Chartboost gCB = null;
	private static ChartboostDelegate gMyDelegate = null;
	private static boolean gbCachingInterstitial = false;
	private static boolean gGameWantsMe = false;
	static String gCachedInterstitial = "";
	
	public static void InitPlatform()
	{
		gGameWantsMe = true;
	}
	
	public static void ContentRequestPlatform(final String location)
	{
		// Before InitPlatform nothing happens. Before onCreate the location is still recorded, but
		// no caching runs because gCB is null inside the runnable.
		if(gGameWantsMe)
		{
			Log.d("[MF_LOG]", "ChartBoost - ContentRequestPlatform: " + location);
			
			// Storing the location lets didCacheInterstitial ignore caches made for other
			// locations.
			gCachedInterstitial = location;
			gbCachingInterstitial = true;
			Runnable pRun = new Runnable() {
	            public void run() {
	            	if(gCB != null)
					{
						gCB.cacheInterstitial(location);
					}
	            }
			};
	        MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
		}
		
	}
	
	public static void ContentShowPlatform()
	{
		if(gGameWantsMe)
		{
			Log.d("[MF_LOG]", "ChartBoost - ContentShowPlatform");
			
			// The null check runs on the caller's thread, so a show before onCreate is skipped.
			if(gCB != null)
			{
				Runnable pRun = new Runnable() {
		            public void run() {
		            	gCB.showInterstitial();
		            }
				};
		        MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
			}
		}
		
	}
	
	public static void onStart(Activity activity)
	{
		if(gCB != null)
		{
			gCB.onStart(activity);
		}
	}
	
	public static void onStop(Activity activity)
	{
		if(gCB != null)
		{
			gCB.onStop(activity);
		}
	}
	
	public static void onDestroy(Activity activity)
	{
		if(gCB != null)
		{
			gCB.onDestroy(activity);
		}
	}
	
	public static boolean onBackPressed()
	{
		if(gCB != null)
		{
			// Without an SDK this returns false, leaving back-press handling to the caller.
			return gCB.onBackPressed();
		}
		else
		{
			return false;
		}
	}

	static void onCreate(Activity activity)
	{
        Log.e("[MF_LOG]", "E InitPlatform");
        // Creates the SDK once, and only above Android 2.2 (Froyo); on older devices gCB stays
        // null and the other methods do nothing to an SDK.
        if (gCB == null && Build.VERSION.SDK_INT > Build.VERSION_CODES.FROYO)
        {
        	gCB = Chartboost.sharedChartboost();
            final String    appId   = "YOUR_CHARTBOOST_APP_ID";
            final String    appSig  = "YOUR_CHARTBOOST_APP_SIGNATURE";
    		if(gMyDelegate == null)
    		{
    			gMyDelegate = new MfChartBoost();
    		}
            
            gCB.onCreate(MyHorseAndroidActivity.gGlobalActivity, appId, appSig, gMyDelegate);
            
            Log.e("[MF_LOG]", "E InitPlatform");
        }
	}
	
	@Override
	public void didCloseInterstitial(String location)
	{
		// Both the close and dismiss callbacks report dismissal to the game.
		gbCachingInterstitial = false;	
		MyHorseLib.ChartBoostContentDismissed();
	}
	
	@Override
	public void didDismissInterstitial(String location)
	{
		gbCachingInterstitial = false;	
		MyHorseLib.ChartBoostContentDismissed();
	}
	
	@Override
	public void didFailToLoadInterstitial(String location, CBError.CBImpressionError error)
	{
		gbCachingInterstitial = false;	
		
		Log.e("[MF_LOG]", "ChartBoost - FailToLoadInterstitial");
		MyHorseLib.ChartBoostInterstitialFailed();
	}
	
	public boolean shouldRequestInterstitialsInFirstSession()
	{
		// All three request gates follow the InitPlatform flag, so the SDK is told not to fetch
		// before the game asks for it.
		return (gGameWantsMe);
	}
	
	public boolean shouldRequestMoreApps()
	{
		return (gGameWantsMe);
	}
	
	public boolean shouldRequestInterstitial(String location)
	{		
		return (gGameWantsMe);
	}
	
	public void didCacheInterstitial(String location)
	{
		if(location.equals(gCachedInterstitial))
		{
			MyHorseLib.ChartBoostContentReceived();
		}
	}
}
