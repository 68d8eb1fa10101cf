// Stand-in for ironSource's static IronSource API (the listener-based version, not served): no ad
// network here, so no ad is ready or shown until a test sets a flag below. The registered
// listeners are kept in statics a test can read and call.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;

import java.util.Collections;
import java.util.EnumSet;
import java.util.Set;

public class IronSource
{
	public enum AD_UNIT { INTERSTITIAL, REWARDED_VIDEO, OFFERWALL }

	public static InterstitialListener interstitialListener;
	public static RewardedVideoListener rewardedVideoListener;
	public static OfferwallListener offerwallListener;
	public static final Set<AD_UNIT> initialized = EnumSet.noneOf(AD_UNIT.class);
	/** Only a test sets these. */
	public static boolean interstitialReady, rewardedVideoAvailable, offerwallAvailable;
	public static int interstitialLoads;
	/** The last thing shown: the placement name, or "offerwall". */
	public static String shown;

	public static void init(Activity activity, String appKey, AD_UNIT... adUnits)
	{
		Collections.addAll(initialized, adUnits);
	}

	public static void onPause(Activity activity)
	{
	}

	public static void onResume(Activity activity)
	{
	}

	public static void setInterstitialListener(InterstitialListener listener)
	{
		interstitialListener = listener;
	}

	public static void setRewardedVideoListener(RewardedVideoListener listener)
	{
		rewardedVideoListener = listener;
	}

	public static void setOfferwallListener(OfferwallListener listener)
	{
		offerwallListener = listener;
	}

	public static void loadInterstitial()
	{
		interstitialLoads++;
	}

	public static boolean isInterstitialReady()
	{
		return interstitialReady;
	}

	public static void showInterstitial(String placementName)
	{
		if (interstitialReady)
		{
			interstitialReady = false;
			shown = placementName;
		}
	}

	public static boolean isRewardedVideoAvailable()
	{
		return rewardedVideoAvailable;
	}

	public static void showRewardedVideo(String placementName)
	{
		if (rewardedVideoAvailable)
			shown = placementName;
	}

	public static void showOfferwall()
	{
		if (offerwallAvailable)
			shown = "offerwall";
	}

	/** No server holds credits here, so none are delivered. */
	public static void getOfferwallCredits()
	{
	}
}
