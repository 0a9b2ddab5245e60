/*
 * Logs a debug message on creation, then hands onCreate to MediaView3D; all other behavior is
 * inherited unchanged.
 */
package com.lge.hmdplayer;

import android.os.Bundle;

import com.lge.hmdplayer.util.VLog;

public class StreamingPlayer3D extends MediaView3D {

	public static final String TAG = "StreamingPlayer3D";

	@Override
	public void onCreate(Bundle savedInstance) {
		VLog.d(TAG, "is Streaming");
		super.onCreate(savedInstance);
	}
}
