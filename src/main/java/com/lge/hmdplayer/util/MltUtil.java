/*
 * Broadcasts usage log events. Each sendIntent builds an intent for MLT_ACTION, fills in the fixed
 * package and app name extras plus the caller's feature name, and optionally adds an extend text.
 * It then sends the intent with Context.sendBroadcast and writes a debug log line. The public
 * constants are the feature names and extend-text values that callers pass in; nothing here checks
 * that a feature and an extend text belong together.
 */
package com.lge.hmdplayer.util;

import android.content.Context;
import android.content.Intent;

public class MltUtil {
    private static final String TAG = "MltUtil";
    /**
     * Receivers must register for this exact action string to get the events.
     */
    private static final String MLT_ACTION = "com.lge.mlt.service.intent.action.APPEND_USER_LOG";

    private static final String EXTRA_PACKAGE_NAME = "pkg_name";
    private static final String EXTRA_APP_NAME = "app_name";
    private static final String EXTRA_FEATURE_NAME = "feature_name";
    private static final String EXTRA_EXTEND_TEXT_NAME = "extend_text";

    /**
     * Fixed values rather than values read from the Context, so every event reports the same
     * package and app name whatever context sends it.
     */
    private static final String VALUE_PACKAGE_NAME = "com.lge.hmdplayer";
    private static final String VALUE_APP_NAME = "360VRVideo";

    public static final String MLT_FEATURE_FF = "360VR_FF";
    public static final String MLT_FEATURE_REW = "360VR_Rew";
    public static final String MLT_FEATURE_PLAY_PAUSE = "360VR_PlayPause";
    public static final String MLT_FEATURE_MODE_SETTING = "360VR_mode_setting";
    public static final String MLT_FEATURE_3D_FORMAT_SETTING = "360VR_3d_format_setting";
    public static final String MLT_FEATURE_THEME_CHANGE = "360VR_Theme_change";
    public static final String MLT_FEATURE_GESTURE = "360VR_gesture";

    /**
     * Extend-text values for themes, and below for view modes, 3D layouts and gestures. They
     * travel in extend_text when the three-argument sendIntent is used.
     */
    public static final String MLT_EXTEND_TEXT_THEME_THEATER = "Theater";
    public static final String MLT_EXTEND_TEXT_THEME_HOME = "Home";
    public static final String MLT_EXTEND_TEXT_THEME_PLANET = "Planet";
    public static final String MLT_EXTEND_TEXT_THEME_SIMPLE = "Simple";

    public static final String MLT_FEATURE_PROG_SEEK = "360VR_Progress_seek";

    public static final String MLT_EXTEND_TEXT_MODE_2D_VR = "2D_VR";
    public static final String MLT_EXTEND_TEXT_MODE_2D_ORIGINAL = "2D_Original";
    public static final String MLT_EXTEND_TEXT_MODE_3D_VR = "3D_VR";
    public static final String MLT_EXTEND_TEXT_MODE_3D_ORIGINAL = "3D_Original";

    public static final String MLT_EXTEND_TEXT_REAL3D_TYPE_LR = "Real_3D_LR";
    public static final String MLT_EXTEND_TEXT_REAL3D_TYPE_TB = "Real_3D_TB";
    public static final String MLT_EXTEND_TEXT_REAL3D_TYPE_RL = "Real_3D_RL";
    
    public static final String MLT_EXTEND_TEXT_GESTURE_SEEK = "seek";
    public static final String MLT_EXTEND_TEXT_GESTURE_VOLUME = "volume";


    /**
     * Leaves out the extend_text extra entirely instead of sending an empty one.
     */
    public static void sendIntent(Context context, String featureName) {
        Intent i = new Intent(MLT_ACTION);
        i.putExtra(EXTRA_PACKAGE_NAME, VALUE_PACKAGE_NAME);
        i.putExtra(EXTRA_APP_NAME, VALUE_APP_NAME);
        i.putExtra(EXTRA_FEATURE_NAME, featureName);
        context.sendBroadcast(i);
        VLog.d(TAG, "feature name : " + featureName);
    }

    /**
     * Same as the two-argument form plus extend_text. A null extendText is still put into the
     * intent as a null extra.
     */
    public static void sendIntent(Context context, String featureName, String extendText) {
        Intent i = new Intent(MLT_ACTION);
        i.putExtra(EXTRA_PACKAGE_NAME, VALUE_PACKAGE_NAME);
        i.putExtra(EXTRA_APP_NAME, VALUE_APP_NAME);
        i.putExtra(EXTRA_FEATURE_NAME, featureName);
        i.putExtra(EXTRA_EXTEND_TEXT_NAME, extendText);
        context.sendBroadcast(i);
        VLog.d(TAG, "feature name : " + featureName + " , ext: " + extendText);
    }
}
