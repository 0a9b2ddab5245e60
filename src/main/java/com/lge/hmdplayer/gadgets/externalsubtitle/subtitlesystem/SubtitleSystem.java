/*
 * Locates an external subtitle file beside a video, guesses its charset, parses it on a worker
 * thread and, while enabled, feeds the current cue text to a listener. parse() picks the SMI, SRT
 * or TTML parser by extension, swaps SMI and SRT through doFail when no data comes out, retries
 * once in UTF-16 and reports through parsingDone. enableSubtitle() starts a polling thread. That
 * thread reads the position from setCurrentPostion, adds the sync offset, advances every
 * language's cue index and posts mSubtitleSetter to mHandler when one moves. enableSubtitle does
 * nothing until parsing has produced data.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem;

import android.content.Context;
import android.os.Handler;
import android.os.SystemClock;

import com.ibm.icu.text.CharsetDetector;
import com.ibm.icu.text.CharsetMatch;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleSync;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.SmiParser;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.SrtParser;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser.TTMLParser;
import com.lge.hmdplayer.util.VLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

public class SubtitleSystem {
    private static final String TAG = "SubtitleSystem";
    private SubtitleSystemListener mSubtitleSystemListener;
    /**
     * Sync offset in milliseconds, added to the playback position before cues are matched; 1.5 s
     * given to the constructor becomes 1500.
     */
    private int mSubtitleSyncTime = 0;
    private volatile boolean mIsAvailable; //true if subtitle is ready.
    private SubtitleData mSubtitleData;
    /**
     * Stays null until the second constructor sets it or getSubtitlePath finds a file; parse reads
     * it to choose the parser.
     */
    private String subtitlePath;
    private String mVideoPath;
    /**
     * Passed as an int to moveIndex and getNextStart on every polling pass.
     */
    private long mDuration;
    private volatile boolean mIsEnable;
    /**
     * Language key to show; null or "ALL" joins every language in mSubtitleSetter. The parse
     * thread may replace it with the parser's first language.
     */
    private String mLang;
    /**
     * Playback position in milliseconds, written by the caller and read once per polling pass.
     */
    private long mCurrentPostion;

    /**
     * Shortest wait the polling loop takes when a cue is due within 50 ms or already past.
     */
    private static final int SAFE_MILLISECOND = 50;
    private static final int MAX_SLEEP_MILLISECOND = 200;
    private static final int PAINT_ON_MILLISECOND = 100;
    /**
     * Created without a Looper argument, so it is bound to the thread that constructs this object;
     * mSubtitleSetter runs there.
     */
    private Handler mHandler = new Handler();
    /**
     * Runs on mHandler's thread. For a single language, only that language's text and style are
     * used. For null or "ALL", the non-empty texts of every language are joined with newlines, and
     * the style sent is that of the last language iterated.
     */
    Runnable mSubtitleSetter = new Runnable() {
        public void run() {
            if(mIsEnable) {
            	String subtitleStr;
            	int style = 0;
                if (mLang != null && !mLang.equals("ALL")) {
                    subtitleStr = removeNotPrintableText(mSubtitleData.getSubtitleString(mLang));
                    style = mSubtitleData.getSubtitleStyle(mLang);
                } else {
                    StringBuffer sb = new StringBuffer();
                    Iterator<String> it = mSubtitleData.getSubtitleSyncList().keySet().iterator();
                    while(it.hasNext()) {
                        String lang = it.next();
                        String temp = mSubtitleData.getSubtitleString(lang);
                        style = mSubtitleData.getSubtitleStyle(lang);
                        temp = removeNotPrintableText(temp);
                        // Empty texts are skipped, so no blank lines appear between languages.
                        if(temp != null && temp.length() > 0) {
                            if(sb.length() > 0) {
                                sb.append('\n');
                            }
                            sb.append(temp);
                        }
                    }
                    subtitleStr = sb.toString();
                }
                // Null only in the single-language branch when that language has no text; the
                // joined branch always yields a string, and an empty one is still sent.
                if (subtitleStr != null) {
                    try {
                        VLog.d(TAG, "subtitleStr.!!! " + subtitleStr);
                        // A listener exception is logged here, so it does not reach the Handler's
                        // thread.
                        mSubtitleSystemListener.setSubtitleText(subtitleStr,style);
                    } catch (Exception e) {
                        VLog.e(TAG, "run(): setSubtitle() failed = " + e);
                    }
                }
            }
        } 
    };

    /**
     * setSubtitleText is called on mHandler's thread; parsingDone comes from start on the caller's
     * thread or from the parse thread.
     */
    public static interface SubtitleSystemListener {
        void setSubtitleText(String text, int style);
        void parsingDone(boolean isAvailable, boolean enable);
    }

    /**
     * _present_time is a sync offset in seconds, stored as milliseconds: -0.5 gives -500.
     */
    public SubtitleSystem(Context _context, SubtitleSystemListener _listener, String _videoPath, float _present_time, long _dmDuration)
    {
        mSubtitleSystemListener = _listener;
        mVideoPath = _videoPath;
        mSubtitleSyncTime = (int)(_present_time * 1000);
        mDuration = _dmDuration;        
    }

    /**
     * The polling loop reads only this value, so the caller must keep updating it in milliseconds
     * or cues never advance.
     */
    public void setCurrentPostion(long curPos){
        mCurrentPostion = curPos;
    }
    
    /**
     * A fixed subtitle path here makes getSubtitlePath skip its search and use it as is, whatever
     * its extension.
     */
    public SubtitleSystem(Context _context, PlaySubtitle _listener, String _videoPath, String _subtitlePath, float _present_time, long _dmDuration)
    {
        this(_context, _listener, _videoPath, _present_time, _dmDuration);
        subtitlePath = _subtitlePath;
    }
    
    /**
     * Call once after construction and before enableSubtitle; the outcome arrives through
     * parsingDone, possibly on another thread.
     */
    public void start(boolean enableSubtitle) {
        // parse() returns true as soon as its thread is started, not when parsing succeeds. Its
        // thread tries UTF-16 itself when the guessed encoding gives no data, and reports the
        // result later through parsingDone.
        if(getSubtitlePath() && (parse(guessEncoding(), enableSubtitle) || parse("UTF-16", enableSubtitle))) {
            VLog.d(TAG, "SubtitleSystem(): subtitle is available");
        } else {
            VLog.d(TAG, "SubtitleSystem(): subtitle is not available");
            // Reached when no file is found or mVideoPath is null; the listener hears of it on the
            // calling thread.
            mSubtitleSystemListener.parsingDone(false, false);
            mIsAvailable = false;
        }
    }
    
    // Detects the charset from the first 10 KB of the subtitle file; returns null if that part cannot be read fully.
    private String guessEncoding() {
        FileInputStream		subtitleStream = null;
        BufferedInputStream	stream = null;
        long filesize;
        int bytesread;
        // Returned when the detector finds no match or any step throws.
        String encoding = "EUC-KR";
        try {
            CharsetDetector detector = new CharsetDetector();
            File file = new File(subtitlePath);
            filesize = file.length();
            // Example: a 4 MB file reads 10240 bytes, a 3000-byte file reads all 3000.
            if (filesize > 10240) {
                filesize = 10240;
            }
            subtitleStream = new FileInputStream(subtitlePath);
            stream = new BufferedInputStream(subtitleStream, (int)filesize);
            // One spare byte, zeroed below, so the detector sees filesize + 1 bytes.
            byte[] data = new byte[(int)filesize + 1];
            // One read call may return fewer bytes than asked; that short read takes the null
            // path.
            bytesread = stream.read(data,0, (int)filesize);
            if (bytesread != filesize) {
                VLog.d(TAG, "read fail");
                subtitleStream.close();
                stream.close();
                return null;
            }
            data[(int)filesize] = 0x0;
            detector.setText(data);
            CharsetMatch chMatch = detector.detect();
            if(chMatch != null) {
                encoding = chMatch.getName();
                VLog.d("jylee", "chMatch   ============================> " + chMatch.getName()
                        + "   ============ filesize :::::: " + filesize);
            }
        } catch (Exception e) {
            return encoding;
        } finally {
            // Runs on every exit, including the read-fail path that already closed both streams. A
            // repeat close, or a null stream after an early exception, throws here and is only
            // logged.
            try {
                subtitleStream.close();
            } catch (Exception e) {
                VLog.e(TAG, " exception" + e);
            }
            try {
                stream.close();
            } catch (Exception e) {
                VLog.e(TAG, " exception" + e);
            }
        }
        return encoding;
    }

    public boolean isAvailable() {
        return mIsAvailable;
    }

    /**
     * Sets subtitlePath as a side effect. It probes .smi, .SMI, .sami, .SAMI, .srt, .SRT, .xml
     * beside the video, and the first readable file wins. For a ".dm" video two extensions are
     * stripped: "movie.mp4.dm" gives "movie.smi". A file name with no dot, or "movie.dm", finds
     * nothing.
     */
    private boolean getSubtitlePath() {
        boolean isAvailable = false;
        if(mVideoPath != null) {
            // A path already set is accepted without checking that it exists or is readable.
            if(subtitlePath == null ) {
                int index = mVideoPath.lastIndexOf(".");
                if(mVideoPath.endsWith(".dm") == true) {
                    index = mVideoPath.substring(0, index).lastIndexOf(".");
                }
                // A dot in a folder name is no extension.
                if(index != -1 && index > mVideoPath.lastIndexOf("/")) {
                    String path = mVideoPath.substring(0, index) + ".smi";
                    File smiFile = new File(path);
                    if(smiFile.exists() && smiFile.canRead()) {
                        subtitlePath = path;
                        isAvailable = true;
                    } else {
                        path = mVideoPath.substring(0, index) + ".SMI";
                        smiFile = new File(path);
                        if(smiFile.exists() && smiFile.canRead()) {
                            subtitlePath = path;
                            isAvailable = true;
                        } 
                        else {
                            path = mVideoPath.substring(0, index) + ".sami";
                            smiFile = new File(path);
                            if(smiFile.exists() && smiFile.canRead()) {
                                subtitlePath = path;
                                isAvailable = true;
                            } else {
                                path = mVideoPath.substring(0, index) + ".SAMI";
                                smiFile = new File(path);
                                if(smiFile.exists() && smiFile.canRead()) {
                                    subtitlePath = path;
                                    isAvailable = true;
                                } else {
                                    path = mVideoPath.substring(0, index) + ".srt";
                                    File srtFile = new File(path);
                                    if(srtFile.exists() && srtFile.canRead()) {
                                        subtitlePath = path;
                                        isAvailable = true;
                                    } else {
                                        path = mVideoPath.substring(0, index) + ".SRT";
                                        srtFile = new File(path);
                                        if(srtFile.exists() && srtFile.canRead()) {
                                            subtitlePath = path;
                                            isAvailable = true;
                                        } else {
                                        	path = mVideoPath.substring(0, index) + ".xml";
                                        	File ttmlFile = new File(path);
                                        	if (ttmlFile.exists() && ttmlFile.canRead()){
                                        		subtitlePath = path;
                                        		isAvailable = true;
                                        	} else {
                                            VLog.d(TAG, "getSubtitlePath(): subtitle is not found");
                                        }
                                    }
                                }
                            }
                        }
                    }
                    }
                } else {
                    VLog.d(TAG, "getSubtitlePath(): subtitle is not found");
                }
            } else {
                VLog.d(TAG, "getSubtitlePath(): subtitle is " + subtitlePath);
                isAvailable = true;
            }
        }
        return isAvailable;
    }

    /**
     * Returns null for null. Trimming runs first, so spaces left by tag removal remain: "<i> a
     * </i>" gives " a ".
     */
    public static String removeNotPrintableText( String _text ) {
        if( _text != null ){
            _text = _text.trim();
            _text = _text.replaceAll("&nbsp;", "");
            _text = _text.replaceAll("&nbsp", "");
            // Order matters here. br tags become newlines before the generic tag strip, or the
            // line breaks would be lost. Example: "<font>a<br>b</font>" gives "a\nb". "&nbsp;" is
            // removed before "&nbsp" so its semicolon does not survive.
            _text = _text.replaceAll("</?[Bb][Rr]>", "\n");
            // Non-greedy, so "<b>x</b>" loses each tag but keeps "x"; a tag broken across lines is
            // not matched, since "." skips newlines.
            _text = _text.replaceAll("\\<.*?\\>", "");    
        }
        return _text;
    }

    // Retries with the other parser when the first one produced no data.
    private void doFail( String encoding, boolean isSmi) throws Exception {
        FileInputStream in = null;
        try {        
            // Acts only when the first parser produced nothing: after SMI fails SrtParser is
            // tried, after SRT fails SmiParser. Otherwise the call returns without reading.
            if( mSubtitleData == null ){
                if (isSmi){
                    in = new FileInputStream(subtitlePath);
                    SrtParser sp = new SrtParser(in, encoding);
                    mSubtitleData = sp.parse();              
                }else{
                    in = new FileInputStream(subtitlePath);
                    SmiParser sp = new SmiParser(in, encoding);
                    mSubtitleData = sp.parse();
                }
            }
        } finally {
            if (in != null) {
                in.close();
            }        
        }   
    }

    /**
     * Returns true once the worker thread starts, and false only when subtitlePath is null, after
     * reporting failure. The UTF-16 retry calls this method again from the worker, starting
     * another thread.
     */
    private boolean parse(final String encoding, final boolean enableSubtitle) {
        VLog.d(TAG, "parse(): encoding[" + encoding + "]");
        boolean isTried = false;
        final boolean isExtEnable = enableSubtitle;
        if(subtitlePath == null) {
            mSubtitleSystemListener.parsingDone(false, false);
        } else {
            VLog.d(TAG, subtitlePath);
            // Available before the thread can report, so its parsingDone can enable the subtitle.
            mIsAvailable = true;
            new Thread(new Runnable() {
                public void run() {
                    FileInputStream in = null;
                    try {
                        in = new FileInputStream(subtitlePath);
                        if (subtitlePath.toLowerCase().endsWith(".smi") ||
                                subtitlePath.toLowerCase().endsWith(".sami")) {
                            SmiParser sp = new SmiParser(in, encoding);
                            mSubtitleData = sp.parse();
                            // With existSubtitlePref always false, the first clause is just mLang
                            // == null. The second replaces a chosen language, other than
                            // "sub_viewall", that the parsed data has no entry for.
                            if (mLang == null && !existSubtitlePref()
                                    || (mLang != null && !mLang.equals("sub_viewall") && mSubtitleData != null
                                            && !mSubtitleData.getSubtitleSyncList().containsKey(mLang))) {
                                mLang = sp.getFirstLanguage();
                            }
                            doFail(encoding, true);
                        } else if(subtitlePath.toLowerCase().endsWith(".srt")) {
                            SrtParser sp = new SrtParser(in, encoding);
                            mSubtitleData = sp.parse();
                            doFail(encoding, false);                                              
                        } else if (subtitlePath.toLowerCase().endsWith(".ttml")
                                || subtitlePath.toLowerCase().endsWith(".xml")) {
                            // TTMLParser takes no encoding and has no fallback parser, so only the
                            // UTF-16 retry follows a failure.
                            TTMLParser tp = new TTMLParser();
                            mSubtitleData = tp.parse(in);
                        } else {
                            // Reachable only with a path from the second constructor;
                            // mSubtitleData is left as it is, so with no data the UTF-16 retry and
                            // then the failure report follow.
                            VLog.d(TAG, "parse(): " + subtitlePath + " is not a subtitle file");
                        }
                        if (mSubtitleData == null) {
                            VLog.d(TAG, "parse(): subtitle parsing error!= ");
                        } else {
                            VLog.d(TAG, "parse(): subtitle parsing success!!!");
                        }
                    } catch (Exception e) {
                        // Errors are only logged; the finally block below still decides between
                        // success, retry and failure from mSubtitleData.
                        VLog.e(TAG, "parse(): subtitle parsing failed = " + e);
                    } finally {
                        if(in != null){
                            try {
                                in.close();
                            } catch (Exception e) {
                                VLog.e(TAG, " exception" + e);
                            }
                        }
                        // No data from the guessed encoding: UTF-16 is tried next. When that
                        // gives none either, the failure is reported.
                        if (mSubtitleData != null) {
                            mSubtitleSystemListener.parsingDone(true, isExtEnable);
                        } else if (!"UTF-16".equals(encoding)) {
                            parse("UTF-16", isExtEnable);
                        } else {
                            mIsAvailable = false;
                            mSubtitleSystemListener.parsingDone(false, false);
                        }            
                    }
                }
            }).start();
            isTried = true;
        }
        return isTried;
    }

    /**
     * The polling thread stops at its next check, after a sleep of up to 200 ms; a setter already
     * posted sees mIsEnable false and sends nothing.
     */
    public void disableSubtitle() {
        VLog.d(TAG, "disableSubtitle()");
        mIsEnable = false;
    }

    /**
     * Returns true only when it starts a polling thread: data must be parsed and no loop already
     * running; otherwise the call changes nothing.
     */
    public boolean enableSubtitle() {
        boolean isTried = false;
        if (mIsAvailable && mIsEnable == false) {
            if (mSubtitleData == null) {
                VLog.d(TAG, "mSubtitleSyncList is null");
            } else {
                mIsEnable = true;
                VLog.d(TAG, "enableSubtitle(): subtitle thread start");
                new Thread(new Runnable() { 
                    public void run() {
                        int subtitleNum=1;
                        // toArray fills a new array when the given one is too small, so langs
                        // holds every language key whatever mLang is; an empty map gives one null
                        // entry.
                        if (mLang != null && mLang.equals("ALL")) {
                            subtitleNum = mSubtitleData.getSubtitleSyncList().size();
                        }
                        String subtitleArray[] = new String[subtitleNum];
                        String langs[] = mSubtitleData.getSubtitleSyncList().keySet().toArray(subtitleArray);
                        for (int a = 0; a < langs.length; a++) {
                            VLog.d(TAG, mLang + " run(): number of subtitles = " + langs[a]);
                        }
                        try {
                            while (mIsEnable) {
                                boolean isIndexMoved = false;
                                // One snapshot per pass, so every language is matched against the
                                // same position.
                                long curPos = mCurrentPostion;
                                int nextStartPos = Integer.MAX_VALUE;
                                for (int i = 0; i < langs.length; i++) {
                                    int currentIndex = mSubtitleData.getIndex(langs[i]);
                                    // Target time is position plus sync offset: at 10000 ms with a
                                    // 1500 ms offset, cues at 11500 ms are selected.
                                    mSubtitleData.moveIndex((int) curPos + mSubtitleSyncTime, langs[i], (int) mDuration);

                                    // An index change means a cue boundary was crossed, so the
                                    // text must be resent.
                                    if (currentIndex != mSubtitleData.getIndex(langs[i])) {

                                        isIndexMoved = true;
                                    }
                                    // nextStartPos ends as the earliest upcoming cue start across
                                    // all languages.
                                    int localStartPos = mSubtitleData.getNextStart(langs[i], (int) mDuration);
                                    if (nextStartPos > localStartPos) {
                                        nextStartPos = localStartPos;
                                    }
                                }
                                // Example: at 10000 ms a cue at 10030 gives a target of 10050, so
                                // the wait is 50 ms; a start already past is raised the same way.
                                if (nextStartPos - curPos <= SAFE_MILLISECOND) {
                                    nextStartPos = (int) curPos + SAFE_MILLISECOND;
                                }
                                // the paint-on style is repainted at a fixed short interval
                                if (mSubtitleData.getSubtitleStyle(mLang) == SubtitleSync.PAINT_ON) {
                                    mHandler.post(mSubtitleSetter);
                                    SystemClock.sleep(PAINT_ON_MILLISECOND);
                                } else {
                                	if (isIndexMoved) mHandler.post(mSubtitleSetter);
                                    int sleepTime = nextStartPos - (int) curPos;
                                    // Sleep is capped at MAX_SLEEP_MILLISECOND (200 ms). With the next cue
                                    // 3000 ms away the loop still wakes every 200 ms, so seeks and
                                    // sync changes show up within that time.
                                    SystemClock.sleep((sleepTime < MAX_SLEEP_MILLISECOND) ? sleepTime : MAX_SLEEP_MILLISECOND);
                                    
                                }
                            }
                            VLog.d(TAG, "enableSubtitle(): mIsEnable == false");
                        } catch (Exception e) {
                            VLog.e(TAG, "run(): exception:" + e);
                            mIsEnable = false;
                        }
                    }
                }).start();
                isTried = true;
            }            
        } 
        return isTried;
    }

    /**
     * Seconds to milliseconds, e.g. -0.5 gives -500; a running loop applies it on its next pass.
     */
    public void setSubtitleSyncTime(float time) {
        mSubtitleSyncTime = (int) (time * 1000);
    }

    public boolean isEnable() {
        return mIsEnable;
    }
    /**
     * Always false, so the first clause of the language check in parse reduces to mLang == null.
     */
    private boolean existSubtitlePref(){
        return false;
    }

    /**
     * Null until a path is given to the constructor or found by start.
     */
    public String getCurrentSubtitlePath(){
        return subtitlePath;
    }
    /**
     * Returns milliseconds, not the seconds setSubtitleSyncTime takes: setting 1.5 then reading
     * gives 1500.0.
     */
    public float getSubtitleSyncTime(){
        return mSubtitleSyncTime;
    }
    
}
