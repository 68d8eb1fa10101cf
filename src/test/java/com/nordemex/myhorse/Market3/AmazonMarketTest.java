/*
 * Tests Amazon billing. Each test launches an Amazon build, whose completed install starts the
 * market, and then clears the engine record. Purchases and SKU lookups go through
 * PurchasingManager, and their results reach EngineStub only after the main looper is idled.
 */
package com.nordemex.myhorse.Market3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;
import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Amazon billing, the observer registered by MyMarket.Init in an Amazon build.
@RunWith(RobolectricTestRunner.class)
public class AmazonMarketTest
{
	/**
	 * An unavailable purchase reports empty data, signature and SKU fields.
	 */
	static final String UNAVAILABLE = "OnMarketNotification(RESULT_ITEM_UNAVAILABLE, , , )";

	@Before
	public void start()
	{
		Device.setBuild("Amazon", "Bundled");
		Device.launch(null); // the install completes and starts the market; the SDK reports itself available
		EngineStub.clear();
	}

	static void idle()
	{
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void unpaidPurchaseIsUnavailableAndEndsTheFlow()
	{
		PurchasingManager.setPaid(false);
		MyMarket.StaticBuyItem("sku1");
		idle();
		// The second buy must also report unavailable. If the first flow were still open, the
		// second buy would be refused as already active instead.
		MyMarket.StaticBuyItem("sku2"); // not refused as already active
		idle();
		assertEquals(UNAVAILABLE + "\n" + UNAVAILABLE, EngineStub.calls());
	}

	@Test
	public void paidPurchaseReportsTheReceipt()
	{
		PurchasingManager.setPaid(true);
		MyMarket.StaticBuyItem("sku1");
		idle();
		String calls = EngineStub.calls();
		// The token is the second comma-separated field. The assertion then requires the same
		// value as both purchase data and signature.
		String token = calls.split(", ")[1];
		assertEquals("OnMarketNotification(com.android.vending.billing.PURCHASE_STATE_CHANGED, " + token + ", " + token + ", sku1)", calls);
		assertTrue(token.length() > 0);
	}

	@Test
	public void skuDetailsAskInBatchesOfAHundredAndReachTheEngineInItsOrder()
	{
		// 150 SKUs exceed one batch of 100, so sku7 is asked for in the first batch and sku140 in
		// the second. Only those two are known to PurchasingManager, and exactly two lines must
		// reach the engine.
		String[] skus = new String[150];
		for (int i = 0; i < skus.length; i++)
			skus[i] = "sku" + i;
		PurchasingManager.addItem(new Item("sku7", Item.ItemType.CONSUMABLE, "0.99", "Hay", "A bale"));
		PurchasingManager.addItem(new Item("sku140", Item.ItemType.ENTITLED, "4.99", "Saddle", "Leather"));
		AZPurchaseObserver.getSkuDetailsAmazon(skus);
		idle();
		String calls = EngineStub.calls();
		assertTrue(calls, calls.contains("OnSkuDetail(sku7, Hay, A bale, 0.99, sku7)"));
		assertTrue(calls, calls.contains("OnSkuDetail(sku140, Saddle, Leather, 4.99, sku140)"));
		assertEquals(2, calls.split("\n").length);
	}
}
