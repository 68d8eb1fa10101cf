/*
 * Gives the game device details, the current network kind and a device id. Every method except
 * UpdateDeviceInfo reads through the static mContext, which must be non-null before they are
 * called. GetNetStatus maps the active network to 0, 1 or 2. GetMfDeviceId prefers an id stored in
 * the app's private OLD_DATA file, which SaveMfDeviceId writes once, and otherwise falls back to
 * the system ANDROID_ID.
 */
package com.nordemex.myhorse;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStreamWriter;

public class NetReachability {
	
	static int mLastConnectionType = 0;  //1 is WIFI. 0 is uninitialized.
	
	public static void UpdateDeviceInfo( )
	{
		// The fourth argument is true only for one exact model string, compared case-sensitively.
		MyHorseLib.SetDeviceInfo(Build.MODEL, Build.MANUFACTURER, Build.VERSION.RELEASE, Build.MODEL.equals("HTC One X"));
	}
	
	
	static Context mContext;

	
	public static int GetNetStatus() {
		
		int status = 0;

		ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
	    
	    // A network that is still connecting counts as up. A null active network leaves 0, and so
	    // does any type other than Wi-Fi or mobile.
	    if( activeNetwork != null )
	    	if( activeNetwork.isConnectedOrConnecting() )
	    	{
	    		int type = activeNetwork.getType();
	    		if( type == ConnectivityManager.TYPE_WIFI )
	    		{
	    			// This flag only ever moves from 0 to 1 here; nothing in this class resets it.
	    			if( mLastConnectionType == 0 )
	    			{
	    				mLastConnectionType = 1;
	    			}
	    			status = 1;
	    		}
	    		else if( type == ConnectivityManager.TYPE_MOBILE )
	    		{
	    			status = 2;
	    		}
	    			
	    	}
	    
	    
		return status;
	}
	
	public static String GetAndroidID()
	{
		return Settings.Secure.getString(mContext.getContentResolver(),
				Settings.Secure.ANDROID_ID);
	}
	
	public static String GetMfDeviceId()
	{
		String devId;
		Log.d("[MF_LOG_JAVA]", "GetMfDeviceId");
		// Get ID from internal storage
		devId = GetSavedMfDeviceId();
		// A saved id wins even when it differs from the current ANDROID_ID. GetSavedMfDeviceId
		// returns null when the file is missing or unreadable.
		if(devId != null) {

			Log.d("[MF_LOG_JAVA]", "Using Saved ID: " + devId);
		} else {
			// Use android ID
			Log.d("[MF_LOG_JAVA]", "Pre GetAndroidID");
			devId = GetAndroidID();
			Log.d("[MF_LOG_JAVA]", "Using android id: " + devId);
		}

		return devId;
	}
	
	public static void SaveMfDeviceId(String id)
	{
		Log.e("[MF_LOG_JAVA]", "SaveMfDeviceId" + id);
		// Save ID to internal storage, only if none has been saved yet
		
		boolean    bWriteSave   = true;
		OutputStreamWriter writer = null;

		String myFullPathFile = mContext.getFilesDir()+File.separator+"OLD_DATA";
		
		File fileCheck = new File(myFullPathFile);
		// If the file already exists, nothing is written, so the first id saved is kept and later
		// ids are ignored.
		if( fileCheck.exists() )
			bWriteSave = false;
		
		if( bWriteSave )
		{
			try
			{
				writer=new OutputStreamWriter( mContext.openFileOutput("OLD_DATA", Context.MODE_PRIVATE) );
				writer.write(id);
				writer.close();
			}
			catch(Exception e)
			{
				Log.e("[MF_LOG_JAVA]", "MfDeviceId write failed: " + e.toString());
				try
				{
					if (writer != null)
						writer.close();
				}
				catch(Exception e2)
				{
				}
			}
		}
		
	}
		
	public static String GetSavedMfDeviceId()
	{
		String myFullPathFile = mContext.getFilesDir()+File.separator+"OLD_DATA";
		
		File fileCheck = new File(myFullPathFile);
		
		if( fileCheck.exists() == false )
			return null;
		
		// The buffer is sized from the file length and filled by one read. new String decodes it
		// with the default charset, so an empty file gives an empty id rather than null.
		byte[] abContent = new byte[(int)fileCheck.length()];
		
		try
		{
			FileInputStream fis = new FileInputStream( fileCheck );
			fis.read(abContent);
			fis.close();
		}
		catch(Exception e)
		{
			Log.e("[MF_LOG_JAVA]", "MfDeviceId read failed: " + e.toString());
			return null;
		}
			
		String idString = new String(abContent);
		Log.e("[MF_LOG_JAVA]", "Returning saved ID"+idString);
		return idString;
		
	}
	
	
}
