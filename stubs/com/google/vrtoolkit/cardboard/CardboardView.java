// Stand-in for the VR SDK's CardboardView (device host); not the real SDK.
// A plain renderer host: while resumed it creates the surface once, reports its size and then
// draws frames at a steady rate on the main looper (left eye, then right eye), with the head pose
// taken from the phone's rotation-vector sensor. It draws no lens distortion and no overlays.
package com.google.vrtoolkit.cardboard;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class CardboardView extends View {

    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private static final long FRAME_INTERVAL_MS = 16;
    private static final int FALLBACK_WIDTH = 1920;
    private static final int FALLBACK_HEIGHT = 1080;
    /** Half the distance between the eyes, in metres. */
    private static final float HALF_EYE_DISTANCE = 0.032f;
    /** Each eye sees 45 degrees to every side. */
    private static final float FOV_DEGREES = 45f;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final GLSurfaceView mGLSurfaceView;
    private final FieldOfView mFov = new FieldOfView(FOV_DEGREES, FOV_DEGREES, FOV_DEGREES, FOV_DEGREES);
    private final Eye mLeftEye = new Eye(Eye.Type.LEFT, mFov);
    private final Eye mRightEye = new Eye(Eye.Type.RIGHT, mFov);
    private final HeadTransform mHeadTransform = new HeadTransform();
    private final Viewport mViewport = new Viewport();
    private StereoRenderer mRenderer;
    private boolean mResumed;

    private final float[] mRotation = new float[9];
    private boolean mHasPose;
    private boolean mResetPending;
    private float mPitch;
    private float mYaw;
    private float mRoll;
    private float mYawOffset;

    private final Runnable mStartSurface = new Runnable() {
        @Override
        public void run() {
            int width = getWidth() > 0 ? getWidth() : FALLBACK_WIDTH;
            int height = getHeight() > 0 ? getHeight() : FALLBACK_HEIGHT;
            mRenderer.onSurfaceCreated(null);
            mRenderer.onSurfaceChanged(width, height);
            mHandler.postDelayed(mDrawFrame, FRAME_INTERVAL_MS);
        }
    };

    private final Runnable mDrawFrame = new Runnable() {
        @Override
        public void run() {
            float yaw = mYaw - mYawOffset;
            mHeadTransform.set(mPitch, (float) Math.atan2(Math.sin(yaw), Math.cos(yaw)), mRoll);
            setEyeView(mLeftEye, HALF_EYE_DISTANCE);
            setEyeView(mRightEye, -HALF_EYE_DISTANCE);
            mRenderer.onNewFrame(mHeadTransform);
            mRenderer.onDrawEye(mLeftEye);
            mRenderer.onDrawEye(mRightEye);
            mRenderer.onFinishFrame(mViewport);
            mHandler.postDelayed(this, FRAME_INTERVAL_MS);
        }
    };

    private final SensorEventListener mSensorListener = new SensorEventListener() {
        @Override
        public void onSensorChanged(SensorEvent event) {
            SensorManager.getRotationMatrixFromVector(mRotation, event.values);
            // The phone lies in landscape in the headset, top to the left, screen to the eyes:
            // the head's right is the phone's -y, its up the phone's x, and it looks along the
            // phone's -z. The world is turned from east-north-up into x east, y up, z south.
            mPitch = (float) Math.asin(-mRotation[8]);
            mYaw = (float) Math.atan2(mRotation[2], -mRotation[5]);
            mRoll = (float) Math.atan2(-mRotation[7], mRotation[6]);
            mHasPose = true;
            if (mResetPending) {
                resetHeadTracker();
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    public CardboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mGLSurfaceView = new HostGLSurfaceView(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        mRenderer = renderer;
    }

    /** This host leaves the GL state to the renderer either way. */
    public void setRestoreGLStateEnabled(boolean enabled) {
    }

    /** This host draws no settings button. */
    public void setSettingsButtonEnabled(boolean enabled) {
    }

    /** This host draws no alignment marker. */
    public void setAlignmentMarkerEnabled(boolean enabled) {
    }

    /** Starts the surface and the frames; a second call while resumed does nothing. */
    public void onResume() {
        if (mResumed || mRenderer == null) {
            return;
        }
        mResumed = true;
        mHasPose = false;
        mResetPending = true;
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        if (sensor != null) {
            sensorManager.registerListener(mSensorListener, sensor, SensorManager.SENSOR_DELAY_GAME, mHandler);
        }
        mHandler.post(mStartSurface);
    }

    public void onPause() {
        if (!mResumed) {
            return;
        }
        mResumed = false;
        mHandler.removeCallbacks(mStartSurface);
        mHandler.removeCallbacks(mDrawFrame);
        SensorManager sensorManager = (SensorManager) getContext().getSystemService(Context.SENSOR_SERVICE);
        sensorManager.unregisterListener(mSensorListener);
    }

    /** The direction the head looks now becomes forward (yaw 0); before the first reading, the first reading does. */
    public void resetHeadTracker() {
        if (mHasPose) {
            mYawOffset = mYaw;
            mResetPending = false;
        } else {
            mResetPending = true;
        }
    }

    /** Runs the event on the main looper, where the frames run too. */
    public void queueEvent(Runnable event) {
        mHandler.post(event);
    }

    public GLSurfaceView getGLSurfaceView() {
        return mGLSurfaceView;
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (mRenderer != null) {
            mRenderer.onRendererShutdown();
        }
    }

    /** Each eye looks from half the eye distance beside the head: its view is the head view shifted along x. */
    private void setEyeView(Eye eye, float shift) {
        float[] eyeView = eye.getEyeView();
        System.arraycopy(mHeadTransform.mHeadView, 0, eyeView, 0, 16);
        eyeView[12] += shift;
    }

    /**
     * The frames come from this view's handler, not from a GL thread, so the surface view has no
     * thread to tell of a destroyed surface or a render request; frames are drawn continuously.
     */
    private static class HostGLSurfaceView extends GLSurfaceView {
        HostGLSurfaceView(Context context) {
            super(context);
        }

        @Override
        public void surfaceDestroyed(SurfaceHolder holder) {
        }

        @Override
        public void requestRender() {
        }
    }
}
