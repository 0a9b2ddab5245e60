/*
 * Tracks which embedded timed-text or subtitle track of a MediaPlayer is in use and forwards its
 * cue text to a SubtitleInterface. setMediaPlayer registers the timed-text listener.
 * setTimedTextEnable stores the wanted on/off state and a track index counted from the first text
 * track. prepareTimedTextArray then reads and caches the player's track list, finds that first
 * text track, turns the relative index into an absolute one, and selects or deselects it. Incoming
 * cues reach the callback only while timed text is both enabled and loaded, and initTrackInfo,
 * releaseTrack and clear reset the shared flags for the next media.
 */
package com.lge.hmdplayer.media.internalsubtitle;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.TimedText;
import android.media.TimedTextEx;

import com.lge.hmdplayer.util.VLog;

public class VideoSubtitleTrack {
    /**
     * Track type codes counted as text tracks; 3 and 4 equal the same-named constants of
     * MediaPlayer.TrackInfo, and 10 is a further code matched the same way.
     */
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT = 3;
    public static final int MEDIA_TRACK_TYPE_SUBTITLE = 4;
    public static final int MEDIA_TRACK_TYPE_TIMEDTEXT_EX = 10;

    private static final String TAG = "VideoSubtitleTrack";

    /**
     * Cached result of MediaPlayer.getTrackInfo; null means the list is not yet read or is
     * unavailable, and every reader refills it through getTrackInfo.
     */
    private MediaPlayer.TrackInfo[] mTrackInfo;
    private boolean mUseTimedText = false;
    private boolean mTimedTextLoaded;
    /**
     * Index wanted by the caller, counted from the first text track; -1 asks for no track.
     */
    private int mSelectedIndex = -1;
    /**
     * Absolute position in mTrackInfo of the first text-type track; it stays 0 if none is found.
     */
    private int mTimedTextTrackStartIndex;
    private MediaPlayer mMediaPlayer;
    /**
     * Absolute track index passed to selectTrack and deselectTrack; -1 means none.
     */
    private int mTimedTextTrackIndex;

    private MediaPlayer.OnTimedTextListener mTimedTextListener = new MediaPlayer.OnTimedTextListener() {
        @Override
        public void onTimedText(MediaPlayer mp, TimedText text) {
            if (text != null) {
                // The TimedTextEx wrapper is used here only to log the MIME type; the plain
                // TimedText goes on to timedText.
                TimedTextEx timedTextEx = TimedTextEx.getInstance(text);
                String mimeType = timedTextEx.getMimeType();
                VLog.d(TAG, "mimeType " + mimeType);
                timedText(text);
            } else {
                VLog.d(TAG, "timedText_subtitle null");
            }
        }
    };

    /**
     * The Context is not stored. Field initializers, including the null for mSubtitleInterface at
     * the end of the class, run before this body, so the assignment here is the one kept.
     */
    public VideoSubtitleTrack(Context context, SubtitleInterface subtitleInterface) {
        mSubtitleInterface = subtitleInterface;
        initTrackInfo();
    }

    public void setMediaPlayer(MediaPlayer mp) {
        mMediaPlayer = mp;
        // Must be called before prepareTimedTextArray: without a player, getTrackInfo returns null
        // and no track is loaded.
        mMediaPlayer.setOnTimedTextListener(mTimedTextListener);
    }

    /**
     * Only records state; nothing is selected until prepareTimedTextArray runs.
     */
    public void setTimedTextEnable(boolean enable, int trackIndex) {
        VLog.d(TAG, "setTimedTextEnable enable = " + enable);
        VLog.d(TAG, "setTimedTextEnable trackIndex = " + trackIndex);
        mSelectedIndex = trackIndex;
        mUseTimedText = enable;
    }

    public int getTimedTextTrackStartIndex() {
        return mTimedTextTrackStartIndex;
    }

    private MediaPlayer.TrackInfo[] getTrackInfo() {
        VLog.d(TAG, "getTrackInfo is called.");

        if (mMediaPlayer == null) {
            VLog.d(TAG, "mMediaPlayer is null.");
            return null;
        }

        // Once read, the array is reused until initTrackInfo, releaseTrack or clear nulls it.
        if (mTrackInfo != null) {
            return mTrackInfo;
        }

        try {
            mTrackInfo = mMediaPlayer.getTrackInfo();

            // An empty track list is stored as null and turns timed text off, so callers need only
            // test for null.
            if (mTrackInfo != null && mTrackInfo.length == 0) {
                mUseTimedText = false;
                mTrackInfo = null;
            }
            return mTrackInfo;
        } catch (IllegalStateException e) {
            VLog.e(TAG, "It is called in an invalid state.");
        } catch (Exception e) {
            VLog.e(TAG, "media player exception:" + e.toString());
        }

        // A failure leaves mTrackInfo null, so the next call asks the player again.
        return null;
    }

    public void initTrackInfo() {
        VLog.d(TAG, "initialized TrackInfo");
        mTrackInfo = null;
        mTimedTextLoaded = false;
        mUseTimedText = false;
        mTimedTextTrackIndex = -1;
        mTimedTextTrackStartIndex = 0;
    }

    /**
     * Returns true when the cached track list holds at least one text track, updating
     * mTimedTextTrackStartIndex along the way.
     */
    private boolean createTimedTextArrayList(int type) {
        if (mTrackInfo == null) {
            mTrackInfo = getTrackInfo();
        }

        if (mTrackInfo != null) {
            int count = getTracksCount();
            setStartIndex(type);

            VLog.i(TAG, "mTimedTextCount = " + count);
            if (count > 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Counts tracks of the three text types. Example: types [1, 2, 3, 4] give 2. Returns 0 without
     * a player or a track list.
     */
    public int getTracksCount() {
        if (mMediaPlayer == null) {
            return 0;
        }

        if (mTrackInfo == null) {
            mTrackInfo = getTrackInfo();
        }

        int trackCount = 0;
        if (mTrackInfo != null) {
            for (int i = 0; i < mTrackInfo.length; i++)  {
                int type = mTrackInfo[i].getTrackType();
                switch (type) {
                    case MEDIA_TRACK_TYPE_TIMEDTEXT:
                    case MEDIA_TRACK_TYPE_TIMEDTEXT_EX:
                    case MEDIA_TRACK_TYPE_SUBTITLE:
                        trackCount++;
                        break;
                }
                VLog.d(TAG, "mTrackType[" + i + "] " + type + ", trackCount=" + trackCount);
            }
        }
        return trackCount;
    }

    /**
     * Any language string containing "Subtitle" becomes "und"; for example "Subtitle 2" maps to
     * "und", while null and other codes pass through unchanged.
     */
    private String changeLanguageCodeForXSub(String language) {
        if (language != null && language.indexOf("Subtitle") >= 0) {
            language = "und";
        }
        return language;
    }

    /**
     * Stores the index of the first text-type track and stops there. Example: types [1, 2, 4, 3]
     * give 2. With no such track the previous value stays.
     */
    private void setStartIndex(int type) {
        if (mTrackInfo != null) {
            int trackType;
            for (int i = 0; i < mTrackInfo.length; i++) {
                trackType = mTrackInfo[i].getTrackType();

                switch (trackType) {
                    case MEDIA_TRACK_TYPE_TIMEDTEXT:
                    case MEDIA_TRACK_TYPE_TIMEDTEXT_EX:
                    case MEDIA_TRACK_TYPE_SUBTITLE: {
                        if (trackType == MEDIA_TRACK_TYPE_TIMEDTEXT
                                || trackType == MEDIA_TRACK_TYPE_TIMEDTEXT_EX
                                || trackType == MEDIA_TRACK_TYPE_SUBTITLE) {
                            mTimedTextTrackStartIndex = i;
                            return;
                        }
                    }
                    break;
                }
            }
        }
    }

    /**
     * Selects mTimedTextTrackIndex only when tracks are loaded and the index lies inside the track
     * array. mUseTimedText turns true only after selectTrack returns, and any exception is logged
     * and swallowed.
     */
    public void selectCurrentTracks() {
        VLog.d(TAG, "mTimedTextTrackIndex = " + mTimedTextTrackIndex);
        VLog.d(TAG, "mTrackInfo = " + mTrackInfo);
        VLog.d(TAG, "mTimedTextLoaded=" + mTimedTextLoaded);
        try {
            if (mTrackInfo == null) {
                mTrackInfo = getTrackInfo();
                // With no track list there is nothing to show, so timed text is switched off.
                if (mTrackInfo == null) {
                    mUseTimedText = false;
                    return;
                }
            }
            if (mTimedTextLoaded && mTimedTextTrackIndex > -1 && mTimedTextTrackIndex < mTrackInfo.length && mMediaPlayer != null) {
                mMediaPlayer.selectTrack(mTimedTextTrackIndex);
                mUseTimedText = true;
            }
        } catch (Exception e) {
            VLog.e(TAG, "setelctTrack Exception" + e.getLocalizedMessage());
        }
    }

    /**
     * Call after the player is set and prepared, and after setTimedTextEnable. Example: start
     * index 2 and selected index 1 give track 3, which is selected; a selected index of -1, or
     * timed text disabled, deselects instead.
     */
    public void prepareTimedTextArray() {
        if (createTimedTextArrayList(MEDIA_TRACK_TYPE_TIMEDTEXT)) {
            mTimedTextLoaded = true;
            // Defaults to the first text track, so a later select has a valid index even when no
            // track was chosen.
            mTimedTextTrackIndex = mTimedTextTrackStartIndex;

            if (mUseTimedText) {
                if (mSelectedIndex >= 0) {
                    mTimedTextTrackIndex = mTimedTextTrackStartIndex + mSelectedIndex;
                    VLog.d(TAG, "setTimedTextEnable mTimedTextTrackIndex = " + mTimedTextTrackIndex);
                    selectCurrentTracks();
                } else if (mSelectedIndex == -1) {
                    deselectTimedTextTrack();
                }
            } else {
                deselectTimedTextTrack();
            }
        } else {
            // With no text tracks the index is left as it was and cues are not forwarded.
            mTimedTextLoaded = false;
        }

        VLog.d(TAG, "mTimedTextTrackIndex=" + mTimedTextTrackIndex + ", StartIndex=" + mTimedTextTrackStartIndex + ", mTimedTextLoaded = " + mTimedTextLoaded);
    }

    public int getTimedTextTrackIndex() {
        return mTimedTextTrackIndex;
    }

    public void releaseTrack() {
        mTrackInfo = null;
        mTimedTextLoaded = false;
        mUseTimedText = false;
    }

    /**
     * Deselects only when a player exists and an index was set. A failure is logged, and in both
     * cases the index then becomes 0 and timed text is marked off.
     */
    public void deselectTimedTextTrack() {
        VLog.i(TAG, "deselectTimedTextTrack = " + mTimedTextTrackIndex);

        if (mMediaPlayer != null && mTimedTextTrackIndex > -1) {

            try {
                mMediaPlayer.deselectTrack(mTimedTextTrackIndex);
            } catch (Exception ex) {
                VLog.d(TAG, ex.getMessage());
            }
            mTimedTextTrackIndex = 0;
        }

        mUseTimedText = false;
    }

    public boolean isTimedTextLoaded() {
        return mTimedTextLoaded;
    }

    /**
     * Literal two-character backslash-n sequences in the cue become real line breaks before
     * delivery. The cue is dropped when its text is null, or when timed text is not both enabled
     * and loaded.
     */
    private void timedText(TimedText text) {
        String timedText_subtitle = text.getText();
        VLog.d(TAG, "timedText_subtitle : " + text.getText());
        if (timedText_subtitle != null) {
            timedText_subtitle = timedText_subtitle.replace("\\n", "\n");
            if (mUseTimedText && mTimedTextLoaded) {
                mSubtitleInterface.onSubtitleEvent(timedText_subtitle);
            }
        }
    }

    /**
     * Resets all track state and drops the player reference; setMediaPlayer must be called again
     * before reuse.
     */
    public void clear() {
        initTrackInfo();
        releaseTrack();
        mMediaPlayer = null;
    }

    public boolean getUseTimedText() {
        return mUseTimedText;
    }

    /**
     * Inverse of the mapping in prepareTimedTextArray: absolute track 3 with start index 2 gives
     * 1. Returns -1 unless timed text is enabled and loaded.
     */
    public int getIndexOfTimedText() {
        int retVal = -1;
        if (mUseTimedText && this.mTimedTextLoaded) {
            retVal = this.mTimedTextTrackIndex - this.mTimedTextTrackStartIndex;
        }
        return retVal;
    }

    /**
     * Receives each subtitle cue's text, already carrying real line breaks.
     */
    public interface SubtitleInterface {
        public void onSubtitleEvent(String timedText_subtitle);
    }

    private SubtitleInterface mSubtitleInterface = null;

}
