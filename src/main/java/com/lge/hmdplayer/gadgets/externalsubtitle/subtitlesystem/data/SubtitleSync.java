/*
 * Holds one cue: its start, an end, a display style code and the Subtitle carrying its language
 * and text. The start stays -1 until set, and SrtParser compares against that value to skip syncs
 * whose time line failed. getSubtitleString and output pass through to the Subtitle, giving null
 * or doing nothing when none is attached.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data;

public class SubtitleSync {

    public static final int POP_ON = 1;
    public static final int ROLL_UP = 2;
    public static final int PAINT_ON = 3;

    private int mSyncStyle = POP_ON;
    private int mStart = -1;
    private int mEnd;
    private Subtitle mSubtitle;

    public void setSyncStyle(int style) {
        mSyncStyle = style;
    }

    public int getSyncStyle() {
        return mSyncStyle;
    }

    public void setStart(int _start) {
        mStart = _start;
    }

    public int getStart() {
        return mStart;
    }

    public void setEnd(int end) {
        mEnd = end;
    }

    public int getEnd() {
        return mEnd;
    }

    public void setSubtitle(Subtitle _subtitle) {
        mSubtitle = _subtitle;
    }

    public Subtitle getSubtitle() {
        return mSubtitle;
    }

    public String getSubtitleString() {
        Subtitle s = getSubtitle();
        if (s != null) {
            return s.getSubtitle();
        } else {
            return null;
        }
    }

    public void output() {
        if (mSubtitle != null) {
            mSubtitle.output();
        }
    }
}
