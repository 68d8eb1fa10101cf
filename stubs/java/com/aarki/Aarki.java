// Stand-in for the Aarki SDK's Aarki (not served): no offer server here, so registerApp only
// records the key and an offer wall shows only when a test sets offersAvailable. The reward
// listener is kept for a test to call.
package com.aarki;

import android.app.Activity;
import android.content.Context;

public class Aarki
{
	public enum Status { OK, AppNotRegistered }

	public interface AarkiListener
	{
		void onFinished(Status status);
	}

	public interface RewardListener
	{
		void onFinished(String placementId, int amount);
	}

	public static RewardListener rewardListener;
	public static String securityKey, advertisingId, shownPlacement;
	/** Only a test sets it. */
	public static boolean offersAvailable;

	public static void setRewardListener(RewardListener listener)
	{
		rewardListener = listener;
	}

	public static void registerApp(Context context, String clientSecurityKey, String userAdvertisingId, AarkiListener listener)
	{
		securityKey = clientSecurityKey;
		advertisingId = userAdvertisingId;
	}

	public static void showAds(Activity activity, String placementId, AarkiListener listener)
	{
		if (securityKey == null)
		{
			listener.onFinished(Status.AppNotRegistered);
		}
		else if (offersAvailable)
		{
			shownPlacement = placementId;
			listener.onFinished(Status.OK);
		}
	}
}
