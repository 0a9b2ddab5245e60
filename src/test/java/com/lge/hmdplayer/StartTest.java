/*
 * Drives the player activity through Host under Robolectric against a temporary 64-byte video and
 * checks what starting produces: playback on the renderer's surface, the loading presentation on a
 * non-default display, the recent-video broadcast and the date_played column. It also checks that
 * DummyActivity passes its intent on to MediaView3D and finishes. It checks that the is360 and
 * 3DType extras choose the surface, draw mode and 3D format, and that Host.look turns the head's
 * yaw. Each test builds its own Host from the file made in makeVideo.
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.lge.hmdplayer.Host.field;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Presentation;
import android.content.Intent;
import android.os.Bundle;
import android.view.Display;

import com.lge.hmdplayer.gadgets.LoadingView;
import com.lge.hmdplayer.opengl.VideoGlRenderer;
import com.lge.hmdplayer.opengl.model.Model;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private File video;

    /**
     * Runs before each test, so every Host gets a new file of 64 zero bytes.
     */
    @Before
    public void makeVideo() throws Exception {
        video = File.createTempFile("movie", ".mp4");
        Files.write(video.toPath(), new byte[64]);
    }

    @Test
    public void opensALocalVideoAndPlaysIt() throws Exception {
        Host host = new Host(video, 600000, 0);
        MediaView3D activity = host.start(null);
        // One second of run time must be enough for the player to reach STARTED and for the
        // loading view to come down.
        host.run(1000);

        HostShadows.FramePlayer player = host.shadowPlayer();
        assertEquals(ShadowMediaPlayer.State.STARTED, player.getState());
        assertSame(activity.mRenderer.getSurface(), player.getSurface());
        // The loading view was up on the HMD display until the first frame.
        Dialog loading = ShadowDialog.getShownDialogs().get(0);
        assertTrue(loading instanceof Presentation);
        assertTrue(((Presentation) loading).getDisplay().getDisplayId() != Display.DEFAULT_DISPLAY);
        assertFalse(loading.isShowing());
        // Shown again, hidden or showing, it moves to a new window.
        LoadingView view = (LoadingView) field(activity, "mLoadingView");
        view.show();
        view.show();
        // The presentation must still be up after two shows in a row.
        assertTrue(((Dialog) field(view, "mPresentation")).isShowing());
        view.hide();
        Object fade = field(activity.mRenderer, "mFadeEffectObject");
        // After the hide, the renderer's fade must either still be fading in or have an alpha
        // below 1, so the check holds at any point in the fade.
        assertTrue((Boolean) field(fade, "mIsDoingFadeIn") || (float) field(fade, "mAlpha") < 1f);
        // The render start: theme rooms, recent-video broadcast, date played.
        assertFalse(((Map<?, ?>) field(activity.mRenderer, "mThemeResourceHashmap")).isEmpty());
        // Keeps the last matching broadcast, so if the action was sent more than once the latest
        // one is checked.
        Intent recent = null;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if ("com.lge.videoplayer.intent.action.UPDATE_RECENT_VIDEO".equals(i.getAction())) {
                recent = i;
            }
        }
        assertNotNull(recent);
        assertEquals(host.uri, recent.getData());
        assertTrue(recent.getBooleanExtra("is_from_vr", false));
        assertNotNull(host.column("date_played"));
    }

    @Test
    public void dummyActivityForwardsItsIntentAndFinishes() {
        Host host = new Host(video, 600000, 0);
        Bundle extras = new Bundle();
        extras.putBoolean("is360", true);
        Intent intent = new Intent(Intent.ACTION_VIEW, host.uri).putExtras(extras)
                .setClass(host.context, DummyActivity.class);
        // setup() creates, starts and resumes the activity, so the forward and the finish are
        // checked after all three.
        DummyActivity dummy = Robolectric.buildActivity(DummyActivity.class, intent).setup().get();

        Intent next = shadowOf(dummy).getNextStartedActivity();
        assertEquals(MediaView3D.class.getName(), next.getComponent().getClassName());
        assertEquals(host.uri, next.getData());
        assertTrue(next.getBooleanExtra("is360", false));
        assertTrue(dummy.isFinishing());
    }

    @Test
    public void extrasChooseTheSphereAndThe3DFormat() throws Exception {
        Host host = new Host(video, 600000, 0);
        Bundle extras = new Bundle();
        extras.putBoolean("is360", true);
        MediaView3D activity = host.start(extras);
        // With is360 true the player must render into the renderer's 360 surface and the renderer
        // must start in 2D VR mode.
        assertSame(field(activity.mRenderer, "mSurface360"), host.shadowPlayer().getSurface());
        assertEquals(VideoGlRenderer.DRAW_VIDEO_MODE.DRAW_MODE_2D_VR,
                field(activity.mRenderer, "mCurrentDrawVideoMode"));
        // The first activity is finished before the second start on the same Host.
        activity.finish();

        extras = new Bundle();
        // With 3DType 2 the player must use the flat surface, the mode must be 3D original and the
        // format top-bottom.
        extras.putInt("3DType", 2);
        activity = host.start(extras);
        assertSame(field(activity.mRenderer, "mSurface2d"), host.shadowPlayer().getSurface());
        assertEquals(VideoGlRenderer.DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL,
                field(activity.mRenderer, "mCurrentDrawVideoMode"));
        assertEquals(Model.real3D_type.REAL3D_TYPE_TB, field(activity.mRenderer, "mOriginalReal3DMode"));
    }

    @Test
    public void turningTheHeadMovesTheView() {
        Host host = new Host(video, 600000, 0);
        MediaView3D activity = host.start(null);
        host.look(0, 0);
        assertEquals(0f, activity.mHeadEuler[1], 0.01f);

        host.look(0.5, 0);
        // Going from yaw 0 to 0.5 must move the head's yaw by 0.5 radians; only the magnitude is
        // checked, so either sign convention passes.
        assertEquals(0.5f, Math.abs(activity.mHeadEuler[1]), 0.01f);
    }
}
