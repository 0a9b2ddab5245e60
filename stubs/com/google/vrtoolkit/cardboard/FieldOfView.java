// Stand-in for the VR SDK's FieldOfView (device host); not the real SDK.
// The half-angles of one eye's view, in degrees.
package com.google.vrtoolkit.cardboard;

public class FieldOfView {
    private final float mLeft;
    private final float mRight;
    private final float mBottom;
    private final float mTop;

    FieldOfView(float left, float right, float bottom, float top) {
        mLeft = left;
        mRight = right;
        mBottom = bottom;
        mTop = top;
    }

    public float getLeft() {
        return mLeft;
    }

    public float getRight() {
        return mRight;
    }

    public float getBottom() {
        return mBottom;
    }

    public float getTop() {
        return mTop;
    }
}
