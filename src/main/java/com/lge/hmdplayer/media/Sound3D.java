/*
 * Holds the settings for the player's 3D sound effect and pushes them to a MediaPlayerEx. Path and
 * preset are stored first, and the effect is then re-applied with the last accepted enable, mode
 * and media values, which stay 0 until a call succeeds. Calls do nothing while no player is set.
 */
package com.lge.hmdplayer.media;

import com.lge.hmdplayer.util.VLog;
import com.lge.media.MediaPlayerEx;

public class Sound3D {
    private static final String TAG = "Sound3D";

    private MediaPlayerEx mMediaPlayer;
    private int mEnable;
    private int mMode;
    private int mMedia;
    private int mPresetId;
    private int mPath;

    public Sound3D(MediaPlayerEx mp){
        mMediaPlayer = mp;
    }

    public void setLG3DSoundEffect(int enable, int mode, int media){
        int ret = -1;

        if(mMediaPlayer == null)
            return;

        VLog.d(TAG, "setLG3DSoundEffect( " + enable + ", " + mode + "," + mPath + "," + media + "," + mPresetId + " )");
        ret = mMediaPlayer.setLG3DSoundEffect(enable, mode, mPath, media, mPresetId);
        VLog.d(TAG, "setLG3DSoundEffect() ret :" + ret);

        // Only a return of 0 updates the stored values, so a rejected call leaves the previous
        // settings for the next path or preset change.
        if (0 == ret){
            mEnable = enable;
            mMode = mode;
            mMedia = media;
        }
    }

    /**
     * Yaw is negated before it reaches the player; pitch and roll pass unchanged.
     */
    public void setLG3DSoundRotation(int yaw, int pitch, int roll){
        if(mMediaPlayer != null)
            mMediaPlayer.setLG3DSoundRotation(-yaw, pitch, roll);
    }

    /**
     * The path is kept even if re-applying fails or no player is set, and it is sent with the next
     * effect call.
     */
    public void setLG3DSoundPath(int path){
        mPath = path;
        setLG3DSoundEffect(mEnable, mMode, mMedia);
    }
    public void setLG3DSoundPreset(int preset){
        mPresetId = preset;
        setLG3DSoundEffect(mEnable, mMode, mMedia);
    }

    public void setMediaPlayer(MediaPlayerEx mp) {
        mMediaPlayer = mp;
    }
}
