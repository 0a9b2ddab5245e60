/*
 * Build-time feature switches. Because they are static final boolean constants, Java inlines them
 * into every class that reads them, so changing one requires recompiling those classes.
 */
package com.lge.hmdplayer.util;

public class VideoPlayer3DSettings {
    ///////////////////////////////////////////////////////////////
    // Pinch zoom in/out
    public static final boolean IS_360_PINCH_ZOOM = false;

    ///////////////////////////////////////////////////////////////
    // FPS measurement
    public static final boolean MEASURE_FPS = false;

    /**
     * Unlike the two flags above, these switches are all on.
     */
    public static final boolean LIGHTING_EFFECT = true;
    public static final boolean SETTING_FEEDBACK_VIBRATE_ON = true;
    public static final boolean SETTING_FADE_EFFECT_ON = true;
    public static final boolean EYEVIEW_WRPATCH_R1SDK = true;
    public static final boolean SURFACE_CREATE_WRPATCH_R1SDK = true;
    
  //Enable/Disable 3D SBS/TAB Auto Detecting
    public static final boolean MWC_3D_AUTO_DETECTING = false;
}
