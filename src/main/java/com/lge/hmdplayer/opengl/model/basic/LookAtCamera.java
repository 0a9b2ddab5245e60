/*
 * Maintains a camera's view and projection transforms as Android column-major 4x4 float arrays and
 * keeps their products current. lookAt builds the look-at matrix, and setEyeMatrix supplies an eye
 * matrix plus a copy with its x translation cleared. Both then rebuild view = eye × look-at and
 * its absolute twin before recomputing the products. perspective and setProjectionMatrix recompute
 * the products from the projection side. In direct mode the view and projection arrays are the
 * caller's own, held by reference, and products are formed only once both are present.
 */
package com.lge.hmdplayer.opengl.model.basic;

import android.opengl.Matrix;

/**
 * Camera defined by eye, center and up vectors.
 * <p>
 * The view matrix is the eye matrix multiplied by the look-at matrix, and the view projection matrix is the
 * projection matrix multiplied by the view matrix. The "absolute" matrices are built the same way from an eye
 * matrix whose x translation is cleared.
 */
public class LookAtCamera {

    /**
     * Stored defaults for the field of view, near and far values; perspective takes its own
     * arguments and does not read them.
     */
    public static final float DEFAULT_FOV = 45.0f;
    public static final float DEFAULT_NEAR = 0.1f;
    public static final float DEFAULT_FAR = 100.0f;
    /**
     * Public static arrays passed to the no-argument constructors; lookAt copies their values into
     * this instance's arrays, but writing into them changes the defaults for cameras built later.
     */
    public static final float[] DEFAULT_EYE = {0.0f, 0.0f, 0.0f};       //  origin
    public static final float[] DEFAULT_CENTER = {0.0f, 0.0f, -1.0f};   //  initial center

    public static final float[] DEFAULT_UP = {0.0f, 1.0f, 0.0f};

    /**
     * Fixed at construction; chooses between holding the caller's view and projection arrays by
     * reference and keeping internally allocated copies.
     */
    private final boolean mDirectAllocate;

    /**
     * mFieldOfView, mAspectRatio, mNear and mFar are plain stored values; nothing in this class
     * feeds them into the projection matrix.
     */
    private float mFieldOfView;
    /**
     * Only stored and returned; nothing here derives it from mFieldOfView.
     */
    private float mOldFieldOfView;
    private float mAspectRatio;
    private float mNear;
    private float mFar;

    private float[] mLookAtMatrix = new float[16];

    /**
     * Starts as all zeros, not identity, so in non-direct mode the view matrices computed by
     * lookAt are zero until setEyeMatrix is called.
     */
    private float[] mEyeMatrix = new float[16];

    private float[] mViewProjectionMatrix = new float[16];
    /**
     * Null in direct mode until setViewMatrix supplies the caller's array; the null checks in the
     * change handlers depend on this.
     */
    private float[] mViewMatrix;
    private float[] mProjectionMatrix;
    private float[] mEye = {0.0f, 0.0f, 0.0f};  //  origin
    private float[] mCenter = {0.0f, 0.0f, -1.0f};
    private float[] mUp = {0.0f, 1.0f, 0.0f};

    private float[] mAbsoluteViewProjectionMatrix = new float[16];
    private float[] mAbsoluteEyeMatrix = new float[16]; //  eye matrix without x translation
    private float[] mAbsoluteViewMatrix = new float[16];


    /**
     * @param directMatrix true to use the given view and projection matrices directly instead of copying them
     */
    public LookAtCamera(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ, boolean directMatrix) {
        mDirectAllocate = directMatrix;

        // In direct mode the view and projection arrays stay null, while the view-projection and
        // absolute arrays keep their field-initializer allocations.
        if (!directMatrix) {
            mViewMatrix = new float[16];
            mProjectionMatrix = new float[16];
            mViewProjectionMatrix = new float[16];
            mAbsoluteViewProjectionMatrix = new float[16];
            mAbsoluteViewMatrix = new float[16];
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.setIdentityM(mProjectionMatrix, 0);
            Matrix.setIdentityM(mViewProjectionMatrix, 0);
            Matrix.setIdentityM(mAbsoluteViewMatrix, 0);
            Matrix.setIdentityM(mAbsoluteViewProjectionMatrix, 0);
        }

        // Must come after the allocation above, because in non-direct mode lookAt writes the view
        // matrices immediately.
        lookAt(eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);

        mFieldOfView = DEFAULT_FOV;
        mAspectRatio = 0;
        mNear = DEFAULT_NEAR;
        mFar = DEFAULT_FAR;
    }

    public LookAtCamera() {
        this(false);
    }

    public LookAtCamera(boolean useDirect) {
        this(DEFAULT_EYE, DEFAULT_CENTER, DEFAULT_UP, useDirect);
    }

    public LookAtCamera(Vector3 eye, Vector3 center, Vector3 up, boolean useDirect) {
        this(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z, useDirect);
    }

    public LookAtCamera(float[] eye3f, float[] center3f, float[] up3f, boolean useDirect) {
        this(eye3f[0], eye3f[1], eye3f[2], center3f[0], center3f[1], center3f[2], up3f[0], up3f[1], up3f[2], useDirect);
    }

    public void setLookAt(Vector3 eye, Vector3 center, Vector3 up) {
        lookAt(eye.x, eye.y, eye.z, center.x, center.y, center.z, up.x, up.y, up.z);
    }

    public void setLookAt(float[] eye3f, float[] center3f, float[] up3f) {
        lookAt(eye3f[0], eye3f[1], eye3f[2], center3f[0], center3f[1], center3f[2], up3f[0], up3f[1], up3f[2]);
    }

    /**
     * Stores eye, center and up, rebuilds the look-at matrix and updates the view matrices.
     */
    public void lookAt(float eyeX, float eyeY, float eyeZ, float centerX, float centerY, float centerZ, float upX, float upY, float upZ) {

        mEye[0] = eyeX;
        mEye[1] = eyeY;
        mEye[2] = eyeZ;

        mCenter[0] = centerX;
        mCenter[1] = centerY;
        mCenter[2] = centerZ;

        mUp[0] = upX;
        mUp[1] = upY;
        mUp[2] = upZ;

        //  matrix change
        Matrix.setIdentityM(mLookAtMatrix, 0);  //  initialize matrix before setting position to matrix.
        Matrix.setLookAtM(mLookAtMatrix, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);

        // In direct mode this stops here: the look-at matrix is stored, but the caller-owned view
        // matrix is not rebuilt from it.
        lookAtMatrixChanged();
    }

    public void perspective(float fieldOfView, float aspectRatio, float near, float far) {
        Matrix.setIdentityM(mProjectionMatrix, 0);
        Matrix.perspectiveM(mProjectionMatrix, 0, fieldOfView, aspectRatio, near, far);
        projectionMatrixChanged();
    }

    public void setEyeMatrix(float[] eyeMatrix) {
        // Copies eyeMatrix.length entries into 16-slot arrays, so a 16-element matrix is expected;
        // a longer array throws.
        System.arraycopy(eyeMatrix, 0, mEyeMatrix, 0, eyeMatrix.length);
        System.arraycopy(eyeMatrix, 0, mAbsoluteEyeMatrix, 0, eyeMatrix.length);
        // Index 12 is the x translation in column-major layout, so an eye offset of 0.03 on x
        // stays in mEyeMatrix but becomes 0 in the absolute copy, while y and z are kept.
        mAbsoluteEyeMatrix[12] = 0.0f;

        eyeMatrixChanged();
    }

    public void setViewMatrix(float[] matrix) {
        if (mDirectAllocate) {
            // The caller keeps ownership; later edits to this array show through getViewMatrix,
            // but the products are recomputed only when a setter is called again.
            mViewMatrix = matrix;
        } else {
            System.arraycopy(matrix, 0, mViewMatrix, 0, matrix.length);
        }

        viewMatrixChanged();
    }

    public void setProjectionMatrix(float[] matrix) {
        if (mDirectAllocate) {
            mProjectionMatrix = matrix;
        } else {
            System.arraycopy(matrix, 0, mProjectionMatrix, 0, matrix.length);
        }

        projectionMatrixChanged();
    }

    public float[] getEyePosition() {
        // Returns the internal array, not a copy; writing to it does not rebuild the look-at
        // matrix.
        return mEye;
    }

    public float[] getCenterPosition() {
        return mCenter;
    }

    public float[] getUpPosition() {
        return mUp;
    }

    public float[] getViewMatrix() {
        return mViewMatrix;
    }

    public float[] getProjectionMatrix() {
        return mProjectionMatrix;
    }

    public float[] getViewProjectionMatrix() {
        return mViewProjectionMatrix;
    }

    public float[] getAbsoluteViewProjectionMatrix() {
        return mAbsoluteViewProjectionMatrix;
    }

    /**
     * Allocates a fresh array on each call and returns projection × view × model, so a vertex v
     * maps to VP·M·v.
     */
    public float[] getMVPMatrix(float[] modelMatrix) {
        float[] mvpMatrix = new float[16];

        Matrix.setIdentityM(mvpMatrix, 0);
        Matrix.multiplyMM(mvpMatrix, 0, getViewProjectionMatrix(), 0, modelMatrix, 0);

        return mvpMatrix;
    }

    public float[] getLookAtMatrix() {
        return mLookAtMatrix;
    }

    public float getFieldOfView() {
        return mFieldOfView;
    }

    public float getOldFieldOfView() {
        return mOldFieldOfView;
    }

    public void setFieldOfView(float mFov) {
        this.mFieldOfView = mFov;
    }

    public void setOldFieldOfView(float mOldFov) {
        this.mOldFieldOfView = mOldFov;
    }

    public float getAspectRatio() {
        return mAspectRatio;
    }

    public void setAspectRatio(float mAspectRatio) {
        this.mAspectRatio = mAspectRatio;
    }

    public float getNear() {
        return mNear;
    }

    public void setNear(float mNear) {
        this.mNear = mNear;
    }

    public float getFar() {
        return mFar;
    }

    public void setFar(float mFar) {
        this.mFar = mFar;
    }

    /**
     * Rebuilds both view matrices from the current eye matrices and the new look-at matrix, then
     * the products; skipped in direct mode because the view matrix belongs to the caller.
     */
    private void lookAtMatrixChanged() {
        if (!mDirectAllocate) {
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.multiplyMM(mViewMatrix, 0, mEyeMatrix, 0, mLookAtMatrix, 0);

            Matrix.setIdentityM(mAbsoluteViewMatrix, 0);
            Matrix.multiplyMM(mAbsoluteViewMatrix, 0, mAbsoluteEyeMatrix, 0, mLookAtMatrix, 0);

            viewMatrixChanged();
        }
    }

    /**
     * The eye matrix sits on the left of the product, so it acts after the look-at transform,
     * shifting the whole view for one eye.
     */
    private void eyeMatrixChanged() {
        if (!mDirectAllocate) {
            Matrix.setIdentityM(mViewMatrix, 0);
            Matrix.multiplyMM(mViewMatrix, 0, mEyeMatrix, 0, mLookAtMatrix, 0);

            Matrix.setIdentityM(mAbsoluteViewMatrix, 0);
            Matrix.multiplyMM(mAbsoluteViewMatrix, 0, mAbsoluteEyeMatrix, 0, mLookAtMatrix, 0);

            viewMatrixChanged();
        }
    }

    /**
     * Recomputes the view projection matrices from the projection and view matrices. In direct
     * mode this waits until both have been handed in, whichever comes first.
     */
    private void viewMatrixChanged() {
        if (mViewMatrix == null || mProjectionMatrix == null) {
            return;
        }
        Matrix.setIdentityM(mViewProjectionMatrix, 0);
        Matrix.multiplyMM(mViewProjectionMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        Matrix.setIdentityM(mAbsoluteViewProjectionMatrix, 0);
        // Uses the same projection with the absolute view, so the two products differ only by the
        // eye matrix's x translation.
        Matrix.multiplyMM(mAbsoluteViewProjectionMatrix, 0, mProjectionMatrix, 0, mAbsoluteViewMatrix, 0);
    }

    /**
     * Same work as viewMatrixChanged; both products are rebuilt because each contains the
     * projection.
     */
    private void projectionMatrixChanged() {
        if (mViewMatrix == null || mProjectionMatrix == null) {
            return;
        }
        Matrix.setIdentityM(mViewProjectionMatrix, 0);
        Matrix.multiplyMM(mViewProjectionMatrix, 0, mProjectionMatrix, 0, mViewMatrix, 0);

        Matrix.setIdentityM(mAbsoluteViewProjectionMatrix, 0);
        Matrix.multiplyMM(mAbsoluteViewProjectionMatrix, 0, mProjectionMatrix, 0, mAbsoluteViewMatrix, 0);
    }
}
