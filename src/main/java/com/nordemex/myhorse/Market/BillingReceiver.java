/*
 * Receives the in-app billing broadcasts for purchase-state changes, purchase notifications and
 * request response codes, and relays each one to BillingService as an explicit service intent with
 * the same extras. Purchase-state changes are also parsed here: purchased orders are saved in
 * shared preferences under the activity's market keys and reported to the game through MyHorseLib,
 * and refunded orders are confirmed through MyMarket. Some failed response codes are also reported
 * to the game. The code reads static state on MyHorseAndroidActivity, so that activity's fields
 * must be set for the purchase path to run.
 */
package com.nordemex.myhorse.Market;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.MyHorseLib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receives In-App Billing broadcasts from Google Play and forwards them to the BillingService.
 */
public class BillingReceiver extends BroadcastReceiver
{

    

    @Override
    public void onReceive(Context context, Intent intent)
    {

	String action = intent.getAction();
	// Both extras are read for every action, but only the purchase-state branch uses them.
	String signedData = intent.getStringExtra("inapp_signed_data");
	String signature = intent.getStringExtra("inapp_signature");
	
	Log.w("[MF_Market]", "MYACTION: " + action);
	if ("com.android.vending.billing.PURCHASE_STATE_CHANGED".equals(action))
	{
	    
	    purchaseStateChanged(context, signedData, signature);
	}
	else if ("com.android.vending.billing.IN_APP_NOTIFY".equals(action))
	{
	    String notifyId = intent.getStringExtra("notification_id");
	    Log.i("[MF_Market]", "notifyId: " + notifyId);
	    notify(context, notifyId);
	}
	else if ("com.android.vending.billing.RESPONSE_CODE".equals(action))
	{
	    long requestId = intent.getLongExtra("request_id", -1);
	    // A missing response code defaults to the RESULT_ERROR index, so the switch below reports
	    // it to the game as a user cancel.
	    int responseCodeIndex = intent.getIntExtra("response_code", Consts.ResponseCode.RESULT_ERROR.ordinal());
	    // The raw index goes to the service before the switch, so the service gets every code,
	    // including those only logged here.
	    checkResponseCode(context, requestId, responseCodeIndex);
	    
	    // Only user cancel, developer error, generic error and item unavailable reach the game;
	    // billing-unavailable and service-unavailable are only logged.
	    switch (Consts.ResponseCode.valueOf(responseCodeIndex)) {
		case RESULT_OK: 
		    // Nothing to do here.
		    break;
		    
		case RESULT_USER_CANCELED:
    		    MyHorseLib.OnMarketNotification("RESULT_USER_CANCELED","","","");
    		    Log.e("[MF_Market]","JOE RESULT_USER_CANCELED");
    		    break;
		    
		case RESULT_BILLING_UNAVAILABLE:
    		    Log.e("[MF_Market]","JOE RESULT_BILLING_UNAVAILABLE");
    		    break;
		    
		case RESULT_SERVICE_UNAVAILABLE:
    		    Log.e("[MF_Market]","JOE RESULT_SERVICE_UNAVAILABLE");
    		    break;
		    
		case RESULT_DEVELOPER_ERROR:
    		    MyHorseLib.OnMarketNotification("RESULT_DEVELOPER_ERROR","","","");
    		    Log.e("[MF_Market]","JOE RESULT_DEVELOPER_ERROR");
    		    break;
		    
		case RESULT_ERROR:
    		    // Reported to the game as a cancelled purchase
    		    MyHorseLib.OnMarketNotification("RESULT_USER_CANCELED","","","");
		    Log.e("[MF_Market]","JOE RESULT_ERROR");
		    break;
		    
		case RESULT_ITEM_UNAVAILABLE:
    		    Log.e("[MF_Market]","JOE RESULT_ITEM_UNAVAILABLE");
    		    MyHorseLib.OnMarketNotification("RESULT_ITEM_UNAVAILABLE","","","");
    		    break;
		    
		default:
		    break;
	    }	

	}
	else
	{
	    Log.w("[MF_Market]", "unexpected action: " + action);
	}

	// Both branches only write a log line; neither starts anything.
	if (MyHorseAndroidActivity.gIsActive)
	{
	    Log.w("[MF_Market]", "Returning since app is still running.");
	}
	else
	{
	    Log.w("[MF_Market]", "Starting intent. Icicle contains: " + action);
	}
    }
    
    private void purchaseStateChanged(Context context, String signedData, String signature) {


	
	// With empty data or no live activity, nothing is parsed or sent to the service.
	if (!signedData.equals("") && MyHorseAndroidActivity.gGlobalActivity != null)
	{
	    final Intent intent = new Intent("com.android.vending.billing.PURCHASE_STATE_CHANGED");
	    intent.setClass(context, BillingService.class);
	    intent.putExtra("inapp_signed_data", signedData);
	    intent.putExtra("inapp_signature", signature);
	    
	    // Mode 0 is MODE_PRIVATE; the activity reads these keys back by name.
	    SharedPreferences gPushPrefs = MyHorseAndroidActivity.gGlobalActivity.getApplicationContext().getSharedPreferences(MyHorseAndroidActivity.PUSH_INFO_KEY, 0);
	    SharedPreferences.Editor edPushEdit = gPushPrefs.edit();
	  
	    JSONArray receipts = null;
	    try
	    {
	        // The data must be a JSON object with an "orders" array whose entries each hold
	        // purchaseState and productId; a missing field throws, which skips the remaining
	        // orders.
	        receipts = new JSONObject(signedData).getJSONArray("orders");
	        	        
	        int numOrders = receipts.length();
	        for (int i = 0; i < numOrders; i++)
	        {
	            JSONObject receipt = receipts.getJSONObject(i);
	            int nPurchaseState = receipt.getInt("purchaseState");
		    
	            String strProductID = receipt.getString("productId");
	            
	            // The int state is compared with enum ordinals, so Consts.PurchaseState must list
	            // states in the market's numeric order.
	            if (nPurchaseState == Consts.PurchaseState.PURCHASED.ordinal())
	            {
            	        //Save the information so android activity can catch it when it next awakes
			edPushEdit.putString(MyHorseAndroidActivity.MARKET_ACTION_KEY, "com.android.vending.billing.PURCHASE_STATE_CHANGED");
			// Every purchased order writes the same keys, so with purchased orders A then B the
			// stored product is B, while the payload still holds both orders.
			edPushEdit.putString(MyHorseAndroidActivity.MARKET_DATA_PAYLOAD_KEY, signedData);
			edPushEdit.putString(MyHorseAndroidActivity.MARKET_SIG_PAYLOAD_KEY, signature);
			edPushEdit.putString(MyHorseAndroidActivity.MARKET_PRODUCT_KEY, strProductID);
			// commit writes synchronously, so the values are stored before the game is notified.
			edPushEdit.commit();
	            
            	        Log.w("[MF_Market]", "Market Data MARKET_ACTION_KEY: " + "com.android.vending.billing.PURCHASE_STATE_CHANGED" );
            	        Log.w("[MF_Market]", "Market Data MARKET_DATA_PAYLOAD_KEY: " + signedData);
            	        Log.w("[MF_Market]", "Market Data MARKET_SIG_PAYLOAD_KEY: " + signature);
            	        Log.w("[MF_Market]", "Market Data MARKET_PRODUCT_KEY: " + strProductID);
    	            
	            
            	        MyHorseLib.OnMarketNotification("com.android.vending.billing.PURCHASE_STATE_CHANGED", signedData, signature, strProductID);
	            }
	            else if  (nPurchaseState == Consts.PurchaseState.REFUNDED.ordinal())
	            {
	        	// This goes through gGlobalActivity.mMyMarket to
	        	// BillingService.confirmDelayedNotifications for the refunded product.
	        	MyMarket.StaticConfirmItem(strProductID);
	            }
	            else
	            {
	        	Log.w("[MF_Market]", "Market Data Purchase not purchased");
	            }
	        }

	    }
	    catch (JSONException e)
	    {
		// A parse failure is only logged; control still reaches startService, so the service gets
		// the data anyway.
		e.printStackTrace();
		Log.w("[MF_Market]", "Invalid JSON");
		Log.w("[MF_Market]", signedData);
		Log.w("[MF_Market]", "============");
	    }

	    
	    // Hand the purchase data on to the billing service.
	    context.startService(intent);
	}
    }
    
    private void notify(Context context, String notifyId) {
        // This action is in the app's own namespace, not the vending one used by the other two
        // relays.
        final Intent intent = new Intent("com.nordemex.myhorse.Market.GET_PURCHASE_INFORMATION");
        intent.setClass(context, BillingService.class);
        intent.putExtra("notification_id", notifyId);
        context.startService(intent);
    }
    
    private void checkResponseCode(Context context, long requestId, int responseCodeIndex) {
        final Intent intent = new Intent("com.android.vending.billing.RESPONSE_CODE");
	intent.setClass(context, BillingService.class);
	// When the broadcast had no request id, -1 is passed on unchanged.
	intent.putExtra("request_id", requestId);
	intent.putExtra("response_code", responseCodeIndex);
	context.startService(intent);
    }

}
