package com.nordemex.myhorse.Market3;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

import java.util.List;
import java.util.Random;

public class MyMarket
{
	// (arbitrary) request code for the purchase flow
	static final int MARKET_REQUEST_CODE = 10001;
	
	IabHelper mIabHelper;
	private boolean mPurchaseFlowAvailable = false;
	private boolean mPurchaseFlowActive = false;
	private boolean mPurchaseFlowMustResume = false;
	private String mPurchaseSku = "";
	private int mPlayerId = 1;
	
	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener
		= new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory)
		{
			Log.e("[MF_LOG_JAVA]","IAB Query inventory finished.");
			if (result.isFailure()) {
				Log.e("[MF_LOG_JAVA]","IAB Failed to query inventory: " + result);
				return;
			}
			
			List<Purchase> pp_Remaining = inventory.getAllPurchases();
			
			final int	dwAmount	= pp_Remaining.size();
			if (dwAmount > 0)
			{
				Log.e("[MF_LOG_JAVA]","There are " + dwAmount + " unreedemed IAB purchases, proceeding to consume all");
				for (int i = 0; i < dwAmount; ++i)
				{
					mIabHelper.consumeAsync( pp_Remaining.get(i), mConsumeFinishedListener );
				}
			}
		}
	};
	
	// Callback for when a consumption is finished
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener() {
			public void onConsumeFinished(Purchase purchase, IabResult result) {
				Log.e("[MF_LOG_JAVA]","IAB Consumption finished. Purchase: " + purchase + ", result: " + result);
				
				if (result.isSuccess()) {
					// successfully consumed, so we apply the effects of the item in our
					// game world's logic
					Log.e("[MF_LOG_JAVA]","Consumption successful. Provisioning to game.");
					OnPurchaseEnd(purchase, true);
				} else {
					Log.e("[MF_LOG_JAVA]","IAB Error while consuming: " + result);
					OnPurchaseEnd(purchase, false);
				}
			}
		};
	
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			if (result.isFailure())
			{
				Log.e("[MF_LOG_JAVA]","IAB Failure to purchase with result " + result);
				OnPurchaseEnd(purchase, false);
				return;
			}
			
			Log.e("[MF_LOG_JAVA]","IAB Purchase successful.");
			
			if (!verifyDeveloperPayload(purchase)) 
			{
				Log.e("[MF_LOG_JAVA]","IAB Error purchasing. Authenticity verification failed.");
				OnPurchaseEnd(purchase, false);
				return;
			}
			
			Log.e("[MF_LOG_JAVA]","IAB Consuming new purchase.");
			// Mark as consumed
			mIabHelper.consumeAsync(purchase, mConsumeFinishedListener);
		}
	};
	
	private void OnPurchaseBegin(String sku)
	{
		mPurchaseFlowActive = true;
		mPurchaseFlowMustResume = false;
		mPurchaseSku = sku;
	}
	
	private void OnPurchaseEnd(Purchase purchase, boolean bSuccess)
	{
		mPurchaseFlowActive = false;
		mPurchaseFlowMustResume = false;
		mPurchaseSku = "";
		
		int dwFinalCode = bSuccess ? 1 : -1;
		
		if( purchase == null )
		{
			purchase = new Purchase("");
		}
		Log.e("[MF_LOG_JAVA]","IAB Reporting purchase end to game with success code " + dwFinalCode);
		
		String pAction = bSuccess ? "com.android.vending.billing.PURCHASE_STATE_CHANGED" : "RESULT_DEVELOPER_ERROR";
		String pData = (purchase.mOriginalJson == null) ? "null" : purchase.mOriginalJson;
		String pSignature = (purchase.mSignature == null) ? "null" : purchase.mSignature;
		String pProductId = (purchase.mItemType == null) ? "null" : purchase.mItemType;
		
		Log.e("[MF_LOG_JAVA]","IAB Reporting action " + pAction);
		Log.e("[MF_LOG_JAVA]","IAB Reporting data " + pData);
		Log.e("[MF_LOG_JAVA]","IAB Reporting signature " + pSignature);
		Log.e("[MF_LOG_JAVA]","IAB Reporting productId " + pProductId);
		
		MyHorseLib.OnMarketNotification(pAction, pData, pSignature, pProductId);
		
		Log.e("[MF_LOG_JAVA]","IAB Reporting step 3");
	}
	
	public static void StaticEnableIAPPurchase()
	{
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.mPurchaseFlowAvailable = true;
	}
	
	public static void StaticAmazonPurchaseEnd(boolean success)
	{
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.mPurchaseFlowActive = false;
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.mPurchaseFlowMustResume = false;
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.mPurchaseSku = "";
	}
	
	public static void StaticBuyItem( String productName )
	{
		Log.e("[MF_LOG_JAVA]","IAB StaticBuyItem called with productName " + productName);
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.BuyProduct(productName);
	}
	
	public static void StaticSetPlayerId( int playerId )
	{
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.SetPlayerId(playerId);
	}
	
	
	public static void getSkuDetails(String[] pSkus)
	{
		if (MyHorseAndroidActivity.gbAmazonBuild)
			return;
		MyHorseAndroidActivity.gGlobalActivity.mMyMarket.mIabHelper.getSkuDetailsGooglePlay(pSkus);
	}
	

	public void Init( Context context, String pIAPString )
	{
		if (MyHorseAndroidActivity.gbAmazonBuild)
		{
			PurchasingManager.registerObserver(new AZPurchaseObserver(context));
			return;
		}
		Log.e("[MF_LOG_JAVA]","Creating IAB helper.");
		mIabHelper = new IabHelper(context, pIAPString);
		
		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.e("[MF_LOG_JAVA]","Starting IAB helper setup.");
		mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.e("[MF_LOG_JAVA]","IAB Setup finished.");
				
				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					mPurchaseFlowAvailable = false;
					Log.e("[MF_LOG_JAVA]","Problem setting up IAB: " + result);
					return;
				}
				
				mPurchaseFlowAvailable = true;
				mPurchaseFlowActive = false;
				mPurchaseFlowMustResume = false;
				mPurchaseSku = "";
				
				Log.e("[MF_LOG_JAVA]","IAB Setup successful. Querying inventory.");
				mIabHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}
	
	public void SetPlayerId( int pPlayerId )
	{
		Log.e("[MF_LOG_JAVA]","IAB Set player ID called with " + pPlayerId );
		mPlayerId = pPlayerId;
	}
	
	static final String INVALID_PRODUCT_NAME = "INVALID_PRODUCT_NAME";
	
	public void BuyProduct( String pProduct )
	{
		// Convert product name from game code to product sku for google play store
		String pItemSku = ConvertProductNameToSku( pProduct );
		
		boolean bInitiatePurchase = true;
		
		// check that the play store services are available and that an IAB process is not already in progress.		
		// check that the game can execute purchases
		if( !mPurchaseFlowAvailable )
		{
			Log.e("[MF_LOG_JAVA]","IAB NOT initiated for product " + pItemSku + " because IAB process is not available.");
			bInitiatePurchase = false;
		}
			
		if( mPurchaseFlowActive )
		{
			Log.e("[MF_LOG_JAVA]","IAB NOT initiated for product " + pItemSku + " because there is already an IAB in progress for product " + mPurchaseSku);
			bInitiatePurchase = false;
		}
		
		if( pItemSku == INVALID_PRODUCT_NAME )
		{
			Log.e("[MF_LOG_JAVA]","IAB NOT initiated for product " + pItemSku + " because the name cannot be converted to a valid google play store sku name.");
			bInitiatePurchase = false;
		}
		
		if( mPlayerId == 0 )
		{
			Log.e("[MF_LOG_JAVA]","IAB NOT initiated for product " + pItemSku + " because purchase verification could not be generated. (Player ID is not set)");
			bInitiatePurchase = false;
		}
		
		if( !bInitiatePurchase )
		{
			OnPurchaseBegin(pItemSku);
			OnPurchaseEnd( new Purchase(pItemSku), false );
			return;
		}
		
		Log.e("[MF_LOG_JAVA]","IAB initiated for product " + pItemSku);
		
		// Encode the player id plus the sku check value into the developer payload,
		// with its digits interleaved with random characters in the range '@'..'~'.
		Random rng = new Random();
		int dwPlayerId = mPlayerId;
		for( int a = 0; a < pItemSku.length(); ++a )
		{
			dwPlayerId = dwPlayerId + pItemSku.charAt(a);
		}
		String dat = new String();
		String temp = new String("" + dwPlayerId);
		
		int pos = 0;
		while (pos < temp.length())
		{
			if (rng.nextBoolean())
				dat = dat + (char)(64+(int)((Math.random()*63.0)) );
			else
			{
				dat = dat + temp.charAt( pos );
				++pos;
			}
		}
		
		Log.e("[MF_LOG_JAVA]","IAB launching purchase for sku " + pItemSku);
		
		OnPurchaseBegin(pItemSku);
		if (!MyHorseAndroidActivity.gbAmazonBuild)
			mIabHelper.launchPurchaseFlow(MyHorseAndroidActivity.gGlobalActivity, pItemSku, MARKET_REQUEST_CODE, mPurchaseFinishedListener, dat);
		else
			PurchasingManager.initiatePurchaseRequest(pItemSku);
	}
	
	private String ConvertProductNameToSku( String pProduct )
	{
		String pSku = pProduct;
		return pSku;
	}
	
	boolean verifyDeveloperPayload(Purchase purchase)
	{
		boolean bValid = true;
		
		String payload = purchase.getDeveloperPayload();
		
		int dwOriginalPlayerId = 0;
		if( mPlayerId > 0 )
		{
			// Attempt to read out the player id value from the encoded string
			int dwPower = 0;
			for( int pos = payload.length()-1; pos >= 0; --pos )
			{
				if( payload.charAt(pos) < 64 || payload.charAt(pos) > 126 )
				{
					double digit = payload.charAt(pos) - '0';
					dwOriginalPlayerId = (int)((double)dwOriginalPlayerId + (double)digit * Math.pow(10.0,dwPower));
					++dwPower;
				}
			}
			
			// Create the equivalent product sku check value
			int dwSkuCheckCode = 0;
			for( int i = 0; i < purchase.getSku().length(); ++i )
			{
				dwSkuCheckCode = dwSkuCheckCode + purchase.getSku().charAt(i);
			}
			
			// The purchase is only valid if the player id decoded from the payload
			// matches the current session's player id.
			if( dwOriginalPlayerId - dwSkuCheckCode != mPlayerId  )
			{
				bValid = false;
			}
		}
		else
		{
			bValid = false;
			Log.e("[MF_LOG_JAVA]","IAB Payment failed verification as required credentials are not present.");
		}
		
		return bValid;
	}
	
	public void onPause()
	{
		// Remember that the purchase flow was interrupted while active.
		if( mPurchaseFlowActive )
		{
			mPurchaseFlowMustResume = true;
		}
	}
	public void onResume()
	{
		// Allow the purchase flow to complete.
		if( mPurchaseFlowMustResume )
		{
			mPurchaseFlowMustResume = false;
		}
	}
	
	public void OnDestroy()
	{
        Log.e("[MF_LOG_JAVA]","Destroying IAB (in app billing) helper.");
        
        // if a purchase was initiated when the app is closed
        // the game has to assume that the purchase failed.
		if(	mPurchaseFlowActive )
		{
			Log.e("[MF_LOG_JAVA]","App shutting down while IAB purchase flow active!");
			OnPurchaseEnd( new Purchase(mPurchaseSku), false );
		}
        
        if (mIabHelper != null) mIabHelper.dispose();
        mIabHelper = null;
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// pass on the activity result to the helper for handling
		Log.e("[MF_LOG_JAVA]","IAB handleActivityResult with requestCode: " + requestCode + ", resultCode: " + resultCode);
        if( mIabHelper != null )
        {
			return mIabHelper.handleActivityResult(requestCode, resultCode, data);
        }
        else
        {
        	return false;
        }
	}
}
