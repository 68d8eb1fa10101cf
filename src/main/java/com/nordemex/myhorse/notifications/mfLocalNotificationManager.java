/*
 * Schedules local notifications with AlarmManager and shows them when the alarm broadcast comes
 * back to this same receiver, and also turns push messages with the receive action into a
 * notification. SendLocalNotification packs the fields into a Bundle under NOTIFICATION_DATA and
 * sets a wake-up alarm whose PendingIntent request code is the base ID plus the caller's ID. It
 * then records the caller's ID in SharedPreferences. onReceive handles broadcasts with no action
 * by storing the context in mContext, rebuilding the data object and calling
 * CreateLocalNotification. CancelNotification rebuilds a matching PendingIntent to drop the alarm
 * and the stored ID, and CancelAllNotifications repeats this for each stored ID. mContext must be
 * non-null before sending or creating, and cancelling relies on
 * MyHorseAndroidActivity.gGlobalActivity.
 */
package com.nordemex.myhorse.notifications;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.nordemex.myhorse.MyHorseAndroidActivity;
import com.nordemex.myhorse.R;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class mfLocalNotificationManager extends BroadcastReceiver {
    /**
     * Base added to caller IDs to form request codes and notification IDs, e.g. notificationID 5
     * gives 1893759.
     */
    private static final int initialNotificationID = 1893754;
    /**
     * Serves both as the Intent extra key for the notification Bundle and as the SharedPreferences
     * file name.
     */
    private static final String BUNDLE_ID = "NOTIFICATION_DATA";

    /**
     * Non-static inner class, so it needs an enclosing receiver instance, which onReceive
     * supplies. Bundle.getString yields null and getInt yields 0 for absent keys, so missing keys
     * override the empty-string defaults.
     */
    public class mfLocalNotificationData {
        String mTitle = "";
        String mText = "";
        String mTickerText = "";

        int mIcon;
        int mTimeSent;
        int mTimeOffset;
        int mID;

        public mfLocalNotificationData(Bundle bundle)
        {
            mTitle = bundle.getString("title");
            mText = bundle.getString("text");
            mTickerText = bundle.getString("tickerText");

            mTimeSent = bundle.getInt("timeSent");
            mTimeOffset = bundle.getInt("timeOffset");

            mIcon = bundle.getInt("icon");

            mID = bundle.getInt("noteID");
        }
    }

    /**
     * Add a pending intent that will trigger in timeOffset seconds and show the required notification
     * @param title - title to be shown in notification
     * @param text - rest of text to be displayed in notification
     * @param tickerText - text that should be used to alert the user. This is often the same as the full notification text.
     * @param timeSent - stored with the notification data
     * @param timeOffset - the offset in seconds to the current time at which the alarm fires.
     * @param icon - icon resource, or -1 for the default notification icon
     * @param unused - not used
     * @param notificationID - added to the base ID to form the request code of the pending intent
     */
    public static void SendLocalNotification(String title, String text, String tickerText, int timeSent, int timeOffset, int icon, int unused, int notificationID)
    {
        // The same sum is recomputed in CancelNotification, so both must keep using this base to
        // reach the same PendingIntent.
        int noteID = initialNotificationID + notificationID;

        AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(mContext.getApplicationContext(), mfLocalNotificationManager.class);

        Bundle b = new Bundle();
        b.putString("title", title);
        b.putString("text", text);
        b.putString("tickerText", tickerText);
        b.putInt("timeSent", timeSent);
        b.putInt("timeOffset", timeOffset);
        // -1 is the sentinel that selects the app's default small icon.
        if (icon != -1)
        {
            b.putInt("icon", icon);
        }
        else
        {
            b.putInt("icon", R.drawable.notification_icon);
        }

        b.putInt("noteID", noteID);

        alarmIntent.putExtra(BUNDLE_ID, b);
        // FLAG_UPDATE_CURRENT swaps in the new extras when the same ID is reused. Because
        // AlarmManager.set replaces any alarm for an equal PendingIntent, reusing an ID
        // reschedules rather than adding a second alarm.
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(mContext.getApplicationContext(), noteID, alarmIntent, flag);
        // Only logged; the alarm is still set with the result.
        if (pending == null)
        {
            Log.d("[MF_LOG_JAVA]", "Java intent is null");
        }

        // Fire time is now plus timeOffset seconds, e.g. 3600 means one hour from now. Zero or
        // negative offsets give a time already passed, which AlarmManager fires at once.
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(System.currentTimeMillis());
        cal.add(Calendar.SECOND, timeOffset);
        alarmManager.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), pending);
        // Stores the caller's ID, not noteID; CancelNotification adds the base back itself.
        keepScheduledID(mContext, notificationID, true);

        Log.d("[MF_LOG_JAVA]", "Java E SendLocalNotification: " + title + ", " + text + ", " + timeOffset + " ID:" + noteID);
    }

    private static final String MH_GROUP = "group_key_messages";

    /**
     * Shared by the send and create paths. Within this code it is only assigned in onReceive.
     */
    public static Context mContext;

    /**
     * Script that creates - or builds - a notification based on the data given
     */
    public static void CreateLocalNotification(mfLocalNotificationData data)
    {
        Log.e("[MF_LOG_JAVA]", "Java E CreateLocalNotification");
        Bitmap largeIcon = BitmapFactory.decodeResource(mContext.getResources(), R.drawable.ic_launcher);
        Intent resultIntent = new Intent(mContext.getApplicationContext(), MyHorseAndroidActivity.class);

        // Tapping opens the main activity. FLAG_ONE_SHOT lets the intent be used only once.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(mContext.getApplicationContext(), data.mID, resultIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        // The summary ties the group together. It is posted under the fixed ID 0, so each new
        // notification replaces the summary instead of stacking another.
        Notification summaryNotification =
        new NotificationCompat.Builder(mContext)
                .setContentTitle(data.mTitle)
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(largeIcon)
                //specify which group this notification belongs to
                .setGroup(MH_GROUP)
                //set this notification as the summary for the group
                .setGroupSummary(true)
                .setContentIntent(resultPendingIntent)
                .build();



        // Small icon comes from the scheduled data, which the sender set to the default when it
        // was given -1.
        Notification newMessageNotification = new NotificationCompat.Builder(mContext)
                .setContentTitle(data.mTitle)
                .setContentText(data.mText)
                .setTicker(data.mTickerText)
                .setSmallIcon(data.mIcon)
                .setGroup(MH_GROUP)
                .setContentIntent(resultPendingIntent)
                .build();

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(mContext);
        notificationManager.notify(0, summaryNotification);
        // Per-message ID is base plus caller ID, so different caller IDs give separate entries
        // under the one summary.
        notificationManager.notify(data.mID, newMessageNotification);

        Log.e("[MF_LOG_JAVA]", "Java X CreateLocalNotification: " + data.mTitle + ", " + data.mText);
    }

    /*
     * Called from BroadCast Receivers on local notification.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("[MF_LOG_JAVA]", "Java ************** receive");

        // Routing: push intents carry an action, while alarm intents built by
        // SendLocalNotification carry none.
        if(null == intent){
            return;
        }else if(intent.getAction()!=null){
            // Any other action is ignored.
            if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")){
                handleMessage(context, intent);
            }
        } else {
            // Kept so CreateLocalNotification can reach resources and services when the broadcast
            // arrives with no prior context set.
            mContext = context;
            // Retrieve extra parameters
            Bundle extras = intent.getBundleExtra(BUNDLE_ID);
            // Action-less broadcasts without the notification Bundle are dropped.
            if (extras == null)
            {
                return;
            }

            mfLocalNotificationData ntf = new mfLocalNotificationData(extras);
            CreateLocalNotification(ntf);
        }
        Log.d("[MF_LOG_JAVA]", "Java ************** receive");
    }

    private static final String SCHEDULED_IDS_KEY = "scheduledNotificationIDs";

    /**
     * Adds or removes a notificationID in the app's preferences, where CancelAllNotifications finds
     * the alarms that are still scheduled.
     */
    private static void keepScheduledID(Context context, int notificationID, boolean scheduled)
    {
        SharedPreferences prefs = context.getSharedPreferences(BUNDLE_ID, Context.MODE_PRIVATE);
        // Copied because the set returned by getStringSet must not be modified in place. Adding a
        // duplicate ID leaves one entry.
        Set<String> ids = new HashSet<String>(prefs.getStringSet(SCHEDULED_IDS_KEY, new HashSet<String>()));
        if (scheduled)
            ids.add(Integer.toString(notificationID));
        else
            ids.remove(Integer.toString(notificationID));
        // commit writes synchronously, so the set is stored before the caller continues.
        prefs.edit().putStringSet(SCHEDULED_IDS_KEY, ids).commit();
    }

    /**
     * Cancels the alarm of every notification scheduled and not cancelled, and clears the shown
     * notifications. startIntentID is not used.
     */
    public static void CancelAllNotifications(int startIntentID)
    {
        Log.d("[MF_LOG_JAVA]", "CancelAllNotifications");
        Context context = MyHorseAndroidActivity.gGlobalActivity;
        Set<String> ids = context.getSharedPreferences(BUNDLE_ID, Context.MODE_PRIVATE).getStringSet(SCHEDULED_IDS_KEY, new HashSet<String>());
        // Iterates over a copy because each CancelNotification call rewrites the stored set.
        for (String id : new HashSet<String>(ids))
        {
            // Entries were written with Integer.toString, so they parse back to the caller's IDs.
            CancelNotification(Integer.parseInt(id));
        }
        // Also removes notifications already shown, including the group summary.
        NotificationManagerCompat.from(context).cancelAll();
    }

    public static void CancelNotification(int notificationID)
    {
        AlarmManager alarmManager = (AlarmManager) MyHorseAndroidActivity.gGlobalActivity.getSystemService(Context.ALARM_SERVICE);
        // Intent matching ignores extras, so this extra-less Intent with the same component and
        // request code matches the scheduled one. If none exists, FLAG_UPDATE_CURRENT creates one
        // that is cancelled right away.
        Intent alarmIntent = new Intent(MyHorseAndroidActivity.gGlobalActivity.getApplicationContext(), mfLocalNotificationManager.class);
        int noteID = initialNotificationID + notificationID;
        int flag = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        PendingIntent pending = PendingIntent.getBroadcast(MyHorseAndroidActivity.gGlobalActivity.getApplicationContext(), noteID, alarmIntent, flag);

        if (pending != null )
        {
            // Cancels the PendingIntent itself and removes any alarm set with it.
            pending.cancel();
            alarmManager.cancel(pending);
            Log.d("[MF_LOG_JAVA]", "CancelNotification - Cleared notification with ID:" + noteID);
        }
        // The ID is dropped from preferences whether or not an alarm was found.
        keepScheduledID(MyHorseAndroidActivity.gGlobalActivity, notificationID, false);
    }


    private void handleMessage(Context context, Intent intent){
        Log.d("[MF_LOG_JAVA]", "Java ************** Start Handle");
        String message = "";
        String payload = "";

        Bundle bundle = intent.getExtras();
        // Expects a JSON string such as {"aps":{"alert":"Hi"},"payload":{...}}. If parsing fails
        // partway, message keeps any value read before the failure and payload stays empty.
        String datas = bundle.getString("data");

        try {
            Log.d("[MF_LOG_JAVA]", "Java c2dm dataStr: " + datas);
            JSONObject jsonObject = new JSONObject(datas);
            JSONObject aps = jsonObject.getJSONObject("aps");
            message = aps.getString("alert");

            JSONObject jsonPayload = jsonObject.getJSONObject("payload");
            payload = jsonPayload.toString();
        }
        catch (JSONException e) {
            FirebaseCrashlytics.getInstance().recordException(e);
            e.printStackTrace();
        }

        Log.d("[MF_LOG_JAVA]", "Java c2dm message: " + message);
        Log.d("[MF_LOG_JAVA]", "Java c2dm payload: " + payload);

        NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        long when = System.currentTimeMillis();

        Intent resultIntent = new Intent(context.getApplicationContext(), MyHorseAndroidActivity.class);
        // The payload JSON travels to the activity as a string extra.
        Bundle resultBundle = new Bundle();
        resultBundle.putString("payload",payload);
        resultIntent.putExtras(resultBundle);

        // Request code 0 with FLAG_CANCEL_CURRENT replaces the previous PendingIntent, so a tap
        // delivers the newest payload.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(context.getApplicationContext(), 0, resultIntent,
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new Notification.Builder(context)
                .setContentIntent(resultPendingIntent)
                .setSmallIcon(R.drawable.notification_icon)
                .setContentTitle("My Horse")
                .setContentText(message)
                .setTicker(message)
                .setWhen(when)
                .build();

        // Fixed ID 1, so each push replaces the previous push notification rather than adding one.
        mNotificationManager.notify(1, notification);
    }
}
