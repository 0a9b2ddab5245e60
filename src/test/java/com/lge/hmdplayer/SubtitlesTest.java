/*
 * Runs the player with subtitles from two sources: a SAMI file with the video's base name in the
 * same temp directory, and timed-text tracks that a shadow MediaPlayer reports and feeds. Helpers
 * read what the app shows, which is the subtitle TextView and the bitmap on the 2D subtitle model.
 * untilShown runs frames until both agree on a text. The SAMI test holds the player before the
 * first cue until parsing is done, then checks that each cue appears within its time window,
 * including after a seek. The track tests check that the first timed-text track is selected when
 * no readable file sits beside the video.
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.widget.TextView;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.opengl.model.theme.ThemeInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Subtitles from a file beside the video and from the video's own tracks, in the running app. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SubtitlesTest.TrackPlayer.class)
public class SubtitlesTest {

    /** The decoder's part for a video with its own subtitle tracks: the track list and its cues. */
    @Implements(MediaPlayer.class)
    public static class TrackPlayer extends HostShadows.FramePlayer {
        /**
         * Static so a test can set it before the app asks for tracks; setUp resets it to empty, or
         * it would carry over between tests.
         */
        static int[] types = {};
        /**
         * Records every index the app selects, in order, instead of switching tracks.
         */
        final List<Integer> selected = new ArrayList<>();
        /**
         * The app's listener, kept so a test can push cues by calling it directly.
         */
        MediaPlayer.OnTimedTextListener cues;

        @Implementation
        protected MediaPlayer.TrackInfo[] getTrackInfo() {
            // One TrackInfo per entry in types, built through the hidden (int, MediaFormat)
            // constructor; the int is the track type, so {1, 2, 3, 3} by MediaPlayer.TrackInfo's
            // constants is video, audio and two timed-text tracks.
            MediaPlayer.TrackInfo[] info = new MediaPlayer.TrackInfo[types.length];
            for (int i = 0; i < types.length; i++) {
                info[i] = ReflectionHelpers.callConstructor(MediaPlayer.TrackInfo.class,
                        ClassParameter.from(int.class, types[i]),
                        ClassParameter.from(MediaFormat.class, new MediaFormat()));
            }
            return info;
        }

        @Implementation
        protected void selectTrack(int index) {
            selected.add(index);
        }

        @Implementation
        protected void setOnTimedTextListener(MediaPlayer.OnTimedTextListener listener) {
            cues = listener;
        }
    }

    private File dir;

    @Before
    public void setUp() throws Exception {
        TrackPlayer.types = new int[0];
        dir = Files.createTempDirectory("subtitles").toFile();
    }

    /**
     * Writes the text in the given charset, so the app's charset detection meets real encoded
     * bytes; an empty text gives an empty file, which is used for the video.
     */
    private File file(String name, String text, String charset) throws Exception {
        File f = new File(dir, name);
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(text.getBytes(charset));
        }
        return f;
    }

    private static String shown(MediaView3D view) {
        return ((TextView) view.findViewById(R.id.subtitle_text)).getText().toString();
    }

    /** The bitmap the 2D subtitle model draws. */
    private static Bitmap drawn(MediaView3D view) {
        Object model = ReflectionHelpers.getField(view.mRenderer, "mSubtitleRenderModel2d");
        return ReflectionHelpers.getField(model, "sub");
    }

    /** The cue the subtitle timing loop stands at, or -2 while the file is not parsed yet. */
    private static int cueIndex(MediaView3D view) {
        // Reaches through the subtitle manager to the parsed data; a null subtitle system or null
        // data means parsing has not finished, reported as -2.
        Object play = Host.field(Host.field(view, "mSubtitleManager"), "mPlaySubtitle");
        Object system = Host.field(play, "mSubtitleSystem");
        Object data = system == null ? null : Host.field(system, "mSubtitleData");
        // KRCC is the paragraph class the SAMI file uses.
        return data == null ? -2 : ((SubtitleData) data).getIndex("KRCC");
    }

    /** Plays on until the subtitle shows this text (none: ""), then gives the player's position. */
    private static int untilShown(Host host, MediaView3D view, String text) {
        // Waits for the TextView and the bitmap to agree: the text must match, and a bitmap must
        // exist exactly when the text is not empty, so a shown text with no drawn bitmap yet keeps
        // the loop going.
        host.runUntil(() -> shown(view).equals(text) && (drawn(view) == null) == text.isEmpty());
        assertEquals(text, shown(view));
        assertEquals(text.isEmpty(), drawn(view) == null);
        return host.player.getCurrentPosition();
    }

    @Test
    public void smiBesideTheVideoShowsEachCueAtItsTime() throws Exception {
        // Cues at 2000 and 9000 ms carry text, and the &nbsp; cues at 6000 and 13000 ms clear it;
        // the file is written in EUC-KR and shares the video's base name.
        file("movie.smi", "<SAMI>\n<BODY>\n"
                + "<SYNC Start=2000><P Class=KRCC>안녕하세요, 반갑습니다.<br>오늘 날씨가 좋네요.\n"
                + "<SYNC Start=6000><P Class=KRCC>&nbsp;\n"
                + "<SYNC Start=9000><P Class=KRCC>우리는 내일 바다에 갑니다.\n"
                + "<SYNC Start=13000><P Class=KRCC>&nbsp;\n"
                + "</BODY>\n</SAMI>\n", "EUC-KR");
        Host host = new Host(file("movie.mp4", "", "UTF-8"), 60000, 0);
        MediaView3D view = host.start(null);
        // The br tag in the first cue is expected to become a line break.
        String first = "안녕하세요, 반갑습니다.\n오늘 날씨가 좋네요.";

        // Held before the first cue while the file is found, its charset guessed and parsed, and
        // the timing loop has placed itself there.
        view.mMediaPlayer3D.pause();
        view.mMediaPlayer3D.seekTo(1000);
        // -1 is waited for: the data is parsed and the timing loop stands before its first cue,
        // since the seek to 1000 ms puts it ahead of the 2000 ms cue.
        host.runUntil(() -> cueIndex(view) == -1);

        view.mMediaPlayer3D.start();
        int at = untilShown(host, view, first);
        // The position is read once the text appears, so it must fall inside the first cue's 2000
        // to 6000 ms window.
        assertTrue(at + " ms", at >= 2000 && at < 6000);
        // A theme change fits the shown subtitle to the new screen and keeps its bitmap.
        view.mRenderer.setCurrentTheme(ThemeInfo.THEME_TYPE.THEATER);
        // The bitmap is read after the theme change and must not have been recycled by it.
        assertFalse(drawn(view).isRecycled());
        at = untilShown(host, view, "");
        assertTrue(at + " ms", at >= 6000 && at < 9000);
        at = untilShown(host, view, "우리는 내일 바다에 갑니다.");
        assertTrue(at + " ms", at >= 9000 && at < 13000);

        // Seeking back to 3000 ms lands inside the first cue while the second text was showing, so
        // the first text must come back with the position between 3000 and 6000 ms.
        view.mMediaPlayer3D.seekTo(3000);
        at = untilShown(host, view, first);
        assertTrue(at + " ms", at >= 3000 && at < 6000);
        host.controller.pause().stop().destroy();
    }

    @Test
    public void theVideosOwnTrackIsUsedWhenNoFileIsBeside() throws Exception {
        // With no subtitle file beside clip.mp4, index 2, the first timed-text track, must be the
        // only one selected, and already when start returns.
        TrackPlayer.types = new int[] {1, 2, 3, 3};
        Host host = new Host(file("clip.mp4", "", "UTF-8"), 60000, 0);
        MediaView3D view = host.start(null);
        TrackPlayer player = Shadow.extract(host.player);
        assertEquals(List.of(2), player.selected);

        // The Java literal holds a backslash followed by n, not a newline; the shown text must
        // have a real line break in its place.
        player.cues.onTimedText(host.player, new TimedText("Line one\\nLine two", null));
        untilShown(host, view, "Line one\nLine two");
        // An empty cue must clear both the text and the bitmap.
        player.cues.onTimedText(host.player, new TimedText("", null));
        untilShown(host, view, "");
        host.controller.pause().stop().destroy();
    }

    @Test
    public void theVideosOwnTrackIsUsedWhenTheFileBesideCannotBeRead() throws Exception {
        TrackPlayer.types = new int[] {1, 2, 3, 3};
        // A TTML file cut off inside an attribute, so it cannot be parsed; the app must then fall
        // back to the video's own track.
        file("clip.xml", "<tt xml:lang=\"en\"><body><div><p begin=\"00:00:01:000\" end=\"00:00:02", "UTF-8");
        Host host = new Host(file("clip.mp4", "", "UTF-8"), 60000, 0);
        MediaView3D view = host.start(null);
        TrackPlayer player = Shadow.extract(host.player);
        // The selection is waited for here, rather than checked right after start as in the test
        // above, because the file beside is read first.
        host.runUntil(() -> !player.selected.isEmpty());
        assertEquals(List.of(2), player.selected);

        player.cues.onTimedText(host.player, new TimedText("Line one", null));
        untilShown(host, view, "Line one");
        host.controller.pause().stop().destroy();
    }
}
