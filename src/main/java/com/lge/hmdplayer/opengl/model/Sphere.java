/*
 * Builds a sphere mesh of radius 3 around the origin and draws it from inside with a shader
 * program that samples an external OES texture. The constructor compiles the shader, fills direct
 * buffers with triangle positions and six sets of texture coordinates, creates the texture, and
 * looks up the attribute and uniform locations that both draw methods use. One coordinate set maps
 * the whole frame; the other four each map one half, for side-by-side or top-bottom stereo frames.
 * set3DFormat stores the layout, and the per-eye draw uses it with the eye type to pick which
 * coordinate set to bind.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;
import android.util.Log;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;

class Sphere extends Model {

    /**
     * Texture target used for binding and filtering; GLES20 defines no constant for it.
     */
    private static final int GL_TEXTURE_EXTERNAL_OES = 36197;
    private static final String TAG = "Sphere";
    /**
     * Distance from the origin to every vertex of the mesh, so the sphere is centred on the
     * origin.
     */
    private static final float RADIUS = 3.0f;   // center of Sphere to surface

    /**
     * Per-eye coordinate sets built in createModel, index-aligned with mVertexBuffer; each covers
     * one half of the frame.
     */
    private FloatBuffer mTextureLeftBuffer;
    private FloatBuffer mTextureRightBuffer;
    private FloatBuffer mTextureTopBuffer;
    private FloatBuffer mTextureBottomBuffer;
    /**
     * Starts as null, so the per-eye draw uses the full-frame coordinates until set3DFormat is
     * called.
     */
    private real3D_type mReal3D;
    /**
     * One-element array because glGenTextures writes names into an array; it holds 0 if generation
     * failed.
     */
    private int[] mSphereTextureId = new int[1];

    /**
     * Issues GL calls throughout, so it has to run on a thread with a current GL context.
     */
    Sphere(Context context) {
        super(context);

        final String vertexShader = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.vertex_shader);
        final String fragmentShader = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.fragment_shader);

        mShader = new Shader(vertexShader, fragmentShader);
        // A zero id is only logged; construction goes on and later GL calls run against program 0.
        if (mShader.id == 0) {
            VLog.d(TAG, "shader id is 0");
        }
        VLog.d(TAG, "Shader id : " + mShader.id);

        // createModel must come first because it sets mVertexBuffer, mTextureBuffer and
        // mVertexCount, which both draw methods read.
        createModel();
        createTexture();

        // look up shader attribute and uniform locations
        mShader.iVtx = GLES20.glGetAttribLocation(mShader.id, "vPosition");
        mShader.iTex = GLES20.glGetAttribLocation(mShader.id, "inputTextureCoordinate");
        mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id, "uMVPMatrix");
        mShader.iSTMat = GLES20.glGetUniformLocation(mShader.id, "uSTMatrix");

        // Enables depth testing and leaves it on for everything drawn afterwards in this context.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    /**
     * Draws the whole mesh with the full-frame coordinates; each matrix array must hold at least
     * 16 floats, read from offset 0.
     */
    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix) {
        GLES20.glUseProgram(mShader.id);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        // Culls front-facing triangles, so only faces whose winding is reversed on screen get
        // drawn.
        GLES20.glCullFace(GLES20.GL_FRONT);

        // No texture is bound here; sampling relies on the external texture bound in createTexture
        // still being bound on unit 0.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mShader.iSTMat, 1, false, stMatrix, 0);

        // The buffer position is reset before each glVertexAttribPointer call because the pointer
        // is taken from the current position.
        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mShader.iVtx, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mShader.iVtx);

        mTextureBuffer.position(0);
        GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0, mTextureBuffer);
        GLES20.glEnableVertexAttribArray(mShader.iTex);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);

        // Puts culling back to back faces and disables it so models drawn later start from that
        // state.
        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        // Blocks until every queued GL command has finished.
        GLES20.glFinish();
    }

    /**
     * Picks a coordinate set by stereo layout and eye, then draws exactly as the two-argument draw
     * does. Any other layout, a null layout, or an eye that is neither LEFT nor RIGHT keeps the
     * full-frame set.
     */
    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix, Eye eye) {
        FloatBuffer textureBuffer = mTextureBuffer;

        // Side-by-side: the left eye reads u in 0 to 0.5 and the right eye reads u in 0.5 to 1.
        if(mReal3D == real3D_type.REAL3D_TYPE_SBS_LR) {
            if(eye.getType() == Eye.Type.LEFT) {
                textureBuffer = mTextureLeftBuffer;
            }
            else if(eye.getType() == Eye.Type.RIGHT) {
                textureBuffer = mTextureRightBuffer;
            }
        }
        else if(mReal3D == real3D_type.REAL3D_TYPE_TB) {
            if(eye.getType() == Eye.Type.LEFT) {
                textureBuffer = mTextureTopBuffer;
            }
            else if(eye.getType() == Eye.Type.RIGHT) {
                textureBuffer = mTextureBottomBuffer;
            }
        }

        GLES20.glUseProgram(mShader.id);

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);

        GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);
        GLES20.glUniformMatrix4fv(mShader.iSTMat, 1, false, stMatrix, 0);

        mVertexBuffer.position(0);
        GLES20.glVertexAttribPointer(mShader.iVtx, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
        GLES20.glEnableVertexAttribArray(mShader.iVtx);

        textureBuffer.position(0);
        GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0, textureBuffer);
        GLES20.glEnableVertexAttribArray(mShader.iTex);

        GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);

        GLES20.glCullFace(GLES20.GL_BACK);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        GLES20.glFinish();
    }

    /**
     * The sphere takes nothing from the bundle; the call has no effect.
     */
    @Override
    public void updateUI(Bundle bundle) {
        // do nothing
    }

    /**
     * Walks latitude phi from -90 up to 86 and longitude theta from 0 up to 356 in 4-degree steps.
     * That gives 45 rows by 90 columns, and each cell gets two triangles of three vertices, so 45
     * * 90 * 6 = 24300 vertices. Every vertex appends one entry to each of the six lists in the
     * same order, keeping the lists the same length and index-aligned.
     */
    @Override
    protected void createModel() {
        final int stride = 4;

        float v[] = new float[3];
        float t[] = new float[2];

        ArrayList<VertexUnitItem> mVertexList = new ArrayList<>();
        ArrayList<TextureUnitItem> mTextureCoordList = new ArrayList<>();
        ArrayList<TextureUnitItem> mTextureCoordListTop = new ArrayList<>();
        ArrayList<TextureUnitItem> mTextureCoordListBottom = new ArrayList<>();
        ArrayList<TextureUnitItem> mTextureCoordListLeft = new ArrayList<>();
        ArrayList<TextureUnitItem> mTextureCoordListRight = new ArrayList<>();

        // Float counters stay exact here because they only ever add whole numbers.
        for(float phi=-90.f ; phi < 90.f ; phi += stride) {
            final float cos_phi = (float) Math.cos(Math.toRadians(phi));
            final float cos_phi_plus = (float) Math.cos(Math.toRadians(phi+stride));
            final float sin_phi = (float) Math.sin(Math.toRadians(phi));
            final float sin_phi_plus = (float) Math.sin(Math.toRadians(phi+stride));

            for(float theta=0 ; theta < 360.f ; theta += stride) {
                // The 270-degree offset and the negated sine place theta = 0 on +z (cos 270 = 0,
                // -sin 270 = 1). theta = 90 lands on +x.
                final float cos_theta = (float) Math.cos(Math.toRadians(theta+270.f));
                final float sin_theta = - (float) Math.sin(Math.toRadians(theta+270.f));
                final float cos_theta_plus = (float) Math.cos(Math.toRadians(theta+270.f+stride));
                final float sin_theta_plus = - (float) Math.sin(Math.toRadians(theta+270.f+stride));

                // Position is (R cos phi cos t, R sin phi, R cos phi sin t), with t the adjusted
                // longitude above. Example: phi = 0, theta = 90 gives (3, 0, 0).
                v[0] = RADIUS * (cos_phi_plus * cos_theta);
                v[1] = RADIUS * sin_phi_plus;
                v[2] = RADIUS * (cos_phi_plus * sin_theta);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                // Full-frame u runs from 1 at theta = 0 down toward 0, and v = (90 + phi) / 180
                // runs from 0 at the bottom pole to 1 at the top. Example: theta = 90, phi = 0
                // gives (0.75, 0.5).
                t[0] = 1 - theta / 360.f;
                t[1] = (90+phi+stride) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));
                // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - theta / 720.f, t[1]));
                // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - theta /720.f - 0.5f, t[1]));
                //add to mTextureCoordListBottom
                t[1] = (90+phi+stride) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
                //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));

                // First triangle of the cell: upper-left, lower-left, then upper-right corner.
                v[0] = RADIUS * (cos_phi * cos_theta);
                v[1] = RADIUS * sin_phi;
                v[2] = RADIUS * (cos_phi * sin_theta);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                t[0] = 1 - theta / 360.f;
                t[1] = (90+phi) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));

            // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - theta / 720.f, t[1]));
            // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - theta /720.f - 0.5f, t[1]));
            //add to mTextureCoordListBottom
                t[1] = (90+phi) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
            //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));

                v[0] = RADIUS * (cos_phi_plus * cos_theta_plus);
                v[1] = RADIUS * sin_phi_plus;
                v[2] = RADIUS * (cos_phi_plus * sin_theta_plus);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                t[0] = 1 - (theta+stride) / 360.f;
                t[1] = (90+phi+stride) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));
            // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - (theta+stride) / 720.f, t[1]));
            // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - (theta+stride) /720.f - 0.5f, t[1]));
            //add to mTextureCoordListBottom
                t[1] = (90+phi+stride) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
            //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));

                // Second triangle starts again at the upper-right corner and goes through
                // lower-left to lower-right, so the two triangles share the cell's diagonal.
                v[0] = RADIUS * (cos_phi_plus * cos_theta_plus);
                v[1] = RADIUS * sin_phi_plus;
                v[2] = RADIUS * (cos_phi_plus * sin_theta_plus);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                t[0] = 1 - (theta+stride) / 360.f;
                t[1] = (90+phi+stride) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));
             // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - (theta+stride) / 720.f, t[1]));
             // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - (theta+stride) /720.f - 0.5f, t[1]));
             //add to mTextureCoordListBottom
                t[1] = (90+phi+stride) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
             //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));

                v[0] = RADIUS * (cos_phi * cos_theta);
                v[1] = RADIUS * sin_phi;
                v[2] = RADIUS * (cos_phi * sin_theta);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                t[0] = 1 - theta / 360.f;
                t[1] = (90+phi) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));
                // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - theta / 720.f, t[1]));
                // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - theta /720.f - 0.5f, t[1]));
                //add to mTextureCoordListBottom
                t[1] = (90+phi) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
                //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));

                v[0] = RADIUS * (cos_phi * cos_theta_plus);
                v[1] = RADIUS * sin_phi;
                v[2] = RADIUS * (cos_phi * sin_theta_plus);
                mVertexList.add(new VertexUnitItem(v[0], v[1], v[2]));
                t[0] = 1 - (theta+stride) / 360.f;
                t[1] = (90+phi) / 180.f;
                mTextureCoordList.add(
                        new TextureUnitItem(t[0], t[1]));
                // add to mTextureCoordListRight
                mTextureCoordListRight.add(new TextureUnitItem(1 - (theta+stride) / 720.f, t[1]));
                // add to mTextureCoordListLeft
                mTextureCoordListLeft.add(new TextureUnitItem(1 - (theta+stride) /720.f - 0.5f, t[1]));
                //add to mTextureCoordListBottom
                t[1] = (90+phi) / 360.f;
                mTextureCoordListBottom.add(new TextureUnitItem(t[0], t[1]));
                //add to mTextureCoordListTop
                mTextureCoordListTop.add(new TextureUnitItem(t[0], t[1] + 0.5f));
            }
        }

        // Every vertex in the list is drawn as a triangle corner, so the count is a multiple of
        // three.
        mVertexCount = mVertexList.size();
        // Byte size is item count times floats per item times 4 bytes per float. get(0) is safe
        // because the loops always add items.
        ByteBuffer bb = ByteBuffer.allocateDirect(mVertexList.size() * mVertexList.get(0).getDataSize() * 4);
        // Native byte order lets GL read the floats as the platform lays them out.
        bb.order(ByteOrder.nativeOrder());

        ByteBuffer bb_texture = ByteBuffer.allocateDirect(mTextureCoordList.size() * mTextureCoordList.get(0).getDataSize() * 4);
        bb_texture.order(ByteOrder.nativeOrder());

        ByteBuffer bb_textureLeft = ByteBuffer.allocateDirect(mTextureCoordListLeft.size() * mTextureCoordListLeft.get(0).getDataSize() * 4);
        bb_textureLeft.order(ByteOrder.nativeOrder());

        ByteBuffer bb_textureRight = ByteBuffer.allocateDirect(mTextureCoordListRight.size() * mTextureCoordListRight.get(0).getDataSize() * 4);
        bb_textureRight.order(ByteOrder.nativeOrder());

        ByteBuffer bb_textureTop = ByteBuffer.allocateDirect(mTextureCoordListTop.size() * mTextureCoordListTop.get(0).getDataSize() * 4);
        bb_textureTop.order(ByteOrder.nativeOrder());

        ByteBuffer bb_textureBottom = ByteBuffer.allocateDirect(mTextureCoordListBottom.size() * mTextureCoordListBottom.get(0).getDataSize() * 4);
        bb_textureBottom.order(ByteOrder.nativeOrder());

        mVertexBuffer = bb.asFloatBuffer();
        mTextureBuffer = bb_texture.asFloatBuffer();

        mTextureLeftBuffer = bb_textureLeft.asFloatBuffer();
        mTextureRightBuffer = bb_textureRight.asFloatBuffer();

        mTextureTopBuffer = bb_textureTop.asFloatBuffer();
        mTextureBottomBuffer = bb_textureBottom.asFloatBuffer();

        // One index drives all six lists, which depends on the equal lengths built above.
        for (int i = 0; i < mVertexList.size(); i++) {
            mVertexBuffer.put(mVertexList.get(i).getData());
            mTextureBuffer.put(mTextureCoordList.get(i).getData());

            mTextureLeftBuffer.put(mTextureCoordListLeft.get(i).getData());
            mTextureRightBuffer.put(mTextureCoordListRight.get(i).getData());
            mTextureTopBuffer.put(mTextureCoordListTop.get(i).getData());
            mTextureBottomBuffer.put(mTextureCoordListBottom.get(i).getData());
        }

        // Each put advanced the position, so it is rewound to 0 for readers of these buffers.
        mVertexBuffer.position(0);
        mTextureBuffer.position(0);

        mTextureLeftBuffer.position(0);
        mTextureRightBuffer.position(0);
        mTextureTopBuffer.position(0);
        mTextureBottomBuffer.position(0);
    }

    /**
     * Creates one texture name and sets its filters on the external target: nearest when
     * minifying, linear when magnifying.
     */
    @Override
    protected void createTexture() {
        // Generate the actual texture
        GLES20.glGenTextures(1, mSphereTextureId, 0);
        // glGenTextures never returns 0 as a name, so 0 is treated as failure and the texture is
        // left unconfigured.
        if (mSphereTextureId[0] == 0) {
            // failed to create texture
            VLog.d(TAG, "texture generate fail");
        } else {
            Log.d(TAG, "texture generate success");
            // This binding on the active unit is the one the draw methods depend on, since they
            // never bind a texture themselves.
            GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mSphereTextureId[0]);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
            GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
    }

    /**
     * Returns 0 when texture generation failed in createTexture.
     */
    @Override
    public int getTextureId() {
        return mSphereTextureId[0];
    }

    @Override
    public void set3DFormat(real3D_type rt) {
        // Only stores the layout; buffers are chosen afresh on each per-eye draw, so a change
        // takes effect on the next frame.
        if(mReal3D != rt){
            mReal3D = rt;
        }
    }
}
