/*
 * Wraps one static SoundPool for short sound effects. init builds the pool with media audio
 * attributes and a 16-stream cap. addSound loads files under indices the caller chooses, and
 * playSound or playLoopedSound start them at a volume read from the music stream. Update compares
 * the local paused flag with the activity's global pause flag and calls OnPause or OnResume to
 * match it. Call init before the load, play and stop methods; OnPause and OnResume return early
 * while the pool is null.
 */
package com.nordemex.myhorse.MfSound;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

import com.nordemex.myhorse.MyHorseAndroidActivity;

import java.io.File;
import java.util.HashMap;

public class MfSound {
    private static String TAG = "[MF_LOG_JAVA]";
    private static SoundPool mSoundPool;
    private static HashMap<Integer, Integer> mSoundPoolMap;
    private static AudioManager mAudioManager = null;
    private static Context mContext = null;
    private static boolean mbIsPaused = false;

    public static void init(Context context) {
        mContext = context;
        AudioAttributes audioAttrib = new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_MEDIA).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
        // Caps the pool at 16 streams playing at once.
        mSoundPool = new SoundPool.Builder().setMaxStreams(16).setAudioAttributes(audioAttrib).build();
        Log.d(TAG, "MF Sound: Using new version of SoundPool interface.");
        mSoundPoolMap = new HashMap<>();
        mAudioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Loads the file asynchronously at priority 1 and maps the caller's index to the returned
     * sound id, so a later call with the same index replaces the earlier mapping. Returns false
     * only when the load step throws, including when init has not run yet.
     */
    public static boolean addSound(int index, String path) {
        int soundId = 0;
        try {
            File soundFile = new File(path);
            soundId = mSoundPool.load(soundFile.getPath(), 1);
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        try {
            mSoundPoolMap.put(index, soundId);
            return true;
        } catch (Exception e2) {
            e2.printStackTrace();
            return true;
        }
    }

    public static int playSound(int index, boolean doLoop) {
        int loop = 0;
        try {
            float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
            float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            // Volume is the music stream's current level as a fraction of its maximum, applied to
            // both channels; for example, level 9 of 15 gives 0.6.
            float volume = streamVolumeCurrent / streamVolumeMax;
            if (doLoop) {
                // SoundPool treats -1 as loop until stopped and 0 as play once.
                loop = -1;
            }
            // Returns the stream id that stopSound needs. An index never added makes get return
            // null, and unboxing it throws; the catch turns that into 0.
            return mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, loop, 1.0f);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Uses the same volume rule as playSound but always loops and drops the stream id, so this
     * stream cannot later be passed to stopSound.
     */
    public static void playLoopedSound(int index) {
        float streamVolumeCurrent = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        float streamVolumeMax = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        float volume = streamVolumeCurrent / streamVolumeMax;
        mSoundPool.play(mSoundPoolMap.get(index), volume, volume, 1, -1, 1.0f);
    }

    public static boolean stopSound(int streamID) {
        mSoundPool.stop(streamID);
        return true;
    }

    /**
     * Called repeatedly to bring the pool's paused state in line with gbIsAppPaused. When both
     * already say paused, it only writes a log line and changes nothing.
     */
    public static void Update() {
        if (mbIsPaused && MyHorseAndroidActivity.gbIsAppPaused) {
            Log.d(TAG, "MF Sound would have resumed since step took so long. Fixing.");
        }
        if (mbIsPaused && !MyHorseAndroidActivity.gbIsAppPaused) {
            Log.d(TAG, "MF Sound resuming from Update.");
            OnResume();
        } else if (!mbIsPaused && MyHorseAndroidActivity.gbIsAppPaused) {
            Log.d(TAG, "MF Sound this would have messed us up. Fixing.");
            OnPause();
        }
    }

    public static void OnPause() {
        if (mSoundPool == null) {
            return;
        }
        Log.d(TAG, "MF Sound pausing.");
        // autoPause pauses every active stream together so that autoResume can restart them as a
        // group.
        mSoundPool.autoPause();
        mbIsPaused = true;
    }

    public static void OnResume() {
        if (mSoundPool == null) {
            return;
        }
        mSoundPool.autoResume();
        mbIsPaused = false;
    }
}
