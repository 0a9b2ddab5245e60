/*
 * Renders a short text label as a textured quad in the GL scene. Text is drawn centred into an
 * ARGB bitmap with a Canvas, uploaded to one GL texture, and drawn as two triangles of a unit
 * square at z = -0.8. Construction runs init, which builds the shader, the vertex, index and UV
 * buffers and the first texture, so it issues GL calls and needs a current GL context. Later text
 * changes arrive through setText, setSelected and updateUI, each of which repaints a fresh bitmap;
 * time-display types repaint only when the formatted time string changes and leave the upload to
 * draw, which re-uploads on every frame for non-static boxes. Each box holds a Transform, changed
 * through chainable translate and scale calls, and an optional animation pushes the box toward +z
 * while it is intersected.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.Log;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.basic.Transform;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;
import com.lge.hmdplayer.util.VideoUtil3D;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * 3D TextBox  _______
 *             |  .   |
 *             |______|
 *
 */
public class TextBox extends Model {

    private static final String TAG = "TextBox";
    private float[] mTextBoxVertices;
    private float[] mUV;
    private short indices[];
    private Bitmap mTextBoxBitmap;

    private String mText;
    private ModelType mModelType;

    private FloatBuffer mUVBuffer;
    private int[] mTextBoxTextureId = new int[1];
    /**
     * Defaults used by the four-argument constructor, a 150 by 150 pixel bitmap with 20-pixel
     * text; the seven-argument constructor replaces all three before init runs.
     */
    private int mBitmapWidth = 150;
    private int mBitmapHeight = 150;
    private int mTextSize = 20;

    private Transform mTransform = new Transform();

    private boolean mAnimationEffect;
    private boolean mIntersected;
    /**
     * Static and not final, so every TextBox shares one limit; with the 0.01 step the offset
     * climbs 0, 0.01, 0.02, 0.03 and then once more to about 0.04, because 0.03 still passes the
     * <= test in updateTexture.
     */
    private static float mTranslateToZ = 0.032f; // mCurrentPositionToZ will increase to this value
    private float mCurrentPositionToZ;
    /**
     * Cached formatted times: updateUI repaints only when a new time string differs from these,
     * and FINETUNE boxes reuse mFormattedTotPos as their cache.
     */
    private String mFormattedCurPos;
    private String mFormattedTotPos;
    private float mAnimationInterval;
    /**
     * Static boxes draw even when their bitmap is recycled, because their texture was already
     * uploaded; other boxes re-upload the bitmap on every draw and skip drawing while it is
     * recycled.
     */
    private boolean mIsStaticText;
    private int mTextNormalColor;
    private int mTextSelectedColor;
    private TextPaint mTextPaint;
    /**
     * Text anchor in bitmap pixels, computed once in createTexture and reused for every later
     * repaint.
     */
    private int mCenterTextPX;
    private int mCenterTextPY;
    /**
     * One Canvas is kept and pointed at each new bitmap with setBitmap, so the paint and anchor
     * carry over across repaints.
     */
    private Canvas mCanvas;
    private boolean mIsSelected;

    public TextBox(Context ctx, ModelType modelType, String text, boolean isStaticText) {
        super(ctx);
        mAnimationEffect = false;
        mIntersected = false;
        mCurrentPositionToZ = 0;
        mFormattedCurPos = "";
        mFormattedTotPos = "";
        mAnimationInterval = 0.01f;
        mIsSelected = false;

        // Unit square centred on the z axis at z = -0.8; V1 to V4 run counter-clockwise seen from
        // +z, which matters because draw enables face culling.
        mTextBoxVertices = new float[]{
                //1 to 2
                -0.5f,  0.5f, -0.8f,   //V1 - top left
                -0.5f, -0.5f, -0.8f,   //V2 - bottom left
                //2 to 3
                0.5f, -0.5f, -0.8f,   //V3 - bottom right
                //3 to 4
                0.5f,  0.5f, -0.8f,  //V4 - top right
        };
        // V1, the top left vertex, gets t = 0, which is the bitmap's first uploaded row, so the
        // text appears upright.
        mUV = new float[]{
                //Mapping coordinates for the vertices
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        // Two counter-clockwise triangles, V1-V2-V3 and V1-V3-V4, that share the diagonal from top
        // left to bottom right.
        indices = new short[] {0,1,2,0,2,3};

        mCtx = ctx;
        mText = text;
        mModelType = modelType;
        mIsStaticText = isStaticText;
        init();
    }

    /**
     * Same set-up as the four-argument constructor, but the bitmap and text sizes must be stored
     * before init, because createTexture reads them.
     */
    public TextBox(Context ctx, ModelType modelType, String text, boolean isStaticText,
                   int bitmapWidth, int bitmapHeight, int textSize) {
        super(ctx);
        mAnimationEffect = false;
        mIntersected = false;
        mCurrentPositionToZ = 0;
        mFormattedCurPos = "";
        mFormattedTotPos = "";
        mAnimationInterval = 0.01f;
        mIsSelected = false;

        mTextBoxVertices = new float[]{
                //1 to 2
                -0.5f,  0.5f, -0.8f,   //V1 - top left
                -0.5f, -0.5f, -0.8f,   //V2 - bottom left
                //2 to 3
                0.5f, -0.5f, -0.8f,   //V3 - bottom right
                //3 to 4
                0.5f,  0.5f, -0.8f,  //V4 - top right
        };
        mUV = new float[]{
                //Mapping coordinates for the vertices
                0.0f, 0.0f,
                0.0f, 1.0f,
                1.0f, 1.0f,
                1.0f, 0.0f
        };
        indices = new short[] {0,1,2,0,2,3};

        mCtx = ctx;
        mText = text;
        mModelType = modelType;
        mIsStaticText = isStaticText;

        mBitmapWidth = bitmapWidth;
        mBitmapHeight = bitmapHeight;
        mTextSize = textSize;
        init();
    }

    /**
     * Colours are read before createTexture runs, because it sets the paint colour from
     * mTextNormalColor; both colours start as the same white resource until initTextSelectedColor
     * changes the selected one.
     */
    private void init(){
        mTextNormalColor = mCtx.getResources().getColor(R.color.color_text_white);
        mTextSelectedColor = mCtx.getResources().getColor(R.color.color_text_white);

        String vertexShader =  VideoGLUtils.readTextFileFromResource(mCtx,
                R.raw.vertex_shader_mesh);
        String fragmentShader = VideoGLUtils.readTextFileFromResource(mCtx,
                R.raw.fragment_shader_mesh);
        mShader = new Shader(vertexShader, fragmentShader);

        if(mShader.id == 0){
            VLog.d(TAG, "shader id is 0");
        }
        VLog.d(TAG, "Shader id : "+mShader.id);
        // Buffers and the first texture are built before the shader handles are looked up; every
        // GL call here needs the GL context current on this thread.
        createModel();
        createTexture();
        //get handle to vertex shader's variables
        mShader.iPosition = GLES20.glGetAttribLocation(mShader.id, "vPosition"); //attribute
        mShader.iTex = GLES20.glGetAttribLocation(mShader.id, "inputTextureCoordinate");
        mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id, "uMVPMatrix");
        mShader.sTexture = GLES20.glGetUniformLocation(mShader.id, "sTexture");
        mShader.iAlpha = GLES20.glGetUniformLocation(mShader.id, "uValue");

        // Depth testing is switched on for the whole GL context, not only for this box, and
        // nothing in this class turns it off.
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);

    }

    @Override
    protected void createModel() {
        // The order of the indices to be drawn from the vertex array

        ByteBuffer dlb = ByteBuffer.allocateDirect(indices.length * 2);
        // Direct buffers in native byte order let GL read them through a native pointer; sizes are
        // 6 indices x 2 bytes = 12 bytes here and 12 floats x 4 bytes = 48 bytes below.
        dlb.order(ByteOrder.nativeOrder());
        mDrawListBuffer = dlb.asShortBuffer();
        mDrawListBuffer.put(indices);
        mDrawListBuffer.position(0);

        ByteBuffer bb = ByteBuffer.allocateDirect(mTextBoxVertices.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mVertexBuffer = bb.asFloatBuffer();
        mVertexBuffer.put(mTextBoxVertices);
        mVertexBuffer.position(0);
    }

    @Override
    protected void createTexture() {
        ByteBuffer bb = ByteBuffer.allocateDirect(mUV.length * 4);
        bb.order(ByteOrder.nativeOrder());
        mUVBuffer = bb.asFloatBuffer();
        mUVBuffer.put(mUV);
        mUVBuffer.position(0);

        // The bitmap is only a staging surface: it is painted, uploaded and recycled by the end of
        // this method, so it is already recycled when construction finishes.
        mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mTextBoxBitmap);
        mTextPaint = new TextPaint();
        mTextPaint.setTextSize(mTextSize);
        mTextPaint.setFakeBoldText(true);
        mTextPaint.setAntiAlias(true);
        mTextPaint.setTextAlign(Paint.Align.CENTER);
        mTextPaint.setColor(mTextNormalColor);
        GLES20.glGenTextures(1, mTextBoxTextureId, 0);
        if(mTextBoxTextureId[0] == 0){
            VLog.d(TAG, "texture generate fail");
        }
        else{
            Log.d(TAG, "texture generate success");
            //Bind texture
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextBoxTextureId[0]);
            //Set filtering
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
            GLES20.glTexParameterf(
                    GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        }
        // eraseColor(0) clears the bitmap to fully transparent, so only the glyphs are opaque.
        mTextBoxBitmap.eraseColor(0);
        mCenterTextPX = mCanvas.getWidth() / 2;
        // Ascent is negative and descent positive, so subtracting half their sum centres the
        // glyphs vertically; for a 150-pixel bitmap with ascent -18 and descent 5, the baseline is
        // 75 + 6.5 = 81.5, cast to 81.
        mCenterTextPY = (int) (mCanvas.getHeight() / 2 - (mTextPaint.descent() + mTextPaint.ascent()) / 2);
        if (mText != null) {
            // The text is cut with an end ellipsis to the bitmap width less 20 pixels, about 10 on
            // each side of the centred text, so 150 pixels leaves 130.
            CharSequence txt = TextUtils.ellipsize(mText, mTextPaint, mBitmapWidth - 20, TextUtils.TruncateAt.END);
            mCanvas.drawText(txt.toString(), mCenterTextPX, mCenterTextPY, mTextPaint);
        }
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBoxBitmap, 0);
        // Mip levels are needed because the minification filter is GL_LINEAR_MIPMAP_LINEAR;
        // without them the texture would be incomplete.
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        mTextBoxBitmap.recycle();
    }


    @Override
    public int getTextureId() {
        return mTextBoxTextureId[0];
    }

    /**
     * The eye-specific variant draws nothing; rendering goes through the two-argument draw.
     */
    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix, Eye eye) {

    }


    @Override
    public void draw(float[] mvpMatrix, float[] stMatrix) {
        // A non-static box with a recycled bitmap skips the frame, while a static box always draws
        // its already uploaded texture.
        if( mIsStaticText == true ||
                (mIsStaticText == false && mTextBoxBitmap.isRecycled() == false ) ){
            // The animation step runs first, so the Transform moves once per drawn frame.
            updateTexture();
            GLES20.glEnable(GLES20.GL_CULL_FACE);
            GLES20.glUseProgram(mShader.id);
            //Set the active texture for the gl
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
            //Binding texture;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextBoxTextureId[0]);

            // Non-static boxes upload the current bitmap on every frame, and only level 0 is
            // replaced; a failed upload is only logged, so the quad is still drawn.
            if(mIsStaticText == false){
                try{
                    GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBoxBitmap, 0);
                }catch(Exception e){
                    VLog.e(TAG, "texImage2D exception : "+e);
                }
            }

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
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, indices.length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

            // Disable vertex array
            GLES20.glDisableVertexAttribArray(mShader.iPosition);
            // Disable texture array
            GLES20.glDisableVertexAttribArray(mShader.iTex);

            // Culling is turned off again so later draws in the frame are not affected; depth
            // testing stays on.
            GLES20.glDisable(GLES20.GL_CULL_FACE);
        }
    }

    @Override
    public void updateUI(Bundle data){
        // The paint colour is chosen first, so every branch below paints in the colour for the
        // current selection state.
        if(mIsSelected){
            mTextPaint.setColor(mTextSelectedColor);
        }else{
            mTextPaint.setColor(mTextNormalColor);
        }
        // Time boxes repaint only when the formatted string changes, for example when the shown
        // seconds tick over; the upload is left to draw.
        if(mModelType == ModelType.CURTIME && data != null && data.containsKey("current_time")){
            int curPos = data.getInt("current_time");
            if(!mFormattedCurPos.equalsIgnoreCase(VideoUtil3D.timeToString(curPos))) {
                mTextBoxBitmap.recycle();
                mFormattedCurPos = VideoUtil3D.timeToString(curPos);
                mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mTextBoxBitmap);
                mCanvas.drawText(mFormattedCurPos, mCenterTextPX, mCenterTextPY, mTextPaint);
            }
        }else if(mModelType == ModelType.TOTTIME && data != null && data.containsKey("total_time")){
            int totPos = data.getInt("total_time");
            if(!mFormattedTotPos.equalsIgnoreCase(VideoUtil3D.timeToString(totPos))) {
                mTextBoxBitmap.recycle();
                mFormattedTotPos = VideoUtil3D.timeToString(totPos);
                mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mTextBoxBitmap);
                mCanvas.drawText(mFormattedTotPos, mCenterTextPX, mCenterTextPY, mTextPaint);
            }
        }else if(mModelType == ModelType.FINETUNE && data != null && data.containsKey("finetune_time")){
            // FINETUNE shares mFormattedTotPos as its cache and, unlike the other time types,
            // uploads at once, without regenerating mip levels.
            int endPos = data.getInt("finetune_time");
            if(!mFormattedTotPos.equalsIgnoreCase(VideoUtil3D.timeToString(endPos))) {
                mTextBoxBitmap.recycle();
                mFormattedTotPos = VideoUtil3D.timeToString(endPos);
                mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
                mCanvas.setBitmap(mTextBoxBitmap);
                mCanvas.drawText(mFormattedTotPos, mCenterTextPX, mCenterTextPY, mTextPaint);
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextBoxTextureId[0]);
                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBoxBitmap, 0);
            }
        }
        else{
            // Reached for null data, for a bundle without the matching key, and for every other
            // model type; mText is repainted into a fresh bitmap and uploaded together with its
            // mip levels.
            if(mTextBoxBitmap != null && mTextBoxBitmap.isRecycled() == false){
                mTextBoxBitmap.recycle();
            }
            mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
            mCanvas.setBitmap(mTextBoxBitmap);
            if (mText != null) {
                GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextBoxTextureId[0]);
                //Set filtering
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
                GLES20.glTexParameterf(
                        GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
                CharSequence txt = TextUtils.ellipsize(mText, mTextPaint, mBitmapWidth - 20, TextUtils.TruncateAt.END);
                mCanvas.drawText(txt.toString(), mCenterTextPX, mCenterTextPY, mTextPaint);

                GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBoxBitmap, 0);
                //Generate Mipmap
                GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
            }

            // The bitmap is recycled once uploaded, so a non-static box then skips draw until a
            // time branch creates a new bitmap.
            if(mTextBoxBitmap != null && mTextBoxBitmap.isRecycled() == false){
                mTextBoxBitmap.recycle();
            }
        }
    }

    @Override
    public void set3DFormat(real3D_type rt) {

    }
    /**
     * Binds this box's own texture, then uploads the new text and regenerates its mip levels.
     */
    public void setText(String text){
        mText = text;

        mTextBoxBitmap.recycle();
        mTextBoxBitmap = Bitmap.createBitmap(mBitmapWidth, mBitmapHeight, Bitmap.Config.ARGB_8888);
        mCanvas.setBitmap(mTextBoxBitmap);
        // Unlike the final branch of updateUI, this bitmap is not recycled after the upload, so a
        // non-static box goes on re-uploading it on each draw.
        CharSequence txt = TextUtils.ellipsize(mText, mTextPaint, mBitmapWidth - 20, TextUtils.TruncateAt.END);
        mCanvas.drawText(txt.toString(), mCenterTextPX, mCenterTextPY, mTextPaint);

        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextBoxTextureId[0]);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, mTextBoxBitmap, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
    }

    public Transform getTransform(){
        return mTransform;
    }

    /**
     * Passes the same values to both initTranslate and translate on the Transform, and returns
     * this so calls can be chained when the box is created.
     */
    public TextBox initTranslate(float x, float y, float z){
        mTransform.initTranslate(x,y,z);
        mTransform.translate(x, y, z);
        return this;
    }

    public TextBox initScale(float x, float y, float z){
        mTransform.initScale(x,y,z);
        mTransform.scale(x, y, z);
        return this;
    }

    public TextBox initTextSelectedColor(int colorsResId){
        mTextSelectedColor = mCtx.getResources().getColor(colorsResId);
        return this;
    }
    /**
     * Redraws at once through updateUI(null), which takes the final branch of updateUI. A time box
     * keeps the time it shows; its cached time is cleared so the next time update redraws it in
     * the new colour.
     */
    public void setSelected(boolean isSelected){
        mIsSelected = isSelected;
        // Time boxes return without repainting; clearing both caches makes the next time value
        // fail the equality test in updateUI and repaint.
        if (mModelType == ModelType.CURTIME || mModelType == ModelType.TOTTIME || mModelType == ModelType.FINETUNE) {
            mFormattedCurPos = "";
            mFormattedTotPos = "";
            return;
        }
        updateUI(null);
    }
    public TextBox scale(float x, float y, float z){
        mTransform.scale(x, y, z);
        return this;
    }

    public TextBox translate(float x, float y, float z){
        mTransform.translate(x, y, z);
        return this;
    }

    public void setModelMatrix(){
        mTransform.setModelMatrix();
    }

    public TextBox enableAnimationEffect(){
        mAnimationEffect = true;
        return this;
    }
    private void updateTexture(){

        // Runs once per draw: while intersected the box moves 0.01 toward +z each frame until the
        // limit is passed, and otherwise the whole accumulated offset is undone in one step and
        // reset to zero.
        if(mAnimationEffect){
            if(mIntersected){
                if(mCurrentPositionToZ <= mTranslateToZ){
                    mCurrentPositionToZ += mAnimationInterval;
                    translate(0, 0, mAnimationInterval);
                }
            }
            else{
                translate(0, 0, -mCurrentPositionToZ);
                mCurrentPositionToZ = 0;
            }
        }
    }

    public void setIntersect(boolean intersect) {
        if (mAnimationEffect) {
            if (!intersect) {
                // Leaving intersection undoes the offset at once, so the reset on the next draw
                // translates by zero.
                translate(0, 0, -mCurrentPositionToZ);
                mCurrentPositionToZ = 0;
            }
        }
        this.mIntersected = intersect;
    }
}
