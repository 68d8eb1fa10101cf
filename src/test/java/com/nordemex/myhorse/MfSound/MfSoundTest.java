/*
 * Tests MfSound over the platform SoundPool. PoolShadow records the pool's autoPause and
 * autoResume and keeps the last pool that loaded a sound, so that pool's playbacks can be read.
 */
package com.nordemex.myhorse.MfSound;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.nordemex.myhorse.MyHorseAndroidActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MfSoundTest.PoolShadow.class)
public class MfSoundTest
{
	/** Records the pool's pause and resume, which the default shadow drops. */
	@Implements(SoundPool.class)
	public static class PoolShadow extends ShadowSoundPool
	{
		/**
		 * Static and shared by every pool and test, so each test clears it before comparing.
		 */
		public static String calls = "";
		/**
		 * Set by load, so it points to the pool MfSound loaded its sounds into.
		 */
		static PoolShadow last;

		@Implementation
		protected void autoPause() { calls += "pause "; }

		@Implementation
		protected void autoResume() { calls += "resume "; }

		/**
		 * Records this shadow, then loads as the default shadow does so playbacks are still
		 * tracked.
		 */
		@Override
		@Implementation
		protected int load(String path, int priority) { last = this; return super.load(path, priority); }
	}

	@Test
	public void playSoundPlaysAddedSoundAtStreamVolumeAndLoopsWhenAsked()
	{
		Context app = RuntimeEnvironment.getApplication();
		((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
		MfSound.init(app);
		MfSound.addSound(3, "/sounds/neigh.ogg");

		// A known id returns 1 and the unknown id 9 returns 0. The looping play has loop -1
		// (repeat until stopped) and the single play has 0.
		assertEquals(1, MfSound.playSound(3, true));
		assertEquals(1, MfSound.playSound(3, false));
		assertEquals(0, MfSound.playSound(9, false));
		List<ShadowSoundPool.Playback> played = PoolShadow.last.getPathPlaybacks("/sounds/neigh.ogg");
		assertEquals(2, played.size());
		assertEquals(-1, played.get(0).loop);
		assertEquals(0, played.get(1).loop);
		assertEquals(0.4f, played.get(0).leftVolume, 1e-6);
	}

	@Test
	public void pauseResumeAndUpdateFollowTheAppPauseFlag()
	{
		MfSound.init(RuntimeEnvironment.getApplication());
		PoolShadow.calls = "";
		MfSound.OnPause();
		MfSound.OnResume();
		MyHorseAndroidActivity.gbIsAppPaused = true;
		// Two Updates while paused give a single pause, and two after unpausing give a single
		// resume, so Update acts only when the flag changes.
		MfSound.Update();
		MfSound.Update();
		MyHorseAndroidActivity.gbIsAppPaused = false;
		MfSound.Update();
		MfSound.Update();

		assertEquals("pause resume pause resume ", PoolShadow.calls);
	}
}
