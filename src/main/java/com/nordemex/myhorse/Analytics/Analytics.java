/*
 * Forwards activity lifecycle calls to MfApsalar. Only onCreate, onResume and onPause pass
 * through, while onStart, onStop and onDestroy do nothing.
 */
package com.nordemex.myhorse.Analytics;

import android.app.Activity;

public class Analytics {
    
    public static void onStart(Activity act)
    {
    }
    
    public static void onResume() {
        MfApsalar.onResume();
    }

    public static void onPause() {
        MfApsalar.onPause();
    }
    
    public static void onCreate(Activity act)
    {
    	MfApsalar.onCreate(act);
    }
    
    public static void onStop(Activity act)
    {
    }
    
    public static void onDestroy(Activity act)
    {
    }
}
