/*
 * Checks the rules under the theme, view-mode, 360 and sound behaviour on the renderer, screen,
 * pick and preference classes, mostly without starting the app. The rules cover how the screen's
 * shape follows the video size and 3D format, which draw mode a renderer starts in, what each
 * theme stores and reports, where 360 panels anchor for a head pose, and which box a view ray
 * picks. Only the theme test starts the app through Host, since it reads the player's sound fields
 * and the usage broadcasts. Case tables are read row by row, with field() reading private state.
 */
package com.lge.hmdplayer;

import static com.lge.hmdplayer.Host.field;
import static com.lge.hmdplayer.ThemeModeSoundTest.sound;
import static com.lge.hmdplayer.ThemeModeSoundTest.usage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.content.Context;
import android.opengl.Matrix;

import com.lge.hmdplayer.opengl.VideoGlRenderer;
import com.lge.hmdplayer.opengl.VideoGlRenderer.DRAW_VIDEO_MODE;
import com.lge.hmdplayer.opengl.model.Intersect;
import com.lge.hmdplayer.opengl.model.Model;
import com.lge.hmdplayer.opengl.model.Model.real3D_type;
import com.lge.hmdplayer.opengl.model.ModelType;
import com.lge.hmdplayer.opengl.model.PickableObject;
import com.lge.hmdplayer.opengl.model.Screen;
import com.lge.hmdplayer.opengl.model.basic.Quad;
import com.lge.hmdplayer.opengl.model.theme.ThemeInfo.THEME_TYPE;
import com.lge.hmdplayer.opengl.model.theme.ThemePref;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

/** The rules the theme, mode, 360 and sound jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class ThemeModeSoundRulesTest {
    /**
     * The Robolectric application, used by every object the tests build directly.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void screenHalvesOnlyTheDoubledSideOfA3DFrame() {
        // The screen's size and placement values are fixed, so only the video size and the format
        // vary between rows.
        Screen screen = new Screen(ctx, 3.7627203f, 2.0260801f, -0.8442f, -2.9850001f, 500f);
        // width, height, format, and the picture's shape that results
        Object[][] cases = {
                {3840, 1080, real3D_type.REAL3D_TYPE_SBS_LR, 16 / 9f},
                {1920, 1080, real3D_type.REAL3D_TYPE_SBS_LR, 16 / 9f},
                {1920, 2160, real3D_type.REAL3D_TYPE_TB, 16 / 9f},
                {1920, 1080, real3D_type.REAL3D_TYPE_TB, 16 / 9f},
                {3840, 1080, real3D_type.REAL3D_TYPE_ORIGINAL, 32 / 9f},
        };
        for (Object[] c : cases) {
            // Size is set before the format in each row. Worked rows: 3840x1080 side-by-side
            // halves the width to 1920:1080, giving 16/9; 1920x2160 top-bottom halves the height
            // to the same 16/9; 1920x1080 in either 3D format stays 16/9 instead of being halved
            // to 8/9 or 32/9; 3840x1080 as original keeps 32/9.
            screen.setVideoSize((int) c[0], (int) c[1]);
            screen.set3DFormat((real3D_type) c[2]);
            // The shape is the private width over the private height, compared to within 1e-3.
            float shape = (float) field(screen, "mScreenWidth") / (float) field(screen, "mScreenHeight");
            assertEquals(Arrays.toString(c), (float) c[3], shape, 1e-3f);
        }
    }

    @Test
    public void contentAndFormatGiveTheStartingMode() {
        Object[][] cases = {
                {false, real3D_type.REAL3D_TYPE_ORIGINAL, DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL},
                {false, real3D_type.REAL3D_TYPE_TB, DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL},
                {true, real3D_type.REAL3D_TYPE_ORIGINAL, DRAW_VIDEO_MODE.DRAW_MODE_2D_VR},
                {true, real3D_type.REAL3D_TYPE_SBS_LR, DRAW_VIDEO_MODE.DRAW_MODE_3D_VR},
        };
        for (Object[] c : cases) {
            // The boolean marks 360 content; the expected mode is ORIGINAL or VR by that boolean,
            // and 2D or 3D by whether the format is ORIGINAL.
            VideoGlRenderer r = new VideoGlRenderer(ctx, (boolean) c[0], THEME_TYPE.THEATER, null, (real3D_type) c[1]);
            assertEquals(c[2], field(r, "mCurrentDrawVideoMode"));
            // The format must land in the VR field for 360 content and in the original field
            // otherwise.
            assertEquals(c[1], field(r, (boolean) c[0] ? "mVRReal3DMode" : "mOriginalReal3DMode"));
        }
    }

    @Test
    public void eachThemeHasItsPresetLabelAndStoredId() throws Exception {
        File video = File.createTempFile("movie", ".mp4");
        Files.write(video.toPath(), new byte[64]);
        Host host = new Host(video, 600000, 0);
        MediaView3D app = host.start(null);
        // Theme resources load over frames, so it runs up to 300 steps of 32 ms until all four are
        // in the map.
        for (int i = 0; i < 300 && ((Map<?, ?>) field(app.mRenderer, "mThemeResourceHashmap")).size() < 4; i++) {
            host.run(32);
        }
        String[] labels = {"Simple", "Theater", "Home", "Planet"};
        // Both arrays are indexed by the theme's ordinal; HOME_THEATER, ordinal 2, expects the
        // label Home, sound preset 3 and stored id 2.
        int[] presets = {0, 2, 3, 4};
        for (THEME_TYPE t : new THEME_TYPE[] {THEME_TYPE.SIMPLE_SCREEN, THEME_TYPE.HOME_THEATER,
                THEME_TYPE.PLANET_THEATER, THEME_TYPE.THEATER}) {
            app.mRenderer.changeTheme(t);
            host.run(32);
            assertEquals(t, field(app.mRenderer, "mThemeID"));
            // sound(host)[4] is the preset, the last of the five sound fields.
            assertEquals(presets[t.ordinal()], sound(host)[4]);
            assertEquals(labels[t.ordinal()], usage("360VR_Theme_change").getStringExtra("extend_text"));
            assertEquals(t.ordinal(), new ThemePref(ctx).getThemeId(-1));
        }
        // A stored id that is no theme gives the default.
        new ThemePref(ctx).setThemeId(THEME_TYPE.values().length);
        assertEquals(1, new ThemePref(ctx).getThemeId(1));
    }

    @Test
    public void panelsAnchorWhereTheHeadLooksWithPitchClamped() {
        VideoGlRenderer r = new VideoGlRenderer(ctx, true, THEME_TYPE.THEATER, (t, d) -> { }, real3D_type.REAL3D_TYPE_ORIGINAL);
        // Anchors sit 0.8 along the gaze, with pitch clamped to 0.5 radians: pitch 1.2 gives y 0.8
        // sin 0.5 and z -0.8 cos 0.5, and -1.2 mirrors y; yaw pi/2 at pitch 0.3 swings the anchor
        // to x -0.8 cos 0.3 with z 0.
        float[][] cases = { // pitch, yaw, then the anchor x, y, z
                {1.2f, 0f, 0f, 0.8f * (float) Math.sin(0.5), -0.8f * (float) Math.cos(0.5)},
                {-1.2f, 0f, 0f, -0.8f * (float) Math.sin(0.5), -0.8f * (float) Math.cos(0.5)},
                {0.3f, (float) Math.PI / 2, -0.8f * (float) Math.cos(0.3), 0.8f * (float) Math.sin(0.3), 0f},
        };
        for (float[] c : cases) {
            // The first two entries are pitch and yaw from the row; the third is 0.
            r.relocatePosition(new float[] {c[0], c[1], 0f});
            assertEquals(c[2], (float) field(r, "mX"), 1e-5f);
            assertEquals(c[3], (float) field(r, "mY"), 1e-5f);
            assertEquals(c[4], (float) field(r, "mZ"), 1e-5f);
        }
        // Panels already up keep their anchor.
        r.setControllerVisible(true);
        // The last row left mZ at 0, and a free move to pitch 0 and yaw 0 would set it to -0.8, so
        // reading 0 shows the anchor held while the controller is visible.
        r.relocatePosition(new float[] {0f, 0f, 0f});
        assertEquals(0f, (float) field(r, "mZ"), 1e-5f);
        // Outside 360 there is no anchor to move.
        VideoGlRenderer flat = new VideoGlRenderer(ctx, false, THEME_TYPE.THEATER, null, real3D_type.REAL3D_TYPE_ORIGINAL);
        flat.relocatePosition(new float[] {0.3f, 1f, 0f});
        // A flat renderer's mZ must stay exactly 0, even for a pose that would move a 360 anchor.
        assertEquals(0f, (float) field(flat, "mZ"), 0f);
    }

    /** A button of width 0.1 standing straight ahead at x. */
    private PickableObject button(float x) {
        PickableObject b = new PickableObject(ctx, ModelType.PLAY, new Quad());
        b.getTransform().initScale(0.1f, 0.1f, 1f);
        b.getTransform().initTranslate(x, 0f, 0f);
        b.getTransform().setTempCalcMatrixToInit();
        b.getTransform().calcRelocation(0f, 0f, -0.8f, false);
        return b;
    }

    @Test
    public void rayAlongTheViewAxisPicksTheLastBoxItCrosses() {
        float[] viewProjection = new float[16];
        // A 90-degree square projection; through its inverse, the screen centre becomes a ray
        // straight down -z, the view axis.
        Matrix.perspectiveM(viewProjection, 0, 90f, 1f, 0.1f, 100f);
        Model[] picked = new Model[1];
        Intersect intersect = new Intersect();
        // The callback stores each picked model, so picked[0] shows whether a pick was reported.
        intersect.intersect(m -> picked[0] = m);
        PickableObject ahead = button(0f);
        PickableObject aside = button(0.2f);
        PickableObject offCentre = button(-0.03f);

        // At x 0.2 the aside box spans 0.15 to 0.25 and misses the axis, so the ahead box,
        // spanning -0.05 to 0.05, is the pick.
        assertSame(ahead, intersect.intersectChecking(new ArrayList<>(Arrays.asList(ahead, aside)), viewProjection));
        assertSame(ahead, picked[0]);
        // The hit's place across the box: its middle, then its right part.
        assertEquals(0.5f, intersect.getMovingRatio(), 1e-3f);
        assertEquals(0.435f, intersect.getOffsetValue(), 0f);
        // Both ahead and offCentre cross the axis, and the one later in the list wins.
        assertSame(offCentre, intersect.intersectChecking(new ArrayList<>(Arrays.asList(ahead, offCentre)), viewProjection));
        assertEquals(0.8f, intersect.getMovingRatio(), 1e-3f);
        assertEquals(0.45f, intersect.getOffsetValue(), 0f);

        // Cleared so the null results below can also show that no pick was reported.
        picked[0] = null;
        assertNull(intersect.intersectChecking(new ArrayList<>(Arrays.asList(aside)), viewProjection));
        // A matrix that cannot be inverted gives no ray.
        assertNull(intersect.intersectChecking(new ArrayList<>(Arrays.asList(ahead)), new float[16]));
        assertNull(picked[0]);
    }
}
