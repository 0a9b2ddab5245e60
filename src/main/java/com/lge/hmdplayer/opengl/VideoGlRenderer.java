/*
 * Renders a stereo video player scene in OpenGL. Decoded frames land in a SurfaceTexture bound
 * either to a flat screen inside a themed room or to a sphere for 360 content. Each eye gets the
 * video, the subtitles and whichever overlay the visibility flags select. surfaceCreated must run
 * first to build the models and choose the active surface. onNewFrame then latches the frame and
 * moves head-following objects, and onDrawEye draws and, on the right eye only, runs gaze picking.
 * processUI turns the gazed-at model into click animations and RendererInterface events, and
 * bundleHandle feeds playback, subtitle, fine-tune and volume data in.
 */
package com.lge.hmdplayer.opengl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.SurfaceTexture;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.Surface;

import com.google.vrtoolkit.cardboard.Eye;
import com.google.vrtoolkit.cardboard.HeadTransform;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.FadeEffectObject;
import com.lge.hmdplayer.opengl.model.Intersect;
import com.lge.hmdplayer.opengl.model.Model;
import com.lge.hmdplayer.opengl.model.ModelConstants;
import com.lge.hmdplayer.opengl.model.ModelFactory;
import com.lge.hmdplayer.opengl.model.ModelType;
import com.lge.hmdplayer.opengl.model.PickableObject;
import com.lge.hmdplayer.opengl.model.PickerListener;
import com.lge.hmdplayer.opengl.model.Screen;
import com.lge.hmdplayer.opengl.model.SubtitleRenderModel;
import com.lge.hmdplayer.opengl.model.TextBox;
import com.lge.hmdplayer.opengl.model.basic.LookAtCamera;
import com.lge.hmdplayer.opengl.model.theme.ThemeBox;
import com.lge.hmdplayer.opengl.model.theme.ThemeInfo;
import com.lge.hmdplayer.opengl.model.theme.ThemeLoadingAsyncTask;
import com.lge.hmdplayer.util.VLog;

import java.util.ArrayList;
import java.util.HashMap;

import javax.microedition.khronos.egl.EGLConfig;

/**
 * Implements OnFrameAvailableListener only to report the first decoded frame; latching frames into
 * textures happens in onNewFrame. Visibility flags below are written by the public setters and
 * read while drawing and picking.
 */
public class VideoGlRenderer implements SurfaceTexture.OnFrameAvailableListener {
  private static final String TAG = "VideoGlRenderer";
  /**
   * Frames between samples of the screen key color that tints the theme box lighting; with 3,
   * every third onNewFrame samples.
   */
  private static final int LIGHT_EFFECT_INTERVAL = 3;
  /**
   * Event codes passed to RendererInterface.onRendererEvent; payloads, when present, use the
   * Bundle keys "data0" and "data1".
   */
  public static final int RENDERER_PLAYER_PLAY_TOGLE = 1001;
  public static final int RENDERER_PLAYER_FF = 1002;
  public static final int RENDERER_PLAYER_REW = 1003;
  public static final int RENDERER_PLAYER_SETTING = 1004;
  public static final int RENDERER_CONTROLLER_VISIBLE = 1005;
  public static final int RENDERER_THEME_CHANGED = 1006;
  public static final int RENDERER_PLAYER_PROGRESS = 1007;
  public static final int RENDERER_PLAYER_CONVERSION = 1008;
  public static final int RENDERER_MODE_MENU = 1009;
  public static final int RENDERER_FRAME_AVAILABLE_FIRST_CALLED = 1011;
  public static final int RENDERER_CONTROLLER_HAS_FOCUS = 1012;
  public static final int RENDERER_CONTROLLER_LOSE_FOCUS = 1013;

  /**
   * Current presentation: flat screen or sphere, each either mono or packed 3D. Reported with
   * RENDERER_PLAYER_CONVERSION and used by setModeMenuVisible to preselect the current entry.
   */
  public enum DRAW_VIDEO_MODE {DRAW_MODE_2D_ORIGINAL, DRAW_MODE_2D_VR, DRAW_MODE_3D_ORIGINAL, DRAW_MODE_3D_VR}

  /**
   * Receives every event this renderer raises. Calls are made directly on the thread running the
   * raising method, which includes the draw path through intersectTest.
   */
  public interface RendererInterface {
    void onRendererEvent(int type, Bundle data);
  }

  private RendererInterface mRendererInterface;
  private Screen mScreen;
  private SubtitleRenderModel mSubtitleRenderModel2d;
  private SubtitleRenderModel mSubtitleRenderModel360;
  private Model mSphere;
  private LookAtCamera mLookAtCamera;
  private Context mCtx;

  /**
   * Active decoding target, aliasing either the 2D pair or the 360 pair below; set in
   * surfaceCreated and set360Mode, read by getSurface and onNewFrame.
   */
  private SurfaceTexture mSurfaceTexture;
  private Surface mSurface;
  private SurfaceTexture mSurfaceTexture360;
  private Surface mSurface360;

  private SurfaceTexture mSurfaceTexture2d;
  private Surface mSurface2d;
  /**
   * 3D packing is kept separately for the flat screen and for the sphere, so switching between
   * flat and VR modes keeps each one's last choice.
   */
  private Model.real3D_type mOriginalReal3DMode = Model.real3D_type.REAL3D_TYPE_ORIGINAL;
  private Model.real3D_type mVRReal3DMode = Model.real3D_type.REAL3D_TYPE_ORIGINAL;

  private DRAW_VIDEO_MODE mCurrentDrawVideoMode;

  /**
   * Pick lists: intersectTest tests gaze against them, processUI reads their intersect flags, and
   * the menu setters reset their selection. Filled by the create methods, emptied by
   * releaseSurface.
   */
  private ArrayList<Model> mDefaultControlBtnList = new ArrayList<Model>();
  private ArrayList<Model> mThemeBtnList = new ArrayList<Model>();
  private ArrayList<Model> mThemeTextBoxList = new ArrayList<Model>();

  private ArrayList<Model> mOriginalReal3DMenuArrayList = new ArrayList<Model>();
  private ArrayList<Model> mVRReal3DMenuArrayList = new ArrayList<Model>();
  private ArrayList<Model> mModeMenuArrayList = new ArrayList<Model>();
  private ArrayList<Model> mModeMenuTextBoxArrayList = new ArrayList<Model>();

  private FadeEffectObject mFadeEffectObject;
  private PickableObject mReticle;
  private PickableObject mPlayBtn;
  private PickableObject mRewBtn;
  private PickableObject mFfBtn;
  private PickableObject mProgressbar;
  private PickableObject mSecondProgressbar;
  private PickableObject mProgressbarBack;
  private PickableObject mVolumeBtn;
  private PickableObject mVolumeBar;
  private PickableObject mVolumeBarBack;
  private PickableObject mModeSettingBtn;
  private PickableObject mThemeSettingBtn;
  private TextBox mTextBoxCurTime;
  private TextBox mTextBoxTotTime;
  private PickableObject mLoadingSpinner;
  /**
   * Texture transform read from the active SurfaceTexture each frame; identity until the first
   * onNewFrame, then passed to every draw call.
   */
  private float[] mSTMatrix = new float[16];

  private PickableObject m2DOriginalBtn;
  private PickableObject m2DVRBtn;
  private PickableObject m3DOriginalBtn;
  private PickableObject m3DVRBtn;

  private PickableObject mOriginalReal3DSBSLRBtn;
  private PickableObject mOriginalReal3DTBBtn;
  private PickableObject mOriginalReal3DBubble;

  private PickableObject mVRReal3DSBSLRBtn;
  private PickableObject mVRReal3DTBBtn;
  private PickableObject mVRReal3DBubble;

  private TextBox m2DOriginalTextBox;
  private TextBox m2DVRTextBox;
  private TextBox m3DOriginalTextBox;
  private TextBox m3DVRTextBox;
  private TextBox mSelectViewTextBox;
  private TextBox mConnectingTextBox;
  private TextBox mBufferingTextBox;
  private TextBox mOriginalReal3DGuideText;
  private TextBox mVRReal3DGuideText;

  private TextBox mVoiceCommandRewind;
  private TextBox mVoiceCommandPlayPause;
  private TextBox mVoiceCommandFastForward;


  /**
   * Gaze picker; createCommonModel registers mCursorListener with it, and intersectTest runs it
   * against the pick lists.
   */
  private Intersect mIntersect = new Intersect();

  /**
   * Both SurfaceTextures share this listener and this flag, so only the very first frame across
   * both is reported.
   */
  boolean mIsFrameAvailableFirstCalled = false;
  private boolean mControllerVisible = false;
  private boolean mThemeMenuVisible = false;
  private boolean mModeMenuVisible = false;
  private boolean mOriginalReal3DMenuVisible = false;
  private boolean mVRReal3DMenuVisible = false;
  private boolean mVoiceCommandsVisible = false;
  private boolean mVolumeBarVisible = false;
  /**
   * Lazy-creation guards: common models are built once, and the 2D and 360 sets each on first
   * need, so switching content type back and forth does not rebuild them.
   */
  private boolean mIsCommonModelCreationDone = false;
  private boolean mIsModelCreationDone = false;
  private boolean mIs360ModelCreationDone = false;
  private boolean mIs2DModelCreationDone = false;
  /**
   * True selects the sphere, false the flat screen; decides the active surface, what is drawn, and
   * whether overlays follow the head.
   */
  private boolean m360Content;
  /**
   * Frame counter for the light sampling; reset to 0 each time it reaches LIGHT_EFFECT_INTERVAL.
   */
  private int mLightEffectInterval = 0;

  private ThemeBox mThemeBox;
  private ThemeInfo.THEME_TYPE mThemeID;
  /**
   * Decoded theme bitmaps, six per theme, keyed by theme. setCurrentTheme applies a theme only
   * when it has an entry here.
   */
  private HashMap<ThemeInfo.THEME_TYPE, Bitmap[]> mThemeResourceHashmap;

  /**
   * View adjustment multiplied into every eye view in onDrawEye. A new float[16] is all zeros, so
   * setAngle or resetAngle has to fill it before the first draw.
   */
  private float[] mAdjustedLookAt = new float[16];
  private float mAdjustedX, mAdjustedZ;
  /**
   * Yaw offset in radians: the negated initial yaw from the two-argument onNewFrame.
   * relocatePosition adds it so head-anchored overlays share that reference.
   */
  private float mAdjustedYawRadian;

  /**
   * 360 overlay anchor, written by relocatePosition from pitch and yaw and read by relocateCalc,
   * bundleHandle and updateStreamingUI.
   */
  private float mX;
  private float mY;
  private float mZ;

  /**
   * Playback and buffered fractions; -1 means no data yet, which keeps the matching fill bar from
   * being drawn.
   */
  private float mProgressbarPosition = -1f;
  private float mSecondProgressbarPosition = -1f;

  private PickableObject mHomeThemeBtn;
  private PickableObject mPlanetTheaterThemeBtn;
  private PickableObject mSimpleScreenThemeBtn;

  private PickableObject mTheaterThemeBtn;
  private TextBox mTextBoxSimpleScreenTheme;
  private TextBox mTextBoxHomeTheaterTheme;
  private TextBox mTextBoxPlanetTheaterTheme;
  private TextBox mTextBoxTheaterTheme;
  private TextBox mPlaceTextBox;
  /**
   * Spinner angle in degrees, counting down by 5 from 360.
   */
  private int mRoation = 0;
  private boolean mFineTuneVisible = false;
  private TextBox mTextBoxFineTune;
  /**
   * Pinch baseline subtracted from the detector's scale factor; it stays 1.0 in this class.
   */
  private float mBeforeFactor = 1.0f;
  /**
   * mPerspective is rebuilt whenever the camera field of view changes; mInitPerspective is built
   * once at a 45-degree left half-angle.
   */
  private float[] mPerspective = new float[16];
  private float[] mInitPerspective = new float[16];

  /**
   * While either flag is set, onDrawEye draws the streaming popup instead of menus and skips
   * picking, and processUI neither hides nor shows the controller.
   */
  private boolean mShowBufferingPopup;
  private boolean mShowConnectingPopup;

  /**
   * Keeps the listener's focus state in line with popups: any open popup claims focus; once none
   * is open, focus is released only if the controller is showing.
   */
  public void setControllerAppearenceAfterBuffering() {
    if (mShowBufferingPopup || mShowConnectingPopup) {
      mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_HAS_FOCUS, null);
    } else {
      if (mControllerVisible) {
        mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_LOSE_FOCUS, null);
      }
    }
  }

  public void setShowBufferingPopup(boolean showBufferingPopup) {
    // In 360 mode the spinner and texts are turned toward the current anchor before they appear;
    // in 2D they stay where set360Mode placed them.
    if (showBufferingPopup && m360Content)
      billboardEffectStreamingState(m360Content);
    mShowBufferingPopup = showBufferingPopup;
    // Runs after the flag update because it reads the new value.
    setControllerAppearenceAfterBuffering();
  }

  public void setShowConnectingPopup(boolean showConnectingPopup) {
    if (showConnectingPopup && m360Content)
      billboardEffectStreamingState(m360Content);
    mShowConnectingPopup = showConnectingPopup;
    setControllerAppearenceAfterBuffering();
  }

  public boolean getVolumeBarVisible() {
    return mVolumeBarVisible;
  }

  public void setVolumeBarVisible(boolean volumeBarVisible) {
    // Billboarding happens only when showing, so hiding leaves the transforms untouched.
    if(volumeBarVisible && m360Content) {
      billboardEffectVolumeController(m360Content);
    }
    this.mVolumeBarVisible = volumeBarVisible;
  }

  public boolean getFineTuneVisible() {
    return mFineTuneVisible;
  }

  public void setFineTuneVisible(boolean fineTuneVisible) {
    // Showing fine-tune closes the theme menu and, for 360 content, turns its parts toward the
    // anchor.
    if (fineTuneVisible) {
      setThemeMenuVisible(false);
      if (m360Content) {
        billboardEffectFintuneController(m360Content);
      }
    }
    // The controller-visible event goes out only when the controller itself is hidden, so a shown
    // controller's state is not overwritten; the flag is stored last.
    if (!isControllerVisible()) {
      Bundle data = new Bundle();
      data.putBoolean("data0", fineTuneVisible);
      mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_VISIBLE, data);
    }
    this.mFineTuneVisible = fineTuneVisible;
  }

  /**
   * Re-sends the visible state after a resume so the listener matches the flag that survived;
   * nothing is sent while the controller is hidden.
   */
  public void onResume() {
    if (isControllerVisible()) {
      Bundle data = new Bundle();
      data.putBoolean("data0", true);
      mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_VISIBLE, data);
    }

  }

  public void onPause() {
    // setControllerVisible(false) sends the hidden event; the remaining flags are cleared without
    // events, so no menu, bar or popup overlay is open after a resume.
    setControllerVisible(false);
    mFineTuneVisible = false;
    mControllerVisible = false;
    mThemeMenuVisible = false;
    mModeMenuVisible = false;
    mOriginalReal3DMenuVisible = false;
    mVRReal3DMenuVisible = false;
    mVoiceCommandsVisible = false;
    mVolumeBarVisible = false;
  }

  /**
   * Empties the pick lists only; the model fields keep their references.
   */
  private void clearButtonLists() {
    mDefaultControlBtnList.clear();
    mThemeBtnList.clear();
    mThemeTextBoxList.clear();
    mOriginalReal3DMenuArrayList.clear();
    mVRReal3DMenuArrayList.clear();
    mModeMenuArrayList.clear();
    mModeMenuTextBoxArrayList.clear();

  }

  /**
   * Forwards the video size and reapplies the packing for the current mode: the sphere gets
   * mVRReal3DMode only in 3D VR, the screen gets mOriginalReal3DMode only in 3D original. Models
   * not yet created are skipped.
   */
  public void setVideoSize(int videoWidth, int videoHeight) {
    VLog.d(TAG, "width = " + videoWidth + ", height = " + videoHeight);
    if (mSphere != null && mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_VR)
      mSphere.set3DFormat(mVRReal3DMode);
    if (mScreen != null) {
      mScreen.setVideoSize(videoWidth, videoHeight);
      if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL)
        mScreen.set3DFormat(mOriginalReal3DMode);
    }
    if (mSubtitleRenderModel2d != null) {
      mSubtitleRenderModel2d.setVideoSize(videoWidth, videoHeight);
    }
  }

  /**
   * Derives the starting mode: 360 with REAL3D_TYPE_ORIGINAL gives DRAW_MODE_2D_VR, 360 with any
   * other packing gives DRAW_MODE_3D_VR and copies it into mVRReal3DMode, and flat content picks
   * DRAW_MODE_2D_ORIGINAL or DRAW_MODE_3D_ORIGINAL the same way. mOriginalReal3DMode takes the
   * argument in every case. No GL work happens here; models come in surfaceCreated.
   */
  public VideoGlRenderer(Context ctx, boolean is360, ThemeInfo.THEME_TYPE themeid, RendererInterface ri, Model.real3D_type real3DType) {
    mRendererInterface = ri;
    mLookAtCamera = new LookAtCamera();
    mCtx = ctx;
    Matrix.setIdentityM(mSTMatrix, 0);
    m360Content = is360;
    mThemeID = themeid;
    mThemeResourceHashmap = new HashMap<ThemeInfo.THEME_TYPE, Bitmap[]>();
    this.mOriginalReal3DMode = real3DType;
    if (m360Content) {
      if (this.mOriginalReal3DMode == Model.real3D_type.REAL3D_TYPE_ORIGINAL)
        mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_2D_VR;
      else {
        this.mVRReal3DMode = real3DType;
        mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_VR;
      }
    } else {
      if (this.mOriginalReal3DMode == Model.real3D_type.REAL3D_TYPE_ORIGINAL) {
        mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL;
      } else
        mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL;
    }

  }

  /**
   * Set once the initial 45-degree projection has been built in onDrawEye.
   */
  private boolean mBackUpPerspective;

  /**
   * Builds the models shared by both content types and fills the control, mode menu and 3D submenu
   * pick lists. The fade object is reused and cleared if it already exists; all other models are
   * created fresh. Runs from surfaceCreated, guarded by mIsCommonModelCreationDone.
   */
  private void createCommonModel() {

    if (mFadeEffectObject == null)
      mFadeEffectObject = ModelFactory.createFadeEffectObject(mCtx);
    else
      mFadeEffectObject.clear();



    // The reticle is in no pick list; intersectTest only sets its intersect flag to record whether
    // gaze hits something.
    mReticle = ModelFactory.create(mCtx, ModelType.RETICLE, true);

    mPlayBtn = ModelFactory.create(mCtx, ModelType.PLAY, true);
    mDefaultControlBtnList.add(mPlayBtn);

    mRewBtn = ModelFactory.create(mCtx, ModelType.REW, true);
    mDefaultControlBtnList.add(mRewBtn);

    mFfBtn = ModelFactory.create(mCtx, ModelType.FF, true);
    mDefaultControlBtnList.add(mFfBtn);

    // Only the progress background is pickable; the two fill bars are resized in bundleHandle and
    // drawn over it.
    mProgressbar = ModelFactory.create(mCtx, ModelType.PROGRESSBAR, true);
    mSecondProgressbar = ModelFactory.create(mCtx, ModelType.SECOND_PROGRESSBAR, true);
    mProgressbarBack = ModelFactory.create(mCtx, ModelType.PROGRESSBARBACK, true);
    mDefaultControlBtnList.add(mProgressbarBack);

    // The volume parts are drawn by drawVolumeBar but belong to no pick list.
    mVolumeBar = ModelFactory.create(mCtx, ModelType.VOLUME_BAR, true);
    mVolumeBarBack = ModelFactory.create(mCtx, ModelType.VOLUME_BAR_BACK, true);
    mVolumeBtn = ModelFactory.create(mCtx, ModelType.VOLUME_BTN, true);

    mModeSettingBtn = ModelFactory.create(mCtx, ModelType.MODE_SETTING_BTN, true);
    mDefaultControlBtnList.add(mModeSettingBtn);

    // Registers the listener that flags whichever model the picker selects.
    mIntersect.intersect(mCursorListener);
    // Text boxes created with null text get their content later: the time boxes through
    // getTextBoxCurTime and getTextBoxTotTime, the fine-tune box through bundleHandle case 3.
    mTextBoxCurTime = ModelFactory.create(mCtx, null, ModelType.CURTIME);
    mTextBoxTotTime = ModelFactory.create(mCtx, null, ModelType.TOTTIME);

    mLoadingSpinner = ModelFactory.create(mCtx, ModelType.LOADING_SPINNER, true);

    // Buttons and their labels go into parallel lists so setModeMenuVisible can clear both before
    // selecting the current mode.
    m2DOriginalBtn = ModelFactory.create(mCtx, ModelType.CONVERSION_2D_ORIGINAL, true);
    mModeMenuArrayList.add(m2DOriginalBtn);

    m2DVRBtn = ModelFactory.create(mCtx, ModelType.CONVERSION_2D_VR, true);
    mModeMenuArrayList.add(m2DVRBtn);

    m3DOriginalBtn = ModelFactory.create(mCtx, ModelType.CONVERSION_3D_ORIGINAL, true);
    mModeMenuArrayList.add(m3DOriginalBtn);

    m3DVRBtn = ModelFactory.create(mCtx, ModelType.CONVERSION_3D_VR, true);
    mModeMenuArrayList.add(m3DVRBtn);

    m2DOriginalTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.mode_2d_original), ModelType.CONVERSION_2D_ORIGINAL);
    mModeMenuTextBoxArrayList.add(m2DOriginalTextBox);

    m2DVRTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.mode_2d_vr), ModelType.CONVERSION_2D_VR);
    mModeMenuTextBoxArrayList.add(m2DVRTextBox);

    m3DOriginalTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.mode_3d_original), ModelType.CONVERSION_3D_ORIGINAL);
    mModeMenuTextBoxArrayList.add(m3DOriginalTextBox);

    m3DVRTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.mode_3d_vr), ModelType.CONVERSION_3D_VR);
    mModeMenuTextBoxArrayList.add(m3DVRTextBox);

    mSelectViewTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.select_view), ModelType.SELECT_VIEW_TEXTBOX);

    mConnectingTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.sp_connecting_NORMAL), ModelType.CONNECTING_TEXTBOX);
    mBufferingTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.sp_ssp_buffering_NORMAL), ModelType.BUFFERING_TEXTBOX);

    // Each 3D submenu has two packing buttons in its pick list, plus a bubble and a guide text
    // that are drawn but not pickable.
    mOriginalReal3DSBSLRBtn = ModelFactory.create(mCtx, ModelType.ORIGINAL_REAL3D_SBS_LR_BTN, true);
    mOriginalReal3DMenuArrayList.add(mOriginalReal3DSBSLRBtn);

    mOriginalReal3DTBBtn = ModelFactory.create(mCtx, ModelType.ORIGINAL_REAL3D_TB_BTN, true);
    mOriginalReal3DMenuArrayList.add(mOriginalReal3DTBBtn);

    mOriginalReal3DBubble = ModelFactory.create(mCtx, ModelType.ORIGINAL_REAL3D_BUBBLE, true);

    mOriginalReal3DGuideText = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.real_3d_guide), ModelType.ORIGINAL_REAL_3D_GUIDE_TEXTBOX);


    mVRReal3DSBSLRBtn = ModelFactory.create(mCtx, ModelType.VR_REAL3D_SBS_LR_BTN, true);
    mVRReal3DMenuArrayList.add(mVRReal3DSBSLRBtn);

    mVRReal3DTBBtn = ModelFactory.create(mCtx, ModelType.VR_REAL3D_TB_BTN, true);
    mVRReal3DMenuArrayList.add(mVRReal3DTBBtn);

    mVRReal3DBubble = ModelFactory.create(mCtx, ModelType.VR_REAL3D_BUBBLE, true);

    mVRReal3DGuideText = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.real_3d_guide), ModelType.VR_REAL_3D_GUIDE_TEXTBOX);


    // Voice command labels are only drawn; updatePausePlay swaps the middle one between the play
    // and pause strings.
    mVoiceCommandRewind = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.rewind),ModelType.VOICE_COMMAND_REWIND);
    mVoiceCommandPlayPause = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.play), ModelType.VOICE_COMMAND_PLAY_PAUSE);
    mVoiceCommandFastForward = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.fast_forward),ModelType.VOICE_COMMAND_FAST_FORWARD);



    mTextBoxFineTune = ModelFactory.create(mCtx, null, ModelType.FINETUNE);



    // Set last, after every common model exists; bundleHandle and onDrawEye check it before
    // touching those models.
    mIsCommonModelCreationDone = true;
  }

  /**
   * Builds the flat-screen side: screen and 2D subtitle plane (shared with create360Model, so each
   * is made once), the theme button row, its labels, the theme room, and the SurfaceTexture that
   * feeds the screen's texture.
   */
  private void create2DModel() {
    if (mScreen == null) {
      // The subtitle plane is built from the same constants, so both start with matching geometry
      // until setTheme resizes them together.
      mScreen = (Screen) ModelFactory.create(mCtx, ModelType.SCREEN, 3.7627203f, 2.0260801f, -0.8442f, -2.9850001f, 500.0f);
    }
    // Applied even when the screen already existed, so the 2D setup picks up the current flat
    // packing.
    mScreen.set3DFormat(mOriginalReal3DMode);
    if (mSubtitleRenderModel2d == null) {
      mSubtitleRenderModel2d = (SubtitleRenderModel) ModelFactory.create(mCtx, ModelType.SUBTITLE, 3.7627203f, 2.0260801f, -0.8442f, -2.9850001f, 500.0f);
    }

    // The theme button joins the control pick list only here, once 2D models exist; drawConroller
    // draws it only for flat content.
    mThemeSettingBtn = ModelFactory.create(mCtx, ModelType.THEME_SETTING, true);
    mThemeBox = new ThemeBox(mCtx);
    mDefaultControlBtnList.add(mThemeSettingBtn);

    mSimpleScreenThemeBtn = ModelFactory.create(mCtx, ModelType.THEME_SIMPLE_SCREEN, true);
    mThemeBtnList.add(mSimpleScreenThemeBtn);

    mHomeThemeBtn = ModelFactory.create(mCtx, ModelType.THEME_HOMETHEATER, true);
    mThemeBtnList.add(mHomeThemeBtn);

    mPlanetTheaterThemeBtn = ModelFactory.create(mCtx, ModelType.THEME_PLANET_THEATER, true);
    mThemeBtnList.add(mPlanetTheaterThemeBtn);


    mTheaterThemeBtn = ModelFactory.create(mCtx, ModelType.THEME_THEATER, true);
    mThemeBtnList.add(mTheaterThemeBtn);

    mTextBoxSimpleScreenTheme = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.hall), ModelType.THEME_SIMPLE_SCREEN);
    mThemeTextBoxList.add(mTextBoxSimpleScreenTheme);

    mTextBoxPlanetTheaterTheme = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.universe), ModelType.THEME_PLANET_THEATER);
    mThemeTextBoxList.add(mTextBoxPlanetTheaterTheme);

    mTextBoxTheaterTheme = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.theater), ModelType.THEME_THEATER);
    mThemeTextBoxList.add(mTextBoxTheaterTheme);

    mTextBoxHomeTheaterTheme = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.home), ModelType.THEME_HOMETHEATER);
    mThemeTextBoxList.add(mTextBoxHomeTheaterTheme);

    mPlaceTextBox = ModelFactory.create(mCtx, mCtx.getResources().getString(R.string.place), ModelType.PLACE_TEXTBOX);

    // The decoder writes into this SurfaceTexture; its frames reach the screen's texture when
    // onNewFrame calls updateTexImage.
    mSurfaceTexture2d = new SurfaceTexture(mScreen.getTextureId());
    mSurfaceTexture2d.setOnFrameAvailableListener(this);
    mSurface2d = new Surface(mSurfaceTexture2d);
    mIs2DModelCreationDone = true;
  }

  /**
   * Builds the 360 side. The flat screen and 2D subtitle plane are also made here if missing, so
   * they exist for setVideoSize and setTheme whichever content type came first; the 360 subtitle
   * model is separate and follows the head in onNewFrame.
   */
  private void create360Model() {
    if (mScreen == null) {
      mScreen = (Screen) ModelFactory.create(mCtx, ModelType.SCREEN, 3.7627203f, 2.0260801f, -0.8442f, -2.9850001f, 500.0f);
    }
    if (mSubtitleRenderModel2d == null) {
      mSubtitleRenderModel2d = (SubtitleRenderModel) ModelFactory.create(mCtx, ModelType.SUBTITLE, 3.7627203f, 2.0260801f, -0.8442f, -2.9850001f, 500.0f);
    }

    mSphere = ModelFactory.create(mCtx, ModelType.SPHERE);
    // Applies the VR packing chosen in the constructor or by the 3D VR submenu.
    mSphere.set3DFormat(mVRReal3DMode);
    mSubtitleRenderModel360 = (SubtitleRenderModel) ModelFactory.create(mCtx, ModelType.SUBTITLE);

    // Same wiring as the 2D side, but bound to the sphere's texture.
    mSurfaceTexture360 = new SurfaceTexture(mSphere.getTextureId());
    mSurfaceTexture360.setOnFrameAvailableListener(this);
    mSurface360 = new Surface(mSurfaceTexture360);
    mIs360ModelCreationDone = true;
  }


  /**
   * Switches content type at runtime. Control highlights are cleared first so a stale hit does not
   * carry over. Missing models are created and the active surface swapped, so getSurface returns
   * the other surface afterward. For flat content the stored theme is reapplied and every overlay
   * group is moved to its fixed 2D position.
   */
  public void set360Mode(boolean is360) {
    m360Content = is360;
    for (Model al : mDefaultControlBtnList) {
      ((PickableObject) al).setIntersect(false);
    }
    if (m360Content) {
      if (!mIs360ModelCreationDone)
        create360Model();
      mSurface = mSurface360;
      mSurfaceTexture = mSurfaceTexture360;
    } else {
      if (!mIs2DModelCreationDone)
        create2DModel();
      mSurface = mSurface2d;
      mSurfaceTexture = mSurfaceTexture2d;
      // Takes effect only when that theme's bitmaps are already in the map; otherwise
      // setCurrentTheme just logs.
      setCurrentTheme(mThemeID);
    }
    // For 360 content nothing is placed here; each overlay is billboarded to the head anchor when
    // it is next shown.
    if (!m360Content) {
      billboardEffectController(m360Content);
      billboardEffectFintuneController(m360Content);
      billboardEffectVoiceController(m360Content);
      billboardEffectVolumeController(m360Content);
      billboardEffectModeMenu(m360Content);
      billboardEffectOriginalReal3DMenu(m360Content);
      billboardEffectVRReal3DMenu(m360Content);
      billboardEffectStreamingState(m360Content);
    }
  }


  /**
   * First call of the lifecycle: creates models once, chooses the active surface and aims the
   * camera. For flat content the six bitmaps of the starting theme are decoded synchronously so
   * setCurrentTheme can apply it at once; other themes come from loadThemeBackground. Decoding can
   * throw OutOfMemoryError, which is declared for callers.
   */
  public void surfaceCreated(EGLConfig config) throws OutOfMemoryError {

    if (!mIsCommonModelCreationDone)
      createCommonModel();


    if (m360Content) {
      if (!mIs360ModelCreationDone)
        create360Model();
      mSurface = mSurface360;
      mSurfaceTexture = mSurfaceTexture360;
    } else {
      if (!mIs2DModelCreationDone)
        create2DModel();
      // Only the starting theme is decoded here; a theme with no branch leaves the map without an
      // entry, and setCurrentTheme then only logs.
      if (mThemeID == ThemeInfo.THEME_TYPE.SIMPLE_SCREEN) {
        Bitmap[] resource = new Bitmap[6];
        for (int i = 0; i < resource.length; i++) {
          resource[i] = BitmapFactory.decodeResource(mCtx.getResources(), ThemeInfo.SimpleScreen.THEME_RESOURCES[i]);
        }
        mThemeResourceHashmap.put(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN, resource);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.THEATER) {
        Bitmap[] resource = new Bitmap[6];
        for (int i = 0; i < resource.length; i++) {
          resource[i] = BitmapFactory.decodeResource(mCtx.getResources(), ThemeInfo.Theater.THEME_RESOURCES[i]);
        }
        mThemeResourceHashmap.put(ThemeInfo.THEME_TYPE.THEATER, resource);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.PLANET_THEATER) {
        Bitmap[] resource = new Bitmap[6];
        for (int i = 0; i < resource.length; i++) {
          resource[i] = BitmapFactory.decodeResource(mCtx.getResources(), ThemeInfo.PlanetTheater.THEME_RESOURCES[i]);
        }
        mThemeResourceHashmap.put(ThemeInfo.THEME_TYPE.PLANET_THEATER, resource);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.HOME_THEATER) {
        Bitmap[] resource = new Bitmap[6];
        for (int i = 0; i < resource.length; i++) {
          resource[i] = BitmapFactory.decodeResource(mCtx.getResources(), ThemeInfo.HomeTheater.THEME_RESOURCES[i]);
        }
        mThemeResourceHashmap.put(ThemeInfo.THEME_TYPE.HOME_THEATER, resource);
      }
      mSurface = mSurface2d;
      mSurfaceTexture = mSurfaceTexture2d;
      setCurrentTheme(mThemeID);
    }
    // Marks creation done; isModelCreationDone reports this flag.
    mIsModelCreationDone = true;

    // Eye at the origin looking down -Z with +Y up; the anchor math in onNewFrame and
    // relocatePosition likewise treats -Z at yaw 0 as straight ahead.
    mLookAtCamera.lookAt(0.0f, 0.0f, 0.0f,
        0.0f, 0.0f, -1.0f,
        0.0f, 1.0f, 0.0f);
  }



  /**
   * Decodes theme bitmaps in an AsyncTask that receives the current map. On completion the map
   * reference is replaced by the task's result, so afterward setCurrentTheme can apply exactly the
   * themes in that result.
   */
  public void loadThemeBackground() {
    ThemeLoadingAsyncTask task = new ThemeLoadingAsyncTask(mCtx, mThemeResourceHashmap,
        new ThemeLoadingAsyncTask.ThemeLoadingListener() {

          @Override
          public void onThemeLoadingDone(HashMap<ThemeInfo.THEME_TYPE, Bitmap[]> result) {
            VLog.d(TAG, "Theme load done");
            mThemeResourceHashmap = result;
          }
        });

    task.execute();
  }

  /**
   * Applies a theme only when its bitmaps are loaded; otherwise mThemeID keeps its old value and a
   * log line is all that happens. Each theme hands its own lighting, surface and screen geometry
   * constants to setTheme.
   */
  public void setCurrentTheme(ThemeInfo.THEME_TYPE themeid) {
    VLog.d(TAG, "theme id = " + themeid);
    if (mThemeResourceHashmap.containsKey(themeid)) {
      mThemeID = themeid;
      if (mThemeID == ThemeInfo.THEME_TYPE.SIMPLE_SCREEN) {
        setTheme(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN, ThemeInfo.SimpleScreen.LIGHT_COEFFICIENT, ThemeInfo.SimpleScreen.SURFACE_COEFFICIENT,
            ThemeInfo.SimpleScreen.SCREEN_WIDTH, ThemeInfo.SimpleScreen.SCREEN_HEIGHT, ThemeInfo.SimpleScreen.SCREEN_BOTTOM_MARGIN,
            ThemeInfo.SimpleScreen.SCREEN_DISTANCE, ThemeInfo.SimpleScreen.SCREEN_EDGE_CLEARNESS);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.THEATER) {
        setTheme(ThemeInfo.THEME_TYPE.THEATER, ThemeInfo.Theater.LIGHT_COEFFICIENT, ThemeInfo.Theater.SURFACE_COEFFICIENT,
            ThemeInfo.Theater.SCREEN_WIDTH, ThemeInfo.Theater.SCREEN_HEIGHT, ThemeInfo.Theater.SCREEN_BOTTOM_MARGIN,
            ThemeInfo.Theater.SCREEN_DISTANCE, ThemeInfo.Theater.SCREEN_EDGE_CLEARNESS);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.PLANET_THEATER) {
        setTheme(ThemeInfo.THEME_TYPE.PLANET_THEATER, ThemeInfo.PlanetTheater.LIGHT_COEFFICIENT, ThemeInfo.PlanetTheater.SURFACE_COEFFICIENT,
            ThemeInfo.PlanetTheater.SCREEN_WIDTH, ThemeInfo.PlanetTheater.SCREEN_HEIGHT, ThemeInfo.PlanetTheater.SCREEN_BOTTOM_MARGIN,
            ThemeInfo.PlanetTheater.SCREEN_DISTANCE, ThemeInfo.PlanetTheater.SCREEN_EDGE_CLEARNESS);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.HOME_THEATER) {
        setTheme(ThemeInfo.THEME_TYPE.HOME_THEATER, ThemeInfo.HomeTheater.LIGHT_COEFFICIENT, ThemeInfo.HomeTheater.SURFACE_COEFFICIENT,
            ThemeInfo.HomeTheater.SCREEN_WIDTH, ThemeInfo.HomeTheater.SCREEN_HEIGHT, ThemeInfo.HomeTheater.SCREEN_BOTTOM_MARGIN,
            ThemeInfo.HomeTheater.SCREEN_DISTANCE, ThemeInfo.HomeTheater.SCREEN_EDGE_CLEARNESS);
      }
    } else {
      VLog.d(TAG, "Theme resource not loading");
    }
  }

  /**
   * Needs the 2D models: theme box, screen and 2D subtitle plane are used without null checks. The
   * subtitle plane takes the same size, bottom margin and distance as the screen so text stays
   * aligned with the picture.
   */
  private void setTheme(ThemeInfo.THEME_TYPE type, float light, float surface, float width, float height, float bottom, float distance, float edgeClearness) {
    mThemeBox.setThemeResource(mThemeResourceHashmap.get(type), light, surface);
    mScreen.changeScreenRuntime(width, height, bottom, distance, edgeClearness);
    mSubtitleRenderModel2d.setScreenSize(width, height, bottom, distance);
  }
  /**
   * Surface the decoder should render into; null before surfaceCreated, and a different object
   * after set360Mode switches content type.
   */
  public Surface getSurface() {
    return mSurface;
  }

  /**
   * Releases both modes' decoding surfaces and SurfaceTextures, not only the current one, and
   * recycles every theme bitmap in the map. Null and already recycled entries are skipped, so a
   * second call does not recycle any bitmap twice.
   */
  public void releaseSurface() {
    if (mSurface != null) {
      mSurface.release();
    }
    if (mSurface2d != null) {
      mSurface2d.release();
      mSurfaceTexture2d.release();
    }
    if (mSurface360 != null) {
      mSurface360.release();
      mSurfaceTexture360.release();
    }
    if (mThemeResourceHashmap.containsKey(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN)) {
      VLog.d(TAG, "release basic bitmap");
      Bitmap[] bitmap = mThemeResourceHashmap.get(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN);
      for (int i = 0; i < bitmap.length; i++) {
        if (bitmap[i] != null && !bitmap[i].isRecycled()) {
          bitmap[i].recycle();
        }
      }
    }

    if (mThemeResourceHashmap.containsKey(ThemeInfo.THEME_TYPE.THEATER)) {
      VLog.d(TAG, "release theater bitmap");
      Bitmap[] bitmap = mThemeResourceHashmap.get(ThemeInfo.THEME_TYPE.THEATER);
      for (int i = 0; i < bitmap.length; i++) {
        if (bitmap[i] != null && !bitmap[i].isRecycled()) {
          bitmap[i].recycle();
        }
      }
    }

    if (mThemeResourceHashmap.containsKey(ThemeInfo.THEME_TYPE.HOME_THEATER)) {
      VLog.d(TAG, "release home bitmap");
      Bitmap[] bitmap = mThemeResourceHashmap.get(ThemeInfo.THEME_TYPE.HOME_THEATER);
      for (int i = 0; i < bitmap.length; i++) {
        if (bitmap[i] != null && !bitmap[i].isRecycled()) {
          bitmap[i].recycle();
        }
      }
    }

    if (mThemeResourceHashmap.containsKey(ThemeInfo.THEME_TYPE.PLANET_THEATER)) {
      VLog.d(TAG, "release prince bitmap");
      Bitmap[] bitmap = mThemeResourceHashmap.get(ThemeInfo.THEME_TYPE.PLANET_THEATER);
      for (int i = 0; i < bitmap.length; i++) {
        if (bitmap[i] != null && !bitmap[i].isRecycled()) {
          bitmap[i].recycle();
        }
      }
    }


    // The screen's frame buffer is deleted after the bitmaps, and the pick lists are emptied last.
    if (mScreen != null) {
      mScreen.deleteFbo();
    }
    clearButtonLists();
  }

  /**
   * The reticle follows the head only while something pickable is shown: the controller, the theme
   * menu or the mode menu.
   */
  private boolean isNeedResetReticlePosition() {
    return mReticle!=null && (isControllerVisible() || mThemeMenuVisible || mModeMenuVisible);
  }

  /**
   * Once the 360 subtitle model exists it follows the head on every frame.
   */
  private boolean isNeedResetSubtitlePosition() {
    return m360Content && mSubtitleRenderModel360!=null;
  }

  /**
   * Per-frame update, run before the eyes are drawn. Head-following models are re-anchored, the
   * light color is sampled every third frame for flat content, the newest decoded frame is latched
   * and its transform read, and the spinner advances.
   */
  public void onNewFrame(HeadTransform headTransform) {

    if (isNeedResetReticlePosition() || isNeedResetSubtitlePosition()) {
      // Converts head pitch and yaw into a point at distance r around the viewer. Example: yaw 0,
      // pitch 0 gives (0, 0, -r), straight ahead; yaw pi/2, pitch 0 gives (-r, 0, 0); pitch pi/6
      // at yaw 0 gives y = r/2 and z about -0.87r.
      float[] headEuler = new float[3];
      headTransform.getEulerAngles(headEuler, 0);
      float pitch = headEuler[0];
      float yaw = headEuler[1];
      float r = Math.abs(ModelConstants.DEFAULT_DISTANCE_OF_Z);
      float x = (float) (-r * Math.sin(yaw) * Math.cos(pitch));
      float y = (float) (r * Math.sin(pitch));
      float z = (float) (-r * Math.cos(yaw) * Math.cos(pitch));
      if (isNeedResetReticlePosition()) {
        // The transform is reset before billboarding so rotations do not pile up frame after
        // frame; the model is then turned to face the origin and moved to the point.
        mReticle.getTransform().setTempCalcMatrixToInit();
        billboardEffect(mReticle, 0f, 0f, 0f, x, y, z);
        mReticle.getTransform().calcRelocation(x, y, z, false);
      }
      if (isNeedResetSubtitlePosition()) {
        mSubtitleRenderModel360.getTransform().setTempCalcMatrixToInit();
        billboardEffect(mSubtitleRenderModel360, 0f,0f,0f, x, y, z);
        mSubtitleRenderModel360.getTransform().calcRelocation(x, y, z, false);
      }
    }

    if (mScreen != null && !m360Content) {
      // Example: counter values 1 and 2 skip, 3 samples and resets to 0, so the theme lighting
      // follows the screen color at a third of the frame rate. A null color keeps the previous
      // light.
      mLightEffectInterval++;
      if (mLightEffectInterval % LIGHT_EFFECT_INTERVAL == 0) {
        mLightEffectInterval = 0;
        float[] color = mScreen.getScreenKeyColor();
        if (color != null) {
          mThemeBox.setLightColor(color);
        }
      }
    }
    // updateTexImage latches the newest decoder frame into the bound texture; an exception is only
    // logged, so the frame is still drawn.
    try {
      mSurfaceTexture.updateTexImage();
    } catch (Exception e) {
      VLog.e(TAG, e.getMessage());
    }

    // The transform belongs to the latched frame and reaches every draw call through mSTMatrix.
    mSurfaceTexture.getTransformMatrix(mSTMatrix);
    updateStreamingUI();
  }

  /**
   * Like the single-argument overload, but yaw is shifted by the negated initial yaw, which is
   * also stored for relocatePosition. Example: initial yaw 0.5 rad and head yaw 0.5 rad give yaw
   * 0, so the reticle sits straight ahead at (0, 0, -r).
   */
  public void onNewFrame(HeadTransform headTransform, float initYawRadian) {
    if (isNeedResetReticlePosition() || isNeedResetSubtitlePosition()) {
      float[] headEuler = new float[3];
      mAdjustedYawRadian = (-1f) * initYawRadian;
      headTransform.getEulerAngles(headEuler, 0);
      float pitch = headEuler[0];
      float yaw = headEuler[1] + mAdjustedYawRadian;
      float r = Math.abs(ModelConstants.DEFAULT_DISTANCE_OF_Z);
      float x = (float) (-r * Math.sin(yaw) * Math.cos(pitch));
      float y = (float) (r * Math.sin(pitch));
      float z = (float) (-r * Math.cos(yaw) * Math.cos(pitch));
      if (isNeedResetReticlePosition()) {
        mReticle.getTransform().setTempCalcMatrixToInit();
        billboardEffect(mReticle, 0f,0f,0f, x, y, z);
        mReticle.getTransform().calcRelocation(x, y, z, false);
      }
      if (isNeedResetSubtitlePosition()) {
        mSubtitleRenderModel360.getTransform().setTempCalcMatrixToInit();
        billboardEffect(mSubtitleRenderModel360,0f,0f,0f, x, y, z);
        mSubtitleRenderModel360.getTransform().calcRelocation(x, y, z, false);
      }
    }

    // Same light sampling as the other overload; both share the counter.
    if (mScreen != null && !m360Content) {
      mLightEffectInterval++;
      if (mLightEffectInterval % LIGHT_EFFECT_INTERVAL == 0) {
        mLightEffectInterval = 0;
        float[] color = mScreen.getScreenKeyColor();
        if (color != null) {
          mThemeBox.setLightColor(color);
        }
      }
    }
    try {
      mSurfaceTexture.updateTexImage();
    } catch (Exception e) {
      VLog.e(TAG, e.getMessage());
    }

    mSurfaceTexture.getTransformMatrix(mSTMatrix);
    updateStreamingUI();
  }

  /**
   * While a popup is open the spinner turns -5 degrees per frame: 360, 355, ... 5, then 0 wraps to
   * 360, so a full turn takes 72 frames. For 360 content it is rebuilt at the anchor with
   * billboarding and rotation; in 2D it only rotates about Z.
   */
  private void updateStreamingUI() {
    if (mShowConnectingPopup || mShowBufferingPopup) {
      mRoation -= 5;
      if (mRoation <= 0)
        mRoation = 360;
      if (m360Content) {
        mLoadingSpinner.getTransform().setTempCalcMatrixToInit();
        billboardEffect(mLoadingSpinner, 0f, 0f, 0f, mX, mY, mZ);
        mLoadingSpinner.getTransform().calcRotateRelocation(mRoation, mX, mY, mZ);
      } else {
        mLoadingSpinner.getTransform().positionRotate(mRoation, 0f, 0.0f, 1.0f);
      }
    }
  }

  /**
   * Mirrors a theme button's highlight onto its label; non-theme model types are ignored.
   */
  public void intersectThemeTextBox(boolean intersect, ModelType modelType) {
    switch (modelType) {
      case THEME_SIMPLE_SCREEN:
        mTextBoxSimpleScreenTheme.setIntersect(intersect);
        break;
      case THEME_HOMETHEATER:
        mTextBoxHomeTheaterTheme.setIntersect(intersect);
        break;
      case THEME_PLANET_THEATER:
        mTextBoxPlanetTheaterTheme.setIntersect(intersect);
        break;
      case THEME_THEATER:
        mTextBoxTheaterTheme.setIntersect(intersect);
        break;
      default:
        break;
    }
  }

  public TextBox getTextBoxCurTime() {
    return mTextBoxCurTime;
  }

  public TextBox getTextBoxTotTime() {
    return mTextBoxTotTime;
  }

  /**
   * Applies data pushed from the player: msg 0 is playback progress, 1 subtitles, 3 fine-tune, 4
   * volume; any other code does nothing. Everything is skipped until the common models exist,
   * since bars and text boxes are used without null checks.
   */
  public void bundleHandle(int msg, Bundle data) {
    if (!mIsCommonModelCreationDone) {
      VLog.d(TAG, "common models are not created yet, skip bundleHandle()");
    } else {
      float volumeBarHeight;
      switch (msg) {
        case 0:
          int curPos = data.getInt("current_time");
          int totPos = data.getInt("total_time");
          int secondPos = data.getInt("buffering_time");
          // Example: 30000 of 120000 gives 0.25. The buffered value is a percentage, so 40 gives
          // 0.4; a buffered value of 0 leaves the second bar as it was.
          mProgressbarPosition = (float) curPos / (float) totPos;
          if(m360Content) {
            if (secondPos != 0) {
              mSecondProgressbarPosition = (float) secondPos / 100f;
              mSecondProgressbar.getTransform().setTempCalcMatrixToInit();
              billboardEffect(mSecondProgressbar, 0f, 0f, 0f, mX, mY, mZ);
              // The offset grows by half of what the scale grows, which keeps one end fixed at x =
              // -0.25 for a bar one unit wide before scaling. Example with fraction 0.4 and W =
              // PROGRESSBAR_INIT_WIDTH: scale 0.4W, center -0.25 + 0.2W.
              mSecondProgressbar.getTransform().initTranslate(-0.25f + mSecondProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH * 0.5f, 0f, 0.0f);
              mSecondProgressbar.getTransform().initScale(mSecondProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1f);
              mSecondProgressbar.getTransform().calcRelocation(mX, mY, mZ, false);
            }

            // For 360 content each bar is rebuilt at the anchor with billboarding; the 2D branch
            // below places it with calcRelocation(0, 0, 0, true) and no billboarding.
            mProgressbar.getTransform().setTempCalcMatrixToInit();
            billboardEffect(mProgressbar, 0f, 0f, 0f, mX, mY, mZ);
            mProgressbar.getTransform().initTranslate(-0.25f + mProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH * 0.5f, 0f, 0.0f);
            mProgressbar.getTransform().initScale(mProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1f);
            mProgressbar.getTransform().calcRelocation(mX, mY, mZ, false);
          } else {
            if (secondPos != 0) {
              mSecondProgressbarPosition = (float) secondPos / 100f;
              mSecondProgressbar.getTransform().setTempCalcMatrixToInit();
              mSecondProgressbar.getTransform().initTranslate(-0.25f + mSecondProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH * 0.5f, 0f, 0.0f);
              mSecondProgressbar.getTransform().initScale(mSecondProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1f);
              mSecondProgressbar.getTransform().calcRelocation(0f, 0f, 0f, true);
            }

            mProgressbar.getTransform().setTempCalcMatrixToInit();
            mProgressbar.getTransform().initTranslate(-0.25f + mProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH * 0.5f, 0f, 0.0f);
            mProgressbar.getTransform().initScale(mProgressbarPosition * ModelConstants.PROGRESSBAR_INIT_WIDTH, ModelConstants.PROGRESSBAR_INIT_HIEGHT, 1f);
            mProgressbar.getTransform().calcRelocation(0f, 0f, 0f, true);
          }

          break;
        case 1:
          // Both subtitle models receive the data when they exist; onDrawEye draws only the one
          // for the current content type.
          if(mSubtitleRenderModel2d!=null)
            mSubtitleRenderModel2d.updateUI(data);
          if(mSubtitleRenderModel360!=null)
            mSubtitleRenderModel360.updateUI(data);
          break;
        case 3:
          // Re-announces the controller as visible, adding the reticle hit flag only while the
          // controller is shown, then shows the new fine-tune text.
          Bundle bundle = new Bundle();
          bundle.putBoolean("data0", true);
          if (mControllerVisible) {
            if (mReticle != null)
              bundle.putBoolean("data1", mReticle.getIntersect());
          }
          mRendererInterface.onRendererEvent(VideoGlRenderer.RENDERER_CONTROLLER_VISIBLE, bundle);
          mTextBoxFineTune.updateUI(data);
          break;
        case 4:
          int volumeCurLevel = data.getInt("volume_current_level");
          int volumeMaxLevel = data.getInt("volume_max_level");
          int soundPath = data.getInt("sound_path");
          // Path 0 gives 1 when muted and 0 otherwise, path 1 gives 3 or 2 the same way, path 2
          // gives 4 at any level, and any other path keeps 0.
          int soundBtnState = 0;
          // sound path 0/1/2 and button states 0..4 come from the volume icon loader
          switch(soundPath) {
            case 0:
              if(volumeCurLevel == 0) {
                soundBtnState = 1;
              } else {
                soundBtnState = 0;
              }
              break;
            case 1:
              if(volumeCurLevel == 0) {
                soundBtnState = 3;
              } else {
                soundBtnState = 2;
              }
              break;
            case 2:
              soundBtnState = 4;
              break;
            default:
              break;
          }

          Bundle volBundle = new Bundle();
          volBundle.putInt("data0", soundBtnState);
          mVolumeBtn.updateUI(volBundle);

          // Height is the level fraction of VOLUMESBAR_INIT_HIEGHT, and the center is raised by
          // half of it, keeping the bottom at y = -0.04 for a bar one unit tall before scaling.
          // Example: level 5 of 15 gives a third of full height, centered a sixth above -0.04.
          volumeBarHeight = ((float)volumeCurLevel / (float)volumeMaxLevel) * ModelConstants.VOLUMESBAR_INIT_HIEGHT;
          if(m360Content) {
            mVolumeBar.getTransform().setTempCalcMatrixToInit();
            billboardEffect(mVolumeBar, 0f, 0f, 0f, mX, mY, mZ);
            mVolumeBar.getTransform().initScale(ModelConstants.VOLUMESBAR_INIT_WIDTH, volumeBarHeight, 1f);
            mVolumeBar.getTransform().initTranslate(ModelConstants.VOLUMESBAR_INIT_X_POSITION, -0.04f + volumeBarHeight / 2f, 0.0f);
            mVolumeBar.getTransform().calcRelocation(mX, mY, mZ, false);
          } else {
            mVolumeBar.getTransform().setTempCalcMatrixToInit();
            mVolumeBar.getTransform().initScale(ModelConstants.VOLUMESBAR_INIT_WIDTH, volumeBarHeight, 1f);
            mVolumeBar.getTransform().initTranslate(ModelConstants.VOLUMESBAR_INIT_X_POSITION, -0.04f + volumeBarHeight / 2f, 0.0f);
            mVolumeBar.getTransform().calcRelocation(0f, 0f, 0f, true);
          }
          break;
        default:
          break;
      }
    }
  }

  /**
   * Builds the view adjustment as a look-at from the origin toward (angle, 0, distance) with +Y
   * up; the first argument is used directly as the target's x coordinate.
   */
  public void setAngle(float angle, float distance) {
    mAdjustedX = angle;
    mAdjustedZ = distance;
    Matrix.setIdentityM(mAdjustedLookAt, 0);
    Matrix.setLookAtM(mAdjustedLookAt, 0, 0.f, 0.0f, 0.f, mAdjustedX, 0.0f, mAdjustedZ, 0.0f, 1.0f, 0.0f);
  }

  /**
   * Restores the neutral view: target (0, 0, -1) matches the camera's own forward direction, and
   * the yaw offset used by relocatePosition is cleared.
   */
  public void resetAngle() {
    mAdjustedX = 0.0f;
    mAdjustedZ = -1f;
    mAdjustedYawRadian = 0.0f;
    Matrix.setIdentityM(mAdjustedLookAt, 0);
    Matrix.setLookAtM(mAdjustedLookAt, 0, 0.f, 0.0f, 0.f, mAdjustedX, 0.0f, mAdjustedZ, 0.0f, 1.0f, 0.0f);
  }

  /**
   * Draws one eye. The eye view is multiplied by mAdjustedLookAt in place, the projection is
   * rebuilt only when the field of view changed, and layers go down in order: video, subtitles,
   * overlays unless a popup is open, fade overlay, then the popup.
   */
  public void onDrawEye(Eye eye) {

    float[] eyeView = eye.getEyeView();
    Matrix.multiplyMM(eyeView, 0, eyeView, 0, mAdjustedLookAt, 0);

    if(!mBackUpPerspective) {
      // One-time projection scaled so the left half-angle becomes 45 degrees; at near plane 0.1
      // that gives l = -tan(45°) * 0.1 = -0.1, with the other sides scaled by the same factor.
      float scaleFactorInit = 45/eye.getFov().getLeft();
      float lInit =  (float) -Math.tan(Math.toRadians(eye.getFov().getLeft() * scaleFactorInit)) * 0.1f;
      float rInit = (float) Math.tan(Math.toRadians(eye.getFov().getRight() * scaleFactorInit)) * 0.1f;
      float bInit = (float) -Math.tan(Math.toRadians(eye.getFov().getBottom() * scaleFactorInit)) *0.1f;
      float tInit = (float) Math.tan(Math.toRadians(eye.getFov().getTop() * scaleFactorInit)) * 0.1f;
      Matrix.frustumM(mInitPerspective, 0, lInit, rInit, bInit, tInit, 0.1f, 100f);
      mBackUpPerspective = true;
    }

    // An unchanged field of view skips the rebuild. Example: field of view 40 with a 50-degree
    // left side gives factor 0.8, so l = -tan(40°) * 0.1, about -0.084, and a 50-degree right side
    // likewise becomes 40. Storing the old value lets later eyes reuse the projection.
    if(Float.valueOf(mLookAtCamera.getFieldOfView()).compareTo(mLookAtCamera.getOldFieldOfView())!=0) {

      float scaleFactor = mLookAtCamera.getFieldOfView() / eye.getFov().getLeft();

      float l = (float)  -Math.tan(Math.toRadians(eye.getFov().getLeft() * scaleFactor)) * 0.1f;
      float r = (float) Math.tan(Math.toRadians(eye.getFov().getRight() *scaleFactor)) * 0.1f;
      float b = (float) -Math.tan(Math.toRadians(eye.getFov().getBottom() * scaleFactor)) *0.1f;
      float t = (float) Math.tan(Math.toRadians(eye.getFov().getTop() * scaleFactor)) * 0.1f;


      Matrix.frustumM(mPerspective, 0, l, r, b, t , 0.1f, 100f);
      mLookAtCamera.setOldFieldOfView(mLookAtCamera.getFieldOfView());
      mLookAtCamera.setProjectionMatrix(mPerspective);
    }
    mLookAtCamera.setEyeMatrix(eyeView);
    // Color and depth are cleared for each eye before anything is drawn.
    GLES20.glClearColor(0.f, 0.f, 0.f, 0.f);
    GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT);


    // Only content whose models exist is drawn, so an eye drawn before creation shows just the
    // clear color and any fade overlay.
    if (m360Content && mIs360ModelCreationDone) {
      mSphere.draw(mLookAtCamera.getViewProjectionMatrix(), mSTMatrix, eye);

    } else if (!m360Content && mIs2DModelCreationDone) {
      mThemeBox.draw(mLookAtCamera.getViewProjectionMatrix(), mSTMatrix);
      mScreen.draw(mLookAtCamera.getViewProjectionMatrix(), mSTMatrix, eye);

    }

    if (m360Content && mIs360ModelCreationDone) {
      // The 360 subtitle uses its own model matrix, moved with the head in onNewFrame; the 2D one
      // uses the shared view projection.
      mSubtitleRenderModel360.draw(mLookAtCamera.getMVPMatrix(mSubtitleRenderModel360.getTransform().getModelMatrix()), mSTMatrix);

    } else if (!m360Content && mIs2DModelCreationDone) {
      mSubtitleRenderModel2d.draw(mLookAtCamera.getViewProjectionMatrix(), mSTMatrix);
    }
    // Overlay priority: theme menu, then mode menu, then controller or fine-tune, with the volume
    // bar able to join the last group. Picking runs on the right eye only, so once per frame, and
    // not at all while a popup is open.
    if (!mShowConnectingPopup && !mShowBufferingPopup) {
      if (mThemeMenuVisible && mIs2DModelCreationDone) {
        drawThemeMenu();
      } else if (mModeMenuVisible && mIsCommonModelCreationDone) {
        drawModeMenu();
      } else if (mIsCommonModelCreationDone) {
        if (mControllerVisible) {
          drawConroller();
        } else if (mFineTuneVisible) {
          drawFineTune();
        }
        if (mVolumeBarVisible) drawVolumeBar();
      }
      if (eye.getType() == Eye.Type.RIGHT) {
        intersectTest();
      }
    }
    // Drawn after the overlays, before the popup.
    if (mFadeEffectObject !=null && mFadeEffectObject.isNeedDraw()) {
      mFadeEffectObject.draw(mLookAtCamera.getLookAtMatrix(), mSTMatrix);
    }

    if ((mShowConnectingPopup || mShowBufferingPopup)) {
      drawStreamingState();
    }
  }

  /**
   * The spinner is drawn with either popup; buffering text is chosen when both flags are set.
   */
  private void drawStreamingState() {
    mLoadingSpinner.draw(mLookAtCamera.getMVPMatrix(mLoadingSpinner.getTransform().getModelMatrix()), mSTMatrix);
    if (mShowBufferingPopup) {
      mBufferingTextBox.draw(mLookAtCamera.getMVPMatrix(mBufferingTextBox.getTransform().getModelMatrix()), mSTMatrix);
    } else if (mShowConnectingPopup) {
      mConnectingTextBox.draw(mLookAtCamera.getMVPMatrix(mConnectingTextBox.getTransform().getModelMatrix()), mSTMatrix);
    }
  }

  /**
   * Buttons first, then labels and the place caption, reticle last.
   */
  private void drawThemeMenu() {
    mSimpleScreenThemeBtn.draw(mLookAtCamera.getMVPMatrix(mSimpleScreenThemeBtn.getTransform().getModelMatrix()) , mSTMatrix);
    mHomeThemeBtn.draw(mLookAtCamera.getMVPMatrix(mHomeThemeBtn.getTransform().getModelMatrix()), mSTMatrix);
    mPlanetTheaterThemeBtn.draw(mLookAtCamera.getMVPMatrix(mPlanetTheaterThemeBtn.getTransform().getModelMatrix()), mSTMatrix);
    mTheaterThemeBtn.draw(mLookAtCamera.getMVPMatrix(mTheaterThemeBtn.getTransform().getModelMatrix()), mSTMatrix);

    mTextBoxSimpleScreenTheme.draw(mLookAtCamera.getMVPMatrix(mTextBoxSimpleScreenTheme.getTransform().getModelMatrix()), mSTMatrix);
    mTextBoxTheaterTheme.draw(mLookAtCamera.getMVPMatrix(mTextBoxTheaterTheme.getTransform().getModelMatrix()), mSTMatrix);
    mTextBoxPlanetTheaterTheme.draw(mLookAtCamera.getMVPMatrix(mTextBoxPlanetTheaterTheme.getTransform().getModelMatrix()), mSTMatrix);
    mTextBoxHomeTheaterTheme.draw(mLookAtCamera.getMVPMatrix(mTextBoxHomeTheaterTheme.getTransform().getModelMatrix()), mSTMatrix);
    mPlaceTextBox.draw(mLookAtCamera.getMVPMatrix(mPlaceTextBox.getTransform().getModelMatrix()), mSTMatrix);
    mReticle.draw(mLookAtCamera.getMVPMatrix(mReticle.getTransform().getModelMatrix()), mSTMatrix);
  }

  /**
   * At most one 3D submenu is drawn, the original one first in the check if both flags were set;
   * the reticle goes last.
   */
  private void drawModeMenu() {
    m2DOriginalBtn.draw(mLookAtCamera.getMVPMatrix(m2DOriginalBtn.getTransform().getModelMatrix()), mSTMatrix);
    m2DVRBtn.draw(mLookAtCamera.getMVPMatrix(m2DVRBtn.getTransform().getModelMatrix()), mSTMatrix);
    m3DOriginalBtn.draw(mLookAtCamera.getMVPMatrix(m3DOriginalBtn.getTransform().getModelMatrix()) , mSTMatrix);
    m3DVRBtn.draw(mLookAtCamera.getMVPMatrix(m3DVRBtn.getTransform().getModelMatrix()), mSTMatrix);

    m2DOriginalTextBox.draw(mLookAtCamera.getMVPMatrix(m2DOriginalTextBox.getTransform().getModelMatrix()) , mSTMatrix);
    m2DVRTextBox.draw(mLookAtCamera.getMVPMatrix(m2DVRTextBox.getTransform().getModelMatrix()), mSTMatrix);
    m3DOriginalTextBox.draw(mLookAtCamera.getMVPMatrix(m3DOriginalTextBox.getTransform().getModelMatrix()), mSTMatrix);
    m3DVRTextBox.draw(mLookAtCamera.getMVPMatrix(m3DVRTextBox.getTransform().getModelMatrix()), mSTMatrix);

    mSelectViewTextBox.draw(mLookAtCamera.getMVPMatrix(mSelectViewTextBox.getTransform().getModelMatrix()), mSTMatrix);

    if (mOriginalReal3DMenuVisible) {
      mOriginalReal3DBubble.draw(mLookAtCamera.getMVPMatrix(mOriginalReal3DBubble.getTransform().getModelMatrix()), mSTMatrix);
      mOriginalReal3DSBSLRBtn.draw(mLookAtCamera.getMVPMatrix(mOriginalReal3DSBSLRBtn.getTransform().getModelMatrix()), mSTMatrix);
      mOriginalReal3DTBBtn.draw(mLookAtCamera.getMVPMatrix(mOriginalReal3DTBBtn.getTransform().getModelMatrix()), mSTMatrix);
      mOriginalReal3DGuideText.draw(mLookAtCamera.getMVPMatrix(mOriginalReal3DGuideText.getTransform().getModelMatrix()), mSTMatrix);
    } else if (mVRReal3DMenuVisible) {
      mVRReal3DBubble.draw(mLookAtCamera.getMVPMatrix(mVRReal3DBubble.getTransform().getModelMatrix()), mSTMatrix);
      mVRReal3DSBSLRBtn.draw(mLookAtCamera.getMVPMatrix(mVRReal3DSBSLRBtn.getTransform().getModelMatrix()), mSTMatrix);
      mVRReal3DTBBtn.draw(mLookAtCamera.getMVPMatrix(mVRReal3DTBBtn.getTransform().getModelMatrix()), mSTMatrix);
      mVRReal3DGuideText.draw(mLookAtCamera.getMVPMatrix(mVRReal3DGuideText.getTransform().getModelMatrix()), mSTMatrix);
    }
    mReticle.draw(mLookAtCamera.getMVPMatrix(mReticle.getTransform().getModelMatrix()), mSTMatrix);
  }

  /**
   * Fill bars appear over the background only once bundleHandle has given them a position. The
   * theme button is drawn only for flat content, and fine-tune text joins when both it and the
   * controller are visible.
   */
  private void drawConroller() {
    mTextBoxCurTime.draw(mLookAtCamera.getMVPMatrix(mTextBoxCurTime.getTransform().getModelMatrix()), mSTMatrix);
    mTextBoxTotTime.draw(mLookAtCamera.getMVPMatrix(mTextBoxTotTime.getTransform().getModelMatrix()), mSTMatrix);
    mProgressbarBack.draw(mLookAtCamera.getMVPMatrix(mProgressbarBack.getTransform().getModelMatrix()), mSTMatrix);
    if (mSecondProgressbarPosition != -1) {
      mSecondProgressbar.draw(mLookAtCamera.getMVPMatrix(mSecondProgressbar.getTransform().getModelMatrix()), mSTMatrix);
    }
    if (mProgressbarPosition != -1) {
      mProgressbar.draw(mLookAtCamera.getMVPMatrix(mProgressbar.getTransform().getModelMatrix()), mSTMatrix);
    }

    mRewBtn.draw(mLookAtCamera.getMVPMatrix(mRewBtn.getTransform().getModelMatrix()),mSTMatrix);
    mFfBtn.draw(mLookAtCamera.getMVPMatrix(mFfBtn.getTransform().getModelMatrix()), mSTMatrix);
    mPlayBtn.draw(mLookAtCamera.getMVPMatrix(mPlayBtn.getTransform().getModelMatrix()), mSTMatrix);
    mModeSettingBtn.draw(mLookAtCamera.getMVPMatrix(mModeSettingBtn.getTransform().getModelMatrix()), mSTMatrix);
    if (mVoiceCommandsVisible) {
      drawVoiceCommands();
    }
    if (!m360Content) {
      mThemeSettingBtn.draw(mLookAtCamera.getMVPMatrix(mThemeSettingBtn.getTransform().getModelMatrix()), mSTMatrix);
    }
    mReticle.draw(mLookAtCamera.getMVPMatrix(mReticle.getTransform().getModelMatrix()), mSTMatrix);
    if (mFineTuneVisible) {
      mTextBoxFineTune.draw(mLookAtCamera.getMVPMatrix(mTextBoxFineTune.getTransform().getModelMatrix()), mSTMatrix);
    }
  }


  /**
   * Reduced controller: fine-tune text, times and the progress bars, with no buttons or reticle;
   * intersectTest picks nothing while only fine-tune is shown.
   */
  private void drawFineTune() {
    mTextBoxFineTune.draw(mLookAtCamera.getMVPMatrix(mTextBoxFineTune.getTransform().getModelMatrix()), mSTMatrix);

    mTextBoxCurTime.draw(mLookAtCamera.getMVPMatrix(mTextBoxCurTime.getTransform().getModelMatrix()), mSTMatrix);
    mTextBoxTotTime.draw(mLookAtCamera.getMVPMatrix(mTextBoxTotTime.getTransform().getModelMatrix()), mSTMatrix);
    mProgressbarBack.draw(mLookAtCamera.getMVPMatrix(mProgressbarBack.getTransform().getModelMatrix()), mSTMatrix);
    if (mProgressbarPosition != -1) {
      mProgressbar.draw(mLookAtCamera.getMVPMatrix(mProgressbar.getTransform().getModelMatrix()), mSTMatrix);
    }
  }

  /**
   * Volume button, background, then the level bar on top.
   */
  private void drawVolumeBar() {
    mVolumeBtn.draw(mLookAtCamera.getMVPMatrix(mVolumeBtn.getTransform().getModelMatrix()),mSTMatrix);
    mVolumeBarBack.draw(mLookAtCamera.getMVPMatrix(mVolumeBarBack.getTransform().getModelMatrix()),mSTMatrix);
    mVolumeBar.draw(mLookAtCamera.getMVPMatrix(mVolumeBar.getTransform().getModelMatrix()),mSTMatrix);
  }

  /**
   * Gaze picking for the visible layer. Hit models are not flagged here: mCursorListener flags
   * what the picker selects, and this method clears the other entries and sets the reticle. Focus
   * events go out only in the controller branch and only when the reticle's state changes.
   */
  private void intersectTest() {
    // Works on a copy so the camera's own matrix is left unchanged.
    float[] lookAtCamera =  new float[16];
    System.arraycopy(mLookAtCamera.getAbsoluteViewProjectionMatrix(), 0, lookAtCamera, 0, lookAtCamera.length);
    // shift the x translation of the picking matrix
    lookAtCamera[12] = lookAtCamera[12] - 0.025f;
    if (mControllerVisible && !mThemeMenuVisible && !mModeMenuVisible) {
      Model model = mIntersect.intersectChecking(mDefaultControlBtnList, lookAtCamera);
      // Miss: the lose-focus event is sent once, on the change from hit to miss, then every
      // control highlight is cleared.
      if (model == null) {
        if(mReticle.getIntersect()) {
          mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_LOSE_FOCUS, null);
        }
        // Cleared after the event check above, which needs the old value.
        mReticle.setIntersect(false);
        for (Model al : mDefaultControlBtnList) {
          ((PickableObject) al).setIntersect(false);
        }
      } else {
        // Hit: the focus event is sent once, on the change from miss to hit.
        if(!mReticle.getIntersect()) {
          mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_HAS_FOCUS, null);
        }
        mReticle.setIntersect(true);

        for (Model al : mDefaultControlBtnList) {
          // The hit button's own flag is left to mCursorListener.
          if (!model.equals(al)) {
            ((PickableObject) al).setIntersect(false);
          }
        }

      }
    } else if (mThemeMenuVisible) {
      // Theme menu: no focus events; clearing a button also clears its label.
      Model model = mIntersect.intersectChecking(mThemeBtnList, lookAtCamera);
      if (model == null) {
        mReticle.setIntersect(false);
        for (Model al : mThemeBtnList) {
          ((PickableObject) al).setIntersect(false);
          intersectThemeTextBox(false, ((PickableObject) al).getModelType());
        }
      } else {
        mReticle.setIntersect(true);
        for (Model al : mThemeBtnList) {
          if (!model.equals(al)) {
            ((PickableObject) al).setIntersect(false);
            intersectThemeTextBox(false, ((PickableObject) al).getModelType());
          }
        }
      }
    } else if (mModeMenuVisible) {
      // Mode buttons are tested first; only on a miss is the open 3D submenu tested, reusing model
      // for that result.
      Model model = mIntersect.intersectChecking(mModeMenuArrayList, lookAtCamera);
      if (model == null) {
        for (Model al : mModeMenuArrayList) {
          ((PickableObject) al).setIntersect(false);
        }

        if (mOriginalReal3DMenuVisible) {
          model = mIntersect.intersectChecking(mOriginalReal3DMenuArrayList, lookAtCamera);
        } else if (mVRReal3DMenuVisible) {
          model = mIntersect.intersectChecking(mVRReal3DMenuArrayList, lookAtCamera);
        }

        // Nothing hit in either list: all highlights of the open submenu and the reticle are
        // cleared.
        if (model == null) {
          if (mOriginalReal3DMenuVisible) {
            for (Model al : mOriginalReal3DMenuArrayList) {
              ((PickableObject) al).setIntersect(false);
            }
          } else if (mVRReal3DMenuVisible) {
            for (Model al : mVRReal3DMenuArrayList) {
              ((PickableObject) al).setIntersect(false);
            }
          }
          mReticle.setIntersect(false);
        } else {
          mReticle.setIntersect(true);

          if (mOriginalReal3DMenuVisible) {
            for (Model al : mOriginalReal3DMenuArrayList) {
              if (!model.equals(al)) {
                ((PickableObject) al).setIntersect(false);
              }
            }
          } else if (mVRReal3DMenuVisible) {
            for (Model al : mVRReal3DMenuArrayList) {
              if (!model.equals(al)) {
                ((PickableObject) al).setIntersect(false);
              }
            }
          }
        }
      } else {
        // A mode button was hit, so the open submenu's highlights are cleared in its favour.
        if (mOriginalReal3DMenuVisible) {
          for (Model al : mOriginalReal3DMenuArrayList) {
            ((PickableObject) al).setIntersect(false);
          }
        } else if (mVRReal3DMenuVisible) {
          for (Model al : mVRReal3DMenuArrayList) {
            ((PickableObject) al).setIntersect(false);
          }
        }

        mReticle.setIntersect(true);

        for (Model al : mModeMenuArrayList) {
          if (!model.equals(al)) {
            ((PickableObject) al).setIntersect(false);
          }
        }
      }
    }
  }

  /**
   * Viewport covers the whole surface, and the screen is told the new size.
   */
  public void surfaceChanged(int viewportWidth, int viewportHeight) {
    GLES20.glViewport(0, 0, viewportWidth, viewportHeight);
    if (mScreen != null) {
      mScreen.setDeviceScreenSize(viewportWidth, viewportHeight);
    }
  }

  /**
   * Does not latch the frame, only reports the first one; frames are pulled by updateTexImage in
   * onNewFrame.
   */
  @Override
  public void onFrameAvailable(SurfaceTexture surfaceTexture) {
    if (!mIsFrameAvailableFirstCalled) {
      VLog.d(TAG, "onFrameAvailable first called");
      mRendererInterface.onRendererEvent(RENDERER_FRAME_AVAILABLE_FIRST_CALLED, null);
      mIsFrameAvailableFirstCalled = true;
    }
  }

  /**
   * Picker callback: flags the selected model as intersecting and, for theme buttons, highlights
   * the matching label too.
   */
  private PickerListener mCursorListener = new PickerListener() {

    @Override
    public void onSelectedModel(Model model) {
      VLog.d(TAG, model.toString());
      ((PickableObject) model).setIntersect(true);
      intersectThemeTextBox(true, ((PickableObject) model).getModelType());
    }
  };


  /**
   * Handles a click using the intersect flags left by the last intersectTest. The topmost visible
   * layer takes it: theme menu, mode menu, controller; with nothing shown and no popup, the
   * controller opens at the current head direction. Clicking empty space closes the open menu or
   * hides the controller. Button actions run when their click animation ends.
   */
  public void processUI(float[] headEuler) {

    if (mThemeMenuVisible) {
      ModelType mt = null;
      // The loop has no break, so every flagged button is handled; picking leaves at most the hit
      // one flagged.
      for (Model model : mThemeBtnList) {
        if (((PickableObject) model).getIntersect()) {
          mt = ((PickableObject) model).getModelType();
          VLog.d(TAG, "modelType : " + mt);

          if (mt == ModelType.THEME_SIMPLE_SCREEN) {
            mSimpleScreenThemeBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                changeTheme(ThemeInfo.THEME_TYPE.SIMPLE_SCREEN);
                setThemeMenuVisible(false);
              }
            }, m360Content);
          } else if (mt == ModelType.THEME_THEATER) {
            mTheaterThemeBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                changeTheme(ThemeInfo.THEME_TYPE.THEATER);
                setThemeMenuVisible(false);
              }
            }, m360Content);
          } else if (mt == ModelType.THEME_HOMETHEATER) {
            mHomeThemeBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                changeTheme(ThemeInfo.THEME_TYPE.HOME_THEATER);
                setThemeMenuVisible(false);
              }
            }, m360Content);
          } else if (mt == ModelType.THEME_PLANET_THEATER) {
            mPlanetTheaterThemeBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                changeTheme(ThemeInfo.THEME_TYPE.PLANET_THEATER);
                setThemeMenuVisible(false);
              }
            }, m360Content);
          }
        }
      }
      // No theme button under the reticle: the click closes the menu.
      if (mt == null)
        setThemeMenuVisible(false);
    } else if (mModeMenuVisible) {
      ModelType mt = null;
      for (Model model : mModeMenuArrayList) {
        if (((PickableObject)model).getIntersect()) {
          mt = ((PickableObject) model).getModelType();
          VLog.d(TAG, "modelType : " + mt);
          // 2D buttons apply at once and close the menu; 3D buttons only open their packing
          // submenu, which then sets the mode.
          if (mt == ModelType.CONVERSION_2D_ORIGINAL) {
            m2DOriginalBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
              @Override
              public void onClickAnimationDone() {
                // Re-choosing the current mode sends no event but still closes the menu.
                if (mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL) {
                  if(mScreen!=null)
                    mScreen.set3DFormat(Model.real3D_type.REAL3D_TYPE_ORIGINAL);
                  mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL;
                  mOriginalReal3DMode = Model.real3D_type.REAL3D_TYPE_ORIGINAL;


                  Bundle data = new Bundle();
                  data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL);
                  mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);
                }

                setModeMenuVisible(false);
              }
            }, m360Content);
          } else if (mt == ModelType.CONVERSION_2D_VR) {
            m2DVRBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
              @Override
              public void onClickAnimationDone() {
                if (mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_2D_VR) {
                  if(mSphere!=null)
                    mSphere.set3DFormat(Model.real3D_type.REAL3D_TYPE_ORIGINAL);
                  mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_2D_VR;
                  mVRReal3DMode = Model.real3D_type.REAL3D_TYPE_ORIGINAL;


                  Bundle data = new Bundle();
                  data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_2D_VR);
                  mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);

                }
                setModeMenuVisible(false);
              }
            }, m360Content);
          } else if(mt == ModelType.CONVERSION_3D_ORIGINAL) {
            m3DOriginalBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
              @Override
              public void onClickAnimationDone() {
                // Swaps submenus; the 3D original mode itself is set from the submenu.
                setVRReal3DMenuVisible(false);
                setOriginalReal3DMenuVisible(true);
              }
            }, m360Content);
          } else if(mt == ModelType.CONVERSION_3D_VR) {
            m3DVRBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
              @Override
              public void onClickAnimationDone() {
                setOriginalReal3DMenuVisible(false);
                setVRReal3DMenuVisible(true);
              }
            }, m360Content);
          }
        }
      }

      // Submenu buttons are checked only when no mode button was hit.
      if (mt == null && mOriginalReal3DMenuVisible) {
        for (Model model : mOriginalReal3DMenuArrayList) {
          if(((PickableObject)model).getIntersect()) {
            mt = ((PickableObject)model).getModelType();
            VLog.d(TAG, "modelType : " + mt);
            if(mt == ModelType.ORIGINAL_REAL3D_SBS_LR_BTN) {
              mOriginalReal3DSBSLRBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
                @Override
                public void onClickAnimationDone() {
                  // A mode and packing pair already in use sends no event, but the menu still
                  // closes.
                  if(mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL || mOriginalReal3DMode != Model.real3D_type.REAL3D_TYPE_SBS_LR) {
                    mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL;
                    mOriginalReal3DMode = Model.real3D_type.REAL3D_TYPE_SBS_LR;
                    if(mScreen != null)
                      mScreen.set3DFormat(mOriginalReal3DMode);
                    Bundle data = new Bundle();
                    data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL);
                    data.putSerializable("data1", Model.real3D_type.REAL3D_TYPE_SBS_LR);
                    mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);
                  }
                  setModeMenuVisible(false);
                }
              }, m360Content);
            } else if(mt == ModelType.ORIGINAL_REAL3D_TB_BTN) {
              // TB is also checked before the animation: choosing the TB packing already in use
              // starts no animation, and since mt is set the menu stays open.
              if(mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL || mOriginalReal3DMode != Model.real3D_type.REAL3D_TYPE_TB) {
                mOriginalReal3DTBBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
                  @Override
                  public void onClickAnimationDone() {
                    if(mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL || mOriginalReal3DMode != Model.real3D_type.REAL3D_TYPE_TB) {
                      mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL;
                      mOriginalReal3DMode = Model.real3D_type.REAL3D_TYPE_TB;
                      if(mScreen != null)
                        mScreen.set3DFormat(mOriginalReal3DMode);
                      Bundle data = new Bundle();
                      data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL);
                      data.putSerializable("data1", Model.real3D_type.REAL3D_TYPE_TB);
                      mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);
                    }
                    setModeMenuVisible(false);
                  }
                }, m360Content);
              }
            }
          }
        }
        // Nothing hit in the submenu either: close the menu.
        if( mt == null)
          setModeMenuVisible(false);
      } else if(mt ==null && mVRReal3DMenuVisible) {
        for (Model model : mVRReal3DMenuArrayList) {
          if(((PickableObject)model).getIntersect()) {
            mt = ((PickableObject)model).getModelType();
            VLog.d(TAG, "modelType : " + mt);

            if (mt == ModelType.VR_REAL3D_SBS_LR_BTN) {
              mVRReal3DSBSLRBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
                @Override
                public void onClickAnimationDone() {
                  // Same rule as the original submenu, applied to the sphere's packing.
                  if (mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_3D_VR || mVRReal3DMode != Model.real3D_type.REAL3D_TYPE_SBS_LR) {
                    mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_VR;
                    mVRReal3DMode = Model.real3D_type.REAL3D_TYPE_SBS_LR;
                    if (mSphere != null)
                      mSphere.set3DFormat(mVRReal3DMode);
                    Bundle data = new Bundle();
                    data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_3D_VR);
                    data.putSerializable("data1", Model.real3D_type.REAL3D_TYPE_SBS_LR);
                    mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);
                  }
                  setModeMenuVisible(false);
                }
              }, m360Content);
            } else if (mt == ModelType.VR_REAL3D_TB_BTN) {
              mVRReal3DTBBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {
                @Override
                public void onClickAnimationDone() {
                  if (mCurrentDrawVideoMode != DRAW_VIDEO_MODE.DRAW_MODE_3D_VR || mVRReal3DMode != Model.real3D_type.REAL3D_TYPE_TB) {
                    mCurrentDrawVideoMode = DRAW_VIDEO_MODE.DRAW_MODE_3D_VR;
                    mVRReal3DMode = Model.real3D_type.REAL3D_TYPE_TB;
                    if (mSphere != null)
                      mSphere.set3DFormat(mVRReal3DMode);
                    Bundle data = new Bundle();
                    data.putSerializable("data0", DRAW_VIDEO_MODE.DRAW_MODE_3D_VR);
                    data.putSerializable("data1", Model.real3D_type.REAL3D_TYPE_TB);
                    mRendererInterface.onRendererEvent(RENDERER_PLAYER_CONVERSION, data);
                  }
                  setModeMenuVisible(false);
                }
              }, m360Content);
            }
          }
        }
        if (mt == null)
          setModeMenuVisible(false);
      } else {
        // No submenu open and no mode button hit: close the menu.
        if (mt == null) {
          setModeMenuVisible(false);
        }
      }
    } else if (mControllerVisible) {
      // The last flagged control wins if more than one is flagged.
      ModelType mt = null;
      for (Model model : mDefaultControlBtnList) {
        if (((PickableObject) model).getIntersect()) {
          mt = ((PickableObject) model).getModelType();
          VLog.d(TAG, "modelType : " + mt);
        }
      }
      if (mt != null) {
        switch (mt) {
          case PLAY:
            mPlayBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                mRendererInterface.onRendererEvent(RENDERER_PLAYER_PLAY_TOGLE, null);
              }
            }, m360Content);
            break;
          case FF:
            mFfBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                mRendererInterface.onRendererEvent(RENDERER_PLAYER_FF, null);
              }
            }, m360Content);
            break;

          case REW:
            mRewBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                mRendererInterface.onRendererEvent(RENDERER_PLAYER_REW, null);

              }
            }, m360Content);
            break;
          case THEME_SETTING:
            mThemeSettingBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                mRendererInterface.onRendererEvent(RENDERER_PLAYER_SETTING, null);
                // The controller is hidden once the settings request has gone out.
                setControllerVisible(false);
              }
            }, m360Content);
            break;

          case MODE_SETTING_BTN:
            mModeSettingBtn.startClickAnimation(new PickableObject.ClickAnimationListener() {

              @Override
              public void onClickAnimationDone() {
                mRendererInterface.onRendererEvent(RENDERER_MODE_MENU, null);
                setControllerVisible(false);
              }
            }, m360Content);
            break;
          // Seeking sends the picker's moving ratio and offset at once, without a click animation.
          case PROGRESSBARBACK:
            Bundle bundle = new Bundle();
            bundle.putFloat("data0", mIntersect.getMovingRatio());
            bundle.putFloat("data1", mIntersect.getOffsetValue());
            mRendererInterface.onRendererEvent(RENDERER_PLAYER_PROGRESS, bundle);
            break;
          default:
            break;
        }
      } else {
        // Empty space hides the controller unless a popup is open.
        if (!mShowBufferingPopup && !mShowConnectingPopup) {
          setControllerVisible(false);
        }
      }
    } else {
      if (!(mShowBufferingPopup || mShowConnectingPopup)) {
        // The anchor is recomputed before showing, so the controller appears where the user is
        // looking.
        relocatePosition(headEuler);
        setControllerVisible(true);
      }
    }

  }

  /**
   * Pinch zoom for 360 content only. Example: factor 1.1 gives diff 0.1 and lowers the field of
   * view by 0.12 degrees; the result is clamped to 25..55 and onDrawEye rebuilds the projection on
   * the next eye.
   */
  public void progressScail(ScaleGestureDetector detector) {
    if(m360Content) {
      float scaleFactor = detector.getScaleFactor();
      float diff = scaleFactor - mBeforeFactor;
      // A factor above 1 narrows the field of view, below 1 widens it.
      mLookAtCamera.setFieldOfView((float) (mLookAtCamera.getFieldOfView() - (diff * 1.2)));
      mLookAtCamera.setFieldOfView(Math.max(Math.min(mLookAtCamera.getFieldOfView(), 55f), 25f));
    }
  }
  private static final float PINCHZOOM_TUNNING_VALUE = 1.7f;

  /**
   * Scroll-wheel zoom, applied whatever the content type, with the same 1.2 factor and the same
   * [25, 55] clamp. The wheel gives about +1 a notch up and -1 a notch down, and that is the step
   * itself: up narrows the field of view by 1.2 degrees, down widens it by as much.
   */
  public void processMouseEvent(MotionEvent e) {
    float diff = e.getAxisValue(MotionEvent.AXIS_VSCROLL);
    mLookAtCamera.setFieldOfView((float) (mLookAtCamera.getFieldOfView() -  (diff * 1.2)));
    mLookAtCamera.setFieldOfView(Math.max(Math.min(mLookAtCamera.getFieldOfView(), 55f), 25f));
  }


  /**
   * Only asks the listener to switch; the renderer's own theme changes later through
   * setCurrentTheme. Choosing the current theme sends nothing.
   */
  public void changeTheme(ThemeInfo.THEME_TYPE themeId) {
    VLog.d(TAG);
    if (mThemeID == themeId) {
      VLog.d(TAG, themeId + " is already set, do nothing");
    } else {
      Bundle data = new Bundle();
      data.putSerializable("data0", themeId);
      mRendererInterface.onRendererEvent(RENDERER_THEME_CHANGED, data);
    }
  }

  public boolean isControllerVisible() {
    return mControllerVisible;
  }



  /**
   * Opening resets every highlight and selects the current theme's button and label; closing only
   * clears the flag.
   */
  public void setThemeMenuVisible(boolean visible) {

    if (visible) {
      for (Model al : mThemeBtnList) {
        ((PickableObject) al).setSelected(false);
      }
      for (Model tb : mThemeTextBoxList) {
        ((TextBox) tb).setSelected(false);
      }
      if (mThemeID == ThemeInfo.THEME_TYPE.SIMPLE_SCREEN) {
        mSimpleScreenThemeBtn.setSelected(true);
        mTextBoxSimpleScreenTheme.setSelected(true);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.HOME_THEATER) {
        mHomeThemeBtn.setSelected(true);
        mTextBoxHomeTheaterTheme.setSelected(true);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.PLANET_THEATER) {
        mPlanetTheaterThemeBtn.setSelected(true);
        mTextBoxPlanetTheaterTheme.setSelected(true);
      } else if (mThemeID == ThemeInfo.THEME_TYPE.THEATER) {
        mTheaterThemeBtn.setSelected(true);
        mTextBoxTheaterTheme.setSelected(true);
      }
    }
    mThemeMenuVisible = visible;
  }

  /**
   * Opening clears highlights, closes both 3D submenus, then selects the current mode. For the 3D
   * modes only the label is selected and the matching submenu reopens with its current packing
   * selected. For 360 content the menu is turned toward the anchor.
   */
  public void setModeMenuVisible(boolean visible) {
    if (visible) {
      for (Model al : mModeMenuArrayList) {
        ((PickableObject) al).setSelected(false);
      }
      for (Model tb : mModeMenuTextBoxArrayList) {
        ((TextBox) tb).setSelected(false);
      }

      setOriginalReal3DMenuVisible(false);
      setVRReal3DMenuVisible(false);


      if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_2D_ORIGINAL) {
        m2DOriginalBtn.setSelected(true);
        m2DOriginalTextBox.setSelected(true);
      } else if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_2D_VR) {
        m2DVRBtn.setSelected(true);
        m2DVRTextBox.setSelected(true);
      } else if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL) {
        m3DOriginalTextBox.setSelected(true);
        setOriginalReal3DMenuVisible(true);
      } else if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_VR) {
        m3DVRTextBox.setSelected(true);
        setVRReal3DMenuVisible(true);
      }
    }
    if(visible && m360Content) {
      billboardEffectModeMenu(m360Content);
    }
    mModeMenuVisible = visible;
  }

  /**
   * A packing button is selected only while the flat 3D mode is active; otherwise none is.
   */
  public void setOriginalReal3DMenuVisible(boolean visible) {
    if (visible) {
      for (Model al : mOriginalReal3DMenuArrayList) {
        ((PickableObject) al).setSelected(false);
      }
      if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_ORIGINAL) {
        if(mOriginalReal3DMode == Model.real3D_type.REAL3D_TYPE_SBS_LR) {
          mOriginalReal3DSBSLRBtn.setSelected(true);
        } else if(mOriginalReal3DMode == Model.real3D_type.REAL3D_TYPE_TB){
          mOriginalReal3DTBBtn.setSelected(true);
        }
      }
    }
    if(visible && m360Content) {
      billboardEffectOriginalReal3DMenu(m360Content);
    }
    mOriginalReal3DMenuVisible = visible;

  }

  /**
   * Mirror of setOriginalReal3DMenuVisible for the sphere's packing and DRAW_MODE_3D_VR.
   */
  public void setVRReal3DMenuVisible(boolean visible) {
    if (visible) {
      for (Model al : mVRReal3DMenuArrayList) {
        ((PickableObject) al).setSelected(false);
      }
      if (mCurrentDrawVideoMode == DRAW_VIDEO_MODE.DRAW_MODE_3D_VR) {
        if(mVRReal3DMode == Model.real3D_type.REAL3D_TYPE_SBS_LR) {
          mVRReal3DSBSLRBtn.setSelected(true);
        } else if(mVRReal3DMode == Model.real3D_type.REAL3D_TYPE_TB){
          mVRReal3DTBBtn.setSelected(true);
        }
      }
    }
    if(visible && m360Content) {
      billboardEffectVRReal3DMenu(m360Content);
    }
    mVRReal3DMenuVisible = visible;

  }

  /**
   * Every call sends RENDERER_CONTROLLER_VISIBLE with the new state and, once the reticle exists,
   * its hit flag; for 360 content showing first turns the controller toward the anchor.
   */
  public void setControllerVisible(boolean visible) {
    if(visible && m360Content) {
      billboardEffectController(m360Content);
    }
    Bundle data = new Bundle();
    data.putBoolean("data0", visible);
    if(mReticle!=null)
      data.putBoolean("data1", mReticle.getIntersect());
    mRendererInterface.onRendererEvent(RENDERER_CONTROLLER_VISIBLE, data);

    mControllerVisible = visible;
  }

  /**
   * Both null checks allow calls before the common models exist. The voice label shows the pause
   * string while playing and the play string otherwise.
   */
  public void updatePausePlay(boolean isPlaying) {
    if (mPlayBtn != null) {

      Bundle bundle = new Bundle();
      bundle.putBoolean("data0", isPlaying);
      mPlayBtn.updateUI(bundle);
    }
    if (mVoiceCommandPlayPause != null) {
      if (isPlaying) {
        mVoiceCommandPlayPause.setText(mCtx.getResources().getString(R.string.pause));
      } else {
        mVoiceCommandPlayPause.setText(mCtx.getResources().getString(R.string.play));
      }
    }
  }

  public void showThemeMenu() {
    setThemeMenuVisible(true);
  }

  public void showModeMenu() {
    setModeMenuVisible(true);
  }

  /**
   * Recomputes the 360 anchor from head angles only while controller, volume bar and fine-tune are
   * all hidden, so an open overlay stays put. Yaw is shifted by mAdjustedYawRadian and the same
   * spherical formula as onNewFrame applies; for flat content nothing changes.
   */
  public void relocatePosition(float[] headEuler) {
    if (m360Content && !isControllerVisible() && !getVolumeBarVisible()&& !getFineTuneVisible()) {
      float pitch = headEuler[0];
      // Pitch below MIN_PITCH_VALUE is raised to it, above MAX_PITCH_VALUE lowered to it, and
      // anything between passes unchanged.
      if (pitch < ModelConstants.MIN_PITCH_VALUE) {
        pitch = Math.max(pitch, ModelConstants.MIN_PITCH_VALUE);
      } else if (pitch > ModelConstants.MAX_PITCH_VALUE) {
        pitch = Math.min(pitch, ModelConstants.MAX_PITCH_VALUE);
      }
      VLog.d(TAG, "pitch : " + pitch);
      float yaw = headEuler[1];
      yaw += mAdjustedYawRadian;
      float r = Math.abs(ModelConstants.DEFAULT_DISTANCE_OF_Z);
      mX = (float) (-r * Math.sin(yaw) * Math.cos(pitch));
      mY = (float) (r * Math.sin(pitch));
      mZ = (float) (-r * Math.cos(yaw) * Math.cos(pitch));

    }
  }

  /**
   * Moves each controller part through relocateCalc: to the anchor for 360 content, to a fixed
   * point in 2D.
   */
  public void billboardEffectController(boolean is360Mode) {
    relocateCalc(mPlayBtn,is360Mode);
    relocateCalc(mRewBtn,is360Mode);
    relocateCalc(mFfBtn,is360Mode);
    relocateCalc(mProgressbar,is360Mode);
    relocateCalc(mSecondProgressbar,is360Mode);
    relocateCalc(mProgressbarBack,is360Mode);
    relocateCalc(mTextBoxCurTime,is360Mode);
    relocateCalc(mTextBoxTotTime,is360Mode);
    relocateCalc(mModeSettingBtn,is360Mode);
  }

  public void billboardEffectVoiceController(boolean is360Mode){
    relocateCalc(mVoiceCommandRewind,is360Mode);
    relocateCalc(mVoiceCommandPlayPause,is360Mode);
    relocateCalc(mVoiceCommandFastForward,is360Mode);
  }

  public void billboardEffectVolumeController(boolean is360Mode) {
    relocateCalc(mVolumeBtn,is360Mode);
    relocateCalc(mVolumeBar,is360Mode);
    relocateCalc(mVolumeBarBack,is360Mode);
  }

  /**
   * Fine-tune reuses the progress bars and time boxes, so showing it moves those too.
   */
  public void billboardEffectFintuneController(boolean is360Mode) {
    relocateCalc(mTextBoxFineTune,is360Mode);
    relocateCalc(mProgressbar,is360Mode);
    relocateCalc(mProgressbarBack,is360Mode);
    relocateCalc(mTextBoxCurTime,is360Mode);
    relocateCalc(mTextBoxTotTime,is360Mode);
  }

  public void billboardEffectModeMenu(boolean is360Mode) {
    relocateCalc(m2DOriginalBtn,is360Mode);
    relocateCalc(m2DVRBtn,is360Mode);
    relocateCalc(m3DOriginalBtn,is360Mode);
    relocateCalc(m3DVRBtn,is360Mode);
    relocateCalc(m2DOriginalTextBox,is360Mode);
    relocateCalc( m2DVRTextBox,is360Mode);
    relocateCalc(m3DOriginalTextBox,is360Mode);
    relocateCalc(m3DVRTextBox,is360Mode);
    relocateCalc(mSelectViewTextBox,is360Mode);
  }

  public void billboardEffectOriginalReal3DMenu(boolean is360Mode) {
    relocateCalc(mOriginalReal3DSBSLRBtn,is360Mode);
    relocateCalc(mOriginalReal3DTBBtn,is360Mode);
    relocateCalc(mOriginalReal3DBubble,is360Mode);
    relocateCalc(mOriginalReal3DGuideText,is360Mode);
  }

  public void billboardEffectVRReal3DMenu(boolean is360Mode) {
    relocateCalc(mVRReal3DSBSLRBtn,is360Mode);
    relocateCalc(mVRReal3DTBBtn,is360Mode);
    relocateCalc(mVRReal3DBubble,is360Mode);
    relocateCalc(mVRReal3DGuideText,is360Mode);
  }

  /**
   * Spinner and both popup texts move together so they line up at one anchor.
   */
  public void billboardEffectStreamingState(boolean is360Mode) {
    relocateCalc(mLoadingSpinner,is360Mode);
    relocateCalc(mConnectingTextBox,is360Mode);
    relocateCalc(mBufferingTextBox,is360Mode);
  }

  /**
   * Resets the transform, turns the model to face the origin, then moves it to the target: (mX,
   * mY, mZ) in 360 mode, (0, 0, DEFAULT_DISTANCE_OF_Z) otherwise. Null models and types other than
   * PickableObject and TextBox are skipped, so this can run before creation.
   */
  private void relocateCalc(Model obj,boolean is360Mode) {
    float x = 0;
    float y = 0;
    float z = ModelConstants.DEFAULT_DISTANCE_OF_Z;

    if(is360Mode) {
      x = mX;
      y = mY;
      z = mZ;
    }
    if(obj!= null) {
      if(obj instanceof PickableObject) {
        ((PickableObject)obj).getTransform().setTempCalcMatrixToInit();
        billboardEffect(obj,0f,0f,0f, x, y, z);
        ((PickableObject) obj).getTransform().calcRelocation(x, y, z, false);
      } else if (obj instanceof TextBox) {
        ((TextBox)obj).getTransform().setTempCalcMatrixToInit();
        billboardEffect(obj,0f,0f,0f, x, y, z);
        ((TextBox) obj).getTransform().calcRelocation(x, y, z, false);
      }
    }
  }

  // Turns the model to face the camera: first around the Y axis, then tilts it around the X axis.
  public void billboardEffect(Model obj, float lookAtX, float lookAtY, float lookAtZ, float objX, float objY, float objZ) {
    // The camera position comes from the lookAt arguments; every caller here passes the origin.
    float lookAtVec[] = new float[3];
    float objToCameraProjVec[] = new float[3];
    float objToCameraVec[] = new float[3];
    float upAux[] = new float[3];
    // Horizontal projection of the object-to-camera vector; its angle to +Z is the yaw turn.
    // Example: object at (-r, 0, 0) projects to (1, 0, 0), the cross product (0,0,1)×(1,0,0) is
    // (0, 1, 0) and the cosine is 0, so the model turns 90 degrees about +Y.
    objToCameraProjVec[0] = lookAtX - objX;
    objToCameraProjVec[1] = 0f;

    objToCameraProjVec[2] = lookAtZ - objZ;
    lookAtVec[0] = 0.0f;
    lookAtVec[1] = 0.0f;

    lookAtVec[2] = 1.0f;
    objToCameraProjVec = vectorNormalize(objToCameraProjVec);
    upAux[0] = (lookAtVec[1] * objToCameraProjVec[2]) - (objToCameraProjVec[1] * lookAtVec[2]);
    upAux[1] = (lookAtVec[2] * objToCameraProjVec[0]) - (objToCameraProjVec[2] * lookAtVec[0]);
    upAux[2] = (lookAtVec[0] * objToCameraProjVec[1]) - (objToCameraProjVec[0] * lookAtVec[1]);
    float angleCosine = lookAtVec[0] * objToCameraProjVec[0] + lookAtVec[1] * objToCameraProjVec[1] + lookAtVec[2] * objToCameraProjVec[2];
    // Near a cosine of plus or minus one the cross product vanishes, so no yaw rotation is done,
    // both straight ahead and straight behind.
    if (angleCosine < 0.9999999 && angleCosine > -0.9999999) {
      if (obj != null) {
        if(obj instanceof PickableObject) {
          ((PickableObject)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), upAux[0], upAux[1], upAux[2]);
        } else if (obj instanceof TextBox) {
          ((TextBox)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), upAux[0], upAux[1], upAux[2]);
        }
      }
    }

    // Tilt is the angle between the full and the horizontal vector. A negative y means the object
    // is above the camera and tilts about +X, otherwise about -X. Example: yaw 0 at pitch 30
    // degrees gives 30 degrees about +X.
    objToCameraVec[0] = lookAtX - objX;
    objToCameraVec[1] = lookAtY - objY;
    objToCameraVec[2] = lookAtZ - objZ;

    objToCameraVec = vectorNormalize(objToCameraVec);
    angleCosine = objToCameraProjVec[0] * objToCameraVec[0] + objToCameraProjVec[1] * objToCameraVec[1] + objToCameraProjVec[2] * objToCameraVec[2];
    if (angleCosine < 0.9999999 && angleCosine > -0.9999999) {
      if (objToCameraVec[1] < 0.0f) {
        if (obj != null) {
          if(obj instanceof PickableObject) {
            ((PickableObject)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), 1.0f, 0.0f, 0.0f);
          } else if (obj instanceof TextBox) {
            ((TextBox)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), 1.0f, 0.0f, 0.0f);
          }
        }
      } else {
        if (obj != null) {
          if(obj instanceof PickableObject) {
            ((PickableObject)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), -1f, 0.0f, 0.0f);
          } else if (obj instanceof TextBox) {
            ((TextBox)obj).getTransform().rotateM((float) (Math.acos(angleCosine) * 180 / Math.PI), -1f, 0.0f, 0.0f);
          }
        }
      }
    }
  }

  /**
   * Normalizes in place and returns the same array, so the caller's vector is overwritten.
   */
  float[] vectorNormalize(float[] v) {
    float modulo;
    float[] vv = v;
    modulo = (float) Math.sqrt(vv[0] * vv[0] + vv[1] * vv[1] + vv[2] * vv[2]);
    vv[0] /= modulo;
    vv[1] /= modulo;
    vv[2] /= modulo;
    return vv;
  }

  /**
   * Showing or hiding voice commands also shows or hides the controller, since they are drawn
   * inside drawConroller.
   */
  public void setVoiceCommandsVisible(boolean visible) {
    setControllerVisible(visible);
    if(visible && m360Content) {
      billboardEffectVoiceController(m360Content);
    }
    mVoiceCommandsVisible = visible;
  }

  private void drawVoiceCommands() {
    mVoiceCommandRewind.draw(mLookAtCamera.getMVPMatrix(mVoiceCommandRewind.getTransform().getModelMatrix()), mSTMatrix);
    mVoiceCommandPlayPause.draw(mLookAtCamera.getMVPMatrix(mVoiceCommandPlayPause.getTransform().getModelMatrix()),mSTMatrix);
    mVoiceCommandFastForward.draw(mLookAtCamera.getMVPMatrix(mVoiceCommandFastForward.getTransform().getModelMatrix()),mSTMatrix);
  }

  /**
   * Uses the fade object's startFadeOut unless its alpha is already 0 or less. In that case, and
   * while no fade object exists, the listener is called at once, so a caller waiting on it still
   * proceeds.
   */
  public void startFadeIn(FadeEffectObject.FadeEffectListener listener) {
    if(mFadeEffectObject!=null) {
      if (mFadeEffectObject.getAlpha() <= 0.0f) {
        if (listener != null)
          listener.onFadeEffectDone();
      } else {
        mFadeEffectObject.startFadeOut(listener);
      }
    } else {
      VLog.e(TAG, "mFadeEffectObject is null. call done");
      if (listener != null)
        listener.onFadeEffectDone();
    }
  }

  /**
   * Counterpart using the fade object's startFadeIn unless alpha is already 1 or more, again
   * calling the listener at once when there is nothing to animate or no fade object.
   */
  public void startFadeOut(FadeEffectObject.FadeEffectListener listener) {
    if(mFadeEffectObject!=null) {
      if (mFadeEffectObject.getAlpha() >= 1.0f) {
        if (listener != null)
          listener.onFadeEffectDone();
      } else {
        mFadeEffectObject.startFadeIn(listener);
      }
    } else {
      VLog.e(TAG, "mFadeEffectObject is null. call done");
      if (listener != null)
        listener.onFadeEffectDone();
    }
  }

  /**
   * Delegates to the fade object; nothing happens before it is created.
   */
  public void restoreFadInEffect() {
    if(mFadeEffectObject!=null) {
      mFadeEffectObject.restoreAlpha();
    }
  }

  /**
   * True once surfaceCreated has built its models; logged at error level on every call.
   */
  public boolean isModelCreationDone() {
    VLog.e(TAG, "isModelCreationDone : "+mIsModelCreationDone);
    return mIsModelCreationDone;
  }
}
