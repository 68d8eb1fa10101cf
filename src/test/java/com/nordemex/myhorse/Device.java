package com.nordemex.myhorse;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.vending.licensing.StandInLicensingService;
import com.google.firebase.FirebaseApp;
import com.google.firebase.provider.FirebaseInitProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Plays the device's part for the start and the tests: the build's meta-data, mounted storage with
 * its obb folder, Firebase's init provider, auto-rotate on, the Play Store's licensing service (its stand-in, which refuses),
 * the services the activity starts (shown running until their work ends) and the loopers.
 */
public final class Device
{
	private static final Set<ComponentName> sUp = new HashSet<>();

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

	/** The obb folder of shared storage, where the Play Store puts expansion files; empty on a new device. */
	public static File obbDir()
	{
		Application app = RuntimeEnvironment.getApplication();
		if (app.getObbDir() == null)
		{
			ShadowEnvironment.addExternalDir("sdcard"); // Robolectric keeps its folder from test to test
			for (File f : app.getObbDir().listFiles())
				f.delete();
		}
		return app.getObbDir();
	}

	public static MyHorseAndroidActivity launch(Intent intent)
	{
		boot();
		Application app = RuntimeEnvironment.getApplication();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		obbDir();
		Settings.System.putInt(app.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
		Intent licensing = new Intent("com.android.vending.licensing.ILicensingService").setPackage("com.android.vending");
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(licensing, new ComponentName("com.android.vending", "LicensingService"), new StandInLicensingService());
		sUp.clear();
		ActivityController<MyHorseAndroidActivity> controller = Robolectric.buildActivity(MyHorseAndroidActivity.class, intent).create();
		Intent started = shadowOf(app).peekNextStartedService();
		setRunning(started);
		// A service that is no IntentService (the downloader) is up before the activity binds to it
		if (started != null && !IntentService.class.isAssignableFrom(serviceClass(started)))
			run(shadowOf(app).getNextStartedService());
		controller.start().postCreate(null).resume().visible();
		runStartedServices();
		return controller.get();
	}

	static void setRunning(Intent service)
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

	/** Runs each service of this app that was started, then every looper until none has work due. */
	public static void runStartedServices()
	{
		Intent intent;
		while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
			run(intent);
		setRunning(null);
		for (int quiet = 0, i = 0; quiet < 3 && i < 100; i++)
		{
			for (Looper l : ShadowLooper.getAllLoopers())
				shadowOf(l).idle();
			quiet = ShadowLooper.getAllLoopers().stream().allMatch(l -> shadowOf(l).isIdle()) ? quiet + 1 : 0;
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Service> serviceClass(Intent intent)
	{
		try
		{
			return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
		}
		catch (Exception e)
		{
			return Service.class;
		}
	}

	/**
	 * An IntentService's work runs here. Another service is created once, binds reach that instance,
	 * and its later intents are binds (Robolectric lists them with the started services).
	 */
	@SuppressWarnings("unchecked")
	private static void run(Intent intent)
	{
		Class<? extends Service> cls = serviceClass(intent);
		if (IntentService.class.isAssignableFrom(cls))
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, intent).create().handleIntent();
		else if (cls != Service.class && sUp.add(intent.getComponent()))
		{
			ServiceController<? extends Service> service = Robolectric.buildService(cls, intent).create();
			shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
					new Intent().setComponent(intent.getComponent()), intent.getComponent(), service.get().onBind(intent));
			service.startCommand(0, 1);
		}
	}
}
