/*
 * Abstract holder for per-vertex arrays and short indices that a subclass fills in fillData during
 * construction; the setters replace whole array references.
 */
package com.lge.hmdplayer.opengl.model.basic;

/**
 * Holds the vertices, colors, texture coordinates, normals and indices of an object, filled in by subclasses.
 */
public abstract class Mesh {

    protected float[] mVertices;
    protected float[] mColors;
    protected float[] mTexCoords;
    protected float[] mNormals;
    protected short[] mIndices;

    public Mesh() {
        // Runs before the subclass constructor body and its field initializers, so fillData cannot
        // read subclass fields, and an initialized subclass field it assigns is overwritten
        // afterwards.
        fillData();
    }

    public float[] getVertices() {return mVertices;}
    public float[] getColors() {return mColors;}
    public float[] getTexCoords() {return mTexCoords;}
    public float[] getNormals() {
        return mNormals;
    }
    public short[] getIndices() {return mIndices;}
    public void setVertices(final float[] vertices) {
        mVertices = vertices;
    }
    public void setColors(final float[] colors) {
        mColors = colors;
    }
    public void setTextCoords(final float[] textCoords)
    {
        mTexCoords = textCoords;
    }
    public void setNormal(final float[] normals) {
        mNormals = normals;
    }
    public void setIndices(final short[] indices) {
        mIndices = indices;
    }

    protected abstract void fillData();

}
