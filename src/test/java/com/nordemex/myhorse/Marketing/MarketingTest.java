/*
 * Checks how Marketing connects the activity, the engine and the ad SDKs. Launch sets Chartboost's
 * delegate and sends one PlayHaven open request. Chartboost and Aarki requests and shows report
 * back to the engine. IronSource holds shows and credits until InitPlatform. AdColony video ads
 * need the zone callback, a ready zone and a daily watch count under the engine's limit. idle runs
 * posted work so that callbacks reach EngineStub.
 */
package com.nordemex.myhorse.Marketing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.aarki.Aarki;
import com.chartboost.sdk.Chartboost;
import com.ironsource.mediationsdk.IronSource;
import com.ironsource.mediationsdk.model.Placement;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyV4VCReward;
import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.engine.EngineStub;
import com.playhaven.android.PlayHaven;
import com.playhaven.android.req.OpenRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

// The activity's lifecycle reaches the ad networks through Marketing; the engine calls the rest.
@RunWith(RobolectricTestRunner.class)
public class MarketingTest
{
	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void lifecycleReachesChartboostPlayHavenAndAarki()
	{
		// The static counter is reset so that only the launch's open requests are counted.
		OpenRequest.sent = 0;
		MyHorseAndroidActivity act = Device.launch(new Intent());
		Chartboost cb = Chartboost.shared;
		assertTrue(cb.delegate instanceof MfChartBoost);
		// Launch set the PlayHaven token and sent exactly one open request.
		assertEquals("YOUR_PLAYHAVEN_TOKEN 1", PlayHaven.token + " " + OpenRequest.sent);

		MfChartBoost.InitPlatform();
		cb.available.add("loc");
		EngineStub.clear();
		MfChartBoost.ContentRequestPlatform("loc");
		idle();
		// While content is only requested and not shown, Marketing does not take the back press.
		assertFalse(Marketing.onBackPressed());
		MfChartBoost.ContentShowPlatform();
		idle();
		// Chartboost takes the back press that closes its interstitial; the engine is not asked.
		act.onBackPressed();
		// Finishing the Aarki offer reports a dismissal first and then the reward of 5.
		Aarki.rewardListener.onFinished("p", 5);
		assertEquals("ChartBoostContentReceived()\nChartBoostContentDismissed()\nAarkiContentDismissed()\nAarkiGiveReward(5)", EngineStub.calls());

		// An Aarki request only reports the offer wall ready; the show call opens it
		Aarki.securityKey = "key";
		Aarki.offersAvailable = true;
		EngineStub.clear();
		MfAarki.ContentRequestPlatform();
		idle();
		// A request only reports the offer wall ready; nothing is shown yet, so the placement is
		// null.
		assertEquals("AarkiContentReceived() null", EngineStub.calls() + " " + Aarki.shownPlacement);
		MfAarki.ContentShowPlatform();
		idle();
		assertEquals("YOUR_AARKI_PLACEMENT_ID_PLAY", Aarki.shownPlacement);
	}

	@Test
	public void ironSourceWaitsForInitPlatformAndReports()
	{
		Device.launch(new Intent());
		EngineStub.clear();
		// These calls come before InitPlatform.
		MfIronSource.ContentRequestPlatform("a");
		MfIronSource.ContentShowPlatform();
		IronSource.rewardedVideoAvailable = true;
		MfIronSource.ContentShowRewardedVideo("energy");
		idle();
		IronSource.offerwallListener.onOfferwallAdCredited(4, 4, false);
		IronSource.offerwallListener.onOfferwallAdCredited(3, 7, false); // held credits add up
		// Before InitPlatform there are no interstitial loads, no show and no engine calls.
		assertEquals("0 null ", IronSource.interstitialLoads + " " + IronSource.shown + " " + EngineStub.calls());

		MfIronSource.InitPlatform();
		// A second InitPlatform does not load again, so the load count stays at 1.
		MfIronSource.InitPlatform();
		MfIronSource.ContentShowPlatform();
		idle();
		assertEquals(1, IronSource.interstitialLoads);
		// After init, the held credits arrive as one reward of 7, and the show reports a
		// dismissal.
		assertEquals("IronSourceOfferGiveReward(7)\nIronSourceContentDismissed()", EngineStub.calls());

		MfIronSource.ContentShowRewardedVideo(MfIronSource.VideoAdEnergyAdSpace());
		idle();
		EngineStub.clear();
		// The placement's amount of 35 is stored under its name, and the engine hears that the
		// video completed.
		IronSource.rewardedVideoListener.onRewardedVideoAdRewarded(new Placement("energy", 35));
		assertEquals(35, MfIronSource.getRewardAmount("energy"));
		assertEquals("NativeVideoAdCompleted(energy)", EngineStub.calls());
	}

	@Test
	public void videoAdNeedsZoneCallbackAndReadyAdAndRewardsGemsUpToTheDailyLimit()
	{
		Device.launch(new Intent());
		// The engine reports a limit of two watches a day.
		EngineStub.setVideoAdWatchLimit(2);
		MfVideoAds.setup();
		AdColonyAdAvailabilityListener zones = AdColony.availabilityListeners.get(0);
		// The availability callback alone, without a ready zone, offers no ad.
		zones.onAdColonyAdAvailabilityChange(true, MfVideoAds.gAdColonyGemZoneID);
		assertTrue(MfVideoAds.videoAdHasReachedWatchLimit("gems"));
		AdColony.readyZones.add(MfVideoAds.gAdColonyGemZoneID);
		// A ready zone with a false callback still offers none.
		zones.onAdColonyAdAvailabilityChange(false, MfVideoAds.gAdColonyGemZoneID);
		assertTrue(MfVideoAds.videoAdHasReachedWatchLimit("gems"));
		// Only a true callback with the zone ready offers the ad.
		zones.onAdColonyAdAvailabilityChange(true, MfVideoAds.gAdColonyGemZoneID);
		assertFalse(MfVideoAds.videoAdHasReachedWatchLimit("gems"));

		MfVideoAds.showAd("gems");
		assertTrue(MfVideoAds.isVideoAdPlaying());
		EngineStub.clear();
		// The reward of 3 is stored for gems, ends playback and is reported to the engine.
		AdColony.v4vcListeners.get(0).onAdColonyV4VCReward(new AdColonyV4VCReward(true, 3));
		assertEquals(3, MfVideoAds.getRewardAmount("gems"));
		assertFalse(MfVideoAds.isVideoAdPlaying());
		assertEquals("NativeVideoAdCompleted(gems)", EngineStub.calls());

		// Each start is a watch of the day: at the engine's limit (2) no ad is offered until the next day, which counts from 1
		String gem = MfVideoAds.gAdColonyGemZoneID;
		// The zone is marked ready again after each show, so only the watch count decides. The
		// show above plus this one make 2, the limit.
		AdColony.readyZones.add(gem);
		MfVideoAds.showAd("gems");
		AdColony.readyZones.add(gem);
		assertTrue(MfVideoAds.videoAdHasReachedWatchLimit("gems"));
		// One day of clock time starts a new count, and two more shows reach the limit again.
		ShadowSystemClock.advanceBy(Duration.ofDays(1));
		assertFalse(MfVideoAds.videoAdHasReachedWatchLimit("gems"));
		MfVideoAds.showAd("gems");
		AdColony.readyZones.add(gem);
		MfVideoAds.showAd("gems");
		AdColony.readyZones.add(gem);
		assertTrue(MfVideoAds.videoAdHasReachedWatchLimit("gems"));
	}
}
