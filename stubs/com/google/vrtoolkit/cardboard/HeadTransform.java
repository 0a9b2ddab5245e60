// Stand-in for the VR SDK's HeadTransform (device host); not the real SDK.
// The head pose of one frame: Euler angles and the head view matrix built from them.
package com.google.vrtoolkit.cardboard;

import android.opengl.Matrix;

public class HeadTransform {
    private final float[] mEuler = new float[3];
    final float[] mHeadView = new float[16];

    HeadTransform() {
        set(0f, 0f, 0f);
    }

    /**
     * Sets the pose from pitch (about x, up positive), yaw (about y, left positive) and roll
     * (about z), in radians. The head's rotation is yaw, then pitch, then roll; the view matrix
     * is its inverse (transpose).
     */
    void set(float pitch, float yaw, float roll) {
        mEuler[0] = pitch;
        mEuler[1] = yaw;
        mEuler[2] = roll;
        float[] yawM = new float[16];
        float[] pitchM = new float[16];
        float[] rollM = new float[16];
        float[] tmp = new float[16];
        float[] head = new float[16];
        Matrix.setRotateM(yawM, 0, (float) Math.toDegrees(yaw), 0f, 1f, 0f);
        Matrix.setRotateM(pitchM, 0, (float) Math.toDegrees(pitch), 1f, 0f, 0f);
        Matrix.setRotateM(rollM, 0, (float) Math.toDegrees(roll), 0f, 0f, 1f);
        Matrix.multiplyMM(tmp, 0, yawM, 0, pitchM, 0);
        Matrix.multiplyMM(head, 0, tmp, 0, rollM, 0);
        Matrix.transposeM(mHeadView, 0, head, 0);
    }

    /** Pitch at [offset], yaw at [offset + 1], roll at [offset + 2], in radians. */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        System.arraycopy(mEuler, 0, eulerAngles, offset, 3);
    }
}
