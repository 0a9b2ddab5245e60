// Stand-in for the VR SDK's Eye (device host); not the real SDK.
// One eye of a frame: which eye, its view matrix and its field of view.
package com.google.vrtoolkit.cardboard;

public class Eye {
    public static class Type {
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int mType;
    private final float[] mEyeView = new float[16];
    private final FieldOfView mFov;

    Eye(int type, FieldOfView fov) {
        mType = type;
        mFov = fov;
    }

    public int getType() {
        return mType;
    }

    /** The callers multiply into this array, so the host refills it every frame. */
    public float[] getEyeView() {
        return mEyeView;
    }

    public FieldOfView getFov() {
        return mFov;
    }
}
