/*
 * Playback activity that reacts to events from outside the player. An external event source is
 * registered and unregistered with the activity lifecycle and calls back into the methods here.
 * Audio focus changes pause or resume the player and drive a volume fade run by a Handler, with
 * AudioFocusStateMachine recording the previous focus state so that regaining focus can fade back
 * up. Headset, HDMI and Bluetooth broadcasts update mSoundPath before the gesture manager is told,
 * voice-assistant intents map onto player commands, and losing the HMD connection finishes the
 * activity.
 */
package com.lge.hmdplayer;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.lge.hmdplayer.constants.UIConstants;
import com.lge.hmdplayer.gadgets.ExternalEventInterface;
import com.lge.hmdplayer.util.VLog;

public class MediaView3D extends MediaView3DBase implements ExternalEventInterface
{
    private static final String TAG = "MediaView3D";

    /**
     * Keeps only the current and the previous focus state. The previous one tells GAIN whether to
     * fade back up after a loss.
     */
    private class AudioFocusStateMachine
    {
        /**
         * Before any focus event both states hold -1, which differs from AUDIOFOCUS_GAIN, so the
         * first GAIN after creation starts a fade-up; because the volume starts at 1.0, that
         * fade-up ends at its first step.
         */
        public static final int DEFUALT_STATE = -1;

        private int currentState;
        private int beforeState;

        public AudioFocusStateMachine() {
            currentState = DEFUALT_STATE;
            beforeState = DEFUALT_STATE;
        }

        public int getCurrentState() {
            return currentState;
        }

        public int getBeforeState() {
            return beforeState;
        }

        /**
         * Each call shifts the current state into beforeState, so the previous state is lost after
         * two calls.
         */
        public void chagenState(int state) {
            beforeState = currentState;
            currentState = state;
        }
    }

    /**
     * The three codes are only sent to mHandler, and each fade step re-posts its own code after 10
     * ms until it reaches its target.
     */
    private static final int MSG_VOLUME_FADE_DOWN = 1000;
    private static final int MSG_VOLUME_FADE_UP = 1001;
    private static final int MSG_VOLUME_RESET = 1002;

    /**
     * The no-argument Handler binds to the looper of the thread that builds the activity, so every
     * fade step runs on that thread and mCurrentVolume is never touched from two threads at once.
     */
    private Handler mHandler = new Handler() {
        // The volume last given to the player, from 0.13 up to 1.0; it persists between messages
        // so a fade continues from wherever the previous one stopped.
        float mCurrentVolume = 1.0f;

        @Override
        public void handleMessage(Message msg)
        {
            switch (msg.what) {
                case MSG_VOLUME_FADE_DOWN:
                    int oneItemStreamNoti = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_NOTIFICATION);
                    int oneItemStreamMusic = mAudioManager
                            .getStreamVolume(AudioManager.STREAM_MUSIC);
                    // duck only when music is louder than a threshold derived from notification volume
                    int adjMusicVol = oneItemStreamNoti * 2 - 4;
                    // Example: a notification volume of 5 gives 6, so ducking happens only when
                    // the music volume is above 6. When the music is at or below this threshold,
                    // nothing is re-posted and the volume stays as it is.
                    if (adjMusicVol < oneItemStreamMusic) {
                        // Example: 6 / 15 gives 0.4 as the target, while a notification volume of
                        // 2 gives 0, which is then raised to the 0.13 floor.
                        float fadeDownVol = adjMusicVol / 15f;
                        if (fadeDownVol < 0.13f) {
                            fadeDownVol = 0.13f; // minimum value of fadedown
                        }
                        // The step is subtracted before the comparison, so even the first message
                        // lowers the volume; starting from 1.0 with a target of 0.4, the volume
                        // passes through 0.95, 0.9 and so on, about twelve steps 10 ms apart.
                        mCurrentVolume -= 0.05f;

                        if (mCurrentVolume > fadeDownVol) {
                            mHandler.sendEmptyMessageDelayed(MSG_VOLUME_FADE_DOWN, 10);
                        } else {
                            // Stops at the target instead of going past it; if the volume was
                            // already below the target, it is raised to the target here.
                            mCurrentVolume = fadeDownVol;
                        }
                        VLog.d(TAG, "FADEDOWN setVolume=" + mCurrentVolume);
                        mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    }
                    break;
                case MSG_VOLUME_FADE_UP:
                    mCurrentVolume += 0.01f; // fadeup 0.01f by 0.01f volume
                    // Example: from 0.4 it takes about sixty 10 ms steps, near 0.6 s, to reach
                    // 1.0, after which the value is clamped and no further step is posted.
                    if (mCurrentVolume < 1f) {
                        mHandler.sendEmptyMessageDelayed(MSG_VOLUME_FADE_UP, 10);
                    } else {
                        mCurrentVolume = 1f;
                    }
                    VLog.d(TAG, "FADEUP setVolume=" + mCurrentVolume);
                    mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    break;
                case MSG_VOLUME_RESET:
                    VLog.d(TAG, "reset volume level");
                    // Jumps straight to full volume without fading, for the case where any fade in
                    // progress has already been removed.
                    mCurrentVolume = 1f;
                    mMediaPlayer3D.setVolume(mCurrentVolume, mCurrentVolume);
                    break;
            }
        }
    };

    /**
     * Set in onCreate and read only in onAudioFocusChange, so the callbacks must not arrive before
     * onCreate.
     */
    private AudioFocusStateMachine mAFSM;

    @Override
    public void onCreate(Bundle icicle)
    {
        super.onCreate(icicle);

        if(mExternalEvent != null) {
            mExternalEvent.registerOnCreate();
        }

        mAFSM = new AudioFocusStateMachine();
    }


    @Override
    protected void onStart()
    {
        // The external source is registered before super.onStart and unregistered before
        // super.onStop.
        mExternalEvent.registerOnStart();
        super.onStart();
    }

    @Override
    protected void onStop()
    {
        mExternalEvent.unregisterOnStop();
        super.onStop();
    }

    @Override
    protected void onDestroy()
    {
        if(mExternalEvent != null) {
            mExternalEvent.unregisterOnDestory();
        }
        super.onDestroy();
    }

    /**
     * These receiver callbacks only log and leave the player untouched.
     */
    public void onSDCardReceiver(Intent intent)
    {
        VLog.d(TAG, "onSDCardReceiver :" + intent.getAction());
    }

    public void onPowerOffReceiver(Intent intent)
    {
        VLog.d(TAG, "onPowerOffReceiver");
    }
    
    public void onQuickCoverReceiver(Intent intent) {
        VLog.d(TAG, "onQuickCoverReceiver");
    }    
    
    public void onCallFloatingReceiver(Intent intent)
    {
        VLog.d(TAG, "onCallFloatingReceiver");
    }
    
    public void onLockScreenReceiver(Intent intent)
    {
        VLog.d(TAG, "onLockScreenReceiver");
    }
    
    public void onBatteryReceiver(int level, boolean initCheck)
    {
        VLog.d(TAG, "onBatteryReceiver level = " + level + "_initCheck = " + initCheck);
        
    }
    
    public void onAudioFocusChange(int focusChange)
    {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:

                // The state is recorded before the fade-up check below, so getBeforeState returns
                // the state as it was before this GAIN arrived.
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_GAIN);
                VLog.d(TAG, "AUDIOFOCUS_GAIN");
                // Playback resumes only when the player reports that a focus loss paused it, so a
                // pause the user made stays in place.
                if (mMediaPlayer3D.isPlaying() == false
                        && mMediaPlayer3D.isPausedByAudioFocusLoss()) {
                    mMediaPlayer3D.start();
                }

                // Fades up after any loss, whether playing or paused, so a duck followed by a
                // transient loss, or a duck while paused, does not leave the volume low; at full
                // volume the fade-up ends at its first step. The pending fade-down is removed
                // first so the two loops do not both change mCurrentVolume.
                if (mAFSM.getBeforeState() != AudioManager.AUDIOFOCUS_GAIN) {
                    mHandler.removeMessages(MSG_VOLUME_FADE_DOWN);
                    mHandler.sendEmptyMessage(MSG_VOLUME_FADE_UP);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS:

                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS);
                VLog.d(TAG, " AudioFocus: received AUDIOFOCUS_LOSS");
                // Pending fades are dropped and the volume is reset to 1.0 before pausing, so a
                // later GAIN starts its fade-up at full volume rather than from a ducked level.
                if (mMediaPlayer3D.isPlaying() == true) {
                    mHandler.removeMessages(MSG_VOLUME_FADE_UP);
                    mHandler.removeMessages(MSG_VOLUME_FADE_DOWN);
                    mHandler.sendEmptyMessage(MSG_VOLUME_RESET);
                    mMediaPlayer3D.pause(true);
                }
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:

                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
                VLog.d(TAG, "AudioFocus: received AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK");
                // The pending fade-up is removed so the two loops do not step mCurrentVolume in
                // opposite directions; the fade-down continues from the current volume.
                mHandler.removeMessages(MSG_VOLUME_FADE_UP);
                mHandler.sendEmptyMessage(MSG_VOLUME_FADE_DOWN);
                break;

            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:

                // The state is recorded even when nothing is playing, so the next GAIN still fades
                // up; the volume and any fade in progress are left as they are.
                mAFSM.chagenState(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
                VLog.d(TAG, "AUDIOFOCUS_LOSS_TRANSIENT");
                if (mMediaPlayer3D.isPlaying()) {
                    mMediaPlayer3D.pause(true);
                }
                break;
            default:
                VLog.d(TAG, "Unknown audio focus change code");
        }
    }
    
    public void onStatusbarChange(Intent intent) {
    	VLog.d(TAG, "onStatusbarChange received");
    }
    
    public void onHeadSetStateChange(Intent intent)
    {
        String action = intent.getAction();
        // Audio becoming noisy pauses playback and switches the path to the speaker.
        if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)){
            VLog.d(TAG, "ACTION_AUDIO_BECOMING_NOISY");
            mMediaPlayer3D.setSoundEffectHeadsetState(false);
            mMediaPlayer3D.pause();
            mSoundPath = UIConstants.SOUND_PATH_SPEAKER;
        } else if(action.equals(Intent.ACTION_HEADSET_PLUG)){ //wired headset
            VLog.d(TAG, "ACTION_HEADSET_PLUG");
            if(intent.hasExtra("state")){
                VLog.d(TAG,"EXTRA_STATE = " + intent.getIntExtra("state", 0));
                // A state of 1 means plugged in; after an unplug, the path becomes Bluetooth only
                // when A2DP is still on, and otherwise mSoundPath keeps its old value.
                if (intent.getIntExtra("state", 0) == 1) {//headset is connected
                    mMediaPlayer3D.setSoundEffectHeadsetState(true);
                    mSoundPath = UIConstants.SOUND_PATH_EARJACK;
                } else if (mAudioManager.isBluetoothA2dpOn()) {//it is disconneted from an audio device. check it is still conneted to another audio device.
                    mSoundPath = UIConstants.SOUND_PATH_BT;
                }
            }
        } else if(action.equals("android.media.action.HDMI_AUDIO_PLUG")){ //Hdmi audio
            VLog.d(TAG, "ACTION_HDMI_AUDIO_PLUG");
            if(intent.hasExtra("android.media.extra.AUDIO_PLUG_STATE")){
                VLog.d(TAG,"EXTRA_AUDIO_PLUG_STATE = " + intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0));
                if (intent.getIntExtra("android.media.extra.AUDIO_PLUG_STATE", 0) == 1) {//headset is connected
                    mMediaPlayer3D.setSoundEffectHeadsetState(true);
                    mSoundPath = UIConstants.SOUND_PATH_EARJACK;
                } else if (mAudioManager.isBluetoothA2dpOn()) {//it is disconneted from an audio device. check it is still conneted to another audio device.
                    mSoundPath = UIConstants.SOUND_PATH_BT;
                }
            }
        } else if(action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)){ //Bluetooth headset
            VLog.d(TAG, "ACTION_CONNECTION_STATE_CHANGED");
            if(intent.hasExtra(BluetoothProfile.EXTRA_STATE)){
                VLog.d(TAG,"BluetoothProfile.EXTRA_STATE = " +  intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0));
                if (intent.getIntExtra(BluetoothProfile.EXTRA_STATE, 0) == BluetoothProfile.STATE_CONNECTED) {//headset is connected
                    // A wired or HDMI connection takes priority, so a Bluetooth connection does
                    // not change the path while it is the earjack; a Bluetooth disconnect changes
                    // nothing here.
                    if (mSoundPath != UIConstants.SOUND_PATH_EARJACK) { //if headset is connected, bluetooth connection does not take any effect.
                        mMediaPlayer3D.setSoundEffectHeadsetState(true);
                        mSoundPath = UIConstants.SOUND_PATH_BT;
                    }
                }
            }
        }
        // Runs for every action, including ones that matched none of the branches above.
        mGestureManager.soundPathChanged();
        
    }

    public void onReOrientation() {
        // Resets the head tracker only when the GL view exists, so a call made without it does
        // nothing.
        if (mGlSurfaceView != null) {
            mGlSurfaceView.resetHeadTracker();
        }
    }
    
    public void onVoiceReceiver(Intent intent)
    {
        String action = intent.getAction();
        if ("com.lge.lgvoice.intent.action.VOICE_ACTION".equals(action)) {
            String command = intent.getStringExtra("com.lge.lgvoice.intent.extra.COMMAND");
            String item = intent.getStringExtra("com.lge.lgvoice.intent.extra.ITEM");
            VLog.d(TAG, "command = " + command + ", item = " + item);
            // Commands not listed are ignored after being logged.
            if ("open".equals(command) || "show_content".equals(command)) {
                mMediaPlayer3D.start();
            } else if ("stop_content".equals(command)) {
                mMediaPlayer3D.pause();
            } else if ("rewind".equals(command)) {
                mMediaPlayer3D.pause();
                mMediaPlayer3D.startRewind();
            } else if ("forward".equals(command)) {
                mMediaPlayer3D.pause();
                mMediaPlayer3D.startFastForward();
            } else if ("previous".equals(command)) {
                // previous leaves the player by finishing the activity.
                finish();
            }
        } else if ("com.lge.lgvoice.intent.action.SHOW_TEXT".equals(action)) {
            VLog.d(TAG, "show text");
            // A missing extra hides the voice command text.
            boolean showHide = intent.getBooleanExtra(
                "com.lge.lgvoice.intent.extra.SHOW_HIDE", false);
            mRenderer.setVoiceCommandsVisible(showHide);
        }
    }

    @Override
    public void onHmdConnectionStateChanged(boolean connected) {
        // A connect event is ignored; only a disconnect acts, and it closes the player.
        if(!connected) {
            VLog.d(TAG, "HMD Disconnected. finish");
            finish();
        }
    }
}
