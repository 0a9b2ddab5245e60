/*
 * Runs a head-mounted stereo video player. The activity is also the Cardboard stereo renderer, and
 * it owns a GL renderer, a 3D-sound media player and several gadget managers. Callbacks from these
 * are routed into a few event procedures. Lifecycle callbacks set bits in mActivityFlag, and those
 * bits decide whether a player is built in onStart, rebuilt in onPostResume, or rewound five
 * seconds. Playback is wired in onSurfaceCreated, and it starts when the first decoded frame
 * arrives. Each frame, head yaw recenters the scene, either at once or through an eased 1.5 second
 * animation.
 */
package com.lge.hmdplayer;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioSystem;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import com.google.vrtoolkit.cardboard.CardboardActivity;
import com.google.vrtoolkit.cardboard.CardboardView;
import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.google.vrtoolkit.cardboard.Viewport;
import com.lge.hmdplayer.constants.ObjectConstants;
import com.lge.hmdplayer.constants.UIConstants;
import com.lge.hmdplayer.gadgets.BookMark;
import com.lge.hmdplayer.gadgets.CursorManager;
import com.lge.hmdplayer.gadgets.ExternalEvent;
import com.lge.hmdplayer.gadgets.FeedbackEffectManager;
import com.lge.hmdplayer.gadgets.GadgetInterface;
import com.lge.hmdplayer.gadgets.GestureManager;
import com.lge.hmdplayer.gadgets.LoadingView;
import com.lge.hmdplayer.gadgets.PresentationView;
import com.lge.hmdplayer.gadgets.externalsubtitle.SubtitleManager;
import com.lge.hmdplayer.media.LgDrmManager;
import com.lge.hmdplayer.media.MediaPlayer3D;
import com.lge.hmdplayer.opengl.VideoGlRenderer;
import com.lge.hmdplayer.opengl.model.FadeEffectObject;
import com.lge.hmdplayer.opengl.model.Model;
import com.lge.hmdplayer.opengl.model.Screen;
import com.lge.hmdplayer.opengl.model.theme.ThemeInfo;
import com.lge.hmdplayer.opengl.model.theme.ThemePref;
import com.lge.hmdplayer.opengl.util.InfoMessage;
import com.lge.hmdplayer.ui.UIMain;
import com.lge.hmdplayer.util.MltUtil;
import com.lge.hmdplayer.util.VLog;
import com.lge.hmdplayer.util.VideoUtil3D;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Acts as both the activity and the CardboardView renderer. The view calls onSurfaceCreated,
 * onNewFrame and onDrawEye on it, on the view's rendering thread.
 */
public class MediaView3DBase extends CardboardActivity implements CardboardView.StereoRenderer {

    protected CardboardView mGlSurfaceView;
    protected VideoGlRenderer mRenderer;

    /**
     * Filled by onNewFrame on every frame. Index 1 is the yaw in radians. The same array is passed
     * to the renderer's relocatePosition and processUI, so controls appear and are picked where
     * the user is looking.
     */
    protected float[] mHeadEuler = new float[3];

    private Context mCtx;

    private LgDrmManager mLgDrmManager;
    protected ExternalEvent mExternalEvent;

    /**
     * Hides the controller five seconds after its timer was last reset. Renderer focus events
     * clear or restart that timer.
     */
    private ControllerAutoClosingHandler mControllerClosingHandler;

    private PresentationView mPresentationView;
    
    private LoadingView mLoadingView;

    // flags for using 360 dependent functions
    private boolean mIs360Content;

    private static final String TAG = "MediaView3DBase";

    // preset for 360 content
    private int m360Preset = MediaPlayer3D.SOUND3D_PRESET_360;

    /**
     * These bits are combined in mActivityFlag. The values are distinct powers of two, so each
     * stage can be set and tested on its own.
     */
    private static final int ACTIVITY_START = 1 << 2;
    private static final int ACTIVITY_CREATE = 1 << 0;
    private static final int ACTIVITY_RESTART = 1 << 1;
    private static final int ACTIVITY_RESUME = 1 << 3;
    private static final int ACTIVITY_PAUSE = 1 << 4;
    /**
     * Trace after a pause: the value is PAUSE (16). onRestart adds RESTART, giving 18. onStart
     * adds START, giving 22. onResume adds RESUME and drops PAUSE, giving 14. onPostResume then
     * sees RESTART and rebuilds the player.
     */
    private int mActivityFlag;

    /**
     * Starts as the speaker. setMediaPlayerConfig switches it to earjack or Bluetooth, and it is
     * sent with each volume bar update.
     */
    protected int mSoundPath = UIConstants.SOUND_PATH_SPEAKER;

    protected MediaPlayer3D mMediaPlayer3D;

    protected AudioManager mAudioManager;

    /**
     * Set by LOADING_THEME_BACKGROUND. Read once by setMediaPlayerConfig, which then clears it.
     */
    private boolean mPlayForAudioOnlyContent = false;

    /**
     * Fallback theme ordinal used when no theme id has been stored yet.
     */
    private static final int DEFAULT_THEME_ID = ThemeInfo.THEME_TYPE.THEATER.ordinal();
    /**
     * The next three values are mHandler message codes for 3D toasts that are deferred until the
     * renderer's models exist.
     */
    private static final int BACKGROUND = 0;
    private static final int ONINFO = 1;
    private static final int ONERROR = 2;
    /**
     * Delay in milliseconds before a deferred toast is shown.
     */
    private static final int MESSAGE_DELAY_TIME = 3000;

    private BookMark mBookmark;
    private IntentData mIntentData;
    private ContentUri mContentUri;
    private CursorManager mCursorManager;
    /**
     * Set by the first onSurfaceCreated and cleared in onPause. A second surface creation while it
     * is still true relaunches the activity.
     */
    private boolean mIsSurfaceCreatedCalled = false;

    private ThemePref mThemePref;
    private UIMain mUIMain;

    private RelativeLayout mRootLayout;

    private DecelerateInterpolator mReOrientationInterpolator = new DecelerateInterpolator();
    /**
     * Tells the next frame to animate toward the current yaw (true) or to apply it at once
     * (false). It is cleared when the animation ends.
     */
    private boolean mSmoothReOrientation;
    /**
     * The uptime in milliseconds when the recentering animation began.
     */
    private long mReOrientationStartTime;
    private static final long SMOOTH_REORIENTATION_DURATION = 1500; // milliseconds
    /**
     * The eased animation fraction, clamped to 0..1.
     */
    private float mReOrientationInterpolated;
    /**
     * The yaw the animation starts from. It may be shifted by 2π so the sweep takes the shorter
     * way round.
     */
    private float mOldAdjustYawRadian;
    /**
     * The yaw for the current frame, between the old and the new offset.
     */
    private float mAnimatingAdjustYawRadian;
    /**
     * True while the recentering animation runs. Gestures are ignored during that time.
     */
    private boolean mDoingReOrientation;
    /**
     * The yaw offset in radians that is passed to the renderer on every frame. onPause clears it.
     */
    private float mInitYawRadian;
    /**
     * The same yaw offset in degrees, used for head tracking of the sound effect.
     */
    private float mInitYawDegree;
    /**
     * reOrientation clears this so the next frame captures the head yaw again.
     */
    private boolean mInitAngleChecked;

    /**
     * True when the content URI has the android.resource scheme. No cursor manager is built, the
     * controller is not shown on setup, and the activity finishes in onStop.
     */
    private boolean mIsRetailMode;
    /**
     * True from FINETUNE_START to FINETUNE_END. Streaming progress events are dropped during this
     * time, so they do not overwrite the fine-tune preview.
     */
    private boolean mDoingFineTune;
    /**
     * Holds the running fine-tune target position in milliseconds, starting from the position
     * where the gesture began.
     */
    private int mFinetuneStartingTime;
    /**
     * The stream position saved in onStop and sought to on the next MEDIA_ON_PREPARED.
     */
    private int mStreamingBookmark = 0;

    /**
     * Receives player callbacks. Subtitle text is shown by first raising a visibility event and
     * then a text event through the subtitle procedure.
     */
    private MediaPlayer3D.MediaInterface mMediaInterface = new MediaPlayer3D.MediaInterface() {
        @Override
        public void onMediaEvent(int eventType, Bundle bundle) {
            mediaEventProc(eventType, bundle);
        }

        @Override
        public void onMediaEventForSubtitle(String text) {
            // 1. set visibility
            subtitleGadgetEventProc(GadgetInterface.SubtitleGadgetEventType.SETVISIVILITY, 0 , null);
            // 2. setText
            subtitleGadgetEventProc(GadgetInterface.SubtitleGadgetEventType.SETTEXT, text, null);
        }
    };

    /**
     * Forwards UI layer events to uiEventProc.
     */
    private UIMain.UIInterface mUIInterface = new UIMain.UIInterface() {
        @Override
        public void onUIEvent(int eventType, Bundle data) {
            uiEventProc(eventType, data);
        }
    };

    /**
     * Gives the gadget managers one callback object that dispatches to the subtitle, gesture and
     * presentation procedures.
     */
    private GadgetInterface mGadgetInterface = new GadgetInterface() {

        @Override
        public void onGadgetSubtitleEvent(SubtitleGadgetEventType subtitleGadgetEventType,
                Object arg1, Object arg2) {
            subtitleGadgetEventProc(subtitleGadgetEventType, arg1, arg2);
        }

        @Override
        public void onGadgetGestureEvent(GestureGadgetEventType gestureGadgetEventType, Object arg1,
                Object arg2) {
            gestureGadgetEventProc(gestureGadgetEventType, arg1, arg2);
        }

        @Override
        public void onGadgetPresentationViewEvent(
                PresentationViewEventType presentationViewEventType) {
            presentationViewGadgetEventProc(presentationViewEventType);
        }
    };

    protected GestureManager mGestureManager;
    private SubtitleManager mSubtitleManager;
    private FeedbackEffectManager mFeedbackEffectManager;

    /**
     * Forwards renderer events to rendererEventProc.
     */
    private VideoGlRenderer.RendererInterface mRendererInterface = new VideoGlRenderer.RendererInterface() {
        @Override
        public void onRendererEvent(int eventType, Bundle data) {
            rendererEventProc(eventType, data);
        }
    };

    /**
     * Runs after the cursor reload that onPostResume starts for local content after a restart. On
     * success it rebuilds the player, reattaches the decode surface and restores the bookmark. On
     * failure it finishes the activity.
     */
    private CursorManager.ReloadCompleteListener mReloadListener = new CursorManager.ReloadCompleteListener() {
        @Override
        public void onReloadComplete(boolean isSuccess) {
            VLog.d(TAG, "isSuccess : " + isSuccess);
            if (isSuccess) {
                mMediaPlayer3D.createPlayer(mContentUri.getContentUri(), mContentUri.getContentPath());
                mMediaPlayer3D.setPlayerListner();
                mMediaPlayer3D.setSurface(mRenderer.getSurface());
                if (!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                    int bookmark = 0;
                    if (mCursorManager != null) {
                        // The bookmark is only looked up when a cursor manager exists, so in
                        // retail mode it stays 0.
                        bookmark = mBookmark.getBookMark(mContentUri.getContentUri(), mCursorManager.getContentListCursor());
                        if (mUIMain != null) {
                            runOnUiThread(new Runnable() {

                                @Override
                                public void run() {
                                    mUIMain.clearSubtitle();
                                }
                            });
                        }
                    }
                    // isFlexibleBookmarkNeeded is true here after a restart. For example, with a
                    // 3,600,000 ms film and a bookmark of 125,000, the seek goes to 120,000. A
                    // bookmark of 8,000 is sought to unchanged.
                    mMediaPlayer3D.seekTo(isFlexibleBookmarkNeeded(bookmark) ? bookmark - 5000 : bookmark);
                }
                // Places the controls in front of the current gaze and shows the controller with
                // the pause/play state set to false.
                mRenderer.relocatePosition(mHeadEuler);
                mRenderer.updatePausePlay(false);
                mRenderer.setControllerVisible(true);
                // The fade-in touches GL state, so it is queued onto the view's GL thread.
                mGlSurfaceView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        mRenderer.startFadeIn(null);
                    }
                });
            } else {
                finish();
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VLog.d("HMDMAIN", "" + this);

        // The base context is handed to the renderer, the player and the managers, rather than the
        // activity itself.
        mCtx = getBaseContext();

        setContentView(R.layout.mediaview3d);

        mRootLayout = (RelativeLayout) findViewById(R.id.root_layout);

        mGlSurfaceView = (CardboardView) findViewById(R.id.glSurfaceView);
        // The view is configured and given this object as its renderer before the activity
        // registers it as the Cardboard view.
        mGlSurfaceView.setRestoreGLStateEnabled(false);
        mGlSurfaceView.setRenderer(this);
        mGlSurfaceView.setSettingsButtonEnabled(false);
        mGlSurfaceView.setAlignmentMarkerEnabled(false);
        setCardboardView(mGlSurfaceView);

        mIntentData = new IntentData(getIntent());
        // Wraps the intent's data into the content URI and file path that the player, bookmark and
        // subtitle code use.
        mContentUri = new ContentUri(this, mIntentData.getData());

        if (null != mContentUri.getContentUri()) {
            // A null URI leaves retail mode false.
            mIsRetailMode = "android.resource".equalsIgnoreCase(
                    mContentUri.getContentUri().getScheme());
        }

        VLog.d(TAG, "isRetailMode : " + mIsRetailMode);

        mThemePref = new ThemePref(mCtx);

        mIs360Content = mIntentData.is360Content();
        // The stored theme id is an ordinal into THEME_TYPE, and it defaults to THEATER.
        ThemeInfo.THEME_TYPE currentTheme = ThemeInfo.THEME_TYPE.values()[mThemePref
                .getThemeId(DEFAULT_THEME_ID)];

        // The intent's 3D type is an ordinal into real3D_type, and the renderer uses it to choose
        // its 3D layout.
        Model.real3D_type read3DType = Model.real3D_type.values()[mIntentData.get3DType()];
        VLog.d(TAG, "read3DType  : " + read3DType);
        mRenderer = new VideoGlRenderer(mCtx, mIs360Content, currentTheme, mRendererInterface, read3DType);
        mLgDrmManager = new LgDrmManager(mCtx);
        mMediaPlayer3D = new MediaPlayer3D(mCtx, mMediaInterface, mLgDrmManager);

        mUIMain = new UIMain(this, mRootLayout, mUIInterface);

        // The content list cursor is built from the file path plus the bucket id and sort order in
        // the intent extras. Bookmarks are read through it.
        if (!mIsRetailMode) {
            mCursorManager = new CursorManager(this, mContentUri.getContentPath(),
                    mIntentData.getIntExtra("bucketid"),
                    mIntentData.getStringExtra("sort"));

        }

        mExternalEvent = new ExternalEvent(this);

        mBookmark = new BookMark(mCtx);

        mPresentationView = new PresentationView(this, mGadgetInterface);

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mSubtitleManager = new SubtitleManager(mCtx, mGadgetInterface);

        // Clears the earlier stage bits and marks creation, so the following onStart builds the
        // player.
        mActivityFlag = mActivityFlag & ~(ACTIVITY_CREATE | ACTIVITY_RESTART | ACTIVITY_START
                | ACTIVITY_RESUME);
        mActivityFlag = mActivityFlag | ACTIVITY_CREATE;

        mGestureManager = new GestureManager(this, mGadgetInterface);
        mFeedbackEffectManager = new FeedbackEffectManager(this);

        mControllerClosingHandler = new ControllerAutoClosingHandler();
        
        // Shown in onStart and hidden when the renderer reports its first frame.
        mLoadingView = new LoadingView(this);
    }

    @Override
    protected void onRestart() {
        VLog.d("HMDMAIN", "" + this);
        // CREATE is dropped so onStart skips building a player. RESTART makes onPostResume rebuild
        // it instead.
        mActivityFlag = mActivityFlag & ~(ACTIVITY_CREATE | ACTIVITY_START | ACTIVITY_RESUME);
        mActivityFlag = mActivityFlag | ACTIVITY_RESTART;
        super.onRestart();
    }

    @Override
    protected void onStart() {
        VLog.d("HMDMAIN", "" + this);

        // When startActivity, MediaPlayer instance must be created.
        if ((mActivityFlag & ACTIVITY_CREATE) == ACTIVITY_CREATE) {
            // Visible until RENDERER_FRAME_AVAILABLE_FIRST_CALLED hides it.
            mLoadingView.show();
            mMediaPlayer3D.createPlayer(mContentUri.getContentUri(), mContentUri.getContentPath());
            mMediaPlayer3D.setPlayerListner();
        }
        // START is set after the check so the check only sees the bits left by onCreate or
        // onRestart.
        mActivityFlag = mActivityFlag | ACTIVITY_START;
        super.onStart();
    }

    @Override
    protected void onResume() {
        VLog.d("HMDMAIN", "" + this);
        super.onResume();
        // The renderer is resumed before the view, and the head tracker is reset so the new
        // session starts from the current pose.
        mRenderer.onResume();

        mGlSurfaceView.onResume();
        mGlSurfaceView.resetHeadTracker();

        if(null != mRenderer) {
            // Resets the renderer's angle so that onNewFrame can capture the yaw offset again.
            mRenderer.resetAngle();
        }

        // Marks the activity as resumed and removes PAUSE, which lets prepare and buffering-end
        // events start playback again.
        mActivityFlag = mActivityFlag | ACTIVITY_RESUME;
        mActivityFlag = mActivityFlag | ACTIVITY_RESUME;
        mActivityFlag = mActivityFlag & ~ACTIVITY_PAUSE;
    }

    @Override
    protected void onPause() {
        VLog.d("HMDMAIN", "" + this);
        super.onPause();

        // Playback is paused before the GL view stops drawing frames.
        mMediaPlayer3D.pause();

        mGlSurfaceView.onPause();

        // 1. pause subtitle thread
        mSubtitleManager.pauseSubtitle();

        // 2. end media progress thread
        mMediaPlayer3D.endAllProgressTime();

        // Lets the next onSurfaceCreated run the full setup instead of relaunching.
        mIsSurfaceCreatedCalled = false;

        // Cancels any recentering in progress and drops the yaw offset, so no stale rotation
        // survives the pause.
        mDoingReOrientation = false;

        mInitYawRadian = 0.0f;
        mInitYawDegree = 0.0f;

        // Leaves only PAUSE set. This blocks automatic starts until onResume.
        mActivityFlag = mActivityFlag & ~(ACTIVITY_RESUME | ACTIVITY_START | ACTIVITY_RESTART | ACTIVITY_CREATE);
        mActivityFlag = mActivityFlag | ACTIVITY_PAUSE;

        mRenderer.onPause();
    }

    @Override
    protected void onPostResume() {
        VLog.d("HMDMAIN", "" + this);
        
        // Runs only on a return from the stopped state. The player was destroyed in onStop and has
        // to be rebuilt here.
        if ((mActivityFlag & ACTIVITY_RESTART) == ACTIVITY_RESTART) {
            // Streams are recreated directly and fade in when the stream is ready. Local files
            // first reload the content cursor, and mReloadListener finishes the work.
            if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                mMediaPlayer3D.createPlayer(mContentUri.getContentUri(), mContentUri.getContentPath());
                mMediaPlayer3D.setPlayerListner();
                mMediaPlayer3D.setSurface(mRenderer.getSurface());
                mGlSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.startFadeIn(null);
                    }
                });
            } else {
                if (mCursorManager != null) {
                    mCursorManager.reload(mReloadListener);
                }
            }
        }

        try {
            VLog.d(TAG, "==========================================");
            VLog.d(TAG, "HMDPlayer version : " + getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
            VLog.d(TAG, "==========================================");
        } catch (PackageManager.NameNotFoundException e) {
            VLog.e(TAG, "e : " + e);
        }

        super.onPostResume();
    }

    @Override
    protected void onStop() {
        VLog.d("HMDMAIN", "" + this);
        super.onStop();

        // Saves a local file's position and duration as a bookmark, unless playback reached
        // completion or the player reports the bookmark as invalid.
        if ((!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) && 
                (!mMediaPlayer3D.isCompletionState()) && (mMediaPlayer3D.isBookmarkValid())) {
                mBookmark.setBookMark(mContentUri.getContentUri(), mMediaPlayer3D.getCurrentPostion(), mMediaPlayer3D.getDuration());
        }

        mRenderer.restoreFadInEffect();

        // For streams, a position of -1 keeps the previously saved value, so a failed query does
        // not lose the resume point.
        if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())){
            final int postion = mMediaPlayer3D.getCurrentPostion();
            if (postion != -1) {
                mStreamingBookmark = postion;
            }
            mMediaPlayer3D.destroyForStreaming();    
        } else {
            mMediaPlayer3D.destroy();
        }

        // Retail content does not survive being stopped.
        if (mIsRetailMode) {
            VLog.d(TAG, "App finish for RetailMode");
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        VLog.d("HMDMAIN", "" + this);
        super.onDestroy();

        // Tells the inner GLSurfaceView its surface is gone before the renderer releases the
        // decode surface.
        mGlSurfaceView.getGLSurfaceView().surfaceDestroyed(null);

        //release surface for decoding
        mRenderer.releaseSurface();

        // Only non-retail sessions have a cursor to close.
        if (null != mCursorManager) {
            mCursorManager.closeCursor();
        }

        mFeedbackEffectManager.release();

        mPresentationView.destory();
        mLoadingView.destroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        VLog.d("HMDMAIN", "" + this);
        super.onNewIntent(intent);
        // Replaces the content for the next playback. The player itself is rebuilt by the
        // lifecycle callbacks that follow.
        mIntentData = new IntentData(intent);
        mContentUri = new ContentUri(this, mIntentData.getData());
        // A new stream starts from its beginning, not where the previous one was stopped.
        mStreamingBookmark = 0;

        // The old list cursor belongs to the previous content, so it is closed before a new
        // manager may be built.
        if (null != mCursorManager) {
            mCursorManager.closeCursor();
        }

        // Unlike onCreate, this assigns retail mode in both cases, so it resets to false for a
        // null URI.
        mIsRetailMode = null != mContentUri.getContentUri() && "android.resource".equalsIgnoreCase(
                mContentUri.getContentUri().getScheme());

        VLog.d(TAG, "isRetailMode : " + mIsRetailMode);

        if (!mIsRetailMode) {
            mCursorManager = new CursorManager(this, mContentUri.getContentPath(),
                    mIntentData.getIntExtra("bucketid"),
                    mIntentData.getStringExtra("sort"));
        }
    }

    @Override
    public void onSurfaceCreated(EGLConfig eglConfig) {
        VLog.d("HMDMAIN", "");
        try {
            VLog.e("HMDMAIN", "mIsSurfaceCreatedCalled = " + mIsSurfaceCreatedCalled);
            // On the first creation, the renderer builds its GL objects and the player is then
            // given the renderer's surface.
            if (mIsSurfaceCreatedCalled == false) {
                mIsSurfaceCreatedCalled = true;

                mRenderer.surfaceCreated(eglConfig);
                setMediaPlayerConfig();
            } else {
                // A second creation without a pause in between relaunches the same intent in
                // DummyActivity and closes this instance.
                Intent intent = getIntent();
                intent.setClass(this, DummyActivity.class);
                startActivity(intent);
                finish();
            }
        } catch (OutOfMemoryError om) {
            VLog.e("HMDMAIN", "OutOfMemory !!!!! so Finish this app");
            om.printStackTrace();
            this.finish();
        }
    }

    @Override
    public void onSurfaceChanged(int width, int height) {
        VLog.d("HMDMAIN", "");
        mRenderer.surfaceChanged(width, height);
    }
    
    long     startLeftDrawTime;
    long     startRightDrawTime;

    @Override
    public void onNewFrame(HeadTransform headTransform) {
        // The Euler angles are written into mHeadEuler starting at offset 0.
        headTransform.getEulerAngles(mHeadEuler, 0);
        float centerAngleX, centerAngleZ;

        // This runs on the first frame and on the first frame after each reOrientation call.
        if (!mInitAngleChecked) {

            mInitAngleChecked = true;

            if (mSmoothReOrientation) { // animate smoothly toward the current head yaw
                // The old offset becomes the animation start. The new head yaw is shifted into the
                // range from 0 to 2π.
                mOldAdjustYawRadian = mInitYawRadian;
                mInitYawRadian = mHeadEuler[1];

                mInitYawDegree = (float)(mHeadEuler[1] * 180 / Math.PI);

                if (mInitYawRadian < 0.0f) {
                    mInitYawRadian = (float)((2 * Math.PI) + mInitYawRadian);
                }

                // Example: head yaw -0.5 becomes 5.783, and the old offset is 0.2. The difference
                // 5.583 is greater than π, so the old offset becomes 6.483. The sweep then moves
                // 0.7 radians instead of 5.58.
                if (mInitYawRadian - mOldAdjustYawRadian > Math.PI) {
                    mOldAdjustYawRadian = (float)(mOldAdjustYawRadian + (2 * Math.PI));
                } else if (mOldAdjustYawRadian - mInitYawRadian > Math.PI) {
                    mOldAdjustYawRadian = (float)(mOldAdjustYawRadian - (2 * Math.PI));
                }

                mReOrientationStartTime = SystemClock.uptimeMillis();
                mDoingReOrientation = true;

            } else { // apply the current head yaw immediately
                // The raw yaw from -π to π is kept without normalising and is applied on this
                // frame.
                mInitYawRadian = mHeadEuler[1];

                mInitYawDegree = (float)(mHeadEuler[1] * 180 / Math.PI);

                // Both branches give the direction (sin yaw, -cos yaw), because sin is odd and cos
                // is even. For example, 0° gives (0, -1) and 90° gives (1, 0).
                if (mInitYawDegree > 0.0f && mInitYawDegree < 180.0f) { // 4,5 area
                    centerAngleX = (float) Math.sin(Math.toRadians(mInitYawDegree));
                    centerAngleZ = (float) -Math.cos(Math.toRadians(mInitYawDegree));
                } else { // 6,1,2,3 area
                    centerAngleX = -(float) Math.sin(Math.toRadians(-mInitYawDegree));
                    centerAngleZ = -(float) Math.cos(Math.toRadians(-mInitYawDegree));
                }

                mRenderer.setAngle(centerAngleX, centerAngleZ);
            }
        }

        if (mDoingReOrientation) {
            long playingTime = SystemClock.uptimeMillis() - mReOrientationStartTime;

            // At the end the time is pinned to the full duration so the last frame lands on the
            // target, and both flags are cleared.
            if (playingTime >= SMOOTH_REORIENTATION_DURATION) {
                playingTime = SMOOTH_REORIENTATION_DURATION;
                mDoingReOrientation = false;
                mSmoothReOrientation = false;
            }

            // The default DecelerateInterpolator returns 1-(1-t)^2. For example, 750 ms out of
            // 1500 gives t 0.5 and an eased value of 0.75.
            mReOrientationInterpolated = mReOrientationInterpolator.getInterpolation((1.0f * playingTime) / SMOOTH_REORIENTATION_DURATION);

            mReOrientationInterpolated = mReOrientationInterpolated > 1.0f ? 1.0f : mReOrientationInterpolated < 0.0f ? 0.0f : mReOrientationInterpolated;

            // Linear blend from the old offset to the new one, by the eased fraction.
            mAnimatingAdjustYawRadian = mOldAdjustYawRadian + (mInitYawRadian - mOldAdjustYawRadian) * mReOrientationInterpolated;

            // The animated yaw can go past 2π or below 0, but the sine and cosine below still give
            // the right direction.
            float yawDegree = (float)Math.toDegrees(mAnimatingAdjustYawRadian);

            if (yawDegree > 0.0f && yawDegree < 180.0f) { // 4,5 area
                centerAngleX = (float) Math.sin(Math.toRadians(yawDegree));
                centerAngleZ = (float) -Math.cos(Math.toRadians(yawDegree));
            } else { // 6,1,2,3 area
                centerAngleX = -(float) Math.sin(Math.toRadians(-yawDegree));
                centerAngleZ = -(float) Math.cos(Math.toRadians(-yawDegree));
            }

            mRenderer.setAngle(centerAngleX, centerAngleZ);
        }

        // The renderer gets the target offset on every frame, while setAngle above gets the
        // animated one.
        mRenderer.onNewFrame(headTransform, mInitYawRadian);
        mMediaPlayer3D.setSoundEffectHeadTrarking(headTransform, mInitYawDegree);
    }

    @Override
    public void onDrawEye(Eye eye) {
        // Called once for each eye, and each call draws through the renderer.
        mRenderer.onDrawEye(eye);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Every touch goes to the gesture manager instead of the normal view dispatch. Its result
        // becomes the return value.
        return mGestureManager.processTouchEvent(event);
    }

    @Override
    public boolean onGenericMotionEvent(MotionEvent event) {
        boolean isHandledEvent = true;
        // A primary-button press acts like a tap at the gaze point. Any other generic motion falls
        // through to the superclass.
        if (event.getButtonState() == MotionEvent.BUTTON_PRIMARY) {
            mRenderer.processUI(mHeadEuler);
        } else {
            isHandledEvent = super.onGenericMotionEvent(event);
        }

        return isHandledEvent;
    }

    private void setMediaPlayerConfig() {
        VLog.d(TAG);
        // onSurfaceCreated calls this from the GL thread, so the player setup is moved to the UI
        // thread.
        runOnUiThread(new Runnable() {

            @Override
            public void run() {
                mMediaPlayer3D.setSurface(mRenderer.getSurface());
                mMediaPlayer3D.setSoundEffect(1, 1, mIntentData.is360Content() ? 2 : 1);
                // Headset mode is enabled when any external output is present. A wired or digital
                // output takes precedence over Bluetooth for the sound path.
                boolean isConnectedBt = mAudioManager.isBluetoothA2dpOn();
                // A wired headset, or the digital (HDMI) output, device 1024.
                boolean isConnectedAudioOut = mAudioManager.isWiredHeadsetOn() || ((AudioSystem.getDeviceConnectionState(
                            AudioSystem.DEVICE_OUT_AUX_DIGITAL, "") == AudioSystem.DEVICE_STATE_AVAILABLE) ? true : false);
                if (isConnectedBt || isConnectedAudioOut) {
                    mMediaPlayer3D.setSoundEffectHeadsetState(true);
                    if (isConnectedAudioOut) {
                        mSoundPath = UIConstants.SOUND_PATH_EARJACK;
                    } else {
                        mSoundPath = UIConstants.SOUND_PATH_BT;
                    }
                }
                // Non-360 content uses the preset for the stored theme, which is the same mapping
                // the theme-change event uses.
                int moviePreset = modelIdToPresetId(mThemePref.getThemeId(DEFAULT_THEME_ID));
                mMediaPlayer3D.setSoundEffectPreset(mIntentData.is360Content() ? m360Preset : moviePreset);
                int bookmark = 0;

                // Bookmarks need the content list cursor. The five-second rewind applies only
                // after a restart.
                if (mCursorManager != null) {
                    bookmark = mBookmark.getBookMark(mContentUri.getContentUri(), mCursorManager.getContentListCursor());
                    if (isFlexibleBookmarkNeeded(bookmark)) {
                        VLog.d("back to 5 sec ago");
                        bookmark = bookmark - 5000;
                    }
                }
                // Streams are not sought here. They seek to mStreamingBookmark when they are
                // prepared.
                if(!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                    mMediaPlayer3D.seekTo(bookmark);
                }
                updateRendererState(mPlayForAudioOnlyContent);
                // For audio-only content, a stream starts here with audio focus and the controller
                // is hidden. The flag is then consumed.
                if (mPlayForAudioOnlyContent){
                    if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())){
                        mMediaPlayer3D.start(mExternalEvent.audioFocusRegister());
                    }
                    mRenderer.setControllerVisible(false);
                    mPlayForAudioOnlyContent = false;
                }
            }
        });
    }
    
    private void updateRendererState(boolean isAudioOnly) {
        VLog.d(TAG, "isAudioOnly = " + isAudioOnly);
        int width = mMediaPlayer3D.getVideoWidth();
        int height = mMediaPlayer3D.getVideoHeight();
        // A player that does not report its size yet gets the renderer's default screen size.
        if(width > 0 && height > 0) {
            mRenderer.setVideoSize(width, height);
        } else {
            VLog.d(TAG, "can't get video size. width = " + width + ", height = " + height);
            mRenderer.setVideoSize(Screen.DEFAULT_VIDEO_WIDTH, Screen.DEFAULT_VIDEO_HEIGHT);
        }

        mRenderer.updatePausePlay(false);
        // Only 360 content moves the controls to the current gaze on setup.
        if (mIs360Content) {
            mRenderer.relocatePosition(mHeadEuler);
        }
        if (!mIsRetailMode) {
            mRenderer.setControllerVisible(true);
        }
        // Audio-only content has no first decoded frame to trigger the fade-in, so the fade-in
        // starts here.
        if (isAudioOnly) {
            // this is audio only file, not have source ratio
            mRenderer.setVideoSize(Screen.DEFAULT_VIDEO_WIDTH, Screen.DEFAULT_VIDEO_HEIGHT);
            mRenderer.startFadeIn(null);
        } 
    }

    private boolean isFlexibleBookmarkNeeded(int position){
        VLog.d(TAG, "position = " + position);
        boolean isNeeded = false;
        // All three must hold. The activity was restarted, the duration is above 3,000,000 ms (50
        // minutes), and the position is past 10,000 ms.
        if (((mActivityFlag & ACTIVITY_RESTART) == ACTIVITY_RESTART)
                && (mMediaPlayer3D.getDuration() > 3000000) &&
                (position > 10000)) {
            VLog.d(TAG, "set position to 5 sec ago");
            isNeeded = true;
        }
        return  isNeeded;
    }

    private void uiEventProc(int eventType, Bundle data) {
        switch (eventType) {
        // A captured subtitle bitmap bundle is handed to the renderer on the GL thread.
        case UIMain.UI_SUBTITLE_CAPTURE_DONE:
            final Bundle fData = data;
            mGlSurfaceView.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (mRenderer != null) {
                        mRenderer.bundleHandle(ObjectConstants.SUBTITLE_UPDATE, fData);
                    }
                }
            });
            break;
        }
    }

    /**
     * Shows the toasts deferred by mediaEventProc while the renderer models were still being
     * built. arg1 carries the info message code.
     */
    private Handler mHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            VLog.d("HMDMAIN", "msg.what : " + msg.what);
            switch (msg.what) {
            case BACKGROUND:
                VLog.d("HMDMAIN", "LOADING_THEME_BACKGROUND");
                mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(msg.arg1)));
                break;

            case ONINFO:
                VLog.d("HMDMAIN", "MEDIA_ONINFO");
                mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(msg.arg1)));
                break;

            case ONERROR:
                VLog.d("HMDMAIN", "MEDIA_ONERROR");
                // The error toast is shown with the extra true flag, unlike the info and
                // background toasts.
                mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(msg.arg1)), true);
                break;
            }
            // Returning false does not stop the Handler from treating the message as consumed.
            // There is no other handler behind this callback.
            return false;
        }
    });

    private void mediaEventProc(int eventType, Bundle data) {
        switch (eventType) {
        // Hides both popups and stops the subtitle and progress threads. Any pending error toast
        // is removed, so only the newest one is shown, either now or after the delay if the models
        // are not ready.
        case MediaPlayer3D.MEDIA_ONERROR:
            mRenderer.setShowConnectingPopup(false);
            mRenderer.setShowBufferingPopup(false);
            mSubtitleManager.pauseSubtitle();
            mMediaPlayer3D.setProgressTimeForSubtitle(false);
            mHandler.removeMessages(ONERROR);
            if (mRenderer.isModelCreationDone()) {
                if (data != null) {
                    mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(data.getInt("data1"))), true);
                }
            } else {
                if (data != null) {
                    Message msg = mHandler.obtainMessage(ONERROR);
                    msg.arg1 = data.getInt("data1");
                    mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_TIME);
                }
            }
            break;

        case MediaPlayer3D.MEDIA_PROGRESSTIME: // seek update
            // During a stream fine-tune the position is being previewed, so player progress is
            // dropped. Otherwise the buffering percentage is added for the progress bar.
            if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())){
                if (mDoingFineTune) {
                    return;
                } else {
                    data.putInt("buffering_time", mMediaPlayer3D.getBufferingPercent());
                }
            }
            mRenderer.bundleHandle(ObjectConstants.PROGRESSBAR, data);

            final Bundle timeData = data;
            // The time text boxes are updated on the GL thread. The progress bar is updated
            // directly.
            mGlSurfaceView.queueEvent(new Runnable() {

                @Override
                public void run() {
                    if (mRenderer != null) {
                        mRenderer.getTextBoxCurTime().updateUI(timeData);
                        mRenderer.getTextBoxTotTime().updateUI(timeData);
                    }
                }
            });
            break;

        case MediaPlayer3D.MEDIA_RENDERSTART:
            VLog.d("HMDMAIN", "MEDIA_RENDERSTART");

            // Subtitles are prepared when the first frame renders, because the player's duration
            // is available by then.
            mSubtitleManager.prepareSubtitle(mContentUri.getContentUri(), mContentUri.getContentPath(),
                    mMediaPlayer3D.getDuration(), true);
            mRenderer.loadThemeBackground();

            if (!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                mBookmark.setNowPlaying(mContentUri.getContentUri());
            }
            break;

        // A local file that plays to the end gets its bookmark reset to 0, so the next play starts
        // at the beginning.
        case MediaPlayer3D.MEDIA_COMPLETION:
            VLog.d("HMDMAIN", "MEDIA_COMPLETION");
            if (!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                mBookmark.setBookMark(mContentUri.getContentUri(), 0);
            }

            // 1. pause subtitle thread
            mSubtitleManager.pauseSubtitle();

            // 2. end media progress thread
            mMediaPlayer3D.setProgressTimeForSubtitle(false);

            finish();
            break;

        case MediaPlayer3D.MEDIA_ON_PREPARED:
            VLog.d(TAG, "MEDIA_ON_PREPARED");
            // Streaming starts only after prepare, and only while not paused. It seeks to the
            // position saved in onStop, which is 0 on the first play of each stream.
            if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())
                    && (mActivityFlag & ACTIVITY_PAUSE) == 0) {
                mMediaPlayer3D.seekTo(mStreamingBookmark);
                mMediaPlayer3D.start();
            }
            break;

        case 3000: // finish
            finish();
            break;

        case MediaPlayer3D.MEDIA_PROGRESSTIME_SUBTITLE: // timed text
            mSubtitleManager.setCurrentPosition(data.getInt("current_time"));
            break;

        // data0 carries the play state, which is mirrored on the play/pause button.
        case MediaPlayer3D.MEDIA_PLAYPAUSE:
            if (null != data) {
                boolean playState = data.getBoolean("data0");
                mRenderer.updatePausePlay(playState);
            }
            break;

        case MediaPlayer3D.MEDIA_CANNOTPLAY_NOAUDIOFOCUS:
            VLog.d(TAG, "MEDIA_CANNOTPLAY_NOAUDIOFOCUS");
            mRenderer.updatePausePlay(false);
            mRenderer.setControllerVisible(true);
            // The toast explains the refusal only during a voice or video call. Otherwise only the
            // controller is shown, in its paused state.
            if (VideoUtil3D.isCallStatus(mCtx) || VideoUtil3D.isVTCallStatus(mCtx)) {
                mPresentationView.show3DToast(getString(R.string.cannot_play_during_call));
            }
            break;

        case MediaPlayer3D.MEDIA_STOP:
            // 1. pause subtitle thread
            mSubtitleManager.pauseSubtitle();

            // 2. end media progress thread
            mMediaPlayer3D.setProgressTimeForSubtitle(false);

            finish();
            break;

        // Audio-only content uses the theme background in place of video. It also sets the flag
        // that setMediaPlayerConfig uses for the audio-only setup.
        case MediaPlayer3D.LOADING_THEME_BACKGROUND:
            VLog.d(TAG, "LOADING_THEME_BACKGROUND");
            mHandler.removeMessages(BACKGROUND);
            if (mRenderer.isModelCreationDone()) {
                if (data != null) {
                    mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(data.getInt("data0"))));
                }
            } else if (data != null) {
                Message msg = mHandler.obtainMessage(BACKGROUND);
                msg.arg1 = data.getInt("data0");
                mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_TIME);
            }
            mRenderer.loadThemeBackground();
            mPlayForAudioOnlyContent = true;
            break;

        // Like the error case, the message is deferred by three seconds if the models are not
        // ready, and it replaces any earlier pending one.
        case MediaPlayer3D.MEDIA_ONINFO:
            VLog.d(TAG, "MEDIA_ONINFO");
            mHandler.removeMessages(ONINFO);
            if (mRenderer.isModelCreationDone()) {
                if (data != null) {
                    mPresentationView.show3DToast(getString(InfoMessage.getInfoMessage(data.getInt("data0"))));
                }
            } else if (data != null) {
                Message msg = mHandler.obtainMessage(ONINFO);
                msg.arg1 = data.getInt("data0");
                mHandler.sendMessageDelayed(msg, MESSAGE_DELAY_TIME);
            }
            break;

        case MediaPlayer3D.MEDIA_CONNECTING_START:
            VLog.d(TAG, "MEDIA_CONNECTING_START");
            mRenderer.setShowConnectingPopup(true);
            break;

        case MediaPlayer3D.MEDIA_CONNECTING_END:
            VLog.d(TAG, "MEDIA_CONNECTING_END");
            mRenderer.setShowConnectingPopup(false);
            break;

        case MediaPlayer3D.MEDIA_BUFFERING_START:
            VLog.d(TAG, "MEDIA_BUFFERING_START");
            mRenderer.setShowConnectingPopup(false);
            mRenderer.setShowBufferingPopup(true);
            break;

        case MediaPlayer3D.MEDIA_BUFFERING_END:
            VLog.d(TAG, "MEDIA_BUFFERING_END");
            mRenderer.setShowConnectingPopup(false);
            mRenderer.setShowBufferingPopup(false);
            // Resumes after buffering only if the activity is not paused and the player is not
            // already playing.
            if(!mMediaPlayer3D.isPlaying() && (mActivityFlag & ACTIVITY_PAUSE) == 0) {
                mMediaPlayer3D.start();
            }
            break;

        default:
        }
    }

    private void rendererEventProc(int eventType, Bundle data) {
        switch (eventType) {
        // Each renderer control event sends a named MltUtil intent. Any exception from it is only
        // logged, so the control still acts.
        case VideoGlRenderer.RENDERER_PLAYER_PLAY_TOGLE: // play/pause click

            try {
                MltUtil.sendIntent(getApplicationContext(), "360VR_PlayPause");

            } catch (Exception e) {
                VLog.e(TAG, "mlt log error");
            }

            // The player is toggled on the UI thread. Starting it requests audio focus first
            // through mExternalEvent.
            runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    if (mMediaPlayer3D.isPlaying()) {
                        mMediaPlayer3D.pause();
                    } else {
                        mMediaPlayer3D.start(mExternalEvent.audioFocusRegister());
                    }
                }
            });
            break;

        // Clears the shown subtitle and repeats forward seeking on the UI thread. Nothing happens
        // if mUIMain is null.
        case VideoGlRenderer.RENDERER_PLAYER_FF: // fast forward click

            if (mUIMain != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mUIMain.clearSubtitle();
                        mMediaPlayer3D.repeatSeekTo(true, 8);
                    }
                });
            }
            try {
                MltUtil.sendIntent(getApplicationContext(), "360VR_FF");

            } catch (Exception e) {
                VLog.e(TAG, "mlt log error");
            }
            break;

        // Same as fast forward, but with the direction flag set to false.
        case VideoGlRenderer.RENDERER_PLAYER_REW: // rewind click

            if (mUIMain != null) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mUIMain.clearSubtitle();
                        mMediaPlayer3D.repeatSeekTo(false, 8);
                    }
                });
            }
            try {
                MltUtil.sendIntent(getApplicationContext(), "360VR_Rew");

            } catch (Exception e) {
                VLog.e(TAG, "mlt log error");
            }
            break;

        case VideoGlRenderer.RENDERER_PLAYER_SETTING: // theme menu click
            mGlSurfaceView.queueEvent(new Runnable() {

                @Override
                public void run() {
                    mRenderer.showThemeMenu();
                }
            });
            break;

        // data0 is the new visibility and data1 says whether the reticle is over the controller.
        // The auto-close timer runs only while the controller is visible and not under the
        // reticle. Progress updates run while it is visible.
        case VideoGlRenderer.RENDERER_CONTROLLER_VISIBLE: // controller touch
            if (null != data) {
                boolean controllerVisible = data.getBoolean("data0");
                boolean isReticleIntersect = data.getBoolean("data1", false);
                if (controllerVisible && (!isReticleIntersect)) {
                    mControllerClosingHandler.resetTimer();
                } else {
                    mControllerClosingHandler.clearTimer();
                }
                mMediaPlayer3D.setProgressTime(controllerVisible);
            }

            break;

        case VideoGlRenderer.RENDERER_THEME_CHANGED:
            if (data != null) {
                final ThemeInfo.THEME_TYPE themeId = (ThemeInfo.THEME_TYPE) data
                        .getSerializable("data0");

                try {
                    // THEME_TYPE ordinals 0 to 3 are sent with the labels below. Other ordinals
                    // send nothing.
                    switch (themeId.ordinal()) {
                    case 0:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_Theme_change", "Simple");
                        break;

                    case 1:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_Theme_change", "Theater");
                        break;

                    case 2:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_Theme_change", "Home");
                        break;

                    case 3:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_Theme_change", "Planet");
                        break;

                    default:
                        break;
                    }
                } catch (Exception e) {
                    VLog.e(TAG, "mlt log error");
                }
                //update theme
                if (mMediaPlayer3D != null) {
                    mMediaPlayer3D.setSoundEffectPreset(modelIdToPresetId(themeId.ordinal()));
                    mThemePref.setThemeId(themeId.ordinal());
                }
                mGlSurfaceView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        mRenderer.setCurrentTheme(themeId);
                    }
                });
            }
            break;

        // The first decoded frame ends loading. Only a resumed activity starts playback, so a
        // frame that arrives while paused does not start it.
        case VideoGlRenderer.RENDERER_FRAME_AVAILABLE_FIRST_CALLED:
            if (isResumed()) {
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        mLoadingView.hide();

                        mRenderer.setControllerVisible(false);

                        mMediaPlayer3D.start(mExternalEvent.audioFocusRegister());
                    }
                });

                // The fade-in uses GL state, so it is queued onto the GL thread.
                mGlSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        mRenderer.startFadeIn(null);
                    }
                });
            }
            break;

        case VideoGlRenderer.RENDERER_PLAYER_PROGRESS: // seek scroll

            if (null != data) {
                try {
                    MltUtil.sendIntent(getApplicationContext(), "360VR_Progress_seek");

                } catch (Exception e) {
                    VLog.e(TAG, "mlt log error");
                }

                // The seek ratio is the tapped point's share of the bar. Ratios outside 0..1 are
                // ignored.
                float reRatio = data.getFloat("data0", -1f);

                VLog.d(TAG, "reRatio : " + reRatio);
                if (reRatio < 0 || reRatio > 1) {
                    return;
                }
                // Example: with a duration of 200,000 ms and a ratio of 0.25, the seek goes to
                // 50,000 ms.
                int seek = (int) (mMediaPlayer3D.getDuration() * reRatio);
                VLog.d(TAG, "seek : " + seek);
                mMediaPlayer3D.seekTo(seek);
            }
            break;

        // Holding a control stops auto-closing. Letting go restarts the five-second timer.
        case VideoGlRenderer.RENDERER_CONTROLLER_HAS_FOCUS: // touch down
            mControllerClosingHandler.clearTimer();
            break;

        case VideoGlRenderer.RENDERER_CONTROLLER_LOSE_FOCUS: // touch up
            mControllerClosingHandler.resetTimer();
            break;

        case VideoGlRenderer.RENDERER_PLAYER_CONVERSION: // draw mode change
            if (data != null) {
                // data0 is the draw mode and data1 the 3D layout. The 3D layout only adds a format
                // label for the two 3D modes.
                final VideoGlRenderer.DRAW_VIDEO_MODE mode = (VideoGlRenderer.DRAW_VIDEO_MODE) data.getSerializable("data0");
                final Model.real3D_type real3dType = (Model.real3D_type) data.getSerializable("data1");

                try {
                    switch (mode.ordinal()) {
                    case 0:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_mode_setting", "2D_Original");
                        break;
                    case 1:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_mode_setting", "2D_VR");
                        break;
                    case 2:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_mode_setting", "3D_Original");
                        if (real3dType == Model.real3D_type.REAL3D_TYPE_SBS_LR) {
                            MltUtil.sendIntent(getApplicationContext(), "360VR_3d_format_setting", "Real_3D_LR");
                        } else if (real3dType == Model.real3D_type.REAL3D_TYPE_TB) {
                            MltUtil.sendIntent(getApplicationContext(), "360VR_3d_format_setting", "Real_3D_TB");
                        }
                        break;
                    case 3:
                        MltUtil.sendIntent(getApplicationContext(), "360VR_mode_setting", "3D_VR");
                        if (real3dType == Model.real3D_type.REAL3D_TYPE_SBS_LR) {
                            MltUtil.sendIntent(getApplicationContext(), "360VR_3d_format_setting", "Real_3D_LR");
                        } else if (real3dType == Model.real3D_type.REAL3D_TYPE_TB) {
                            MltUtil.sendIntent(getApplicationContext(), "360VR_3d_format_setting", "Real_3D_TB");
                        }
                        break;
                    default:
                        break;
                    }

                } catch (Exception e) {
                    VLog.e(TAG, "mlt log error");
                }

                // The two VR modes turn 360 on. Any other mode recenters on the next frame without
                // animation and turns 360 off.
                if (VideoGlRenderer.DRAW_VIDEO_MODE.DRAW_MODE_2D_VR.equals(mode) ||
                        VideoGlRenderer.DRAW_VIDEO_MODE.DRAW_MODE_3D_VR.equals(mode)) {
                    mIs360Content = true;
                } else {
                    reOrientation(false);
                    mIs360Content = false;
                }


                // The new mode may give a different decode surface, so the player is reattached. A
                // paused player seeks to its own position and a render is requested, so a frame is
                // drawn in the new mode.
                mGlSurfaceView.queueEvent(new Runnable() {
                    @Override
                    public void run() {
                        if ( mRenderer != null ) {
                            mRenderer.set360Mode(mIs360Content);
                            mMediaPlayer3D.setSurface(mRenderer.getSurface());
                            if (!mMediaPlayer3D.isPlaying()) {
                                mMediaPlayer3D.seekTo(mMediaPlayer3D.getCurrentPostion());
                                mGlSurfaceView.getGLSurfaceView().requestRender();
                            }
                        }
                    }
                });
            }
            break;

            case VideoGlRenderer.RENDERER_MODE_MENU: // mode menu click
                mGlSurfaceView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        mRenderer.showModeMenu();
                    }
                });
            break;
        }
    }

    @Override
    public void onRendererShutdown() {
    }

    @Override
    public void onFinishFrame(Viewport viewport) {
    }

    /**
     * Subtitle timing and internal-track checks go to the player. Every other event, including
     * SETTEXT, goes to the subtitle UI.
     */
    private void subtitleGadgetEventProc(GadgetInterface.SubtitleGadgetEventType subtitleGadgetEventType,
            Object arg1, Object arg2) {
        switch (subtitleGadgetEventType) {
        case STARTMEDIAPLAYERTIMER:
            mMediaPlayer3D.setProgressTimeForSubtitle(true);
            break;
        case CHECKINTERNALSUBTITLE:
            mMediaPlayer3D.checkInternalSubtitle();
            break;

        case SETTEXT:
            mUIMain.getSubtitleUIProc().processSubtitleUIChange(subtitleGadgetEventType, arg1,
                    arg2);
            break;

        default:
            mUIMain.getSubtitleUIProc().processSubtitleUIChange(subtitleGadgetEventType, arg1,
                    arg2);
            break;
        }
    }

    /**
     * Takes effect on the next onNewFrame, which reads the head yaw again.
     */
    private void reOrientation(boolean smoothReOrientation) {
        mInitAngleChecked = false;

        mSmoothReOrientation = smoothReOrientation;
    }

    private void gestureGadgetEventProc(GadgetInterface.GestureGadgetEventType gestureGadgetEventType, Object arg1,
            Object arg2) {
        // Gestures are ignored while the recentering animation runs.
        if (mDoingReOrientation) {
            VLog.d(TAG, "skip gesture DoingReOrientation");
        } else {
            switch (gestureGadgetEventType) {
            case SINGLE_TAP:
                // A touch whose last pointer has an unknown tool type gets no feedback sound, but
                // the tap still selects at the gaze point.
                boolean isOk = true;
                if (arg1 instanceof MotionEvent) {
                    int lastTouchEventIndex = ((MotionEvent) arg1).getPointerCount() - 1;
                    int toolType = ((MotionEvent) arg1).getToolType(lastTouchEventIndex);
                    if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
                        VLog.d(TAG, "R1 button do not make effect");
                        isOk = false;
                    }
                }
                if (isOk) {
                    mFeedbackEffectManager.playFeedbackOk();
                }
                mRenderer.processUI(mHeadEuler);
                break;

            // A long press plays back feedback under the same tool-type rule and then closes the
            // player.
            case LONG_PRESS:
                isOk = true;
                if (arg1 instanceof MotionEvent) {
                    int lastTouchEventIndex = ((MotionEvent) arg1).getPointerCount() - 1;
                    int toolType = ((MotionEvent) arg1).getToolType(lastTouchEventIndex);
                    if (toolType == MotionEvent.TOOL_TYPE_UNKNOWN) {
                        VLog.d(TAG, "R1 button do not make effect");
                        isOk = false;
                    }
                }
                if (isOk) {
                    mFeedbackEffectManager.playFeedbackBack();
                }
                finish();
                break;

            // arg1 and arg2 are the current and maximum volume as Integers. The bar is placed at
            // the gaze point when it first appears.
            case VOLUME_SCROLL:
                VLog.d(TAG, "level = " + ((Integer) arg1).intValue());

                if (!mRenderer.getVolumeBarVisible()) {
                    mRenderer.relocatePosition(mHeadEuler);
                    mRenderer.setVolumeBarVisible(true);
                }

                Bundle data = new Bundle();
                data.putInt("volume_current_level", ((Integer) arg1).intValue());
                data.putInt("volume_max_level", ((Integer) arg2).intValue());
                data.putInt("sound_path", mSoundPath);

                mRenderer.bundleHandle(ObjectConstants.VOLUME_LEVEL_UPDATE, data);
                break;

            case VOLUME_END:
                VLog.d(TAG, "volume end");
                try {
                    MltUtil.sendIntent(getApplicationContext(), "360VR_gesture", "volume");
                } catch (Exception e) {
                    VLog.e(TAG, "mlt log error");
                }

                mRenderer.setVolumeBarVisible(false);
                break;

            // Takes the current position as the base that FINETUNE steps add to.
            case FINETUNE_START:
                mFinetuneStartingTime = mMediaPlayer3D.getCurrentPostion();
                VLog.d(TAG, "FINETUNE_START = " + mFinetuneStartingTime);
                mDoingFineTune = true;
                break;

            case FINETUNE:
                VLog.d(TAG, "seek diff = " + ((Integer) arg1).intValue());

                if (mMediaPlayer3D != null) {
                    // Example: the base is 30,000 ms. A step of +5,000 gives 35,000, and a further
                    // step of -40,000 is clamped to 0. Local files seek on each step. Streams only
                    // update the progress display until FINETUNE_END.
                    mFinetuneStartingTime = mFinetuneStartingTime + ((Integer) arg1).intValue();
                    mFinetuneStartingTime = Math.min(
                            Math.max(0, mFinetuneStartingTime), mMediaPlayer3D.getDuration());

                    if (!mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())) {
                        VLog.d(TAG, "seekTo = " + mFinetuneStartingTime);
                        mMediaPlayer3D.seekTo(mFinetuneStartingTime);
                    } else {
                        Bundle b = new Bundle();
                        b.putInt("current_time", mFinetuneStartingTime);
                        b.putInt("total_time", mMediaPlayer3D.getDuration());

                        mRenderer.bundleHandle(ObjectConstants.PROGRESSBAR, b);

                        final Bundle timeData = b;
                        mGlSurfaceView.queueEvent(new Runnable() {

                            @Override
                            public void run() {
                                if (mRenderer != null) {
                                    mRenderer.getTextBoxCurTime().updateUI(timeData);
                                    mRenderer.getTextBoxTotTime().updateUI(timeData);
                                }
                            }
                        });
                    }

                    if (!mRenderer.getFineTuneVisible()) {
                        mRenderer.relocatePosition(mHeadEuler);
                        mRenderer.setFineTuneVisible(true);
                    }

                    Bundle data0 = new Bundle();
                    data0.putInt("finetune_time", mFinetuneStartingTime);
                    mRenderer.bundleHandle(ObjectConstants.FINTUNE_TEXTBOX_UPDATE, data0);
                }
                break;

            // Ends the preview. A stream seeks once, to the final target.
            case FINETUNE_END:
                try {
                    mDoingFineTune = false;
                    if (mMediaPlayer3D.getStreamingPlayerType(mContentUri.getContentUri())){
                        VLog.d(TAG, "seekTo = " + mFinetuneStartingTime);
                        mMediaPlayer3D.seekTo(mFinetuneStartingTime);
                    }
                    MltUtil.sendIntent(getApplicationContext(), "360VR_gesture", "seek");
                } catch (Exception e) {
                    VLog.e(TAG, "mlt log error");
                }

                mRenderer.setFineTuneVisible(false);
                break;

            // A cancelled gesture hides both overlays without seeking.
            case GESTURE_CANCEL:
                mRenderer.setFineTuneVisible(false);
                mRenderer.setVolumeBarVisible(false);
                break;

            // A two-finger long press recenters the view with the eased animation.
            case LONG_TWO_PRESS:
                VLog.d("HMDMAIN", "LONG_TWO_PRESS");
                mFeedbackEffectManager.playFeedbackBack();
                reOrientation(true);
                break;
            }
        }
    }

    private void presentationViewGadgetEventProc(GadgetInterface.PresentationViewEventType presentationViewEventType) {
        switch (presentationViewEventType) {
        // When the presentation view reports that its animation has ended, the activity closes.
        case ANIMATION_END:
            VLog.d(TAG, "error toast fade out, finish activity");
            finish();
            break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isEventProcessed = false;

        // The player handles media keys first. Keys it consumes do not reach the superclass.
        if (mMediaPlayer3D != null) {
            VLog.d(TAG, "keyCode : " + keyCode + ", event " + event);
            isEventProcessed = mMediaPlayer3D.processMediaKeyOnKeyDown(keyCode, event);
            if (isEventProcessed) {
                return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean isEventProcessed = false;

        if (mMediaPlayer3D != null) {
            isEventProcessed = mMediaPlayer3D.processMediaKeyOnKeyUp(keyCode, event);
            if (isEventProcessed) {
                return true;
            }
        }

        switch (keyCode) {
        // Enter closes both overlays and acts on the item under the gaze.
        case KeyEvent.KEYCODE_ENTER:
            mRenderer.setVolumeBarVisible(false);
            mRenderer.setFineTuneVisible(false);
            mRenderer.processUI(mHeadEuler);
            break;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Theme ordinals map to sound presets. Any id that matches no theme falls back to the
     * simple-screen preset.
     */
    private int modelIdToPresetId(int modelId){
        int preset = MediaPlayer3D.SOUND3D_PRESET_SIMPLE_SCREEN;
        if (modelId == ThemeInfo.THEME_TYPE.SIMPLE_SCREEN.ordinal()) {
            preset = MediaPlayer3D.SOUND3D_PRESET_SIMPLE_SCREEN;
        } else if (modelId == ThemeInfo.THEME_TYPE.THEATER.ordinal()) {
            preset = MediaPlayer3D.SOUND3D_PRESET_THEATER;
        } else if (modelId == ThemeInfo.THEME_TYPE.PLANET_THEATER.ordinal()) {
            preset = MediaPlayer3D.SOUND3D_PRESET_PLANET_THEATER;
        } else if (modelId == ThemeInfo.THEME_TYPE.HOME_THEATER.ordinal()) {
            preset = MediaPlayer3D.SOUND3D_PRESET_HOME_THEATER;
        }
        return preset;
    }

    /**
     * Pauses playback before closing and closes without a fade.
     */
    @Override
    public void finish() {
        VLog.d(TAG, "finish");
        if (mMediaPlayer3D != null && mMediaPlayer3D.isPlaying()) {
            mMediaPlayer3D.pause();
        }
        finish(false);
    }

    /**
     * With a fade requested, the fade-out runs on the GL thread and its listener calls
     * finish(false) when it is done. Without a view or renderer, it closes at once.
     */
    public void finish(boolean isNeedFadeOut) {
        if (isNeedFadeOut) {
            if (mGlSurfaceView != null) {
                mGlSurfaceView.queueEvent(new Runnable() {

                    @Override
                    public void run() {
                        if (mRenderer != null) {
                            mRenderer.startFadeOut(new FadeEffectObject.FadeEffectListener() {

                                @Override
                                public void onFadeEffectDone() {
                                    finish(false);
                                }
                            });
                        } else {
                            finish(false);
                        }
                    }
                });
            } else {
                finish(false);
            }
        } else {
            super.finish();
        }
    }

    /**
     * Constructed in onCreate with no looper, so it is bound to the UI thread's looper. Its
     * message hides the controller.
     */
    private class ControllerAutoClosingHandler extends Handler {
        private static final int DELAY_CLOSING_TIME_MS = 1000 * 5; // ms
        private static final int MSG_CONTROLLER_CLOSE = 0;

        /**
         * Restarts the countdown. Any pending close is removed first, so only one is queued.
         */
        public void resetTimer() {
            clearTimer();
            VLog.d(TAG, "resetTimer, After " + DELAY_CLOSING_TIME_MS + "ms, close controller");
            sendEmptyMessageDelayed(MSG_CONTROLLER_CLOSE, DELAY_CLOSING_TIME_MS);
        }

        public void clearTimer() {
            VLog.d(TAG, "clear timer");
            if (hasMessages(MSG_CONTROLLER_CLOSE)) {
                removeMessages(MSG_CONTROLLER_CLOSE);
            }
        }

        /**
         * When the delay passes, the fine-tune overlay and the controller are hidden together.
         */
        @Override
        public void handleMessage(Message msg) {
            if (mRenderer != null) {
                VLog.d(TAG, "timer received msg, close controller");
                mRenderer.setFineTuneVisible(false);
                mRenderer.setControllerVisible(false);
            }
        }
    }
}
