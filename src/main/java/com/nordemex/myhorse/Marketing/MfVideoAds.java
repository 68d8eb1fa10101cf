/*
 * Connects a native game engine to the AdColony rewarded-video SDK for two ad spaces, energy and
 * gems. setup() creates one shared instance, configures the SDK and registers that instance as
 * listener; the static entry points all go through that instance, so setup() has to run before
 * them. Ad-space names and the daily watch limit come from native methods and are cached on first
 * use. SDK callbacks track whether an ad is showing, count each space's watches per day, store
 * reward amounts and report completion back to native code.
 */
package com.nordemex.myhorse.Marketing;

import android.text.format.Time;
import android.util.Log;

import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.nordemex.myhorse.MyHorseAndroidActivity;

public class MfVideoAds implements AdColonyV4VCListener, AdColonyAdListener, AdColonyAdAvailabilityListener {
	/**
	 * Zone IDs passed to configure(); availability callbacks and GetMyAdColonyV4VCAd match zones
	 * by comparing against these exact strings.
	 */
	static final String gAdColonyEnergyZoneID = "YOUR_ADCOLONY_ENERGY_ZONE_ID";
	static final String gAdColonyGemZoneID = "YOUR_ADCOLONY_GEM_ZONE_ID";
	
	/**
	 * Shared instance, null until setup(); the static methods below dereference it directly.
	 */
	private static MfVideoAds gMfVideoAds = null;
	/**
	 * Cached ad-space names from native code; null means not fetched yet, and the getters fill
	 * them on first call.
	 */
	private static String gVideoAdEnergyAdSpace = null;
	private static String gVideoAdGemsAdSpace = null;
	
	private int mEnergyRewardAmount = 20;			// Default energy reward, updated from the V4VC reward.
	private boolean mEnergyZoneAvailable = false;
	private boolean mShowingAd;						// An ad is showing.
	private int mEnergyWatchCount = 0;				// Number of times the user watched the energy ad today.
	private Time mEnergyWatchTimeStamp = null;		// Last time the user watched the energy ad.
	
	private int mGemRewardAmount = 1;				// Default gem reward, updated from the V4VC reward.
	private boolean mGemZoneAvailable = false;
	private int mGemWatchCount = 0;					// Number of times the user watched the gem ad today.
	private Time mGemWatchTimeStamp = null;			// Last time the user watched the gem ad.
	
	/**
	 * A negative value makes GetWatchAdLimit ask native code, so if native code returns a negative
	 * limit it is fetched again on every call.
	 */
	private int mWatchAddLimit = -1;				// Watch limit. Initialise with -1 to indicate it hasn't been loaded.
	
	private AdColonyV4VCAd mEnergyAdColonyV4VCAd;
	private AdColonyV4VCAd mGemAdColonyV4VCAd;
	
	private String mCurrentAdSpaceType;				// Set in showAd().

	public static void setup()
	{
		if (gMfVideoAds == null) {
			gMfVideoAds = new MfVideoAds();
			
			String version = MyHorseAndroidActivity.gGlobalActivity.getVersionName();
			String store = MyHorseAndroidActivity.gbAmazonBuild ? "amazon" : "google";
			
			// Produces a string such as "version:<name>,store:amazon", using the activity's
			// version name and the build flag.
			String options = "version:" + version + ",store:" + store;
			
			AdColony.configure(MyHorseAndroidActivity.gGlobalActivity, options, "YOUR_ADCOLONY_APP_ID", gAdColonyEnergyZoneID, gAdColonyGemZoneID);
			
			AdColony.addV4VCListener(gMfVideoAds);
			AdColony.addAdAvailabilityListener(gMfVideoAds);
		}
	}

	public static void onPause() {

		AdColony.pause();
	}

	public static void onResume() {

		AdColony.resume(MyHorseAndroidActivity.gGlobalActivity);
		
		String ret = AdColony.statusForZone(gAdColonyGemZoneID);
		Log.d("[MF_LOG]", "adColony - statusForZone(): Gems is available: " + ret);

		ret = AdColony.statusForZone(gAdColonyEnergyZoneID);
		Log.d("[MF_LOG]", "adColony - statusForZone(): Energy is available: " + ret);	    
	}
	
	/**
	 * A null or empty space counts as limit reached, so callers treat it as not watchable.
	 */
	public static boolean videoAdHasReachedWatchLimit(String adSpace)
	{
		if (adSpace != null && adSpace.length() > 0) {
			return gMfVideoAds.HasReachedWatchLimit(adSpace);
		}
		else {
			return true;
		}
	}
	
	public static boolean isVideoAdPlaying()
	{
		return gMfVideoAds.mShowingAd;
	}
	
	public static void showAd(String adSpace)
	{
		if (adSpace != null && adSpace.length() > 0) {
			// Store the ad space type so we can work out the correct reward type.
			gMfVideoAds.mCurrentAdSpaceType = adSpace;
			
			String zoneID;
			// Any space other than the energy one falls through to the gem zone, whereas
			// getRewardAmount returns 0 for an unknown space.
			if (adSpace.equals(VideoAdEnergyAdSpace())) {
				zoneID = gAdColonyEnergyZoneID;
			}
			else {
				zoneID = gAdColonyGemZoneID;
			}
			
			if (zoneID != null) {
		
				AdColonyV4VCAd v4vc_ad = gMfVideoAds.GetMyAdColonyV4VCAd(zoneID);
				v4vc_ad.show();
				// Dropping the cached ad after show() makes the next GetMyAdColonyV4VCAd call
				// build a fresh ad object for that zone.
				gMfVideoAds.ClearMyAdColonyV4VCAd(zoneID);
			}
		}
	}
	
	public static int getRewardAmount(String adSpace)
	{
		int ret = 0;
		
		if (adSpace != null && adSpace.length() > 0) {
			if (adSpace.equals(VideoAdEnergyAdSpace())) {
				ret = gMfVideoAds.mEnergyRewardAmount;
			}
			else if (adSpace.equals(VideoAdGemsAdSpace())) {
				ret = gMfVideoAds.mGemRewardAmount;
			}
		}
		
		return ret;
	}
		
	public static void cancelAd()
	{
		if (isVideoAdPlaying()) {
			AdColony.cancelVideo();
		}
	}
	
	public int GetWatchAdLimit()
	{
		if (mWatchAddLimit < 0) {
			// -1 indicates it is not initialised.
			mWatchAddLimit = NativeVideoAdWatchLimit();
		}
		
		return mWatchAddLimit;
	}
	
	public boolean HasReachedWatchLimit(String adSpace)
	{
		// Limit reached means no ready ad for that space, or today's watches of it at the engine's limit.
		if (AdColonyAdAvailable(adSpace) == false) {
			return true;
		}
		
		Time t = new Time();
		t.setToNow();
		
		if (adSpace.equals(VideoAdEnergyAdSpace())) {
			// Example: with a limit of 3, an energy stamp from day 14 and a count of 3, this
			// returns true on day 14, but false on day 15 because only monthDay is compared. The
			// count itself is reset on the next watch.
			return mEnergyWatchTimeStamp != null && mEnergyWatchTimeStamp.monthDay == t.monthDay && mEnergyWatchCount >= GetWatchAdLimit();
		}
		else if (adSpace.equals(VideoAdGemsAdSpace())) {
			return mGemWatchTimeStamp != null && mGemWatchTimeStamp.monthDay == t.monthDay && mGemWatchCount >= GetWatchAdLimit();
		}
		
		return false;
	}
	
	/**
	 * An ad counts as available only when the availability callback has marked its zone available
	 * and the ad object reports ready.
	 */
	public boolean AdColonyAdAvailable(String adSpace)
	{
		if (adSpace.equals(VideoAdEnergyAdSpace())) {
			if (mEnergyZoneAvailable) {
				return GetMyAdColonyV4VCAd(gAdColonyEnergyZoneID).isReady();
			}
		}
		else if (adSpace.equals(VideoAdGemsAdSpace())) {
			if (mGemZoneAvailable) {
				return GetMyAdColonyV4VCAd(gAdColonyGemZoneID).isReady();
			}
		}
		
		return false;
	}
	
	/**
	 * Creates at most one ad object per zone until it is cleared, each with the shared instance as
	 * listener; a null or unknown zone yields null.
	 */
	public AdColonyV4VCAd GetMyAdColonyV4VCAd(String ZoneID)
	{
		if (ZoneID != null) {
			if (ZoneID.equals(gAdColonyGemZoneID)) {
				if (mGemAdColonyV4VCAd == null) {
					mGemAdColonyV4VCAd = new AdColonyV4VCAd(gAdColonyGemZoneID).withListener(gMfVideoAds);
				}
				
				return mGemAdColonyV4VCAd;
			}
			else if (ZoneID.equals(gAdColonyEnergyZoneID)) {
				if (mEnergyAdColonyV4VCAd == null) {
					mEnergyAdColonyV4VCAd = new AdColonyV4VCAd(gAdColonyEnergyZoneID).withListener(gMfVideoAds);
				}
				
				return mEnergyAdColonyV4VCAd;
			}
		}
		
		return null;
	}

	public void ClearMyAdColonyV4VCAd(String ZoneID)
	{
		if (ZoneID != null) {
			if (ZoneID.equals(gAdColonyGemZoneID)) {
				mGemAdColonyV4VCAd = null;
			}
			else if (ZoneID.equals(gAdColonyEnergyZoneID)) {
				mEnergyAdColonyV4VCAd = null;
			}	
		}
	}

    private void UpdateShownCount(String adSpace) 
    {
		Time t = new Time();
		t.setToNow();
    	
    	if (adSpace.equals(VideoAdEnergyAdSpace())) {
    		// A missing stamp or a different day of month starts a new day. For example, a first
    		// watch on day 14 sets the count to 1 and stamps day 14, and a second watch that day
    		// makes it 2.
    		if (mEnergyWatchTimeStamp == null || mEnergyWatchTimeStamp.monthDay != t.monthDay) {
    			mEnergyWatchCount = 1;
    			mEnergyWatchTimeStamp = t;
    		}
    		else {
    			mEnergyWatchCount++;
    		}
    	}
    	else if (adSpace.equals(VideoAdGemsAdSpace())) {
    		if (mGemWatchTimeStamp == null || mGemWatchTimeStamp.monthDay != t.monthDay) {
    			mGemWatchCount = 1;
    			mGemWatchTimeStamp = t;
    		}
    		else {
    			mGemWatchCount++;
    		}
    	}
    }
	
	public void SetShowingAd(boolean show, String adSpaceType) 
    {
		mShowingAd = show;
		
		// Counting happens only when an ad starts, so calls that clear the flag, on completion or
		// when an attempt finishes, never change the counts.
		if (mShowingAd && adSpaceType != null) {
			UpdateShownCount(adSpaceType);
		}
    }
	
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
	
    /**
     * Clears the showing flag before native code is told, so isVideoAdPlaying already returns
     * false during that call.
     */
    public void onVideoCompleted(String adSpaceType)
    {
		gMfVideoAds.SetShowingAd(false, adSpaceType);
		NativeVideoAdCompleted(adSpaceType);
	}
    
    // AdColonyV4VC delegates.

    // V4VC
	@Override
	public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
		
		// Only a successful reward updates the stored amount, replacing the default of 20 energy
		// or 1 gem that getRewardAmount reports. Native code is told about completion only on this
		// path.
		if (reward.success()) {
			// Compares against the cached field, not the getter, so it matches only after that
			// name has been fetched.
			if (mCurrentAdSpaceType.equals(gVideoAdEnergyAdSpace)) {
				gMfVideoAds.mEnergyRewardAmount = reward.amount();
			}
			else if (mCurrentAdSpaceType.equals(gVideoAdGemsAdSpace)) {
				gMfVideoAds.mGemRewardAmount = reward.amount();
			}

			gMfVideoAds.onVideoCompleted(gMfVideoAds.mCurrentAdSpaceType);
		}
	}

	@Override
	public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
		// Runs once an attempt finishes, whatever its outcome, so the showing flag is cleared even
		// when no reward arrives.
		gMfVideoAds.SetShowingAd(false, gMfVideoAds.mCurrentAdSpaceType);		
	}

	@Override
	public void onAdColonyAdStarted(AdColonyAd ad) {
		gMfVideoAds.SetShowingAd(true, gMfVideoAds.mCurrentAdSpaceType);
	}
	
	@Override
	public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
		// These flags gate AdColonyAdAvailable; the flag for a zone stays false until its first
		// availability callback.
		if (zone_id != null && zone_id.length() > 0) {
			if (zone_id.equals(gAdColonyEnergyZoneID)) {
				mEnergyZoneAvailable = available;
			}
			else if (zone_id.equals(gAdColonyGemZoneID)) {
				mGemZoneAvailable = available;
			}
			
			Log.d("[MF_LOG]", "adColony - onAdColonyAdAvailabilityChange(): " + zone_id + " is available: " + available);
		}
	}
	
    /**
     * Implemented in native code: these supply the ad-space names and the watch limit, and receive
     * completion notices.
     */
    public static native void NativeVideoAdCompleted(String adSpaceType);
    public static native String NativeVideoAdEnergyAdSpace();
    public static native String NativeVideoAdGemsAdSpace();
    public static native int NativeVideoAdWatchLimit();
}
