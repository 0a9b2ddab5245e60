/*
 * Owns the subtitle UI and relays its output to the host. The constructor builds a SubtitleUIProc
 * on the given root layout. Each subtitle snapshot that SubtitleUIProc produces is forwarded to
 * the host's UIInterface as a UI_SUBTITLE_CAPTURE_DONE event, with the bitmap under the key
 * "subtitle_bitmap".
 */
package com.lge.hmdplayer.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.widget.RelativeLayout;

import com.lge.hmdplayer.ui.subtitleui.SubtitleUIProc;
import com.lge.hmdplayer.ui.subtitleui.SubtitleUIProcInterface;

public class UIMain {

    public interface UIInterface {
        public void onUIEvent(int nEventID, Bundle nParam);
    }

    public static final int UI_SUBTITLE_CAPTURE_DONE = 5001;

    private RelativeLayout mRootLayout;
    private UIInterface mUIInterface;

    private SubtitleUIProc mSubtitleUIProc;

    private Context mContext;

    /**
     * The bitmap is null when the subtitle text is empty, so the host receives the event with a
     * null parcelable and must handle that.
     */
    private SubtitleUIProcInterface mSubtitleUIProcInterface = new SubtitleUIProcInterface() {
        @Override
        public void onSubtitleBitmapCaptured(Bitmap bm) {
            Bundle param = new Bundle();
            param.putParcelable("subtitle_bitmap", bm);
            mUIInterface.onUIEvent(UI_SUBTITLE_CAPTURE_DONE, param);
        }
    };

    public UIMain(Context c, RelativeLayout rootlayout, UIInterface ui) {
        mContext = c;
        mRootLayout = rootlayout;
        mUIInterface = ui;
        // mUIInterface is assigned before SubtitleUIProc is built, so a layout callback never
        // finds it unset.
        mSubtitleUIProc = new SubtitleUIProc(mContext, mRootLayout, mSubtitleUIProcInterface);
    }

    public SubtitleUIProc getSubtitleUIProc() {
        return mSubtitleUIProc;
    }

    public void clearSubtitle() {
        // Only ever null if construction failed; this just clears the text, and the resulting
        // layout pass sends a null snapshot.
        if (mSubtitleUIProc != null) {
            mSubtitleUIProc.clearSubtitle();
        }
    }
}
