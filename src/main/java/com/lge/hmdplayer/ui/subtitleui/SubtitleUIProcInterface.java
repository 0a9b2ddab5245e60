/*
 * Callback that receives each subtitle snapshot bitmap, or null when the subtitle text is empty.
 */
package com.lge.hmdplayer.ui.subtitleui;

import android.graphics.Bitmap;

public interface SubtitleUIProcInterface {
    public void onSubtitleBitmapCaptured(Bitmap bitmap);
}
