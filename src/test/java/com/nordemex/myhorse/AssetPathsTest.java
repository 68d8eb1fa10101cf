/*
 * Robolectric tests of how the activity installs its asset bundle and of the static calls the
 * engine makes into it. Device plays the system's part: storage, build meta-data, started services
 * and loopers. The tests cover relaunches with matching or stale asset hashes, installing from an
 * expansion file already present, the downloader path when it is absent, and the splash, minimise
 * and quit statics.
 */
package com.nordemex.myhorse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.licensing.util.Base64DecoderException;
import com.nordemex.myhorse.Downloader.MfAlarmService;
import com.nordemex.myhorse.Downloader.MfDownloaderService;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class AssetPathsTest
{
	static void write(File f, String s) throws Exception
	{
		Files.write(f.toPath(), s.getBytes());
	}

	/**
	 * Decodes with the platform charset, which matches write.
	 */
	static String read(File f) throws Exception
	{
		return new String(Files.readAllBytes(f.toPath()));
	}

	/**
	 * The game counts as started once a GL2JNIView is the first child of the content view.
	 */
	static boolean started(MyHorseAndroidActivity activity)
	{
		return ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0) instanceof GL2JNIView;
	}

	/** The main expansion file's path for this version code, where Helpers looks for it. */
	static File expansionFile() throws Exception
	{
		// obbDir is called first so shared storage exists before Helpers builds the path.
		Application app = RuntimeEnvironment.getApplication();
		Device.obbDir();
		int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
		return new File(Helpers.generateSaveFileName(app, Helpers.getExpansionAPKFileName(app, true, version)));
	}

	/**
	 * Four launches in a row: a matching hash, a stale hash, a stale hash without MyHorseNext.txt,
	 * and a matching hash without MyHorseNext.txt.
	 */
	@Test
	public void relaunchSkipsTheSameBundleAndWipesAnother() throws Exception
	{
		Device.launch(null);
		File root = new File(MyHorseAndroidActivity.getRootPath()), menu = new File(root, "bundle/data/ui/menu.txt");
		File version = new File(root, "assetVersion.txt"), next = new File(root, "MyHorseNext.txt");
		// The first launch's installed hash, used to check that a reinstall writes the same value
		// back.
		String hash = read(version);
		write(menu, "edited");
		assertTrue(started(Device.launch(null)));
		assertEquals("edited", read(menu)); // same hash: "Install Not needed", nothing extracted

		// A stale hash with MyHorseNext.txt present wipes only the bundle folder: saves.txt beside
		// it survives, and menu.txt comes back with its shipped text.
		write(version, "oldhash");
		File stale = new File(root, "bundle/stale.txt"), outside = new File(root, "saves.txt");
		write(stale, "x");
		write(outside, "x");
		assertTrue(started(Device.launch(null)));
		assertFalse(stale.exists()); // another hash: the old bundle wiped, extracted again
		assertTrue(outside.exists());
		assertEquals("title=My Horse\n", read(menu));
		assertEquals(hash, read(version));

		// This time MyHorseNext.txt is also deleted, so saves.txt is expected to be removed along
		// with the rest of the root, and the file is written again holding "1".
		write(version, "oldhash");
		next.delete(); // a bundle of another install: the whole root goes first
		assertTrue(started(Device.launch(null)));
		assertFalse(outside.exists());
		assertEquals("1", read(next));

		next.delete(); // the same hash beside no MyHorseNext.txt: the root goes all the same
		write(outside, "x");
		assertTrue(started(Device.launch(null)));
		assertFalse(outside.exists());
		assertEquals("1", read(next));
	}

	@Test
	public void expansionFilePresentIsInstalledWithoutDownload() throws Exception
	{
		// Meta-data for a Play build whose assets come from an expansion file.
		Device.setBuild("GooglePlay", "Downloaded");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansionFile())))
		{
			// 25 entries of 2 bytes each, so 50 bytes are extracted in total.
			for (int i = 0; i < 25; i++)
			{
				zip.putNextEntry(new ZipEntry("data/file" + i + ".txt"));
				zip.write("ab".getBytes());
			}
		}
		MyHorseAndroidActivity activity = Device.launch(null);

		assertTrue(started(activity));
		// Every entry was extracted under bundle/data.
		assertEquals(25, new File(MyHorseAndroidActivity.getRootPath(), "bundle/data").list().length);
		// The 40 checked next is 20 files times 2 bytes.
		assertEquals(69, activity.mProgress.getMax()); // the byte total in the APK's assetVersion.txt
		// Reported after 10 and 20 files, not after 25; the last reaches the dialog once it is dismissed
		assertEquals(40, (int) ReflectionHelpers.getField(activity.mProgress, "mProgressVal"));
	}

	/**
	 * Without an expansion file the launch goes to the downloader. The dialog's text and progress
	 * are then driven by hand through the downloader callbacks, and finally by a completed state
	 * once a pack file exists.
	 */
	@Test
	public void noExpansionFileAsksTheDownloaderAndShowsItsStates() throws Exception
	{
		Device.setBuild("GooglePlay", "Downloaded");
		// MHPK is a placeholder, not a key: the licensing library's LicenseChecker refuses to decode it
		// on the main thread, before it binds the licence server (the app stops there on a device).
		IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> Device.launch(null));
		assertTrue(e.getCause() instanceof Base64DecoderException);
		// Because launch threw, the activity is read from the static the activity sets for itself.
		MyHorseAndroidActivity activity = MyHorseAndroidActivity.gGlobalActivity;
		assertTrue(activity.mProgress.isShowing());
		assertEquals("Downloading Assets", shadowOf(activity.mProgress).getMessage());
		assertFalse(started(activity));

		// The message follows each state code passed in: 15 gives the not-purchased text.
		activity.onDownloadStateChanged(15);
		assertEquals("Download failed because you may not have purchased this app", shadowOf(activity.mProgress).getMessage());
		activity.onDownloadStateChanged(4);
		// Total 2000 and progress 500 go to the dialog, and 125000 ms remaining shows as 2 min, 5
		// sec at 12.5 kb/s.
		activity.onDownloadProgress(new DownloadProgressInfo(2000, 500, 125000, 12.5f));
		assertEquals("Downloading Assets 12.5 kb/s\n2 min, 5 sec remaining", shadowOf(activity.mProgress).getMessage());
		assertEquals(2000, activity.mProgress.getMax());
		assertEquals(500, activity.mProgress.getProgress());
		// Once the state is paused, a later progress update changes the bar to 600 but leaves the
		// paused text.
		activity.onDownloadStateChanged(7);
		activity.onDownloadProgress(new DownloadProgressInfo(3000, 600, 1000, 1f));
		assertEquals("Download paused", shadowOf(activity.mProgress).getMessage());
		assertEquals(600, activity.mProgress.getProgress());

		// Completed: the pack installs, the game starts, and a pause reaches the engine
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(expansionFile())))
		{
			zip.putNextEntry(new ZipEntry("data/a.txt"));
		}
		activity.onDownloadStateChanged(5);
		// Runs whatever the completed state started, such as the install, and then idles the
		// loopers until the game view is up.
		Device.runStartedServices();
		assertTrue(started(activity));
		// Cleared so that only calls made after the pause are checked.
		EngineStub.clear();
		activity.onPause();
		assertTrue(EngineStub.calls().startsWith("OnSurfaceLost()"));

		// The downloader's alarm, as the library schedules it, restarts the download service
		Application app = RuntimeEnvironment.getApplication();
		// The pending intent is passed as the alarm's EPI extra and is expected to reach the
		// restarted service unchanged.
		PendingIntent notify = PendingIntent.getActivity(app, 0, new Intent(app, MyHorseAndroidActivity.class), PendingIntent.FLAG_IMMUTABLE);
		// Cleared so the next started service can only come from the alarm.
		shadowOf(app).clearStartedServices();
		new MfAlarmService().onReceive(app, new Intent("android.intent.action.DOWNLOAD_WAKEUP")
				.setClassName(app, MfAlarmService.class.getName()).putExtra("EPI", notify));
		Intent restart = shadowOf(app).getNextStartedService();
		assertEquals(MfDownloaderService.class.getName(), restart.getComponent().getClassName());
		assertEquals(notify, restart.getParcelableExtra("EPI"));
	}

	@Test
	public void staticsTheEngineCalls()
	{
		MyHorseAndroidActivity.gbHidSplash = false;
		MyHorseAndroidActivity activity = Device.launch(null);
		// The root path is the app's external files folder.
		assertEquals(activity.getExternalFilesDir(null).getPath(), MyHorseAndroidActivity.getRootPath());

		ViewGroup content = activity.findViewById(android.R.id.content);
		MyHorseAndroidActivity.gbHasUpdated = false;
		// Returns false until the main looper runs the posted work, and true afterwards.
		assertFalse(MyHorseAndroidActivity.GlobalUpdateSplashScreen());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(MyHorseAndroidActivity.GlobalUpdateSplashScreen());
		assertSame(activity.mpSplashScreen, content.getChildAt(content.getChildCount() - 1)); // on top of the game
		assertEquals(View.VISIBLE, activity.mpSplashScreen.getVisibility());

		// The hide is posted to the main thread, so the looper must run before the visibility
		// changes.
		MyHorseAndroidActivity.HideSplashOnMainUI();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.mpSplashScreen.getVisibility());
		MyHorseAndroidActivity.gbHasUpdated = false; // an update still queued once hidden
		assertTrue(MyHorseAndroidActivity.GlobalUpdateSplashScreen());
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, activity.mpSplashScreen.getVisibility());

		MyHorseAndroidActivity.MinimizeApp();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// QuitApp only sets the flag; the activity does not start finishing.
		MyHorseAndroidActivity.QuitApp();
		assertTrue(MyHorseAndroidActivity.gbQuitRequested);
		assertFalse(activity.isFinishing());
		MyHorseAndroidActivity.gbQuitRequested = false; // else the next pause ends the process
	}
}
