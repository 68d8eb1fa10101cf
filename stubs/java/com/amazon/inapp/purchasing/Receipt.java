// Stand-in for Amazon's In-App Purchasing SDK v1 Receipt: what a successful purchase hands over.
package com.amazon.inapp.purchasing;

public final class Receipt
{
	private final String mSku, mPurchaseToken;
	private final Item.ItemType mType;

	public Receipt(String sku, Item.ItemType type, String purchaseToken)
	{
		mSku = sku;
		mType = type;
		mPurchaseToken = purchaseToken;
	}

	public String getSku() { return mSku; }
	public Item.ItemType getItemType() { return mType; }
	public String getPurchaseToken() { return mPurchaseToken; }
}
