/*
 * Tests push handling from end to end. c2dm RECEIVE broadcasts become a notification whose tap
 * intent carries the payload, and launch and new-intent extras are saved in the
 * pushNotificationInfo preferences. REGISTRATION intents reach GCMIntentService, which stores the
 * token and passes it to the engine. Broadcasts go through the application and are delivered once
 * the main looper is idled. The service is driven either directly with buildIntentService or by
 * running what the broadcast started.
 */
package com.nordemex.myhorse.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.GCMIntentService;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Push messages from the c2dm broadcast, launch extras, and the GCM registration id.
@RunWith(RobolectricTestRunner.class)
public class PushTest
{
	Application app = RuntimeEnvironment.getApplication();

	@Test
	public void pushMessageShowsNotificationCarryingThePayload()
	{
		// The aps alert becomes the notification text, and the payload object travels as a string
		// on the content intent.
		String data = "{\"aps\":{\"alert\":\"Hi\"},\"payload\":{\"k\":1}}";
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("data", data));
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("My Horse", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Hi", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("{\"k\":1}", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("payload"));
		assertTrue(shadowOf(n.contentIntent).isImmutable());

		// Malformed data is reported to Crashlytics and still posts, with empty text
		Device.boot();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName()).putExtra("data", "{not json"));
		shadowOf(Looper.getMainLooper()).idle();
		n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("", n.extras.getString(Notification.EXTRA_TEXT));
	}

	@Test
	public void launchExtrasAreStoredAndALaunchWithoutExtrasClearsTheMarketOnes()
	{
		Intent launch = new Intent().putExtra("payload", "{\"k\":1}");
		String[] market = {"marketPayloadData", "marketSignedData", "marketSignature", "marketProduct"};
		for (String key : market)
			launch.putExtra(key, key + "-value");
		// Each of the four market keys is stored under its own name, while the payload is saved as
		// payloadData.
		Device.launch(launch);
		SharedPreferences prefs = app.getSharedPreferences("pushNotificationInfo", Context.MODE_PRIVATE);
		assertEquals("{\"k\":1}", prefs.getString("payloadData", null));
		for (String key : market)
			assertEquals(key + "-value", prefs.getString(key, null));

		// A launch with no extras keeps payloadData but removes every market key.
		Device.launch(null);
		assertEquals("{\"k\":1}", prefs.getString("payloadData", null));
		for (String key : market)
			assertFalse(prefs.contains(key));
	}

	@Test
	public void registrationIdIsStoredAndHandedToTheEngine()
	{
		SharedPreferences prefs = app.getSharedPreferences(GCMIntentService.PUSH_TOKEN_KEY, Context.MODE_PRIVATE);
		Intent reg = new Intent("com.google.android.c2dm.intent.REGISTRATION");
		EngineStub.clear();
		// An error reply stores no key and makes no engine call.
		Robolectric.buildIntentService(GCMIntentService.class, new Intent(reg).putExtra("error", "SERVICE_NOT_AVAILABLE")).create().handleIntent();
		assertNull(prefs.getString("registrationKey", null));
		assertEquals("", EngineStub.calls());

		Robolectric.buildIntentService(GCMIntentService.class, new Intent(reg).putExtra("registration_id", "tok-1")).create().handleIntent();
		assertEquals("tok-1", prefs.getString("registrationKey", null));
		assertEquals("SetPushToken(tok-1)", EngineStub.calls());
	}

	@Test
	public void registrationBroadcastReachesGCMIntentService()
	{
		Device.launch(null);
		EngineStub.clear();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.REGISTRATION").setPackage(app.getPackageName()).putExtra("registration_id", "tok-2"));
		shadowOf(Looper.getMainLooper()).idle();
		// The broadcast leads to a started GCMIntentService, and runStartedServices runs it before
		// the token is checked.
		Device.runStartedServices();
		assertEquals("tok-2", app.getSharedPreferences(GCMIntentService.PUSH_TOKEN_KEY, Context.MODE_PRIVATE).getString("registrationKey", null));
		assertTrue(EngineStub.calls().contains("SetPushToken(tok-2)"));
	}

	@Test
	public void pushTappedWhileTheGameRunsStoresItsPayload()
	{
		MyHorseAndroidActivity game = Device.launch(null);
		// A payload arriving through onNewIntent while the game runs is saved in the same place as
		// a launch payload.
		getInstrumentation().callActivityOnNewIntent(game, new Intent().putExtra("payload", "{\"gift\":\"carrot\"}"));
		SharedPreferences prefs = app.getSharedPreferences("pushNotificationInfo", Context.MODE_PRIVATE);
		assertEquals("{\"gift\":\"carrot\"}", prefs.getString("payloadData", null));
	}
}
