// Stand-in for the Play Store app's in-app billing service, which is not here. A test binds it in
// the store's place. It answers unpaid: the buy screen ends cancelled and nothing is owned, unless
// the test's own setPaid call hands it a private key. Then a buy returns a purchase whose JSON is
// signed (SHA1withRSA) with that key, echoing the developer payload, and owned until consumed.
// The buy screen is not shown: the extras of the intent in BUY_INTENT are what it returns.
package com.android.vending.billing;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;

import org.json.JSONObject;

import java.security.PrivateKey;
import java.security.Signature;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class StandInStore extends IInAppBillingService.Stub
{
	public static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

	private final Context mContext;
	private PrivateKey mKey;
	private final Map<String, String> mSkus = new HashMap<String, String>(); // sku -> details JSON
	private final Map<String, String[]> mOwned = new LinkedHashMap<String, String[]>(); // token -> {JSON, signature}
	private int mOrders;

	public StandInStore(Context context)
	{
		mContext = context;
	}

	public void setPaid(PrivateKey key)
	{
		mKey = key;
	}

	public void addSku(String sku, String title, String description, String price) throws Exception
	{
		mSkus.put(sku, new JSONObject().put("productId", sku).put("type", "inapp").put("title", title)
				.put("description", description).put("price", price).toString());
	}

	private static Bundle response(int code)
	{
		Bundle b = new Bundle();
		b.putInt("RESPONSE_CODE", code);
		return b;
	}

	public int isBillingSupported(int api, String pkg, String type)
	{
		return api >= 3 && "inapp".equals(type) ? 0 : 3;
	}

	public Bundle getSkuDetails(int api, String pkg, String type, Bundle skus)
	{
		ArrayList<String> details = new ArrayList<String>();
		for (String sku : skus.getStringArrayList("ITEM_ID_LIST"))
			if (mSkus.containsKey(sku))
				details.add(mSkus.get(sku));
		Bundle b = response(0);
		b.putStringArrayList("DETAILS_LIST", details);
		return b;
	}

	public Bundle getBuyIntent(int api, String pkg, String sku, String type, String payload)
	{
		int order = ++mOrders;
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending");
		screen.putExtra("RESPONSE_CODE", 1); // user cancelled
		if (mKey != null)
		{
			try {
				String token = pkg + "." + sku + "." + order;
				String json = new JSONObject().put("orderId", "standin." + order).put("packageName", pkg).put("productId", sku)
						.put("purchaseTime", System.currentTimeMillis()).put("purchaseState", 0)
						.put("developerPayload", payload).put("purchaseToken", token).toString();
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initSign(mKey);
				s.update(json.getBytes());
				String signature = Base64.encodeToString(s.sign(), Base64.NO_WRAP);
				mOwned.put(token, new String[] { json, signature });
				screen.putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", json).putExtra("INAPP_DATA_SIGNATURE", signature);
			} catch (Exception e) {
				return response(6); // error
			}
		}
		Bundle b = response(0);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(mContext, order, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	public Bundle getPurchases(int api, String pkg, String type, String continuationToken)
	{
		ArrayList<String> data = new ArrayList<String>();
		ArrayList<String> signatures = new ArrayList<String>();
		for (String[] p : mOwned.values())
		{
			data.add(p[0]);
			signatures.add(p[1]);
		}
		Bundle b = response(0);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
		return b;
	}

	public int consumePurchase(int api, String pkg, String purchaseToken)
	{
		return mOwned.remove(purchaseToken) != null ? 0 : 8; // 8: item not owned
	}
}
