/*
 * Stores subtitle cues per language, keyed by the upper-cased language, together with a current
 * position in each language's cue list. Parsers call addSubtitleSync for each cue and then sort,
 * which orders every list by start value. During playback, moveIndex moves a language's position
 * to the cue whose span holds a seek time. The getters read the cue at that position, and they
 * return -1 or "" instead of throwing when the language, the position or the cue is missing.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;

public class SubtitleData {

    public static final int DEF_NUM_MINUS_ONE = -1;
    public static final int DEF_NUM_PLUS_ONE = 1;
    private static final int FAIL = -1;

    /**
     * Each list holds one language's cues and is in ascending start order once sort has run.
     */
    private HashMap<String, ArrayList<SubtitleSync>> mSubtitleData = null;
    /**
     * Current position in the matching list. A new language starts at 0, and moveIndex sets -1
     * once the seek is before the first cue or at or past the duration.
     */
    private HashMap<String, Integer> mSubtitleIdnex = null;

    /**
     * Orders cues by ascending start value, using subtraction, so the difference of two starts
     * must fit in an int.
     */
    class Sort implements Comparator<Object> {
        @Override
        public int compare(Object arg0, Object arg1) {
            return ((SubtitleSync) arg0).getStart() - ((SubtitleSync) arg1).getStart();
        }
    }

    public SubtitleData() {
        mSubtitleData = new HashMap<String, ArrayList<SubtitleSync>>();
        mSubtitleIdnex = new HashMap<String, Integer>();
    }

    public int getStart(String lang) {
        int start = -1;
        try {
            String upperLang = lang.toUpperCase();
            if (mSubtitleData.containsKey(upperLang)) {
                // the index map is looked up with lang as given
                int index = mSubtitleIdnex.get(lang);
                // A position of -1 makes get throw, and the catch leaves start at -1.
                start = mSubtitleData.get(upperLang).get(index).getStart();
            } else {
                start = -1;
            }
        } catch (Exception e) {
        }
        return start;
    }

    public int getNextStart(String lang, int duration) {
        int next = -1;
        try {
            String upperLang = lang.toUpperCase();
            if (mSubtitleData.containsKey(upperLang)) {
                int index = mSubtitleIdnex.get(lang);
                // For the last cue there is no following start, so the caller's duration closes
                // its span.
                if (index < mSubtitleData.get(upperLang).size()-1) {
                    next = mSubtitleData.get(upperLang).get(index+1).getStart();
                } else {
                    next = duration;
                }
            } else {
                next = -1;
            }
        } catch (Exception e) {
        }
        return next;
    }

    public int getIndex(String lang) {
        int index = FAIL;
        try {
            String upperLang = lang.toUpperCase();
            if (mSubtitleData.containsKey(upperLang)) {
                index = mSubtitleIdnex.get(lang);
            } else {
                    index = -1;
            }
        } catch (Exception e) {
        }
        return index;
    }

    /**
     * Both maps are read with lang as given, so the caller must pass the upper-case key. A missing
     * key or a -1 position lands in the catch and gives -1.
     */
    public int getSubtitleStyle(String lang) {
        int style = -1;
        try {
            int index = mSubtitleIdnex.get(lang);
            style = mSubtitleData.get(lang).get(index).getSyncStyle();
        } catch (Exception e) {
        }
        return style;
    }

    /**
     * Works like getSubtitleStyle: it needs the upper-case key and gives "" when the lookup
     * throws.
     */
    public String getSubtitleString(String lang) {
        String subtitle = "";
        try {
            int index = mSubtitleIdnex.get(lang);
            subtitle = mSubtitleData.get(lang).get(index).getSubtitleString();
        } catch (Exception e) {
        }
        return subtitle;
    }

    /**
     * Moves the position so that start <= seek < next, where next is the following cue's start or
     * the duration for the last cue. For example, with starts 0, 1000 and 3000, position 0 and
     * seek 2000, the span is 0..1000, so the position steps to 1, where 1000 <= 2000 < 3000 and
     * the loop stops.
     */
    public void moveIndex(int seek, String lang, int duration) {
        int start = -1;
        int next = -1;

        start = this.getStart(lang);
        next = this.getNextStart(lang, duration);
        if (start <= seek && seek < next) {
            return;
        }
        // The position entry for lang must exist, because the Integer is unboxed here.
        int index = mSubtitleIdnex.get(lang);
        if (next <= seek) {
            int size = mSubtitleData.get(lang).size();
            do {
                // The position never passes the last cue. At the last cue, getNextStart returns
                // the duration, so the loop ends by the span check or by the duration check.
                if (size > index+1) {
                    mSubtitleIdnex.put(lang, ++index);
                }

                start = next;
                next = this.getNextStart(lang, duration);

                if (start <= seek && seek < next) {
                    break;
                }
                if (seek >= duration) break;
                if(next == -1) break;
            } while (true);
            // A seek at or past the end leaves no current cue.
            if(seek >= duration) {
                mSubtitleIdnex.put(lang, -1);
            }
        } else if (start > seek){
            // Walking backwards, each step turns the old start into the new end of the span.
            // Stepping below position 0 sets -1 and stops.
            do {
                mSubtitleIdnex.put(lang, --index);
                if(index < 0){
                    mSubtitleIdnex.put(lang, -1);
                    break;
                }
                next = start;
                start = this.getStart(lang);

                if (start <= seek && seek < next) {
                    break;
                }
            } while (true);
        }
    }

    public HashMap<String, ArrayList<SubtitleSync>> getSubtitleSyncList() {
        return mSubtitleData;
    }

    public ArrayList<SubtitleSync> getSubtitleSyncList(String lang) {
        if (lang == null) {
            return null;
        }
        return mSubtitleData.get(lang.toUpperCase());
    }

    /**
     * A language seen for the first time gets an empty list and position 0. Cues with a null
     * Subtitle are ignored.
     */
    public void addSubtitleSync(SubtitleSync syncData) {

        if (syncData == null || mSubtitleData == null) {
            return;
        }

        Subtitle st = syncData.getSubtitle();
        if (st == null) {
            return;
        }

        ArrayList<SubtitleSync> subtitleSyncList;
        String lang = st.getLang().toUpperCase();
        if (!mSubtitleData.containsKey(lang)) {
            subtitleSyncList = new ArrayList<SubtitleSync>();
            mSubtitleData.put(st.getLang().toUpperCase(), subtitleSyncList);
            mSubtitleIdnex.put(lang, 0);
        } else {
            subtitleSyncList = mSubtitleData.get(lang);
        }
        // Only once the list holds two or more cues does a new cue with the same start as the last
        // one replace it. With a single cue, a second cue at the same start is kept beside it.
        if (subtitleSyncList.size() > DEF_NUM_PLUS_ONE) {
            SubtitleSync lastSyncData = subtitleSyncList.get(subtitleSyncList.size() - 1);
            if (lastSyncData != null) {
                if (lastSyncData.getStart() == syncData.getStart()) {
                    subtitleSyncList.remove(lastSyncData);
                }
            }
        }
        subtitleSyncList.add(syncData);
    }

    /**
     * Prints each cue of each language, followed by a dashed line ending in the cue's list index.
     */
    public void output() {
        Iterator<String> s = mSubtitleData.keySet().iterator();
        ArrayList<SubtitleSync> ar;
        while (s.hasNext()) {
            ar = mSubtitleData.get(s.next());
            for (int i = 0; i < ar.size(); i++) {
                ar.get(i).output();
                System.out.println("------------------------------" + i);
            }
        }
    }

    /**
     * Sorts every language list in place. Positions are not adjusted, so this is meant to run
     * after all cues are added.
     */
    public void sort() {
        Sort sort = new Sort();

        Iterator<String> s = mSubtitleData.keySet().iterator();
        String key;
        while (s.hasNext()) {
            key = s.next();
            Collections.sort(mSubtitleData.get(key), sort);
        }
    }
}
