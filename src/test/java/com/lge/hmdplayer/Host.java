package com.lge.hmdplayer;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import com.android.providers.media.MediaProvider;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDisplayManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * Does the device's part around the app, no more: the media store with a row for the video, the
 * video known to the player with its duration, the sticky battery state, the HMD's display, the
 * rotation-vector sensor, and the VIEW intent that starts the app.
 */
public class Host {
    public final Context context = RuntimeEnvironment.getApplication();
    public final Uri uri;
    public final ShadowMediaPlayer.MediaInfo media;
    public MediaPlayer player;
    public ActivityController<? extends MediaView3D> controller;

    /** A local video under the media store, with its MediaStore bookmark. */
    public Host(File file, int durationMs, int bookmark) {
        Robolectric.setupContentProvider(MediaProvider.class, "media");
        ContentValues row = new ContentValues();
        row.put("_data", file.getAbsolutePath());
        row.put("title", file.getName());
        row.put("_size", file.length());
        row.put("bucket_id", file.getParent().hashCode());
        row.put("duration", durationMs);
        row.put("mime_type", "video/mp4");
        row.put("bookmark", bookmark);
        this.uri = context.getContentResolver().insert(
                Uri.parse("content://media/external/video/media"), row);
        this.media = registerMedia(uri, durationMs);
        setUpDevice();
    }

    /** Any other URI (a stream, a resource), known to the player only. */
    public Host(Uri uri, int durationMs) {
        this.uri = uri;
        this.media = registerMedia(uri, durationMs);
        setUpDevice();
    }

    private ShadowMediaPlayer.MediaInfo registerMedia(Uri uri, int durationMs) {
        ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(durationMs, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), info);
        ShadowMediaPlayer.setCreateListener((p, shadow) -> player = p);
        return info;
    }

    private void setUpDevice() {
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 80).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ShadowDisplayManager.addDisplay("w1920dp-h1080dp");
        SensorManager sensors = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensors).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ROTATION_VECTOR));
    }

    public MediaView3D start(Bundle extras) {
        return start(MediaView3D.class, extras);
    }

    public <T extends MediaView3D> T start(Class<T> activity, Bundle extras) {
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setClass(context, activity);
        if (extras != null) {
            intent.putExtras(extras);
        }
        ActivityController<T> c = Robolectric.buildActivity(activity, intent).setup();
        controller = c;
        run(500);
        return c.get();
    }

    /**
     * Lets ms of device time pass on the main looper, in frame-sized steps, giving the app's
     * background threads a moment each step.
     */
    public void run(long ms) {
        for (long t = 0; t < ms; t += 16) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            try {
                Thread.sleep(1);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Runs on in frame steps until done holds, giving the app's threads up to 10 s of real time,
     * however busy the machine.
     */
    public void runUntil(BooleanSupplier done) {
        long deadline = System.nanoTime() + 10_000_000_000L;
        while (!done.getAsBoolean() && System.nanoTime() < deadline) {
            run(16);
        }
    }

    public HostShadows.FramePlayer shadowPlayer() {
        return Shadow.extract(player);
    }

    /**
     * Turns the head, yaw left-positive and pitch up-positive in radians, as a rotation-vector
     * reading, and lets 64 ms pass. The first reading after a resume is taken as forward.
     */
    public void look(double yaw, double pitch) {
        // The phone's x is the head's up, its -z the head's forward; the world is east-north-up.
        double[] x = {Math.sin(yaw) * Math.sin(pitch), -Math.cos(yaw) * Math.sin(pitch), Math.cos(pitch)};
        double[] z = {Math.sin(yaw) * Math.cos(pitch), -Math.cos(yaw) * Math.cos(pitch), -Math.sin(pitch)};
        double[] y = {z[1] * x[2] - z[2] * x[1], z[2] * x[0] - z[0] * x[2], z[0] * x[1] - z[1] * x[0]};
        double w = Math.sqrt(1 + x[0] + y[1] + z[2]) / 2;
        SensorManager sm = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sm.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR))
                .setValues(new float[] {(float) ((y[2] - z[1]) / (4 * w)), (float) ((z[0] - x[2]) / (4 * w)),
                        (float) ((x[1] - y[0]) / (4 * w)), (float) w})
                .build());
        run(64);
    }

    /** A field of the app's, where nothing public shows it. */
    public static Object field(Object owner, String name) {
        return ReflectionHelpers.getField(owner, name);
    }

    /** A column of the video's media store row. */
    public String column(String name) {
        try (Cursor c = context.getContentResolver().query(uri, new String[] {name}, null, null, null)) {
            return c != null && c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
