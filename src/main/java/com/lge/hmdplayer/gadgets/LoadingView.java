/*
 * Shows a spinning loading image in a Presentation on the second display that DisplayManager
 * reports. show rebuilds the window around the single view inflated in the constructor, shows it,
 * and starts a Handler loop. The loop turns the image 20 degrees every 25 ms while the
 * presentation is showing. hide and destroy end the loop, because the next message finds nothing
 * showing.
 */
package com.lge.hmdplayer.gadgets;

import android.app.Presentation;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.display.DisplayManager;
import android.os.Handler;
import android.os.Message;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.util.VLog;

public class LoadingView {
    public static final String TAG = "LoadingView";
    private static final String TITLE = "LGVR_3D_overlay";
    private Presentation mPresentation;
    private View mView;
    private Context mContext;
    private float mDegree;
    private boolean mInitialized = false;
    private static final int LOADING_ANIMATION_DELAY_MS = 25;
    /**
     * Each message rotates the image once and schedules the next. No message is ever removed, so
     * isShowing is the only stop condition.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (mPresentation != null && mPresentation.isShowing()) {
                rotate();
                mHandler.sendEmptyMessageDelayed(0,
                        LOADING_ANIMATION_DELAY_MS);
            }
        }
    };

    public LoadingView(Context context) {
        mContext = context;
        mView = ((LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.layout_loading_view, null, false);
    }

    private void initWindow() {
        Display currDisplay = null;

        DisplayManager displayManager = (DisplayManager) mContext
                .getSystemService(Context.DISPLAY_SERVICE);
        Display[] currDisplays = displayManager.getDisplays(null);
        // Index 1 is used as the target screen. With fewer than two displays nothing is created
        // and show does nothing.
        if (currDisplays.length >= 2) {
            currDisplay = currDisplays[1];
        }
        if (currDisplay == null) {
            VLog.d(TAG, "curDisplay is null");
            mInitialized = false;
        } else {
            // Each call creates a new Presentation around the same inflated view, so an earlier
            // one is dismissed and gives the view up first.
            if (mPresentation != null) {
                mPresentation.dismiss();
            }
            if (mView.getParent() != null) {
                ((ViewGroup) mView.getParent()).removeView(mView);
            }
            mPresentation = new Presentation(mContext, currDisplay);
            WindowManager.LayoutParams lp = mPresentation.getWindow().getAttributes();
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.CENTER;
            lp.setTitle(TITLE);
            mPresentation.getWindow().setAttributes(lp);
            mPresentation.getWindow().setBackgroundDrawable(
                    new ColorDrawable(Color.TRANSPARENT));
            mPresentation.setContentView(mView);
            mPresentation.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialogInterface) {
                    VLog.d(TAG, "loadingview canceled");
                }
            });
            mPresentation.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    VLog.d(TAG, "loadingview dismissed");
                }
            });
            mInitialized = true;
            // Start the rotation from zero on every new window.
            mDegree = 0;
        }
    }

    public void show() {
        initWindow();
        if (mInitialized) {
            VLog.d(TAG, "LoadingView show");
            mPresentation.show();
            // The first turn waits 300 ms, then the 25 ms cadence takes over.
            mHandler.sendEmptyMessageDelayed(0, 300);
        }
    }

    public void hide() {
        if (mPresentation != null && mPresentation.isShowing()) {
            // Hides without dismissing, so the window stays until show replaces it or destroy
            // dismisses it.
            mPresentation.hide();
        }
    }

    public void destroy() {
        if (mPresentation != null) {
            mPresentation.dismiss();
            mPresentation = null;
        }
    }

    public void rotate() {
        // Turns in 20 degree steps. A value of 360 is kept as is, and the next step wraps 380 to
        // 20.
        mDegree += 20;
        if (mDegree > 360) {
            mDegree -= 360;
        }
        ImageView imageview = (ImageView) mView
                .findViewById(R.id.loading_image_view);
        imageview.setRotation(mDegree);
    }
}
