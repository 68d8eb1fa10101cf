package com.nordemex.myhorse.Market3;

import org.json.JSONException;
import org.json.JSONObject;

// A purchase of one item. The store hands it over as JSON data with its signature; MyMarket
// makes one from a sku alone to report a purchase that failed. mItemType is the item (the sku)
// the purchase is for, which MyMarket reports to the game as the product.
public class Purchase
{
	String mItemType;
	String mOriginalJson;
	String mSignature;
	String mSku;
	String mDeveloperPayload;
	String mToken;

	public Purchase(String sku)
	{
		mItemType = sku;
		mSku = sku;
	}

	public Purchase(String jsonPurchaseInfo, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
		mSku = o.getString("productId");
		mItemType = mSku;
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
	}

	public String getSku() { return mSku; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getToken() { return mToken; }
	public String toString() { return "Purchase(" + mSku + "): " + mOriginalJson; }
}
