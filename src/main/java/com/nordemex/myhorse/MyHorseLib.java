/*
 * Declares the game's Java-to-native bridge: every method is a static native whose body lives in
 * the two shared libraries loaded by the static block. Java code calls these to push lifecycle,
 * surface, touch, device, sensor, ad-network, store and score events into native code. Only
 * BackButtonPressed and GetPlayerId hand a value back to Java.
 */
package com.nordemex.myhorse;

public class MyHorseLib
{

  /**
   * Runs once, when the class is first initialized, so the first call to any method below loads
   * both libraries; if either cannot be found, initialization fails with UnsatisfiedLinkError.
   */
  static
  {
    System.loadLibrary ("openal");
    System.loadLibrary ("myhorse");
  }

  public static native void init (int width, int height);

  public static native void step ();

  /**
   * Takes the same fields MfTouch carries: position, action code and touch id.
   */
  public static native void onTouch (float x, float y, int actionType, int touchID);

  public static native void OnSurfaceCreated ();

  public static native void OnSurfaceLost ();

  public static native void SetBaseDir (String base_dir);

  /**
   * Unlike most methods here, returns a value from native code to the Java caller.
   */
  public static native boolean BackButtonPressed ();

  public static native void SetDeviceInfo (String model, String manufacturer, String version, boolean is_one_x);

  public static native void SetPushToken (String pushToken);

  public static native void SetStatusBarInfo (float width, float height);

  public static native void StartProfileTimer ();

  public static native void EndProfileTimer ();

  /**
   * Here and below, one callback per ad or offer network event; only the reward callbacks carry
   * data, an integer amount.
   */
  public static native void TapJoyGiveReward (int amount);

  public static native void TapJoyContentReceived ();

  public static native void TapJoyContentDismissed ();

  public static native void ChartBoostContentReceived ();

  public static native void ChartBoostContentDismissed ();

  public static native void ChartBoostInterstitialFailed ();

  public static native void BurstlyContentReceived ();

  public static native void BurstlyContentDismissed ();

  public static native void IronSourceContentReceived ();

  public static native void IronSourceOfferContentReceived ();

  public static native void IronSourceContentDismissed ();

  public static native void IronSourceOfferContentDismissed ();

  public static native void IronSourceInterstitialFailed ();

  public static native void IronSourceOfferGiveReward (int amount);
  
  public static native void PlayHavenContentReceived ();
  
  public static native void PlayHavenContentDismissed ();

  public static native int GetPlayerId ();

  public static native void onKeyboardHiding ();

  public static native void AarkiContentReceived ();

  public static native void AarkiContentDismissed ();

  public static native void AarkiGiveReward (int amount);

  /**
   * Its parameters line up with the values MyLocationListener writes into SensorData: accuracy,
   * altitude, coordinates, the enabled flag and the location-changed flag.
   */
  public static native void updateGPS (double cur_lat, double cur_long, float accuracy, double altitude, boolean gps_enabled, boolean loc_changed);

  public static native void updateCompass (float azimuth, float pitch, float roll, float rot_rate);

  public static native void HandleGameURL (String url);

  /**
   * Store product details and purchase notifications cross as plain strings; the Java side does no
   * parsing or checking of paramsJson or signature.
   */
  public static native void OnSkuDetail (String sku, String title, String description, String price, String productID);
  
  public static native void DismissedWebPopup ();

  public static native void OnMarketNotification (String sku, String message, String paramsJson, String signature);

  /**
   * Scores arrive as one string rather than a structured list.
   */
  public static native void onScoresRetrieved (String scores);


}
