/*
 * Runs one SubtitleSystem at a time and turns its callbacks into SubtitleUpdater calls. init
 * creates and starts the system, with or without an explicit subtitle path, and returns early
 * while one already exists. pauseSubtitle disables and drops it, so pauseSubtitle must come first
 * before another init. When parsing finishes, parsingDone records whether subtitles exist and
 * queues a message whose handler shows the view. If enabling is requested, it also enables the
 * system and starts the timer. Incoming text passes through checkValid so repeated text is not
 * resent.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.data.SubtitleSync;
import com.lge.hmdplayer.util.VLog;

public class PlaySubtitle extends CommonSubtitle implements SubtitleSystem.SubtitleSystemListener {

    private SubtitleSystem mSubtitleSystem;

    /**
     * The message content is ignored. The flags are read when the message is handled, not when it
     * is sent.
     */
    private final Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (mSubtitleExist && mSubtitleEnable) {
                if (null != mSubtitleSystem && mSubtitleSystem.isEnable()) {
                    setSubtitleShow(true);
                }
            }
        }
    };

    public PlaySubtitle(Context context, SubtitleUpdater updater) {
        super(updater);

        mContext = context;
        mPreparedMediaPlayer = false;
    }

    public void setCurrentPosition(long msec) {
        if (mSubtitleSystem != null) {
            mSubtitleSystem.setCurrentPostion(msec);
        }
    }

    @Override
    public void showSubtitle() {
        VLog.i(TAG, "showSubTitle");
        // The view becomes visible only when the system reports subtitles available. Otherwise it
        // is forced to GONE.
        if (mUpdater != null && mSubtitleEnable) {
            if (mSubtitleSystem != null && mSubtitleSystem.isAvailable()) {
                mUpdater.setVisibility(View.VISIBLE);
            } else {
                mUpdater.setVisibility(View.GONE);
            }
        }
    }

    // Same text is skipped unless the style is paint-on
    private boolean checkValid(String text, int type) {
        boolean valid = false;
        if (mUpdater != null) {
            // A null text or a null stored text resets the stored text to empty. A null text still
            // counts as valid.
            if (text == null || mSubtitleText == null) {
                VLog.d("setSubTitleText", "null string !!! ");
                mSubtitleText = "";
            }
            // For example, with "Hi" stored, POP_ON "Hi" is skipped but PAINT_ON "Hi" is sent
            // again.
            if (text != null && text.equals(mSubtitleText) && type != SubtitleSync.PAINT_ON) {
                VLog.d("setSubTitleText", "Subtitle same :" + mSubtitleText);
            } else {
                valid = true;
            }
        }
        return valid;
    }

    @Override
    public void setSubtitleText(String text, int type) {
        VLog.d(TAG, "Subtitle text [" + text + "] style=" + type);
        if (checkValid(text, type)) {
            mSubtitleText = text;
            VLog.d("setSubtitleText", "setText  = " + mSubtitleText);
            mUpdater.setText(mSubtitleText);
            // The listener is called only after the updater has received the new text.
            if (mUpdateSubtitleListener != null) {
                mUpdateSubtitleListener.updateSubtitle();
            }
        }
    }

    public void disableSubtitleSystem() {
        if (null != mSubtitleSystem) {
            try {
                // Exceptions are logged and swallowed, so the reference below is always cleared.
                mSubtitleSystem.disableSubtitle();
            } catch (Exception ex) {
                VLog.e(TAG, "disableSubtitle Exception : " + ex);
            }
        }
        // A null system lets the next init create a fresh one.
        mSubtitleSystem = null;
    }

    public void pauseSubtitle() {
        VLog.d(TAG, "pauseSubtitle()");

        // Blanks the shown text first. With the pop-on style, text that is already empty is skipped.
        setSubtitleText(EMPTY_STRING, SubtitleSync.POP_ON);

        disableSubtitleSystem();

        // mediaplayer flags
        mPreparedMediaPlayer = false;
        // Cleared so a show request still queued in the handler does nothing.
        mSubtitleExist = false;

        hideSubtitle();
        VLog.i(TAG, "subTitleRelease end");

    }

    public void init(Uri videoUri, String videoPath, String subtitlePath , float syncTime, long duration, boolean isExtEnable) {
        VLog.d(TAG, "init");
        if (videoUri == null) {
            VLog.d(TAG, "videoUri is null");
            return;
        }
        if( mSubtitleSystem != null ) {
            return;
        }

        // Stays false until parsingDone reports what parsing found.
        mSubtitleExist = false;

        if (subtitlePath != null) {
            // An explicit path is used only when the user picked a subtitle file.
            mSubtitleSystem = new SubtitleSystem(mContext, this, videoPath,
                    subtitlePath, syncTime, duration);
            mSubtitleSystem.start(isExtEnable);
        } else {
            mSubtitleSystem = new SubtitleSystem(mContext, this, videoPath,
                    syncTime, duration);
            mSubtitleSystem.start(isExtEnable);
        }
    }

    @Override
    public void parsingDone(boolean subtitleExist, boolean isEnable) {
        if (subtitleExist) {
            mSubtitleExist = true;
            // The show request is queued on the handler rather than run here.
            mHandler.sendEmptyMessage(0);
            if (mSubtitleEnable && mSubtitleSystem != null && mUpdater != null) {

                // Without isEnable the system is not enabled and the timer is not started, but the
                // internal-subtitle check below still runs.
                if (isEnable) {
                    mSubtitleSystem.enableSubtitle();
                    mUpdater.timerStart();
                }
                mUpdater.checkInternalSubtitle();
            }
        } else {
            mSubtitleExist = false;
            // With mSubtitleExist false and the system dropped, the queued message below shows
            // nothing.
            disableSubtitleSystem();
            mHandler.sendEmptyMessage(0);

            if (mUpdater != null) {
                mUpdater.checkInternalSubtitle();
            }
        }
    }
}
