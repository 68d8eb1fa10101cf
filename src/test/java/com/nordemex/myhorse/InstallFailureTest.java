/*
 * Checks how the downloaded build reacts when installing fails. An unreadable expansion pack
 * leaves the game unstarted and stores an error message, which a background thread toasts again
 * after each sleep. A failure while the activity is stopped is still seen as a failure on restart.
 * Unmounted storage stores a message with the storage state and starts no service. waitFor polls a
 * condition while idling the main looper, because the results arrive from other threads and posted
 * messages.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** A class of its own: the failure thread toasts for the rest of the process. */
@RunWith(RobolectricTestRunner.class)
public class InstallFailureTest
{
	@Test
	public void unreadablePackIsToastedEvery5SecondsAndTheGameDoesNotStart() throws Exception
	{
		// Both the stored error and each toast must match this text exactly.
		String reason = "Install Failed. Not enough space disk space. Please free up some disk space and try again.";
		Device.setBuild("GooglePlay", "Downloaded");
		// A directory at the pack's path exists but cannot be read as a pack file.
		AssetPathsTest.expansionFile().mkdirs(); // a pack that cannot be read
		MyHorseAndroidActivity activity = Device.launch(null);
		assertFalse(AssetPathsTest.started(activity));
		assertEquals(reason, MyHorseAndroidActivity.getInstallErrorMsg());
		assertNotEquals(reason, ShadowToast.getTextOfLatestToast()); // not at once: after each 5 s sleep

		// A one-element array lets the lambda below store the thread it finds.
		Thread[] fail = new Thread[1];
		// The failure thread is found by a frame named OnFailThread in its stack; waitFor retries
		// because that thread may not be running yet.
		waitFor(() -> (fail[0] = Thread.getAllStackTraces().keySet().stream().filter(t -> Arrays.stream(t.getStackTrace())
				.anyMatch(f -> f.getMethodName().equals("OnFailThread"))).findFirst().orElse(null)) != null);
		// Two rounds show that the toast repeats rather than being shown once.
		for (int i = 0; i < 2; i++)
		{
			// Counting before the interrupt separates the new toast from ones already shown.
			int shown = ShadowToast.shownToastCount();
			fail[0].interrupt(); // the sleep is real time: cut short
			waitFor(() -> ShadowToast.shownToastCount() > shown);
			assertEquals(reason, ShadowToast.getTextOfLatestToast());
		}
	}

	@Test
	public void installFailingWhileStoppedIsNotTakenForSuccess() throws Exception
	{
		Device.setBuild("GooglePlay", "Downloaded");
		AssetPathsTest.expansionFile().mkdirs(); // a pack that cannot be read
		// The error message is static, so any text left by an earlier test is cleared first.
		MyHorseAndroidActivity.setInstallErrorMsg(null);
		Device.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ActivityController<MyHorseAndroidActivity> game = Robolectric.buildActivity(MyHorseAndroidActivity.class).create();
		// The service intent queued during create goes to Device. runStartedServices below runs it
		// while the activity is stopped.
		Device.setRunning(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService());
		game.start().resume().pause().stop();
		Device.runStartedServices(); // the install fails while the game is stopped
		// After restart and resume the game must still be unstarted, and the stored message must
		// still be a failure.
		game.restart().resume();
		assertFalse(AssetPathsTest.started(game.get()));
		assertTrue(MyHorseAndroidActivity.getInstallErrorMsg().startsWith("Install Failed."));
	}

	@Test
	public void unmountedStorageIsReportedAndNothingInstalls()
	{
		Device.boot();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
		MyHorseAndroidActivity activity = Robolectric.buildActivity(MyHorseAndroidActivity.class).setup().get();
		// The message ends with the storage state string, here "unmounted".
		assertEquals("SD Card not available. Will fail. Please unmount from PC. Status: unmounted", MyHorseAndroidActivity.getInstallErrorMsg());
		// No install service was asked to start.
		assertNull(shadowOf(activity).getNextStartedService());
		assertFalse(AssetPathsTest.started(activity));
	}

	/**
	 * Up to 300 rounds of a 10 ms sleep, about 3 s in all, idling the main looper each round so
	 * posted work such as toasts runs. The final assert makes a timeout fail the test.
	 */
	static void waitFor(BooleanSupplier done) throws Exception
	{
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}
}
