/*
 * Simulates PlayHaven readiness with a counter. A request stores the placement and marks it ready,
 * each update re-reports it while ready, and showing clears the counter and opens a full-screen
 * activity. Amazon builds ignore requests.
 */
package com.nordemex.myhorse.Marketing;

import android.util.Log;

import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.req.OpenRequest;
import com.playhaven.android.view.FullScreen;

public class MfPlayHaven {
	private static MfPlayHaven gMyDelegate = null;

	public static void InitPlatform()
	{
		Log.d("[MF_LOG]", "PlayHaven - InitPlatform");
		gMyDelegate = new MfPlayHaven();
	}
	
	/**
	 * 0 is idle and above 100 is ready; values from 1 to 100 rise by one per OnUpdate.
	 */
	private static int gSentRequest = 0; 
	
	private static String mPlacement;
	
	public static void ContentRequestPlatform(String placement)
	{
		if(MyHorseAndroidActivity.gbAmazonBuild)
		{
			Log.d("[MF_LOG]", "PlayHaven is disabled for Amazon: " + placement);
		}
		else
		{
			Log.d("[MF_LOG]", "PlayHaven - ContentRequestPlatform with placement: " + placement);
			mPlacement =  placement;
			// 101 already passes the threshold of 100, so the content is ready at once.
			gSentRequest = 101;
			MyHorseLib.PlayHavenContentReceived();
		}
	}

	public static void ContentShowPlatform()
	{
		Log.d("[MF_LOG]", "PlayHaven - ContentShowPlatform");
		
		gSentRequest = 0; // shown: OnUpdate stops reporting the content received
		// Dismissal is reported before the activity starts, using the placement from the last
		// request.
		MyHorseLib.PlayHavenContentDismissed();
		MyHorseAndroidActivity.gGlobalActivity.startActivity(FullScreen.createIntent(MyHorseAndroidActivity.gGlobalActivity, mPlacement, 0));
	}

	public static boolean IsContentReady()
	{
		return gSentRequest > 100;
	}

	public static void OnUpdate()
	{
		if(IsContentReady())
		{
			MyHorseLib.PlayHavenContentReceived();
		}
		else if(gSentRequest > 0)
		{
			gSentRequest ++;
		}
	}

	public static void OnPause()
	{
	}

	public static void OnResume()
	{
		try
	    {
	    	// A configure failure is only logged, and the open request is still sent.
	    	PlayHaven.configure(MyHorseAndroidActivity.gGlobalActivity, "YOUR_PLAYHAVEN_TOKEN", "YOUR_PLAYHAVEN_SECRET");
	    }
	    catch (Exception ex)
	    {
	    	Log.d("[MF_LOG]", "PlayHaven - Failed to configure PlayHaven");
	    	ex.printStackTrace();
	    }

	    Log.d("[MF_LOG]", "PlayHaven - Send opening");
	    OpenRequest open = new OpenRequest();
	    open.send(MyHorseAndroidActivity.gGlobalActivity);
	}
}
