/*
 * Checks how the activity answers pause, resume, back and configuration changes. Pausing hides the
 * game view, tells the engine the surface is lost and pauses the sound pool. Back first closes an
 * open web popup and moves the task to the back only when the engine agrees. An orientation change
 * is stored as a numeric code.
 */
package com.nordemex.myhorse;

import static androidx.test.platform.app.InstrumentationRegistry.getInstrumentation;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.nordemex.myhorse.MfSound.MfSoundTest.PoolShadow;
import com.nordemex.myhorse.Social.MFSocial;
import com.nordemex.myhorse.engine.EngineStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PoolShadow.class)
public class LifecycleTest
{
	@Test
	public void pauseHidesGameAndTellsEngineResumeShowsItAgain()
	{
		MyHorseAndroidActivity activity = Device.launch(null);
		View game = ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
		// Both records are cleared after launch so that only the pause's calls are compared.
		EngineStub.clear();
		PoolShadow.calls = "";

		getInstrumentation().callActivityOnPause(activity);
		assertEquals(View.GONE, game.getVisibility());
		assertEquals("OnSurfaceLost()", EngineStub.calls());
		assertEquals("pause ", PoolShadow.calls);

		getInstrumentation().callActivityOnResume(activity);
		assertEquals(View.VISIBLE, game.getVisibility());
	}

	@Test
	public void backDismissesOpenWebPopupAndMinimisesWhenEngineAgrees()
	{
		MyHorseAndroidActivity activity = Device.launch(null);
		View popup = MFSocial.GetWebView();
		MFSocial.OpenWebPopupWithHtml("<p>news</p>");
		// Runs whatever opening the popup posted to the main thread before back is pressed.
		shadowOf(Looper.getMainLooper()).idle();
		// On the first press the engine answers false, so the activity only dismisses the popup
		// and stays in front.
		EngineStub.setBackButtonPressed(false);
		EngineStub.clear();

		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.GONE, popup.getVisibility());
		assertFalse(shadowOf(activity).isTaskMovedToBack());

		EngineStub.setBackButtonPressed(true);
		activity.onBackPressed();
		assertTrue(shadowOf(activity).isTaskMovedToBack());
		// Each press asks the engine first, and the dismissal is reported between the two presses.
		assertEquals("BackButtonPressed()\nDismissedWebPopup()\nBackButtonPressed()", EngineStub.calls());
	}

	@Test
	public void configurationChangeStoresPortraitLandscapeOrUndefined()
	{
		MyHorseAndroidActivity activity = Device.launch(null);
		Configuration config = new Configuration(activity.getResources().getConfiguration());
		String stored = "";
		// 3 is neither portrait (1) nor landscape (2). The stored codes come out as 1, 2 and then
		// 0, which gives "120".
		for (int orientation : new int[] { Configuration.ORIENTATION_PORTRAIT, Configuration.ORIENTATION_LANDSCAPE, 3 })
		{
			config.orientation = orientation;
			activity.onConfigurationChanged(config);
			stored += MyHorseAndroidActivity.mCurrentConfigurationOrientation;
		}
		assertEquals("120", stored);
	}
}
