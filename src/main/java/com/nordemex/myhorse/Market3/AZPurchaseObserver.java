/*
 * Bridges the Amazon in-app purchasing SDK to the game. Once the SDK is available, it requests the
 * user ID and enables purchasing. SKU details are requested in batches and come back as per-item
 * calls to the game. Each purchase result becomes a market notification, followed by an
 * end-of-purchase call.
 */
package com.nordemex.myhorse.Market3;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.amazon.inapp.purchasing.BasePurchasingObserver;
import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.ItemDataResponse;
import com.amazon.inapp.purchasing.PurchaseResponse;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.amazon.inapp.purchasing.Receipt;
import com.nordemex.myhorse.MyHorseLib;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AZPurchaseObserver extends BasePurchasingObserver
{
	private static final String OFFSET = "offset";
	private static final String START_DATE = "startDate";
	private static final String TAG = "[MF_Market]";
    private static String currentUser = null;
    private static Activity baseActivity = null;

	// The context passed in is expected to be an Activity.
	public AZPurchaseObserver(Context myActivity) 
	{
		super(myActivity);
		// The field is static, so each new observer replaces the activity stored by earlier ones;
		// a Context that is not an Activity makes this cast throw ClassCastException.
		baseActivity = (Activity) myActivity;
	}

	@Override
	public void onSdkAvailable(boolean isSandboxMode) 
	{
		Log.v(TAG, "onSdkAvailable recieved: Response -" + isSandboxMode);
        // Both the user ID request and enabling purchases happen on every SDK-available callback,
        // sandbox or not.
        PurchasingManager.initiateGetUserIdRequest();
        MyMarket.StaticEnableIAPPurchase();
	}
	
	// Requests item data in batches of at most 100 SKUs.
	public static void getSkuDetailsAmazon(String[]  skuDetails)
	{
		// Splits the array into requests of at most 100 SKUs, e.g. 250 SKUs give batches for
		// indexes 0-99, 100-199 and 200-249. An empty array sends nothing, and duplicates within
		// one batch collapse in the set.
		int listStart, listMax;
		listStart = 0;
		listMax = skuDetails.length;
		final int MAX_NR_SKU = 100;
		while (listStart < listMax) {
			Set<String> productSkus = new HashSet<String>();
		    // Clamping to the array length keeps the last batch from reading past the end.
		    int sublistMax = Math.min(listStart + MAX_NR_SKU, listMax);
		    for (int i = listStart; i < sublistMax; i++) {
		    	productSkus.add(skuDetails[i]);
				}
		    PurchasingManager.initiateItemDataRequest(productSkus);	    
		    listStart += MAX_NR_SKU;
		    }
	}

	@Override
	public void onItemDataResponse(final ItemDataResponse itemDataResponse) {
		
		switch (itemDataResponse.getItemDataRequestStatus()) {
		case FAILED:
			Log.v(TAG, "ItemDataRequestStatus: FAILED");
			break;
		// There is no break here, so after logging the unavailable SKUs the code falls into the
		// SUCCESSFUL case and the available items are still reported.
		case SUCCESSFUL_WITH_UNAVAILABLE_SKUS:
			final Set<String> unavailableSkuSet = itemDataResponse.getUnavailableSkus();
			final Iterator<String> u = unavailableSkuSet.iterator();
			while (u.hasNext()) {
				Log.v(TAG, "Unavailable SKU:" + u.next());
			}
		case SUCCESSFUL: 
            final Map<String, Item> itemData = itemDataResponse.getItemData();
            for (final String key : itemData.keySet()) {
                final Item i = itemData.get(key);                   
                Log.v(TAG, String.format("Item: %s\n Type: %s\n SKU: %s\n Price: %s\n Description: %s\n",
                        i.getTitle(), i.getItemType().toString(), i.getSku(), i.getPrice(), i.getDescription()));
                MyHorseLib.OnSkuDetail(i.getSku(), i.getTitle(), i.getDescription(), i.getPrice(), i.getSku());
               }
           break;
       default:
           break;           
		}
	}

	@Override
	public void onPurchaseResponse(final PurchaseResponse purchaseResponse) {
        
		Log.v(TAG, "onPurchaseResponse recieved");
        Log.v(TAG, "PurchaseRequestStatus:" + purchaseResponse.getPurchaseRequestStatus());
        boolean bParseRcpt = false;
        switch (purchaseResponse.getPurchaseRequestStatus()) 
        {
            case SUCCESSFUL:
               bParseRcpt = true;
               // Every item type takes the same path, forwarding the purchase token twice plus the
               // SKU.
               final Receipt receipt = purchaseResponse.getReceipt();
               switch (receipt.getItemType()) {
               case ENTITLED:
            	   // fall through
               case CONSUMABLE:
               case SUBSCRIPTION:
               default: {
            	   MyHorseLib.OnMarketNotification("com.android.vending.billing.PURCHASE_STATE_CHANGED", purchaseResponse.getReceipt().getPurchaseToken(), purchaseResponse.getReceipt().getPurchaseToken(), purchaseResponse.getReceipt().getSku());
                   break;
               }
               }
               break;
         // These three statuses report the item as unavailable with empty fields; any other status
         // is only logged.
         case INVALID_SKU:
         case FAILED:
         case ALREADY_ENTITLED:
        	 Log.e(TAG, "AZ IAP " + purchaseResponse.getPurchaseRequestStatus().toString());
        	 MyHorseLib.OnMarketNotification("RESULT_ITEM_UNAVAILABLE", "", "", "");
         default:
        	 break;
    	   }		
        
        // Runs for every response, and passes true only when SUCCESSFUL forwarded a receipt.
        MyMarket.StaticAmazonPurchaseEnd(bParseRcpt);        
	}
}
