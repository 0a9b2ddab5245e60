/*
 * Runs the whole activity through stop, restart and reload to check where playback resumes.
 * Streams keep their position in memory and local files resume from the media store bookmark. A
 * finished or vanished file ends the activity, and a bundled resource plays with no list or
 * bookmark. Every test uses StreamPlayer, which holds the surface back until the player has
 * prepared, and ShadowLog entries show that bookmark code did not run.
 */
package com.lge.hmdplayer;

import static com.lge.hmdplayer.Host.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Surface;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.State;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.concurrent.CountDownLatch;

/** Streaming, bookmark and resume, retail mode: each through the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ResumeTest.StreamPlayer.class)
public class ResumeTest {

    /** A stream's decoder draws no frame before it has prepared. */
    @Implements(MediaPlayer.class)
    public static class StreamPlayer extends HostShadows.FramePlayer {
        /**
         * The surface handed over before preparation, held for invokePreparedListener; set to null
         * when setSurface comes after preparation.
         */
        private Surface mPending;

        @Implementation
        @Override
        protected void setSurface(Surface surface) {
            // Before prepare the surface is held, so FramePlayer's frame post does not fire yet;
            // after prepare it goes straight through.
            mPending = isPrepared() ? null : surface;
            if (mPending == null) {
                super.setSurface(surface);
            }
        }

        @Override
        public void invokePreparedListener() {
            // The held surface reaches FramePlayer before the prepared listener runs, so the first
            // frame is already posted when the app hears of preparation.
            if (mPending != null) {
                super.setSurface(mPending);
            }
            super.invokePreparedListener();
        }
    }


    static boolean logged(String tag, String text) {
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The tag is matched by suffix and the message by substring.
            if (item.tag.endsWith(tag) && item.msg.contains(text)) {
                return true;
            }
        }
        return false;
    }

    /** Lets the list query come back and the compare thread report to the reload listener. */
    static void reload(Host host, MediaView3D activity) throws InterruptedException {
        Object cursors = field(activity, "mCursorManager");
        // At most 300 steps of 16 ms, about 4.8 s of device time, until the manager has cleared
        // its reload listener; each step joins the compare thread for up to 2 s.
        for (int i = 0; i < 300 && field(cursors, "mReloadListener") != null; i++) {
            host.run(16);
            Thread compare = (Thread) field(cursors, "mCursorCompareThread");
            if (compare != null) {
                compare.join(2000);
            }
        }
        // A further 100 ms lets the main looper act on the reload result.
        host.run(100);
    }

    static File video() throws Exception {
        File f = File.createTempFile("movie", ".mp4");
        // The file is empty; only its path reaches the media store row.
        f.deleteOnExit();
        return f;
    }

    @Test
    public void streamConnectsPreparesAsynchronouslyAndBuffers() {
        Host host = new Host(Uri.parse("http://example.com/movie.mp4"), 600000);
        // Preparation takes 2 s, so after start's own 500 ms the stream is still preparing.
        host.media.setPreparationDelay(2000);
        StreamingPlayer3D activity = host.start(StreamingPlayer3D.class, null);
        assertEquals(State.PREPARING, host.shadowPlayer().getState());
        assertTrue((Boolean) field(activity.mRenderer, "mShowConnectingPopup"));

        host.run(2000);
        assertEquals(State.STARTED, host.shadowPlayer().getState());
        assertFalse((Boolean) field(activity.mRenderer, "mShowConnectingPopup"));

        // The stream stalls while it buffers, and goes on when buffering ends.
        host.shadowPlayer().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        // The decoder is stalled by hand here, and the app must start it again when buffering
        // ends.
        host.player.pause();
        assertTrue((Boolean) field(activity.mRenderer, "mShowBufferingPopup"));
        host.shadowPlayer().invokeInfoListener(MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        assertFalse((Boolean) field(activity.mRenderer, "mShowBufferingPopup"));
        assertEquals(State.STARTED, host.shadowPlayer().getState());

        // 60 % buffered reaches the progress bar once the controller is shown.
        ((MediaPlayer.OnBufferingUpdateListener) field(host.player, "mOnBufferingUpdateListener"))
                .onBufferingUpdate(host.player, 60);
        // Enter shows the controller, and 600 ms let its second bar take the 60 percent given
        // above as 0.6.
        activity.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        host.run(600);
        assertEquals(0.6f, (Float) field(activity.mRenderer, "mSecondProgressbarPosition"), 0.001f);
    }

    @Test
    public void streamKeepsItsPositionOverStopAndRestart() {
        Host host = new Host(Uri.parse("https://example.com/movie.mp4"), 600000);
        host.start(null);
        host.run(2000);
        host.controller.pause();
        // The position at pause, read before stop releases the player into the END state.
        int kept = host.shadowPlayer().getCurrentPositionRaw();
        host.controller.stop();
        assertEquals(State.END, host.shadowPlayer().getState());

        MediaPlayer old = host.player;
        host.media.setPreparationDelay(1000);
        MediaView3D activity = host.controller.restart().resume().get();
        assertNotSame(old, host.player);
        assertTrue((Boolean) field(activity.mRenderer, "mShowConnectingPopup"));
        host.run(1500);
        assertEquals(State.STARTED, host.shadowPlayer().getState());
        int position = host.shadowPlayer().getCurrentPositionRaw();
        // Resumed from kept and played at most 1500 ms since, so the position lies in [kept, kept
        // + 1500).
        assertTrue(position + " after " + kept, position >= kept && position < kept + 1500);

        // Another stream, given after a stop, starts from its beginning.
        Uri next = Uri.parse("https://example.com/next.mp4");
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(host.context, next),
                new ShadowMediaPlayer.MediaInfo(600000, 0));
        // A new VIEW intent for another stream after stop replaces the old one, which must then
        // start near 0.
        host.controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, next)).restart().resume();
        host.run(500);
        assertEquals(State.STARTED, host.shadowPlayer().getState());
        assertTrue(host.shadowPlayer().getCurrentPositionRaw() < 1000);

        // Prepared while the activity is paused, the stream does not start.
        host.controller.pause().stop().restart().resume().pause();
        host.run(1500);
        assertEquals(State.PREPARED, host.shadowPlayer().getState());
        // No step of this stream test writes a bookmark.
        assertFalse(logged("BookMark", "setBookMark"));
    }

    @Test
    public void localFileResumesFromItsBookmark() throws Exception {
        Host host = new Host(video(), 4000000, 600000);
        MediaView3D activity = host.start(null);
        host.run(1000);
        int position = host.shadowPlayer().getCurrentPositionRaw();
        // The 600000 ms bookmark plus up to 2 s of play.
        assertTrue(position + "", position > 600000 && position < 602000);
        host.controller.pause().stop();
        assertEquals(String.valueOf(position), host.column("bookmark"));

        // After a restart the list is reloaded and the player rebuilt 5 s before the mark, here
        // after the surface is back.
        MediaPlayer old = host.player;
        CountDownLatch surfaced = new CountDownLatch(1);
        // A player created off the main thread waits until the first frame step after resume has
        // passed; one created on the main thread goes on at once.
        ShadowMediaPlayer.setCreateListener((p, shadow) -> {
            host.player = p;
            try {
                if (Looper.myLooper() != Looper.getMainLooper()) {
                    surfaced.await();
                }
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        host.controller.restart().resume();
        host.run(16);
        surfaced.countDown();
        reload(host, activity);
        assertNotSame(old, host.player);
        // Exactly 5 s before the stored mark, since the video runs 4000000 ms, over 3000000, and
        // the mark is past 10 s.
        assertEquals(position - 5000, host.shadowPlayer().getCurrentPositionRaw());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void completionResetsTheBookmarkAndFinishes() throws Exception {
        Host host = new Host(video(), 3000, 1000);
        MediaView3D activity = host.start(null);
        // With start's 500 ms, 2500 ms more reach the 3000 ms end.
        host.run(2500);
        assertTrue(activity.isFinishing());
        host.controller.pause().stop();
        // Completion leaves the bookmark at 0 even though the video started from a 1000 ms mark.
        assertEquals("0", host.column("bookmark"));
    }

    @Test
    public void fileGoneFromTheListFinishesOnRestart() throws Exception {
        Host host = new Host(video(), 600000, 0);
        MediaView3D activity = host.start(null);
        host.controller.pause().stop();
        // The row disappears while the activity is stopped, so the reload on restart finds no
        // match.
        host.context.getContentResolver().delete(host.uri, null, null);
        host.controller.restart().resume();
        reload(host, activity);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void retailModePlaysWithoutListOrBookmarkAndFinishesOnStop() {
        Host host = new Host(Uri.parse("android.resource://com.lge.hmdplayer/raw/demo"), 60000);
        MediaView3D activity = host.start(null);
        assertEquals(State.STARTED, host.shadowPlayer().getState());
        assertNull(field(activity, "mCursorManager"));
        // No resetTimer and no setBookMark lines are logged, so neither runs for the resource.
        assertFalse(logged("MediaView3DBase", "resetTimer"));
        host.controller.pause().stop();
        assertFalse(logged("BookMark", "setBookMark"));
        assertTrue(activity.isFinishing());
    }
}
