/*
 * Runs the app on one video under Robolectric and reports what happened. The video path comes from
 * the video system property; without it, a 64-byte file of zeros is made in the temp directory.
 * The duration, is360, 3DType and seconds properties feed the Host and the launch extras. After
 * the set run time it reads the shadow player's state and position, pauses and stops the activity,
 * then prints the URI, the bookmark and date_played columns, and each log line whose tag starts
 * with [LGHMD].
 */
package com.lge.hmdplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Starts the app on a video under Robolectric, as Android would, and prints what happened:
 *   mvn -q test -Dtest=StartApp -Dvideo=FILE [-Dduration=MS] [-Dis360=true] [-D3DType=1] [-Dseconds=N]
 * With no video named, it plays a small file of its own.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        String path = System.getProperty("video");
        File video;
        if (path == null) {
            video = File.createTempFile("sample", ".mp4");
            try (FileOutputStream out = new FileOutputStream(video)) {
                out.write(new byte[64]);
            }
        } else {
            video = new File(path).getAbsoluteFile();
        }
        Host host = new Host(video, Integer.getInteger("duration", 600000), 0);
        Bundle extras = new Bundle();
        // Each extra is added only when its property is given, so otherwise the app sees no value
        // for it; Boolean.getBoolean reads true only for the text true.
        if (System.getProperty("is360") != null) {
            extras.putBoolean("is360", Boolean.getBoolean("is360"));
        }
        if (System.getProperty("3DType") != null) {
            extras.putInt("3DType", Integer.getInteger("3DType"));
        }

        host.start(extras);
        host.run(Integer.getInteger("seconds", 3) * 1000L);
        // State and position are read before the pause and stop below, so they show playback as it
        // ran.
        ShadowMediaPlayer.State state = host.shadowPlayer().getState();
        int position = host.shadowPlayer().getCurrentPositionRaw();
        host.controller.pause().stop();

        System.out.println("video:    " + video + " as " + host.uri);
        System.out.println("player:   " + state + " at " + position + " ms");
        System.out.println("bookmark: " + host.column("bookmark") + " ms, date_played: " + host.column("date_played"));
        System.out.println("log:");
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            if (item.tag.startsWith("[LGHMD]")) {
                System.out.println("  " + item.tag + " " + item.msg);
            }
        }
        // Passes only if playback reached STARTED and the position moved past zero during the run.
        assertEquals(ShadowMediaPlayer.State.STARTED, state);
        assertTrue(position > 0);
    }
}
