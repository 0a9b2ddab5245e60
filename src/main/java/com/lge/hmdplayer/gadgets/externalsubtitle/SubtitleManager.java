/*
 * Connects a caller that plays videos to PlaySubtitle and turns every subtitle-system callback
 * into an event on the GadgetInterface passed in. prepareSubtitle starts loading subtitles for a
 * video, setCurrentPosition feeds in the playback time, and pauseSubtitle tears the subtitle
 * system down. Only when the video URI differs from the last one does prepareSubtitle clear the
 * user's subtitle choice and look for a same-named SAMI, SMI or SRT file next to the video.
 * pauseSubtitle must run before preparing another video, because PlaySubtitle ignores init while
 * it still holds a subtitle system.
 */
package com.lge.hmdplayer.gadgets.externalsubtitle;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.lge.hmdplayer.gadgets.GadgetInterface;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.PlaySubtitle;
import com.lge.hmdplayer.gadgets.externalsubtitle.subtitlesystem.SubtitleUpdater;
import com.lge.hmdplayer.util.VLog;

import java.io.File;

public class SubtitleManager {

    private static final String TAG = "SubtitleManager";

    private Context mContext;
    private PlaySubtitle mPlaySubtitle;
    private GadgetInterface mSubtitleGadgetInterface;

    /**
     * Null means no subtitle file was picked. PlaySubtitle.init then builds its SubtitleSystem
     * without an explicit subtitle path.
     */
    private String mUserSelectedSubtitlePath = null;

    /**
     * Both cases are listed because file names may be case-sensitive. They are tried in this
     * order.
     */
    private static final String[] SUBTITLE_EXT = {
            ".SAMI", ".sami",
            ".SMI", ".smi",
            ".SRT", ".srt",
    };
    /**
     * Holds the URI of the last prepared video, so a repeat call for the same video keeps the
     * user's subtitle choice.
     */
    private Uri mCurrentVideoUri = null;
    /**
     * True only when a matching subtitle file was found for the current video.
     */
    boolean mHaveBlendingSubtitle = false;

    public SubtitleManager(Context context, GadgetInterface gadgetInterface) {
        mContext = context;
        // Instance field initializers run before the constructor body, so mUpdater is already set
        // here even though it is declared below.
        mPlaySubtitle = new PlaySubtitle(mContext, mUpdater);
        mSubtitleGadgetInterface = gadgetInterface;
    }

    /**
     * Each callback maps to exactly one SubtitleGadgetEventType. Text and visibility travel as the
     * event's first argument.
     */
    private SubtitleUpdater mUpdater = new SubtitleUpdater() {

        @Override
        public void setText(String text) {
            VLog.e(TAG, "setText = " + text);
            mSubtitleGadgetInterface.onGadgetSubtitleEvent(GadgetInterface.SubtitleGadgetEventType.SETTEXT, text, null);
        }

        @Override
        public void setVisibility(int visibility) {
            mSubtitleGadgetInterface.onGadgetSubtitleEvent(GadgetInterface.SubtitleGadgetEventType.SETVISIVILITY, visibility, null);
        }

        @Override
        public void timerStart() {
            mSubtitleGadgetInterface.onGadgetSubtitleEvent(GadgetInterface.SubtitleGadgetEventType.STARTMEDIAPLAYERTIMER, null, null);
        }

        @Override
        public void checkInternalSubtitle() {
            mSubtitleGadgetInterface.onGadgetSubtitleEvent(GadgetInterface.SubtitleGadgetEventType.CHECKINTERNALSUBTITLE, null, null);
        }

	};

    public void prepareSubtitle(Uri videoUri, String videoPath, long duration, boolean isExtEnable) {
        VLog.e(TAG, "prepareSubtitle");
        // An empty path leaves mCurrentVideoUri and the running subtitle system unchanged.
        if (TextUtils.isEmpty(videoPath)) {
            VLog.i(TAG, "VideoPath is empty.... finish here");
            
        } else {
            if(mCurrentVideoUri == null || (!videoUri.toString().equals(mCurrentVideoUri.toString()))) {
                // Clears the previous video's choice so it is not applied to the new one.
                setUserSelectedSubtitle(null);

                // Strips the extension, e.g. "/v/movie.mp4" becomes "/v/movie". A path whose file
                // name has no dot is kept whole.
                int idx = videoPath.lastIndexOf(".");
                // For example, with "/v.dir/movie" the last dot is at 2 and the last slash at 6,
                // so idx becomes the full length and nothing is cut off.
                if (idx <= videoPath.lastIndexOf("/")) {
                    idx = videoPath.length();
                }
                String media_name = videoPath.substring(0, idx);
                VLog.d(TAG, "createBlendingSubtitle : " + media_name);

                try {
                    int extensionCnt = SUBTITLE_EXT.length;
                    mHaveBlendingSubtitle = false;
                    // Stops at the first extension whose file exists.
                    for (int i = 0; i < extensionCnt; i++) {
                        String subTitlePathName = media_name + SUBTITLE_EXT[i];
                        File file = new File(subTitlePathName);
                        if (file.exists()) {
                            mHaveBlendingSubtitle = true;
                            break;
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
                VLog.d(TAG, "Blending Subtitle? mHaveBlendingSubtitle : " + mHaveBlendingSubtitle);
            }

            mCurrentVideoUri = videoUri;
            if(mPlaySubtitle != null) {
                // The sync time is always 0 here. If a subtitle system is still active from an
                // earlier call, init returns without doing anything.
                mPlaySubtitle.init(videoUri, videoPath, mUserSelectedSubtitlePath, 0.0F, duration, isExtEnable);
            }
        }
    }

    public void setCurrentPosition(long position) {
        if(mPlaySubtitle != null) {
            // Does nothing until init has created a subtitle system.
            mPlaySubtitle.setCurrentPosition(position);
        }
    }

    public void pauseSubtitle() {
        if(mPlaySubtitle != null) {
            // Blanks the text, drops the subtitle system and hides the view, which lets the next
            // init build a new system.
            mPlaySubtitle.pauseSubtitle();
        }
    }

    public void setUserSelectedSubtitle(String path) {
        // This only takes effect at the next prepareSubtitle, and only if that call is for the
        // same URI; a new URI clears it again.
        mUserSelectedSubtitlePath = path;
    }
}
