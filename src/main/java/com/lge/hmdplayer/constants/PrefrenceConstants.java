/*
 * Shared preferences file name and the key of its after-play setting.
 */
package com.lge.hmdplayer.constants;

public interface PrefrenceConstants {
    public static final String PREFS_NAME = "com.lge.vrplayer_preferences";

    public static final String KEY_AFTERPLAY = "after_play";
}
