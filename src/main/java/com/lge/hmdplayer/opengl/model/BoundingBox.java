/*
 * Builds the axis-aligned box enclosing a Model's vertices by scanning its interleaved x, y, z
 * vertex buffer for the smallest and largest value on each axis. The box is in the model's own
 * coordinates and is read back as min and max arrays.
 */
package com.lge.hmdplayer.opengl.model;

public class BoundingBox {
    public static final int NUM_PER_VERTEX = 3;
    private float[] min;
    private float[] max;

    private BoundingBox(float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        min = new float[NUM_PER_VERTEX];
        max = new float[NUM_PER_VERTEX];

        min[0] = minX;
        min[1] = minY;
        min[2] = minZ;
        
        max[0] = maxX;
        max[1] = maxY;
        max[2] = maxZ;
    }


    /**
     * mVertexCount is treated as a count of floats, so it is divided by 3 to get vertices.
     * Example: vertices (0, 2, -1) and (3, -1, 4) give min (0, -1, -1) and max (3, 2, 4). The
     * buffer needs at least one vertex, or get(0) throws.
     */
    public static BoundingBox makeBoundingBox(Model model) {
        int vertexSize = model.mVertexCount / NUM_PER_VERTEX;

        float minX = model.mVertexBuffer.get(0);
        float minY = model.mVertexBuffer.get(1);
        float minZ = model.mVertexBuffer.get(2);

        float maxX = model.mVertexBuffer.get(0);
        float maxY = model.mVertexBuffer.get(1);
        float maxZ = model.mVertexBuffer.get(2);

        for (int i = 1; i < vertexSize; i++) {
            float tx = model.mVertexBuffer.get(i * NUM_PER_VERTEX + 0);
            minX = Math.min(minX, tx);
            maxX = Math.max(maxX, tx);

            float ty = model.mVertexBuffer.get(i * NUM_PER_VERTEX + 1);
            minY = Math.min(minY, ty);
            maxY = Math.max(maxY, ty);

            float tz = model.mVertexBuffer.get(i * NUM_PER_VERTEX + 2);
            minZ = Math.min(minZ, tz);
            maxZ = Math.max(maxZ, tz);
        }

        BoundingBox boundingBox = new BoundingBox(minX, minY, minZ, maxX, maxY, maxZ);
        return boundingBox;
    }

    /**
     * Returns the stored array itself, so changes made by the caller alter the box.
     */
    public float[] getMinValue() {
        return min;
    }


    public float[] getMaxValue() {
        return max;
    }
}
