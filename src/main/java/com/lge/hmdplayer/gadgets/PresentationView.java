/*
 * Shows a short text toast at the bottom of the second display that DisplayManager reports, in a
 * Presentation built once in the constructor. Each show3DToast call sets the text, shows the
 * window with a fade-in and restarts a 3 second timer. When the timer fires a fade-out runs, and
 * its end dismisses the window. If the latest call asked for it, the end also reports
 * ANIMATION_END to the GadgetInterface.
 */
package com.lge.hmdplayer.gadgets;

import android.app.Presentation;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.util.VLog;

public class PresentationView {
    private static final String TAG = "PresentationView";
    private static final String TITLE = "LGVR_3D_overlay";
    private static final long ANIM_DURATION = 3000;
    private Presentation mPresentation;
    private View mView;
    private Context mContext;
    private GadgetInterface mGadgetInterface;
    private Display mCurrentDisplay;
    /**
     * Set by the latest show3DToast call, so a plain toast before the fade-out ends clears an
     * earlier finish request. It is cleared again after ANIMATION_END is sent.
     */
    private boolean mFinishApp = false;

    private final Handler mHandler = new Handler();

    private final Runnable mRunnable = new Runnable() {
        @Override
        public void run() {
            if (mPresentation != null && mPresentation.isShowing()) {
                fadeoutPresentation();
            }
        }
    };

    public PresentationView(Context context, GadgetInterface gadgetInterface) {
        mContext = context;
        mGadgetInterface = gadgetInterface;
        initWindow();
    }

    private void initWindow() {
        VLog.d(TAG);
        mView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_toast, null, false);

        DisplayManager displayManager = (DisplayManager) mContext
                .getSystemService(Context.DISPLAY_SERVICE);
        Display[] currDisplays = displayManager.getDisplays(null);
        // With fewer than two displays no Presentation is made and mCurrentDisplay stays null,
        // which show3DToast checks first.
        mCurrentDisplay = (currDisplays.length >= 2) ? currDisplays[1] : null;
        if (mCurrentDisplay == null) {
            VLog.d(TAG, "initialized failed. can't find second display");
        } else {
            mPresentation = new Presentation(mContext, mCurrentDisplay);
            WindowManager.LayoutParams lp = mPresentation.getWindow().getAttributes();
            lp.setTitle(TITLE);
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
            mPresentation.getWindow().setAttributes(lp);
            mPresentation.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));

            mPresentation.setContentView(mView);
        }
    }

    public void show3DToast(String message) {
        show3DToast(message, false);
    }

    public void show3DToast(String message, boolean finishApp) {
        VLog.d(TAG, "finishApp");

        // A display that has become invalid since construction is refused as well.
        if ((mCurrentDisplay == null) || (mCurrentDisplay.isValid() == false)) {
            VLog.d(TAG, "current display is invalid, can't show toast");
            return;
        }

        mFinishApp = finishApp;

        TextView textview = (TextView) mView.findViewById(R.id.toast_message);
        textview.setText(message);

        // If showing fails, the fade-in and timer are skipped, so this call sends no
        // ANIMATION_END.
        try {
            mPresentation.show();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        mView.startAnimation(AnimationUtils.loadAnimation(mContext,
                android.R.anim.fade_in));
        // Removing the runnable first makes repeated toasts extend the visible time, since each
        // call restarts the full 3000 ms.
        mHandler.removeCallbacks(mRunnable);
        mHandler.postDelayed(mRunnable, ANIM_DURATION);
    }

    private void fadeoutPresentation() {
        Animation ani = AnimationUtils.loadAnimation(mContext,
                android.R.anim.fade_out);
        mView.startAnimation(ani);
        ani.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The finish flag is checked only after a real dismiss, so a window that is
                // already gone sends no ANIMATION_END.
                if (mPresentation != null && mPresentation.isShowing()) {
                    mPresentation.dismiss();
                    if (mFinishApp) {
                        mGadgetInterface
                                .onGadgetPresentationViewEvent(GadgetInterface.PresentationViewEventType.ANIMATION_END);
                        mFinishApp = false;
                    }
                }
            }
        });
    }

    /**
     * The timer runnable and the fade-out end both check for null, so a pending fade does nothing
     * after this.
     */
    public void destory() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }
}
