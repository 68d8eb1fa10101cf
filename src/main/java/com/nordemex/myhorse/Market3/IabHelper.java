/*
 * Binds the Play Store billing service and keeps its handle in mService, which every other call
 * relies on: startSetup must have reported success before a purchase, query, consume or detail
 * request works. A purchase runs in two halves: launchPurchaseFlow stores the request code and
 * listener, and the activity's result is later passed to handleActivityResult, which matches,
 * clears and answers that listener. Inventory queries and consumes are posted to a main-looper
 * Handler and answer their listener from there. Each purchase coming from the store goes through
 * verify before it is accepted.
 */
package com.nordemex.myhorse.Market3;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.nordemex.myhorse.MyHorseLib;

import org.json.JSONObject;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

// Talks to the Play Store's in-app billing service (version 3): binds it, queries and consumes
// owned purchases, runs the purchase flow and checks each purchase's signature with the app's
// public key. Results reach the listeners on the main thread.
public class IabHelper
{
	/**
	 * The small non-negative codes are those the store returns; the negative ones are raised by
	 * this class where there is no store response to pass on, such as a thrown exception or a bad
	 * reply.
	 */
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_NOT_SET_UP = -1005;

	/**
	 * The intent action used, together with the store's package, both to check that a billing
	 * service is installed and to bind it.
	 */
	static final String BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";
	static final String ITEM_TYPE_INAPP = "inapp";
	static final String TAG = "[MF_LOG_JAVA]";

	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }
	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inv); }
	public interface OnConsumeFinishedListener { void onConsumeFinished(Purchase purchase, IabResult result); }
	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase info); }

	/**
	 * mService is non-null only after a successful setup; a disconnect, a failed support check or
	 * dispose sets it back to null.
	 */
	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	/**
	 * Tied to the main looper, so the posted inventory and consume work, and the listener
	 * callbacks they make, run on the main thread.
	 */
	Handler mHandler = new Handler(Looper.getMainLooper());
	/**
	 * mRequestCode and mPurchaseListener hold the one pending purchase between launchPurchaseFlow
	 * and handleActivityResult; a new launch replaces them.
	 */
	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx;
		mSignatureBase64 = base64PublicKey;
	}

	/**
	 * The listener is called at once when no service can be found or bound; otherwise it is called
	 * later, from onServiceConnected, once the version 3 support check has returned.
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		Intent serviceIntent = new Intent(BIND_ACTION);
		serviceIntent.setPackage("com.android.vending");
		// An empty list means nothing on the device handles the billing action, so no bind is
		// tried and mServiceConn stays null, which leaves dispose with nothing to unbind.
		if (mContext.getPackageManager().queryIntentServices(serviceIntent, 0).isEmpty())
		{
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
			return;
		}
		mServiceConn = new ServiceConnection() {
			public void onServiceDisconnected(ComponentName name) { mService = null; }
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(3, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					// A thrown exception is reported as -1001, and the check just below then also
					// clears mService.
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Clearing mService makes later calls report that the helper is not set up,
				// instead of using a service that lacks version 3 support.
				if (response != BILLING_RESPONSE_RESULT_OK)
					mService = null;
				listener.onIabSetupFinished(new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
			}
		};
		// If bindService returns false no connection will ever arrive, so mServiceConn is cleared
		// here to keep dispose from unbinding it.
		if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service could not be bound."));
		}
	}

	/**
	 * Only unbinds while a connection is held, so a second call does nothing more; dropping the
	 * listener also makes a later handleActivityResult return false.
	 */
	public void dispose()
	{
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * On success this returns without calling the listener, because the result arrives through
	 * handleActivityResult; every other path calls the listener right away with a null purchase.
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		IabResult result;
		if (mService == null)
		{
			result = new IabResult(IABHELPER_NOT_SET_UP, "IAB helper is not set up.");
		}
		else try {
			Bundle buyIntentBundle = mService.getBuyIntent(3, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			// A null bundle gives -1002, and a bundle without RESPONSE_CODE counts as OK (see
			// getResponseCode).
			int response = getResponseCode(buyIntentBundle);
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
				// Stored before the store's activity starts, so handleActivityResult can recognise
				// its result.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
			result = new IabResult(response, "Unable to buy item");
		} catch (Exception e) {
			mPurchaseListener = null;
			result = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to launch purchase flow: " + e);
		}
		Log.e(TAG, "IAB " + result);
		listener.onIabPurchaseFinished(result, null);
	}

	/**
	 * Returns false for a result that is not the pending purchase, so the caller can handle it
	 * itself. The listener is cleared before any callback, so each purchase is answered once.
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode != mRequestCode || mPurchaseListener == null)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;

		if (data == null)
		{
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int response = getResponseCode(data.getExtras());
		String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
		if (resultCode != Activity.RESULT_OK || response != BILLING_RESPONSE_RESULT_OK)
		{
			// A non-OK resultCode is reported as user-cancelled whatever code the store gave; for
			// example RESULT_CANCELED with store code 0 gives code 1.
			listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_OK ? response : BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase not completed."), null);
			return true;
		}
		Purchase purchase;
		try {
			// Parsing comes before verification so the failure message can name the sku; malformed
			// or absent data throws and is reported as -1002.
			purchase = new Purchase(purchaseData, signature);
		} catch (Exception e) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
			return true;
		}
		// A purchase that fails verification is still handed over, but with a failure code, so the
		// listener has to check the result before granting anything.
		if (!verify(purchaseData, signature))
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for sku " + purchase.getSku()), purchase);
		else
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		return true;
	}

	/**
	 * Runs on the main thread, not in the background. If mService is null the call throws inside
	 * the try and is reported as -1001. An error on a later page keeps the purchases already
	 * gathered from earlier pages in inv.
	 */
	public void queryInventoryAsync(final QueryInventoryFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				Inventory inv = new Inventory();
				IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
				try {
					String continueToken = null;
					do {
						Bundle owned = mService.getPurchases(3, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
						int response = getResponseCode(owned);
						if (response != BILLING_RESPONSE_RESULT_OK)
						{
							result = new IabResult(response, "Error refreshing inventory (querying owned items).");
							break;
						}
						ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
						ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
						// The data and signature lists are read in parallel by index; purchases
						// that fail verification are logged and left out, so inv holds only
						// verified ones.
						for (int i = 0; i < dataList.size(); ++i)
						{
							if (verify(dataList.get(i), signatureList.get(i)))
								inv.addPurchase(new Purchase(dataList.get(i), signatureList.get(i)));
							else
								Log.e(TAG, "IAB purchase signature verification FAILED, not adding item: " + dataList.get(i));
						}
						// A null or empty continuation token ends the paging.
						continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
					} while (!TextUtils.isEmpty(continueToken));
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * Consumes by purchase token; a Purchase made from a sku alone has a null token. As with the
	 * inventory query, a null mService ends in the catch with -1001.
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		mHandler.post(new Runnable() {
			public void run()
			{
				IabResult result;
				try {
					int response = mService.consumePurchase(3, mContext.getPackageName(), purchase.getToken());
					result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK ? "Successful consume of sku " + purchase.getSku() : "Error consuming sku " + purchase.getSku());
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error consuming sku " + purchase.getSku() + ": " + e);
				}
				listener.onConsumeFinished(purchase, result);
			}
		});
	}

	// Asks the store for the details of the given skus and hands each one to the game.
	public void getSkuDetailsGooglePlay(String[] skus)
	{
		// Without a bound service this only logs, and the game gets no details at all.
		if (mService == null)
		{
			Log.e(TAG, "IAB getSkuDetails: helper is not set up.");
			return;
		}
		Bundle querySkus = new Bundle();
		ArrayList<String> skuList = new ArrayList<String>();
		for (String sku : skus)
			skuList.add(sku);
		querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
		try {
			Bundle skuDetails = mService.getSkuDetails(3, mContext.getPackageName(), ITEM_TYPE_INAPP, querySkus);
			List<String> details = skuDetails.getStringArrayList("DETAILS_LIST");
			// Both the response code and the presence of DETAILS_LIST are checked; a failure only
			// logs and sends nothing on to the game.
			if (getResponseCode(skuDetails) != BILLING_RESPONSE_RESULT_OK || details == null)
			{
				Log.e(TAG, "IAB getSkuDetails failed with response " + getResponseCode(skuDetails));
				return;
			}
			for (String json : details)
			{
				// A detail without productId throws JSONException, which ends the loop, so details
				// listed after it are not sent.
				JSONObject o = new JSONObject(json);
				String sku = o.getString("productId");
				MyHorseLib.OnSkuDetail(sku, o.optString("title"), o.optString("description"), o.optString("price"), sku);
			}
		} catch (Exception e) {
			Log.e(TAG, "IAB getSkuDetails failed: " + e);
		}
	}

	/**
	 * The public key is decoded again on every call. Any exception, such as bad Base64 or a null
	 * signature, counts as a failed check. getBytes uses the platform charset, which is UTF-8 on
	 * Android.
	 */
	boolean verify(String signedData, String signature)
	{
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes());
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			Log.e(TAG, "IAB signature not verified: " + e);
			return false;
		}
	}

	/**
	 * A null bundle gives -1002 and a missing RESPONSE_CODE gives 0 (OK). The value is read as a
	 * Number, so an Integer and a Long both work: a Long 7 gives 7.
	 */
	static int getResponseCode(Bundle b)
	{
		if (b == null)
			return IABHELPER_BAD_RESPONSE;
		Object o = b.get("RESPONSE_CODE");
		return o == null ? BILLING_RESPONSE_RESULT_OK : ((Number) o).intValue();
	}
}
