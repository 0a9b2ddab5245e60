/*
 * Accumulates an object's model matrix from translation, scale and rotation steps, each
 * pre-multiplied so it acts after what the model already does. A second path builds the model from
 * the scratch matrix mTempCalcMatrix: reset it, add rotations with rotateM, then call
 * calcRelocation or calcRotateRelocation to combine it with the stored initial translate and
 * scale. For zooming, backupModelMatrix snapshots state and setScaleCurrentModel rebuilds from
 * that snapshot on every call.
 */
package com.lge.hmdplayer.opengl.model.basic;

import android.opengl.Matrix;

import com.lge.hmdplayer.opengl.model.ModelConstants;

/**
 * Keeps a model matrix built from translation, scale and rotation, with backup and restore for zooming.
 */
public class Transform {

    /**
     * mTranslationMatrix holds only the latest single translation built by translate,
     * calcRelocation or calcRotateRelocation, and backupModelMatrix copies it as it stands.
     */
    private float[] mTranslationMatrix = new float[16];
    private float[] mScaleMatrix = new float[16];
    private float[] mRotateMatrix = new float[16];
    private float[] mTempMatrix = new float[16];
    private float[] mModelMatrix = new float[16];


    private float[] mTempCalcMatrix = new float[16];
    /**
     * Backups start as all zeros, so calling setScaleCurrentModel before any backupModelMatrix
     * yields a zero model matrix.
     */
    private float[] mBackupModelMatrix = new float[16];
    private float[] mBackupTranslateMatrix = new float[16];
    private float[] mBackupRotateMatrix = new float[16];

    private float mInitTranslateX;
    private float mInitTranslateY;
    private float mInitTranslateZ;

    private float mInitScaleX;
    private float mInitScaleY;
    private float mInitScaleZ;

    private boolean mIsClickedWhile360VR = false;


    public Transform() {
        setOrigin();
    }

    public void setOrigin() {
        if(mModelMatrix != null)
            Matrix.setIdentityM(mModelMatrix, 0);
    }

    /**
     * Applies a translation on top of the current model matrix.
     */
    public void translate(float x, float y, float z) {
        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.translateM(mTranslationMatrix, 0, x, y, z);
        translationChanged();
    }

    /**
     * Pre-multiplies, model = T × model, then copies through mTempMatrix because multiplyMM's
     * result must not overlap its inputs.
     */
    private void translationChanged() {
        Matrix.setIdentityM(mTempMatrix, 0);
        Matrix.multiplyMM(mTempMatrix, 0, mTranslationMatrix, 0, mModelMatrix, 0);
        System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);

        setModelMatrix();
    }

    public void scale(float x, float y, float z) {
        Matrix.setIdentityM(mScaleMatrix, 0);
        Matrix.scaleM(mScaleMatrix, 0, x, y, z);
        scaleChanged();
    }

    /**
     * zoom
     */
    public void setScaleCurrentModel(float scale) {
        // restore model matrix from backup
        System.arraycopy(mBackupModelMatrix, 0, mModelMatrix, 0, mBackupModelMatrix.length);

        // Each call restarts from the backup, so zoom is absolute: calling with 2 and then 3
        // leaves 3×, not 6×.
        if (mIsClickedWhile360VR) {
            float[] tInvertTrans = new float[16];
            float[] tInvertRotate = new float[16];

            // This branch yields T × R × S × R⁻¹ × T⁻¹ × backup, with T and R the backed-up
            // translation and scratch matrices, so scaling happens in the frame they define.
            Matrix.invertM(tInvertTrans, 0, mBackupTranslateMatrix, 0);
            Matrix.invertM(tInvertRotate, 0, mBackupRotateMatrix, 0);

            Matrix.setIdentityM(mTempMatrix, 0);
            Matrix.multiplyMM(mTempMatrix, 0, tInvertTrans, 0, mModelMatrix, 0);
            System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);

            Matrix.setIdentityM(mTempMatrix, 0);
            Matrix.multiplyMM(mTempMatrix, 0, tInvertRotate, 0, mModelMatrix, 0);
            System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);

            // zoom first
            scale(scale, scale, scale);

            // rotate backup rotate matrix
            Matrix.setIdentityM(mTempMatrix, 0);
            Matrix.multiplyMM(mTempMatrix, 0, mBackupRotateMatrix, 0, mModelMatrix, 0);
            System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);

            // translate last
            Matrix.setIdentityM(mTempMatrix, 0);
            Matrix.multiplyMM(mTempMatrix, 0, mBackupTranslateMatrix, 0, mModelMatrix, 0);
            System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);
        } else {
            // Yields T × S × T⁻¹ × backup with T a translation to (initX, initY, initZ +
            // DEFAULT_DISTANCE_OF_Z), scaling about that point; with the pivot at z = −5, scale 2
            // moves z = −4 to z = −3.
            float tInitTz = ModelConstants.DEFAULT_DISTANCE_OF_Z;
            translate(-mInitTranslateX, -mInitTranslateY, -(mInitTranslateZ + tInitTz));
            scale(scale, scale, scale);
            translate(mInitTranslateX, mInitTranslateY, mInitTranslateZ + tInitTz);
        }
    }

    private void scaleChanged() {
        Matrix.setIdentityM(mTempMatrix, 0);
        Matrix.multiplyMM(mTempMatrix, 0, mScaleMatrix, 0, mModelMatrix, 0);
        System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);

        setModelMatrix();
    }

    /**
     * Also pre-multiplied, so the rotation turns the already placed model about the world origin,
     * not about the object's own centre.
     */
    public void rotate(float angleInDegree, float x, float y, float z) {
        Matrix.setIdentityM(mRotateMatrix, 0);
        Matrix.setRotateM(mRotateMatrix, 0, angleInDegree, x, y, z);
        rotationChanged();
    }

    public void positionRotate(float angleInDegree, float x, float y, float z) {
        // Builds T × S × R from identity: scale and translate are pre-multiplied, but
        // Matrix.rotateM post-multiplies, so the rotation acts in object space first; earlier
        // steps are discarded.
        Matrix.setIdentityM(mModelMatrix, 0);

        scale(mInitScaleX, mInitScaleY, mInitScaleZ);
        translate(mInitTranslateX, mInitTranslateY, mInitTranslateZ);
        Matrix.rotateM(mModelMatrix, 0, angleInDegree, x, y, z);
    }

    private void rotationChanged() {
        Matrix.setIdentityM(mTempMatrix, 0);
        Matrix.multiplyMM(mTempMatrix, 0, mRotateMatrix, 0, mModelMatrix, 0);

        // copies mTempMatrix into mModelMatrix
        setModelMatrix();
    }

    /**
     * Copies whatever mTempMatrix last held, so calling it apart from a step that just filled
     * mTempMatrix restores an older scratch result.
     */
    public void setModelMatrix() {
        System.arraycopy(mTempMatrix, 0, mModelMatrix, 0, mTempMatrix.length);
    }

    public float[] getModelMatrix() {
        return mModelMatrix;
    }

    /**
     * initTranslate and initScale only store values, used by positionRotate and the relocation
     * methods, and initTranslate also by the non-360 zoom.
     */
    public void initTranslate(float x, float y, float z) {
        mInitTranslateX = x;
        mInitTranslateY = y;
        mInitTranslateZ = z;
    }

    public void initScale(float x, float y, float z) {
        mInitScaleX = x;
        mInitScaleY = y;
        mInitScaleZ = z;
    }

    public void rotateM(float angle, float x, float y, float z) {
        // Post-multiplies onto the scratch matrix, so successive calls compose in object space;
        // without setTempCalcMatrixToInit first, rotations from earlier calls accumulate.
        Matrix.rotateM(mTempCalcMatrix, 0, angle, x, y, z);
    }

    public void setTempCalcMatrixToInit() {
        Matrix.setIdentityM(mTempCalcMatrix, 0);
    }

    /**
     * Leaves model = T(x,y,z) × C × Tinit × S, where C is the scratch matrix on entry, and
     * mTempCalcMatrix keeps that same product, so reset it before relocating again.
     */
    public void calcRelocation(float x, float y, float z, boolean isTheme) {
        if (isTheme) {
            // set init position
            Matrix.translateM(mTempCalcMatrix, 0, mInitTranslateX, mInitTranslateY, mInitTranslateZ);
        } else {
            // Adding the absolute value of DEFAULT_DISTANCE_OF_Z always moves non-theme objects
            // toward +z, whatever that constant's sign.
            Matrix.translateM(mTempCalcMatrix, 0, mInitTranslateX, mInitTranslateY, mInitTranslateZ + Math.abs(ModelConstants.DEFAULT_DISTANCE_OF_Z));
        }

        // translate
        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.translateM(mTranslationMatrix, 0, x, y, z);

        Matrix.setIdentityM(mTempMatrix, 0);
        Matrix.multiplyMM(mTempMatrix, 0, mTranslationMatrix, 0, mTempCalcMatrix, 0);
        System.arraycopy(mTempMatrix, 0, mTempCalcMatrix, 0, mTempMatrix.length);

        // scale
        Matrix.scaleM(mTempCalcMatrix, 0, mInitScaleX, mInitScaleY, mInitScaleZ);

        System.arraycopy(mTempCalcMatrix, 0, mModelMatrix, 0, mTempCalcMatrix.length);
    }

    /**
     * Like the non-theme calcRelocation, but with a rotation of angle degrees about z after the
     * initial offset: model = T(x,y,z) × C × Tinit × Rz × S.
     */
    public void calcRotateRelocation(float angle, float x, float y, float z) {
        Matrix.translateM(mTempCalcMatrix, 0, mInitTranslateX, mInitTranslateY, mInitTranslateZ + Math.abs(ModelConstants.DEFAULT_DISTANCE_OF_Z));

        // translate
        Matrix.setIdentityM(mTranslationMatrix, 0);
        Matrix.translateM(mTranslationMatrix, 0, x, y, z);

        Matrix.setIdentityM(mTempMatrix, 0);
        Matrix.multiplyMM(mTempMatrix, 0, mTranslationMatrix, 0, mTempCalcMatrix, 0);

        // rotate around the z axis; the product goes straight into mTempCalcMatrix, since
        // multiplyMM's result must not overlap its operands
        Matrix.setIdentityM(mRotateMatrix, 0);
        Matrix.setRotateM(mRotateMatrix, 0, angle, 0, 0, 1f);
        Matrix.multiplyMM(mTempCalcMatrix, 0, mTempMatrix, 0, mRotateMatrix, 0);

        // scale
        Matrix.scaleM(mTempCalcMatrix, 0, mInitScaleX, mInitScaleY, mInitScaleZ);

        System.arraycopy(mTempCalcMatrix, 0, mModelMatrix, 0, mTempCalcMatrix.length);
    }

    /**
     * is360 picks the zoom branch that setScaleCurrentModel takes later.
     */
    public void backupModelMatrix(boolean is360) {
        mIsClickedWhile360VR = is360;

        System.arraycopy(mModelMatrix, 0, mBackupModelMatrix, 0, mModelMatrix.length);
        System.arraycopy(mTranslationMatrix, 0, mBackupTranslateMatrix, 0, mTranslationMatrix.length);

        // The rotate backup is refreshed only in 360 mode, and setScaleCurrentModel reads it only
        // when this same flag was true.
        if (is360) {
            // After calcRelocation or calcRotateRelocation the scratch matrix holds the full
            // relocated model, not just rotations.
            System.arraycopy(mTempCalcMatrix, 0, mBackupRotateMatrix, 0, mTempCalcMatrix.length);
        }
    }
}
