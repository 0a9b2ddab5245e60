/*
 * Wraps the vendor DRM library for playback: it checks whether a file's rights allow playing it,
 * opens a decryption session for the file being played, and reports elapsed playback time against
 * those rights. checkDrmInfo works on its own session in mCheckSession. createDecryptionInfo, the
 * consume methods and the timer share mPlaySession, mDrmConsumeTime and mConSumeState. The
 * expected order is createDecryptionInfo, then createConsumeInfo, then any pause/resume pairs,
 * then deleteDecryptionInfo, which reports the last stretch of time before releasing decryption.
 * Reports recur on mConsumeTimeHandler at the delay the library returns.
 */
package com.lge.hmdplayer.media;

import android.content.ComponentName;
import android.content.Context;
import android.os.Handler;

import com.lge.hmdplayer.util.VLog;
import com.lge.lgdrm.DrmContent;
import com.lge.lgdrm.DrmContentManager;
import com.lge.lgdrm.DrmContentSession;
import com.lge.lgdrm.DrmException;
import com.lge.lgdrm.DrmManager;

public class LgDrmManager {
    private static final String TAG = "LgDrmManager";
    /**
     * Session opened by createDecryptionInfo for the file being played. The consume methods and
     * the timer report against it, and deleteDecryptionInfo clears it.
     */
    private DrmContentSession mPlaySession;
    /**
     * Session used only by checkDrmInfo; each call replaces it.
     */
    private DrmContentSession mCheckSession;
    private Context mContext;
    /**
     * Set by createConsumeInfo once consumeRight returns without throwing, and cleared by
     * deleteConsumeInfo. resumeConsumeInfo and deleteConsumeInfo do nothing while it is false.
     */
    private boolean mCreateConsumeInfo = false;
    /**
     * Consume phase: 1000 before any consume call, 1001 after createConsumeInfo, 1002 after
     * resumeConsumeInfo, 1003 after pauseConsumeInfo, and 1004 after deleteConsumeInfo reports
     * time.
     */
    private int mConSumeState = 1000;
    /**
     * DRM time from which the next report measures elapsed time. A value of 0 means no report is
     * pending, which makes pause, resume and delete skip reporting.
     */
    private long mDrmConsumeTime = 0L;
    /**
     * Created with no Looper argument, so it posts to the Looper of the thread that builds this
     * object.
     */
    public Handler mConsumeTimeHandler = new Handler();

    /**
     * Timer body: each run reports time and, if the library asks, schedules itself again.
     */
    Runnable mConsumeRunnable = new Runnable() {
        @Override
        public void run() {
            sendConsumeTimeInfo();
        }
    };

    public LgDrmManager(Context activity) {
        VLog.d(TAG, "constructor");
        this.mContext = activity;
    }

    /**
     * Returns null, instead of throwing, when the library returns null or throws
     * NullPointerException or DrmException.
     */
    public DrmContentSession createDrmContentSession(String filename) {
        VLog.d(TAG, "filename : " + filename);

        assert (filename != null);
        assert (mContext != null);

        DrmContentSession session = null;
        try {
            session = DrmManager.createContentSession(filename, mContext);
            if(session != null) {
                VLog.v(TAG, "DrmManager.createContentSession = success");
            }else {
                VLog.v(TAG, "DrmManager.createContentSession = Fail");
                session = null;
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (DrmException e) {
            e.printStackTrace();
        }
        return session;
    }

    // Result codes: 2100 failure, 2101 judgeRight failed, 2102 not a DRM file, 2103 rights valid
    public int checkDrmInfo(String filename) {
        // Starts at the "rights valid" code, but every path below assigns the result.
        int drmCheckResult = 2103;

        VLog.v(TAG, "CheckDrmInfo" + filename);

        assert (filename != null);
        assert (mContext != null);

        mCheckSession = null;
        // A type of 0 means the file is not DRM-protected, so no session is opened.
        int drmType =  DrmManager.isDRM(filename);
        if(drmType == 0) {
            drmCheckResult = 2102;
        }else {
            mCheckSession = createDrmContentSession(filename);
            if(mCheckSession != null) {
                DrmContent content = mCheckSession.getSelectedContent(true);
                if(content != null) {
                    int nResult = mCheckSession.judgeRight(getPermission(content), false);

                    // Only results -1, 0, 1, 3, 8, 9, 10 and 13 are handled; any other value
                    // yields 2100.
                    switch(nResult) {
                        case -1:
                        {
                            VLog.v(TAG, "judgeRight(): FAIL");
                            drmCheckResult = 2101;
                        }
                        break;
                        case 0:
                        {
                            VLog.v(TAG, "judgeRight() : Drm.RIGHT_STATE_VALID");
                            drmCheckResult = 2103;
                        }
                        break;
                        // For the two types named in the log, the content is preprocessed and
                        // judged once more, and if it is still not valid, drmProcessInvalid_ODF
                        // re-judges it. Type 49 maps straight to 2105, and other types go through
                        // drmProcessInvalid_ETC.
                        case 1:
                        {
                            if((drmType == 12288)
                                    || (drmType == 20480)) {
                                VLog.v(TAG, "drmType == Drm.CONTENT_TYPE_DCFV2 || drmType == Drm.CONTENT_TYPE_PDCF");
                                createDrmPreprocess(filename);
                                nResult = mCheckSession.judgeRight(getPermission(content), false);
                                if(nResult == 0) {
                                    VLog.v(TAG, "judgeRight() : Drm.RIGHT_STATE_VALID" );
                                    drmCheckResult = 2103;
                                }else{
                                    drmCheckResult = drmProcessInvalid_ODF(mCheckSession, getPermission(content));
                                }
                            }else if(drmType == 49) {
                                drmCheckResult = 2105;
                            }else{
                                drmCheckResult = drmProcessInvalid_ETC(drmType);
                            }
                        }
                        break;
                        case 3:
                        {
                            VLog.v(TAG, "Content was purchased with a different SIM card. Unlock it now?");
                            drmCheckResult = 2105;
                        }
                        break;
                        case 8:
                        {
                            // The library's time is synchronised with an empty component name
                            // before returning 2105.
                            mCheckSession.syncDrmTime(new ComponentName("",""));
                            drmCheckResult = 2105;
                        }
                        break;
                        // Results 9 and 10 give 2104, which isPlayableContent still treats as
                        // playable.
                        case 9:
                        case 10:
                        {
                            drmCheckResult = 2104;
                        }
                        break;
                        case 13:
                        {
                            drmCheckResult = 2105;
                        }
                        break;
                        default:
                        {
                            VLog.e(TAG, "getSelectedContent(true): NULL");
                            drmCheckResult = 2100;
                        }
                    }
                }else {
                    VLog.e(TAG, "getSelectedContent(true): NULL");
                    drmCheckResult = 2100;
                }
            }else {
                VLog.e(TAG, "createContentSession(): NULL");
                drmCheckResult = 2100;
            }
        }

        return drmCheckResult;
    }

    /**
     * Maps the content type to the permission value passed to judgeRight: types 1, 5 and 6 give 2,
     * types 2 and 3 give 1, and type 4 gives 4. Any other type, or a null content, gives 0.
     */
    private int getPermission(DrmContent content) {
        assert(content != null);

        int nPermission = 0;

        if(content != null) {
            switch (content.getContentType()) {
            case 1:
            case 5:
            case 6:
                nPermission = 2;
                break;
            case 2:
            case 3:
                nPermission = 1;
                break;
            case 4:
                nPermission = 4;
                break;
            }
        }
        return nPermission;
    }

    /**
     * Releases any earlier play session first, so at most one is held. A new one is set up only
     * for DRM types from 16 to 20480 inclusive.
     */
    public void createDecryptionInfo(String filename) {
        VLog.v(TAG, "CreateDecryptionInfo : filename = " + filename);
        if(mPlaySession != null) {
            deleteDecryptionInfo();
        }

        if (filename != null) {
            int drmVersion = DrmManager.isDRM(filename);
            // A type of 0 (not DRM) falls below 16 and returns here, leaving mPlaySession null.
            if(drmVersion < 16 || drmVersion > 20480)
                return;

            try {
                mPlaySession = createDrmContentSession(filename);
                if (mPlaySession != null) {
                    // Decryption info is set only when permission 1 is judged valid (result 0).
                    // Otherwise the session is kept but decryption is not set up, and exceptions
                    // are only logged.
                    int nResult = mPlaySession.judgeRight(1, false /* has consent */);
                    if(nResult == 0) {
                        mPlaySession.setDecryptionInfo(false);
                        VLog.v(TAG, "mPlaySession.setDecryptionInfo(false);");
                    }
                }
            }
            catch (Exception e) {
                VLog.e(TAG, "[Error]createDecryptionInfo" + e.toString());
            }
        }
    }

    public void deleteDecryptionInfo() {
        // Must run first, while mPlaySession is still set, so the time played so far is reported
        // before the session is dropped.
        deleteConsumeInfo();

        if(mPlaySession != null) {
            VLog.v(TAG, "DeleteDecryptionInfo");
            mPlaySession.setDecryptionInfo(true);
            mPlaySession = null;
        }
    }

    /**
     * Returns false when there is no play session, when consumeRight throws, or when it returns a
     * negative value. The flags and the 1001 state are set for any value that comes back.
     */
    public boolean createConsumeInfo() {
        if(mPlaySession != null) {
            long startTime = mPlaySession.getDrmTime();
            int result = 0;

            try {
                result = mPlaySession.consumeRight(startTime, 0);
            } catch (Exception e) {
                mDrmConsumeTime = 0L;
                return false;
            }

            mConSumeState = 1001;
            mCreateConsumeInfo = true;

            // A positive result is taken as seconds until the next report; for example, 30 posts
            // the timer 30000 ms later, with the start time as the mark.
            if(result > 0) {
                mDrmConsumeTime = startTime;
                mConsumeTimeHandler.postDelayed(mConsumeRunnable, (long)(result * 1000));
            }else if(result == 0) {
                mDrmConsumeTime = 0L;
            }else{
                mDrmConsumeTime = 0L;
                VLog.e(TAG, "CreateConsumeInfo = " + result);
                return false;
            }

            return true;
        }else {
            return false;
        }
    }

    /**
     * Reports the time from the mark to now and stops the timer, then lets createConsumeInfo start
     * afresh.
     */
    public void deleteConsumeInfo() {
        if(!mCreateConsumeInfo) {
            return;
        }

        if(mPlaySession != null) {
            // pauseConsumeInfo has already reported up to the pause while leaving the mark in
            // place. Zeroing the mark here keeps that interval from being reported twice.
            if(mConSumeState == 1003)
                mDrmConsumeTime = 0L;

            if(mDrmConsumeTime != 0L) {
                long endTime = mPlaySession.getDrmTime();
                mPlaySession.consumeRight(0, endTime - mDrmConsumeTime);
                mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
                mDrmConsumeTime = 0L;
                mConSumeState = 1004;
            }else {
                VLog.i(TAG, "DeleteConsumeInfo : NONE (mDrmConsumeTime == 0) " );
            }
            // Only cleared when a play session exists; with none, the flag stays set.
            mCreateConsumeInfo = false;
        }
    }

    /**
     * Reports the time from the mark to now (for example, mark 100 and now 160 reports 60), then
     * marks the state paused. The mark is kept non-zero so resumeConsumeInfo's check passes, and a
     * second pause in a row does nothing.
     */
    public void pauseConsumeInfo() {
        VLog.i(TAG);
        if(mPlaySession != null && mDrmConsumeTime != 0L && mConSumeState != 1003) {
            mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
            long nCurrentTime = mPlaySession.getDrmTime();
            long nConsumeTime = nCurrentTime - mDrmConsumeTime;
            // A zero or negative span is not reported, but the state still becomes paused.
            if(nConsumeTime > 0) {
                try {
                    mPlaySession.consumeRight(0, nConsumeTime);
                }
                catch (Exception e) {
                    VLog.e(TAG, "[Error]PauseConsumeInfo" + e.toString());
                }
            }
            mConSumeState = 1003;
        }
    }

    /**
     * States 1001 and 1002 are refused, and 1004 always comes with a cleared flag and a zero mark,
     * so only a paused session (1003) resumes. The mark restarts at the current DRM time, and the
     * first report comes 1000 ms later.
     */
    public void resumeConsumeInfo() {
        VLog.i(TAG);
        if(mCreateConsumeInfo == true && mPlaySession != null &&
                (mDrmConsumeTime != 0L) && (mConSumeState != 1002 && mConSumeState != 1001)) {
            mDrmConsumeTime = mPlaySession.getDrmTime();
            mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
            mConsumeTimeHandler.postDelayed(mConsumeRunnable, (long)(1000));
            mConSumeState = 1002;
        }
    }

    /**
     * Playable when the check returns 2103 (rights valid), 2102 (not DRM) or 2104. Every other
     * code, including 2105, returns false, and each call replaces mCheckSession.
     */
    public boolean isPlayableContent(String filePath) {
        int drmCheckResult = checkDrmInfo(filePath);
        if( drmCheckResult == 2103 ||
            drmCheckResult == 2102 ||
            drmCheckResult == 2104) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Any non-zero type from the library counts as DRM content.
     */
    public boolean isDrmContent(String filePath) {
        int drmVersion = DrmManager.isDRM(filePath);
        return (drmVersion == 0) ? false : true;
    }

    /**
     * Judges again with the second argument true. A result of -1 gives 2101, and results 1, 5, 6
     * and 7 give 2105. Any other result, including 0, or a null session gives 2100.
     */
    private int drmProcessInvalid_ODF(DrmContentSession session, int nPermission) {

        assert(session != null);
        int nResult = 2100;

        if(session != null) {
            int nDrmResult = session.judgeRight(nPermission, true);
            switch(nDrmResult) {
                case -1:
                {
                    nResult = 2101;
                }
                break;
                case 1:
                {
                    nResult = 2105;
                }
                break;
                case 5:
                {
                    VLog.v(TAG, "judgeRight(true) : trusted URL");
                    nResult = 2105;
                }
                break;
                case 6:
                {
                    VLog.v(TAG, "judgeRight(true) : unreliable URL. Request user's confirmation");
                    nResult = 2105;
                }
                break;
                case 7:
                {
                    VLog.v(TAG, "judgeRight(true) : Roaming network. Request user's confirmation");
                    nResult = 2105;
                }
                break;
            }
        }
        return nResult;
    }

    /**
     * Only the listed DRM types map to 2105; every other type logs an error and gives 2100.
     */
    private int drmProcessInvalid_ETC(int drmType) {
        int nResult = 2100;

        switch(drmType) {
            case 81:
            case 768:
            case 769:
            case 770:
            case 1281:
                nResult = 2105;
                break;
            default:
                VLog.e(TAG, "drmProcessInvalid_ETC : DRM_RESULT_UNKNOWN_ERROR");
                nResult = 2100;
        }
        return nResult;
    }

    /**
     * Asks the library to preprocess distributed content for the file. Failures are only printed,
     * so checkDrmInfo's second judgeRight runs regardless.
     */
    private void createDrmPreprocess(String filename) {
        try {
            DrmContentManager contentManager = DrmManager.createContentManager(filename);
            if(contentManager != null) {
                contentManager.preprocessDistributeContent();
            }
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (DrmException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the time since the mark. A positive result moves the mark to now and re-posts the
     * timer that many seconds later. A result of 0 or below stops the timer and zeroes the mark,
     * which ends reports and blocks resumeConsumeInfo until createConsumeInfo runs again.
     */
    private void sendConsumeTimeInfo() {
        if(mPlaySession != null) {
            long nCurTime = mPlaySession.getDrmTime();
            int nConsumeResult = mPlaySession.consumeRight(0, nCurTime - mDrmConsumeTime);
            if(nConsumeResult > 0) {
                VLog.v(TAG, "sendConsumeTimeInfo : consumeRight result = "+nConsumeResult);
                mDrmConsumeTime = nCurTime;
                // Removes any pending copy so only one report is queued at a time.
                mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
                mConsumeTimeHandler.postDelayed(mConsumeRunnable, (long)(nConsumeResult * 1000));
            }else if(nConsumeResult == 0) {
                VLog.v(TAG, "sendConsumeTimeInfo : consumeRight result = "+nConsumeResult);
                mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
                mDrmConsumeTime = 0L;
            }else {
                VLog.e(TAG, "sendConsumeTimeInfo : consumeRight result = "+nConsumeResult);
                mConsumeTimeHandler.removeCallbacks(mConsumeRunnable);
                mDrmConsumeTime = 0L;
            }
        }
    }
}
