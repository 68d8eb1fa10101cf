/*
 * Writes analytics calls to the debug log under the [MF_LOG_JAVA] tag. The lifecycle hooks and
 * InitPlatform only log a line, onCreate does nothing, and LogEventWithArgs builds a JSON object
 * from key/value pairs.
 */
package com.nordemex.myhorse.Analytics;

import android.app.Activity;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class MfApsalar {

	private static final String API_KEY = "YOUR_API_KEY";
    private static final String SECRET = "YOUR_SECRET";
		
	public static void InitPlatform() {
		Log.d("[MF_LOG_JAVA]", "Apsalar - InitPlatform");
	}
    
    public static void onCreate(Activity act)
    {
    }
    
    public static void onResume() {
        Log.d("[MF_LOG_JAVA]", "Apsalar - onResume");
    }
    
    public static void onPause() {
        Log.d("[MF_LOG_JAVA]", "Apsalar - onPause");
    }
    
    public static void LogEvent(String name)
    {
    	Log.d("[MF_LOG_JAVA]", "Apsalar - LogEvent: " + name);
    }
    
    public static void LogEventWithArgs(String args[])
    {
    	// Expects an event name followed by key/value pairs
    	if ((args.length < 3) || (args.length %2 == 0)) {
    		// Any length below 3, or any even length, leaves a name without a value, so the call
    		// stops here.
    		Log.d("[MF_LOG_JAVA]", "Apsalar - LogEventWithArgs: Invalid number of arguments: " + args.length);
    		return;
    	}
    	
    	JSONObject json = new JSONObject();
    	try{
    		// args[0] is the event name and is skipped, so pairs start at index 1; for example
    		// {"buy","item","hat","qty","2"} gives {"item":"hat","qty":"2"}.
    		for (int i = 1; i < args.length; i+=2) {
    			Log.d("[MF_LOG_JAVA]", "Apsalar -> " + args[i] + "-" + args[i+1]);
    			// A repeated key replaces the value stored for it earlier.
    			json.put(args[i], args[i + 1]);
    		}
    	} catch (JSONException e) {
    		Log.d("[MF_LOG_JAVA]", "Apsalar-Json exception");
    	}
    	
    	Log.d("[MF_LOG_JAVA]", "Apsalar - Sent Json event");
    }
}
