/*
 * Receives Amazon In-App Purchasing callbacks and passes purchase outcomes to the game through
 * MyHorseLib.OnMarketNotification. The constructor registers the context with the base observer
 * and keeps it as a static Activity shared by all instances. Item data responses are only logged,
 * while purchase responses become notifications keyed by action strings.
 */
package com.nordemex.myhorse.Market.Amazon;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.Receipt;
import com.nordemex.myhorse.MyHorseLib;

/*
 * Observes In-App Purchasing events.
 */
public class AZPurchaseObserver extends BasePurchasingObserver
{
	private static final String TAG           = "[MF_Market]";
	private final static String START_DATE = "startDate";
	private final static String OFFSET    = "offset";

	private static String currentUser = null;
	private static Activity baseActivity = null;

	public AZPurchaseObserver(Context myActivity)
	{
		super(myActivity);
		// The cast throws ClassCastException for a context that is not an Activity, and each new
		// instance replaces the stored one.
		baseActivity = (Activity) myActivity;
	}

	/*
	 * Logs the status and request id of an item data response.
	 */
	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse)
	{
        Log.v(TAG, "onItemDataResponse recieved");
        Log.v(TAG, "ItemDataRequestStatus" + itemDataResponse.getItemDataRequestStatus());
        Log.v(TAG, "ItemDataRequestId" + itemDataResponse.getRequestId());
	}
	
	/*
	 * This is the callback for when a purchase is made. Forwards the receipt
	 * of a successful purchase to the game, then reports the status.
	 */
	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse)
	{
        Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        
		// Captured as text for the closing error log.
		final String status = purchaseResponse.getPurchaseRequestStatus().toString();

		switch(purchaseResponse.getPurchaseRequestStatus())
		{
		    case SUCCESSFUL:

			Receipt receipt = purchaseResponse.getReceipt();

			// Only a default branch exists, so every item type takes the same path.
			switch (receipt.getItemType())
			{
			    default:
                   // The receipt's purchase token fills both the order id and purchase id slots,
                   // and the SKU is the product id.
                   MyHorseLib.OnMarketNotification("com.android.vending.billing.PURCHASE_STATE_CHANGED", 
                                                   purchaseResponse.getReceipt().getPurchaseToken(), // orderID
                                                   purchaseResponse.getReceipt().getPurchaseToken(), // purchaseID
                                                   purchaseResponse.getReceipt().getSku()); // product UID
				    
				break;
			}
			break;
			    
		    case ALREADY_ENTITLED:
		    case INVALID_SKU:
		    case FAILED:
			break;

		    // Any other status returns here without sending either notification.
		    default:
			return;
		}

		// Reached by all four listed statuses, SUCCESSFUL included, since its break only leaves
		// the outer switch.
		Log.e(TAG, "AZ IAP " + status);
        MyHorseLib.OnMarketNotification("RESULT_ITEM_UNAVAILABLE", "", "", "");
	}

}
