// Stand-in for the PlayHaven SDK's PlayHaven (not served): records the configured token and secret.
package com.playhaven.android;

import android.content.Context;

public class PlayHaven
{
	public static String token, secret;

	public static void configure(Context context, String token, String secret)
	{
		PlayHaven.token = token;
		PlayHaven.secret = secret;
	}
}
