/*
 * Drives mfLocalNotificationManager against the shadow alarm and notification managers.
 * SendLocalNotification schedules an alarm whose PendingIntent carries the message in a
 * NOTIFICATION_DATA bundle. Sending that PendingIntent and idling the looper posts the
 * notification, and the cancel calls remove alarms and shown notifications. The managers are
 * fetched once per test instance, and @Before launches the activity whose context the scheduling
 * uses.
 */
package com.nordemex.myhorse.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.nordemex.myhorse.Device;
import com.nordemex.myhorse.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

// Local notifications as the engine schedules them through the launched activity's context.
@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest
{
	Application app = RuntimeEnvironment.getApplication();
	ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
	NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

	@Before
	public void launch()
	{
		Device.launch(null);
	}

	@Test
	public void scheduledAlarmShowsTheNotification() throws Exception
	{
		long now = System.currentTimeMillis();
		mfLocalNotificationManager.SendLocalNotification("Title", "Text", "Tick", 0, 60, -1, 0, 5);

		List<ShadowAlarmManager.ScheduledAlarm> list = alarms.getScheduledAlarms();
		assertEquals(1, list.size());
		// The fifth argument, 60, schedules the alarm 60000 ms ahead. Subtracting that must land
		// between the times read before and after the call.
		long at = list.get(0).triggerAtTime - 60000;
		assertTrue(at >= now && at <= System.currentTimeMillis());
		// Sending the operation does what the alarm does when it fires, and idling delivers the
		// resulting broadcast.
		list.get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();

		Notification n = shadowOf(notes).getNotification(1893759);
		assertEquals("Title", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Text", n.extras.getString(Notification.EXTRA_TEXT));
		// The manager holds two notifications after this single alarm, not only the one under that
		// id.
		assertEquals(2, shadowOf(notes).size());
	}

	@Test
	public void sameIdReplacesCancelRemovesAndBundlelessBroadcastShowsNothing() throws Exception
	{
		mfLocalNotificationManager.SendLocalNotification("Title", "Old", "Tick", 0, 60, -1, 0, 5);
		// A second send with the same id 5 replaces the first alarm, and the saved intent holds
		// the newer text.
		mfLocalNotificationManager.SendLocalNotification("Title", "New", "Tick", 0, 120, -1, 0, 5);
		assertEquals(1, alarms.getScheduledAlarms().size());
		Intent alarm = shadowOf(alarms.getScheduledAlarms().get(0).operation).getSavedIntent();
		assertEquals("New", alarm.getBundleExtra("NOTIFICATION_DATA").getString("text"));
		mfLocalNotificationManager.CancelNotification(5);
		assertTrue(alarms.getScheduledAlarms().isEmpty());

		// A broadcast to the receiver without the NOTIFICATION_DATA bundle posts nothing.
		app.sendBroadcast(new Intent(app, mfLocalNotificationManager.class));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, shadowOf(notes).size());
	}

	@Test
	public void shownMessageHasTheTickerAndIconAsked() throws Exception
	{
		// The ticker comes from the third argument and the small icon from the sixth, where the
		// other tests pass -1.
		mfLocalNotificationManager.SendLocalNotification("Title", "Text", "Derby", 0, 60, R.drawable.x_close, 0, 5);
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf(notes).getNotification(1893759);
		assertEquals("Derby", n.tickerText);
		assertEquals(R.drawable.x_close, n.getSmallIcon().getResId());
	}

	@Test
	public void cancelAllCancelsEveryAlarmAndClearsTheShownNotifications() throws Exception
	{
		// Ids 5 and 6 give two alarms, and one of them is fired so a notification is showing.
		// CancelAllNotifications then removes both alarms and every shown notification.
		mfLocalNotificationManager.SendLocalNotification("Title", "A", "Tick", 0, 60, -1, 0, 5);
		mfLocalNotificationManager.SendLocalNotification("Title", "B", "Tick", 0, 60, -1, 0, 6);
		alarms.getScheduledAlarms().get(0).operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		mfLocalNotificationManager.CancelAllNotifications(0);
		assertTrue(alarms.getScheduledAlarms().isEmpty());
		assertEquals(0, shadowOf(notes).size());
	}
}
