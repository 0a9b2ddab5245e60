// Stand-in for the phone maker's VolumeVibratorManager (com.lge.systemservice.core); not the
// maker's code. Vibrates patterns at a strength (volume) through android.os.Vibrator; the volume
// is the system's haptic feedback intensity setting.
package com.lge.systemservice.core;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

public class VolumeVibratorManager {
    private final Context mContext;

    VolumeVibratorManager(Context context) {
        mContext = context;
    }

    /**
     * The vibrate volume, 0 (off) to 3 (high). The system keeps one touch-feedback intensity, which
     * serves every type; medium when it was never set.
     */
    public int getVibrateVolume(int type) {
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.HAPTIC_FEEDBACK_INTENSITY, Vibrator.VIBRATION_INTENSITY_MEDIUM);
    }

    /**
     * Pattern as for Vibrator.vibrate(long[], int): off and on times in turn, starting with off.
     * Each on time vibrates at its volume (0 to 3), scaled to the vibrator's amplitude.
     */
    public void vibrate(long[] pattern, int repeat, int[] volumes) {
        Vibrator vibrator = mContext.getSystemService(Vibrator.class);
        if (vibrator == null) {
            return;
        }
        int[] amplitudes = new int[pattern.length];
        boolean anyOn = false;
        for (int i = 1; i < pattern.length; i += 2) {
            int volume = Math.max(0, Math.min(volumes[i], Vibrator.VIBRATION_INTENSITY_HIGH));
            amplitudes[i] = volume * 255 / Vibrator.VIBRATION_INTENSITY_HIGH;
            anyOn |= amplitudes[i] > 0 && pattern[i] > 0;
        }
        if (anyOn) {
            vibrator.vibrate(VibrationEffect.createWaveform(pattern, amplitudes, repeat));
        }
    }
}
