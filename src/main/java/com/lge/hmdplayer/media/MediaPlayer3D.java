/*
 * Wraps one MediaPlayerEx for the HMD video player. It builds and prepares the player from a Uri,
 * checks most player calls against a MediaPlayerStateChecker, and reports playback events to the
 * host as integer ids with an optional Bundle through MediaInterface. Media keys go out to
 * MediaKeyProcessor and come back through onKeyEventProcessed, which maps them to play, pause,
 * 5-second jumps and held-key repeat seeking; two RepeatThread workers give a separate continuous
 * rewind and fast-forward. ProgressPropagator ticks drive onTimeTick, which sends current and
 * total time to the UI and subtitle timers, while Sound3D receives head yaw, output path and
 * preset. createPlayer must run before the other controls, and setPlayerListner routes the
 * player's callbacks to this object.
 */
package com.lge.hmdplayer.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Surface;

import com.google.vrtoolkit.cardboard.HeadTransform;
import com.lge.hmdplayer.media.internalsubtitle.VideoSubtitleTrack;
import com.lge.hmdplayer.opengl.util.InfoMessage;
import com.lge.hmdplayer.util.VLog;
import com.lge.media.MediaPlayerEx;

import java.io.IOException;
import java.util.ArrayList;

public class MediaPlayer3D implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener,
        ProgressPropagator.TimeTickListener,
        MediaKeyProcessor.KeyEventListener,
        MediaPlayer.OnInfoListener,
        MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener {

    private final static String TAG = "MediaPlayer3D";
    /**
     * Milliseconds between PLAYER_UI progress ticks, handed to ProgressPropagator by
     * setProgressTime.
     */
    private final static int PROGRESSTIME_INTERVAL = 500;
    /**
     * Milliseconds between SUBTITLE_TEXT ticks; this is shorter than the UI interval.
     */
    private final static int PROGRESSTIME_FOR_SUBTITLE_INTERVAL = 250;
    /**
     * Fixed 5000 ms jump used by the NEXT and PREVIOUS keys and by a tap of fast-forward or rewind
     * that never reaches REPEAT_ON.
     */
    private final static int SHORTSEEKDELTA = 5000;
    /**
     * Sleep in milliseconds between successive seeks of a RepeatThread.
     */
    private final static long REPEAT_SEEK_INTERVAL = 500;
    /**
     * Output path values passed to Sound3D.setLG3DSoundPath; setSoundEffectHeadsetState picks 1
     * when a headset is connected and 0 otherwise.
     */
    public final static int SOUND3D_PATH_ETC = 0;
    public final static int SOUND3D_PATH_BT_EARJACK = 1;
    public final static int SOUND3D_PRESET_SIMPLE_SCREEN = 0;
    public final static int SOUND3D_PRESET_360 = 1;
    public final static int SOUND3D_PRESET_THEATER = 2;
    public final static int SOUND3D_PRESET_HOME_THEATER = 3;
    public final static int SOUND3D_PRESET_PLANET_THEATER = 4;
    public final static int SOUND3D_MODE_2D = 1;
    public final static int SOUND3D_MODE_3D = 2;
    /**
     * Event ids passed as the first argument of MediaInterface.onMediaEvent; any payload uses the
     * keys "data0" and "data1".
     */
    public final static int MEDIA_COMPLETION = 2001;
    public final static int MEDIA_ONERROR = 2000;
    public final static int MEDIA_ONINFO = 2010;
    public final static int MEDIA_BUFFERING_START = 2013;
    public final static int MEDIA_BUFFERING_END = 2015;
    public final static int MEDIA_BUFFERING_UPDATE = 2014;
    public final static int MEDIA_CONNECTING_START = 2011;
    public final static int MEDIA_CONNECTING_END = 2012;
    public final static int MEDIA_RENDERSTART = 2003;
    public final static int MEDIA_PROGRESSTIME = 2004;
    public final static int MEDIA_PROGRESSTIME_SUBTITLE = 2005;
    public final static int MEDIA_PLAYPAUSE = 2006;
    public final static int MEDIA_CANNOTPLAY_NOAUDIOFOCUS = 2007;
    public final static int MEDIA_STOP = 2008;
    public final static int LOADING_THEME_BACKGROUND = 2009;
    public final static int MEDIA_ON_PREPARED = 2016;

    public final static int SOUND3D_ENABLE = 1;

    /**
     * Null until the first createPlayer call and set back to null by destroy; later createPlayer
     * calls reuse it through reset.
     */
    private MediaPlayerEx mMediaPlayer = null;
    private MediaKeyProcessor mMediaKeyProcessor = null;
    private VideoSubtitleTrack mVideoSubtitle = null;
    private Sound3D mSound3D = null;
    private MediaInterface mMediaInterface = null;
    private Context mContext = null;
    private ProgressPropagator mPropagate = null;

    private Uri mUri = null;

    /**
     * Set by pause(true) so the host can tell a focus-loss pause from a user pause through
     * isPausedByAudioFocusLoss.
     */
    private boolean mIsPausedByAudioFocusLoss = false;

    /**
     * Each of these holds at most one live worker; the start methods ignore a request while the
     * current thread is alive.
     */
    private RepeatThread mRewindThread = null;
    private RepeatThread mFastForwardThread = null;

    /**
     * Recorded on REPEAT_DOWN so that REPEAT_UP resumes playback only if it was playing when the
     * key went down.
     */
    private boolean mIsPlayingBeforeRepeat = false;
    /**
     * Bit mask of the REPEAT_* flags seen since the key went down; REPEAT_UP reads it to tell a
     * hold from a tap and then clears it to 0.
     */
    private int mRepeatState = 0;

    public static final int REPEAT_DOWN = 1 << 0;
    public static final int REPEAT_ON = 1 << 1;
    public static final int REPEAT_UP = 1 << 2;

    /**
     * Last percentage from onBufferingUpdate; createPlayer resets it to 0 for each new source.
     */
    private int mBufferingPercent = 0;
    /**
     * Created on the first createPlayer call. destroy, onTimeTick, isCompletionState and
     * isBookmarkValid read it without a null check, so they expect createPlayer to have run.
     */
    private MediaPlayerStateChecker mChecker = null;
    private LgDrmManager mLgDrmManager = null;

    public static final int MEDIA_DRM_EXPIRED = 3000;

    /**
     * Forwards each subtitle string from the internal subtitle track to the host, if a host is
     * set.
     */
    private VideoSubtitleTrack.SubtitleInterface mSubtitleInterface = new VideoSubtitleTrack.SubtitleInterface() {
        @Override
        public void onSubtitleEvent(String text) {
            if( mMediaInterface != null ) {
                mMediaInterface.onMediaEventForSubtitle(text);
            }
        }
    };

    /**
     * Host callback: numeric MEDIA_* events with an optional Bundle, plus the raw subtitle text.
     */
    public interface MediaInterface {
        public void onMediaEvent(int eventId, Bundle data);
        public void onMediaEventForSubtitle(String text);
    }

    /**
     * Only wires up the helpers; the player itself is not created until createPlayer.
     */
    public MediaPlayer3D(Context context, MediaInterface mediaInterface, LgDrmManager lgDrmManager) {
        mContext = context;
        mPropagate = new ProgressPropagator(this);
        mVideoSubtitle = new VideoSubtitleTrack(mContext, mSubtitleInterface);
        mMediaInterface = mediaInterface;
        mMediaKeyProcessor = new MediaKeyProcessor(this);
        mLgDrmManager = lgDrmManager;
    }

    /**
     * Creates the player on the first call or resets it on later calls, checks DRM, sets the data
     * source and prepares it. Any exception while preparing is turned into an onError call.
     */
    public void createPlayer(Uri uri, String path) {
        VLog.d("HMDMAIN", "createPlayer");
        boolean isSuccess = true;
        mBufferingPercent =0;

        mUri = uri;
        // First use: a fresh checker and player. A streaming Uri tells the host that connecting
        // has started.
        if (mMediaPlayer == null) {
            mChecker = new MediaPlayerStateChecker();
            mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_INITIALIZED);

            mMediaPlayer = new MediaPlayerEx();

            if(getStreamingPlayerType(uri)) {
                mMediaInterface.onMediaEvent(MEDIA_CONNECTING_START,null);
            }
            // Sound3D may already exist, made with a null player by setSoundEffectHeadsetState, so
            // it is pointed at the new player instead of being replaced.
            if( mSound3D == null ) {
                mSound3D = new Sound3D(mMediaPlayer);
            } else {
                mSound3D.setMediaPlayer(mMediaPlayer);
            }
        } else {
            // Reuse path: the player is reset and the checker reinitialised only when the checker
            // allows a reset from its current state.
            if( mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_RESET) ) {
                mMediaPlayer.reset();
                mChecker.reinit();
                mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_INITIALIZED);
            }
            VLog.d(TAG,"mMediaPlayer.reset()");
        }

        // With a null uri the player is created or reset but gets no source, and isSuccess stays
        // true, so no error is raised.
        if (uri != null) {
            // For DRM content, decryption and consume info are set up only while the file is still
            // playable; an expired file is reported as MEDIA_DRM_EXPIRED before the data source is
            // set.
            if( path != null && mLgDrmManager.isDrmContent(path) ) {
                // Check whether the DRM file is still playable
                if( mLgDrmManager.isPlayableContent(path) ) {
                    mLgDrmManager.createDecryptionInfo(path);
                    mLgDrmManager.createConsumeInfo();
                } else {
                    VLog.e(TAG, "Expired DRM File!");
                    mMediaInterface.onMediaEvent(MEDIA_DRM_EXPIRED, null);
                }
            }

            try {
                mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_SET_DATA_SOURCE);
                mMediaPlayer.setDataSource(mContext, uri);

                // An http or https Uri uses prepareAsync, so readiness arrives later through
                // onPrepared; other sources use a blocking prepare.
                if( getStreamingPlayerType(uri)) {
                    mMediaPlayer.prepareAsync();
                } else {
                    mMediaPlayer.prepare();
                }
                // Right after the prepare call returns, the checker moves through PREPAREING to
                // PREPARED in both the streaming and the local case.
                mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_PREPAREING);
                mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_PREPARED);

            } catch (IllegalStateException e) {
                isSuccess = false;
                e.printStackTrace();
            } catch (IOException e) {
                isSuccess = false;
                e.printStackTrace();
            } catch (NullPointerException e) {
                isSuccess = false;
                e.printStackTrace();
            } catch (Exception e) {
                isSuccess = false;
                e.printStackTrace();
            }
        }


        // A failed setup goes through onError with what 0 and extra -1. That stops and releases
        // the player and sends MEDIA_ONERROR to the host.
        if (!isSuccess) {
            VLog.e(TAG, "createPlayer fail");
            onError(mMediaPlayer, 0, -1);
        }
    }

    public void setSurface(Surface surface){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_VALID)) {
            mMediaPlayer.setSurface(surface);
        }
    }

    public void start(){
        start(AudioManager.AUDIOFOCUS_GAIN);
    }

    /**
     * Playback starts only for AUDIOFOCUS_GAIN; any other focus value sends
     * MEDIA_CANNOTPLAY_NOAUDIOFOCUS instead. Both repeat threads are stopped first so they don't
     * keep seeking during playback.
     */
    public void start(int audioFocus){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_PLAY)) {
            if (audioFocus == AudioManager.AUDIOFOCUS_GAIN) {
                stopRewind();
                stopFastForward();
                VLog.d("HMDMAIN", "mMediaPlayer start");
                mMediaPlayer.start();
                Bundle data=new Bundle();
                data.putBoolean("data0", true);
                mMediaInterface.onMediaEvent(MEDIA_PLAYPAUSE,data);
                // DRM consumption is resumed together with playback and paused again in
                // pause(boolean).
                mLgDrmManager.resumeConsumeInfo();
            } else {
                mMediaInterface.onMediaEvent(MEDIA_CANNOTPLAY_NOAUDIOFOCUS, null);
            }
        }
    }

    public void pause(){
        pause(false);
    }
    /**
     * When the checker allows a pause, this stops both repeat threads, records whether focus loss
     * caused it, pauses, and reports MEDIA_PLAYPAUSE with false.
     */
    public void pause(boolean isAudioFocusLoss){
        VLog.d(TAG, "pause, audioFocusLoss = "+isAudioFocusLoss);
        if (mMediaPlayer != null) {
            if( mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_PAUSE) ) {
                stopFastForward();
                stopRewind();
                mIsPausedByAudioFocusLoss = isAudioFocusLoss;

                mMediaPlayer.pause();
                Bundle data = new Bundle();
                data.putBoolean("data0", false);
                mMediaInterface.onMediaEvent(MEDIA_PLAYPAUSE,data);
                mLgDrmManager.pauseConsumeInfo();
            } else {
                // When no pause is possible, a user pause still clears the focus-loss flag, but a
                // focus-loss pause leaves the flag as it was.
                if( isAudioFocusLoss == false ) {
                    mIsPausedByAudioFocusLoss = isAudioFocusLoss;
                }
            }
        }

    }
    public boolean isPausedByAudioFocusLoss() {
        return mIsPausedByAudioFocusLoss;
    }



    /**
     * Removes only the PLAYER_UI tick; a running SUBTITLE_TEXT tick is kept.
     */
    public void stop(){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_STOP)) {
            mMediaPlayer.stop();
            mPropagate.removeItem(ProgressPropagator.ProgressType.PLAYER_UI);
            Bundle data = new Bundle();
            data.putBoolean("data0", false);
            mMediaInterface.onMediaEvent(MEDIA_PLAYPAUSE, data);
        }
    }

    /**
     * Listeners are removed first so stop and release cannot call back into this object. release
     * is skipped if the checker reports that the player is already released. Exceptions are
     * swallowed, and the reference is cleared in every case.
     */
    public void destroy(){
        VLog.d(TAG,"");

        try {
            if( ! mChecker.isUnInitialized()) {
                removeListener();

                stop();

                if (mMediaPlayer != null) {
                    if( !mChecker.isReleased() ) {
                        mMediaPlayer.release();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        mMediaPlayer = null;
    }

    /**
     * Must be called after createPlayer for completion, error, info, buffering, prepared and seek
     * callbacks to reach this class.
     */
    public void setPlayerListner(){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_VALID)) {
            mMediaPlayer.setOnCompletionListener(this);
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnBufferingUpdateListener(this);
            mMediaPlayer.setOnSeekCompleteListener(this);

        }
    }

    public void seekTo(int position){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_SEEKTO)) {
            mMediaPlayer.seekTo(position);
        }
    }

    /**
     * Both the seek to 0 and the restart are gated only by the SEEKTO check.
     */
    public void rePlay() {
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_SEEKTO)) {

            mMediaPlayer.seekTo(0);
            mMediaPlayer.start();

        }

    }

    /**
     * Returns false when there is no player or the checker rejects the query.
     */
    public boolean isPlaying(){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_VALID)) {
            return mMediaPlayer.isPlaying();
        }
        return false;
    }

    /**
     * Returns -1 when no duration can be queried.
     */
    public int getDuration() {
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_GETDURATION)) {
            return mMediaPlayer.getDuration();
        }
        return -1;
    }

    /**
     * Returns -1 when there is no player or the checker rejects the query.
     */
    public int getCurrentPostion() {
        if (mMediaPlayer != null && mChecker.canDoAction(5)) {
            return mMediaPlayer.getCurrentPosition();
        }
        return -1;
    }

    /**
     * State machine for a held FASTFORWARD or REWIND key driven by key repeat. DOWN records the
     * playing state, ON pauses on the first repeat and seeks by a growing delta, and UP resumes
     * playback or, for a tap, jumps 5 s. Example: fast-forward held at 12000 ms with repeatCount 1
     * pauses, then seeks to 15000.
     */
    public void repeatSeekTo(int state, boolean ff, int repeatCount) {
        int currentTime;
        int deltaPosition = 0;
        int targetSeekTime;

        mRepeatState |= state;
        switch( state ) {
            case REPEAT_DOWN:
                // check playing or not
                mIsPlayingBeforeRepeat = mMediaPlayer.isPlaying();
                break;

            case REPEAT_ON:
                // Only the first repeat pauses; later repeats just seek further.
                if( repeatCount == 1 ) {
                    if( mIsPlayingBeforeRepeat ) {
                        pause();
                    }
                }
                currentTime = getCurrentPostion();

                // set seek interval time
                deltaPosition = getRepeatDelta(repeatCount);

                if (ff) {
                    targetSeekTime = currentTime + deltaPosition;
                } else {
                    targetSeekTime = currentTime - deltaPosition;
                }

                // Clamps the target into [0, duration]; a rewind from 2000 ms by 3000 lands at 0.
                targetSeekTime = Math.max(targetSeekTime, 0);
                targetSeekTime = Math.min(targetSeekTime, getDuration());
                seekTo(targetSeekTime);
                break;

            // If REPEAT_ON was seen, the key was held and the seek already happened, so only
            // playback is restored. Otherwise it was a tap and jumps a fixed 5000 ms, clamped the
            // same way.
            case REPEAT_UP:
                if( (mRepeatState & REPEAT_ON) == REPEAT_ON ) {
                    if( mIsPlayingBeforeRepeat ) {
                        start();
                    }
                } else {
                    currentTime = getCurrentPostion();

                    if (ff) {
                        targetSeekTime = currentTime + SHORTSEEKDELTA;
                    } else {
                        targetSeekTime = currentTime - SHORTSEEKDELTA;
                    }

                    targetSeekTime = Math.max(targetSeekTime, 0);
                    targetSeekTime = Math.min(targetSeekTime, getDuration());
                    seekTo(targetSeekTime);
                }
                mRepeatState = 0;
                break;
        }
    }

    /**
     * Fixed 5-second jump for the NEXT and PREVIOUS keys. Forward past the end lands 1000 ms
     * before it: with duration 60000 and position 57000 the sum is 62000, so the seek goes to
     * 59000. Backward below 0 lands at 0.
     */
    private void seekToPosition(boolean isForward) {
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_SEEKTO)) {
            int curPos = mMediaPlayer.getCurrentPosition();
            int duration = mMediaPlayer.getDuration();

            if (isForward) { // FF
                if(( curPos + SHORTSEEKDELTA) > duration ) {
                    curPos = duration - 1000;
                }
                else {
                    curPos = curPos + SHORTSEEKDELTA;
                }
            } else { // REW
                if(( curPos - SHORTSEEKDELTA ) < 0 ){
                    curPos = 0;
                }
                else {
                    curPos = curPos - SHORTSEEKDELTA;
                }
            }

            mMediaPlayer.seekTo(curPos);
        }
    }

    /**
     * Only stored; callers read it through getBufferingPercent.
     */
    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        VLog.d(TAG, "percent : " + percent);
        mBufferingPercent = percent;
    }

    public int getBufferingPercent() {
        return mBufferingPercent;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        VLog.d(TAG, "onPrepared");
        mMediaInterface.onMediaEvent(MEDIA_ON_PREPARED, null);

    }

    @Override
    public void onSeekComplete(MediaPlayer mp) {
        VLog.d(TAG, "onSeekComplete()");
    }

    /**
     * Worker that seeks repeatedly with growing steps until it is interrupted or nears an end.
     * factor adds k*0.1 each pass, giving 0.1, 0.3, 0.6, 1.0, 1.5, 2.1, 2.8, 3.6, 4.5, so the int
     * count stays 0 (no move) for three passes, is 1 to 3 (3 s steps) for the next five, and
     * reaches 4 (5 s) on the ninth.
     */
    private class RepeatThread extends Thread {
        public final static int REWIND = 0;
        public final static int FAST_FORWARD = 1;
        private int mMode = REWIND;
        private static final float SEEK_INCREMENT = 0.1f;

        public RepeatThread(int mode) {
            mMode = mode;
        }

        @Override
        public void run() {
            try {
                int k = 0;
                float factor = 0;
                try {
                    if (mMode == REWIND) {
                        // Rewind stops once the position is at or below 1000 ms; fast-forward
                        // stops within 1000 ms of the duration.
                        while (!Thread.currentThread().isInterrupted() && mMediaPlayer.getCurrentPosition() > 1000) {
                            factor += ++k * SEEK_INCREMENT;
                            repeatSeekTo(false, (int) factor);
                            Thread.sleep(REPEAT_SEEK_INTERVAL);
                        }
                    } else if (mMode == FAST_FORWARD) {
                        while (!Thread.currentThread().isInterrupted() && mMediaPlayer.getCurrentPosition() < mMediaPlayer.getDuration() - 1000) {
                            factor += ++k * SEEK_INCREMENT;
                            repeatSeekTo(true, (int) factor);
                            Thread.sleep(REPEAT_SEEK_INTERVAL);
                        }
                    }
                } catch (InterruptedException e) {
                    VLog.d(TAG, "thread is interrupted");
                    e.printStackTrace();
                }
            } finally {
                VLog.d(TAG, "thread is finished");
            }
        }
    }


    /**
     * Starting rewind does not stop a running fast-forward thread; start and pause stop both.
     */
    public void startRewind() {
        VLog.d(TAG);
        if (mRewindThread == null || !mRewindThread.isAlive()) {
            mRewindThread = new RepeatThread(RepeatThread.REWIND);
            mRewindThread.start();
        }
    }

    /**
     * The reference is dropped after interrupting, so the next startRewind creates a new thread.
     */
    public void stopRewind() {
        VLog.d(TAG);
        if (mRewindThread != null && mRewindThread.isAlive()) {
            mRewindThread.interrupt();
            mRewindThread = null;
        }
    }

    public void startFastForward() {
        VLog.d(TAG);
        if (mFastForwardThread == null || !mFastForwardThread.isAlive()) {
            mFastForwardThread = new RepeatThread(RepeatThread.FAST_FORWARD);
            mFastForwardThread.start();
        }
    }

    public void stopFastForward() {
        VLog.d(TAG);
        if (mFastForwardThread != null && mFastForwardThread.isAlive()) {
            mFastForwardThread.interrupt();
            mFastForwardThread = null;
        }
    }

    /**
     * Single seek used from RepeatThread on its own thread. It reuses getRepeatDelta and the same
     * [0, duration] clamp, but neither pauses nor resumes playback.
     */
    public void repeatSeekTo(boolean ff, int repeatCount) {
        int currentTime = getCurrentPostion();
        int deltaPosition = getRepeatDelta(repeatCount);
        int targetSeekTime;
        if (ff) {
            targetSeekTime = currentTime + deltaPosition;
        } else {
            targetSeekTime = currentTime - deltaPosition;
        }
        targetSeekTime = Math.max(targetSeekTime, 0);
        targetSeekTime = Math.min(targetSeekTime, getDuration());
        seekTo(targetSeekTime);
    }

    /**
     * Ignored until a Sound3D exists, which happens in createPlayer or setSoundEffectHeadsetState.
     */
    public void setSoundEffect(int enable, int mode, int media) {
        if (mSound3D != null) {
            mSound3D.setLG3DSoundEffect(enable,mode,media);
        }
    }

    /**
     * Euler angle index 1 is converted from radians to whole degrees and sent as the rotation; for
     * example 0.5 rad gives 28.6, truncated to 28.
     */
    public void setSoundEffectHeadTrarking(HeadTransform headTransform) {
        float[] tmpAngles = {0,0,0};
        int degree;
        if (mSound3D != null) {
            headTransform.getEulerAngles(tmpAngles, 0);
            degree = (int) ((tmpAngles[1]*180)/Math.PI);
            mSound3D.setLG3DSoundRotation(degree, 0, 0);
        }
    }

    /**
     * Both the yaw and the offset are moved into [0, 360), the offset is subtracted, and the
     * result is folded into (-180, 180]. Example: yaw -30 becomes 330, minus an offset of 90 gives
     * 240, which folds to -120. Yaw 10 with offset 350 gives -340, which becomes 20.
     */
    public void setSoundEffectHeadTrarking(HeadTransform headTransform, float headOffset) {
        float[] tmpAngles = {0,0,0};
        float degree;
        if (mSound3D != null) {
            headTransform.getEulerAngles(tmpAngles, 0);
            degree = (float) ((tmpAngles[1]*180)/Math.PI);

            if( degree < 0 && degree > -180 ) degree += 360;

            if( headOffset < 0 && headOffset > -180 ) headOffset += 360;

            degree = degree - headOffset;
            if(degree<0)  degree = 360+degree;
            if(degree>180)  degree = degree -360;

            mSound3D.setLG3DSoundRotation((int) degree, 0, 0);

        }
    }

    /**
     * If no Sound3D exists yet, one is created with a null player so the path is kept;
     * createPlayer later attaches the player through setMediaPlayer.
     */
    public void setSoundEffectHeadsetState(boolean connected) {
        int path;
        if (connected) {
            path = MediaPlayer3D.SOUND3D_PATH_BT_EARJACK;
        } else {
            path = MediaPlayer3D.SOUND3D_PATH_ETC;
        }

        if( mSound3D != null ) {
            mSound3D.setLG3DSoundPath(path);
        }
        else {
            mSound3D = new Sound3D(null);
            mSound3D.setLG3DSoundPath(path);
        }
    }

    public void setSoundEffectPreset(int preset) {
        if (mSound3D != null) {
            mSound3D.setLG3DSoundPreset(preset);
        }
    }

    /**
     * Unlike most controls, this is not gated by the state checker.
     */
    public void setVolume(float leftVolume, float rightVolume ){
        if( mMediaPlayer != null ) {
            mMediaPlayer.setVolume(leftVolume,rightVolume);
        }
    }

    /**
     * Maps the repeat count to a seek step: 0 gives 0, 1-3 give 3 s, 4-6 give 5 s, 7-10 give 10 s,
     * and 11 or more give 15 s. Negative counts fall into the 3 s branch.
     */
    private int getRepeatDelta(int repeatCnt) {
        int deltaPosition;
        if (repeatCnt == 0) {
            deltaPosition = 0;
        } else if (repeatCnt < 4) {
            deltaPosition = 3 * 1000; // 3 seconds
        } else if (repeatCnt < 7) {
            deltaPosition = 5 * 1000; // 5 seconds
        } else if (repeatCnt < 11) {
            deltaPosition = 10 * 1000; // 10 seconds
        } else {
            deltaPosition = 15 * 1000; // 15 seconds
        }
        return deltaPosition;
    }
    /**
     * Marking completion in the checker is what makes isCompletionState return true afterwards.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        VLog.d(TAG, "onCompletion");
        mChecker.setCompletion();
        mMediaInterface.onMediaEvent(MEDIA_COMPLETION,null);

    }

    /**
     * Moves the checker to ERROR, stops and releases the player, and sends MEDIA_ONERROR with what
     * in data0 and extra in data1. Returning true tells MediaPlayer the error is handled, so
     * OnCompletionListener is not also called.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        VLog.d(TAG, "onError what : " + what + ", extra : " + extra);
        mChecker.changeState(MediaPlayerStateChecker.MEDIAPLAYER_ERROR);
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
        }
        Bundle data=new Bundle();
        data.putInt("data0",what);
        data.putInt("data1", extra);
        mMediaInterface.onMediaEvent(MEDIA_ONERROR, data);

        return true;
    }

    /**
     * Translates player info codes into host events and returns false in every case.
     */
    @Override
    public boolean onInfo(MediaPlayer mp, int what, int extra) {
        VLog.d(TAG, "onInfo what : " + what + ", extra : " + extra);
        switch (what) {
            // First rendered frame also sends BUFFERING_END so that any buffering indicator is
            // cleared before RENDERSTART.
            case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
                VLog.d(TAG, "onInfo VIDEO_RENDERING_START");
                mMediaInterface.onMediaEvent(MEDIA_BUFFERING_END,null);
                mMediaInterface.onMediaEvent(MEDIA_RENDERSTART, null);
                break;
            // Unsupported or missing video shows the theme background, and unsupported audio is
            // sent as MEDIA_ONINFO. Missing audio is ignored, and any other extra is reported as
            // MEDIA_ONERROR without stopping the player.
            case MediaPlayer.MEDIA_INFO_UNKNOWN:
                // vendor specific info events are delivered through the extra value
                if( extra == InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_VIDEO
                        || extra == InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_EXIST_VIDEO ) {
                    Bundle data = new Bundle();
                    data.putInt("data0", extra);
                    mMediaInterface.onMediaEvent(LOADING_THEME_BACKGROUND, data);
                } else if( extra == InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_SUPPORT_AUDIO ) {
                    Bundle data=new Bundle();
                    data.putInt("data0",extra);
                    mMediaInterface.onMediaEvent(MEDIA_ONINFO, data);
                } else if( extra != InfoMessage.MEDIA_IMPLEMENT_ERROR_NOT_EXIST_AUDIO ){
                    Bundle data = new Bundle();
                    data.putInt("data0", what);
                    data.putInt("data1", extra);
                    mMediaInterface.onMediaEvent(MEDIA_ONERROR, data);
                }
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                VLog.d(TAG, "onInfo MEDIA_INFO_BUFFERING_START");
               mMediaInterface.onMediaEvent(MEDIA_BUFFERING_START,null);
                break;
            case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                VLog.d(TAG, "onInfo MEDIA_INFO_BUFFERING_END");
                mMediaInterface.onMediaEvent(MEDIA_BUFFERING_END, null);
                break;
            default:
                break;
        }

        return false;
    }


    /**
     * Returns -1 when there is no player or the checker rejects the query; getVideoHeight works
     * the same way.
     */
    public int getVideoWidth(){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_VALID)){
            return mMediaPlayer.getVideoWidth();
        }

        return -1;
    }
    public int getVideoHeight(){
        if (mMediaPlayer != null && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_VALID)) {
            return mMediaPlayer.getVideoHeight();
        }

        return -1;
    }

    public void checkInternalSubtitle(){
        if (mVideoSubtitle != null) {
            // Set MediaPlayer object to internal subtitle; call after the player is prepared
            mVideoSubtitle.setMediaPlayer(mMediaPlayer);
            // The first subtitle track is used.
            mVideoSubtitle.setTimedTextEnable(true, 0);
            mVideoSubtitle.prepareTimedTextArray();
        }
    }

    /**
     * Starts or stops the UI progress tick at PROGRESSTIME_INTERVAL; each tick arrives in
     * onTimeTick.
     */
    public void setProgressTime(boolean isStart) {
        if (isStart) {
            mPropagate.setItem(ProgressPropagator.ProgressType.PLAYER_UI, PROGRESSTIME_INTERVAL, false);

        } else {
            mPropagate.removeItem(ProgressPropagator.ProgressType.PLAYER_UI);
        }
    }

    public void setProgressTimeForSubtitle(boolean isStart) {
        if (isStart) {
            mPropagate.setItem(ProgressPropagator.ProgressType.SUBTITLE_TEXT, PROGRESSTIME_FOR_SUBTITLE_INTERVAL, true);
        } else {
            mPropagate.removeItem(ProgressPropagator.ProgressType.SUBTITLE_TEXT);
        }
    }

    /**
     * Drops every registered tick type at once.
     */
    public void endAllProgressTime(){
        mPropagate.clear();
    }

    /**
     * Local sources always report; streaming sources report only when the checker allows a
     * position query. One Bundle with current_time and total_time is shared by every due tick
     * type, and either value can be -1 when its query is refused.
     */
    @Override
    public void onTimeTick(ArrayList<ProgressPropagator.ProgressType> types) {

        Bundle data = new Bundle();

        if(!getStreamingPlayerType(mUri) ||
           (getStreamingPlayerType(mUri) && mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_GET_CURRENT_POSITION))) {

            data.putInt("current_time", getCurrentPostion());
            data.putInt("total_time", getDuration());

            for (ProgressPropagator.ProgressType type : types) {
                switch (type) {
                    case PLAYER_UI:
                        mMediaInterface.onMediaEvent(MEDIA_PROGRESSTIME, data);
                        break;

                    case SUBTITLE_TEXT:
                        mMediaInterface.onMediaEvent(MEDIA_PROGRESSTIME_SUBTITLE, data);
                        break;

                    default:
                        break;

                }
            }
        }
    }

    public boolean isCompletionState() {
        return mChecker.isCompletionState();
    }

    /**
     * Delegates to MediaKeyProcessor, which calls back into onKeyEventProcessed; returns false
     * when there is no processor.
     */
    public boolean processMediaKeyOnKeyDown(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        if (mMediaKeyProcessor != null) {
            isHandled = mMediaKeyProcessor.processMediaKeyEventOnKeyDown(keyCode, event);
        }

        return isHandled;
    }

    public boolean processMediaKeyOnKeyUp(int keyCode, KeyEvent event) {
        boolean isHandled = false;

        if (mMediaKeyProcessor != null) {
            isHandled = mMediaKeyProcessor.processMediaKeyEventOnKeyUp(keyCode, event);
        }

        return isHandled;
    }

    /**
     * Maps processed media-key events to player actions and returns false only for event types not
     * listed here.
     */
    @Override
    public boolean onKeyEventProcessed(MediaKeyProcessor.KeyEventListener.EventType event, int repeatCount, boolean isKeyDown) {
        boolean isHandled = true;
        Bundle data = new Bundle();

        switch (event) {
            case TOGGLE_PLAY_PAUSE:
                if (isPlaying()) {
                    pause();
                    data.putBoolean("data0", false);
                } else {
                    start();
                    data.putBoolean("data0", true);
                }
                break;

            case PLAY:
                start();
                data.putBoolean("data0", true);
                break;

            case PAUSE:
                pause();
                data.putBoolean("data0", false);
                break;

            // NEXT and PREVIOUS jump 5 seconds inside the current item rather than changing items.
            case NEXT:
                seekToPosition(true);
                break;

            case PREVIOUS:
                seekToPosition(false);
                break;

            // STOP only notifies the host; the player itself is not stopped here.
            case STOP:
                mMediaInterface.onMediaEvent(MEDIA_STOP, null);
                break;

            // The first key-down is DOWN, later repeats are ON with their count, and key-up is UP;
            // rewind below uses the same mapping.
            case FASTFORWARD:
                if (isKeyDown && repeatCount == 0) {
                    repeatSeekTo(REPEAT_DOWN, true, repeatCount);
                } else if (isKeyDown && repeatCount > 0) {
                    repeatSeekTo(REPEAT_ON, true, repeatCount);
                } else if (!isKeyDown) {
                    repeatSeekTo(REPEAT_UP, true, repeatCount);
                }
                break;

            case REWIND:
                if (isKeyDown && repeatCount == 0) {
                    repeatSeekTo(REPEAT_DOWN, false, repeatCount);
                } else if (isKeyDown && repeatCount > 0) {
                    repeatSeekTo(REPEAT_ON, false, repeatCount);
                } else if (!isKeyDown) {
                    repeatSeekTo(REPEAT_UP, false, repeatCount);
                }
                break;

            default:
                isHandled = false;
                break;
        }

        return isHandled;
    }

    public boolean isBookmarkValid() {
        return mChecker.isBookmarkValid();
    }

    /**
     * True for any scheme starting with "http", so both http and https count as streaming; a null
     * uri or scheme gives false.
     */
    public boolean getStreamingPlayerType(Uri uri) {
        if (uri == null) {
            return false;
        }
        String scheme = uri.getScheme();
        return scheme != null && scheme.startsWith("http");
    }

    /**
     * Stop, reset and release are each gated by the checker. destroy then removes listeners and
     * may try stop and release again, depending on what the checker then reports.
     */
    public void destroyForStreaming(){
        if(mMediaPlayer != null) {
            if (mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_STOP)) {
                mMediaPlayer.stop();
            }

            if (mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_RESET)) {
                mMediaPlayer.reset();
            }

            if (mChecker.canDoAction(MediaPlayerStateChecker.MEDIAPLAYER_RELEASE)) {
                mMediaPlayer.release();
            }

            destroy();
        }
    }

    /**
     * Clears all six callbacks that setPlayerListner installs; destroy calls this before stopping.
     */
    public void removeListener(){
        if(mMediaPlayer != null) {
            mMediaPlayer.setOnCompletionListener(null);
            mMediaPlayer.setOnPreparedListener(null);
            mMediaPlayer.setOnErrorListener(null);
            mMediaPlayer.setOnInfoListener(null);
            mMediaPlayer.setOnBufferingUpdateListener(null);
            mMediaPlayer.setOnSeekCompleteListener(null);
        }
    }
}
