package com.lge.hmdplayer;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedSystemClock;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.shadows.ShadowSurfaceTexture;

/**
 * The decoder's part, which Robolectric lacks: a player handed a Surface on a SurfaceTexture
 * draws its first frame there, and the texture's frame listener hears of it; once playing, it
 * reports the start of rendering. And the device's clock goes on while a thread sleeps.
 */
public class HostShadows {

    @Implements(SurfaceTexture.class)
    public static class FrameSurfaceTexture extends ShadowSurfaceTexture {
        SurfaceTexture.OnFrameAvailableListener listener;

        @Implementation
        protected void setOnFrameAvailableListener(SurfaceTexture.OnFrameAvailableListener l) {
            listener = l;
        }
    }

    @Implements(MediaPlayer.class)
    public static class FramePlayer extends ShadowMediaPlayer {
        private Surface mSurface;
        private boolean mRendering;

        public Surface getSurface() {
            return mSurface;
        }

        @Implementation
        protected void setSurface(Surface surface) {
            mSurface = surface;
            if (surface == null) {
                return;
            }
            final SurfaceTexture texture = ((ShadowSurface) Shadow.extract(surface)).getSurfaceTexture();
            final FrameSurfaceTexture shadow = Shadow.extract(texture);
            if (shadow.listener != null) {
                new Handler(Looper.getMainLooper()).post(() -> shadow.listener.onFrameAvailable(texture));
            }
        }

        /** The first frame of a player's playback is rendered once it starts on a surface. */
        @Implementation
        @Override
        protected void start() {
            super.start();
            if (mSurface != null && !mRendering) {
                mRendering = true;
                new Handler(Looper.getMainLooper()).post(
                        () -> invokeInfoListener(MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START, 0));
            }
        }
    }

    /**
     * On a device SystemClock.sleep blocks the thread while time goes on; Robolectric's moves the
     * clock itself. Here a background thread waits until the host's clock has moved on (or as
     * long in real time), so the subtitle timing loop follows playback.
     */
    @Implements(value = SystemClock.class, isInAndroidSdk = false)
    public static class DeviceClock extends ShadowPausedSystemClock {
        @Implementation
        protected static void sleep(long ms) {
            if (Looper.myLooper() == Looper.getMainLooper()) {
                ShadowPausedSystemClock.sleep(ms);
                return;
            }
            long until = SystemClock.uptimeMillis() + ms;
            long realUntil = System.nanoTime() + ms * 1000000;
            while (SystemClock.uptimeMillis() < until && System.nanoTime() < realUntil) {
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
