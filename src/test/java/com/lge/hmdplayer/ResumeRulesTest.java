/*
 * Tests the rules under resume one at a time, without playback driving them: which bookmark is
 * stored and read back, when resume steps 5 s back, how a list reload matches a path, which player
 * actions the state checker allows, and which URIs count as streams. Host supplies the media store
 * row. Private members are reached with ReflectionHelpers, and waitForCompare waits for
 * CursorManager's query and compare thread.
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.lge.hmdplayer.gadgets.BookMark;
import com.lge.hmdplayer.gadgets.CursorManager;
import com.lge.hmdplayer.media.MediaPlayer3D;
import com.lge.hmdplayer.media.MediaPlayerStateChecker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

/** The rules that streaming, bookmark and resume rest on. */
@RunWith(RobolectricTestRunner.class)
public class ResumeRulesTest {

    @Test
    public void bookmarkNearTheEndOrPastTheDurationIsZero() {
        // The file need not exist, since Host only puts its path, name, parent and length in the
        // row.
        Host host = new Host(new File("/sdcard/Movies/a.mp4"), 60000, 0);
        BookMark bookmark = new BookMark(host.context);
        // With a 60000 ms video, 59001 lies 999 ms from the end and is stored as 0, while 59000, a
        // full 1000 ms from the end, is kept.
        bookmark.setBookMark(host.uri, 59001, 60000);
        assertEquals("0", host.column("bookmark"));
        bookmark.setBookMark(host.uri, 59000, 60000);
        assertEquals("59000", host.column("bookmark"));
        assertEquals(59000, bookmark.getBookMark(host.uri, null));
        // A resource URI has no media store row, and setBookMark reports false for it.
        assertFalse(bookmark.setBookMark(Uri.parse("android.resource://com.lge.hmdplayer/raw/demo"), 1000, 60000));

        // A mark past the duration reads as 0, from the item itself or from the list's row.
        bookmark.setBookMark(host.uri, 60001);
        assertEquals(0, bookmark.getBookMark(host.uri, null));
        try (Cursor row = host.context.getContentResolver().query(host.uri, null, null, null, null)) {
            row.moveToFirst();
            assertEquals(0, bookmark.getBookMark(host.uri, row));
            bookmark.setBookMark(host.uri, 60000);
            // requery reloads the open cursor so it sees the mark just written.
            row.requery();
            row.moveToFirst();
            // A mark equal to the duration is not past it, so it is read back as it is.
            assertEquals(60000, bookmark.getBookMark(host.uri, row));
        }
    }

    @Test
    public void fiveSecondsBackOnlyAfterARestartOfALongVideoPastTenSeconds() {
        Host host = new Host(new File("/sdcard/Movies/a.mp4"), 3000001, 0);
        MediaView3D activity = host.start(null);
        assertFalse(flexible(activity, 10001));
        // Sets bit 1 (value 2) of mActivityFlag, which this test takes as a restart, through
        // MediaView3DBase where the field is declared.
        ReflectionHelpers.setField(MediaView3DBase.class, activity, "mActivityFlag",
                (Integer) ReflectionHelpers.getField(activity, "mActivityFlag") | (1 << 1));
        assertTrue(flexible(activity, 10001));
        // The position must be past 10000 ms, not equal to it.
        assertFalse(flexible(activity, 10000));
        // Lowering the registered duration to exactly 3000000 ms turns the step back off, so the
        // video must run longer than 3000000 ms.
        host.media.duration = 3000000;
        assertFalse(flexible(activity, 10001));
    }

    /**
     * Calls the private method on its declaring class with an int argument and returns its boolean
     * answer.
     */
    static boolean flexible(MediaView3D activity, int position) {
        return ReflectionHelpers.callInstanceMethod(MediaView3DBase.class, activity,
                "isFlexibleBookmarkNeeded", ClassParameter.from(int.class, position));
    }

    @Test
    public void reloadFindsTheFileByItsExactPath() throws Exception {
        Host host = new Host(new File("/sdcard/Movies/a.mp4"), 60000, 0);
        ContentValues row = new ContentValues();
        // A second row whose path starts with the first's and which sits in bucket 7, while the
        // first row's bucket is the hash of its parent path.
        row.put("_data", "/sdcard/Movies/a.mp4.part");
        row.put("bucket_id", 7);
        host.context.getContentResolver().insert(Uri.parse("content://media/external/video/media"), row);

        // Only the exact path matches with bucket -1, and a prefix does not; asking in bucket 7
        // misses the a.mp4 row, which is not in that bucket.
        assertTrue(reload(host, "/sdcard/Movies/a.mp4", -1));
        assertFalse(reload(host, "/sdcard/Movies/a", -1));
        assertFalse(reload(host, "/sdcard/Movies/a.mp4", 7));
    }

    @Test
    public void aQueryThatGivesNoCursorFindsNoMatch() throws Exception {
        Host host = new Host(new File("/sdcard/Movies/a.mp4"), 60000, 0);
        CursorManager cursors = new CursorManager(host.context, "/sdcard/Movies/a.mp4", -1, null);
        waitForCompare(host, cursors);
        AtomicReference<Boolean> found = new AtomicReference<>();
        // The listener is set directly, since only the query callback is driven here.
        ReflectionHelpers.setField(cursors, "mReloadListener", (CursorManager.ReloadCompleteListener) found::set);
        // A failed query: the handler delivers no cursor.
        ReflectionHelpers.<CursorManager.QueryCompleteListener>getField(cursors, "mQueryCompleteListener")
                .onQueryComplete(0, null, null);
        waitForCompare(host, cursors);
        // The listener hears false rather than never being called.
        assertEquals(false, found.get());
    }

    static boolean reload(Host host, String path, int bucket) throws InterruptedException {
        CursorManager cursors = new CursorManager(host.context, path, bucket, null);
        waitForCompare(host, cursors);
        AtomicReference<Boolean> found = new AtomicReference<>();
        cursors.reload(found::set);
        waitForCompare(host, cursors);
        cursors.closeCursor();
        return found.get();
    }

    /**
     * One 16 ms step lets the query result reach the main looper; the compare thread, once
     * started, is joined for up to 5 s.
     */
    static void waitForCompare(Host host, CursorManager cursors) throws InterruptedException {
        host.run(16);
        Thread compare = ReflectionHelpers.getField(cursors, "mCursorCompareThread");
        if (compare != null) {
            compare.join(5000);
        }
    }

    @Test
    public void aPausedPlayerGivesItsPositionAndAStoppedOneIsReleased() {
        MediaPlayerStateChecker state = new MediaPlayerStateChecker();
        // Steps 1, 2, 4 and 8 in order leave a player that may not yet report its position; the
        // asserts show each canDoAction call also moves the state on, so their order matters.
        for (int step : new int[] {1, 2, 4, 8}) {
            state.changeState(step);
        }
        assertFalse(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_GET_CURRENT_POSITION));
        assertTrue(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_PLAY));
        assertTrue(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_PAUSE));
        assertTrue(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_GET_CURRENT_POSITION));
        assertTrue(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_STOP));
        assertFalse(state.isReleased());
        assertTrue(state.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_RELEASE));
        assertTrue(state.isReleased());
    }

    @Test
    public void onlyHttpAndHttpsAreStreams() {
        // Host is built here only for its context and media registration; the other two arguments
        // are null.
        MediaPlayer3D player = new MediaPlayer3D(new Host(Uri.parse("http://example.com/a.mp4"), 1000).context,
                null, null);
        assertTrue(player.getStreamingPlayerType(Uri.parse("http://example.com/a.mp4")));
        assertTrue(player.getStreamingPlayerType(Uri.parse("https://example.com/a.mp4")));
        assertFalse(player.getStreamingPlayerType(Uri.parse("rtsp://example.com/a.mp4")));
        assertFalse(player.getStreamingPlayerType(Uri.parse("content://media/external/video/media/1")));
        assertFalse(player.getStreamingPlayerType(Uri.parse("file:///sdcard/a.mp4")));
        assertFalse(player.getStreamingPlayerType(Uri.parse("/sdcard/a.mp4")));
        assertFalse(player.getStreamingPlayerType(null));
    }
}
