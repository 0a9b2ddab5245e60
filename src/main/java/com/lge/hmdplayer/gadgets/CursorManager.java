/*
 * Loads the external video list from MediaStore asynchronously, limited to one bucket if one is
 * given, and after each load checks on a worker thread whether any row's DATA path equals the
 * given path. The constructor starts the first query, and reload stores a listener and runs
 * another. Each completed query replaces mCursor through mQueryCompleteListener, which starts a
 * CursorCompareThread unless one is still alive. That thread reports the result to the reload
 * listener and clears it. closeCursor interrupts the thread and closes the cursor;
 * getContentListCursor returns null until a query completes.
 */
package com.lge.hmdplayer.gadgets;

import android.content.AsyncQueryHandler;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.lge.hmdplayer.util.VLog;

public class CursorManager {
    private static final String TAG = "CursorManager";
    /**
     * Passed as the query token; the completion path never checks it.
     */
    private static final int TOKEN = 20151107;
    private Context mContext;
    /**
     * DATA is the column the compare thread matches against mPath.
     */
    private final String[] mProjection = {
            MediaStore.Video.Media._ID,
            MediaStore.Video.Media.DATA,
            MediaStore.Video.Media.TITLE,
            MediaStore.Video.Media.SIZE,
            "title_key",
            MediaStore.Video.Media.BUCKET_ID,
            MediaStore.Video.Media.DURATION,
            MediaStore.Video.Media.MIME_TYPE,
            MediaStore.Video.Media.BOOKMARK,
            MediaStore.Video.Media.RESOLUTION,
            "camera_mode"
    };

    private int mBucketID;
    private String mSortOrder;
    private Cursor mCursor;
    private CursorCompareThread mCursorCompareThread;
    private String mPath;

    public interface ReloadCompleteListener {
        void onReloadComplete(boolean ret);
    }

    public interface QueryCompleteListener {
        void onQueryComplete(int token, Object cookie, Cursor cursor);
    }

    private ReloadCompleteListener mReloadListener = null;
    private QueryCompleteListener mQueryCompleteListener = new QueryCompleteListener() {
        @Override
        public void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mCursor = cursor;
            // A failed query delivers no cursor; the compare thread then reports no match.
            VLog.d(TAG, "mCursor = " + (mCursor != null ? mCursor.getCount() : null));
            // Only one compare thread runs at a time; while one is alive, a newly delivered cursor
            // starts no new check.
            if ((mCursorCompareThread == null) || (!mCursorCompareThread.isAlive())) {
                mCursorCompareThread = new CursorCompareThread();
                mCursorCompareThread.start();
            }
        }
    };

    public CursorManager(Context context, String path, int bucketid, String sortorder) {
        mContext = context;
        mBucketID = bucketid;
        mSortOrder = sortorder;
        mPath = path;
        new QueryHandler(mContext, mQueryCompleteListener).queryAsync();
    }

    /**
     * The listener is held until a compare thread reports and then cleared, so it hears at most
     * one result; a second reload before then replaces it.
     */
    public void reload(ReloadCompleteListener reloadCompleteListener) {
        mReloadListener = reloadCompleteListener;
        new QueryHandler(mContext, mQueryCompleteListener).queryAsync();
    }

    public Cursor getContentListCursor() {
        return mCursor;
    }

    /**
     * Interrupting stops the scan at its next loop check without a report, so a pending reload
     * listener gets no answer.
     */
    public void closeCursor() {
        VLog.d(TAG);
        if ((mCursorCompareThread != null) && (mCursorCompareThread.isAlive())) {
            mCursorCompareThread.interrupt();
            mCursorCompareThread = null;
        }

        if (mCursor != null) {
            mCursor.close();
            mCursor = null;
        }
    }

    public class QueryHandler extends AsyncQueryHandler {
        private QueryCompleteListener mQueryCompleteListener;

        public QueryHandler(Context context, QueryCompleteListener queryCompleteListener) {
            super(context.getContentResolver());
            // QueryHandler declares no mContext, so this assigns the enclosing CursorManager's
            // field.
            mContext = context;
            mQueryCompleteListener = queryCompleteListener;
        }

        public void queryAsync() {
            String selection = null;
            try {
                // -1 means no bucket filter; otherwise bucket 12345 gives the selection bucket_id
                // = '12345'.
                if (mBucketID != -1) {
                    selection = MediaStore.Video.Media.BUCKET_ID
                            + " = '" + mBucketID + "'";
                }

                VLog.d(TAG, "QueryStart");
                // AsyncQueryHandler runs the query off the calling thread and calls
                // onQueryComplete on the thread of its handler.
                startQuery(TOKEN, null, MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                        mProjection, selection, null, mSortOrder);

            } catch (Exception ex) {
                // A query that fails to start is only logged, so no cursor arrives and no reload
                // result is reported.
                VLog.e(TAG, "error");
            }
        }

        @Override
        protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
            mQueryCompleteListener.onQueryComplete(token, cookie, cursor);
        }
    }

    private class CursorCompareThread extends Thread {
        @Override

        public void run() {
            // An empty or null result holds no match and reports false. A missing DATA column
            // below returns without calling the reload listener.
            if (mCursor == null || mCursor.getCount() == 0) {
                if (mReloadListener != null) {
                    mReloadListener.onReloadComplete(false);
                    mReloadListener = null;
                }
                return;
            }
            // The scan starts from the first row, whatever position the cursor was left at.
            mCursor.moveToFirst();
            int iOfData = mCursor.getColumnIndex(MediaStore.MediaColumns.DATA);
            if (-1 == iOfData) {
                VLog.e(TAG, "iOfData is -1");
                return;
            }
            try {
                // The loop tests for interruption before moving to the next row, so an interrupt
                // ends it after the current row without a report.
                do {
                    // This is an exact string match. The first match reports true.
                    // A row without a path matches nothing.
                    if (mPath != null && mPath.equals(mCursor.getString(iOfData))) {
                        if (mReloadListener != null) {
                            mReloadListener.onReloadComplete(true);
                            mReloadListener = null;
                        }
                        return;
                    }
                } while (!Thread.currentThread().isInterrupted() && mCursor.moveToNext());

                // No row matched, so the listener receives false.
                if (mReloadListener != null) {
                    mReloadListener.onReloadComplete(false);
                    mReloadListener = null;
                }
            } catch (Exception e) {
                // An exception during the scan is only printed, and the listener is not called.
                e.printStackTrace();
            }
        }
    }
}
