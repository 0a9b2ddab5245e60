/*
 * A pickable mesh for the player's 3D interface, drawn with OpenGL ES 2.0, which must run on a
 * thread where a GL context is current. The constructor compiles one of two shader pairs: the five
 * bar model types are drawn in one flat RGBA colour, and every other type is drawn textured from
 * setTexture's resources. Each textured draw first calls updateTexture, which picks the texture
 * for the current type and state. It also moves the object along Z while it is intersected, draws
 * a focus overlay, and advances a timed scale pulse begun by startClickAnimation. Transform calls
 * chain by returning this, and all of them change the shared mTransform.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.basic.Mesh;
import com.lge.hmdplayer.opengl.model.basic.Transform;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class PickableObject extends Model{
	/**
	 * Smallest scale reached halfway through the click pulse: 0.9 shrinks the model to 90%.
	 */
	private static final float CLICK_ANIMTAION_SIZE = 0.9f;
	/**
	 * Pulse length in milliseconds: the first 100 ms shrink the model and the last 100 ms grow it
	 * back.
	 */
	private static final int CLICK_ANIMATION_DURATION = 200;
	private static final String TAG = "PickableObject";

	protected Transform mTransform = new Transform();

	/**
	 * Static, so one limit is shared by every instance: the Z offset past which no further
	 * push-forward steps are added.
	 */
	private static float mTranslateToZ = 0.032f;
	private boolean mIntersected = false;
	private boolean mAnimationEffect = false;
	/**
	 * Sum of all Z steps applied so far, so that the push can be undone with one opposite
	 * translate.
	 */
	private float mCurrentPositionToZ = 0f;
	/**
	 * Z step added per textured draw while intersected.
	 */
	private float mAnimationInterval = 0.01f;
	private Mesh mMesh;
	private ModelType mModelType;
	/**
	 * Both are reassigned by updateTexture on every textured draw.
	 */
	private int mDrawTexturId, mFocusDrawTexId;
    /**
     * Parallel arrays, index for index: resource ids from setTexture and the GL texture names made
     * from them.
     */
    private int[] mDrawableResourceId, mTextureId;
    private boolean mIsVideoPlaying  = true;
    /**
     * Used directly as an index into mTextureId for VOLUME_BTN, so it must stay below the number
     * of textures.
     */
    private int mIsUIState = 0;

    private boolean mIsSelectable = false;
    private boolean mIsSelected = false;
    private boolean mIsDoingClickAnimation = false;

    private ClickAnimationListener mClickAnimationListener;
	private long mClickedTime;
    public interface ClickAnimationListener {
		void onClickAnimationDone();
	}
	/**
	 * Shader compilation, buffer creation and attribute lookups all issue GL calls here, so a
	 * current context is required.
	 */
	public PickableObject(Context ctx, ModelType type, Mesh mesh) {
	    super(ctx);
		this.mMesh = mesh;
		this.mModelType = type;
        String vertexShaderCode;
        String fragmentShaderCode;
		if (mModelType == ModelType.PROGRESSBAR || mModelType == ModelType.PROGRESSBARBACK||
		        mModelType == ModelType.VOLUME_BAR || mModelType == ModelType.VOLUME_BAR_BACK ||
		        mModelType == ModelType.SECOND_PROGRESSBAR) {
			vertexShaderCode = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.vertex_shader_progress);
			fragmentShaderCode = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.fragment_shader_progress);
        } else {
			vertexShaderCode = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.vertex_shader_mesh);
			fragmentShaderCode = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.fragment_shader_mesh);
		}

		mShader = new Shader(vertexShaderCode, fragmentShaderCode);
		// A zero program id is only logged and construction continues.
		if (mShader.id == 0) {
		    VLog.d(TAG, "shader id is 0");
		}
		VLog.d(TAG,  "Shader id : " + mShader.id);

		createModel();

		// The names must match the shader sources chosen above. The bar shader has no texture
		// inputs, so iTex, sTexture and iAlpha are left unset for bar types.
		if (mModelType == ModelType.PROGRESSBAR || mModelType == ModelType.PROGRESSBARBACK ||
                mModelType == ModelType.VOLUME_BAR || mModelType == ModelType.VOLUME_BAR_BACK ||
                mModelType == ModelType.SECOND_PROGRESSBAR){
			mShader.iPosition = GLES20.glGetAttribLocation(mShader.id, "aPosition");
			mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id, "uMVPMatrix");
            mShader.iCol = GLES20.glGetUniformLocation(mShader.id, "u_Color");
        } else {
			mShader.iPosition = GLES20.glGetAttribLocation(mShader.id, "vPosition");
			mShader.iTex = GLES20.glGetAttribLocation(mShader.id, "inputTextureCoordinate");
			mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id, "uMVPMatrix");
			mShader.sTexture = GLES20.glGetUniformLocation(mShader.id, "sTexture");
            mShader.iAlpha = GLES20.glGetUniformLocation(mShader.id, "uValue");
		}
		
		// Enable depth testing
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);
	}
	
	public Transform getTransform() {
		return mTransform;
	}

	public Mesh getMesh() {
		return mMesh;
	}

	public boolean getIntersect() {
		return mIntersected;
	}

	/**
	 * With the effect on, clearing the intersection undoes the accumulated Z push at once, not on
	 * the next draw.
	 */
	public void setIntersect(boolean value) {
		if (mAnimationEffect) {
			if (!value) {
				translate(0f,0f,-mCurrentPositionToZ);
				mCurrentPositionToZ = 0f;
			}
		}
		this.mIntersected = value;
	}

	public void setSelected(boolean value) {
	    this.mIsSelected = value;
	}
	
	public ModelType getModelType() {
		return mModelType;
	}

	public PickableObject(Context ctx, ModelType type, Mesh mesh, boolean selectable) {
		this(ctx, type, mesh);
		this.mIsSelectable = selectable;
	}

	public PickableObject enableAnimationEffect() {
		mAnimationEffect = true;
		return this;
	}
	
	public PickableObject rotate(float angleInDegrees, float x, float y, float z) {
		mTransform.rotate(angleInDegrees, x, y, z);
		return this;
	}

	private void updateTransform() {
		setOrigin();
	}


	public void setModelMatrix() {
		mTransform.setModelMatrix();
	}

	public PickableObject setOrigin() {
		mTransform.setOrigin();
		return this;
	}

	public PickableObject rotateX(float angleInDegrees) {
		mTransform.rotate(angleInDegrees, 1f, 0f, 0f);
		return this;
	}

	public PickableObject rotateY(float angleInDegrees) {
		mTransform.rotate(angleInDegrees, 0f, 1f, 0f);
		return this;
	}

	public PickableObject rotateZ(float angleInDegrees) {
		mTransform.rotate(angleInDegrees, 0f, 0f, 1f);
		return this;
	}

	public PickableObject scale(float x, float y, float z) {
		mTransform.scale(x, y, z);
		return this;
	}

	public PickableObject translate(float x, float y, float z) {
		mTransform.translate(x, y, z);
		return this;
	}
	
	/**
	 * The offset is passed to Transform.initTranslate and is also applied now through translate.
	 */
	public PickableObject initTranslate(float x, float y, float z) {
		mTransform.initTranslate(x, y, z);
		mTransform.translate(x, y, z);
		return this;
	}
	
	public PickableObject initScale(float x, float y, float z) {
		mTransform.initScale(x, y, z);
		mTransform.scale(x, y, z);
		return this;
	}

	/**
	 * Copies the ids, then creates the GL textures. A null or empty array only logs and leaves any
	 * earlier textures in place.
	 */
	public PickableObject setTexture(int[] arrayofImageResource) {
	    if (arrayofImageResource == null || arrayofImageResource.length == 0) {
	        VLog.d(TAG, "Check arrayofImageResource");
        } else {
            mDrawableResourceId = new int[arrayofImageResource.length];
            System.arraycopy(arrayofImageResource, 0, mDrawableResourceId,
            0, arrayofImageResource.length);
            createTexture();
        }
	    return this;
	}
	
	@Override
	protected void createModel() {		
		// This is the length of the float array, so it counts floats, not vertices.
		mVertexCount = mMesh.getVertices().length;
		// Floats take 4 bytes each, so four vertices of three floats need 48 bytes. GL client
		// arrays must be direct and in native byte order.
		ByteBuffer bb = ByteBuffer.allocateDirect(mMesh.getVertices().length * 4);
		bb.order(ByteOrder.nativeOrder());
		mVertexBuffer = bb.asFloatBuffer();
		mVertexBuffer.put(mMesh.getVertices());
		((Buffer) mVertexBuffer).position(0);
		
		// Indices are 16-bit, 2 bytes each, which matches the GL_UNSIGNED_SHORT used when drawing.
		ByteBuffer dlbFF = ByteBuffer.allocateDirect(mMesh.getIndices().length * 2);
		dlbFF.order(ByteOrder.nativeOrder());
		mDrawListBuffer = dlbFF.asShortBuffer();
		mDrawListBuffer.put(mMesh.getIndices());
		((Buffer) mDrawListBuffer).position(0);
		
		ByteBuffer bbTexture = ByteBuffer.allocateDirect(mMesh.getTexCoords().length * 4);
		bbTexture.order(ByteOrder.nativeOrder());
		mUVBuffer = bbTexture.asFloatBuffer();
		mUVBuffer.put(mMesh.getTexCoords());
		((Buffer) mUVBuffer).position(0);

        // Built last, from this object, once all three buffers are filled.
        setBoundinBox();
	}
	
	@Override
	protected void createTexture() {
	    mTextureId = new int[mDrawableResourceId.length];
	    GLES20.glGenTextures(mDrawableResourceId.length, mTextureId, 0);

	    // Only the first generated name is checked. If it is zero, no bitmap is uploaded at all.
	    if (mTextureId[0] == 0) {
	        VLog.d(TAG, "texture generate fail");
        } else {
	        VLog.d(TAG, "texture generate success");
            for (int i = 0; i < mTextureId.length; i++) {
                creatTexture(mTextureId[i], mDrawableResourceId[i]);
            }
        }
    }

    /**
     * The minifying filter samples mipmaps, so glGenerateMipmap must follow the upload or the
     * texture is incomplete. The bitmap is recycled once GL holds its own copy.
     */
    private void creatTexture(int textureId, int drawableId) {
        Bitmap bmp = BitmapFactory.decodeResource(mCtx.getResources(), drawableId);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureId);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR_MIPMAP_LINEAR);
        GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bmp, 0);
        GLES20.glGenerateMipmap(GLES20.GL_TEXTURE_2D);
        bmp.recycle();
    }

	@Override
	public int getTextureId() {
		return 0;
	}

	@Override
	public void draw(float[] mvpMatrix, float[] stMatrix, Eye whichEye) {
		return;
	}

	@Override
	public void draw(float[] mvpMatrix, float[] stMatrix) {
		// Blending is switched on for alpha in the colours and textures, then switched off at the
		// end of draw.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		if (mModelType == ModelType.PROGRESSBAR || mModelType == ModelType.PROGRESSBARBACK ||
                mModelType == ModelType.VOLUME_BAR || mModelType == ModelType.VOLUME_BAR_BACK ||
                mModelType == ModelType.SECOND_PROGRESSBAR) {
			GLES20.glUseProgram(mShader.id);

		    GLES20.glEnableVertexAttribArray(mShader.iPosition);
			GLES20.glVertexAttribPointer(mShader.iPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

			GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);
            // RGBA colours: fills at alpha 0.5, backgrounds at 0.6 and the second bar at 0.4.
            if (mModelType == ModelType.PROGRESSBAR || mModelType == ModelType.VOLUME_BAR) {
                GLES20.glUniform4f(mShader.iCol, 0.76f, 1.0f, 0.0f, 0.5f);
            } else if(mModelType == ModelType.PROGRESSBARBACK || mModelType == ModelType.VOLUME_BAR_BACK) {
                GLES20.glUniform4f(mShader.iCol, 0.41f, 0.41f, 0.41f, 0.6f);
            }else if(mModelType == ModelType.SECOND_PROGRESSBAR){
                GLES20.glUniform4f(mShader.iCol, 0.0f, 0.0f, 0.0f, 0.4f);
            }
            GLES20.glDrawElements(GLES20.GL_TRIANGLES, mMesh.getIndices().length, GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

		    GLES20.glDisableVertexAttribArray(mShader.iPosition);

		} else {
	        // Must run before binding, because it chooses mDrawTexturId and may move the object.
	        updateTexture();

			GLES20.glEnable(GLES20.GL_CULL_FACE);
			GLES20.glUseProgram(mShader.id);

			GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  mDrawTexturId);

			// Prepare the triangle coordinate data
			GLES20.glEnableVertexAttribArray(mShader.iPosition);
			GLES20.glVertexAttribPointer(mShader.iPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

			// Prepare texture coordinate data
			GLES20.glEnableVertexAttribArray(mShader.iTex);
			GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0, mUVBuffer);

			// Add the transformation matrix
			GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);

			// Set the sampler texture unit
			GLES20.glUniform1i(mShader.sTexture, 0);

            // Alpha factor
            GLES20.glUniform1f(mShader.iAlpha, ModelConstants.THROESHOLD_ALPHA);
			// Draw the model
			GLES20.glDrawElements(GLES20.GL_TRIANGLES, mMesh.getIndices().length,
			        GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);

			// The focus overlay reuses the program, the buffers and the matrix already in use.
			if (mIntersected) {
				drawFocus(mvpMatrix);
			}

			// Disable vertex array
			GLES20.glDisableVertexAttribArray(mShader.iPosition);
			GLES20.glDisableVertexAttribArray(mShader.iTex);
			GLES20.glDisable(GLES20.GL_CULL_FACE);

			// Trace: 50 ms gives ratio 0.5 and scale 1 - 0.1 × 0.5 = 0.95. 150 ms gives (150 -
			// 100) / 100 = 0.5 and scale 0.9 + 0.05 = 0.95. Past 200 ms the scale resets to 1.0
			// and the listener fires once, because the flag is cleared first. The new scale is set
			// after this frame is drawn, so it shows on the next one.
			if (mIsDoingClickAnimation) {
				long current = System.currentTimeMillis();
				if ((int)(current - mClickedTime) > CLICK_ANIMATION_DURATION) {
					VLog.d(TAG, "finish click animation");
					mIsDoingClickAnimation = false;
					mTransform.setScaleCurrentModel(1.0f);
					if (mClickAnimationListener != null) {
						mClickAnimationListener.onClickAnimationDone();
					}
				} else if ((int)(current-mClickedTime) >= CLICK_ANIMATION_DURATION/2) {
					// increase the ratio in proportion to the time passes
					int halfDuration = CLICK_ANIMATION_DURATION/2;
					float ratio = (float)((current-mClickedTime) - halfDuration) / halfDuration;
					float scale = CLICK_ANIMTAION_SIZE + ((1.0f-CLICK_ANIMTAION_SIZE)*ratio);
					mTransform.setScaleCurrentModel(scale);
				} else {
					// decrease the ratio in proportion to the time passes
					int halfDuration = CLICK_ANIMATION_DURATION/2;
					float ratio = (float)(current - mClickedTime) / halfDuration;
					float scale = 1.0f - ((1.0f-CLICK_ANIMTAION_SIZE) * ratio);
					mTransform.setScaleCurrentModel(scale);
				}
			}
		}
		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * Only the bound texture changes. The texture unit set active by draw is reused.
	 */
	private void drawFocus(float[] mvpMatrix) {
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D,  mFocusDrawTexId);

		// Prepare the triangle coordinate data
		GLES20.glEnableVertexAttribArray(mShader.iPosition);
		GLES20.glVertexAttribPointer(mShader.iPosition, 3, GLES20.GL_FLOAT, false, 0, mVertexBuffer);

		// Prepare texture coordinate data
		GLES20.glEnableVertexAttribArray(mShader.iTex);
		GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0, mUVBuffer);

		// Add the transformation matrix
		GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mvpMatrix, 0);

		// Set the sampler texture unit
		GLES20.glUniform1i(mShader.sTexture, 0);

        // Alpha factor
        GLES20.glUniform1f(mShader.iAlpha, ModelConstants.THROESHOLD_ALPHA);

		// Draw the model
		GLES20.glDrawElements(GLES20.GL_TRIANGLES, mMesh.getIndices().length,
		        GLES20.GL_UNSIGNED_SHORT, mDrawListBuffer);
	}

    /**
     * Reads key "data0": a boolean for PLAY and an int texture index for VOLUME_BTN. If the key is
     * missing, Bundle returns false or 0. Other types ignore the bundle.
     */
    @Override
    public void updateUI(Bundle data) {
        if (mModelType == ModelType.PLAY) {
            boolean isPlaying = data.getBoolean("data0");
            VLog.d(TAG, "isPlaying : " + isPlaying);
            mIsVideoPlaying = isPlaying;
        } else if (mModelType == ModelType.VOLUME_BTN) {
            int isUIState = data.getInt("data0");
            VLog.d(TAG, "isUIState : " + isUIState );
            mIsUIState = isUIState;
        }
    }

    @Override
    public void set3DFormat(Model.real3D_type format) {

    }

    /**
     * Texture index rules: PLAY uses 0 while playing and 1 otherwise. RETICLE uses 1 while
     * intersected. VOLUME_BTN uses mIsUIState. Every other type uses 1 only when selectable and
     * selected. For example, the resources normal, selected and focus give indices 0, 1 and 2.
     */
    private void updateTexture() {
        if (mModelType == ModelType.PLAY) {
            if (mIsVideoPlaying) {
                mDrawTexturId = mTextureId[0];
            } else {
                mDrawTexturId = mTextureId[1];
            }
        } else if (mModelType == ModelType.RETICLE){
            if (mIntersected) {
                mDrawTexturId = mTextureId[1];
            } else {
                mDrawTexturId = mTextureId[0];
            }
        } else if (mModelType == ModelType.VOLUME_BTN) {
            mDrawTexturId = mTextureId[mIsUIState];
        } else {
            if (mIsSelectable && mIsSelected) {
                mDrawTexturId = mTextureId[1];
            } else {
                mDrawTexturId = mTextureId[0];
            }
        }
        // focus texture is always last index
        mFocusDrawTexId = mTextureId[mTextureId.length - 1];

        // The check runs before the step is added, so steps of 0.01 stop at about 0.04, after four
        // frames.
        if (mAnimationEffect) {
            if (mIntersected) {
                if ((mCurrentPositionToZ <= mTranslateToZ)) {
                    mCurrentPositionToZ += mAnimationInterval;
                    translate(0f, 0f, mAnimationInterval);
                }
            } else {
                translate(0f, 0f, -mCurrentPositionToZ);
                mCurrentPositionToZ = 0f;
            }
        }
    }

    public void setBoundinBox() {
        mBoundingBox = BoundingBox.makeBoundingBox(this);
    }


    public BoundingBox getBoundingBox() {
       return mBoundingBox;
    }

	/**
	 * Backs up the model matrix before scaling. Calling again restarts the timer and replaces the
	 * listener.
	 */
	public void startClickAnimation(ClickAnimationListener listener, boolean is360) {
		mTransform.backupModelMatrix(is360);
		mClickedTime = System.currentTimeMillis();
		mIsDoingClickAnimation = true;
		mClickAnimationListener = listener;
	}
}
