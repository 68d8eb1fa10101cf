// Stand-in for ironSource's SupersonicConfig (not served): holds the client-side callbacks setting.
package com.ironsource.adapters.supersonicads;

public class SupersonicConfig
{
	private static final SupersonicConfig config = new SupersonicConfig();
	public boolean clientSideCallbacks;

	public static SupersonicConfig getConfigObj()
	{
		return config;
	}

	public void setClientSideCallbacks(boolean status)
	{
		clientSideCallbacks = status;
	}
}
