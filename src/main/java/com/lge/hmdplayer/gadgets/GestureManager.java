/*
 * Turns raw touch events into player gestures and reports each one to a GadgetInterface through
 * onGadgetGestureEvent. processTouchEvent sends one-finger events to a GestureDetector and
 * two-finger events to a ScaleGestureDetector, and it times a two-finger long press itself on a
 * Handler. A one-finger drag is classified once, on its fourth scroll callback, as either a volume
 * drag that sets the music stream volume or a fine-tune drag that reports seek offsets in
 * milliseconds. Positions are first mapped through the display rotation. The scale, two-finger and
 * scroll fields shared by the listeners decide which callbacks get reported.
 */
package com.lge.hmdplayer.gadgets;

import android.content.Context;
import android.graphics.Point;
import android.media.AudioManager;
import android.os.Handler;
import android.view.Display;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;
import android.view.ViewConfiguration;
import android.view.WindowManager;

import com.lge.hmdplayer.util.VLog;

public final class GestureManager {
    private static final String TAG = "GestureManager";
    // Fine tune unit ms (current: 1 sec)
    private static final int FINETUNE_SEEK_UNIT = 1000;
    // Resolution of fine tune gesture.
    private static final int FINETUNE_STEP_COUNT = 100;
    // Number of scroll samples skipped before the scroll type is determined.
    private static final int SCROLL_BEHAVIOR_DETERMIN_BASE_COUNT = 3;
    /**
     * Angle limits for the drag. atan2 of the absolute offsets lies between 0 and PI/2, so only
     * the PLUS bound decides the choice and the MINUS bound always passes.
     */
    private static final double PLUS_60_DEGREE = Math.PI / 3;
    private static final double MINUS_60_DEGREE = -Math.PI / 3;
    /**
     * The system long-press timeout, also used as the delay before a two-finger press is reported.
     */
    private static final int LONG_PRESS_TIME = ViewConfiguration
            .getLongPressTimeout();
    private GadgetInterface mGadgetInterface = null;
    private Context mContext = null;
    /**
     * True between onScaleBegin and onScaleEnd. Every one-finger callback only logs while it is
     * set.
     */
    private boolean mScailBegin;
    /**
     * Pixels of drag that span the whole volume scale; mVolumeStep is the pixels per volume level.
     * Both are set in the constructor, and the step is set again in soundPathChanged.
     */
    private float mVolumeRange;
    private float mVolumeStep;
    /**
     * The fine-tune drag span and the pixels per fine-tune step. The step is truncated to int when
     * levels are computed.
     */
    private float mFineTuneRange;
    private float mFineTuneStep;
    private int mMaxVolume;
    private AudioManager mAudioManager;
    private ScaleGestureDetector mScaleGestureDetector;
    private GestureDetector mSimpleGestureDetector;
    /**
     * Reset to UNKNOWN in onDown and fixed for the rest of the drag by determinScrollBehavior.
     * ACTION_UP reads it to choose which end event to post.
     */
    private ScrollType mScrollBehavior;
    private float mScrollInitX;
    private float mScrollInitY;
    /**
     * Counts onScroll calls since the last down. Values 0 to 2 are skipped, 3 triggers
     * classification, and larger values go to processScroll.
     */
    private int mScrollDeterminBehaviorCount;
    /**
     * Rotated position at classification time. Its Y value is the volume reference, and it moves
     * with the finger whenever the volume sits at a limit.
     */
    private float mScrollDeterminX;
    private float mScrollDeterminY;
    /**
     * Volume level the drag is measured from. It is read at touch down and replaced by the limit
     * once the stream reaches max or zero.
     */
    private int mVolumeLevel;
    /**
     * Last level applied during this drag, or -1, so the first computed level is always written.
     */
    private int mPreviousVolueLevel;
    private FineTuneDirectionType mFineTuneDirection;
    private FineTuneDirectionType mPreviousFineTuneDirection;
    /**
     * Fine-tune movement summed in the current direction. It restarts on a direction change and is
     * zeroed after each posted step.
     */
    private float mFineTuneDistance;
    private int mPrevieousFineTuneLevel;
    /**
     * Set when a second finger lands and cleared only on ACTION_UP or ACTION_CANCEL. While set,
     * one-finger events are kept away from the gesture detector.
     */
    private boolean mTwoFingerLongPress;
    
    /**
     * Created on the looper of the constructing thread. The runnables below deliver events through
     * it instead of inline.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Posted on ACTION_UP after a volume drag. determinScrollBehavior removes it if a new volume
     * drag begins before it runs.
     */
    private final Runnable mVolumeEndRunnable = new Runnable() {
        @Override
        public void run() {
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.VOLUME_END,
                    null, null);
        }
    };
    
    private final Runnable mFineTuneEndRunnable = new Runnable() {
        @Override
        public void run() {
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.FINETUNE_END,
                    null, null);
        }
    };
    
    /**
     * determinScrollBehavior removes this before posting it, so only one start event is ever
     * queued.
     */
    private final Runnable mFineTuneStartRunnable = new Runnable() {
        @Override
        public void run() {
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.FINETUNE_START,
                    null, null);
        }
    };
    
    /**
     * Posted with the LONG_PRESS_TIME delay when a second finger lands. It fires unless ACTION_UP
     * or ACTION_CANCEL removes it first.
     */
    private final Runnable mTwoFingerLongTouch = new Runnable() {
        @Override
        public void run() {
            VLog.d(TAG, "mTwoFingerLongTouch run");
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.LONG_TWO_PRESS,
                    null, null);
        }
    };
    
    /**
     * Forwards every scale step as a SCALE event that carries the detector, and keeps mScailBegin
     * matched to the scale gesture.
     */
    class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(android.view.ScaleGestureDetector detector) {
            mScailBegin = true;
            return super.onScaleBegin(detector);
        }

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            VLog.d(TAG, "GestureDetector onScale");
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.SCALE, detector,
                    null);
            return super.onScale(detector);
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector detector) {
            mScailBegin = false;
            super.onScaleEnd(detector);
        }

    }
    
    class SimpleGestureDetector extends
            GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {
            if (mScailBegin) {
                VLog.d(TAG, "skip onSingleTapConfirmed");
                return true;
            } else {
                VLog.d(TAG, "GestureDetector onSingleTapConfirmed");
            }

            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.SINGLE_TAP, e, null);
            return super.onSingleTapConfirmed(e);
        }

        @Override
        public boolean onDown(MotionEvent e) {
            if (mScailBegin) {
                VLog.d(TAG, "skip onDown");
                return true;
            } else {
                VLog.d(TAG, "GestureDetector onDown");
                // Each new gesture starts here, so the scroll type, volume base and fine-tune
                // history are cleared for it.
                resetScrollInfo(e);
            }
            return super.onDown(e);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (mScailBegin) {
                VLog.d(TAG, "skip onSingleTapUp");
                return true;
            } else {
                VLog.d(TAG, "GestureDetector onSingleTapUp");
            }
            return super.onSingleTapUp(e);
        }

        @Override
        public void onLongPress(MotionEvent e) {

            if (mScailBegin) {
                VLog.d(TAG, "skip onLongPress");
            } else {
                // A long-press timer started by the first finger can still fire after a second
                // finger lands. It is not reported as LONG_PRESS while the two-finger flag is set.
                if (mTwoFingerLongPress == false) {
                    VLog.d(TAG, "GestureDetector onLongPress");
                    mGadgetInterface
                            .onGadgetGestureEvent(
                                    GadgetInterface.GestureGadgetEventType.LONG_PRESS,
                                    e, null);
                } else {
                    VLog.d(TAG, "Two finger pressed. Don't finish the app.");
                }

                super.onLongPress(e);
            }
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
                float distanceY) {
            if (mScailBegin) {
                VLog.d(TAG, "skip onScroll");
                return true;
            } else {
                VLog.d(TAG, "onScroll");
            }

            // With a base of 3, the first three onScroll calls only count, the fourth classifies
            // from e2, and the fifth and later go to processScroll. The counter only grows until
            // the next onDown, so classification happens once per drag.
            if (SCROLL_BEHAVIOR_DETERMIN_BASE_COUNT > mScrollDeterminBehaviorCount) {
                // Wait until SCROLL_BEHAVIOR_DETERMIN_BASE_COUNT samples.
                mScrollDeterminBehaviorCount++;
            } else if (SCROLL_BEHAVIOR_DETERMIN_BASE_COUNT == mScrollDeterminBehaviorCount) {
                determinScrollBehavior(e2);
                mScrollDeterminBehaviorCount++;
            } else {
                processScroll(e2, distanceX, distanceY);
            }
            return super.onScroll(e1, e2, distanceX, distanceY);
        }

        @Override
        public boolean onDoubleTap(MotionEvent e) {
            if (mScailBegin) {
                VLog.d(TAG, "skip onDoubleTapEvent");
                return true;
            } else {
                VLog.d(TAG, "GestureDetector onDoubleTap");
            }
            return super.onDoubleTap(e);
        }

    }

    enum FineTuneDirectionType {
        UNKNOWN, LEFT, RIGHT
    }

    enum ScrollType {
        UNKNOWN, VOLUME, FINETUNE
    }
    
    /**
     * Sizes both drags from the shorter display side. On a 1440x2560 display the volume range is
     * 1080 px, so with a maximum of 15 each level takes 72 px; the fine-tune step is 14.4 px, used
     * as 14.
     */
    public GestureManager(Context context, GadgetInterface gadgetInterface) {
        mContext = context;
        mGadgetInterface = gadgetInterface;

        mAudioManager = (AudioManager) mContext
                .getSystemService(Context.AUDIO_SERVICE);
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);

        mSimpleGestureDetector = new GestureDetector(mContext,
                new SimpleGestureDetector());
        mScaleGestureDetector = new ScaleGestureDetector(mContext,
                new ScaleListener());
        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        mVolumeRange = Math.min(size.x, size.y) * 0.75F;
        mVolumeStep = mVolumeRange / mMaxVolume;

        mFineTuneRange = Math.min(size.x, size.y);
        mFineTuneStep = mFineTuneRange / FINETUNE_STEP_COUNT;
    }

    /**
     * Reads the music stream maximum again and recomputes pixels per level over the unchanged
     * volume range.
     */
    public void soundPathChanged() {
        mMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        mVolumeStep = mVolumeRange / mMaxVolume;
    }

    /**
     * Returns the result of the detector that got the event, or true when no detector is given it.
     * That happens for one-finger events during a two-finger press and for events with three or
     * more pointers.
     */
    public boolean processTouchEvent(MotionEvent event) {

        boolean result = true;

        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            VLog.d(TAG, "MotionEvent.ACTION_UP");
            if (mTwoFingerLongPress) {
                VLog.d(TAG, "mTwoFingerLongPress");
                mTwoFingerLongPress = false;
                mHandler.removeCallbacks(mTwoFingerLongTouch);
            }

            // mScrollBehavior keeps its value after the lift until the next onDown, so the end
            // event matches the drag that just finished. A tap that was never classified posts
            // nothing.
            if (mScrollBehavior == ScrollType.VOLUME) {
                VLog.d(TAG, "mScrollBehavior == ScrollType.VOLUME");
                mHandler.post(mVolumeEndRunnable);
            } else if (mScrollBehavior == ScrollType.FINETUNE) {
                VLog.d(TAG, "mScrollBehavior == ScrollType.FINETUNE");
                mHandler.post(mFineTuneEndRunnable);
            }

        } else if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            VLog.d(TAG, "MotionEvent.ACTION_CANCEL");
            // A cancelled touch ends a two-finger press as a lift does, and with it the
            // one-finger long press timed from its first finger.
            if (mTwoFingerLongPress) {
                mTwoFingerLongPress = false;
                mHandler.removeCallbacks(mTwoFingerLongTouch);
                // Needed because a cancel that still counts two pointers goes only to the scale
                // detector below.
                mSimpleGestureDetector.onTouchEvent(event);
            }
            // Reported for every cancel, whether or not a two-finger press was pending.
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.GESTURE_CANCEL, null,
                    null);
        }

        // A two-finger long press is timed only when no volume or fine-tune drag is in progress,
        // and only once per press, because the flag blocks re-posting on every move event. A
        // cancel, which still counts both fingers, starts none.
        if (event.getPointerCount() == 2) {
            if ((mTwoFingerLongPress == false) && (event.getActionMasked() != MotionEvent.ACTION_CANCEL) &&
                (mScrollBehavior != ScrollType.VOLUME) && (mScrollBehavior != ScrollType.FINETUNE)) {
                VLog.d(TAG, "mTwoFingerLongPress = true");
                mTwoFingerLongPress = true;
                mHandler.postDelayed(mTwoFingerLongTouch, LONG_PRESS_TIME);
            }
            // Every two-finger event feeds the scale detector, including the one that starts the
            // timer.
            result = mScaleGestureDetector.onTouchEvent(event);
        } else if (event.getPointerCount() == 1) {
            // Keeps the gesture detector from seeing the remaining finger until ACTION_UP or
            // ACTION_CANCEL clears the flag.
            if (mTwoFingerLongPress) {
                VLog.d(TAG, "mTwoFingerLongPress return");
                return result;
            }
            result = mSimpleGestureDetector.onTouchEvent(event);
        }
        return result;
    }

    private void resetScrollInfo(MotionEvent event) {
        // Stores the touch-down point in the rotated frame and clears every per-drag field. The
        // value -1 in both previous levels means nothing has been applied yet.
        float postion[] = getPositionByRotation(event);

        mScrollInitX = postion[0];
        mScrollInitY = postion[1];
        mScrollDeterminX = 0;
        mScrollDeterminY = 0;
        mScrollDeterminBehaviorCount = 0;
        mScrollBehavior = ScrollType.UNKNOWN;
        mVolumeLevel = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        mPreviousVolueLevel = -1;
        mPreviousFineTuneDirection = FineTuneDirectionType.UNKNOWN;
        mPrevieousFineTuneLevel = -1;
    }

    /**
     * Compares the fourth scroll sample with the touch-down point. Offsets (30, 10) give about
     * 0.32 rad and choose FINETUNE, and (10, 30) give about 1.25 rad and choose VOLUME. No
     * movement gives 0 and so chooses FINETUNE.
     */
    private void determinScrollBehavior(MotionEvent event) {
        float postion[] = getPositionByRotation(event);

        mScrollDeterminX = postion[0];
        mScrollDeterminY = postion[1];

        float distanceX = mScrollDeterminX - mScrollInitX;
        float distanceY = mScrollDeterminY - mScrollInitY;

        double rad = Math.atan2(Math.abs(distanceY), Math.abs(distanceX));

        VLog.d(TAG, "distanceX, distanceY = (" + distanceX + "," + distanceY
                + ")");

        if ((MINUS_60_DEGREE < rad) && (rad < PLUS_60_DEGREE)) {
            mHandler.removeCallbacks(mFineTuneStartRunnable);
            mScrollBehavior = ScrollType.FINETUNE;
            mHandler.post(mFineTuneStartRunnable);
        } else {
            // Drops a VOLUME_END still queued from an earlier lift, so it cannot arrive after this
            // drag's volume updates.
            mHandler.removeCallbacks(mVolumeEndRunnable);
            mScrollBehavior = ScrollType.VOLUME;
        }
        VLog.d(TAG, "mScrollBehavior = " + mScrollBehavior);
    }

    /**
     * Volume compares the current absolute position with the stored reference. Fine tune uses the
     * per-callback distance, which GestureDetector reports as previous minus current position.
     */
    private void processScroll(MotionEvent event, float distanceX,
            float distanceY) {

        float voluemMoveY = 0;
        float fineTuneMoveX = 0;

        VLog.d(TAG, "distanceX = " + distanceX);
        VLog.d(TAG, "distanceY = " + distanceY);

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();

        // Each case reads the axis that getPositionByRotation returns as its second value, so the
        // volume position and mScrollDeterminY share one frame. The fine-tune delta is negated for
        // ROTATION_270.
        switch (rotation) {
        case Surface.ROTATION_0:
            VLog.d(TAG, "ROTATION_0");
            voluemMoveY = event.getRawY();
            fineTuneMoveX = distanceX;
            break;

        case Surface.ROTATION_90:
            VLog.d(TAG, "ROTATION_90");
            voluemMoveY = event.getRawX();
            fineTuneMoveX = distanceY;
            break;

        case Surface.ROTATION_180:
            VLog.d(TAG, "ROTATION_180");
            // The same flipped frame as the touch-down and reference points.
            voluemMoveY = getPositionByRotation(event)[1];
            fineTuneMoveX = distanceX;
            break;

        case Surface.ROTATION_270:
            VLog.d(TAG, "ROTATION_270");
            voluemMoveY = event.getRawY();
            fineTuneMoveX = -distanceY;
            break;
        }

        if (mScrollBehavior == ScrollType.VOLUME) {
            // Volume
            int volumelevel;
            // A negative value raises the volume. With base 5 and 72 px per level, a 150 px
            // decrease gives 150/72 = 2 and level 7, while a 150 px increase gives level 3.
            float dragDistance = voluemMoveY - mScrollDeterminY;

            if (dragDistance < 0) {
                // At the maximum the reference follows the finger and the base becomes the
                // maximum. Reversing then lowers the volume at once instead of first undoing the
                // overshoot.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == mMaxVolume) {
                    mScrollDeterminY = voluemMoveY;
                    mVolumeLevel = mMaxVolume;
                    volumelevel = mVolumeLevel;
                } else {
                    volumelevel = mVolumeLevel
                            + (Math.abs((int) dragDistance) / (int) mVolumeStep);
                }
            } else {
                // The same limit handling as above, applied at zero.
                if (mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0) {
                    mScrollDeterminY = voluemMoveY;
                    mVolumeLevel = 0;
                    volumelevel = mVolumeLevel;
                } else {
                    volumelevel = mVolumeLevel
                            - (Math.abs((int) dragDistance) / (int) mVolumeStep);
                }
            }
            // The stream is written only when the computed level changes. The event reports the
            // level read back from AudioManager, not the requested one.
            if (mPreviousVolueLevel != volumelevel) {
                // Set volume.
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
                        volumelevel, AudioManager.FLAG_VIBRATE);

                int currentVol = mAudioManager
                        .getStreamVolume(AudioManager.STREAM_MUSIC);
                VLog.d(TAG, "max:" + mMaxVolume + ",setVol:" + volumelevel
                        + ", current:" + currentVol);

                mGadgetInterface.onGadgetGestureEvent(
                        GadgetInterface.GestureGadgetEventType.VOLUME_SCROLL,
                        currentVol, mMaxVolume);
                mPreviousVolueLevel = volumelevel;
            }
        }

        else if (mScrollBehavior == ScrollType.FINETUNE) {
            // Fine tune
            mFineTuneDirection = (fineTuneMoveX < 0) ? FineTuneDirectionType.LEFT
                    : FineTuneDirectionType.RIGHT;
            mFineTuneDistance = (mPreviousFineTuneDirection != mFineTuneDirection) ? Math.abs(fineTuneMoveX)
                    : mFineTuneDistance + Math.abs(fineTuneMoveX);
            int level = (int) mFineTuneDistance / (int) mFineTuneStep;
            // On a direction change the current level is posted at once; postFinetuneEvent drops
            // it if it is zero.
            if (mPreviousFineTuneDirection != mFineTuneDirection) {
                postFinetuneEvent(level);
            } else {
                // With a 14 px step, moves of 5, 6 and 5 px reach 16 px, which is level 1, above
                // the stored 0, so one 1000 ms step is posted. The stored level drops back to 0 on
                // the next small move, so each further step needs another 14 px.
                if (mPrevieousFineTuneLevel < level) {
                    postFinetuneEvent(level);
                    // Reset scroll total value.
                    mFineTuneDistance = mFineTuneDistance % mFineTuneDistance;
                }
            }
            mPreviousFineTuneDirection = mFineTuneDirection;
            mPrevieousFineTuneLevel = level;
        } else {
            VLog.d(TAG, "mScrollBehavior unknown");
        }
    }

    /**
     * Turns a step count into a signed seek offset. Level 3 gives 3000 ms, or -3000 when the
     * direction is LEFT; a zero offset is not reported.
     */
    private void postFinetuneEvent(int level) {
        int seekTo = level * FINETUNE_SEEK_UNIT;
        if (mFineTuneDirection == FineTuneDirectionType.LEFT) {
            seekTo *= -1;
        }
        if (seekTo != 0) {
            mGadgetInterface.onGadgetGestureEvent(
                    GadgetInterface.GestureGadgetEventType.FINETUNE, seekTo,
                    null);
        }
    }

    /**
     * Maps raw screen coordinates into a frame that depends on the rotation, using the display
     * size in its current rotation. At ROTATION_90 with size.y of 1440, raw (100, 500) becomes
     * (940, 100).
     */
    private float[] getPositionByRotation(MotionEvent event) {
        float[] ret = new float[2];

        WindowManager wm = (WindowManager) mContext
                .getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        Point size = new Point();
        int rotation = display.getRotation();
        display.getSize(size);

        switch (rotation) {
        case Surface.ROTATION_0:
            ret[0] = event.getRawX();
            ret[1] = event.getRawY();
            break;
        case Surface.ROTATION_90:
            ret[0] = size.y - event.getRawY();
            ret[1] = event.getRawX();
            break;
        case Surface.ROTATION_180:
            ret[0] = event.getRawX();
            ret[1] = size.y - event.getRawY();
            break;
        case Surface.ROTATION_270:
            ret[0] = size.x - event.getRawX();
            ret[1] = event.getRawY();
            break;
        }
        return ret;
    }
}
