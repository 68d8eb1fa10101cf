// Stand-in for the PlayHaven SDK's FullScreen (not served): an empty screen for a placement.
package com.playhaven.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public class FullScreen extends Activity
{
	public static Intent createIntent(Context context, String placementTag, int displayOptions)
	{
		return new Intent(context, FullScreen.class).putExtra("placement", placementTag);
	}
}
