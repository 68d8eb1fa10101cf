/*
 * Receives Google Cloud Messaging callbacks through GCMBaseIntentService. A successful
 * registration stores the registration id in private shared preferences, under the file named by
 * PUSH_TOKEN_KEY, and then hands the id to MyHorseLib.SetPushToken. Errors, incoming messages and
 * unregistration are only logged under the [MF_LOG_JAVA] tag.
 */
package com.nordemex.myhorse;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

public class GCMIntentService extends GCMBaseIntentService
{
    public GCMIntentService()
    {
        super("");
    }

    /**
     * Passes the sender id on to the base class, which registers with GCM for it.
     */
    public GCMIntentService(String p_SenderID)
    {
        super(p_SenderID);
    }

    public static String PUSH_TOKEN_KEY = "";
    public static String REGISTRATION_KEY = "registrationKey";

    @Override
    protected void onRegistered(Context context, String registrationId)
    {
        SharedPreferences prefs = context.getSharedPreferences(GCMIntentService.PUSH_TOKEN_KEY, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(GCMIntentService.REGISTRATION_KEY, registrationId);
        // commit writes synchronously, so the id is saved before MyHorseLib receives it.
        editor.commit();
        MyHorseLib.SetPushToken(registrationId);
    }

    @Override
    protected void onError(Context context, String errorId)
    {
        Log.v("[MF_LOG_JAVA]", "GCM Error: " + errorId);
    }

    @Override
    protected void onMessage(Context context, Intent intent)
    {
        // The intent's payload is never read, so a message produces only this log line.
        Log.v("[MF_LOG_JAVA]", "GCM onMessage ");
    }

    @Override
    protected void onUnregistered(Context context, String registrationId)
    {
        Log.v("[MF_LOG_JAVA]", "GCM onUnregistered: " + registrationId);
    }
}
