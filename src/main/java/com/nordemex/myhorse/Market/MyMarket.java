package com.nordemex.myhorse.Market;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordemex.myhorse.Market.Amazon.AZPurchaseObserver;
import com.nordemex.myhorse.MyHorseAndroidActivity;

/**
 * This class wraps the different stores (Amazon and Google Play for example).
 * 
 */
public class MyMarket
{
    // The Observer
    private DroidWARPurchaseObserver mDroidWARPurchaseObserver = null;
    // The handler to pass their observer
    private Handler mHandler;
    
    // The class that helps with the database (for recovering purchases)
    private PurchaseDatabase mPurchaseDatabase;
    private boolean mbBillingSupported = false;
    private String mPayloadContents = null;
    private BillingService mBillingService;
    
    // Dialog ids
    private static final int DIALOG_CANNOT_CONNECT_ID = 1;
    private static final int DIALOG_BILLING_NOT_SUPPORTED_ID = 2;
    
    // Preference key set once transactions have been restored
    private static final String DB_INITIALIZED = "db_initialized";
    

    public void Init(boolean bDoRestore)
    {
        mHandler = new Handler();
        mDroidWARPurchaseObserver = new DroidWARPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(MyHorseAndroidActivity.gGlobalActivity);
        mPurchaseDatabase = new PurchaseDatabase(MyHorseAndroidActivity.gGlobalActivity.getApplicationContext());
        
        ResponseHandler.register(mDroidWARPurchaseObserver);
        // Check if billing is supported.
        if (!mBillingService.checkBillingSupported())
        {
            Log.e("[MF_Market]", "IAP Billing not supported!");
        }
        else
        {
            Log.e("[MF_Market]", "IAP It's cool. Billing is supported!");
        }

        // Register the observer to the handler.
        ResponseHandler.register(mDroidWARPurchaseObserver);

        // Ask to get any remaining transactions
        if (bDoRestore)
        {
            mBillingService.restoreTransactions();
        }
        
        // Create your PurchaseObserver and pass in your Activity to the constructor
        AZPurchaseObserver buttonClickerObserver = new AZPurchaseObserver(MyHorseAndroidActivity.gGlobalActivity);

        // Register your PurchaseObserver with the PurchasingManager
        PurchasingManager.registerObserver(buttonClickerObserver);            
        
    }

    /*
     * Static entry point; forwards to the market instance held by the activity.
     */
    public static boolean StaticBuyItem(String sku, String payLoadContents)
    {
        Log.e("[MF_LOG]", "E " + "StaticBuyItem");
        return MyHorseAndroidActivity.gGlobalActivity.mMyMarket.BuyItem(sku, payLoadContents);
    }
    
    /*
     * Re-registers the purchase observer when the activity resumes.
     */
    public void OnResume()
    {
        ResponseHandler.register(mDroidWARPurchaseObserver);
    }

    /*
     * Static entry point; forwards to the market instance held by the activity.
     */
    public static boolean StaticConfirmItem(String sku)
    {
        Log.e("[MF_LOG]", "E " + "StaticConfirmItem");
        return MyHorseAndroidActivity.gGlobalActivity.mMyMarket.ConfirmItem(sku);
    }
    
    public boolean ConfirmItem(String sku)
    {
	return mBillingService.confirmDelayedNotifications(sku);
    }
    
    public boolean BuyItem(String sku, String payLoadContents)
    {
        boolean bResult;
        if (MyHorseAndroidActivity.gbAmazonBuild)
        {
            PurchasingManager.initiatePurchaseRequest(sku);
            bResult = true;
        }
        else
        {
            Log.e("[MF_Market]", "IAP Attempting purchase of " + sku);
            if (!mbBillingSupported)
            {
                // billing is not supported. Do not try to buy something
                bResult = false;
            }
            else
            {
                bResult = mBillingService.requestPurchase(sku, payLoadContents);
                
                if (bResult)
                {
                    Log.e("[MF_Market]", "IAP Purchase successful.");
                }
                else
                {
                    Log.e("[MF_Market]", "IAP Purchase failed.");
                }
            }
        }
        return bResult;
    }
        
    /**
     * Unregisters the purchase observer and unbinds from the billing service when the activity stops.
     */
    public void OnStop()
    {
        ResponseHandler.unregister(mDroidWARPurchaseObserver);
        mBillingService.unbind();
    }
    
    /**
     * A custom purchase observer that handles responses from Google Play
     * for in-app billing requests.
     */
    private class DroidWARPurchaseObserver extends PurchaseObserver
    {
        public DroidWARPurchaseObserver(Handler handler)
        {
            super(MyHorseAndroidActivity.gGlobalActivity, handler);
        }

        @Override
        public void onBillingSupported(boolean supported)
        {
            Log.i("[MF_Market]", "IAP supported: " + supported);
            mbBillingSupported = supported;
        }

        @Override
        public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId, int quantity, long purchaseTime,
                String developerPayload)
        {
            Log.i("[MF_Market]", "IAP onPurchaseStateChange() itemId: " + itemId + " " + purchaseState);

            
            if (purchaseState == Consts.PurchaseState.PURCHASED)
            {
            }
        }

        @Override
        public void onRequestPurchaseResponse(BillingService.RequestPurchase request, Consts.ResponseCode responseCode)
        {
            Log.d("[MF_Market]", request.mProductId + ": " + responseCode);
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                Log.i("[MF_Market]", "IAP purchase was successfully sent to server");
            }
            else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED)
            {
                Log.i("[MF_Market]", "IAP user canceled purchase");
            }
            else
            {
                Log.i("[MF_Market]", "IAP purchase failed");
            }
            
            
        }

        @Override
        public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request, Consts.ResponseCode responseCode)
        {
            if (responseCode == Consts.ResponseCode.RESULT_OK)
            {
                Log.d("[MF_Market]", "IAP completed RestoreTransactions request");
                // Update the shared preferences so that we don't perform
                // a RestoreTransactions again.
                SharedPreferences prefs = MyHorseAndroidActivity.gGlobalActivity.getPreferences(Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putBoolean(DB_INITIALIZED, true);
                edit.commit();
            }
            else
            {
                Log.d("[MF_Market]", "IAP RestoreTransactions error: " + responseCode);
            }
        }

    }

    private enum Managed
    {
        MANAGED,
        UNMANAGED
    }
}
