/*
 * Robolectric tests of sensor and location wiring in the activity returned by Device.launch.
 * Shadow sensors are added before launch, and then sensor events, location fixes and provider
 * changes are fed in. Their effect is read back from the static SensorData, so values persist
 * between tests unless a test sets them itself. pauseAndResume drives the lifecycle so that the
 * activity checks location services again. MyLocationListener's fix-choosing rules are checked
 * directly, and the last test checks the device info handed to the engine stub.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SensorsTest
{
	/**
	 * Pauses and then resumes the activity through the instrumentation, then drains the main
	 * looper. Work posted during the resume, such as the dialog about disabled location services,
	 * has therefore run before the caller asserts.
	 */
	private static void pauseAndResume(MyHorseAndroidActivity activity)
	{
		Instrumentation in = InstrumentationRegistry.getInstrumentation();
		in.callActivityOnPause(activity);
		in.callActivityOnResume(activity);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void sensorsRegisterPauseResumeAndSwapInLandscape()
	{
		// The sensors must be added to the shadow manager before launch, because the assertions
		// below look up listeners registered against these exact Sensor objects.
		ShadowSensorManager sm = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
		Sensor accel = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER), mag = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD), gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE);
		sm.addSensor(accel);
		sm.addSensor(mag);
		sm.addSensor(gyro);
		MyHorseAndroidActivity activity = Device.launch(null);
		assertTrue(sm.hasListener(activity, accel) && sm.hasListener(activity, mag) && sm.hasListener(activity, gyro));

		// Pausing has to drop every registration: an empty listener list shows nothing is left for
		// any sensor, not only for these three.
		InstrumentationRegistry.getInstrumentation().callActivityOnPause(activity);
		assertTrue(sm.getListeners().isEmpty());
		InstrumentationRegistry.getInstrumentation().callActivityOnResume(activity);
		assertTrue(sm.hasListener(activity, accel) && sm.hasListener(activity, mag) && sm.hasListener(activity, gyro));

		// Landscape on a device whose natural rotation (read at the start) is 0.
		RuntimeEnvironment.setQualifiers("+land");
		// The magnetic reading is sent first and the accelerometer reading second, and the
		// expected accel vector and heading below are for this order.
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(mag, new float[] { 0, 30, -40 }).build());
		sm.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accel, new float[] { 1, 2, 9.8f }).build());
		// In landscape, x and y swap with a sign change and z is untouched: (1, 2, 9.8) comes back
		// as (2, -1, 9.8).
		assertArrayEquals(new float[] { 2, -1, 9.8f }, SensorData.getAccel(), 0);
		assertEquals(-95.05f, SensorData.getHeading(), 0.01f);
	}

	@Test
	public void locationReachesSensorDataAndDisabledServicesAsk()
	{
		MyHorseAndroidActivity activity = Device.launch(null);
		// The listener and manager are read straight from the activity's fields, so the checks
		// below prove that this same listener object is registered for both the GPS and the
		// network provider.
		MyLocationListener listener = activity.mLocListener;
		ShadowLocationManager lm = shadowOf(activity.mLocManager);
		assertEquals(Collections.singletonList(listener), lm.getLocationUpdateListeners(LocationManager.GPS_PROVIDER));
		assertEquals(Collections.singletonList(listener), lm.getLocationUpdateListeners(LocationManager.NETWORK_PROVIDER));

		// Both flags are cleared first, so the assertion after the fix shows that delivering a
		// location set them again.
		SensorData.setGPSEnabled(false);
		SensorData.setLocationChanged(false);
		Location at = new Location(LocationManager.GPS_PROVIDER);
		at.setLatitude(51.5);
		at.setLongitude(-0.12);
		at.setAccuracy(8);
		at.setAltitude(35);
		at.setTime(System.currentTimeMillis());
		// simulateLocation hands the fix to the registered listener, and the looper is idled so
		// that delivery on the main thread has run.
		lm.simulateLocation(at);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(51.5, SensorData.getLatitude(), 0);
		assertEquals(-0.12, SensorData.getLongitude(), 0);
		assertEquals(8, SensorData.getAccuracy(), 0);
		assertEquals(35, SensorData.getAltitude(), 0);
		assertTrue(SensorData.isGPSEnabled() && SensorData.isLocationChanged());
		// Bearing and distance are computed here with Location's own methods from the same fix.
		// The expected values are then exactly what SensorData should hold, which allows a zero
		// delta.
		Location dest = new Location("");
		dest.setLatitude(37.787203);
		dest.setLongitude(-122.39879);
		assertEquals(at.bearingTo(dest), SensorData.getBearingToDest(), 0);
		assertEquals(at.distanceTo(dest), SensorData.getDistToDest(), 0);

		// The flag follows provider enable events, including the network provider's: turning GPS
		// off clears it, and turning network on sets it again.
		lm.setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(SensorData.isGPSEnabled());
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(SensorData.isGPSEnabled());
		// The listener is called directly, and an OUT_OF_SERVICE status clears the flag at once,
		// with no looper idle needed.
		listener.onStatusChanged(LocationManager.GPS_PROVIDER, LocationProvider.OUT_OF_SERVICE, null);
		assertFalse(SensorData.isGPSEnabled());

		// With GPS off and network on, the resume shows the partial-loss message. Once network is
		// off too, the next resume shows the all-disabled one.
		pauseAndResume(activity);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Some of your location services are disabled."));
		lm.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		pauseAndResume(activity);
		AlertDialog all = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(all).getMessage().toString().startsWith("All location services are disabled."));
		// The positive button starts the system location settings screen. Idling lets the click's
		// work run before the started intent is read.
		all.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/**
	 * Builds a fix with only the provider, the time in milliseconds and the accuracy set, which
	 * are the fields the rules below vary.
	 */
	private static Location fix(String provider, long time, float accuracy)
	{
		Location l = new Location(provider);
		l.setTime(time);
		l.setAccuracy(accuracy);
		return l;
	}

	@Test
	public void isBetterLocationRules()
	{
		MyLocationListener l = new MyLocationListener();
		Location best = fix("gps", 1000000, 50);
		// min is one minute in milliseconds. The 11-minute offsets put a fix beyond the ten-minute
		// window the comments name, while the one-minute offsets stay inside it.
		long min = 60 * 1000;
		assertTrue(l.isBetterLocation(best, null));
		assertFalse(l.isBetterLocation(fix("gps", 1000000 - 11 * min, 1), best)); // older by 10 minutes, even if more accurate
		assertTrue(l.isBetterLocation(fix("network", 1000000 + 11 * min, 900), best)); // newer by 10 minutes, even if worse
		assertTrue(l.isBetterLocation(fix("network", 1000000 - min, 20), best)); // more accurate
		assertFalse(l.isBetterLocation(fix("gps", 1000000 - min, 50), best)); // older, as accurate
		assertTrue(l.isBetterLocation(fix("network", 1000000 + min, 50), best)); // newer, as accurate
		// Inside the window, a newer but less accurate fix wins only from the same provider and
		// only while the accuracy gap stays within 200. Here 150 - 50 = 100 passes, while 251 - 50
		// = 201 fails.
		assertTrue(l.isBetterLocation(fix("gps", 1000000 + min, 150), best)); // newer, less accurate, same provider
		assertFalse(l.isBetterLocation(fix("network", 1000000 + min, 150), best)); // ... other provider
		assertFalse(l.isBetterLocation(fix("gps", 1000000 + min, 251), best)); // ... over 200 less accurate

		// The second fix is newer but 100 worse and comes from another provider, so it is rejected
		// and the stored accuracy stays 50.
		l.onLocationChanged(best);
		l.onLocationChanged(fix("network", 1000000 + min, 150)); // not better: SensorData keeps the best fix
		assertEquals(50, SensorData.getAccuracy(), 0);
	}

	@Test
	public void deviceInfoReachesEngine()
	{
		// EngineStub.clear leaves only these two calls in the log. The first UpdateDeviceInfo
		// reports true, and the second, after only the model changed, reports false.
		ShadowBuild.setModel("HTC One X");
		ShadowBuild.setManufacturer("HTC");
		ShadowBuild.setVersionRelease("4.1.1");
		EngineStub.clear();
		NetReachability.UpdateDeviceInfo();
		ShadowBuild.setModel("HTC One");
		NetReachability.UpdateDeviceInfo();
		assertEquals("SetDeviceInfo(HTC One X, HTC, 4.1.1, true)\nSetDeviceInfo(HTC One, HTC, 4.1.1, false)", EngineStub.calls());
	}
}
