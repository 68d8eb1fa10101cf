/*
 * Receives location updates, keeps only the fix that isBetterLocation prefers, and copies its
 * accuracy, altitude and coordinates into SensorData, together with the bearing and distance to a
 * fixed destination. Provider callbacks switch the SensorData GPS-enabled flag on or off.
 * TestLocationServicesEnabled checks the GPS and network providers and, if either is off, shows a
 * dialog that can open the system location settings. setActivityContext must be called before
 * TestLocationServicesEnabled, which reads mActivityContext, while the dialog itself is built on
 * MyHorseAndroidActivity.gGlobalActivity.
 */
package com.nordemex.myhorse;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

public class MyLocationListener implements LocationListener
{

    /**
     * Fix chosen so far; null until the first update, which is therefore always accepted.
     */
    Location mBestLocation;
    Location mDestination;
    TextView mLatitudeText;
    TextView mLongitudeText;
    TextView mGPSStatus;
    TextView mAltitude;
    TextView mAccuracy;
    Context mActivityContext;

    /**
     * 600,000 ms, compared against differences of Location.getTime(), which is in milliseconds.
     */
    private static final int TEN_MINUTES = 1000 * 60 * 10;

    MyLocationListener()
    {
	// Fixed target for the bearing and distance reported on each accepted fix.
	mDestination = new Location(""); // Destination
	mDestination.setLatitude(37.787203);
	mDestination.setLongitude(-122.39879);
    }

    public TextView getmAccuracy()
    {
	return mAccuracy;
    }

    public void setmAccuracy( TextView accuracy)
    {
	mAccuracy = accuracy;
    }

    public TextView getmAltitude()
    {
	return mAltitude;
    }

    public void setmAltitude( TextView altitude)
    {
	mAltitude = altitude;
    }

    public TextView getmGPSStatus()
    {
	return mGPSStatus;
    }

    public void setmGPSStatus( TextView gps)
    {
	mGPSStatus = gps;
    }

    public TextView getmLatitudeText()
    {
	return mLatitudeText;
    }

    public void setmLatitudeText(TextView latitude)
    {
	mLatitudeText = latitude;
    }

    public TextView getmLongitudeText()
    {
	return mLongitudeText;
    }

    public void setmLongitudeText(TextView longitude)
    {
	mLongitudeText = longitude;
    }

    public Context getActivityContext()
    {
	return mActivityContext;
    }

    public void setActivityContext(Context context)
    {
	mActivityContext = context;
    }

    @Override
    public void onLocationChanged(Location location)
    {
	if( isBetterLocation(location, mBestLocation))
	{
	  mBestLocation = location;
	}
	else
	{
	  return; // an older or less accurate fix leaves the best one in place
	}

      float accuracy = location.getAccuracy();
      double altitude = location.getAltitude();
      double cur_latitude = location.getLatitude();
      double cur_longitude = location.getLongitude();

      SensorData.setAccuracy(accuracy);
      SensorData.setAltitude(altitude);
      SensorData.setLatitude(cur_latitude);
      SensorData.setLongitude(cur_longitude);

      // Each accepted fix raises both flags; a rejected fix returns before touching SensorData.
      SensorData.setGPSEnabled(true);
      SensorData.setLocationChanged(true);

      // bearingTo gives degrees east of true north and distanceTo gives meters.
      float bearing_dest = location.bearingTo(mDestination);
      float dist_to_dest = location.distanceTo(mDestination);

      SensorData.setBearingToDest(bearing_dest);
      SensorData.setDistToDest(dist_to_dest);
    }

    @Override
    public void onProviderDisabled(String provider)
    {
      SensorData.setGPSEnabled(false);
    }

    @Override
    public void onProviderEnabled(String provider)
    {
      SensorData.setGPSEnabled(true);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras)
    {
      // TEMPORARILY_UNAVAILABLE matches neither case, so the flag keeps its last value.
      switch(status)
      {
        case LocationProvider.OUT_OF_SERVICE:
        {
          SensorData.setGPSEnabled(false);
        }
        break;

        case LocationProvider.AVAILABLE:
        {
          SensorData.setGPSEnabled(true);
        }
        break;
      }
    }

    protected boolean isBetterLocation(Location location, Location currentBestLocation)
    {
	if (currentBestLocation == null) {
	    return true;
	}

	// Positive when the new fix is later; for example, a fix 11 minutes newer gives 660,000 >
	// TEN_MINUTES and wins whatever its accuracy.
	long timeDelta = location.getTime() - currentBestLocation.getTime();
	boolean isSignificantlyNewer = timeDelta > TEN_MINUTES;
	boolean isSignificantlyOlder = timeDelta < -TEN_MINUTES;
	boolean isNewer = timeDelta > 0;

	if(isSignificantlyNewer) {
	    return true;
	} else if (isSignificantlyOlder) {
	    return false;
	}

	// Accuracy is a radius in meters, so smaller is better; the int cast truncates toward zero, so
	// 15.0 against 15.8 gives -0.8, then 0, which counts as neither more nor less accurate.
	int accuracyDelta = (int)(location.getAccuracy()-currentBestLocation.getAccuracy());
	boolean isLessAccurate = accuracyDelta>0;
	boolean isMoreAccurate = accuracyDelta<0;
	boolean isSignificantlyLessAccurate = accuracyDelta>200;

	boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

	// Example: a fix 30 s newer with accuracy 150 against 40 has delta 110, so it is less accurate
	// but not by more than 200, and it wins only if both fixes come from the same provider; with
	// accuracy 250 the delta is 210 and it loses.
	if(isMoreAccurate) {
	    return true;
	} else if (isNewer && !isLessAccurate) {
	    return true;
	} else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
	    return true;
	}
	return false;
    }

    private boolean isSameProvider(String provider1, String provider2)
    {
	// Null-tolerant comparison: two null providers count as the same, while a single null never
	// matches.
	if (provider1 == null)
	{
	    return provider2 == null;
	}
	return provider1.equals(provider2);
    }

    public void TestLocationServicesEnabled()
    {
		Log.d("[MF_LOG_JAVA]","TestLocationServicesEnabled");
		LocationManager lm = (LocationManager) mActivityContext.getSystemService(Context.LOCATION_SERVICE);
		boolean gps_enabled = false;
		boolean network_enabled = false;

        gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

        // Both providers off gives the stronger message, exactly one off gives the milder one, and
        // both on shows no dialog.
        if(!gps_enabled && !network_enabled)
		{
		    createGpsDisabledAlert("All location services are disabled. Some parts of the game do not work as well without these enabled. Would you like to enable them?");
		}
		else if(!gps_enabled || !network_enabled)
		{
	       	createGpsDisabledAlert("Some of your location services are disabled. Some parts of the game do not work as well without these enabled. Would you like to enable them?"); 		
		}
    }

    private void createGpsDisabledAlert(String alertStr)
    {
		Log.d("[MF_LOG_JAVA]","createGPSDisabled");
		AlertDialog.Builder builder = new AlertDialog.Builder(MyHorseAndroidActivity.gGlobalActivity);
		// Not cancelable, so Back cannot dismiss it; the user has to pick one of the two buttons.
		builder.setMessage(alertStr).setCancelable(false).setPositiveButton("Location Settings", new DialogInterface.OnClickListener() 
		{
		    public void onClick(final DialogInterface dialog, final int id) 
		    {
		        showGpsOptions();
		    }
		});
	
		builder.setNegativeButton("Do nothing", new DialogInterface.OnClickListener() 
		{
		    public void onClick(final DialogInterface dialog, final int id) 
		    {
		        dialog.cancel();
		    }
		});
	
	    AlertDialog gpsAlert = builder.create();
		gpsAlert.show();
    }
	
    private void showGpsOptions()
    {
		Intent gpsOptionsIntent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
		// Only opens the settings screen; nothing here rechecks the providers when the user comes
		// back.
		MyHorseAndroidActivity.gGlobalActivity.startActivity(gpsOptionsIntent);	
    }

}
