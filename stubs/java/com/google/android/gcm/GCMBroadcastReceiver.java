// Stand-in for the GCM client library's GCMBroadcastReceiver (com.google.android.gcm, not served),
// written from the manifest that declares it: hands each c2dm broadcast it receives to the app's
// GCMIntentService, started with the broadcast's intent.
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		context.startService(new Intent(intent).setClassName(context, context.getPackageName() + ".GCMIntentService"));
	}
}
