/*
 * Turns SRT text into a SubtitleData using a three-state machine. SEQ waits for a number line,
 * TIME reads the time range, and SUBTITLE gathers text until a blank line or the next number. Each
 * finished block is stored together with a clearing cue at its end time. After that the lists are
 * sorted, and remakeList folds neighbouring cues that share a start into one. mEnd carries the end
 * time from the TIME line to the moment the block is stored.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser;

import android.util.Log;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.Subtitle;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleSync;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

/**
 * Reads SRT blocks: a number line, a "start --> end" line, text lines, then a blank line. All cues
 * go under language "". After each cue, an "&nbsp;" cue at its end time clears the text.
 */
public class SrtParser {

    private static final String TAG = "SrtParser";
    /**
     * Marks a time that has not been read yet.
     */
    private static final int UNSET_TIME = -1;
    private static final int DEFAULT_PLUS_ONE = 1;
    private LineNumberReader mReader;
    /**
     * End time of the latest valid time line. The clearing cue is placed at this time.
     */
    private int mEnd;

    private static final String UTF16_BE_BOM = "\uFEFF";
    private static final String UTF16_LE_BOM = "\uFFFE";
    private static final String UTF32_BE_BOM = "\0FEFF";
    private static final String UTF32_LE_BOM = "\uFFFE0000";
    private static final String UTF8_BOM = "\uEFBBBF";

    private enum State {SEQ, TIME, SUBTITLE}


    public SrtParser(InputStream _stream) throws UnsupportedEncodingException {
        // EUC-KR is the default charset.
        this(_stream, "EUC-KR");
    }

    public SrtParser(InputStream _stream, String _encoding) throws UnsupportedEncodingException {

        mReader = new LineNumberReader(new InputStreamReader(_stream, _encoding));
        mEnd = UNSET_TIME;
    }

    /**
     * True only for a non-empty line made of ASCII digits. For example, "12" passes, while "12a"
     * and "" do not.
     */
    private boolean isSequence(String line) {
        boolean ret = false;
        char[] lineSq = line.toCharArray();

        if (lineSq.length != 0) {
            for (int i = 0; i < lineSq.length; i++) {
                if (lineSq[i] < '0' || lineSq[i] > '9') {
                    return ret;
                }
            }
            ret = true;
        }
        return ret;
    }


    public SubtitleData parse() {
        Subtitle subtitle = null;
        SubtitleSync subtitleSync = null;
        SubtitleData subtitleData = new SubtitleData();
        String ptr;
        int countBlankLine = 0;
        int sequence = 0;
        boolean isFirstLine = true;
        boolean nextEntry = false;
        State state = State.SEQ;
        try {
            try {
                // Reading stops at end of stream unless a block is still open. The forced blank
                // closes that block to SEQ, and the next read then ends the loop.
                while ((ptr = mReader.readLine()) != null || state == State.SUBTITLE) {
                    // The end of the file ends the last block as a blank line would.
                    if (ptr == null) {
                        ptr = "";
                    }
                    switch (state) {
                        case SEQ:
                            if (ptr.length() == 0) {
                                countBlankLine++;
                                state = State.SEQ;
                                subtitle = null;
                                break;
                            }

                            if (isFirstLine) {
                                // Checked only on the first non-empty line. When it begins with
                                // one of the mark constants, exactly one character is removed.
                                if (ptr.startsWith(UTF8_BOM) || ptr.startsWith(UTF16_LE_BOM)
                                        || ptr.startsWith(UTF16_BE_BOM) || ptr.startsWith(UTF32_LE_BOM)
                                        || ptr.startsWith(UTF32_BE_BOM)) {
                                    ptr = ptr.substring(1);
                                }
                                isFirstLine = false;
                            }

                            // A non-number line in SEQ is ignored. A digit run too long for an int
                            // makes Integer.valueOf throw, which ends parsing with null.
                            if ((isSequence(ptr))) {
                                sequence = Integer.valueOf(ptr);
                                state = State.TIME;
                                subtitleSync = new SubtitleSync();
                            }
                            break;
                        case TIME:
                            state = State.SUBTITLE;
                            // A line without "-->" abandons the block and waits for the next
                            // number.
                            if (!ptr.contains("-->")) {
                                state = State.SEQ;
                                break;
                            }
                            try {
                                // On a bad time line the state stays SUBTITLE, no new Subtitle is
                                // made, and the sync keeps its unset start.
                                subtitleSync = setSubtitleStart(ptr, subtitleSync);
                            } catch (Exception e) {
                                countBlankLine = 0;
                                break;
                            }
                            subtitle = new Subtitle();
                            // From here countBlankLine counts text lines, so 0 means the next text
                            // line is the first one.
                            countBlankLine = 0;
                            break;
                        case SUBTITLE:
                            if ((ptr.length() == 0)) {
                                state = State.SEQ;
                            } else if (countBlankLine != 0) {
                                // a following sequence number starts the next entry without a blank line
                                if (isSequence(ptr) && (sequence == Integer.valueOf(ptr) - 1)) {
                                    sequence++;
                                    state = State.TIME;
                                    nextEntry = true;
                                    break;
                                }

                                // Later lines are joined with "<br>", so the lines "Hi" and
                                // "there" give "Hi<br>there".
                                ptr = "<br>" + ptr;
                                if (subtitle != null) {
                                    subtitle.setAppendSubtitle(ptr);
                                }
                            }

                            if (subtitle != null) {
                                if (countBlankLine == 0) {
                                    // The first text line replaces any earlier text, and every cue
                                    // is put under language "".
                                    subtitle.setSubtitle(ptr);
                                    subtitle.setLang("");
                                }
                            }

                            countBlankLine++;
                            break;
                        default:
                            throw new Exception();
                    }

                    // When a block ends (a blank line, or the next sequence number right after
                    // its text), its cue is stored if it has a start, then a clearing "&nbsp;"
                    // cue is added at mEnd. For example "00:00:01,000 --> 00:00:02,500" gives a
                    // cue at 1000 and an &nbsp; cue at 2500.
                    if (state == State.SEQ || nextEntry) {
                        // Only blocks that gathered text are stored. The start check skips a sync
                        // whose time line failed.
                        if (subtitle != null && subtitle.getSubtitle() != null) {
                            if (subtitleSync.getStart() > UNSET_TIME) {
                                subtitleSync.setSubtitle(subtitle);
                                subtitleData.addSubtitleSync(subtitleSync);
                            }
                            subtitleSync = new SubtitleSync();
                            subtitleSync.setStart(mEnd);
                            subtitle = new Subtitle();
                            subtitle.setSubtitle("&nbsp;");
                            subtitleSync.setSubtitle(subtitle);
                            // If the next block starts exactly at this end time, addSubtitleSync
                            // replaces this clearing cue with that block's cue, provided the list
                            // already holds two or more cues.
                            subtitleData.addSubtitleSync(subtitleSync);
                        }
                        // The next entry's timing goes into a new sync, not the clearing one.
                        if (nextEntry) {
                            subtitleSync = new SubtitleSync();
                            nextEntry = false;
                        }
                    }

                }

                mReader.close();
                // Sorting first makes cues with equal starts sit next to each other, which
                // remakeList relies on.
                subtitleData.sort();
                remakeList(subtitleData);
                return subtitleData;
            } catch (Exception e) {
            }
            mReader.close();
        } catch (Exception ce) {
            Log.e(TAG, "Exception : " + ce.toString());
        }
        return null;
    }

    /**
     * Splits on ':' and ',' and needs exactly four fields. For example, "01:02:03,456" gives
     * 3600000 + 120000 + 3000 + 456 = 3723456.
     */
    private int getMsFromTimeString(String _string) throws Exception {
        String[] time = _string.split(":|,");
        if (time.length != 4) {
            throw new Exception();
        }

        int hour = Integer.valueOf(time[0]);
        int min = Integer.valueOf(time[1]);
        int sec = Integer.valueOf(time[2]);
        int msec = Integer.valueOf(time[3]);
        return ((hour * 60 * 60 * 1000) + (min * 60 * 1000) + (sec * 1000) + msec);
    }

    /**
     * Spaces are removed from both times. A start after the end throws, leaving both the sync's
     * start and mEnd unchanged, and mEnd is updated even when the sync is null.
     */
    private SubtitleSync setSubtitleStart(String _line, SubtitleSync subtitleSync) throws Exception {
        int idx = _line.indexOf("-->");
        String startTime = _line.substring(0, idx);
        startTime = startTime.replace(" ", "");
        String endTime = _line.substring(idx + 3);
        endTime = endTime.replace(" ", "");

        int start = getMsFromTimeString(startTime);
        int end = getMsFromTimeString(endTime);

        if (start > end) {
            throw new Exception();
        }

        if (subtitleSync != null) {
            subtitleSync.setStart(start);
        }
        mEnd = end;
        return subtitleSync;
    }


    /**
     * Folds each cue into the one before it when their starts match, joining the texts with
     * "<br>". Stepping i back after a removal lets a third cue at the same start fold in as well.
     * For example, cues "A" and "B" both at 4000 become one cue "A<br>B".
     */
    private void remakeList(SubtitleData data) {
        if (data != null) {
            ArrayList<SubtitleSync> ar = data.getSubtitleSyncList("");
            if (ar == null || ar.size() == 0) {
                return;
            }
            int size = ar.size();
            SubtitleSync syncBefore;
            SubtitleSync syncLater;
            // Both bounds are checked because removals shrink the list below the size read before
            // the loop.
            for (int i = 1; (i < size) && (ar.size() > i); i++) {
                syncBefore = ar.get(i - 1);
                syncLater = ar.get(i);

                if (syncBefore.getStart() == syncLater.getStart()) {
                    syncBefore.getSubtitle().setAppendSubtitle("<br>" + syncLater.getSubtitleString());
                    ar.remove(syncLater);
                    i--;
                }
            }
        }
    }

    public void output(SubtitleData data) {
        data.output();
    }

    /**
     * Parses SRT from standard input with the default charset and prints every cue.
     */
    public static void main(String[] args) {
        try {
            SrtParser parser = new SrtParser(System.in);
            if (parser != null) {
                SubtitleData data = parser.parse();
                if (data != null) {
                    parser.output(data);
                } else {
                    System.out.println("Subtitle Data is null");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Exception : " + e.toString());
        }
    }
}
