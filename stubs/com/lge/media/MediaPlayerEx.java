// Stand-in for the phone maker's media player extension (com.lge.media.MediaPlayerEx); not the
// maker's code. Playback is android.media.MediaPlayer's own. The 3D sound effect is a feature of
// the device's audio hardware, so this player only keeps the values it was last given.
package com.lge.media;

import android.media.MediaPlayer;

public class MediaPlayerEx extends MediaPlayer {
    private int mSoundEffectEnable;
    private int mSoundEffectMode;
    private int mSoundEffectPath;
    private int mSoundEffectMedia;
    private int mSoundEffectPreset;
    private int mSoundYaw;
    private int mSoundPitch;
    private int mSoundRoll;

    /** Returns 0: the settings are accepted and kept. */
    public int setLG3DSoundEffect(int enable, int mode, int path, int media, int preset) {
        mSoundEffectEnable = enable;
        mSoundEffectMode = mode;
        mSoundEffectPath = path;
        mSoundEffectMedia = media;
        mSoundEffectPreset = preset;
        return 0;
    }

    public void setLG3DSoundRotation(int yaw, int pitch, int roll) {
        mSoundYaw = yaw;
        mSoundPitch = pitch;
        mSoundRoll = roll;
    }
}
