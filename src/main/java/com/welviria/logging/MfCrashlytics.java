/*
 * Static wrappers that forward the user's identity, breadcrumb lines and key-value details to
 * Crashlytics, so later crash reports carry them.
 */
package com.welviria.logging;

import com.crashlytics.android.Crashlytics;

public class MfCrashlytics
{
	public static void setUser(int userId, String username)
	{
		Crashlytics.setUserIdentifier(Integer.toString(userId));
		Crashlytics.setUserName(username);
	}

	public static void addBreadcrumb(String crumb)
	{
		Crashlytics.log(crumb);
	}

	public static void addUserInfo(String key, String info)
	{
		Crashlytics.setString(key, info);
	}
}
