/*
 * Clicks through the app's 3D menus by gaze. Each click computes the yaw and pitch that point at a
 * button's centre, turns the head there through Host.look, sends an Enter key-up as the tap, and
 * runs 32 ms frames until a given condition holds. The theme test checks the room, stored id,
 * sound preset and usage broadcast after a theme pick, and that the pick survives a restart. The
 * mode test switches surfaces and 3D formats, and the sound test reads the player's five sound
 * fields. Two tests install GlTrace, which records clears and vertex buffers to tell what each eye
 * drew.
 */
package com.lge.hmdplayer;

import static com.lge.hmdplayer.Host.field;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lge.hmdplayer.opengl.VideoGlRenderer;
import com.lge.hmdplayer.opengl.model.Model;
import com.lge.hmdplayer.opengl.model.PickableObject;
import com.lge.hmdplayer.opengl.model.Screen;
import com.lge.hmdplayer.opengl.model.theme.ThemeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Theme menu, view-mode menu and 3D sound, clicked by gaze in the running app. */
@RunWith(RobolectricTestRunner.class)
public class ThemeModeSoundTest {
    private Host host;

    @Before
    public void setUp() throws Exception {
        File video = File.createTempFile("movie", ".mp4");
        Files.write(video.toPath(), new byte[64]);
        // A new Host per test on its own 64-byte temp file; the tests that restart the app call
        // start on it again.
        host = new Host(video, 600000, 0);
    }


    /** Where a panel model stands in the room: its quad's centre. */
    static float[] where(Object model) {
        float[] m = ((PickableObject) model).getTransform().getModelMatrix();
        float[] p = new float[4];
        // The quad's centre is taken as (0, 0, -0.8) in model space, so the model matrix maps it
        // to where the panel stands.
        Matrix.multiplyMV(p, 0, m, 0, new float[] {0f, 0f, -0.8f, 1f}, 0);
        return p;
    }

    /** Looks at the renderer's button, taps (Enter acts as a tap) and waits for its click to act. */
    void click(MediaView3D app, String button, BooleanSupplier done) {
        float[] p = where(field(app.mRenderer, button));
        // atan2(-x, -z) is 0 for a point straight ahead on -z and pi/2 for one at x -0.8, z 0, so
        // positive yaw turns left; it is offset by mInitYawRadian, which the mode test shows
        // changing when the view re-centres. Pitch is atan2 of height over horizontal distance.
        double yaw = Math.atan2(-p[0], -p[2]) + (float) field(app, "mInitYawRadian");
        host.look(yaw, Math.atan2(p[1], Math.hypot(p[0], p[2])));
        tap(app);
        runUntil(done);
    }

    static void tap(MediaView3D app) {
        // Only a key-up is sent, by calling onKeyUp directly.
        app.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
    }

    /** The click animation runs on the wall clock, so frames go on until it has acted. */
    void runUntil(BooleanSupplier done) {
        // At most 300 frames of 32 ms, about 9.6 s of run time; the final assert fails the test if
        // the condition never held.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            host.run(32);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean shown(MediaView3D app, String flag) {
        // Reads a private boolean on the renderer, such as a menu's visibility flag.
        return (boolean) field(app.mRenderer, flag);
    }

    static Intent usage(String feature) {
        // Returns the most recent broadcast with this feature_name, or null when none was sent.
        Intent last = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (feature.equals(i.getStringExtra("feature_name"))) {
                last = i;
            }
        }
        return last;
    }

    @Test
    public void themeMenuChangesSavesAndRestoresTheRoom() {
        MediaView3D app = host.start(null);
        host.look(0, 0);
        // Theme resources load over frames, so the clicks wait until all four are in the map.
        runUntil(() -> ((Map<?, ?>) field(app.mRenderer, "mThemeResourceHashmap")).size() == 4);
        tap(app);
        runUntil(() -> app.mRenderer.isControllerVisible());
        click(app, "mThemeSettingBtn", () -> shown(app, "mThemeMenuVisible"));
        click(app, "mHomeThemeBtn", () -> !shown(app, "mThemeMenuVisible"));
        // Extra frames let the theme change settle before its effects are read.
        host.run(100);

        assertEquals(ThemeInfo.THEME_TYPE.HOME_THEATER, field(app.mRenderer, "mThemeID"));
        // For the home pick: light coefficient 0.3, stored id 2 under theme_pref_key, sound preset
        // 3 and usage label Home.
        assertEquals(0.3f, (float) field(field(app.mRenderer, "mThemeBox"), "mLightCoefficient"), 0f);
        assertEquals(2, host.context.getSharedPreferences("theme_pref_key", 0).getInt("theme_pref_key", -1));
        assertEquals(3, sound(host)[4]);
        assertEquals("Home", usage("360VR_Theme_change").getStringExtra("extend_text"));

        // A tap beside the open menu closes it and changes nothing.
        tap(app);
        runUntil(() -> app.mRenderer.isControllerVisible());
        click(app, "mThemeSettingBtn", () -> shown(app, "mThemeMenuVisible"));
        // Pitch -0.6 looks down, away from the open menu, so the tap lands on no item.
        host.look(0, -0.6);
        tap(app);
        // Read right after the tap, with no frames run, so the menu must close at once.
        assertFalse(shown(app, "mThemeMenuVisible"));
        assertEquals(ThemeInfo.THEME_TYPE.HOME_THEATER, field(app.mRenderer, "mThemeID"));

        // The activity is torn down and a new one started on the same Host; the stored id must
        // bring back the home theater and its preset.
        host.controller.pause().stop().destroy();
        MediaView3D next = host.start(null);
        assertEquals(ThemeInfo.THEME_TYPE.HOME_THEATER, field(next.mRenderer, "mThemeID"));
        assertEquals(3, sound(host)[4]);
    }

    @Test
    public void modeMenuSwapsTheModelAndSurface() {
        MediaView3D app = host.start(null);
        VideoGlRenderer r = app.mRenderer;
        host.look(0, 0);
        // Paused before the switch, the case the onSeekComplete check below covers.
        app.mMediaPlayer3D.pause();
        tap(app);
        click(app, "mModeSettingBtn", () -> shown(app, "mModeMenuVisible"));
        // Cleared so the onSeekComplete line found below can only come from this mode switch.
        ShadowLog.clear();
        // Done when the renderer has a 360 surface and draws into it.
        click(app, "m2DVRBtn", () -> field(r, "mSurface360") != null && r.getSurface() == field(r, "mSurface360"));
        host.run(100);
        // The player must now render into the renderer's new surface.
        assertSame(r.getSurface(), host.shadowPlayer().getSurface());
        assertEquals("2D_VR", usage("360VR_mode_setting").getStringExtra("extend_text"));
        // Paused, it seeks where it is so the new surface gets the frame.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("onSeekComplete")));

        host.look(0.4, 0); // 360 panels open where the head looks
        tap(app);
        click(app, "mModeSettingBtn", () -> shown(app, "mModeMenuVisible"));
        click(app, "m3DOriginalBtn", () -> shown(app, "mOriginalReal3DMenuVisible"));
        // Original 3D needs a format pick next; side-by-side must set the screen's format and
        // switch to the flat surface.
        click(app, "mOriginalReal3DSBSLRBtn", () -> r.getSurface() == field(r, "mSurface2d"));
        host.run(100);
        assertSame(r.getSurface(), host.shadowPlayer().getSurface());
        assertEquals(Model.real3D_type.REAL3D_TYPE_SBS_LR, ((Screen) field(r, "mScreen")).getRead3DType());
        assertEquals("Real_3D_LR", usage("360VR_3d_format_setting").getStringExtra("extend_text"));
        // Back to an original mode, the view is re-centred where the head looks.
        assertTrue(Math.abs(app.mHeadEuler[1]) > 0.3f);
        assertEquals(app.mHeadEuler[1], (float) field(app, "mInitYawRadian"), 1e-4f);

        tap(app);
        click(app, "mModeSettingBtn", () -> shown(app, "mModeMenuVisible"));
        click(app, "m3DVRBtn", () -> shown(app, "mVRReal3DMenuVisible"));
        // 3D VR with top-bottom must set both the draw mode and the sphere's format.
        click(app, "mVRReal3DTBBtn", () -> r.getSurface() == field(r, "mSurface360"));
        host.run(100);
        assertEquals(VideoGlRenderer.DRAW_VIDEO_MODE.DRAW_MODE_3D_VR, field(r, "mCurrentDrawVideoMode"));
        assertEquals(Model.real3D_type.REAL3D_TYPE_TB, field(field(r, "mSphere"), "mReal3D"));
        assertEquals("3D_VR", usage("360VR_mode_setting").getStringExtra("extend_text"));
    }

    @Test
    public void soundIsSetOnStartAndFollowsTheHead() {
        AudioManager audio = (AudioManager) host.context.getSystemService(Context.AUDIO_SERVICE);
        // Turned on before start, so the path the app reads at start is the headset one the array
        // below expects.
        audio.setBluetoothA2dpOn(true);
        Bundle extras = new Bundle();
        extras.putBoolean("is360", true);
        MediaView3D app = host.start(extras);
        // enable, mode, path (headset), media (360) and preset (360)
        assertArrayEquals(new int[] {1, 1, 1, 2, 1}, sound(host));
        assertEquals(2, app.mSoundPath);

        host.look(0, 0);
        host.look(0.5, 0);
        // From yaw 0 to 0.5 the player's sound yaw must read -28, and at -0.3 it must read 17, the
        // opposite sign to the head turn.
        assertEquals(-28, (int) field(host.player, "mSoundYaw"));
        host.look(-0.3, 0);
        assertEquals(17, (int) field(host.player, "mSoundYaw"));

        host.controller.pause().stop().destroy();
        // Turned off before the second start, so the path there is the non-headset value.
        audio.setBluetoothA2dpOn(false);
        host.start(null);
        // A movie without headset: the theater theme's preset.
        assertArrayEquals(new int[] {1, 1, 0, 1, 2}, sound(host));
    }

    static int[] sound(Host host) {
        // The order is enable, mode, path, media and preset, matching the arrays the tests assert.
        return new int[] {(int) field(host.player, "mSoundEffectEnable"), (int) field(host.player, "mSoundEffectMode"),
                (int) field(host.player, "mSoundEffectPath"), (int) field(host.player, "mSoundEffectMedia"),
                (int) field(host.player, "mSoundEffectPreset")};
    }

    /** The GPU's part: texture coordinates each draw reads, eye by eye, and the video's pixels. */
    @Implements(GLES20.class)
    public static class GlTrace extends ShadowGLES20 {
        /**
         * Shared by all frames and tests and never cleared; eye() reads only the newest markers,
         * so older entries do not matter.
         */
        static final List<Object> trace = new ArrayList<>();

        @Implementation
        protected static void glClear(int mask) {
            // Each clear is taken as the start of one eye's draw and marked with the string eye.
            trace.add("eye");
        }

        @Implementation
        protected static void glVertexAttribPointer(int index, int size, int type, boolean normalized, int stride, Buffer ptr) {
            // Records every buffer passed, so a test can check by identity which texture buffer an
            // eye used.
            trace.add(ptr);
        }

        /**
         * Every read fills four bytes, 255, 128, 0 and 255, which the tests treat as the video's
         * sampled pixel.
         */
        @Implementation
        protected static void glReadPixels(int x, int y, int w, int h, int format, int type, Buffer pixels) {
            ((ByteBuffer) pixels).put(new byte[] {(byte) 255, (byte) 128, 0, (byte) 255});
        }

        /** What the last frame's left and right eye drew with. */
        static List<Object> eye(boolean left) {
            // The last marker starts the right eye and the marker before it starts the left: with
            // markers at 10 and 20 in a 30-entry trace, the left eye is entries 10 to 19 and the
            // right eye is 20 to 29.
            int right = trace.lastIndexOf("eye");
            int start = left ? trace.subList(0, right).lastIndexOf("eye") : right;
            return trace.subList(start, left ? right : trace.size());
        }
    }

    @Test
    @Config(shadows = GlTrace.class)
    public void screenDrawsEachEyesHalfAndTheVideoTintsTheRoom() {
        Bundle extras = new Bundle();
        extras.putInt("3DType", 1);
        MediaView3D app = host.start(extras);
        Object screen = field(app.mRenderer, "mScreen");
        // With 3DType 1, the left eye must draw with the screen's left texture buffer and the
        // right eye with its right one.
        assertTrue(GlTrace.eye(true).contains(field(screen, "mScreenLeftTextureBuffer")));
        assertTrue(GlTrace.eye(false).contains(field(screen, "mScreenRightTextureBuffer")));
        // The room's light colour is the read pixel divided by 255 per channel: 255, 128, 0 and
        // 255 give 1, 128/255, 0 and 1.
        assertArrayEquals(new float[] {1f, 128 / 255f, 0f, 1f},
                (float[]) field(field(app.mRenderer, "mThemeBox"), "mLightColor"), 1e-6f);
    }

    @Test
    @Config(shadows = GlTrace.class)
    public void sphereDrawsEachEyesHalfAndTheReticleFollowsTheGaze() {
        Bundle extras = new Bundle();
        extras.putBoolean("is360", true);
        extras.putInt("3DType", 2);
        MediaView3D app = host.start(extras);
        Object sphere = field(app.mRenderer, "mSphere");
        // With 3DType 2 on the sphere, the left eye must read the top-half buffer and the right
        // eye the bottom-half one.
        assertTrue(GlTrace.eye(true).contains(field(sphere, "mTextureTopBuffer")));
        assertTrue(GlTrace.eye(false).contains(field(sphere, "mTextureBottomBuffer")));

        host.look(0, 0);
        tap(app);
        host.look(0.3, 0.2);
        // The reticle stands 0.8 along the gaze: at yaw 0.3 and pitch 0.2 that is x -0.8 sin 0.3
        // cos 0.2, y 0.8 sin 0.2 and z -0.8 cos 0.3 cos 0.2, within 0.02.
        float[] p = where(field(app.mRenderer, "mReticle"));
        assertArrayEquals(new float[] {(float) (-0.8 * Math.sin(0.3) * Math.cos(0.2)), (float) (0.8 * Math.sin(0.2)),
                (float) (-0.8 * Math.cos(0.3) * Math.cos(0.2))}, Arrays.copyOf(p, 3), 0.02f);
        // With nothing to pick, the reticle stays.
        tap(app);
        host.look(-0.3, 0);
        // Compared with no tolerance against the place read before the second tap and turn.
        assertArrayEquals(p, where(field(app.mRenderer, "mReticle")), 0f);
    }
}
