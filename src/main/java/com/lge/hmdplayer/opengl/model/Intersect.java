/*
 * Picks the model under the center of the view by casting a ray through the screen center into
 * each model's local space and testing it against the model's bounding box. intersect must be
 * called first to supply the listener; intersectChecking then runs the test over a list and
 * reports the hit model. Alongside the hit, it records where on the box's x extent the ray entered
 * and a matching offset value, both read through the getters.
 */
package com.lge.hmdplayer.opengl.model;

import android.opengl.Matrix;

import com.lge.hmdplayer.opengl.model.basic.Vector3;
import com.lge.hmdplayer.util.VLog;

import java.util.ArrayList;

public class Intersect {
    public final String TAG = "Intersect";

    /**
     * Stands in for 1/0 when a ray direction component is zero, so that axis yields very large
     * slab parameters of opposite sign for boxes that span the ray.
     */
    private final float HUGE_NUM = 1.8446743E19f;
    public final float MAX_FLT = Float.MAX_VALUE;

    /**
     * Screen-center points on the near (z -1) and far (z 1) planes in normalized device
     * coordinates, with w 1.
     */
    private final float[] START = new float[] { 0, 0, -1, 1 };
    private final float[] END = new float[] { 0, 0, 1, 1 };

    private float[] mLocalStart = new float[4];
    private float[] mLocalEnd = new float[4];

    private Model mIntersectedModel;
    private Vector3 mRayDirection;
    private Vector3 mRayPosition;
    private PickerListener mCursorListener;

    /**
     * Stays -1 until the first hit and keeps the last hit's value afterwards.
     */
    private float mMovingRatio = -1f;

    private float mOffsetValue = 0.44f;

    /**
     * Must run before intersectChecking, which calls the listener without a null check whenever a
     * model is hit.
     */
    public void intersect(PickerListener cl) {
        VLog.d(TAG, "");
        init();
        mCursorListener = cl;
    }

    private void init() {
        mIntersectedModel = null;
    }

    /**
     * Each hit overwrites mIntersectedModel, so when several boxes are hit the last one in list
     * order is returned, not the nearest. Returns null when none is hit.
     */
    public Model intersectChecking(ArrayList<Model> models, float[] viewProjectionMatrix) {
        mIntersectedModel = null;

        intersectTest(models, viewProjectionMatrix);

        if (mIntersectedModel != null) {
            mCursorListener.onSelectedModel(mIntersectedModel);
        }
        return mIntersectedModel;
    }

    public void intersectTest(ArrayList<Model> models, float[] viewProjectionMatrix) {
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            if (!makeRay(model, viewProjectionMatrix)) {
                continue;
            }

            if (intersectTestUsingBoundingBox(model)) {
            }
        }
    }

    /**
     * Requires a PickableObject, or the cast throws ClassCastException. Inverting
     * projection-view-model maps the two screen points into the model's local space, where its
     * bounding box lives, and dividing by w undoes the perspective. Returns false, and the model
     * is skipped, when the matrix is singular.
     */
    private boolean makeRay(Model model, float[] viewProjectionMatrix) {
        float[] M = ((PickableObject) model).getTransform().getModelMatrix();
        float[] PV = viewProjectionMatrix; // ProjectionMatrix * ViewMatrix
        float[] PVM = new float[16];
        float[] invertPVM = new float[16];
        Matrix.multiplyMM(PVM, 0, PV, 0, M, 0);

        if (!Matrix.invertM(invertPVM, 0, PVM, 0)) {
            // InvertM can fail in some cases. Review that the case handled correctly.
            VLog.e(TAG, "Cursor Matrix cannot be inverted");
            return false;
        }

        Matrix.multiplyMV(mLocalStart, 0, invertPVM, 0, START, 0);
        Matrix.multiplyMV(mLocalEnd, 0, invertPVM, 0, END, 0);

        mLocalStart[0] = mLocalStart[0] / mLocalStart[3];
        mLocalStart[1] = mLocalStart[1] / mLocalStart[3];
        mLocalStart[2] = mLocalStart[2] / mLocalStart[3];

        mLocalEnd[0] = mLocalEnd[0] / mLocalEnd[3];
        mLocalEnd[1] = mLocalEnd[1] / mLocalEnd[3];
        mLocalEnd[2] = mLocalEnd[2] / mLocalEnd[3];

        mRayPosition = new Vector3(mLocalStart[0], mLocalStart[1], mLocalStart[2]);

        // Ray Direction
        mRayDirection = new Vector3(mLocalEnd[0] - mLocalStart[0],
                mLocalEnd[1] - mLocalStart[1],
                mLocalEnd[2] - mLocalStart[2]);

        return true;
    }

    /**
     * Slab test: per axis, entry and exit parameters along the ray. The box is hit when the
     * largest entry is at most the smallest exit and that exit is not behind the ray start (t 0),
     * so a box on the line behind the viewer is not picked.
     */
    private boolean intersectTestUsingBoundingBox(Model model) {
        float[] inverseDirection = new float[3];

        inverseDirection[0] = (mRayDirection.x != 0) ? 1.0f / mRayDirection.x : HUGE_NUM;
        inverseDirection[1] = (mRayDirection.y != 0) ? 1.0f / mRayDirection.y : HUGE_NUM;
        inverseDirection[2] = (mRayDirection.z != 0) ? 1.0f / mRayDirection.z : HUGE_NUM;

        float[] min = ((PickableObject) model).getBoundingBox().getMinValue();
        float[] max = ((PickableObject) model).getBoundingBox().getMaxValue();

        float minX = min[0];
        float minY = min[1];
        float minZ = min[2];

        float maxX = max[0];
        float maxY = max[1];
        float maxZ = max[2];
        
        // Example: a ray from (0, 0, -5) with direction (0, 0, 10) against a box spanning -1 to 1
        // on every axis. x and y give about minus and plus HUGE_NUM, z gives 0.4 and 0.6, so lmin
        // is 0.4, lmax is 0.6, and the box is hit.
        float lx1 = (minX - mRayPosition.x) * inverseDirection[0];
        float lx2 = (maxX - mRayPosition.x) * inverseDirection[0];
        float ly1 = (minY - mRayPosition.y) * inverseDirection[1];
        float ly2 = (maxY - mRayPosition.y) * inverseDirection[1];
        float lz1 = (minZ - mRayPosition.z) * inverseDirection[2];
        float lz2 = (maxZ - mRayPosition.z) * inverseDirection[2];

        float lmin = Math.max(Math.max(Math.min(lx1, lx2), Math.min(ly1, ly2)), Math.min(lz1, lz2));
        float lmax = Math.min(Math.min(Math.max(lx1, lx2), Math.max(ly1, ly2)), Math.max(lz1, lz2));

        boolean isIntersectedBox = false;

        if (lmin <= lmax && lmax >= 0) {
            isIntersectedBox = true;
            // Relative position of the hit (the ray's entry point into the box) across the box's x
            // extent, 0 at its left edge and 1 at its right.
            mMovingRatio = (mRayPosition.x + lmin * mRayDirection.x - minX) / (maxX - minX);
            // Example: a box x extent of -1 to 1 and an entry x of 0.2 give a ratio of 0.6, above
            // 0.56, so the offset is 0.45.
            if (mMovingRatio > 0.56) {
                mOffsetValue = 0.45f;
            } else if (mMovingRatio < 0.51){
                mOffsetValue = 0.435f;
            } else {
                mOffsetValue = 0.44f;
            }
            mIntersectedModel = model;
         }

        return isIntersectedBox;
    }

    public float getMovingRatio() {
        return mMovingRatio;
    }

    public float getOffsetValue() {
        return mOffsetValue;
    }

}
