/*
 * Stand-in for the system's media store (authority "media"), which a device provides and this
 * host lacks: one SQLite table of videos with the columns the player reads and writes, served as
 * content://media/external/video/media and content://media/external/video/media/<id>.
 */
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class MediaProvider extends ContentProvider {
    private static final String TABLE = "video";
    private static final int VIDEOS = 1;
    private static final int VIDEO_ID = 2;
    /**
     * Only these two video paths match; any other media URI, such as images or audio, fails in
     * check with IllegalArgumentException, whereas the device's media store serves those too.
     */
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("media", "external/video/media", VIDEOS);
        MATCHER.addURI("media", "external/video/media/#", VIDEO_ID);
    }

    private SQLiteOpenHelper mHelper;

    @Override
    public boolean onCreate() {
        // A null database name gives an in-memory database, so every row is lost when the process
        // ends, whereas the device's media store keeps its database on disk.
        mHelper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, title TEXT, _size INTEGER, title_key TEXT, bucket_id INTEGER,"
                        + " duration INTEGER, mime_type TEXT, bookmark INTEGER, resolution TEXT,"
                        + " camera_mode INTEGER, date_played INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Narrows the selection to the row an item URI names. */
    private static String where(Uri uri, String selection) {
        if (MATCHER.match(uri) == VIDEO_ID) {
            String byId = "_id = " + ContentUris.parseId(uri);
            return TextUtils.isEmpty(selection) ? byId : byId + " AND (" + selection + ")";
        }
        return selection;
    }

    private static void check(Uri uri) {
        if (MATCHER.match(uri) == UriMatcher.NO_MATCH) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        check(uri);
        return mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        check(uri);
        long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
        return ContentUris.withAppendedId(Uri.parse("content://media/external/video/media"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        check(uri);
        return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection),
                selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        check(uri);
        return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) == VIDEO_ID ? "vnd.android.cursor.item/video"
                : "vnd.android.cursor.dir/video";
    }
}
