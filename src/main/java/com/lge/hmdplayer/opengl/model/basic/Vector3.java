package com.lge.hmdplayer.opengl.model.basic;

/**
 * A point or direction in 3D space, kept as public x, y, z.
 */
public class Vector3 {
    public float x;
    public float y;
    public float z;

    public Vector3(float x, float y, float z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }
}
