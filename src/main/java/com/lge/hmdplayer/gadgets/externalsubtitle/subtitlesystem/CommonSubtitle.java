/*
 * Holds the state shared by subtitle players: the last shown text, the updater that reaches the
 * view, and flags for enabled, prepared and existing. Hiding sets the updater's visibility to
 * GONE. Showing does nothing here and is left for subclasses. setSubtitleShow chooses between the
 * two.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem;

import android.content.Context;
import android.view.View;

public class CommonSubtitle {

    public static final String EMPTY_STRING = "";
    protected static final String TAG = "CommonSubtitle";

    protected String mSubtitleText;
    protected SubtitleUpdater mUpdater;

    /**
     * Starts enabled. Subclasses check it before showing anything.
     */
    protected boolean mSubtitleEnable = true;
    protected boolean mPreparedMediaPlayer;
    protected boolean mSubtitleExist;

    protected Context mContext;
    public OnUpdateSubtitleListener mUpdateSubtitleListener;

    public interface OnUpdateSubtitleListener {
        public void updateSubtitle();
    }

    public CommonSubtitle(SubtitleUpdater updater) {
        mUpdater = updater;
    }

    /**
     * Does nothing in this class, so setSubtitleShow(true) has no effect unless a subclass
     * overrides it.
     */
    protected void showSubtitle() {
    }

    public void hideSubtitle() {
        if (mUpdater != null) {
            mUpdater.setVisibility(View.GONE);
        }
    }

    public void setSubtitleShow(boolean show) {
        if (show) {
            showSubtitle();
        } else {
            hideSubtitle();
        }
    }
}
