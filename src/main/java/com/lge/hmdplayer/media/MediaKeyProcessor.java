/*
 * Turns Android media key events into player commands passed to a listener. Key-down handling
 * covers the headset hook and the single-purpose play, pause, stop, next, previous, rewind and
 * fast-forward keys. Key-up handling covers space and play/pause as a toggle, plus the release of
 * rewind and fast-forward. Each handler filters through isMediaKey, checks that the action
 * matches, and returns true only when a command was sent, so the caller can fall back to default
 * handling otherwise. The listener's return value is ignored.
 */
package com.lge.hmdplayer.media;

import android.view.KeyEvent;

import com.lge.hmdplayer.util.VLog;

public class MediaKeyProcessor {
    private static final String TAG = "MediaKeyProcessor";

    private KeyEventListener mInterface;

    /**
     * Receives each command with an extra value, which is -1 or the key's repeat count for rewind
     * and fast-forward, and a stopOnUp flag.
     */
    public static interface KeyEventListener {
        public enum EventType {
            TOGGLE_PLAY_PAUSE,
            PLAY,
            PAUSE,
            STOP,
            FASTFORWARD,
            REWIND,
            NEXT,
            PREVIOUS
        }

        /**
         * stopOnUp is true for the key-down commands of the dedicated keys, and false for toggles
         * and for the key-up of rewind and fast-forward.
         */
        boolean onKeyEventProcessed(EventType type, int extra, boolean stopOnUp);
    }

    public MediaKeyProcessor(KeyEventListener iface) {
        this.mInterface = iface;
    }

    /**
     * Space, play/pause and eject pass isMediaKey but have no case here, so their key-down returns
     * false. A non-null listener is needed for every handled key.
     */
    public boolean processMediaKeyEventOnKeyDown(int keyCode, KeyEvent event) {
        if (isMediaKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_HEADSETHOOK:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.TOGGLE_PLAY_PAUSE,
                                -1,
                                false);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PLAY:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.PLAY,
                                -1,
                                true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PAUSE:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.PAUSE,
                                -1,
                                true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_STOP:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.STOP,
                                -1,
                                true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_NEXT:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.NEXT,
                                -1,
                                true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.PREVIOUS,
                                -1,
                                true);
                        return true;
                    // The repeat count lets the listener tell the first press (0) from
                    // auto-repeats while the key is held.
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.REWIND,
                                event.getRepeatCount(),
                                true);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.FASTFORWARD,
                                event.getRepeatCount(),
                                true);
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Only space, play/pause, fast-forward and rewind act on key-up; the rest return false, so
     * their release is left to the caller.
     */
    public boolean processMediaKeyEventOnKeyUp(int keyCode, KeyEvent event) {
        if (isMediaKey(keyCode)) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                switch (keyCode) {
                    case KeyEvent.KEYCODE_SPACE:
                    case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.TOGGLE_PLAY_PAUSE,
                                -1,
                                false);
                        return true;
                    // Sent again on release with stopOnUp false, pairing with the key-down command
                    // sent for the same key.
                    case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.FASTFORWARD,
                                event.getRepeatCount(),
                                false);
                        return true;
                    case KeyEvent.KEYCODE_MEDIA_REWIND:
                        mInterface.onKeyEventProcessed(
                                KeyEventListener.EventType.REWIND,
                                event.getRepeatCount(),
                                false);
                        return true;
                }
            }
        }
        return false;
    }

    /**
     * Eject is accepted here, but neither handler acts on it. Any other key logs an error and
     * returns false.
     */
    private boolean isMediaKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_PLAY:
            case KeyEvent.KEYCODE_MEDIA_PAUSE:
            case KeyEvent.KEYCODE_MEDIA_STOP:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_MEDIA_REWIND:
            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
            case KeyEvent.KEYCODE_MEDIA_EJECT:
                return true;
            default:
                VLog.e(TAG, "keyCode + " + keyCode + " is not processed by processor");
        }
        return false;
    }
}
