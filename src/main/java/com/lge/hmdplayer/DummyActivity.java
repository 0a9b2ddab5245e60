/*
 * Forwards its own launch intent, with action, data and extras unchanged, to MediaView3D by
 * changing only its target class, then finishes so it leaves no screen behind.
 */
package com.lge.hmdplayer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.lge.hmdplayer.util.VLog;

public class DummyActivity extends Activity {
    private final static String TAG = "DummyActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        VLog.d(TAG, "dummy activity created, finish activity");

        Intent intent = getIntent();
        intent.setClass(this, MediaView3D.class);
        startActivity(intent);
        finish();
    }
}
