// Stand-in for the old AdColony SDK's AdColony (com.jirbo.adcolony, not served): no ad network
// here, so a zone has a ready ad only when a test puts it in readyZones. The added listeners are
// kept for a test to call.
package com.jirbo.adcolony;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdColony
{
	public static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<>();
	public static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<>();
	/** Zones with a ready ad; only a test adds to it. */
	public static final Set<String> readyZones = new HashSet<>();
	public static String appId;
	public static AdColonyV4VCAd playing;
	public static boolean paused;

	public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds)
	{
		AdColony.appId = appId;
	}

	public static void addV4VCListener(AdColonyV4VCListener listener)
	{
		v4vcListeners.add(listener);
	}

	public static void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener)
	{
		availabilityListeners.add(listener);
	}

	public static void pause()
	{
		paused = true;
	}

	public static void resume(Activity activity)
	{
		paused = false;
	}

	public static String statusForZone(String zoneId)
	{
		return readyZones.contains(zoneId) ? "active" : "loading";
	}

	public static void cancelVideo()
	{
		AdColonyV4VCAd ad = playing;
		playing = null;
		if (ad != null && ad.listener != null)
			ad.listener.onAdColonyAdAttemptFinished(ad);
	}
}
