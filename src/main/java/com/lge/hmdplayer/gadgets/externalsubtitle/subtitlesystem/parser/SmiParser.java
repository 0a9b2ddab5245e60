/*
 * Reads a SAMI stream line by line and builds a SubtitleData from it. checkSmi skips the header up
 * to the first SYNC line. parse then handles each piece of line: a SYNC tag starts a new cue with
 * its start value, a P tag starts a Subtitle with the language from its class value, and other
 * text is appended to that Subtitle. After every step, a cue that has text is handed to the
 * result, which is sorted when the stream ends. The reader is closed on every path, and any
 * exception makes parse return null.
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

public class SmiParser {

    private static final String TAG = "SmiParser";

    /**
     * Number of lines scanned for a SAMI tag before the search for a SYNC line begins anyway.
     */
    private static final int CHECK_LINE = 50;

    private LineNumberReader mReader;

    /**
     * Upper-cased language of the first P tag parsed. It stays null until parse meets one.
     */
    private String mFirstLanguage;

    public SmiParser(InputStream _stream) throws UnsupportedEncodingException {
        // EUC-KR is the default charset.
        this(_stream, "EUC-KR");
    }

    public SmiParser(InputStream _stream, String _encoding) throws UnsupportedEncodingException {

        mReader = new LineNumberReader(new InputStreamReader(_stream, _encoding));
    }

    /**
     * Returns null at end of stream or on a read error, "" for empty lines, and otherwise the
     * trimmed line.
     */
    private String readLine() {
        String ptr;
        try {
            if (((ptr = mReader.readLine()) == null) || ptr.length() == 0) {
                return ptr;
            }
            return ptr.trim();
        } catch (Exception e) {
        }

        return null;
    }

    private String checkSmi() {
        boolean check = false;
        String ptr;
        int checkSami = 0;

        while ((ptr = readLine()) != null) {
            checkSami++;
            if (!check) {
                if (ptr.toUpperCase().indexOf("<SAMI") >= 0) {
                    check = true;
                } else {
                    if (checkSami > CHECK_LINE) {
                        check = true;
                    }
                }

                continue;
            }

            if ((ptr.toUpperCase().indexOf("<SYNC ") >= 0)) {
                break;
            }
        }

        return ptr;
    }

    /**
     * Returns the text after position idx, trimmed, or the next line when idx is the line's last
     * character.
     */
    private String checkEndLine(String ptr, int idx) {
        if (ptr.length() == (idx + 1)) {
            return readLine();
        } else {
            return ptr.substring(idx + 1).trim();
        }
    }

    /**
     * Skips ahead to the next line starting with "<SYNC ". It stops early at an empty line or at
     * end of stream.
     */
    private String findNextSync() {
        String ptr;
        do {
            ptr = readLine();
        } while (ptr != null && ptr.length() != 0 && !ptr.toUpperCase().startsWith("<SYNC "));

        return ptr;
    }

    /**
     * Used when a SYNC value is not a number. If "END" appears anywhere in the line, the text from
     * it up to the '>' is cut out and the line is handled again; otherwise the parser skips ahead.
     * For example, "<SYNC End=500>" becomes "<SYNC >", which fails again and then skips to the
     * next SYNC.
     */
    private String findEndTag(String ptr, int idx) {
        int endIdx = ptr.toUpperCase().indexOf("END");
        if (endIdx != -1) {
            return (ptr.substring(0, endIdx) + ptr.substring(idx));
        } else {
            return findNextSync();
        }
    }

    public SubtitleData parse() {
        Subtitle subtitle = null;
        SubtitleSync subtitleSync = null;
        SubtitleData subtitleData = new SubtitleData();

        String ptr;

        int idx = 0;
        int start = 0;
        String next;
        try {
            if ((ptr = checkSmi()) == null) {
                mReader.close();
                return null;
            }
            while (ptr != null) {
                if (ptr.length() == 0) {
                    ptr = readLine();
                } else if (ptr.toUpperCase().startsWith("<SYNC ")) {
                    subtitleSync = new SubtitleSync();
                    idx = ptr.indexOf(">");
                    subtitle = null;
                    // A tag whose '>' is on a later line is joined with the lines up to it.
                    while (idx == -1 && (next = readLine()) != null) {
                        ptr = ptr + " " + next;
                        idx = ptr.indexOf(">");
                    }
                    try {
                        // The value runs from just after the first '=' to the '>'. For example,
                        // "<SYNC Start=1500>" gives "1500" and start 1500.
                        int valueIdx = ptr.indexOf("=") + 1;
                        start = Integer.valueOf(removeQuotation(ptr.substring(valueIdx, idx)));
                    } catch (NumberFormatException e) {
                        // After the joining loop, a missing '>' means the stream ended inside the
                        // tag.
                        if (ptr.indexOf(">") == -1) {
                            ptr = findNextSync();
                        } else {
                            ptr = findEndTag(ptr, idx);
                        }
                        continue;
                    }
                    subtitleSync.setStart(start);

                    // Text after the '>' is kept for the next pass, so a line like "<SYNC
                    // Start=0><P Class=KRCC>" goes on to the P branch.
                    ptr = checkEndLine(ptr, idx);
                } else if (ptr.toUpperCase().startsWith("<P ")) {
                    idx = ptr.indexOf(">");
                    subtitle = new Subtitle();
                    // The class value is read from a fixed offset of 9, which fits the form "<P
                    // Class=xx>". For example, "<P Class=KRCC>" yields "KRCC".
                    subtitle.setLang(removeQuotation(ptr.substring(9, idx)).toUpperCase());
                    if(mFirstLanguage == null) {
                        mFirstLanguage = subtitle.getLang();
                    }
                    if (ptr.length() == (idx + 1)) {
                        ptr = readLine();
                    } else {
                        ptr = ptr.substring(idx + 1);
                    }
                } else {
                    // Text lines that come after a SYNC but before any P tag are dropped, because
                    // the SYNC branch resets subtitle to null.
                    if (subtitle != null) {
                        // Runs of "<br>" collapse to one, and a leading "<br>" is dropped when
                        // more text follows it. The line is then appended as a whole.
                        ptr = checkBrTag(ptr);
                        idx = ptr.indexOf("<br>");
                        if (idx == 0 && ptr.length() > 4) {
                            ptr = ptr.substring(idx + 4);
                            idx = ptr.indexOf("<br>");
                        }

                        subtitle.setAppendSubtitle(ptr);
                        if (idx != -1) {
                            ptr = ptr.substring(idx);
                        }
                    }

                    ptr = readLine();
                }
                // This runs after every step, so while a cue is still collecting text lines, the
                // same cue object is handed to addSubtitleSync again.
                if (subtitle != null && subtitle.getSubtitle() != null && subtitleSync != null) {
                    subtitleSync.setSubtitle(subtitle);
                    subtitleData.addSubtitleSync(subtitleSync);
                }
            }

            mReader.close();
            subtitleData.sort();

            return subtitleData;

        } catch (Exception e) {
        }

        try {
            mReader.close();
        } catch (Exception ce) {
            Log.e(TAG, "Exception : " + ce.toString());
        }
        return null;
    }

    private String checkBrTag(String ptr) {
        if (ptr.indexOf("<br><br>") >= 0) {
            // For example, "a<br><br><br>b" becomes "a<br>b". Only lower-case tags are matched.
            return ptr.replaceAll("(<br>){2,}", "<br>");
        }
        return ptr;
    }

    /**
     * An unquoted value is only trimmed. A value starting with a quote loses every quote and every
     * space.
     */
    private String removeQuotation(String str) {
        if (!str.startsWith("\"")) {
            return str.trim();
        } else {
            return str.replaceAll("\"| ", "");
        }
    }

    public void output(SubtitleData data) {
        if (data != null) {
            data.output();
        }
    }

    /**
     * Meaningful only after parse has read at least one P tag.
     */
    public String getFirstLanguage() {
        return mFirstLanguage;
    }
}
