/*
 * Reads a TTML XML stream with an XmlPullParser and builds a SubtitleData of timed cues in
 * document order. parse walks the events once. The tt element supplies the language, region ids
 * are counted, each p starts a cue through readSubtitle, and text under p or span is attached by
 * readText. mSubtitleSync is the cue being filled and is shared by readSubtitle, readText and
 * finalSubtitleData, so readSubtitle must run for a p before its text arrives. Gaps of more than
 * 500 ms get blank filler cues, and a closing blank cue follows the last one.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.parser;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.Subtitle;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleData;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleSync;
import com.lge.hmdplayer.util.VLog;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Parser for TTML subtitle files
 */
public class TTMLParser {
    private final static String TAG = "TTMLParser";

    /**
     * Value of the tt element's xml:lang, or null; used as the key for looking up stored cues and
     * as the language of every Subtitle created.
     */
    private String mLanguage;
    /**
     * Cue of the most recent p element; it stays null until the first p, which is how
     * finalSubtitleData decides whether to add the closing blank cue.
     */
    private SubtitleSync mSubtitleSync;
    /**
     * Copied from a local only at the end of parse, so a parse that throws leaves the earlier
     * value in place.
     */
    private int mRollupRegionCnt;

    public static void main(String args[])
    {
    }

    public TTMLParser() {}

    /**
     * Parses and prints the file straight away; IO and XML errors are only printed, so the object
     * is still built when parsing fails.
     */
    public TTMLParser(String ttmlPath)
    {
        FileInputStream fInput = null;

        try {
            fInput = new FileInputStream(ttmlPath);
            SubtitleData subtitleDataSet = parse(fInput);
            if(subtitleDataSet != null) {
                subtitleDataSet.output();
            }
            fInput.close();
            // Setting the stream to null tells the finally block it is already closed, so that
            // block closes it only on the error paths.
            fInput = null;

        } catch(IOException e) {
            e.printStackTrace();
        } catch(XmlPullParserException e) {
            e.printStackTrace();
        } finally {
            if(fInput != null) {
                try {
                    fInput.close();
                } catch(IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * function to parse the TTML files
     *
     * @param fIs
     *            filename read as inputstream
     * @throws XmlPullParserException,IOException
     * @return SubtitleData as a list
     */
    public SubtitleData parse(InputStream fIs) throws XmlPullParserException, IOException
    {
        SubtitleData subtitleDataSet = null;
        // Nothing from an earlier file is carried into this one.
        mLanguage = null;
        mSubtitleSync = null;
        // Get a new XmlPullParserFactory
        XmlPullParserFactory xmlPullParserFactory = XmlPullParserFactory.newInstance();

        // new XmlPullParser from factory
        XmlPullParser xmlPullParser = xmlPullParserFactory.newPullParser();

        // disable namespace processing
        xmlPullParser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);

        // set the encoding as UTF-8
        InputStreamReader input = new InputStreamReader(fIs, "UTF-8");

        xmlPullParser.setInput(input);

        // start XmlPullParser
        xmlPullParser.nextTag();
        VLog.d(TAG, "===============START OF PARSING==================");

        subtitleDataSet = new SubtitleData();

        // This is START_TAG for the root element, because nextTag has already moved past the
        // prolog.
        int eventType = xmlPullParser.getEventType();

        // Holds the name of the latest start or end tag, so text after a closing span or p is also
        // read as cue text, while text after any other tag is ignored.
        String tagName = null;
        String region = null;
        int rollupRegionCnt = 0;

        while(eventType!= XmlPullParser.END_DOCUMENT)
        {
            switch(eventType)
            {
                case XmlPullParser.START_TAG:

                    tagName = xmlPullParser.getName();
                    if(tagName.equals("tt")) {  // read language
                        int attrCount = xmlPullParser.getAttributeCount();
                        if(attrCount > 0) {
                            for(int i=0;i<attrCount;i++) {
                                VLog.d(TAG, "getAttributeName: " + xmlPullParser.getAttributeName(i));
                                if(xmlPullParser.getAttributeName(i).equals("xml:lang")) {
                                    mLanguage = xmlPullParser.getAttributeValue(i);
                                    break;
                                }
                            }
                        }

                    } else if(tagName.equals("region")) {
                        // Only ids containing the exact substring "rollup" are counted, while
                        // readSubtitle uses the looser "roll" test on a p's region reference.
                        region = xmlPullParser.getAttributeValue(null, "xml:id");
                        VLog.d(TAG, "region=" + region);
                        if(region.indexOf("rollup") >= 0)
                            rollupRegionCnt++;
                    } else if(tagName.equals("p")) {    // find subtitle sync
                        readSubtitle(xmlPullParser, subtitleDataSet);
                    }
                    break;

                case XmlPullParser.TEXT:
                    if(null != tagName) {
                        if(tagName.equals("p") || tagName.equals("span")) {
                            readText(xmlPullParser, subtitleDataSet, tagName.equals("span"));
                        }
                    }
                    break;

                case XmlPullParser.END_TAG:
                    tagName = xmlPullParser.getName();
                    break;
            }

            // Get the next event
            eventType = xmlPullParser.next();
        } // End of while
        subtitleDataSet = finalSubtitleData(subtitleDataSet);

        mRollupRegionCnt = rollupRegionCnt;

        input.close();

        VLog.d(TAG, "===============END OF PARSING==================");
        return subtitleDataSet;
    }
    /**
     * Appends one "&nbsp;" cue that starts at the last p's end time so the final line is cleared;
     * its end and sync style are not set. A document with no p gets nothing added.
     */
    private SubtitleData finalSubtitleData(SubtitleData subtitleData) {
        if(mSubtitleSync != null) {
            SubtitleSync subSync = new SubtitleSync();
            subSync.setStart(mSubtitleSync.getEnd());
            Subtitle subtitle = new Subtitle();
            subtitle.setSubtitle("&nbsp;");
            if(mLanguage != null)
                subtitle.setLang(mLanguage);

            subSync.setSubtitle(subtitle);
            subtitleData.addSubtitleSync(subSync);
        }
        return subtitleData;
    }
    /**
     * Replaces mSubtitleSync with a new cue but does not store it; readText stores it when the
     * first text arrives, so a p with no text gives no cue. For example, begin "00:00:01:000" with
     * dur "00:00:02:000" gives start 1000 and end 3000.
     */
    private void readSubtitle(XmlPullParser xmlPullParser, SubtitleData subtitleData) throws IOException {
        mSubtitleSync = new SubtitleSync();
        mSubtitleSync.setStart(getMilliSecond(xmlPullParser.getAttributeValue(null, "begin")));
        String end = xmlPullParser.getAttributeValue(null, "end");
        // Without an end, the cue lasts for its dur.
        mSubtitleSync.setEnd(end != null ? getMilliSecond(end)
                : mSubtitleSync.getStart() + getMilliSecond(xmlPullParser.getAttributeValue(null, "dur")));

        // sync style: 1 = pop-up, 2 = roll-up, 3 = paint-on
        String region = xmlPullParser.getAttributeValue(null, "region");
        // A region containing both "roll" and "paint" becomes roll-up because that test comes
        // first; any other region name falls back to pop-on.
        if(region == null) {
            mSubtitleSync.setSyncStyle(SubtitleSync.POP_ON);
        } else if(region.indexOf("roll") >= 0) {
            mSubtitleSync.setSyncStyle(SubtitleSync.ROLL_UP);
        } else if(region.indexOf("paint") >= 0) {
            mSubtitleSync.setSyncStyle(SubtitleSync.PAINT_ON);
        } else
            mSubtitleSync.setSyncStyle(SubtitleSync.POP_ON);
    }

    private void readText(XmlPullParser xmlPullParser, SubtitleData subtitleData, boolean isSpan) throws XmlPullParserException, IOException {
        Subtitle subtitle;
        String strSubtitle;
        if(!xmlPullParser.isWhitespace()) {
            strSubtitle = xmlPullParser.getText();
            subtitle = new Subtitle();
            if(mLanguage != null)
                subtitle.setLang(mLanguage);

            // The current cue is compared only with the last cue already stored under mLanguage.
            ArrayList<SubtitleSync> subTitleSync = subtitleData.getSubtitleSyncList(mLanguage);
            if(subTitleSync != null && subTitleSync.size() > 0) {
                SubtitleSync lastSubSync = subTitleSync.get(subTitleSync.size()-1);
                // A gap of more than 500 ms inserts a blank cue spanning it. Last end 10000 and
                // new start 10600 give 10500 < 10600, so a filler from 10000 to 10600 is added
                // before the new cue; a gap of exactly 500 ms adds none.
                if((lastSubSync.getEnd() + 500) < mSubtitleSync.getStart()){
                    SubtitleSync newSubSync = new SubtitleSync();
                    newSubSync.setSyncStyle(mSubtitleSync.getSyncStyle());
                    newSubSync.setEnd(mSubtitleSync.getStart());
                    newSubSync.setStart(lastSubSync.getEnd());
                    subtitle.setSubtitle("&nbsp");
                    newSubSync.setSubtitle(subtitle);
                    subtitleData.addSubtitleSync(newSubSync);
                    subtitle = new Subtitle();
                    if(mLanguage != null)
                        subtitle.setLang(mLanguage);
                }
                else if(lastSubSync.getStart() == mSubtitleSync.getStart()) {
                    // An equal start means this text joins the stored cue, either as a later run
                    // of the same p or as another p with the same begin, so it is appended instead
                    // of stored anew. Span text is joined directly; other text is separated by a
                    // space for paint-on and by <br> otherwise.
                    StringBuffer strInfo = new StringBuffer();
                    if(!isSpan) {
                        if(mSubtitleSync.getSyncStyle() == SubtitleSync.PAINT_ON) {
                            strInfo.append(" ");
                        } else {
                            strInfo.append("<br>");
                        }
                    }
                    strInfo.append(strSubtitle);
                    lastSubSync.getSubtitle().setAppendSubtitle(strInfo.toString());
                    return;
                }
            }
            subtitle.setSubtitle(strSubtitle);
            if(mSubtitleSync != null)
                mSubtitleSync.setSubtitle(subtitle);
            // Reached on the first text of a new start time; the document's first cue always takes
            // this path because the list is still empty.
            subtitleData.addSubtitleSync(mSubtitleSync);
        }
    }
    public void output(SubtitleData subtitleDataSet) {
        subtitleDataSet.output();
    }

    /**
     * Meaningful only after parse has finished; before that it is 0.
     */
    public int getRollupRegionCnt() {
        return mRollupRegionCnt;
    }

    /**
     * Only colon clock values with exactly four fields are converted, and the last field is added
     * unchanged. For example, "00:01:02:500" gives 62500. A missing value, values containing "s",
     * values without a colon, and other field counts return 0.
     */
    public int getMilliSecond(String strClockTime) {
        int totalMilliSecond = 0;
        int hour = 0;
        int minute = 0;
        int second = 0;
        int millisecond = 0;

        if(strClockTime != null && strClockTime.indexOf("s") < 0 && strClockTime.indexOf(":") >= 0)
        {
            StringTokenizer stk = new StringTokenizer(strClockTime, ":");

            if(stk.countTokens() == 4) {

                // A field that is not a plain integer, such as "02.5", makes Integer.parseInt
                // throw NumberFormatException, which is unchecked and propagates out of parse.
                hour = Integer.parseInt(stk.nextToken());
                hour *= 60;
                hour *= 60;
                hour *= 1000;

                minute = Integer.parseInt(stk.nextToken());
                minute *= 60;
                minute *= 1000;

                second = Integer.parseInt(stk.nextToken());
                second *= 1000;

                millisecond = Integer.parseInt(stk.nextToken());
            }
            totalMilliSecond = hour + minute + second + millisecond;

        }
        return totalMilliSecond;
    }
}
