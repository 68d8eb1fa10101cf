// Stand-in for the old AdColony SDK's AdColonyV4VCReward (not served): a rewarded view's outcome.
package com.jirbo.adcolony;

public class AdColonyV4VCReward
{
	private final boolean success;
	private final int amount;

	public AdColonyV4VCReward(boolean success, int amount)
	{
		this.success = success;
		this.amount = amount;
	}

	public boolean success()
	{
		return success;
	}

	public int amount()
	{
		return amount;
	}
}
