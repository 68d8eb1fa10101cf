/*
 * Holds the latest sensor, location and touch readings in static fields, so that one thread can
 * store them and another can read them. Every getter and setter is synchronized on the class.
 * Touches pass through a FIFO queue: AddTouch appends one MfTouch per pointer of a MotionEvent,
 * and GetNextTouch removes them oldest first, returning null when the queue is empty. Init reads
 * the system auto-rotate setting. The array setters store the caller's array itself, and the
 * getters hand back that same array, so later changes made by either side show through.
 */
package com.nordemex.myhorse;

import android.content.Context;
import android.provider.Settings;
import android.view.MotionEvent;

import java.util.LinkedList;

public class SensorData {

  private static float	mHeading;
  private static float	mfDistToDest;
  private static float	mfBearingToDest;
  private static float	mAccuracy;
  private static double	mAltitude;
  private static boolean	mbGPSEnabled;
  private static boolean	mbLocationChanged;
  private static double	mLatitude;
  private static double	mLongitude;
  /**
   * Reads as three zeros until setAccel stores an array.
   */
  private static float	mAccel[] = new float[3];
  private static boolean	mbHasGyro;
  private static boolean	mbIsAutoRotateEnabled;
  private static float	mGyro[] = new float[3];
  private static float	mMagnet[] = new float[3];
  /**
   * Reads as sixteen zeros until setRotation, the setter paired with getRotationMatrix, stores an
   * array.
   */
  private static float	mRotationMatrix[] = new float[16];

  /**
   * Created lazily by whichever of AddTouch or GetNextTouch runs first; both do so while holding
   * the class lock.
   */
  private static LinkedList<MfTouch> mQueuedTouches;

  
  
  static public void Init( Context con )
  {
	  boolean	bIsEnabled=false;

	  try
	  {
		  // The setting is 1 when auto-rotate is on. If the setting is missing,
		  // SettingNotFoundException leaves the flag false.
		  if (Settings.System.getInt(con.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION) == 1)
			  bIsEnabled = true;
	  }
	  catch (Settings.SettingNotFoundException e)
	  {
		  e.printStackTrace();
	  }

	  mbIsAutoRotateEnabled = bIsEnabled;
	  
  }
  
  public synchronized static void AddTouch( MotionEvent event )
  {

	  if( mQueuedTouches == null ) {
		  mQueuedTouches = new LinkedList<MfTouch>();
	  }

      // Every pointer in the event is queued, not only the one that changed, so a two-finger move
      // yields two touches with the same action type.
      for( int i = 0; i < event.getPointerCount(); i++ ) {

    	  MfTouch touch = new MfTouch( );
    	  
    	  // ACTION_MASK strips the pointer-index bits, so pointer-down and pointer-up events keep
    	  // their type but not the index of the pointer that caused them. touchId identifies each
    	  // queued touch.
    	  touch.actionType	= event.getAction() & MotionEvent.ACTION_MASK;
    	  touch.touchId		= event.getPointerId(i);
    	  touch.x 			= event.getX(i);
    	  touch.y 			= event.getY(i);

    	  mQueuedTouches.add( touch );
      }

  };


  public static MfTouch GetNextTouch()
  {
    MfTouch ret = null;

    synchronized( SensorData.class )  {

      if( mQueuedTouches == null )
      {
    	  mQueuedTouches = new LinkedList<MfTouch>();
      }

      if( mQueuedTouches.size() > 0 )
      {
    	  // Taking from the head while AddTouch appends at the tail keeps the touches in arrival
    	  // order.
    	  ret = mQueuedTouches.removeFirst();
      }    

    } // end of synchronized block

    return ret;
  }


  public synchronized static float getHeading() {
    return mHeading;
  };

  public synchronized static void setHeading( float heading ) {
    SensorData.mHeading = heading;
  };

  public synchronized static float getDistToDest() {
    return mfDistToDest;
  }

  public synchronized static void setDistToDest( float distance ) {
    SensorData.mfDistToDest = distance;
  }

  public synchronized static float getBearingToDest() {
    return mfBearingToDest;
  }

  public synchronized static void setBearingToDest( float bearing ) {
    SensorData.mfBearingToDest = bearing;
  }

  public synchronized static float getAccuracy(){
    return mAccuracy;
  };

  public synchronized static void setAccuracy( float accuracy ) {
    SensorData.mAccuracy = accuracy;
  };

  public synchronized static double getAltitude() {
    return mAltitude;
  };

  public synchronized static void setAltitude( double altitude ) {
    SensorData.mAltitude = altitude;
  };
  
  public synchronized static boolean isGPSEnabled() {
      return mbGPSEnabled;
  };

  public synchronized static void setGPSEnabled( boolean enabled ) {
    SensorData.mbGPSEnabled = enabled;
  };

  public synchronized static boolean isLocationChanged() {
    return mbLocationChanged;
  };

  public synchronized static void setLocationChanged( boolean changed ) {
    SensorData.mbLocationChanged = changed;
  };

  public synchronized static double getLatitude() {
    return mLatitude;
  }

  public synchronized static void setLatitude( double latitude ) {
    SensorData.mLatitude = latitude;
  }

  public synchronized static double getLongitude() {
    return mLongitude;
  }

  public synchronized static void setLongitude( double longitude ) {
    SensorData.mLongitude = longitude;
  }

  /**
   * Returns the stored array, not a copy, so a caller can see, and change, the values that later
   * readers get.
   */
  public synchronized static float[] getAccel() {
      return mAccel;
  }

  public synchronized static void setAccel(float[] accel ) {
    SensorData.mAccel		= accel;
  }

  public synchronized static boolean hasGyro() {
    return mbHasGyro;
  }

  public synchronized static void SetHasGyro( boolean hasGyro ) {
    SensorData.mbHasGyro = hasGyro;
  }

  public synchronized static float[] getGyro() {
      return mGyro;
  }

  public synchronized static void setGyro(float[] gyro  ) {
	SensorData.mGyro	= gyro;
  }

  public synchronized static float[] getMagnet() {
      return mMagnet;
  }

  public synchronized static void setMagnet(float[] magnet ) {
    SensorData.mMagnet		= magnet;
  }


  /**
   * The lock covers only the handover of the reference; reads of the array's elements afterwards
   * are not guarded.
   */
  public synchronized static float[] getRotationMatrix() {
	  return mRotationMatrix;
  }

  public synchronized static void setRotation( float[] rotationMatrix ) {
	  SensorData.mRotationMatrix		= rotationMatrix;
  }

  public synchronized static boolean getAutoRotateEnabled( )
  {
	  return mbIsAutoRotateEnabled;
  }

};
