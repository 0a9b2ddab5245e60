/*
 * Callbacks a host Context implements to receive the events ExternalEvent forwards; each method
 * matches one receiver or the audio focus listener.
 */
package com.lge.hmdplayer.gadgets;

import android.content.Intent;

public interface ExternalEventInterface {

    void onSDCardReceiver(Intent intent);

    void onPowerOffReceiver(Intent intent);

    void onQuickCoverReceiver(Intent intent);

    void onCallFloatingReceiver(Intent intent);

    void onLockScreenReceiver(Intent intent);

    /**
     * isStart is true only for the level read on registration; later broadcasts pass false, and
     * the level is -1 when missing.
     */
    void onBatteryReceiver(int intExtra, boolean isStart);

    void onAudioFocusChange(int focusChange);

    void onStatusbarChange(Intent intent);

    void onHeadSetStateChange(Intent intent);

    void onReOrientation();

    void onVoiceReceiver(Intent intent);

    void onHmdConnectionStateChanged(boolean connected);
}
