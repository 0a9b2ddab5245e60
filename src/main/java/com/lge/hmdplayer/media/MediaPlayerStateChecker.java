/*
 * Tracks a media player's lifecycle as a bit set, so callers can ask before calling the player
 * whether a step is allowed. changeState builds the set during setup, requiring every bit below
 * the new one to be present, and throws IllegalStateException when that order is broken.
 * canDoAction gates later operations once the PREPARED bit is set, and it also updates the PLAY,
 * STOP and END bits and the paused flag as a side effect. Only reinit or a new instance leaves the
 * error state.
 */
package com.lge.hmdplayer.media;

import com.lge.hmdplayer.util.VLog;

public class MediaPlayerStateChecker {

    private static final String TAG = "MediaPlayerStateChecker";

    /**
     * Several constants share values (INITIALIZED equals RESET, RELEASE equals SET_DATA_SOURCE,
     * SEEKTO equals PREPAREING), and PAUSE, GETDURATION and GET_CURRENT_POSITION are not single
     * bits. The meaning of a value therefore depends on whether it goes to changeState or to
     * canDoAction.
     */
    public static final int MEDIAPLAYER_UNINITIALIZED      = 0b00000000;
    public static final int MEDIAPLAYER_RESET              = 0b00000001;
    public static final int MEDIAPLAYER_SET_DATA_SOURCE    = 0b00000010;
    public static final int MEDIAPLAYER_INITIALIZED        = 0b00000001;
    public static final int MEDIAPLAYER_PREPAREING         = 0b00000100;
    public static final int MEDIAPLAYER_PREPARED           = 0b00001000;
    public static final int MEDIAPLAYER_PAUSE              = 0b00000011;
    public static final int MEDIAPLAYER_PLAY               = 0b00010000;
    public static final int MEDIAPLAYER_STOP               = 0b00100000;
    public static final int MEDIAPLAYER_COMPLETION         = 0b01000000;
    public static final int MEDIAPLAYER_RELEASE             = 0b00000010;
    public static final int MEDIAPLAYER_END                 = 0b10000000;

    public static final int MEDIAPLAYER_VALID              = 0b100000000;
    public static final int MEDIAPLAYER_ERROR              = 0b1000000000;

    public static final int MEDIAPLAYER_SEEKTO = 0b00000100;
    public static final int MEDIAPLAYER_GETDURATION = 0b00000101;
    public static final int MEDIAPLAYER_GET_CURRENT_POSITION = 0b00000110;

    private int mCurrentState = MEDIAPLAYER_UNINITIALIZED;
    /**
     * Lets GET_CURRENT_POSITION pass after a pause has cleared the PLAY bit. RESET, PLAY, STOP,
     * RELEASE and completion clear it.
     */
    private boolean mIsPaused = false;

    public MediaPlayerStateChecker() {
        mCurrentState = MEDIAPLAYER_UNINITIALIZED;
    }

    public void reinit() {
        mCurrentState = MEDIAPLAYER_UNINITIALIZED;
    }

    /**
     * Shifts the action right one bit at a time and needs every resulting bit present in the
     * state. For example, PREPARED (8) checks 4, 2 and 1, so RESET, SET_DATA_SOURCE and PREPAREING
     * must all have been recorded. RESET (1) shifts straight to 0 and always passes, and in the
     * error state every check fails.
     */
    private boolean checkNextStateAvailable(int beforeAction) {
        boolean isAction2After = false;
        if (mCurrentState != MEDIAPLAYER_ERROR) {
            int state = mCurrentState;
            int action = beforeAction >> 1;

            while (action != 0) {
                if ((action & state) == 0) {
                    VLog.e(TAG, "beforeAction " + action + " is not processed");
                    return isAction2After;
                }
                action = action >> 1;
            }

            VLog.e(TAG, "nextAction can use = " + beforeAction);
            isAction2After = true;
        }

        return isAction2After;
    }

    /**
     * Passing MEDIAPLAYER_ERROR replaces the whole state with the error bit and returns false.
     * After that, every other call throws until reinit.
     */
    public boolean changeState(int action) throws IllegalStateException {
        if (action == MEDIAPLAYER_ERROR) {
            mCurrentState = MEDIAPLAYER_ERROR;

            return false;
        }

        // case of changing state
        boolean checkAction = checkNextStateAvailable(action);

        if (!checkAction) {
            throw new IllegalStateException("Wrong state for MediaPlayer");
        }

        // Bits are only added here, never removed, so setup steps accumulate.
        mCurrentState = mCurrentState | action;

        return true;
    }

    /**
     * Returns false whenever END is set or PREPARED is not. The cases below may also change the
     * state, so a successful call is itself a transition.
     */
    public boolean canDoAction(int actionNumber) {

        if ((mCurrentState & MEDIAPLAYER_END) != 0) {
            return false;
        }
        if ((mCurrentState & MEDIAPLAYER_PREPARED) == 0){
            return false;
        }
        if (mCurrentState == MEDIAPLAYER_ERROR) {
            return false;
        }

        switch (actionNumber) {
            case MEDIAPLAYER_RESET:
                mIsPaused = false;

                return true;
            // RELEASE is allowed only after STOP and then sets END, after which every call here
            // returns false.
            case MEDIAPLAYER_RELEASE:
                if ((mCurrentState & MEDIAPLAYER_STOP) != 0) {
                    mCurrentState = mCurrentState | MEDIAPLAYER_END;
                    mIsPaused = false;

                    return true;
                }
                break;

            // Pausing needs the PLAY bit and clears it, so a second pause in a row fails.
            case MEDIAPLAYER_PAUSE:
                if ((mCurrentState & MEDIAPLAYER_PLAY) != 0) {
                    mCurrentState = mCurrentState & (~MEDIAPLAYER_PLAY);
                    mIsPaused = true;

                    return true;
                }
                break;

            // Seeking and reading the duration are allowed any time after prepare, until STOP.
            case MEDIAPLAYER_SEEKTO:
            case MEDIAPLAYER_GETDURATION:
                if ((mCurrentState & MEDIAPLAYER_STOP) == 0){
                    return true;
                }
                break;

            case MEDIAPLAYER_GET_CURRENT_POSITION:
                // Position is readable while playing, paused or after stop, but not while merely
                // prepared.
                if (((mCurrentState & MEDIAPLAYER_PLAY) != 0) || mIsPaused
                        || ((mCurrentState & MEDIAPLAYER_STOP) != 0)) {
                    return true;
                }
                break;

            // Play is refused once STOP is set, and only reinit or an error clears STOP.
            case MEDIAPLAYER_PLAY:
                if ((mCurrentState & MEDIAPLAYER_STOP) == 0) {
                    mCurrentState = mCurrentState | MEDIAPLAYER_PLAY;
                    mIsPaused = false;

                    return true;
                }
                break;

            // STOP is always allowed after prepare; it clears PLAY and the paused flag.
            case MEDIAPLAYER_STOP:
                mCurrentState = mCurrentState | MEDIAPLAYER_STOP;
                mCurrentState = mCurrentState & (~MEDIAPLAYER_PLAY);
                mIsPaused = false;

                return true;

            case MEDIAPLAYER_VALID:
                return true;
        }

        return false;
    }

    /**
     * Completion is recorded only while PLAY is set. The bit then stays until reinit or an error,
     * even if playing starts again.
     */
    public void setCompletion() {
		if ((mCurrentState & MEDIAPLAYER_PLAY) == 0) {
			return;
		}

        if(mCurrentState == MEDIAPLAYER_ERROR) {
            return;
        }

        mCurrentState = mCurrentState | MEDIAPLAYER_COMPLETION;
        mIsPaused = false;
    }

    public boolean isCompletionState() {
        if ((mCurrentState & MEDIAPLAYER_COMPLETION) != 0) {
            return true;
        }

        return false;
    }

    /**
     * True for any prepared, not-yet-ended state, with no other side effect.
     */
    public boolean isBookmarkValid() {
        return canDoAction(MEDIAPLAYER_VALID);
    }
    public boolean isUnInitialized(){
        if(mCurrentState == MEDIAPLAYER_UNINITIALIZED){
            return true;
        }
        return false;
    }

    /**
     * Checks the END bit, which canDoAction sets beside the bits gathered before the release.
     */
    public boolean isReleased() {
        if ((mCurrentState & MEDIAPLAYER_END) != 0) {
            return true;
        }
        return false;
    }
}
