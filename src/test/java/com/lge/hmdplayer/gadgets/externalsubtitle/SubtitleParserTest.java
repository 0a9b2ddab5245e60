/*
 * Feeds SMI, SRT and TTML text through the parsers and checks the cue lists and time lookups they
 * build in SubtitleData. Further tests call SubtitleSystem's private charset guess and parse
 * through Robolectric reflection, and also cover Downloader's cleanup of earlier subtitle files
 * and the tag stripping in removeNotPrintableText. Most checks flatten a language's cues with cues
 * into "start text" pairs, so one string comparison covers timing, order and text together. The
 * tests that run work on another thread pass the outcome back over a BlockingQueue polled for ten
 * seconds, so a hang fails the test instead of blocking the build.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.PlaySubtitle;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.SubtitleSystem;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleSync;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.SmiParser;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.SrtParser;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.TTMLParser;
import com.lge.hmdplayer.gadgets.externalsubtitle.util.Downloader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class SubtitleParserTest {

    private static SubtitleData smi(String text) throws Exception {
        // Encodes and decodes as UTF-8 on both sides, so Korean literals come through unchanged.
        return new SmiParser(new ByteArrayInputStream(text.getBytes("UTF-8")), "UTF-8").parse();
    }

    /** A language's cues as "start text|start text|...". */
    private static String cues(SubtitleData data, String lang) {
        StringBuilder sb = new StringBuilder();
        for (SubtitleSync sync : data.getSubtitleSyncList(lang)) {
            // Puts a separator only between entries; an empty list gives an empty string.
            sb.append(sb.length() > 0 ? "|" : "").append(sync.getStart()).append(' ').append(sync.getSubtitleString());
        }
        return sb.toString();
    }

    @Test
    public void smiCuesAreFoundByTime() throws Exception {
        SubtitleData data = smi("<SAMI>\n<BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>Hello\n"
                + "<SYNC Start=3000><P Class=KRCC>World\n"
                + "<SYNC Start=5000><P Class=KRCC>&nbsp;\n"
                + "</BODY>\n</SAMI>\n");

        // With a duration of 10000, the index lands on the last cue whose start is at or before
        // the time: 1500 falls in Hello, which starts at 1000.
        data.moveIndex(1500, "KRCC", 10000);
        assertEquals("Hello", data.getSubtitleString("KRCC"));
        data.moveIndex(3500, "KRCC", 10000);
        assertEquals("World", data.getSubtitleString("KRCC"));

        // Seeking back, before the first cue, past the last one and to the end.
        data.moveIndex(1000, "KRCC", 10000);
        assertEquals("Hello", data.getSubtitleString("KRCC"));
        // 500 comes before the first cue at 1000, so no cue is selected and the index is -1.
        data.moveIndex(500, "KRCC", 10000);
        assertEquals(-1, data.getIndex("KRCC"));
        data.moveIndex(3000, "KRCC", 10000);
        assertEquals("World", data.getSubtitleString("KRCC"));
        data.moveIndex(9999, "KRCC", 10000);
        // 9999 falls in the last cue, the blank that starts at 5000, which has index 2.
        assertEquals(2, data.getIndex("KRCC"));
        // With no later cue, the next start is the duration that was passed in.
        assertEquals(10000, data.getNextStart("KRCC", 10000));
        data.moveIndex(10000, "KRCC", 10000);
        // A time equal to the duration selects no cue.
        assertEquals(-1, data.getIndex("KRCC"));
    }

    @Test
    public void smiLanguagesQuotesEndTimesAndBreaks() throws Exception {
        SmiParser parser = new SmiParser(new ByteArrayInputStream(("<SAMI>\n<HEAD><TITLE>t</TITLE></HEAD>\n<BODY>\n"
                + "<SYNC Start=3000><P Class=ENCC>Later\n"
                + "<SYNC Start=\"1000\" End=2000><P Class=\"KR CC\">안녕<br><br><br>하세요\n"
                + "<SYNC Start=500><P Class=ENCC>Early\n"
                + "</BODY>\n</SAMI>\n").getBytes("UTF-8")), "UTF-8");
        // Cues appear out of order in the text, and the start 1000 and the class name are quoted;
        // the class "KR CC" contains a space.
        SubtitleData data = parser.parse();

        assertEquals("ENCC", parser.getFirstLanguage());
        // Lines up to the next sync join the cue; their tags go when it is shown.
        assertEquals("500 Early</BODY></SAMI>|3000 Later", cues(data, "ENCC"));
        // The space in "KR CC" is dropped, End=2000 adds no clearing cue, and three <br> become
        // one.
        assertEquals("1000 안녕<br>하세요", cues(data, "KRCC"));
        // A file without SAMI syncs gives no data.
        assertNull(smi("1\n00:00:01,000 --> 00:00:02,000\nHello\n"));
    }

    @Test
    public void smiSyncTagsClosedOnTheNextLine() throws Exception {
        // A SYNC tag whose closing > sits on the next line still yields its cue.
        assertEquals("1000 Hello", cues(smi("<SAMI>\n<BODY>\n<SYNC Start=1000\n><P Class=KRCC>Hello\n"), "KRCC"));
        SubtitleData data = smi("<SAMI>\n<BODY>\n"
                + "<SYNC Start=1000><P Class=KRCC>Hello\n"
                + "<SYNC Start=20000\n><P Class=KRCC>World\n"
                + "<SYNC Start=30000\nEnd=31000><P Class=KRCC>Bye\n");
        // An End attribute on the continuation line adds no extra cue either.
        assertEquals("1000 Hello|20000 World|30000 Bye", cues(data, "KRCC"));
    }

    @Test
    public void smiReadErrorEndsTheParse() throws Exception {
        FileInputStream in = new FileInputStream(File.createTempFile("movie", ".smi"));
        SmiParser parser = new SmiParser(in, "UTF-8");
        // Closing the stream before parse makes every read fail; the test expects parse to return
        // null rather than throw or hang.
        in.close();
        BlockingQueue<String> done = new LinkedBlockingQueue<>();
        // String.valueOf turns a null result into "null", because LinkedBlockingQueue rejects null
        // elements.
        Thread parse = new Thread(() -> done.add(String.valueOf(parser.parse())));
        parse.setDaemon(true);
        parse.start();
        assertEquals("null", done.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void srtBlocksBreaksClearsAndTheLastCueWithoutABlankLine() throws Exception {
        String srt = "\uFEFF1\n00:00:01,000 --> 00:00:02,500\nHello\nworld\n\n"
                + "2\n00:00:05,000 --> 00:00:04,000\nBackwards\n\n"
                + "3\n00:00:06,000 --> 00:00:07,000\nA\n\n"
                + "4\n00:00:06,000 --> 00:00:08,000\nB\n\n"
                + "5\n01:01:02,003 --> 01:01:03,000\nLast";
        SubtitleData data = new SrtParser(new ByteArrayInputStream(srt.getBytes("UTF-8")), "UTF-8").parse();

        // The leading BOM is skipped, the cue whose end comes before its start is dropped, and the
        // two cues starting at 6000 merge with a clearing cue at each end. 01:01:02,003 is 3600000
        // + 60000 + 2000 + 3 = 3662003. The last cue is kept even though no blank line follows it.
        assertEquals("1000 Hello<br>world|2500 &nbsp;|6000 A<br>B|7000 &nbsp;|8000 &nbsp;"
                + "|3662003 Last|3663000 &nbsp;", cues(data, ""));
    }

    @Test
    public void ttmlCuesGapsSpansAndStyles() throws Exception {
        String ttml = "<tt xml:lang=\"en\" xmlns=\"http://www.w3.org/ns/ttml\">\n"
                + "<head><layout><region xml:id=\"rollup1\"/><region xml:id=\"paint1\"/></layout></head>\n"
                + "<body><div>\n"
                + "<p begin=\"00:00:01:500\" end=\"00:00:03:000\">One</p>\n"
                + "<p begin=\"00:00:01:500\" end=\"00:00:03:000\">Two</p>\n"
                + "<p begin=\"00:00:03:200\" end=\"00:00:04:000\" region=\"paint1\">Three</p>\n"
                + "<p begin=\"00:01:06:000\" end=\"00:01:07:000\">Four <span>more</span></p>\n"
                + "</div></body></tt>\n";
        TTMLParser parser = new TTMLParser();
        SubtitleData data = parser.parse(new ByteArrayInputStream(ttml.getBytes("UTF-8")));

        // Equal begins merge into One<br>Two; the 200 ms gap after Two gets no clearing cue, while
        // the gap after Three gets one at 4000; the span's text joins its paragraph.
        assertEquals("1500 One<br>Two|3200 Three|4000 &nbsp|66000 Four more|67000 &nbsp;", cues(data, "en"));
        // Index 1 is Three, the cue in region paint1.
        assertEquals(3, data.getSubtitleSyncList("en").get(1).getSyncStyle());
        // Only the region rollup1 is counted.
        assertEquals(1, parser.getRollupRegionCnt());
        // Only four-field clock values count.
        assertEquals(0, parser.getMilliSecond("1.5s"));
        assertEquals(0, parser.getMilliSecond("00:01:02"));

        // Cues timed by begin and dur.
        data = parser.parse(new ByteArrayInputStream(("<tt xml:lang=\"en\"><body><div>\n"
                + "<p begin=\"00:00:01:000\" dur=\"00:00:02:000\">One</p>\n"
                + "<p begin=\"00:00:05:000\" dur=\"00:00:01:000\">Two</p>\n"
                + "</div></body></tt>\n").getBytes("UTF-8")));
        // Each end is begin plus dur: 1000 + 2000 = 3000 and 5000 + 1000 = 6000.
        assertEquals("1000 One|3000 &nbsp|5000 Two|6000 &nbsp;", cues(data, "en"));
    }

    @Test
    public void aFileTheGuessedCharsetCannotReadIsReadAsUtf16() throws Exception {
        File dir = Files.createTempDirectory("subtitles").toFile();
        // Java's "UTF-16" writes a big-endian byte order mark before the text.
        Files.write(new File(dir, "movie.srt").toPath(),
                "1\n00:00:01,000 --> 00:00:02,000\nHello\n".getBytes("UTF-16"));
        BlockingQueue<Boolean> done = new LinkedBlockingQueue<>();
        SubtitleSystem system = new SubtitleSystem(RuntimeEnvironment.getApplication(),
                new SubtitleSystem.SubtitleSystemListener() {
                    public void setSubtitleText(String text, int style) {
                    }

                    public void parsingDone(boolean isAvailable, boolean enable) {
                        done.add(isAvailable);
                    }
                }, new File(dir, "movie.mp4").getPath(), 0f, 10000);
        // Runs the private path lookup first; movie.mp4 and movie.srt share a folder and a base
        // name.
        ReflectionHelpers.callInstanceMethod(system, "getSubtitlePath");
        // A charset name the detector can give but Java cannot read.
        ReflectionHelpers.callInstanceMethod(system, "parse", ClassParameter.from(String.class, "IBM424_rtl"),
                ClassParameter.from(boolean.class, false));

        // parsingDone reports the subtitle as available despite the unreadable charset.
        assertEquals(Boolean.TRUE, done.poll(10, TimeUnit.SECONDS));
        SubtitleData data = ReflectionHelpers.getField(system, "mSubtitleData");
        // As with the SRT test above, the cues are filed under the empty language "".
        assertEquals("1000 Hello|2000 &nbsp;", cues(data, ""));
    }

    @Test
    public void aDownloadDeletesOnlyEarlierSubtitles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File other = new File(context.getFilesDir(), "settings.dat");
        File earlier = new File(context.getFilesDir(), "subtitle_1.smi");
        Files.write(other.toPath(), new byte[] {1});
        Files.write(earlier.toPath(), new byte[] {1});
        List<Integer> codes = new ArrayList<>();
        // No URL to fetch: the download fails once the earlier subtitles are gone.
        new Downloader(context, (path, code) -> codes.add(code), true, "none", "smi").run();

        // The failure reaches the callback exactly once, as SUBTITLE_DOWNLOAD_ERROR.
        assertEquals(List.of(Downloader.SUBTITLE_DOWNLOAD_ERROR), codes);
        assertFalse(earlier.exists());
        // settings.dat does not look like a subtitle file, so it stays.
        assertTrue(other.exists());
    }

    @Test
    public void notPrintableTextIsRemoved() {
        // Surrounding spaces are trimmed, font tags are removed, <BR> and </br> in either case
        // become newlines, and &nbsp is removed with or without its semicolon.
        assertEquals("a\nb\nc", SubtitleSystem.removeNotPrintableText(
                "  <font color=\"red\">a<BR>b</br>c</font>&nbsp;&nbsp "));
        // A null input gives null.
        assertNull(SubtitleSystem.removeNotPrintableText(null));
    }

    @Test
    public void charsetIsGuessedFromTheFile() throws Exception {
        String korean = "안녕하세요, 반갑습니다. 오늘은 날씨가 아주 좋네요. 우리는 내일 바다에 갑니다.";
        for (String charset : new String[] {"EUC-KR", "UTF-8"}) {
            File file = File.createTempFile("movie", ".smi");
            Files.write(file.toPath(), ("<SAMI>\n<BODY>\n<SYNC Start=1000><P Class=KRCC>" + korean
                    + "\n</BODY>\n</SAMI>\n").getBytes(charset));
            // This constructor takes the subtitle path directly; no PlaySubtitle is given.
            SubtitleSystem system = new SubtitleSystem(RuntimeEnvironment.getApplication(), (PlaySubtitle) null,
                    "/sdcard/movie.mp4", file.getPath(), 0f, 10000);
            String guessed = ReflectionHelpers.callInstanceMethod(system, "guessEncoding");
            // The guess must match Java's own charset name exactly, because the guessed name is
            // then passed straight to SmiParser.
            assertEquals(charset, guessed);

            SubtitleData data = new SmiParser(new FileInputStream(file), guessed).parse();
            data.moveIndex(1000, "KRCC", 10000);
            // Getting back the exact sentence shows the guessed charset decoded every byte.
            assertEquals(korean, SubtitleSystem.removeNotPrintableText(data.getSubtitleString("KRCC")));
        }
    }
}
