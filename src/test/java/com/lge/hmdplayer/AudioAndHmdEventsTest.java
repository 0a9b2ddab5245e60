/*
 * Drives the running player activity through its audio focus listener, its audio-routing and
 * headset broadcasts and the VR system broadcasts, then reads the shadowed media player, the audio
 * manager and private fields to see the effect. Each test builds a fresh Host in startOnAVideo.
 * start() then launches the activity without extras and runs it 500 ms, so playback is under way
 * before any event is sent. The focus listener is read from the last focus request, so focus()
 * works only once start() has asked for focus.
 */
package com.lge.hmdplayer;

import static com.lge.hmdplayer.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.SystemClock;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lge.hmdplayer.util.VideoUtil3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer.State;


/** Audio focus and routing, and the HMD's own broadcasts, as the running app meets them. */
@RunWith(RobolectricTestRunner.class)
public class AudioAndHmdEventsTest {
    /**
     * Built anew for each test; it holds the context and the player, and its run() steps the clock
     * the asserts depend on.
     */
    private Host host;
    /**
     * Set by start(); it stays null in a test until then.
     */
    private MediaView3D activity;
    private AudioManager audio;

    @Before
    public void startOnAVideo() throws Exception {
        host = new Host(HmdMessagesTest.file(new byte[64]), 600000, 0);
        audio = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * The 500 ms run comes before any check, so the activity has made its first focus request and
     * started playback by the time a test acts.
     */
    private MediaView3D start() {
        activity = host.start(null);
        host.run(500);
        return activity;
    }

    private State state() {
        return host.shadowPlayer().getState();
    }

    /**
     * Reads the listener of the most recent request, so each call reaches the listener the app
     * registered last.
     */
    private AudioManager.OnAudioFocusChangeListener focus() {
        return shadowOf(audio).getLastAudioFocusRequest().listener;
    }

    /**
     * The 100 ms run comes after the send, so the receivers have acted before the asserts read
     * state.
     */
    private void broadcast(Intent intent) {
        host.context.sendBroadcast(intent);
        host.run(100);
    }


    /**
     * A transient loss and a permanent loss both pause, and each is resumed by the next gain. A
     * pause made with the media key is not undone by a later gain.
     */
    @Test
    public void focusLossPausesAndGainResumesOnlyWhatTheLossPaused() {
        start();
        assertEquals(State.STARTED, state());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertEquals(State.PAUSED, state());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(State.PAUSED, state());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        // The user pauses: a later gain leaves it paused.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        assertEquals(State.PAUSED, state());
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.PAUSED, state());
    }

    @Test
    public void duckingFadesToTheLevelTheNotificationVolumeSetsAndGainFadesBackUp() {
        start();
        // Music at 15 stays above both ducking levels used below, so both rows duck.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        // notification volume, then the level it ducks to: (2n - 4) / 15, at least 0.13
        float[][] levels = {{5, 0.4f}, {2, 0.13f}};
        // With notification 5 the level is (2·5 − 4)/15 = 0.4. With notification 2 it is (2·2 −
        // 4)/15 = 0, which the floor lifts to 0.13.
        for (float[] level : levels) {
            audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, (int) level[0], 0);
            focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
            // 300 ms is allowed for the fade down, and 1200 ms after the gain for the fade back
            // up.
            host.run(300);
            assertEquals(level[1], host.shadowPlayer().getLeftVolume(), 0.001f);
            assertEquals(State.STARTED, state());
            focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
            host.run(1200);
            assertEquals(1f, host.shadowPlayer().getLeftVolume(), 0.001f);
        }
        // Music no louder than the notification level: no ducking.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 6, 0);
        audio.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 5, 0);
        // With notification 5, 2n − 4 = 6, the same as the music volume of 6, so the left volume
        // stays at 1.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.run(300);
        assertEquals(1f, host.shadowPlayer().getLeftVolume(), 0.001f);
        // A loss after ducking puts the volume back at once, so the gain resumes at full volume.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 15, 0);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.run(300);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        // Only 16 ms pass after the loss, so a volume of 1 here means the loss restored it at once
        // rather than by a fade.
        host.run(16);
        assertEquals(1f, host.shadowPlayer().getLeftVolume(), 0.001f);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertEquals(State.STARTED, state());
        // A duck that a transient loss follows, and a duck while the user has paused, also end
        // at full volume once the gain comes.
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.run(300);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(1200);
        assertEquals(State.STARTED, state());
        assertEquals(1f, host.shadowPlayer().getLeftVolume(), 0.001f);
        // After the user's own pause, a duck followed by a gain must still bring the volume back
        // to 1.
        activity.onKeyDown(KeyEvent.KEYCODE_MEDIA_PAUSE,
                new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE));
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK);
        host.run(300);
        focus().onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        host.run(1200);
        assertEquals(1f, host.shadowPlayer().getLeftVolume(), 0.001f);
    }

    /**
     * With focus refused and the phone off hook, playback never starts, the controller stays shown
     * and the can't-play-during-call text appears as the HMD toast.
     */
    @Test
    public void refusedFocusDuringACallStaysPausedWithTheControllerUpAndToasts() {
        // Set before start(), so the refused response answers the activity's first focus request.
        shadowOf(audio).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        TelephonyManager phone = (TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        start();
        assertNotEquals(State.STARTED, state());
        assertTrue(activity.mRenderer.isControllerVisible());
        assertEquals(activity.getString(R.string.cannot_play_during_call), HmdMessagesTest.hmdToast());
    }

    /**
     * Each call check is tried against each source. A ringing phone or the in-call audio mode
     * counts as a call, while communication mode counts only for isVTCallStatus.
     */
    @Test
    public void callStateComesFromTelephonyAndTheAudioMode() {
        TelephonyManager phone = (TelephonyManager) host.context.getSystemService(Context.TELEPHONY_SERVICE);
        // With a fresh context, neither kind of call is reported.
        assertFalse(VideoUtil3D.isCallStatus(host.context) || VideoUtil3D.isVTCallStatus(host.context));
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertTrue(VideoUtil3D.isCallStatus(host.context));
        // The call state goes back to idle, so the in-call mode alone must make isCallStatus true.
        shadowOf(phone).setCallState(TelephonyManager.CALL_STATE_IDLE);
        audio.setMode(AudioManager.MODE_IN_CALL);
        assertTrue(VideoUtil3D.isCallStatus(host.context));
        audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
        assertFalse(VideoUtil3D.isCallStatus(host.context));
        assertTrue(VideoUtil3D.isVTCallStatus(host.context));
    }

    /** A vertical drag on the touch pad, which sets the volume and shows the volume bar. */
    private void dragVolumeUp() {
        // All events share the down time t. Moves follow 20 ms apart, each 80 px higher, so the
        // finger rises from y 900 to 900 − 8·80 = 260, where it lifts.
        long t = SystemClock.uptimeMillis();
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 500, 900, 0));
        for (int i = 1; i <= 8; i++) {
            activity.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 20, MotionEvent.ACTION_MOVE, 500, 900 - i * 80, 0));
        }
        activity.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 500, 260, 0));
        host.run(100);
    }

    /**
     * A wired headset sets both mSoundPath and the player's mSoundEffectPath to 1, and a Bluetooth
     * connect after it leaves them at 1. The noisy broadcast pauses playback and drops both to 0,
     * after which Bluetooth gives 2 and 1. The volume icon state reads 2 with the headset and 4
     * with Bluetooth, and an HDMI plug sets the path back to 1.
     */
    @Test
    public void noisyPausesAndPlugsSetTheSoundPathAndTheVolumeIcon() throws Exception {
        start();
        Intent bluetooth = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        broadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        assertEquals(1, activity.mSoundPath);
        assertEquals(1, field(host.player, "mSoundEffectPath"));
        broadcast(bluetooth);
        assertEquals(1, activity.mSoundPath);
        // The icon state is read only after a drag, since the drag is what brings up the volume
        // bar.
        dragVolumeUp();
        assertEquals(2, field(field(activity.mRenderer, "mVolumeBtn"), "mIsUIState"));

        broadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertEquals(State.PAUSED, state());
        assertEquals(0, activity.mSoundPath);
        assertEquals(0, field(host.player, "mSoundEffectPath"));
        broadcast(bluetooth);
        assertEquals(2, activity.mSoundPath);
        assertEquals(1, field(host.player, "mSoundEffectPath"));
        dragVolumeUp();
        assertEquals(4, field(field(activity.mRenderer, "mVolumeBtn"), "mIsUIState"));
        broadcast(new Intent(AudioManager.ACTION_HDMI_AUDIO_PLUG).putExtra(AudioManager.EXTRA_AUDIO_PLUG_STATE, 1));
        assertEquals(1, activity.mSoundPath);
    }

    /**
     * host.look takes yaw first, in radians, and mHeadEuler[1] follows it relative to the last
     * reset. Reorientation and VR mode on both reset that offset to 0, while VR mode off leaves
     * it. Only a VR_PLUGGED state of 0 finishes the activity.
     */
    @Test
    public void reorientationResetsTheHeadTrackerAndUnpluggingTheHmdFinishes() {
        start();
        host.look(0, 0);
        host.look(0.5, 0);
        assertEquals(0.5, activity.mHeadEuler[1], 0.01);
        broadcast(new Intent("com.lge.settings.vr.intent.action.VR_REORIENTATION"));
        assertEquals(0, activity.mHeadEuler[1], 0.01);
        host.look(1.0, 0);
        broadcast(new Intent("com.lge.intent.action.VR_MODE").putExtra("state", 0));
        // The head is at 1.0 after a reset made at 0.5, so 0.5 is read while the mode is off.
        assertEquals(0.5, activity.mHeadEuler[1], 0.01);
        broadcast(new Intent("com.lge.intent.action.VR_MODE").putExtra("state", 1));
        assertEquals(0, activity.mHeadEuler[1], 0.01);

        broadcast(new Intent("com.lge.intent.action.VR_PLUGGED").putExtra("state", 1));
        assertFalse(activity.isFinishing());
        broadcast(new Intent("com.lge.intent.action.VR_PLUGGED").putExtra("state", 0));
        assertTrue(activity.isFinishing());
    }
}
