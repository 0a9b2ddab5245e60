// Stand-in for the phone maker's SqliteWrapper (com.lge.database.sqlite); not the maker's code.
// Hands the update on to the content resolver.
package com.lge.database.sqlite;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

public final class SqliteWrapper {
    private SqliteWrapper() {
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        return resolver.update(uri, values, where, selectionArgs);
    }
}
