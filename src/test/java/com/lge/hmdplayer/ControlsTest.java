/*
 * Runs the player activity under a Host and works its controls end to end. Taps, drags and long
 * presses go through dispatchTouchEvent, wheel events through the renderer, keys through onKeyDown
 * and onKeyUp, and voice commands and routing changes arrive as broadcasts. Each helper runs the
 * host clock after it sends, so the app's delayed work is done before an assert. Results are read
 * from the player position, renderer fields, the shadowed sound pool and vibrator, and the logging
 * broadcasts gathered by mltFeatures. Each test calls start() first, since every helper uses app.
 */
package com.lge.hmdplayer;

import static com.lge.hmdplayer.Host.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.opengl.Matrix;
import android.os.Bundle;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.lge.hmdplayer.opengl.model.PickableObject;
import com.lge.hmdplayer.opengl.model.TextBox;
import com.lge.hmdplayer.opengl.model.basic.LookAtCamera;
import com.lge.hmdplayer.util.VideoUtil3D;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The controls of issue 5 through the running app: gaze controller, touchpad, feedback, media
 * keys and voice. The model package is instrumented so the buttons' click animation runs on the
 * looper's clock.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.lge.hmdplayer.opengl.model")
public class ControlsTest {
    /**
     * Action of the broadcast the app sends to log a feature it used; mltFeatures keeps only
     * intents with this action.
     */
    static final String MLT = "com.lge.mlt.service.intent.action.APPEND_USER_LOG";
    Host host;
    MediaView3D app;
    /**
     * The finger position during drag(), kept so end() lifts or cancels at the point the drag
     * reached.
     */
    float x;
    float y;

    @Before
    public void video() throws Exception {
        // A temporary 64-byte file gives the Host a path to play; the 600000 passed with it
        // matches the 10:00 total label checked below.
        File video = File.createTempFile("movie", ".mp4");
        Files.write(video.toPath(), new byte[64]);
        host = new Host(video, 600000, 0);
    }

    /**
     * is360 goes in the launch bundle, and the head is then set straight ahead, the pose the gaze
     * tests' angles are measured from.
     */
    void start(boolean is360) {
        Bundle extras = new Bundle();
        extras.putBoolean("is360", is360);
        app = host.start(extras);
        host.look(Math.toRadians(0), Math.toRadians(0));
    }


    Object renderer(String name) throws Exception {
        return field(app.mRenderer, name);
    }


    /** A touch event with one pointer per (x, y) pair. */
    static MotionEvent touch(int action, int tool, float... xy) {
        // Pointer i takes the values at xy[2i] and xy[2i + 1] and the id i, so an odd trailing
        // value is ignored.
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] pp = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] pc = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            pp[i] = new MotionEvent.PointerProperties();
            pp[i].id = i;
            pp[i].toolType = tool;
            pc[i] = new MotionEvent.PointerCoords();
            pc[i].x = xy[2 * i];
            pc[i].y = xy[2 * i + 1];
        }
        long now = SystemClock.uptimeMillis();
        // The same time is used as down and event time, with x and y precision of 1 and no meta
        // state, buttons, device, edge flags, source or flags.
        return MotionEvent.obtain(now, now, action, n, pp, pc, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    void send(MotionEvent e, long ms) {
        app.dispatchTouchEvent(e);
        host.run(ms);
    }

    void tap(int tool) {
        // The finger is down for only 48 ms, far short of the 1000 ms hold that finishes the app
        // in the feedback test, and 600 ms are run after the lift before any check.
        send(touch(MotionEvent.ACTION_DOWN, tool, 100, 100), 48);
        send(touch(MotionEvent.ACTION_UP, tool, 100, 100), 600);
    }

    /**
     * One finger down at (160, 300), then moves of (dx, dy). The touch slop is 16 px, so with
     * moves under 16 px the second move is the first scroll sample; the fourth sample picks
     * volume or fine tune and each later one acts.
     */
    void drag(float dx, float dy, int moves) {
        x = 160;
        y = 300;
        // Every event is followed by 16 ms of clock.
        send(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, x, y), 16);
        for (int i = 0; i < moves; i++) {
            x += dx;
            y += dy;
            send(touch(MotionEvent.ACTION_MOVE, MotionEvent.TOOL_TYPE_FINGER, x, y), 16);
        }
    }

    void end(int action) {
        send(touch(action, MotionEvent.TOOL_TYPE_FINGER, x, y), 48);
    }

    /** Whether the app took the key. */
    boolean key(int code, int action, int repeat) {
        // repeat becomes the event's repeat count, which the held-key test raises one step at a
        // time.
        long now = SystemClock.uptimeMillis();
        KeyEvent e = new KeyEvent(now, now, action, code, repeat);
        // Down events go to onKeyDown and every other action to onKeyUp; the returned flag comes
        // from that handler.
        boolean taken = action == KeyEvent.ACTION_DOWN ? app.onKeyDown(code, e) : app.onKeyUp(code, e);
        host.run(48);
        return taken;
    }

    void press(int code) {
        key(code, KeyEvent.ACTION_DOWN, 0);
        key(code, KeyEvent.ACTION_UP, 0);
    }

    int position() {
        return host.player.getCurrentPosition();
    }

    List<String> mltFeatures() {
        List<String> out = new ArrayList<>();
        // Each logged feature becomes "name", or "name/extend_text" when that extra is present
        // (for example "360VR_gesture/volume"), in the order the broadcasts were sent.
        for (Intent i : shadowOf((Application) host.context).getBroadcastIntents()) {
            if (MLT.equals(i.getAction())) {
                out.add(i.getStringExtra("feature_name")
                        + (i.hasExtra("extend_text") ? "/" + i.getStringExtra("extend_text") : ""));
            }
        }
        return out;
    }

    ShadowSoundPool sounds() throws Exception {
        // Reads the SoundPool inside mFeedbackEffectManager, so wasResourcePlayed can tell which
        // feedback sound ran.
        return Shadow.extract(field(field(app, "mFeedbackEffectManager"), "mSoundPool"));
    }

    long[] vibration() {
        // getPattern stays null until the app vibrates, and the feedback test asserts that.
        return shadowOf(host.context.getSystemService(Vibrator.class)).getPattern();
    }

    /**
     * The mouse press is sent as a generic motion event with the primary button and the mouse
     * source set. The controller is then placed on the 30° gaze line, its time labels are filled,
     * and it hides itself 5 s after the reticle leaves.
     */
    @Test
    public void gazeControllerShowsWhereTheHeadLooksAndHidesItself() throws Exception {
        start(true);
        assertFalse(app.mRenderer.isControllerVisible());
        // The mouse's primary button, with nothing shown, brings the controller up where the head looks.
        host.look(Math.toRadians(30), Math.toRadians(0));
        MotionEvent click = touch(MotionEvent.ACTION_BUTTON_PRESS, MotionEvent.TOOL_TYPE_MOUSE, 100, 100);
        click.setButtonState(MotionEvent.BUTTON_PRIMARY);
        click.setSource(InputDevice.SOURCE_MOUSE);
        app.dispatchGenericMotionEvent(click);
        host.run(600);
        assertTrue(app.mRenderer.isControllerVisible());
        // The controller sits 0.8 out along the gaze: x = −0.8·sin 30° = −0.4 and z = −0.8·cos 30°
        // ≈ −0.693.
        assertEquals(-0.8 * Math.sin(Math.PI / 6), (float) renderer("mX"), 1e-3);
        assertEquals(-0.8 * Math.cos(Math.PI / 6), (float) renderer("mZ"), 1e-3);
        // The time labels come from VideoUtil3D.timeToString.
        assertEquals(VideoUtil3D.timeToString(position()), field(renderer("mTextBoxCurTime"), "mFormattedCurPos"));
        // For 600000 ms, timeToString finds 600 s, 0 hours, 10 minutes and 0 seconds, giving
        // "10:00".
        assertEquals("10:00", field(renderer("mTextBoxTotTime"), "mFormattedTotPos"));
        // While the reticle rests on it, it stays; 5 s after the reticle leaves, it hides.
        host.run(6000);
        assertTrue(app.mRenderer.isControllerVisible());
        // Pitching down 40° moves the reticle off the controller; the controller is still shown
        // 4800 ms later and gone by 5200 ms.
        host.look(Math.toRadians(30), Math.toRadians(-40));
        host.run(4800);
        assertTrue(app.mRenderer.isControllerVisible());
        host.run(400);
        assertFalse(app.mRenderer.isControllerVisible());
    }

    /**
     * Angles are yaw then pitch. Pitch 6.4° puts the reticle on the buttons, and yaw picks
     * play/pause, FF or REW. A final gaze onto the progress bar seeks, and each action logs one
     * feature.
     */
    @Test
    public void gazeButtonsPlayPauseSeekAndLog() throws Exception {
        start(false);
        tap(MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(app.mRenderer.isControllerVisible());
        host.look(Math.toRadians(0), Math.toRadians(6.4)); // play/pause
        tap(MotionEvent.TOOL_TYPE_FINGER);
        assertFalse(host.player.isPlaying());
        int paused = position();
        host.look(Math.toRadians(-4.6), Math.toRadians(6.4)); // FF (the reticle picks 0.025 right of the head's line)
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // One FF tap moves 10 s past the paused position.
        assertEquals(paused + 10000, position());
        host.look(Math.toRadians(8.2), Math.toRadians(6.4)); // REW
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // Two REW taps go 20 s back from paused + 10000, which gives paused − 10000, held at 0
        // when that would be negative.
        tap(MotionEvent.TOOL_TYPE_FINGER);
        assertEquals(paused - 10000 < 0 ? 0 : paused - 10000, position());
        host.look(Math.toRadians(0), Math.toRadians(6.4));
        tap(MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(host.player.isPlaying());
        // The reticle 0.16 along the progress bar, its picking ray at 0.21: a seek to that share.
        host.look(Math.toRadians(12), Math.toRadians(0));
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // 127000 of the 600000 ms length is a share of about 0.21, matching the picking ray's
        // point on the bar.
        assertEquals(127000, position(), 1000);
        assertEquals(Arrays.asList("360VR_PlayPause", "360VR_FF", "360VR_Rew", "360VR_Rew",
                "360VR_PlayPause", "360VR_Progress_seek"), mltFeatures());
    }

    @Test
    public void aButtonBehindTheHeadIsNotPicked() throws Exception {
        start(false);
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // Turned right round, the picking ray's line runs on backwards through play/pause.
        host.look(Math.toRadians(180), Math.toRadians(-6.4));
        // The reticle already reports no hit before any tap, even though the ray's line passes
        // through play/pause.
        assertFalse(((PickableObject) renderer("mReticle")).getIntersect());
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // With nothing picked, the tap leaves playback running.
        assertTrue(host.player.isPlaying());
    }

    @Test
    public void selectingATimeLabelKeepsItShown() throws Exception {
        start(false);
        tap(MotionEvent.TOOL_TYPE_FINGER);
        // Selection is set directly rather than by gaze.
        TextBox time = app.mRenderer.getTextBoxCurTime();
        time.setSelected(true);
        assertFalse(((Bitmap) field(time, "mTextBoxBitmap")).isRecycled());
        // 1200 ms later the label's bitmap has not been recycled and its text is still set.
        host.run(1200);
        assertFalse(((Bitmap) field(time, "mTextBoxBitmap")).isRecycled());
        assertFalse(((String) field(time, "mFormattedCurPos")).isEmpty());
    }

    /**
     * One wheel notch up narrows the field of view by 1.2, and one notch down restores it. A
     * camera built with true takes view and projection matrices from outside, and its
     * view-projection is projection × view whichever is set first.
     */
    @Test
    public void wheelZoomsBothWaysAndADirectCameraTakesItsMatricesInEitherOrder() throws Exception {
        start(false);
        LookAtCamera camera = (LookAtCamera) renderer("mLookAtCamera");
        float fov = camera.getFieldOfView();
        app.mRenderer.processMouseEvent(wheel(1));
        assertEquals(fov - 1.2f, camera.getFieldOfView(), 1e-4);
        app.mRenderer.processMouseEvent(wheel(-1));
        assertEquals(fov, camera.getFieldOfView(), 1e-4);

        float[] view = new float[16];
        float[] projection = new float[16];
        float[] expected = new float[16];
        Matrix.setRotateM(view, 0, 30, 0, 1, 0);
        Matrix.perspectiveM(projection, 0, 45, 1, 0.1f, 100);
        // The expected product is projection times view, in that order.
        Matrix.multiplyMM(expected, 0, projection, 0, view, 0);
        camera = new LookAtCamera(true);
        camera.setViewMatrix(view);
        camera.setProjectionMatrix(projection);
        assertArrayEquals(expected, camera.getViewProjectionMatrix(), 1e-6f);
        camera = new LookAtCamera(true);
        camera.setProjectionMatrix(projection);
        camera.setViewMatrix(view);
        assertArrayEquals(expected, camera.getViewProjectionMatrix(), 1e-6f);
    }

    /** One notch of the mouse wheel, up for 1. */
    static MotionEvent wheel(float notches) {
        MotionEvent.PointerProperties pp = new MotionEvent.PointerProperties();
        pp.toolType = MotionEvent.TOOL_TYPE_MOUSE;
        MotionEvent.PointerCoords pc = new MotionEvent.PointerCoords();
        // Only the vertical scroll axis is set, and a positive value means up.
        pc.setAxisValue(MotionEvent.AXIS_VSCROLL, notches);
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, MotionEvent.ACTION_SCROLL, 1, new MotionEvent.PointerProperties[] {pp},
                new MotionEvent.PointerCoords[] {pc}, 0, 0, 1, 1, 0, 0, InputDevice.SOURCE_MOUSE, 0);
    }

    @Test
    public void feedbackOnTapAndLongPressThatFinishes() throws Exception {
        start(false);
        host.look(Math.toRadians(0), Math.toRadians(-40));
        // A tool of unknown type (the R1 button) gets no feedback, but the tap still acts.
        tap(MotionEvent.TOOL_TYPE_UNKNOWN);
        assertTrue(app.mRenderer.isControllerVisible());
        assertFalse(sounds().wasResourcePlayed(R.raw.vr_remote_ok));
        assertEquals(null, vibration());
        // The reticle is off the controller, so it hides itself 5 s after it was shown.
        host.run(4300);
        // The first tap took 48 + 600 = 648 ms, so after 4300 ms more, 4948 ms have passed and the
        // controller is still shown; 400 ms later, at 5348 ms, it is hidden.
        assertTrue(app.mRenderer.isControllerVisible());
        host.run(400);
        assertFalse(app.mRenderer.isControllerVisible());
        tap(MotionEvent.TOOL_TYPE_FINGER);
        assertTrue(app.mRenderer.isControllerVisible());
        assertTrue(sounds().wasResourcePlayed(R.raw.vr_remote_ok));
        // No delay, then a single 40 ms pulse.
        assertArrayEquals(new long[] {0, 40}, vibration());
        // A long press plays the back sound and finishes.
        send(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 100, 100), 1000);
        assertTrue(sounds().wasResourcePlayed(R.raw.vr_remote_back));
        // The back feedback adds a 110 ms gap and a second 40 ms pulse to the earlier pattern.
        assertArrayEquals(new long[] {0, 40, 110, 40}, vibration());
        assertTrue(app.isFinishing());
    }

    /**
     * The first two-finger press is cancelled 100 ms after the second finger lands, so no back
     * sound plays. Then, with the head at yaw 60°, a 700 ms two-finger hold plays the back sound,
     * does not finish the app, and glides the view toward the head.
     */
    @Test
    public void twoFingerLongPressRecentresSmoothly() throws Exception {
        start(false);
        // A two-finger press cancelled before its time does nothing, and the next touch is taken.
        send(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 100, 100), 16);
        // Pointer index 1, the second finger, goes down.
        send(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.TOOL_TYPE_FINGER, 100, 100, 200, 100), 100);
        send(touch(MotionEvent.ACTION_CANCEL, MotionEvent.TOOL_TYPE_FINGER, 100, 100, 200, 100), 700);
        assertFalse(sounds().wasResourcePlayed(R.raw.vr_remote_back));
        host.look(Math.toRadians(60), Math.toRadians(0));
        send(touch(MotionEvent.ACTION_DOWN, MotionEvent.TOOL_TYPE_FINGER, 100, 100), 16);
        send(touch(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT),
                MotionEvent.TOOL_TYPE_FINGER, 100, 100, 200, 100), 700);
        assertTrue(sounds().wasResourcePlayed(R.raw.vr_remote_back));
        assertFalse(app.isFinishing());
        // Partway through, mAdjustedX lies strictly between 0.1 and 0.8, so the recentre moves
        // gradually rather than jumping.
        float half = (float) renderer("mAdjustedX");
        assertTrue(half > 0.1f && half < 0.8f);
        host.run(1500);
        // After 1500 ms more it settles at sin 60° ≈ 0.866, with z = −cos 60° = −0.5.
        assertEquals(Math.sin(Math.PI / 3), (float) renderer("mAdjustedX"), 1e-3);
        assertEquals(-Math.cos(Math.PI / 3), (float) renderer("mAdjustedZ"), 1e-3);
    }

    /**
     * An upward drag of eight 16 px moves raises the music stream by 3 steps and shows the volume
     * bar. The icon state reads 0 for the speaker, 4 after a Bluetooth connect and 2 once a wired
     * headset is plugged in. Ending the drag by lift or by cancel hides the bar, and the first
     * volume gesture logs a single feature.
     */
    @Test
    public void verticalDragSetsVolumeWithTheSoundPathIcon() throws Exception {
        start(false);
        AudioManager audio = host.context.getSystemService(AudioManager.class);
        int before = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
        drag(0, -16, 8);
        assertEquals(before + 3, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(app.mRenderer.getVolumeBarVisible());
        assertEquals(0, field(renderer("mVolumeBtn"), "mIsUIState")); // speaker
        end(MotionEvent.ACTION_UP);
        assertFalse(app.mRenderer.getVolumeBarVisible());
        assertEquals(Arrays.asList("360VR_gesture/volume"), mltFeatures());

        host.context.sendBroadcast(new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED));
        // Here the drag runs downward, and only the icon state is checked.
        drag(0, 16, 6);
        assertEquals(4, field(renderer("mVolumeBtn"), "mIsUIState")); // Bluetooth
        end(MotionEvent.ACTION_CANCEL);
        assertFalse(app.mRenderer.getVolumeBarVisible());

        host.context.sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        drag(0, 16, 6);
        assertEquals(2, field(renderer("mVolumeBtn"), "mIsUIState")); // headphones
    }

    /**
     * After a media pause, a leftward drag of seven 9 px moves seeks live to paused + 9000 with
     * the fine-tune bar up. A rightward drag of six moves then ends at paused + 6000. Lift logs
     * the seek gesture, and both lift and cancel hide the bar.
     */
    @Test
    public void horizontalDragFineSeeksLiveAndCancelHidesTheBar() throws Exception {
        start(false);
        // Playback is paused first, so only the drag moves the position.
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        int paused = position();
        drag(-9, 0, 7);
        assertTrue(app.mRenderer.getFineTuneVisible());
        assertEquals(paused + 3000 + 6000, position());
        end(MotionEvent.ACTION_UP);
        assertFalse(app.mRenderer.getFineTuneVisible());
        assertEquals(Arrays.asList("360VR_gesture/seek"), mltFeatures());
        drag(9, 0, 6);
        assertEquals(paused + 6000, position());
        assertTrue(app.mRenderer.getFineTuneVisible());
        end(MotionEvent.ACTION_CANCEL);
        assertFalse(app.mRenderer.getFineTuneVisible());
    }

    /**
     * HEADSETHOOK down alone pauses, PLAY_PAUSE and SPACE toggle, and PLAY and PAUSE set the
     * state. NEXT is taken on down and moves 5 s ahead, and FAST_FORWARD does the same. REWIND and
     * PREVIOUS together bring the position back to where NEXT started. ENTER acts as a tap, and
     * STOP finishes the app.
     */
    @Test
    public void mediaKeysAndEnter() throws Exception {
        start(false);
        key(KeyEvent.KEYCODE_HEADSETHOOK, KeyEvent.ACTION_DOWN, 0);
        assertFalse(host.player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(host.player.isPlaying());
        press(KeyEvent.KEYCODE_SPACE);
        assertFalse(host.player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(host.player.isPlaying());
        press(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertFalse(host.player.isPlaying());
        int at = position();
        assertTrue(key(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_DOWN, 0));
        key(KeyEvent.KEYCODE_MEDIA_NEXT, KeyEvent.ACTION_UP, 0);
        assertEquals(at + 5000, position());
        press(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD);
        assertEquals(at + 10000, position());
        press(KeyEvent.KEYCODE_MEDIA_REWIND);
        press(KeyEvent.KEYCODE_MEDIA_PREVIOUS);
        assertEquals(at, position());
        // Enter acts as a tap: with nothing shown, it brings up the controller.
        press(KeyEvent.KEYCODE_ENTER);
        assertTrue(app.mRenderer.isControllerVisible());
        press(KeyEvent.KEYCODE_MEDIA_STOP);
        assertTrue(app.isFinishing());
    }

    /**
     * Downs with repeat 0 and 1 pause playback. From repeat 2 on, each down steps by the table
     * below, and the key's release resumes playback. Held rewind stops at 0 and also resumes on
     * release.
     */
    @Test
    public void heldFastForwardAndRewindStepFurtherTheLongerTheKeyIsHeld() throws Exception {
        start(false);
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN, 0);
        int at = position();
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN, 1);
        assertFalse(host.player.isPlaying());
        at = position();
        // Steps for repeat counts 2 to 12.
        int[] steps = {3000, 3000, 5000, 5000, 5000, 10000, 10000, 10000, 10000, 15000, 15000};
        for (int i = 0; i < steps.length; i++) {
            key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_DOWN, i + 2);
            // Over repeats 2 to 12 the steps add up to 6000 + 15000 + 40000 + 30000 = 91000 ms.
            at += steps[i];
            assertEquals(at, position());
        }
        key(KeyEvent.KEYCODE_MEDIA_FAST_FORWARD, KeyEvent.ACTION_UP, 0);
        assertTrue(host.player.isPlaying());
        // Held rewind stops at 0.
        for (int repeat = 0; repeat < 15; repeat++) {
            key(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.ACTION_DOWN, repeat);
        }
        assertEquals(0, position());
        // Releasing the rewind key is what restarts playback.
        key(KeyEvent.KEYCODE_MEDIA_REWIND, KeyEvent.ACTION_UP, 0);
        assertTrue(host.player.isPlaying());
    }

    /**
     * Sends the command in the voice action broadcast, then runs 48 ms.
     */
    void voice(String command) {
        host.context.sendBroadcast(new Intent("com.lge.lgvoice.intent.action.VOICE_ACTION")
                .putExtra("com.lge.lgvoice.intent.extra.COMMAND", command));
        host.run(48);
    }

    void awaitSeek(int from) {
        // Runs until the position changes, since voice seeks step outside the host's clock.
        host.runUntil(() -> position() != from);
    }

    /**
     * On start the app broadcasts its voice page with four command names and four matching item
     * names. "stop_content" pauses and "open" plays, while "show_content" leaves playback running.
     * "forward" and "rewind" pause and keep stepping until "open" resumes. SHOW_TEXT with
     * SHOW_HIDE true shows the command list and the controller, SHOW_TEXT without the extra hides
     * the list, and "previous" finishes the app.
     */
    @Test
    public void voiceCommands() throws Exception {
        start(false);
        Intent page = null;
        // The last PAGE_CHANGED broadcast wins if there are several.
        for (Intent i : shadowOf((Application) host.context).getBroadcastIntents()) {
            if ("com.lge.lgvoice.intent.action.PAGE_CHANGED".equals(i.getAction())) {
                page = i;
            }
        }
        assertEquals(Arrays.asList("Play video", "Pause video", "Rewind video", "Fast forward video"),
                page.getStringArrayListExtra("com.lge.lgvoice.intent.extra.COMMANDS_NAMES"));
        assertEquals(Arrays.asList("Play", "Pause", "Rewind", "Fast forward"),
                page.getStringArrayListExtra("com.lge.lgvoice.intent.extra.ITEM_NAMES"));
        voice("stop_content");
        assertFalse(host.player.isPlaying());
        voice("open");
        assertTrue(host.player.isPlaying());
        voice("stop_content");
        voice("show_content");
        assertTrue(host.player.isPlaying());
        // forward and rewind pause and step from their own thread (0.5 s real time a step),
        // until playback starts again.
        voice("forward");
        assertFalse(host.player.isPlaying());
        int at = position();
        awaitSeek(at);
        assertTrue(position() > at);
        // "open" resumes playback, which ends the forward stepping before rewind begins.
        voice("open");
        voice("rewind");
        assertFalse(host.player.isPlaying());
        at = position();
        awaitSeek(at);
        assertTrue(position() < at);
        voice("open");

        host.context.sendBroadcast(new Intent("com.lge.lgvoice.intent.action.SHOW_TEXT")
                .putExtra("com.lge.lgvoice.intent.extra.SHOW_HIDE", true));
        host.run(48);
        assertTrue((boolean) renderer("mVoiceCommandsVisible"));
        assertTrue(app.mRenderer.isControllerVisible());
        host.context.sendBroadcast(new Intent("com.lge.lgvoice.intent.action.SHOW_TEXT"));
        host.run(48);
        assertFalse((boolean) renderer("mVoiceCommandsVisible"));
        voice("previous");
        assertTrue(app.isFinishing());
    }
}
