// Stand-in for the old AdColony SDK's AdColonyV4VCAd (not served): a rewarded ad of one zone,
// ready while the zone is in AdColony.readyZones; showing it uses that ad up.
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd
{
	public final String zoneId;
	AdColonyAdListener listener;

	public AdColonyV4VCAd(String zoneId)
	{
		this.zoneId = zoneId;
	}

	public AdColonyV4VCAd withListener(AdColonyAdListener listener)
	{
		this.listener = listener;
		return this;
	}

	public boolean isReady()
	{
		return AdColony.readyZones.contains(zoneId);
	}

	public void show()
	{
		if (AdColony.readyZones.remove(zoneId))
		{
			AdColony.playing = this;
			if (listener != null)
				listener.onAdColonyAdStarted(this);
		}
	}
}
