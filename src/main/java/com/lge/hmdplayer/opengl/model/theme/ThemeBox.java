/*
 * Draws the inside of a textured cube of edge ThemeInfo.CUBESIZE centred on the origin, one face
 * at a time, each with its own texture and one shared light setting. The constructor builds the
 * shader program, looks up its locations, fills direct float buffers from the fixed vertex and
 * texture-coordinate tables and generates six texture names. setThemeResource then uploads one
 * bitmap per face and stores the coefficients, and draw issues one glDrawArrays per face. Index i
 * means the same face in the vertex, texture-coordinate, buffer and texture-id arrays.
 */
package com.lge.hmdplayer.opengl.model.theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.os.Bundle;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.Model;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class ThemeBox extends Model {
	/**
	 * Passed unchanged to the uLightCoefficient and uSurfaceCoefficient uniforms on each face
	 * draw; both stay 0 until setThemeResource is called.
	 */
	private float mLightCoefficient;
	private float mSurfaceCoefficient;
	/**
	 * One 18-float array per face: two triangles of three xyz vertices. Faces 0 and 1 lie at z =
	 * -size and +size, 2 and 3 at x = -size and +size, 4 and 5 at y = +size and -size.
	 */
	private final float[][] mVertexData;
	private final float[][] mTextureCoordData;
	private FloatBuffer[] mVertexBufferArray;
	private FloatBuffer[] mTextureBufferArray;
	/**
	 * Texture names from glGenTextures; entry i textures face i.
	 */
	private final int[] mTextureId;
	/**
	 * Sent as a vec4 uniform, so it must hold four floats; replaced by setLightColor.
	 */
	private float[] mLightColor;

	public static final String TAG = "ThemeBox";

	public ThemeBox(Context ctx) {
		super(ctx);
		// Half the edge length, so each face sits that far from the origin; with CUBESIZE 6.03
		// that is 3.015.
		float size = ThemeInfo.CUBESIZE / 2;
		mVertexData = new float[6][];
		mTextureCoordData = new float[6][];
		mTextureId = new int[6];

		mVertexData[0] = new float[] {
			-size,  size, -size,
			-size, -size, -size,
			 size, -size, -size,
			-size,  size, -size,
			 size, -size, -size,
			 size,  size, -size
		};

		mVertexData[1] = new float[] {
			 size,  size,  size,
			 size, -size,  size,
			-size, -size,  size,
			 size,  size,  size,
			-size, -size,  size,
			-size,  size,  size
		};

		mVertexData[2] = new float[] {
			-size,  size,  size,
			-size, -size,  size,
			-size, -size, -size,
			-size,  size,  size,
			-size, -size, -size,
			-size,  size, -size
		};

		mVertexData[3] = new float[] {
			 size,  size, -size,
			 size, -size, -size,
			 size, -size,  size,
			 size,  size, -size,
			 size, -size,  size,
			 size,  size,  size
		};

		mVertexData[4] = new float[] {
			-size,  size,  size,
			-size,  size, -size,
			 size,  size, -size,
			-size,  size,  size,
			 size,  size, -size,
			 size,  size,  size
		};

		mVertexData[5] = new float[] {
			-size, -size, -size,
			-size, -size,  size,
			 size, -size,  size,
			-size, -size, -size,
			 size, -size,  size,
			 size, -size, -size
		};

		// Each face uses the same 12 coordinates, paired vertex for vertex with its 18-float
		// position array. The vertices with t = 0 are the face's top corners (for the top and
		// bottom faces, the edge nearer -z), which take the first bitmap row uploaded by
		// GLUtils.texImage2D.
		mTextureCoordData[0] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		mTextureCoordData[1] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		mTextureCoordData[2] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		mTextureCoordData[3] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		mTextureCoordData[4] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		mTextureCoordData[5] = new float[] {
			0.0f, 0.0f,
			0.0f, 1.0f,
			1.0f, 1.0f,
			0.0f, 0.0f,
			1.0f, 1.0f,
			1.0f, 0.0f
		};

		String vtxSrc = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.theme_vertex_shader);
		String fragSrc = VideoGLUtils.readTextFileFromResource(mCtx, R.raw.theme_fragment_shader);
		// Shader creation and the location lookup call GL, so the constructor must run on a thread
		// with a current GL context.
		mShader = new Shader(vtxSrc, fragSrc);
		setLocation(mShader);

		// createModel needs the vertex tables filled above. createTexture needs the context, like
		// the shader.
		createModel();
		createTexture();
		mLightColor = new float[] {0,0,0,1};
	}

	/**
	 * Location names must match the identifiers in the theme shader sources; a name the program
	 * lacks gives -1.
	 */
	private void setLocation(Shader shader) {
		shader.iPosition = GLES20.glGetAttribLocation(shader.id, "vPosition");
		shader.iTex = GLES20.glGetAttribLocation(shader.id, "inputTextureCoordinate");
		shader.iMVPMat = GLES20.glGetUniformLocation(shader.id, "uMVPMatrix");
		shader.sTexture = GLES20.glGetUniformLocation(shader.id, "sTexture");
		shader.iLightCoefficient = GLES20.glGetUniformLocation(shader.id, "uLightCoefficient");
		shader.iLightColor = GLES20.glGetUniformLocation(shader.id, "uLightColor");
		shader.iSurfaceCoefficient = GLES20.glGetUniformLocation(shader.id, "uSurfaceCoefficient");
	}

	@Override
	protected void createModel() {
		// Used both as the number of faces looped over and, in drawPlane, as the vertex count per
		// face; each is 6 here.
		mVertexCount = 6;

		mVertexBufferArray = new FloatBuffer[mVertexCount];
		for (int i = 0; i < mVertexBufferArray.length; i++) {
			// Direct, native-order storage is what glVertexAttribPointer reads; 18 floats take 72
			// bytes.
			mVertexBufferArray[i] = ByteBuffer
					.allocateDirect(mVertexData[i].length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			mVertexBufferArray[i].put(mVertexData[i]);
			// Rewinds after put so GL reads from the first float.
			mVertexBufferArray[i].position(0);
		}

		mTextureBufferArray = new FloatBuffer[mVertexCount];
		for (int i = 0; i < mTextureBufferArray.length; i++) {
			mTextureBufferArray[i] = ByteBuffer
					.allocateDirect(mTextureCoordData[i].length * 4)
					.order(ByteOrder.nativeOrder())
					.asFloatBuffer();
			mTextureBufferArray[i].put(mTextureCoordData[i]);
			mTextureBufferArray[i].position(0);
		}
	}

	@Override
	protected void createTexture() {
		GLES20.glGenTextures(mTextureId.length, mTextureId, 0);

		BitmapFactory.Options mOption = new BitmapFactory.Options();
		mOption.inScaled = false;
	}

	/**
	 * Uploads bitmaps[i] into the texture of face i, so bitmaps may hold at most six entries or
	 * indexing mTextureId throws; faces past bitmaps.length keep their old image. Needs the GL
	 * thread, like the constructor.
	 */
	public void setThemeResource(Bitmap[] bitmaps, float light, float surface) {
		for (int i = 0; i < bitmaps.length; i++) {
			// A 0 name means generation failed; that face is skipped and only logged.
			if (mTextureId[i] != 0) {
				GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, mTextureId[i]);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MIN_FILTER,
						GLES20.GL_NEAREST);
				GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
						GLES20.GL_TEXTURE_MAG_FILTER,
						GLES20.GL_LINEAR);
				GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmaps[i], 0);
			} else {
				VLog.e(TAG, "texture created fail");
			}
		}
		mLightCoefficient = light;
		mSurfaceCoefficient = surface;
	}

	@Override
	public int getTextureId() {
		return 0;
	}

	@Override
	public void draw(float[] mMVPMatrix, float[] mSTMatrix) {
		// Draws the six faces in index order, all with the same matrix and lighting values.
		for (int i = 0; i < mVertexCount; i++) {
			drawPlane(mVertexBufferArray[i], mTextureBufferArray[i],
					mTextureId[i], mMVPMatrix, mLightColor, mLightCoefficient,
					mSurfaceCoefficient);
		}
	}

	@Override
	public void draw(float[] mvpMatrix, float[] stMatrix, Eye eye) {

	}

	/**
	 * Sets all state for one face per call, so faces do not depend on each other's state.
	 */
	private void drawPlane(FloatBuffer vtxBuffer, FloatBuffer texBuf,
			int texId, float[] mMVPMatrix, float[] lightColor,
			float lightCoefficient, float surfaceCoefficient) {
		GLES20.glUseProgram(mShader.id);
		GLES20.glActiveTexture(GLES20.GL_TEXTURE2);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texId);
		// Sampler value 2 must match the GL_TEXTURE2 unit activated above.
		GLES20.glUniform1i(mShader.sTexture, 2);

		GLES20.glEnableVertexAttribArray(mShader.iPosition);
		GLES20.glVertexAttribPointer(mShader.iPosition, 3, GLES20.GL_FLOAT,
				false, 0, vtxBuffer);

		GLES20.glEnableVertexAttribArray(mShader.iTex);
		GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT, false, 0,
				texBuf);

		GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false, mMVPMatrix, 0);
		GLES20.glUniform4fv(mShader.iLightColor, 1, lightColor, 0);
		GLES20.glUniform1f(mShader.iLightCoefficient, lightCoefficient);
		GLES20.glUniform1f(mShader.iSurfaceCoefficient, surfaceCoefficient);
		// Six vertices, two triangles, from the buffers bound above.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mVertexCount);

		// Leaves both attribute arrays disabled for the next thing drawn.
		GLES20.glDisableVertexAttribArray(mShader.iPosition);
		GLES20.glDisableVertexAttribArray(mShader.iTex);
	}

	@Override
	public void updateUI(Bundle data) {

	}

	/**
	 * Keeps the caller's array itself, not a copy, so later changes to it show up in the next
	 * draw; it must hold four floats.
	 */
	public void setLightColor(float[] lightColor) {
		this.mLightColor = lightColor;
	}

	@Override
	public void set3DFormat(Model.real3D_type tp) {}
}
