/*
 * Wraps an Intent and reads its extras, returning the given default only when the key is absent; a
 * key that is present goes to the Intent's own typed getter.
 */
package com.lge.hmdplayer;

import android.content.Intent;
import android.net.Uri;

public class IntentData {

    private final String EXTRA_IS360VIDEO = "is360";
    private final String EXTRA_360D_TYPE = "3DType";

    private Intent mIntent;

    public IntentData(Intent intent) {
        mIntent = intent;
    }

    public Uri getData() {
        return mIntent.getData();
    }

    public int getIntExtra(String key) {
        // A missing key gives -1 here, whereas get3DType asks for 0.
        return getIntExtra(key, -1);
    }

    public int getIntExtra(String key, int defaultVal) {
        return mIntent.hasExtra(key) ? mIntent.getIntExtra(key, defaultVal) : defaultVal;
    }

    public String getStringExtra(String key) {
        // Absent keys give null.
        return mIntent.hasExtra(key) ? mIntent.getStringExtra(key) : null;
    }

    public boolean getBooleanExtra(String key, boolean defValue) {
        return mIntent.hasExtra(key) ? mIntent.getBooleanExtra(key, defValue) : defValue;
    }

    public boolean getBooleanExtra(String key) {
        return getBooleanExtra(key, false);
    }

    public boolean is360Content() {
        return getBooleanExtra(EXTRA_IS360VIDEO, false);
    }

    public int get3DType() {
        return getIntExtra(EXTRA_360D_TYPE, 0);
    }
}
