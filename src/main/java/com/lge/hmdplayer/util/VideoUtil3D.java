package com.lge.hmdplayer.util;

import android.content.Context;
import android.media.AudioManager;
import android.telephony.TelephonyManager;

import java.util.Locale;

/**
 * Time formatting for the time labels and the phone's call state.
 */
public class VideoUtil3D {

    /**
     * Formats a position in milliseconds as mm:ss below an hour and h:mm:ss from an hour on. A
     * negative time means no time is known yet.
     */
    public static String timeToString(int ms) {
        if (ms < 0) {
            return "--:--";
        }
        int totalSeconds = ms / 1000;
        int hours = totalSeconds / 3600;
        int minutes = (totalSeconds / 60) % 60;
        int seconds = totalSeconds % 60;
        if (hours > 0) {
            return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
        }
        return String.format(Locale.US, "%02d:%02d", minutes, seconds);
    }

    /**
     * True while a voice call rings, is dialled or is held.
     */
    public static boolean isCallStatus(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return (tm != null && tm.getCallState() != TelephonyManager.CALL_STATE_IDLE)
                || (am != null && am.getMode() == AudioManager.MODE_IN_CALL);
    }

    /**
     * True during a video or VoIP call, which holds the audio in communication mode.
     */
    public static boolean isVTCallStatus(Context context) {
        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        return am != null && am.getMode() == AudioManager.MODE_IN_COMMUNICATION;
    }
}
