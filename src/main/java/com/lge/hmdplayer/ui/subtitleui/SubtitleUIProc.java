/*
 * Drives the subtitle TextView found in the root layout and turns its layout passes into bitmap
 * snapshots for the listener. processSubtitleUIChange sets the text and clearSubtitle empties it.
 * The global layout listener then captures the view's drawing cache as a Bitmap, or sends null
 * when there is no text. The listener fires on every layout pass of the view tree, not only on
 * text changes, so the same subtitle can be delivered more than once.
 */
package com.lge.hmdplayer.ui.subtitleui;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewTreeObserver;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.gadgets.GadgetInterface;
import com.lge.hmdplayer.util.VLog;

public class SubtitleUIProc {
    private static final String TAG = "SubtitleUIProc";

    private TextView mTextView;
    private SubtitleUIProcInterface mSubtitleUIProcInterface;

    public SubtitleUIProc(Context ctx, RelativeLayout rootlayout,
            SubtitleUIProcInterface iface) {
        // This runs before the listener field is set. That is fine because the callback reads the
        // field only at layout time, after the constructor has returned.
        initSubtitleTextView(rootlayout);
        mSubtitleUIProcInterface = iface;
    }

    private void initSubtitleTextView(RelativeLayout rootlayout) {
        // The layout must contain a TextView with id subtitle_text; otherwise the next line throws
        // NullPointerException.
        mTextView = (TextView) rootlayout.findViewById(R.id.subtitle_text);

        mTextView.getViewTreeObserver().addOnGlobalLayoutListener(
            new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    if (mTextView != null &&
                            mTextView.getText() != null &&
                            mTextView.getText().length() > 0) {
                        mTextView.buildDrawingCache();
                        Bitmap bm = Bitmap.createBitmap(mTextView.getDrawingCache());
                        mSubtitleUIProcInterface.onSubtitleBitmapCaptured(bm);
                    } else {
                        // Null tells the listener there is no subtitle to draw.
                        mSubtitleUIProcInterface.onSubtitleBitmapCaptured(null);
                    }
                }
        });
    }

	public void clearSubtitle() {
        if (mTextView != null) {
            mTextView.setText(null);
        }
    }

	/**
	 * Only SETTEXT is handled. subdata1 must be a String or the cast throws ClassCastException,
	 * and subdata2 is ignored.
	 */
	public void processSubtitleUIChange(GadgetInterface.SubtitleGadgetEventType eventType,
            Object subdata1, Object subdata2) {
        switch (eventType) {
            case SETTEXT:
                String text = (String)subdata1;
                mTextView.setText(text);
                break;
            default:
                // Every other event type is logged as an error and otherwise ignored.
                VLog.e(TAG, "not supported fuction!!!!");
                break;
        }
	}
}
