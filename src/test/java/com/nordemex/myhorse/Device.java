package com.nordemex.myhorse;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the device's part for the start and the tests: the build's meta-data, mounted storage,
 * auto-rotate on, the services the activity starts (shown running until their work ends) and the main looper.
 */
public final class Device
{
	public static void setBuild(String buildType, String assetMethod)
	{
		Application app = RuntimeEnvironment.getApplication();
		android.os.Bundle meta = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
		meta.putString("MF-BuildType", buildType);
		meta.putString("MF-AssetMethod", assetMethod);
	}

	/** Starts what a device starts before the app: the provider that initialises Firebase. */
	public static void boot()
	{
		if (FirebaseApp.getApps(RuntimeEnvironment.getApplication()).isEmpty())
			Robolectric.setupContentProvider(FirebaseInitProvider.class, "com.nordemex.myhorse.firebaseinitprovider");
	}

	public static MyHorseAndroidActivity launch(Intent intent)
	{
		boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Settings.System.putInt(RuntimeEnvironment.getApplication().getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		ActivityController<MyHorseAndroidActivity> controller = Robolectric.buildActivity(MyHorseAndroidActivity.class, intent).create();
		Intent started = shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService();
		setRunning(started);
		controller.start().postCreate(null).resume().visible();
		runStartedServices();
		return controller.get();
	}

	private static void setRunning(Intent service)
	{
		List<ActivityManager.RunningServiceInfo> running = new ArrayList<>();
		if (service != null && service.getComponent() != null)
		{
			ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
			info.service = service.getComponent();
			running.add(info);
		}
		Application app = RuntimeEnvironment.getApplication();
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(running);
	}

	/** Runs each service of this app that was started, then idles the main looper. */
	@SuppressWarnings("unchecked")
	public static void runStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
		{
			Class<? extends Service> cls;
			try
			{
				cls = (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
			}
			catch (Exception e)
			{
				continue;
			}
			if (IntentService.class.isAssignableFrom(cls))
				Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
			else
				Robolectric.buildService(cls, intent).create().startCommand(0, 1);
		}
		setRunning(null);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
