// Stand-in for the old AdColony SDK's AdColonyV4VCListener (not served).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener
{
	void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
