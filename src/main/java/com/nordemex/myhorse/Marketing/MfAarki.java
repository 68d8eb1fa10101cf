package com.nordemex.myhorse.Marketing;

import android.os.AsyncTask;
import android.util.Log;

import com.aarki.Aarki;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

public class MfAarki  
{
	private static final String AARKI_CLIENT_SECURITY_KEY = "YOUR_AARKI_CLIENT_SECURITY_KEY";
    private static final String AARKI_APP_ID = null;
    private static final String AARKI_PLACEMENT_ID_PLAY = "YOUR_AARKI_PLACEMENT_ID_PLAY";
    private static final String AARKI_PLACEMENT_ID_AMAZON = "YOUR_AARKI_PLACEMENT_ID_AMAZON";
	
	
    private static boolean gbAarkiInitted = false;
    private static MfAarki gMyDelegate = null;
    private static boolean gbIsLoaded = false;
    public static String GOOGLE_ADVERTISING_ID = "";

	public static void InitPlatform()
	{        
		Log.e("[MF_LOG]", "E InitPlatform");
        if (! gbAarkiInitted)
        {
           Runnable pRun = new Runnable() {
                public void run() {
                	gMyDelegate = new MfAarki();
                	gbAarkiInitted = true;
                }
            };
            MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
        
            Log.e("[MF_LOG]", "X InitPlatform");
        }       
	}
	
	public static void ContentRequestPlatform()
	{
		Log.e("[MF_LOG]", "E ContentRequestPlatform");
        Runnable pRun = new Runnable() {
            public void run() {
            	// The offer wall loads when it is shown, so a request only reports it ready;
            	// ContentShowPlatform shows it.
    	    	MyHorseLib.AarkiContentReceived();
            }
       };
       MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
       Log.e("[MF_LOG]", "X ContentRequestPlatform");
	}
	public static void ContentShowPlatform()
	{
		Log.e("[MF_LOG]", "E ContentShowPlatform");
		Runnable pRun = new Runnable() {
            public void run() {
            	gbIsLoaded = true;
    	    	MyHorseLib.AarkiContentReceived();
    	    	if(MyHorseAndroidActivity.gbAmazonBuild)
    			{
    				Aarki.showAds(MyHorseAndroidActivity.gGlobalActivity, AARKI_PLACEMENT_ID_AMAZON, logStatus());
    			}
    			else
    			{
    				Aarki.showAds(MyHorseAndroidActivity.gGlobalActivity, AARKI_PLACEMENT_ID_PLAY, logStatus());
    			}
            }
		 };
		MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
		Log.e("[MF_LOG]", "X ContentShowPlatform");
	}
	public static void OnUpdate()
	{
		
	}
	public static void OnPause()
	{
		
	}
	
	public static void OnResume()
	{
	    if(gbIsLoaded)
	    {
	    	MyHorseLib.AarkiContentDismissed();
	    	gbIsLoaded = false;
	    }
	    
	    setAarkiRewardsListener();
	    // Obtain the Google Advertising ID for the user to pass to Aarki
	    new AarkiGetAdvertisingIDTask().execute();
	}
	 
	private static void setAarkiRewardsListener()
	{
	    // Use the following code to set up a listener which will notify you
	    // when a reward is given to a user by Aarki after completing the
	    // an offer presented to them by the SDK.
	    Aarki.setRewardListener(new Aarki.RewardListener() {
	        
	        @Override
	        public void onFinished(String placementID, int amount) {
	            // Give currency or items to your user based on the
	            // the amount passed. This is called when the user
	            // has been shown an offer by Aarki and completed it.
	        		MyHorseLib.AarkiContentDismissed();
	        		gbIsLoaded = false; // reported here, so OnResume does not report it again
	                Log.i("MfAarki", "Aarki Reward: " + amount + " gems");
	                MyHorseLib.AarkiGiveReward(amount);
	        }
	        
	    });
	}
	 
	private static Aarki.AarkiListener logStatus()
	{
		return new Aarki.AarkiListener() {
	        @Override
	        public void onFinished(Aarki.Status status) {
	            // This will get called after an attempt to show the Aarki offer wall. 
	            if (status == Aarki.Status.OK) {
	                Log.i("MfAarki", "Ad showed");
	            } else if (status == Aarki.Status.AppNotRegistered) {
	            	Log.i("MfAarki", "This app was not registered in Aarki. Call registerApp to register in Aarki.");
	            }
	        }
	    };
	}

	static class AarkiGetAdvertisingIDTask extends AsyncTask<Void, Void, Void>
	{
	    @Override
	    protected Void doInBackground(Void... params)
	    {
	        try
	        {
	        	final AdvertisingIdClient.Info adInfo = AdvertisingIdClient.getAdvertisingIdInfo(MyHorseAndroidActivity.gGlobalActivity);
	        	
	            GOOGLE_ADVERTISING_ID = adInfo.getId();
	            Log.i("MfAarki", "User Advertising ID - " + GOOGLE_ADVERTISING_ID);
	            
	            Runnable pRun = new Runnable() {
	                public void run() {
		                // Once the advertising ID is obtained, register the app to Aarki
		                try
		                {
		                	registerAppToAarki(GOOGLE_ADVERTISING_ID);
		                }
		                catch (Exception e)
		                {
		                	e.printStackTrace();
		                }
	                }
	            };
	            MyHorseAndroidActivity.gGlobalActivity.runOnUiThread(pRun);
	        } catch (Exception e)
	        {
	            Log.i("MfAarki", "Error getting Advertising ID Info");
	            e.printStackTrace();
	        }
	        return null;
	    }
	}
	
	private static void registerAppToAarki(String advertisingID)
	{
	    if (GOOGLE_ADVERTISING_ID == null || GOOGLE_ADVERTISING_ID.isEmpty())
	    {
	        Log.i("MfAarki", "Invalid advertising ID");
	    } else
	    {
	        // Register the app with Aarki
	        Aarki.registerApp(MyHorseAndroidActivity.gGlobalActivity, AARKI_CLIENT_SECURITY_KEY, advertisingID,
	        		new Aarki.AarkiListener() {
	            
				@Override
                public void onFinished(Aarki.Status status) {
					if (status == Aarki.Status.AppNotRegistered) {
						Log.i("MfAarki", "Invalid CLIENT_SECURITY_KEY");
	                }
	            }
	        });
	    }
	}
}
