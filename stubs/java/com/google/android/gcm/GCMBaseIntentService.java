// Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm, not served),
// written from its callers: turns the c2dm registration and message intents into callbacks.
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService
{
	/**
	 * Sender ids are ignored here; the library keeps them.
	 */
	protected GCMBaseIntentService(String... senderIds)
	{
		super("GCMIntentService");
	}

	@Override
	protected final void onHandleIntent(Intent intent)
	{
		String action = intent.getAction();
		if ("com.google.android.c2dm.intent.REGISTRATION".equals(action))
		{
			String regId = intent.getStringExtra("registration_id");
			String error = intent.getStringExtra("error");
			if (regId != null)
			{
				GCMRegistrar.setRegistrationId(this, regId);
				onRegistered(this, regId);
			}
			else if (error != null)
			{
				// Every error reaches onError here; the library instead retries
				// SERVICE_NOT_AVAILABLE with backoff.
				onError(this, error);
			}
			else if (intent.getStringExtra("unregistered") != null)
			{
				regId = GCMRegistrar.getRegistrationId(this);
				GCMRegistrar.setRegistrationId(this, null);
				onUnregistered(this, regId);
			}
		}
		else if ("com.google.android.c2dm.intent.RECEIVE".equals(action))
		{
			onMessage(this, intent);
		}
	}

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onUnregistered(Context context, String registrationId);
}
