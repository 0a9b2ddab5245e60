package com.lge.hmdplayer.opengl.model.basic;

/**
 * The unit square, centered on the view axis at the default distance (z = -0.8), that buttons,
 * labels and the subtitle stand on. Wound like TextBox's square: two triangles, texture v going
 * down so a bitmap shows upright.
 */
public class Quad extends Mesh {

    /**
     * Runs from Mesh's constructor, so it uses no field of its own.
     */
    @Override
    protected void fillData() {
        mVertices = new float[] {
                -0.5f,  0.5f, -0.8f,   // top left
                -0.5f, -0.5f, -0.8f,   // bottom left
                 0.5f, -0.5f, -0.8f,   // bottom right
                 0.5f,  0.5f, -0.8f,   // top right
        };
        mTexCoords = new float[] {
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        mIndices = new short[] {0, 1, 2, 0, 2, 3};
    }
}
