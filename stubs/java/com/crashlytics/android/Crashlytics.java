// Stand-in for the old Fabric com.crashlytics.android.Crashlytics (not served): hands each call on
// to the served FirebaseCrashlytics, which does that work.
package com.crashlytics.android;

import com.google.firebase.crashlytics.FirebaseCrashlytics;

public class Crashlytics
{
	public static void setUserIdentifier(String identifier)
	{
		FirebaseCrashlytics.getInstance().setUserId(identifier);
	}

	public static void setUserName(String name)
	{
		FirebaseCrashlytics.getInstance().setCustomKey("user_name", name);
	}

	public static void log(String message)
	{
		FirebaseCrashlytics.getInstance().log(message);
	}

	public static void setString(String key, String value)
	{
		FirebaseCrashlytics.getInstance().setCustomKey(key, value);
	}
}
