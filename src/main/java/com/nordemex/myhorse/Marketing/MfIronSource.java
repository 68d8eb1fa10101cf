/*
 * Drives IronSource interstitials, rewarded videos and the offerwall for the native game, and
 * relays SDK events back through MyHorseLib and native methods. onCreate registers the three
 * listeners and initialises the SDK on the UI thread. InitPlatform then marks the game ready:
 * until then the interstitial and rewarded-video calls do nothing, and offerwall credits are
 * banked in PendingGems. The game's requests are posted to the UI thread, which checks
 * availability before showing. Static fields hold the current ad space, whether a video is
 * playing, and the last reward amounts for the energy and gem spaces.
 */
package com.nordemex.myhorse.Marketing;

import android.app.Activity;
import android.util.Log;

import com.ironsource.adapters.supersonicads.SupersonicConfig;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.model.Placement;
import com.ironsource.mediationsdk.sdk.InterstitialListener;
import com.ironsource.mediationsdk.sdk.OfferwallListener;
import com.ironsource.mediationsdk.sdk.RewardedVideoListener;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

/**
 * Interaction layer between the game and the IronSource SDK
 * (interstitials, rewarded videos and the offerwall).
 */
public class MfIronSource
{
	/**
	 * Set by ContentRequestPlatform and later passed as the placement name when the interstitial
	 * is shown.
	 */
	static String 	gCachedInterstitial = "";//IS Interstitial = AdSpace
	
	private static boolean gbCachingInterstitial = false;
	/**
	 * Set only by InitPlatform. ContentRequestPlatform, ContentShowPlatform and
	 * ContentShowRewardedVideo return early while it is false.
	 */
	private static boolean gGameWantsMe = false;
	/**
	 * Decides whether an offerwall credit is paid at once or added to PendingGems.
	 */
	private static boolean IsInitialized = false;
	/**
	 * Offerwall credits that arrive before InitPlatform, added up until it pays them.
	 */
	private static int PendingGems = 0;
	
	/**
	 * True from a rewarded video's start until its end, show failure or reward; isVideoAdPlaying
	 * reads it.
	 */
	private static boolean 		mShowingAd = false;
	private static boolean 		mShowingVideoAd;
	/**
	 * Kept so that listener callbacks, which run later, can report the space the game asked for.
	 */
	private static String 		mCurrentAdSpaceType;
	/**
	 * Null until VideoAdEnergyAdSpace first runs, so a reward that arrives before then can't match
	 * it and leaves the amount unchanged.
	 */
	private static String		gVideoAdEnergyAdSpace;
	private static String		gVideoAdGemsAdSpace;
	/**
	 * Defaults until a reward callback replaces them with the placement's amount.
	 */
	private static int			mEnergyRewardAmount = 20;
	private static int			mGemRewardAmount = 1;

	
	/**
	 * Banked credits go out in one call: credits of 5 and 3 that arrive before init give a single
	 * reward of 8. The bank is then cleared so they are not paid again.
	 */
	public static void InitPlatform()
	{
		gGameWantsMe = true;
		IsInitialized = true;
		Log.e("[MF_LOG_JAVA]", "E IronSource InitPlatform");
		if( PendingGems != 0 )
		{
			Log.d("[MF_LOG_JAVA]", "IronSource - Awarding pending gems: " + PendingGems );
			MyHorseLib.IronSourceOfferGiveReward( PendingGems );
			PendingGems = 0;
		}
	}

	public static void ContentRequestPlatform(final String AdSpace)
	{
		if( !gGameWantsMe )
		{
			Log.d("[MF_LOG_JAVA]", "IronSource - Game Doesn't want me?: " + AdSpace);
			return;
		}
		Log.d("[MF_LOG_JAVA]", "IronSource - ContentRequestPlatform: " + AdSpace);
		// loadInterstitial takes no space, so only this field ties the loaded ad to the request;
		// onInterstitialAdReady reports the load through IronSourceContentReceived.
		gCachedInterstitial = AdSpace;
		gbCachingInterstitial = true;
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				IronSource.loadInterstitial();
				
			}
		};
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(runnable);
	}

	/**
	 * Unlike the interstitial calls, this has no readiness guard. It tells the game that content
	 * arrived and then opens the wall without checking availability.
	 */
	public static void ContentRequestOfferPlatform()
	{
		MyHorseLib.IronSourceOfferContentReceived();
		IronSource.showOfferwall();
	}
	
	public static void ContentShowOfferPlatform()
	{
		Log.d("[MF_LOG_JAVA]", "IronSource - ContentShowOfferPlatform");
		IronSource.showOfferwall();
	}
	
	public static void ContentShowPlatform()
	{
		if( !gGameWantsMe )
			return;
		Log.d("[MF_LOG_JAVA]", "IronSource - ContentShowPlatform");
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if( IronSource.isInterstitialReady() )
				{
					IronSource.showInterstitial (gCachedInterstitial );
					Log.w("[MF_LOG_JAVA]","IronSource - Showing Interstitial: " + gCachedInterstitial );
				}
				else
				{
					// Reports a dismissal here because no close event will follow, which lets the
					// game carry on. It also starts a new load for the next show.
					Log.e("[MF_LOG_JAVA]","IronSource - Interstitial not available: " + gCachedInterstitial ); 
					MyHorseLib.IronSourceContentDismissed();
					IronSource.loadInterstitial();
				}
			}
		};
		Log.d("[MF_LOG_JAVA]", "BEGIN ContentShowPlatform");
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(runnable);
		Log.d("[MF_LOG_JAVA]", "END ContentShowPlatform");
	}
	
	public static void ContentShowRewardedVideo(String adSpaceName)
	{
		if( !gGameWantsMe )
			return;

		// Stored before posting, so the listener sees this space when the video starts, ends or
		// rewards.
		mCurrentAdSpaceType = adSpaceName;

		Log.d("[MF_LOG_JAVA]", "IronSource - ContentShowRewardedVideo");
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				if( IronSource.isRewardedVideoAvailable() )
				{
					IronSource.showRewardedVideo (adSpaceName );
					Log.w("[MF_LOG_JAVA]","IronSource - Showing Rewarded video: " + adSpaceName );
				}
				else
				{
					// Nothing is reported to the game in this case, and mShowingAd stays as it
					// was.
					Log.e("[MF_LOG_JAVA]","IronSource - Rewarded video not available." ); 					
				}
			}
		};
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(runnable);
	}

	static void onCreate(final Activity activity)
	{
		Log.e("[MF_LOG_JAVA]", "E IronSource onCreate");
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// All three listeners are registered before init and before the credit query.
				IronSource.setRewardedVideoListener(new RewardedVideoListener()
				{
					@Override
					public void onRewardedVideoAvailabilityChanged(boolean available) {
					}
					@Override
					public void onRewardedVideoAdStarted() {
						SetShowingAd(true, mCurrentAdSpaceType);
					}
					@Override
					public void onRewardedVideoAdEnded() {
						SetShowingAd(false, mCurrentAdSpaceType);
					}
					@Override
					public void onRewardedVideoAdRewarded(Placement placement) {
						// The reward name selects which amount to update. For example, a placement
						// whose reward name equals the energy space and whose amount is 30 makes
						// getRewardAmount return 30 for that space from then on.
						String adSpace = placement.getRewardName();
						if (adSpace.equals(gVideoAdEnergyAdSpace)) {
							mEnergyRewardAmount = placement.getRewardAmount();
						} else if (adSpace.equals(gVideoAdGemsAdSpace)) {
							mGemRewardAmount = placement.getRewardAmount();
						}

						// Completion is reported under the space that ContentShowRewardedVideo
						// stored, not under the placement's reward name.
						onVideoCompleted(mCurrentAdSpaceType);
					}
					@Override
					public void onRewardedVideoAdShowFailed(IronSourceError ironSourceError) {
						SetShowingAd(false, mCurrentAdSpaceType);
					}
					@Override
					public void onRewardedVideoAdClicked(Placement placement) {
					}

                    @Override
                    public void onRewardedVideoAdOpened()
                    {
                    }

                    @Override
                    public void onRewardedVideoAdClosed()
                    {
						gbCachingInterstitial = false;
                    }
                });

				IronSource.setInterstitialListener(new InterstitialListener()
				{

					@Override
					public void onInterstitialAdReady()
					{
						MyHorseLib.IronSourceContentReceived();
					}

					@Override
					public void onInterstitialAdLoadFailed(IronSourceError error)
					{
					}

					@Override
					public void onInterstitialAdOpened()
					{
					}

					@Override
					public void onInterstitialAdShowSucceeded()
					{
					}

					@Override
					public void onInterstitialAdShowFailed(IronSourceError error) 
					{
						Log.e("[MF_LOG_JAVA]", "E IronSource onInterstitialAdShowFailed");
						// A failed show and a close both report a dismissal, so the game resumes
						// either way.
						MyHorseLib.IronSourceContentDismissed();
					}

					@Override
					public void onInterstitialAdClicked()
					{
					}

					@Override
					public void onInterstitialAdClosed()
					{
						Log.e("[MF_LOG_JAVA]", "E IronSource onInterstitialAdClosed");
						MyHorseLib.IronSourceContentDismissed();
					}

				});
				
				IronSource.setOfferwallListener(new OfferwallListener()
				{
					@Override
					public void onOfferwallAvailable(boolean isAvailable) 
					{
						Log.d("[MF_LOG_JAVA]", "IronSource - onOfferwallAvailable " + isAvailable);
					}
					
					@Override
					public void onOfferwallOpened() 
					{
						Log.d("[MF_LOG_JAVA]", "IronSource - onOfferwallOpened ");
					}
					
					@Override
					public void onOfferwallShowFailed(IronSourceError error) 
					{
						Log.d("[MF_LOG_JAVA]", "IronSource - onOfferwallOpened " + error.toString());
					}
					
					// Returns true in both branches. Credits banked here are paid later, in
					// InitPlatform.
					@Override
					public boolean onOfferwallAdCredited( int amountInt, int totalInt, boolean totalCreditsFlag )
					{
						if( IsInitialized )
						{
							Log.d("[MF_LOG_JAVA]", "IronSource - Earned " + amountInt + " IronSource Points");
							MyHorseLib.IronSourceOfferContentDismissed();
							MyHorseLib.IronSourceOfferGiveReward(amountInt);
						}
						else
						{
							/* The game isn't ready yet; the reward is given in InitPlatform */
							Log.d("[MF_LOG_JAVA]", "IronSource - Pending " + amountInt + " IronSource Points");
							PendingGems += amountInt;
						}
						return true;
					}
					
					@Override
					public void onGetOfferwallCreditsFailed(IronSourceError error) 
					{
						Log.d("[MF_LOG_JAVA]", "IronSource - onGetOfferwallCreditsFailed " + error.toString());
					}
					
					@Override
					public void onOfferwallClosed() 
					{
						/* Called when Offer Wall is discarded */
						MyHorseLib.IronSourceOfferContentDismissed();
					}
				});
				
				// With client-side callbacks on, earned credits reach onOfferwallAdCredited in the
				// app.
				SupersonicConfig.getConfigObj().setClientSideCallbacks(true); 
				IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
				IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.REWARDED_VIDEO);
				IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.INTERSTITIAL);
				IronSource.init(activity, "YOUR_IRONSOURCE_APP_KEY", IronSource.AD_UNIT.OFFERWALL);
				// Credits already earned come back through onOfferwallAdCredited, possibly before
				// InitPlatform has run.
				IronSource.getOfferwallCredits();
			}
		};
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(runnable);
	}

	public static void onStart(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static boolean onBackPressed()
	{
		return false;
	}

	public static void onDestroy(Activity activity) {
	}

	/**
	 * Fetched from native code on first use and cached; a null result leads to another native call
	 * next time.
	 */
	public static String VideoAdEnergyAdSpace()
	{
		if (gVideoAdEnergyAdSpace == null) {
			gVideoAdEnergyAdSpace = NativeVideoAdEnergyAdSpace();
		}
		return gVideoAdEnergyAdSpace;
	}

	public static String VideoAdGemsAdSpace()
	{
		if (gVideoAdGemsAdSpace == null) {
			gVideoAdGemsAdSpace = NativeVideoAdGemsAdSpace();
		}
		return gVideoAdGemsAdSpace;
	}

	public static native String NativeVideoAdEnergyAdSpace();
	public static native String NativeVideoAdGemsAdSpace();
	public static native int NativeVideoAdWatchLimit();

	/**
	 * A null or empty space counts as having reached the limit, so no video is offered for it.
	 */
	public static boolean videoAdHasReachedWatchLimit(String adSpace)
	{
		if (adSpace == null || adSpace.length() <= 0) {
			return true;
		}

		return HasReachedWatchLimit(adSpace);
	}

	public static boolean HasReachedWatchLimit(String adSpace)
	{
		return !VideoAdAvailable(adSpace);
	}

	public static boolean isVideoAdPlaying()
	{
		return mShowingAd;
	}
	
	/**
	 * Returns 0 for a null, empty or unknown space. The comparisons may trigger the first native
	 * lookup of either space.
	 */
	public static int getRewardAmount(String adSpace) {

		if (adSpace != null && adSpace.length() > 0) {
			if (adSpace.equals(VideoAdEnergyAdSpace())) {
				return mEnergyRewardAmount;
			} else if (adSpace.equals(VideoAdGemsAdSpace())) {
				return mGemRewardAmount;
			}
		}

		return 0;
	}
	public static void cancelAd() {

		isVideoAdPlaying();
	}
	public static boolean VideoAdAvailable(String adSpace) {
		return IronSource.isRewardedVideoAvailable();
	}

	public static void SetShowingAd(boolean showing, String adSpace)
	{
		mShowingAd = showing;
	}
	
	/**
	 * Clears the playing flag before telling native code, so the game sees no video playing when
	 * it handles completion.
	 */
	public static void onVideoCompleted(String adSpace) {
		SetShowingAd( false, adSpace );
		NativeVideoAdCompleted(adSpace);
	}

	public static native void NativeVideoAdCompleted(String adSpace);

}
