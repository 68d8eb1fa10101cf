/*
 * Robolectric tests for the analytics wrappers. One checks the exact log lines that MfApsalar
 * writes for well-formed and malformed argument arrays; the other boots Firebase with collection
 * off and checks that MfCrashlytics calls end up in Crashlytics' session files on disk.
 */
package com.nordemex.myhorse.Analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.nordemex.myhorse.Device;
import com.welviria.logging.MfCrashlytics;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Collectors;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest
{
	@Test
	public void logEventWithArgsTakesANameAndKeyValuePairs()
	{
		ShadowLog.clear();
		// The first array is a name followed by two key/value pairs; the second has an unpaired
		// key (4 elements) and the third has only the name (1 element).
		MfApsalar.LogEventWithArgs(new String[] { "buy", "item", "hat", "cost", "5" });
		MfApsalar.LogEventWithArgs(new String[] { "buy", "item", "hat", "cost" });
		MfApsalar.LogEventWithArgs(new String[] { "buy" });

		// The expected log shows both pairs logged and then the event sent, while both malformed
		// arrays are rejected with their element count and send nothing.
		assertEquals("Apsalar -> item-hat|Apsalar -> cost-5|Apsalar - Sent Json event"
				+ "|Apsalar - LogEventWithArgs: Invalid number of arguments: 4|Apsalar - LogEventWithArgs: Invalid number of arguments: 1",
				ShadowLog.getLogsForTag("[MF_LOG_JAVA]").stream().map(log -> log.msg).collect(Collectors.joining("|")));
	}

	@Test
	public void crashlyticsCallsReachFirebaseCrashlytics() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// Collection off, as the user may set it: Crashlytics keeps its session files and sends nothing
		app.getSharedPreferences("com.google.firebase.crashlytics", 0).edit().putBoolean("firebase_crashlytics_collection_enabled", false).commit();
		// Firebase has to be initialised before MfCrashlytics is called.
		Device.boot();

		MfCrashlytics.setUser(7, "ann");
		MfCrashlytics.addBreadcrumb("jumped the fence");
		MfCrashlytics.addUserInfo("horse", "Star");

		// The user id is expected as a string in user-data, and the name among the custom keys as
		// user_name.
		assertTrue(sessionFileHas("user-data", "{\"userId\":\"7\"}"));
		assertTrue(sessionFileHas("keys", "\"user_name\":\"ann\""));
		assertTrue(sessionFileHas("keys", "\"horse\":\"Star\""));
		assertTrue(sessionFileHas("userlog", "jumped the fence"));
	}

	/** Crashlytics writes its session files in the background: waits up to 10 s. */
	private static boolean sessionFileHas(String name, String text) throws Exception
	{
		// 100 tries with 100 ms sleeps gives about 10 s; because the sleep sits in the update
		// clause, the first try runs at once.
		for (int i = 0; i < 100; i++, Thread.sleep(100))
			try (Stream<Path> files = Files.walk(RuntimeEnvironment.getApplication().getFilesDir().toPath()))
			{
				// Path.endsWith compares whole name elements, so this matches a file named exactly
				// name and not a longer name ending in the same text.
				for (Path file : (Iterable<Path>) files.filter(f -> f.endsWith(name))::iterator)
					if (new String(Files.readAllBytes(file)).contains(text))
						return true;
			}
			catch (IOException | UncheckedIOException e)
			{
				// a file replaced while read: try again
			}
		// Returns false only once all 100 tries have failed to find the text.
		return false;
	}
}
