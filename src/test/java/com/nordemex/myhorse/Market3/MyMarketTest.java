/*
 * Tests Google Play billing through MyMarket's static entry points. Each test sets up the activity
 * with storage mounted and makes a new RSA key pair. initMarket binds a StandInStore that signs
 * with the private key and starts MyMarket with a given public key. buy purchases as player 5 and
 * takes the buy-screen intent the store handed to the activity. It can alter that intent's
 * signature and change the player id, then returns the result through onActivityResult. The engine
 * record then shows the purchase as reported or refused.
 */
package com.nordemex.myhorse.Market3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;

import com.android.vending.billing.StandInStore;
import com.nordemex.myhorse.MfPad;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowEnvironment;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;

// Google Play billing through MyMarket's static entry points, as the engine calls them.
@RunWith(RobolectricTestRunner.class)
public class MyMarketTest
{
	/**
	 * The prefix of every refused purchase; tests append the data, signature and SKU.
	 */
	static final String FAIL = "OnMarketNotification(RESULT_DEVELOPER_ERROR, ";
	ActivityController<MyHorseAndroidActivity> controller;
	MyHorseAndroidActivity act;
	KeyPair keys;
	StandInStore store;

	@Before
	public void start() throws Exception
	{
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		controller = Robolectric.buildActivity(MyHorseAndroidActivity.class).setup();
		act = controller.get();
		// The store signs with the private half of this pair, and ownKey passes the public half to
		// the market.
		KeyPairGenerator gen = KeyPairGenerator.getInstance("RSA");
		gen.initialize(1024);
		keys = gen.generateKeyPair();
	}

	// The paid store is put where the device's Play Store would be, then the market starts as
	// onInstallComplete starts it, with the given public key.
	void initMarket(String key)
	{
		store = new StandInStore(act);
		store.setPaid(keys.getPrivate());
		ComponentName cn = new ComponentName("com.android.vending", "StandInStore");
		// The service is registered under the com.android.vending package with the store's bind
		// action, and the bind intent is routed to this store instance. This lets MyMarket's bind
		// reach it.
		shadowOf(act.getPackageManager()).addServiceIfNotPresent(cn);
		shadowOf(act.getPackageManager()).addIntentFilterForService(cn, new IntentFilter(StandInStore.BIND_ACTION));
		Intent bind = new Intent(StandInStore.BIND_ACTION).setPackage("com.android.vending");
		shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, cn, store);
		// A new MyMarket replaces the one on the activity before Init runs with the chosen key.
		act.mMyMarket = new MyMarket();
		act.mMyMarket.Init(act, key);
		// Connection callbacks run before the record is cleared, so tests see only purchase calls.
		shadowOf(Looper.getMainLooper()).idle();
		EngineStub.clear();
	}

	String ownKey()
	{
		// The public key in its standard X.509 encoding, Base64 text, is the form Init is given.
		return Base64.getEncoder().encodeToString(keys.getPublic().getEncoded());
	}

	// Buys sku1 as player 5; the store's buy screen returns after the player id became afterId.
	String buy(int afterId, boolean tamper)
	{
		MyMarket.StaticSetPlayerId(5);
		MyMarket.StaticBuyItem("sku1");
		// The store's answer to the buy is a pending intent, and the shadow keeps it together with
		// its request code.
		IntentSenderRequest req = shadowOf(act).getLastIntentSenderRequest();
		Intent screen = shadowOf(((RoboIntentSender) req.intentSender).getPendingIntent()).getSavedIntent();
		String sig = screen.getStringExtra("INAPP_DATA_SIGNATURE");
		if (tamper)
			screen.putExtra("INAPP_DATA_SIGNATURE", (sig.charAt(0) == 'A' ? "B" : "A") + sig.substring(1));
		// Changing the id between the buy and its result makes the purchase belong to another
		// player when it returns.
		MyMarket.StaticSetPlayerId(afterId);
		act.onActivityResult(req.requestCode, Activity.RESULT_OK, screen);
		shadowOf(Looper.getMainLooper()).idle();
		// Every notification ends with the purchase data, the signature and the SKU, which are
		// returned here for comparison.
		return screen.getStringExtra("INAPP_PURCHASE_DATA") + ", " + screen.getStringExtra("INAPP_DATA_SIGNATURE") + ", sku1)";
	}

	@Test
	public void noStoreMeansEveryBuyFails()
	{
		// onInstallComplete runs with no store service registered.
		act.onInstallComplete(); // the shipped build: no Play Store on the device
		shadowOf(Looper.getMainLooper()).idle();
		EngineStub.clear();
		MyMarket.StaticBuyItem("sku1");
		// Without a store there is no purchase data or signature, so both fields are null.
		assertEquals(FAIL + "null, null, sku1)", EngineStub.calls());
	}

	@Test
	public void paidPurchaseIsVerifiedConsumedAndReported()
	{
		initMarket(ownKey());
		String tail = buy(5, false);
		assertEquals("OnMarketNotification(com.android.vending.billing.PURCHASE_STATE_CHANGED, " + tail, EngineStub.calls());
		// Success also consumes the item: the store then lists no owned in-app purchases.
		assertTrue(store.getPurchases(3, act.getPackageName(), "inapp", null).getStringArrayList("INAPP_PURCHASE_DATA_LIST").isEmpty());
	}

	@Test
	public void forgedOrForeignPurchasesAreRefused()
	{
		initMarket(ownKey());
		String tail = buy(5, true);
		assertEquals(FAIL + tail, EngineStub.calls());
		EngineStub.clear();
		tail = buy(6, false);
		// Bought as player 5 but returned as player 6, so the purchase is refused.
		assertEquals(FAIL + tail, EngineStub.calls());
		initMarket(MfPad.toString(MyHorseAndroidActivity.MHPK)); // the shipped key verifies no purchase
		tail = buy(5, false);
		assertEquals(FAIL + tail, EngineStub.calls());
	}

	@Test
	public void buyRefusalsAndDestroyDuringPurchase()
	{
		initMarket(ownKey());
		// A player id of 0 counts as no player.
		MyMarket.StaticSetPlayerId(0);
		MyMarket.StaticBuyItem("a"); // no player id
		MyMarket.StaticSetPlayerId(5);
		MyMarket.StaticBuyItem("b"); // starts
		MyMarket.StaticBuyItem("c"); // one is already active
		MyMarket.StaticBuyItem("d"); // the refusal ended b, so d starts
		// Only a and c are refused at once; b and d start flows and report nothing yet.
		assertEquals(FAIL + "null, null, a)\n" + FAIL + "null, null, c)", EngineStub.calls());
		controller.pause().stop();
		EngineStub.clear();
		// Clearing before destroy leaves only the failure reported for d, the flow still open when
		// the activity is destroyed.
		controller.destroy();
		assertEquals(FAIL + "null, null, d)", EngineStub.calls());
	}
}
