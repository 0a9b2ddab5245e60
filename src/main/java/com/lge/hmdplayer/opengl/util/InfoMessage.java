/*
 * Maps media error and info codes to string resource ids for the messages shown to the user. A
 * static initializer fills one shared map when the class loads. getInfoMessage looks a code up in
 * that map and falls back to a generic cannot-play string for any code not listed.
 * isPlayableInfoCase picks out only the two audio codes.
 */
package com.lge.hmdplayer.opengl.util;

import com.lge.hmdplayer.R;

import java.util.HashMap;

public class InfoMessage {
    /**
     * Keyed by error code, valued by an R.string id. Several codes share one string: for example,
     * all four negative ERR_ codes map to the same unsupported message.
     */
    private static HashMap<Integer, Integer> sInfoMap = new HashMap<>();

    public static final int MEDIA_IMPLEMENT_ERROR_NOT_EXIST_AUDIO = 9110;
    public static final int MEDIA_IMPLEMENT_ERROR_NOT_EXIST_VIDEO = 9120;
    public static final int MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_BITRATE = 9130;
    public static final int MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_AUDIO = 9200;
    public static final int MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_VIDEO = 9210;
    public static final int MEDIA_IMPLEMENT_ERROR_DRM_NOT_AUTHORIZED = 9400;

    public static final int ERR_RESOURCE_CONFIGURATION = - 16;
    public static  final int ERR_NOT_SUPPORTED = -4;
    public static  final int ERR_FAILURE = -1;
    public static final int ERR_CORRUPT = -10;

    static {
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_AUDIO, R.string.STR_lgeVideoplayer_POPUPAUDIONOTSUPPORT_NORMAL);
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_NOT_EXIST_AUDIO, R.string.STR_lgeVideoplayer_POPUPAUDIONOTEXISTED_NORMAL);
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_VIDEO, R.string.video_type_not_supported);
        // A missing video stream gets the same text as an unsupported video type.
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_NOT_EXIST_VIDEO, R.string.video_type_not_supported);
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_BITRATE, R.string.STR_lgeVideoplayer_POPUPVIDEOBITRATENA_NORMAL);
        sInfoMap.put(MEDIA_IMPLEMENT_ERROR_DRM_NOT_AUTHORIZED, R.string.STR_lgeVideoplayer_POPUPNOTWORKPROPERLY_NORMAL);
        sInfoMap.put(ERR_RESOURCE_CONFIGURATION, R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL);
        sInfoMap.put(ERR_NOT_SUPPORTED, R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL);
        sInfoMap.put(ERR_FAILURE, R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL);
        sInfoMap.put(ERR_CORRUPT, R.string.STR_lgeVideoplayer_ERRORPOPUPUNSUPPORT_NORMAL);
    }

    public static int getInfoMessage(int info) {
        // containsKey is checked first because get on an absent key returns null, and unboxing
        // that into int would throw NullPointerException. For example, 9130 gives the bitrate
        // string, while 9300 is not in the map and gives cannot_play_popup.
        return sInfoMap.containsKey(info) ? sInfoMap.get(info) : R.string.cannot_play_popup;
    }

    /**
     * True only for 9200 and 9110; every other code, including the other mapped ones, gives false.
     */
    public static boolean isPlayableInfoCase(int info) {
        return MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_AUDIO == info ||
                MEDIA_IMPLEMENT_ERROR_NOT_EXIST_AUDIO == info;
    }
}
