// Stand-in for Amazon's In-App Purchasing SDK v1 (PurchasingManager), whose Appstore is not here.
// Its answers reach the registered observer later, on the main looper, as the SDK's do. Item data
// (at most 100 skus a request) is given for the items a test added, the others are listed
// unavailable. A purchase answers FAILED unless a test's own setPaid(true) call says the user pays.
package com.amazon.inapp.purchasing;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class PurchasingManager
{
	private static BasePurchasingObserver sObserver;
	private static boolean sPaid;
	private static final Map<String, Item> sItems = new HashMap<String, Item>();

	public static void setPaid(boolean paid)
	{
		sPaid = paid;
	}

	public static void addItem(Item item)
	{
		sItems.put(item.getSku(), item);
	}

	private static void deliver(final Object response)
	{
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run()
			{
				if (sObserver == null)
					return;
				if (response instanceof ItemDataResponse)
					sObserver.onItemDataResponse((ItemDataResponse) response);
				else if (response instanceof PurchaseResponse)
					sObserver.onPurchaseResponse((PurchaseResponse) response);
				else
					sObserver.onSdkAvailable(true); // sandbox: not the live store
			}
		});
	}

	public static void registerObserver(BasePurchasingObserver observer)
	{
		sObserver = observer;
		deliver(null);
	}

	// The user id answer goes to a callback no observer here takes, so none is sent.
	public static void initiateGetUserIdRequest()
	{
	}

	public static void initiateItemDataRequest(Set<String> skus)
	{
		if (skus.size() > 100)
			throw new IllegalArgumentException("At most 100 skus a request");
		Map<String, Item> data = new HashMap<String, Item>();
		Set<String> unavailable = new HashSet<String>();
		for (String sku : skus)
		{
			if (sItems.containsKey(sku))
				data.put(sku, sItems.get(sku));
			else
				unavailable.add(sku);
		}
		deliver(new ItemDataResponse(unavailable.isEmpty() ? ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL
				: ItemDataResponse.ItemDataRequestStatus.SUCCESSFUL_WITH_UNAVAILABLE_SKUS, unavailable, data));
	}

	public static void initiatePurchaseRequest(String sku)
	{
		if (!sPaid)
		{
			deliver(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.FAILED, null));
			return;
		}
		Item item = sItems.get(sku);
		Item.ItemType type = item == null ? Item.ItemType.CONSUMABLE : item.getItemType();
		deliver(new PurchaseResponse(PurchaseResponse.PurchaseRequestStatus.SUCCESSFUL, new Receipt(sku, type, UUID.randomUUID().toString())));
	}
}
