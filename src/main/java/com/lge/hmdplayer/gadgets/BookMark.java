/*
 * Stores and reads a video's resume position in the media provider's bookmark column for a content
 * URI, and marks a URI as just played. Both setters write the position as a string through the
 * content resolver and skip URIs whose scheme is android.resource; the form that takes a duration
 * stores zero near the end. getBookMark reads from a caller-positioned cursor when one is given,
 * or queries the URI itself when the cursor is null, and drops a bookmark larger than the
 * duration. setNowPlaying broadcasts the URI, then updates date_played on a background thread.
 */
package com.lge.hmdplayer.gadgets;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.database.sqlite.SqliteWrapper;
import com.lge.hmdplayer.util.VLog;

public class BookMark {
    private final static String TAG = "BookMark";
    private final static String RETAIL_MODE_URI_SCHEME = "android.resource";
    /**
     * If the time left until duration is below this value, the duration-aware setter stores 0
     * instead of timems.
     */
    private static final int NEAR_EOF = 1000;

    private Context mContext;

    public BookMark(Context c) {
        mContext = c;
    }

    /**
     * Returns false with no provider call when the URI is null or uses the android.resource
     * scheme; otherwise true unless update returns -1, so an update that matches 0 rows still
     * reports true.
     */
    public boolean setBookMark(Uri currentUri, int timems) {
        boolean iResult = false;
        if ((currentUri != null)) {
            String scheme = currentUri.getScheme();
            // equalsIgnoreCase on the constant accepts a null scheme and returns false, so a URI
            // with no scheme still goes on to the update.
            if (!RETAIL_MODE_URI_SCHEME.equalsIgnoreCase(scheme)) {
                ContentValues cv = new ContentValues();
                cv.put("bookmark", Integer.toString(timems)); // MediaStore.Video.Media.BOOKMARK;
                VLog.d(TAG, "setBookMark uri = " + currentUri.toString() + " bookmark = " + timems);
                int result = mContext.getContentResolver().update(currentUri, cv, null, null);
                if (result != -1) {
                    iResult = true;
                }
            }
        }
        return iResult;
    }

    public boolean setBookMark(Uri currentUri, int timems, int duration) {
        boolean iResult = false;
        // Example: duration 120000 and timems 119200 leave 800, which is under 1000, so 0 is
        // stored; timems 100000 is stored as is. A timems past the duration gives a negative
        // difference and also stores 0.
        int bookmark = timems;
        // A position this close to the end is not kept as a bookmark
        if (duration - timems < NEAR_EOF) {
            bookmark = 0;
        }
        if ((currentUri != null)) {
            String scheme = currentUri.getScheme();
            if (!RETAIL_MODE_URI_SCHEME.equalsIgnoreCase(scheme)) {
                ContentValues cv = new ContentValues();
                cv.put("bookmark", Integer.toString(bookmark)); // MediaStore.Video.Media.BOOKMARK;
                VLog.d(TAG, "setBookMark uri = " + currentUri.toString() + " bookmark = " + timems);
                int result = mContext.getContentResolver().update(currentUri, cv, null, null);
                if (result != -1) {
                    iResult = true;
                }
            }
        }
        return iResult;
    }


    /**
     * Returns 0 when the URI is null, when nothing is read, on a query error, or when the bookmark
     * is larger than the duration. A non-null cursor must already sit on the wanted row; one
     * placed before the first or after the last row returns 0 and does not fall back to a query.
     */
    public int getBookMark(Uri currentUri, Cursor c) {
        int bookmark = 0;
        if (currentUri != null) {
            if (c != null && c.getPosition() != -1 && c.getPosition() < c.getCount()) {
                int duration = c.getInt(c.getColumnIndex("duration"));
                bookmark = c.getInt(c.getColumnIndex("bookmark"));
                int id = c.getInt(c.getColumnIndex("_id"));
                VLog.d(TAG, "getBookMark uri = " + currentUri.toString() + " bookmark = " + bookmark + " duration = " + duration + " id =  " + id);
                // A bookmark equal to the duration is kept; only a larger one is reset.
                if (duration < bookmark) {
                    bookmark = 0;
                }
            } else if (c == null) {
                Cursor cursor = null;
                try {
                    // Only duration and bookmark are requested, and only the first row is read.
                    cursor = mContext.getContentResolver().query(currentUri, new String[]{
                                    MediaStore.Video.Media.DURATION,
                                    MediaStore.Video.Media.BOOKMARK},
                            null, null, null);
                    if (cursor != null && cursor.getCount() > 0 &&
                            cursor.moveToFirst()) {
                        int duration = cursor.getInt(
                                cursor.getColumnIndex(MediaStore.Video.Media.DURATION));
                        bookmark = cursor.getInt(
                                cursor.getColumnIndex(MediaStore.Video.Media.BOOKMARK));
                        VLog.d(TAG, "getBookMark uri = " + currentUri.toString() + " bookmark = " + bookmark + " duration = " + duration);
                        if (duration < bookmark) {
                            bookmark = 0;
                        }
                    }
                } catch (Exception e) {
                    VLog.e(TAG, e.toString());
                    bookmark = 0;
                } finally {
                    if (cursor != null && !cursor.isClosed()) {
                        cursor.close();
                    }
                }
            }// end of else if(c == null)
        }
        return bookmark;
    }

    /**
     * The broadcast is sent on the caller's thread before the update. Each call starts a new
     * thread for the date_played write, and its exceptions are only logged.
     */
    public void setNowPlaying(final Uri currentUri) {
        VLog.p(TAG, "setNowPlaying uri = " + currentUri);

        sendBroadcastForNowPlaying(currentUri);
        final ContentValues cv = new ContentValues();
        cv.clear();
        cv.put("date_played",
                System.currentTimeMillis());

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    SqliteWrapper.update(mContext, mContext.getContentResolver(),
                            currentUri, cv, null, null);
                } catch (SQLiteException e) {
                    VLog.e(TAG, e.getLocalizedMessage());
                } catch (Exception e) {
                    VLog.e(TAG, e.getLocalizedMessage());
                }
            }
        }).start();
    }

    private void sendBroadcastForNowPlaying(Uri currentUri) {
        // The played URI travels as the intent data, with is_from_vr set to true.
        Intent intent = new Intent("com.lge.videoplayer.intent.action.UPDATE_RECENT_VIDEO", currentUri);
        intent.putExtra("is_from_vr", true);
        mContext.sendBroadcast(intent);
    }
}
