/*
 * Draws a black quad just in front of the camera whose alpha is driven over 500 ms to fade the
 * view to or from black. startFadeIn and startFadeOut record a start time and a direction. Each
 * draw call then recomputes alpha from the wall clock, renders the quad with alpha blending, and
 * calls the listener once on the first frame past the duration. isNeedDraw lets the renderer skip
 * the quad when it is fully transparent and idle. The constructor and draw issue GL calls, so they
 * need the thread that owns the GL context.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.opengl.GLES20;

import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class FadeEffectObject {
    private static final String TAG = "FadeEffectObject";
    /**
     * Fade length in milliseconds, shared by both directions.
     */
    private static final int FADE_EFFECT_DURATION = 500;

    private Shader mShader;

    /**
     * Four corners at z -0.001, drawn as two triangles through mIndices.
     */
    private float[] mVertices = {
            // FRONT
            -1.0f, 1.0f, -0.001f,
            -1.0f, -1.0f, -0.001f,
            1.0f, -1.0f, -0.001f,
            1.0f, 1.0f, -0.001f,
    };
    private short[] mIndices = {
            0, 1, 2,
            0, 2, 3,
    };

    private float[] mTexcoords = {
            // FRONT
            0.0f, 0.0f,
            0.0f, 1.0f,
            1.0f, 1.0f,
            1.0f, 0.0f,
    };

    protected FloatBuffer mVertexBuffer;
    protected ShortBuffer mDrawListBuffer;
    protected FloatBuffer mUVBuffer;

    private long mFadeInStartTime;
    private long mFadeOutStartTime;
    /**
     * Starts at 1, so the quad is fully opaque until a fade-out or clear runs.
     */
    private float mAlpha;
    private boolean mIsDoingFadeIn = false;
    private boolean mIsDoingFadeOut = false;

    private FadeEffectListener mFadeOutListener;
    private FadeEffectListener mFadeInListener;

    public interface FadeEffectListener {
        public void onFadeEffectDone();
    }

    public FadeEffectObject(Context context) {
        final String vertexShader = VideoGLUtils.readTextFileFromResource(context, R.raw.vertex_shader_progress);
        final String fragmentShader = VideoGLUtils.readTextFileFromResource(context, R.raw.fragment_shader_progress);

        mShader = new Shader(vertexShader, fragmentShader);

        // A failed shader build is only logged; construction goes on with id 0.
        if (mShader.id == 0) {
            VLog.d(TAG, "shader id is 0");
        }

        VLog.d(TAG, "Shader id : " + mShader.id);

        mAlpha = 1.0f;
        createModel();

        mShader.iPosition = GLES20.glGetAttribLocation(mShader.id, "aPosition");
        mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id, "uMVPMatrix");
        mShader.iCol = GLES20.glGetUniformLocation(mShader.id, "u_Color");

        // Changes global GL state for everything drawn afterwards, not just this quad.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
    }

    public float getAlpha() {
        return mAlpha;
    }

    protected void createModel(){
        // Vertex
        ByteBuffer bb = ByteBuffer.allocateDirect(
                // (number of coordinate values * 4 bytes per float)
                mVertices.length * 4);
        // use the device hardware's native byte order
        bb.order(ByteOrder.nativeOrder());
        // create a floating point buffer from the ByteBuffer
        mVertexBuffer = bb.asFloatBuffer();
        // add the coordinates to the FloatBuffer
        mVertexBuffer.put(mVertices);
        // set the buffer to read the first coordinate
        mVertexBuffer.position(0);


        ByteBuffer dlbFF = ByteBuffer.allocateDirect(
                // (# of coordinate values * 2 bytes per short)
                mIndices.length * 2);
        dlbFF.order(ByteOrder.nativeOrder());
        mDrawListBuffer = dlbFF.asShortBuffer();
        mDrawListBuffer.put(mIndices);
        mDrawListBuffer.position(0);

        // UV
        ByteBuffer bbTexture = ByteBuffer.allocateDirect(
                // (# of coordinate values * 4 bytes per float)
                mTexcoords.length * 4);
        bbTexture.order(ByteOrder.nativeOrder());
        mUVBuffer = bbTexture.asFloatBuffer();
        mUVBuffer.put(mTexcoords);
        mUVBuffer.position(0);
    }

    /**
     * Updates alpha before drawing so the frame shows the current step. Example: 200 ms into a
     * fade-in, alpha is 0.4; 200 ms into a fade-out, it is 0.6. The quad is drawn black with that
     * alpha, so alpha 1 blacks out the view and alpha 0 leaves it untouched.
     */
    public void draw(float[] mvpMatrix, float[] stMatrix) {
        if (mIsDoingFadeIn) {
            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - mFadeInStartTime);
            // Sets the end value and clears the flag before the callback, so the listener runs
            // only once and may start another fade from inside it.
            if (elapsedTime >= FADE_EFFECT_DURATION) {
                mAlpha = 1.0f;
                mIsDoingFadeIn = false;
                if (mFadeInListener != null) {
                    mFadeInListener.onFadeEffectDone();
                }
            } else {
                float normalizedTime = (float) elapsedTime / (float) FADE_EFFECT_DURATION;
                mAlpha = normalizedTime;
            }
        } else if (mIsDoingFadeOut) {
            long currentTime = System.currentTimeMillis();
            int elapsedTime = (int) (currentTime - mFadeOutStartTime);
            if (elapsedTime >= FADE_EFFECT_DURATION) {
                mAlpha = 0.0f;
                mIsDoingFadeOut = false;
                if (mFadeOutListener != null) {
                    mFadeOutListener.onFadeEffectDone();
                }
            } else {
                float normalizedTime = (float) elapsedTime / (float) FADE_EFFECT_DURATION;
                mAlpha = 1.0f - normalizedTime;
            }
        }

        // Source-over blending; blending is switched off again at the end of draw, whatever its
        // state was before.
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

        GLES20.glUseProgram(mShader.id);

        GLES20.glEnableVertexAttribArray(mShader.iPosition);
        GLES20.glVertexAttribPointer(mShader.iPosition, Model.COORDS_PER_VERTEX, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

        GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);
        // The color is always black; only alpha changes.
        GLES20.glUniform4f(mShader.iCol, 0, 0, 0, mAlpha);

        // Draw the square
        GLES20.glDrawElements(GLES20.GL_TRIANGLES, mIndices.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

        // Disable vertex array
        GLES20.glDisableVertexAttribArray(mShader.iPosition);
        GLES20.glDisable(GLES20.GL_BLEND);
    }

    /**
     * False only once alpha is 0 and no fade is running, such as after a finished fade-out or a
     * clear.
     */
    public boolean isNeedDraw() {
        return (mAlpha > 0.0f || mIsDoingFadeIn || mIsDoingFadeOut);
    }

    /**
     * Starting one direction cancels the other without calling its listener. Alpha starts from 0
     * on the next draw, regardless of its current value.
     */
    public void startFadeIn(FadeEffectListener listener) {
        mFadeInStartTime = System.currentTimeMillis();        
        mIsDoingFadeIn = true;
        mIsDoingFadeOut = false;
        mFadeInListener = listener;
    }

    public void startFadeOut(FadeEffectListener listener) {
        mFadeOutStartTime = System.currentTimeMillis();
        mIsDoingFadeOut = true;
        mIsDoingFadeIn = false;
        mFadeOutListener = listener;
    }

    /**
     * Stops any fade without calling a listener and makes the quad transparent.
     */
    public void clear() {
        mAlpha = 0.0f;
        mIsDoingFadeIn = false;
        mIsDoingFadeOut = false;
    }

    /**
     * Only sets alpha; a running fade overwrites it on the next draw.
     */
    public void restoreAlpha() {
        mAlpha = 1.0f;
    }
}
