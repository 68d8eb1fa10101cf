// Stand-in for the PlayHaven SDK's OpenRequest (not served): no server here; counts the sends.
package com.playhaven.android.req;

import android.content.Context;

public class OpenRequest
{
	public static int sent;

	public void send(Context context)
	{
		sent++;
	}
}
