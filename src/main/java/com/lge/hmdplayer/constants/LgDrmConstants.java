/*
 * Integer codes for DRM rights consumption and for DRM playback check results.
 */
package com.lge.hmdplayer.constants;

public class LgDrmConstants {
    // Rights consume
    public static final int CONSUME_NONE    = 1000;
    public static final int CONSUME_CREATE  = 1001;
    public static final int CONSUME_RESUME  = 1002;
    public static final int CONSUME_PAUSE   = 1003;
    public static final int CONSUME_DELETE  = 1004;

    // DRM check results
    public static final int DRM_RESULT_UNKNOWN_ERROR = 2100;
    /**
     * Check results use 2100 to 2105 and consume codes use 1000 to 1004, so the two sets never
     * overlap and a code's range tells which set it comes from.
     */
    public static final int DRM_RESULT_UNKNOWN_MEDIA = 2101;
    public static final int DRM_RESULT_NOT_DRM_MEDIA = 2102;
    public static final int DRM_RESULT_DRM_MEDIA_CANBE_PLAYED = 2103;
    public static final int DRM_RESULT_DRM_MEDIA_CANBE_PLAY_WITH_CONFIRM = 2104;
    public static final int DRM_RESULT_DRM_MEDIA_CANNOTBE_PLAYED = 2105;

}
