package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.opengl.model.basic.Quad;
import com.lge.hmdplayer.util.VLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class SubtitleRenderModel extends PickableObject {

    private static final String TAG = "SubtitleRenderModel";
    private float[] mSubtitleVertices;
    private float[] mUV;
    public ShortBuffer drawListBuffer;
    private FloatBuffer mUVBuffer;
    private short indices[];
    private Bitmap sub;
    private int[] subtitleTexture = new int[1];
    private float 	mSubtitleHalfWidth;
    private float 	mSubtitleHalfHeight;
    private float 	mDisplayWidth;


    /** video size and screen size data */
    private float mScreenWidth;
    private float mScreenHeight;
    private float mScreenBottomMargin;
    private float mScreenDistance;
    private float mScreenHalfWidth;		// width/2
    private int mVideoWidth;
    private int mVideoHeight;
    private float mYOffset = 0.3f;
    private boolean	mIs360VR;

    public SubtitleRenderModel(Context ctx) {
        super(ctx, ModelType.SUBTITLE, new Quad());

        //Get display window size
        WindowManager wm = (WindowManager)ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        mDisplayWidth = size.x;
        VLog.d(TAG, "Display width:" + mDisplayWidth);
        // V1 (top left) takes t=0, the bitmap's first uploaded row, so the image shows upright.
        // This must be set before createTexture, which copies it.
        mUV = new float[]{
                //Mapping coordinates for the vertices
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        createTexture();

        mScreenHalfWidth = 1.0f;
        mScreenHeight = 1.0f;
        mScreenBottomMargin = 0.0f;
        mScreenDistance = -0.8f;
        mIs360VR = true;

    }



    /**
     * Non-360 variant. The 0.5 added to the distance must match setScreenSize. mScreenHalfWidth
     * stays 1.0 until setVideoSize runs.
     */
    public SubtitleRenderModel(Context ctx, float screenWidth, float screenHeight, float screenBottomMargin, float screenDistance) {
        this(ctx);
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mScreenBottomMargin = screenBottomMargin;
        mScreenDistance = 0.5f + screenDistance;
        mIs360VR = false;
    }

    @Override
    protected void createModel() {

        // Two triangles, V1-V2-V3 and V1-V3-V4, both counter-clockwise seen from the front, so the
        // face culling enabled in draw keeps them under GL's default front face.
        indices = new short[] {0,1,2,0,2,3};
        // The order of the indices to be drawn from the vertex array
        ByteBuffer dlb = ByteBuffer.allocateDirect(
                // (# of index values * 2 bytes per short)
                indices.length * 2);
        dlb.order(ByteOrder.nativeOrder());
        drawListBuffer = dlb.asShortBuffer();
        drawListBuffer.put(indices);
        drawListBuffer.position(0);
    }

    @Override
    protected void createTexture() {
        ByteBuffer bb = ByteBuffer.allocateDirect(mUV.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mUVBuffer = bb.asFloatBuffer();
        mUVBuffer.put(mUV);
        mUVBuffer.position(0);
        GLES20.glGenTextures(1, subtitleTexture, 0);
        if (subtitleTexture[0] == 0) {
            VLog.d(TAG, "texture generate fail");
        } else {
            Log.d(TAG, "texture generate success");
        }
    }

    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix, Eye eye) {

    }

    @Override
    public int getTextureId() {
        return subtitleTexture[0];
    }

    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix) {
        // Nothing is drawn until a live bitmap has been set.
        if( sub != null && !sub.isRecycled()){

            GLES20.glEnable(GLES20.GL_CULL_FACE);

            //Set the active texture for the gl
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            //Drawing using program
            GLES20.glUseProgram(mShader.id);
            //Binding texture;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, subtitleTexture[0]);

            GLES20.glEnableVertexAttribArray(mShader.iPosition);

            GLES20.glVertexAttribPointer(mShader.iPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);
            //Prepare the texture coordinates
            GLES20.glEnableVertexAttribArray(mShader.iTex);

            //Prepare the texturecoordinates
            GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0, mUVBuffer);
            // Apply the projection and view transformation
            GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);
            //Directly link texture coordinates
            GLES20.glUniform1i(mShader.sTexture, 0);
            //Set alpha value
            GLES20.glUniform1f(mShader.iAlpha, 0.01f);
            // Draw the square
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, drawListBuffer);

            // Disable vertex array
            GLES20.glDisableVertexAttribArray(mShader.iPosition);
            // Disable texture array
            GLES20.glDisableVertexAttribArray(mShader.iTex);

        }


    }

    private void resetSubtitleVertice(){

        // In 360 mode the quad is centred horizontally and shifted mYOffset below the view centre.
        // Otherwise its bottom edge sits on mScreenBottomMargin and it grows upward: half height
        // 0.1 with margin 0.2 spans y 0.2 to 0.4.
        if(mIs360VR){
            mSubtitleVertices = new float[]{
                    //1 to 2
                    -mSubtitleHalfWidth,  mSubtitleHalfHeight-mYOffset, mScreenDistance,   //V1 - top left
                    -mSubtitleHalfWidth, -mSubtitleHalfHeight-mYOffset, mScreenDistance,   //V2 - bottom left
                    //2 to 3
                    mSubtitleHalfWidth, -mSubtitleHalfHeight-mYOffset, mScreenDistance,   //V3 - bottom right
                    //3 to 4
                    mSubtitleHalfWidth,  mSubtitleHalfHeight-mYOffset, mScreenDistance  //V4 - top right
            };
        }
        else{
        		mSubtitleVertices = new float[] {
                    //1 to 2
                    -mSubtitleHalfWidth, mSubtitleHalfHeight*2.0f+mScreenBottomMargin, mScreenDistance,   //V1 - top left
                   -mSubtitleHalfWidth,mScreenBottomMargin, mScreenDistance,   //V2 - bottom left
                    //2 to 3
                    mSubtitleHalfWidth,mScreenBottomMargin, mScreenDistance,   //V3 - bottom right
                    //3 to 4
                    mSubtitleHalfWidth, mSubtitleHalfHeight*2.0f+mScreenBottomMargin, mScreenDistance  //V4 - top right
            };
        }
        // Attribute pointers read from a direct buffer in native byte order, 4 bytes per float.
        ByteBuffer bb = ByteBuffer.allocateDirect(mSubtitleVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mVertexBuffer = bb.asFloatBuffer();
        mVertexBuffer.put(mSubtitleVertices);
        mVertexBuffer.position(0);

    }

    /**
     * Used only in the non-360 mode. It fits the video into the screen rectangle and derives the
     * subtitle area. It adds to mScreenBottomMargin and may shrink mScreenHeight, so each call
     * builds on the current values; setScreenSize resets them first. Height must be non-zero.
     */
    public void setVideoSize(int width, int height){
        mVideoWidth = width;
        mVideoHeight = height;

        // Use video aspect ratio to get subtitle screen Size
        // Case A ~ video is wider than the screen: subtitle width follows the screen width
        // Case B ~ otherwise: subtitle width follows the video width on the screen
        if(mIs360VR == false){
            float videoRatio = (float)width / (float)height;
            float screenRatio = (float)mScreenWidth/ (float)mScreenHeight;

            if(videoRatio > screenRatio){ //video aspect ratio is wider
                mScreenHalfWidth = mScreenWidth / 2.0f;

                //bottom side margin increased by half of (screenheight - video height)
                mScreenBottomMargin += (mScreenHeight - mScreenWidth / videoRatio)/2;
                mScreenHeight = mScreenWidth/videoRatio;
            }
            else{
                // Example: a 4:3 video on a 16x9 screen is 9 * 1.333 = 12 wide, so the half width
                // is 6.
                mScreenHalfWidth = mScreenHeight * videoRatio /2; //Case B
            }
            // Lifts the subtitle by a twentieth of the visible video height, e.g. 6.81/20 ≈ 0.34.
            mScreenBottomMargin += mScreenHeight/20;
        }

    }

    @Override
    public void updateUI(Bundle bundle) {
        if(bundle.containsKey("subtitle_bitmap")){
            Bitmap subtitle = (Bitmap)bundle.getParcelable("subtitle_bitmap");
            VLog.e(TAG, "Set Subtitle bitmap");
            setSubtitleBitmap(subtitle);
        }

    }

    /**
     * Takes ownership of the bitmap: a previous, different one is recycled before the new one is
     * stored, while the same one (setScreenSize re-fitting it) is kept and uploaded again.
     * Null clears the subtitle, and draw then skips. This issues GL calls, so it and updateUI must
     * run on the thread with the GL context current.
     */
    private void setSubtitleBitmap(Bitmap subBitmap){


        if(sub != null && sub != subBitmap && !sub.isRecycled())
            sub.recycle();
        sub = subBitmap;
        if(sub != null && !sub.isRecycled()){
            VLog.e(TAG, "Create bitmap");
            float originalSubtitleWidth = (float)sub.getWidth();
            float originalSubtitleHeight = (float)sub.getHeight();
            // Scales by the bitmap's share of the display width. A 960 px bitmap on a 1920 px
            // display with half width 8 gives a half width of 4.
            mSubtitleHalfWidth = originalSubtitleWidth/mDisplayWidth*mScreenHalfWidth;

            // World units per bitmap pixel, applied to the height to keep the bitmap's aspect.
            // With the numbers above, 4/480 ≈ 0.0083, so a 120 px tall bitmap gets a half height
            // of 0.5. A zero-width bitmap makes this NaN.
            float ratio = (float)mSubtitleHalfWidth / (originalSubtitleWidth/2);
            mSubtitleHalfHeight = (originalSubtitleHeight/2) * ratio;

            VLog.d(TAG, "Subtitle half width : "+mSubtitleHalfWidth);
            VLog.d(TAG, "Subtitle height : "+mSubtitleHalfHeight);

            // The vertices depend on the half sizes just computed, so they are rebuilt before the
            // upload.
            resetSubtitleVertice();
            //Bind texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, subtitleTexture[0]);
            //Set filtering
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

            // Clamp to edge
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            //Load the actual texture data
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, sub, 0);
            //Generate Mipmap
            GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        }
    }

    public void setScreenSize(float screenWidth,
                              float screenHeight, float screenBottomMargin, float screenDistance) {
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mScreenBottomMargin = screenBottomMargin;
        mScreenDistance = 0.5f + screenDistance;

        // Applies the new screen only once a video size is known; otherwise setVideoSize applies
        // it later.
        if(mVideoWidth > 0 && mVideoHeight > 0){
            setVideoSize(mVideoWidth, mVideoHeight);
            setSubtitleBitmap(sub);
        }

    }

}
