/*
 * Resolves a media Uri to a file path. getContentPath computes the path on first use and keeps it:
 * a file-scheme Uri yields its path directly, and a content-scheme Uri is queried through the
 * ContentResolver for the MediaStore DATA column. Only a non-null result is kept, so a Uri that
 * resolves to null is looked up again on each call.
 */
package com.lge.hmdplayer;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.MediaStore;

import com.lge.hmdplayer.util.VLog;

/**
 * Holds extra content uri information.<p>
 */
public class ContentUri {

    private final static String TAG = "ContentUri";
    private Context mContext;
    private Uri mContentUri;
    private String mContentPath;

    public ContentUri(Context context, Uri uri) {
        mContext = context;
        mContentUri = uri;
        VLog.d(TAG, "ContentUri." + mContentUri);
    }

    public Uri getContentUri() {
        return mContentUri;
    }

    public String getContentPath() {
        if (mContentPath == null) {
            mContentPath = getFilePath(mContentUri);
        }
        VLog.d(TAG, "mContentPath." + mContentPath);
        return mContentPath;
    }

    /**
     * this value covers file, content schemes.
     *
     * @param uri
     * @return file path
     */
    private String getFilePath(Uri uri) {
        String filePath = null;
        if (uri != null) {
            String scheme = uri.getScheme();
            // Schemes are compared ignoring case, and any other scheme (for example http) leaves
            // the path null.
            if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(scheme)) {
                filePath = uri.getPath();
            } else if (ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(scheme)) {
                filePath = getFilePathFromUri(uri);
            }
        }
        return filePath;
    }

    private String getFilePathFromUri(Uri uri) {
        String fileName = null;

        String[] projection = {
                MediaStore.MediaColumns.DATA
        };

        Cursor cursor = null;
        try {
            /* get file path from uri */
            cursor = mContext.getContentResolver().query(uri, projection, null, null, null);
            // Only the first row is read, and an empty or null cursor gives null.
            if (null != cursor && cursor.moveToFirst()) {
                int idx = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                // getColumnIndex returns -1 when the provider does not supply the DATA column,
                // which also gives null.
                if (idx != -1) {
                    fileName = cursor.getString(idx);
                }
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return fileName;
    }

}
