/*
 * Runs MfInstaller on an IntentService worker thread, one queued intent at a time. It takes the
 * root path, optional zip file path, title and reply Messenger from the intent extras and never
 * asks for overwrite. A caller can also bind to get the service back through its Binder, and
 * isServiceRunning checks whether it is running.
 */
package com.nordemex.myhorse.MfInstaller;

import android.app.ActivityManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Messenger;

public class MfInstallerService extends IntentService {
	/**
	 * Holds the fully qualified class name, which isServiceRunning matches against the class name
	 * of each running service.
	 */
	static private String LOG_TAG = "com.nordemex.myhorse.MfInstaller.MfInstallerService";
	private final IBinder mBinder = new MfInstallerBinder();

	public MfInstallerService()
	{
		super("MfInstallerService");
	}

	public MfInstallerService(String name)
	{
		super(name);
	}

	//
	// Checks whether this service is currently among the running services.
	//
	public static boolean isServiceRunning(Context context)
	{		
		ActivityManager manager = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);

		// Integer.MAX_VALUE asks for every running service, so no cap on the list can hide a
		// match.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE))
		{
			if (service.service.getClassName().equals(LOG_TAG))
			{				
				return true;
			}
		}
		return false;
	}

	public class MfInstallerBinder extends Binder
	{
		MfInstallerService getService()
		{
			return MfInstallerService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{	
		final Context myContext = this.getApplicationContext();

		final Bundle extras = intent.getExtras();
		final String sRootPath = extras.getString("rootPath");
		final String sAssetFilePath = extras.getString("assetFileName");
		final String sInstallTitle = extras.getString("installTitle");
		final Messenger messenger = (Messenger)extras.get(MfInstaller.MF_INSTALL_MESSENGER);

		// Passing false for overwrite means a bundle already installed with the packed hash is
		// left as it is and reported complete.
		MfInstaller.installAssetsToSDCard(myContext, messenger, sRootPath, sAssetFilePath, false, sInstallTitle);
	}
}
