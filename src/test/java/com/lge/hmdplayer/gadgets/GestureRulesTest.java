/*
 * Drives GestureManager with synthetic touch events under Robolectric and records each gesture
 * callback as a string, so each test compares the exact sequence of volume and fine-tune events a
 * drag produces. setUp builds a fresh manager whose listener appends to events. drag sends a down
 * followed by moves, each through event, which also advances the main looper. x and y hold the
 * finger position that drag and event share, so a lone event afterwards, such as ACTION_UP, reuses
 * the last position.
 */
package com.lge.hmdplayer.gadgets;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.WindowManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * GestureManager's rules on a 320 x 470 display: a drag's direction picks volume or fine tune at
 * its fourth scroll sample; volume moves one level per 240 / 15 = 16 px from there, fine tune one
 * second per 3 px.
 */
@RunWith(RobolectricTestRunner.class)
public class GestureRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final AudioManager audio = context.getSystemService(AudioManager.class);
    private final List<String> events = new ArrayList<>();
    private GestureManager gestures;
    private float x;
    private float y;

    @Before
    public void setUp() {
        gestures = new GestureManager(context, new GadgetInterface() {
            @Override
            public void onGadgetGestureEvent(GestureGadgetEventType type, Object arg1, Object arg2) {
                // An Integer first argument, such as a volume level or a fine-tune offset in ms,
                // is appended after the type; other arguments are dropped, so FINETUNE_START and
                // VOLUME_END appear as bare names.
                events.add(arg1 instanceof Integer ? type + " " + arg1 : type.toString());
            }

            @Override
            public void onGadgetSubtitleEvent(SubtitleGadgetEventType type, Object arg1, Object arg2) {
            }

            @Override
            public void onGadgetPresentationViewEvent(PresentationViewEventType type) {
            }
        });
    }

    private void event(int action) {
        long now = SystemClock.uptimeMillis();
        gestures.processTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
        // Idling the paused main looper for 16 ms after each event runs whatever the manager
        // posted and advances uptime, so successive events are spaced 16 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
    }

    /** Down at (x, y), then one move per step. */
    private void drag(float startX, float startY, float[][] steps) {
        x = startX;
        y = startY;
        event(MotionEvent.ACTION_DOWN);
        for (float[] step : steps) {
            x += step[0];
            y += step[1];
            event(MotionEvent.ACTION_MOVE);
        }
    }

    /**
     * Builds n equal relative steps; for example, steps(2, 9, 0) gives {{9, 0}, {9, 0}}.
     */
    private static float[][] steps(int n, float dx, float dy) {
        float[][] s = new float[n][];
        for (int i = 0; i < n; i++) {
            s[i] = new float[] {dx, dy};
        }
        return s;
    }

    private static float[][] concat(float[][] a, float[][] b) {
        // copyOf pads with nulls past a.length, and arraycopy then fills that tail with b's rows,
        // which are shared rather than copied.
        float[][] s = Arrays.copyOf(a, a.length + b.length);
        System.arraycopy(b, 0, s, a.length, b.length);
        return s;
    }

    @Test
    public void fourthScrollSampleBelow60DegreesIsFineTuneOtherwiseVolume() {
        // Each move is past the 16 px touch slop, so every move is a scroll sample.
        drag(160, 300, steps(5, 10, -10 * (float) Math.tan(Math.toRadians(55))));
        // The first drag, moving right at 55 degrees, gives FINETUNE_START and then a negative
        // offset; the same drag at 65 degrees gives a single VOLUME_SCROLL.
        drag(160, 300, steps(5, 10, -10 * (float) Math.tan(Math.toRadians(65))));
        assertEquals(List.of("FINETUNE_START", "FINETUNE -3000", "VOLUME_SCROLL 1"), events);
    }

    @Test
    public void fineTuneSendsARiseInLevelAndRestartsOnATurn() {
        // 9 px is 3 steps of 3 px, so 3 s; moving the finger left seeks forward.
        drag(160, 300, concat(steps(9, -9, 0), steps(2, 9, 0)));
        // Lifting the finger ends the fine tune with FINETUNE_END.
        event(MotionEvent.ACTION_UP);
        assertEquals(List.of("FINETUNE_START", "FINETUNE 3000", "FINETUNE 6000", "FINETUNE 6000",
                "FINETUNE -3000", "FINETUNE -6000", "FINETUNE_END"), events);
    }

    @Test
    public void volumeMovesALevelPer16PxAndTurnsAtOnceAtTheTop() {
        // Starting from 5, sixteen moves up of 16 px each give levels 6 to 15 and no further; the
        // one 16 px move down then drops straight to 14.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        drag(160, 300, concat(steps(16, 0, -16), steps(1, 0, 16)));
        event(MotionEvent.ACTION_UP);
        assertEquals(List.of("VOLUME_SCROLL 6", "VOLUME_SCROLL 7", "VOLUME_SCROLL 8", "VOLUME_SCROLL 9",
                "VOLUME_SCROLL 10", "VOLUME_SCROLL 11", "VOLUME_SCROLL 12", "VOLUME_SCROLL 13",
                "VOLUME_SCROLL 14", "VOLUME_SCROLL 15", "VOLUME_SCROLL 14", "VOLUME_END"), events);
        // The asserted 14 shows the level is written to the music stream, not only reported.
        assertEquals(14, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
    }

    @Test
    public void onADisplayTurned180VolumeMovesFromTheLevelAtTouchDown() {
        // The rotation is set on the shadow display before any touch.
        shadowOf(context.getSystemService(WindowManager.class).getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        // A raw move down is a move up on the turned display.
        drag(160, 300, steps(7, 0, 16));
        // Seven moves down of 16 px on the turned display give only two rises, counted from level
        // 5 at touch-down.
        assertEquals(List.of("VOLUME_SCROLL 6", "VOLUME_SCROLL 7"), events);
    }
}
