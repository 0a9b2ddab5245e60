/*
 * Plays confirm and back feedback, each as a short vibration plus a sound effect. The constructor
 * builds a two-stream SoundPool, loads both sounds and fetches the vibrator service; each play
 * method vibrates first, then plays its sound, and skips whichever part is unavailable. After
 * release the sound part is skipped permanently, because prepare runs only from the constructor.
 */
package com.lge.hmdplayer.gadgets;

import android.content.Context;
import android.media.AudioAttributes;
import android.media.SoundPool;

import com.lge.hmdplayer.R;
import com.lge.systemservice.core.LGContext;
import com.lge.systemservice.core.VolumeVibratorManager;

public class FeedbackEffectManager {

    private Context mContext;
    private SoundPool mSoundPool;
    private int mOkSoundId;
    private int mBackSoundId;
    private VolumeVibratorManager mVibratorManager;

    /**
     * The back pattern has four entries against two for OK, so the two kinds of feedback can be
     * told apart by feel.
     */
    private static final long[] OK_VIBRATE_PATTERN = {0, 40};
    private static final long[] BACK_VIBRATE_PATTERN = {0, 40, 110, 40};

    public FeedbackEffectManager(Context aContext) {
        mContext = aContext;

        prepare();
    }

    private void prepare() {
        if (mSoundPool == null) {
            SoundPool.Builder builder = new SoundPool.Builder();
            AudioAttributes attrs = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build();
            builder.setAudioAttributes(attrs);
            // Two streams allow an OK and a back sound to overlap; a third concurrent play would
            // stop one of the active streams.
            builder.setMaxStreams(2);
            mSoundPool = builder.build();

            // SoundPool loading is asynchronous, so a play call made before loading completes
            // produces no sound.
            mOkSoundId = mSoundPool.load(mContext, R.raw.vr_remote_ok, 1);
            mBackSoundId  = mSoundPool.load(mContext, R.raw.vr_remote_back, 1);
        }

        if (mVibratorManager == null) {
            // Stays null if the service is unavailable, in which case both play methods skip
            // vibration and only play sound.
            mVibratorManager = (VolumeVibratorManager)new LGContext(mContext).getLGSystemService("volumevibrator");
        }
    }

    public void playFeedbackOk() {
        if (mVibratorManager != null) {
            int vibVolume = mVibratorManager.getVibrateVolume(2);
            // The volume array is sized to the pattern, one entry per pattern element, with every
            // entry set to the same value read from the service.
            int[] volumeIndex = new int[OK_VIBRATE_PATTERN.length];
            for (int i=0; i<volumeIndex.length; i++) {
                volumeIndex[i] = vibVolume;
            }
            mVibratorManager.vibrate(OK_VIBRATE_PATTERN, -1, volumeIndex);
        }
        if (mSoundPool != null) {
            mSoundPool.play(mOkSoundId, 1f, 1f, 0, 0, 1f);
        }
    }

    public void playFeedbackBack() {
        if (mVibratorManager != null) {
            int vibVolume = mVibratorManager.getVibrateVolume(2);
            int[] volumeIndex = new int[BACK_VIBRATE_PATTERN.length];
            for (int i=0; i<volumeIndex.length; i++) {
                volumeIndex[i] = vibVolume;
            }
            mVibratorManager.vibrate(BACK_VIBRATE_PATTERN, -1, volumeIndex);
        }
        if (mSoundPool != null) {
            mSoundPool.play(mBackSoundId, 1f, 1f, 0, 0, 1f);
        }
    }

    public void release() {
        if (mSoundPool != null) {
            mSoundPool.release();
            // Nulling the pool makes later play calls skip the sound while vibration continues;
            // nothing here reloads it.
            mSoundPool = null;
        }
    }
}
