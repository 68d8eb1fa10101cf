// Stand-in for the old AdColony SDK's AdColonyAdAvailabilityListener (not served).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener
{
	void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
