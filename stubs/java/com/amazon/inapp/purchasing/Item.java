// Stand-in for Amazon's In-App Purchasing SDK v1 Item: an item's data as the store lists it.
package com.amazon.inapp.purchasing;

public final class Item
{
	public enum ItemType { CONSUMABLE, ENTITLED, SUBSCRIPTION }

	private final String mSku, mPrice, mTitle, mDescription;
	private final ItemType mType;

	public Item(String sku, ItemType type, String price, String title, String description)
	{
		mSku = sku;
		mType = type;
		mPrice = price;
		mTitle = title;
		mDescription = description;
	}

	public String getSku() { return mSku; }
	public ItemType getItemType() { return mType; }
	public String getPrice() { return mPrice; }
	public String getTitle() { return mTitle; }
	public String getDescription() { return mDescription; }
}
