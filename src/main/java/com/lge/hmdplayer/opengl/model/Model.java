/*
 * Abstract base for drawable GL objects. Subclasses fill the vertex, UV and index buffers in
 * createModel and their texture in createTexture, then draw with a model-view-projection matrix,
 * per eye through the Cardboard Eye overload. Shared fields hold the shader, the buffers, and a
 * bounding box that BoundingBox.makeBoundingBox derives from mVertexBuffer and mVertexCount.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.os.Bundle;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.opengl.model.shader.Shader;

import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public abstract class Model {
    protected Context mCtx;
    protected Shader mShader;

    protected BoundingBox mBoundingBox;

    /**
     * Number of floats per vertex position and per texture coordinate pair.
     */
    protected static final int COORDS_PER_VERTEX = 3;
    protected static final int COORDS_PER_UV = 2;

    protected FloatBuffer mVertexBuffer;
    protected FloatBuffer mUVBuffer;
    protected FloatBuffer mTextureBuffer;

    protected ShortBuffer mDrawListBuffer;

    /**
     * Read by BoundingBox as a count of floats, which it divides by 3 to get vertices.
     */
    protected int mVertexCount;

    protected Model(Context ctx) {
        mCtx = ctx;
    }

    /**
     * The data array is built from u and v at construction; later changes to u or v are not
     * reflected in it.
     */
    protected static class TextureUnitItem {
        float u, v;
        float[] data;

        public TextureUnitItem(float cu, float cv) {
            u = cu; v = cv;
            data = new float[]{u, v};
        }

        public float[] getData(){
            return this.data;
        }

        public int getDataSize(){
            return this.data.length;
        }
    }

    protected static class VertexUnitItem{
        float x, y, z;
        float[] data;

        public VertexUnitItem(float cx, float cy, float cz){
            x = cx; y = cy; z = cz;
            data = new float[]{x, y, z};
        }

        public float[] getData(){
            return this.data;
        }

        public int getDataSize(){
            return this.data.length;
        }

    }


    protected abstract void createModel();
    protected abstract void createTexture();
    public abstract void updateUI(Bundle param);


    public abstract void draw(float[] mvpMatrix, float[] stMatrix);
    public abstract void draw(float[] mvpMatrix, float[] stMatrix, Eye eye);

    /**
     * Layout choices passed to set3DFormat.
     */
    public enum real3D_type {
        REAL3D_TYPE_ORIGINAL,
        REAL3D_TYPE_SBS_LR,
        REAL3D_TYPE_TB,
    }

    public abstract void set3DFormat(real3D_type format);
    public abstract int getTextureId();
}
