/*
 * Renders the decoded video frame onto a flat rectangle placed in front of the viewer, and
 * averages sampled colours from that frame. The constructor must run with a current GLES context:
 * it compiles the screen program, creates the OES texture the video is streamed into, and prepares
 * an offscreen 10x10 framebuffer. setVideoSize, set3DFormat and changeScreenRuntime all feed
 * createModel, which fits the quad to the video aspect and rebuilds the vertex and UV buffers.
 * draw selects a UV set per eye for side-by-side or top-bottom input. getScreenKeyColor briefly
 * switches to the framebuffer to sample the frame, then restores the display framebuffer, viewport
 * and program.
 */
package com.lge.hmdplayer.opengl.model;

import android.content.Context;
import android.opengl.GLES20;
import android.os.Bundle;

import com.google.vrtoolkit.cardboard.Eye;
import com.lge.hmdplayer.R;
import com.lge.hmdplayer.opengl.model.shader.Shader;
import com.lge.hmdplayer.opengl.util.VideoGLUtils;
import com.lge.hmdplayer.util.VLog;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class Screen extends Model {
	private static final String TAG = "Screen";
	/**
	 * Matches the OES external texture target, which GLES20 does not define; every bind of
	 * mScreenTextureId uses it instead of GL_TEXTURE_2D.
	 */
	private static final int GL_TEXTURE_EXTERNAL_OES = 0x8D65;
	public static final int DEFAULT_VIDEO_WIDTH = 16; // dummy video width
	public static final int DEFAULT_VIDEO_HEIGHT = 9; // dummy video height
	/**
	 * Size of the offscreen colour texture the whole frame is reduced into before sampling; the
	 * sampling positions (1 to 9 on each axis) must stay inside it.
	 */
	private static final int VIDEO_TEXTURE_WIDTH = 10; // sampling texture width
	private static final int VIDEO_TEXTURE_HEIGHT = 10; // sampling texture height

	private int[] mScreenTextureId = new int[1]; // Texture Id of External OES
													// Texture
	private int mOrgVideoWidth, mOrgVideoHeight; // Original video resolution
	/**
	 * Per-eye video size used for the aspect ratio; equals the original size in ORIGINAL mode and
	 * may be halved by set3DFormat.
	 */
	private int mVideoWidth, mVideoHeight; // Video Resolution
	/**
	 * Screen bounds as configured; createModel fits the video inside them and never changes them.
	 */
	private float mOrgScreenWidth, mOrgScreenHeight, mOrgScreenBottmMargin;
	/**
	 * Fitted quad size, bottom edge, depth and shader edge value; width, height and bottom are
	 * rewritten by each createModel with valid video size.
	 */
	private float mScreenWidth, mScreenHeight, mScreenBottmMargin,
			mScreenDistance, mScreenEdgeClearness; // Size of screen
	/**
	 * Centre of the fitted quad (x, y, z), passed to the shader as uOrigin.
	 */
	private float[] mScreenOrigin = new float[3];

	private int mScreenVertexCount;
	private Shader mFboProgram;
	private int mFboPositionHandle;
	private int mFboYuvTexSamplerHandle;
	/**
	 * One framebuffer and its colour texture, used only while sampling the key colour.
	 */
	private int[] mFbo;
	private int[] mFboTex;
	/**
	 * Four 2D corners in clip space, drawn as a triangle fan to cover the whole offscreen target.
	 */
	private FloatBuffer mFboVertices;

	/**
	 * Direct buffers rebuilt by createModel; draw picks one UV buffer per eye.
	 */
	private FloatBuffer mScreenVertexBuffer, mScreenTextureBuffer,
			mScreenLeftTextureBuffer, mScreenRightTextureBuffer,
			mScreenTopTextureBuffer, mScreenBottomTextureBuffer;

	private int mDeviceScreenWidth, mDeviceScreenHeight;

	/**
	 * 25 (x, y) pixel positions inside the 10x10 offscreen texture, indexed SAMPLING_BASE * y + x.
	 */
	private int[][] mSamplingPositions;
	private final int SAMPLING_BASE = 5;
	/**
	 * Current stereo layout; decides both the per-eye video size and which UV buffer draw uses.
	 */
	private real3D_type mReal3D = real3D_type.REAL3D_TYPE_ORIGINAL;

	/**
	 * Six UV pairs matching the six vertices of mScreenPoint in order, so (left, bottom) gets (0,
	 * 0) and (right, top) gets (1, 1).
	 */
	private float[] mScreenUV = { // Texure UV for full
			0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f,
			1.0f, };
	/**
	 * Same layout with u squeezed to 0..0.5; the right-eye array uses 0.5..1.
	 */
	private float[] mScreenLeftUV = { // Texure UV for SBS Left
			0.0f, 0.0f, 0.5f, 0.0f, 0.0f, 1.0f, 0.0f, 1.0f, 0.5f, 0.0f, 0.5f,
			1.0f, };
	private float[] mScreenRightUV = { // Texure UV for SBS Right
			0.5f, 0.0f, 1.0f, 0.0f, 0.5f, 1.0f, 0.5f, 1.0f, 1.0f, 0.0f, 1.0f,
			1.0f, };
	/**
	 * v limited to 0.5..1 for the left eye; the bottom array uses 0..0.5 for the right eye.
	 */
	private float[] mScreenTopUV = { // Texure UV for TB Top
			0.0f, 0.5f, 1.0f, 0.5f, 0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.5f, 1.0f,
			1.0f, };
	private float[] mScreenBottomUV = { // Texure UV for TB Bottom
			0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 0.5f, 0.0f, 0.5f, 1.0f, 0.0f, 1.0f,
			0.5f, };
	/**
	 * 6 vertices x 3 coordinates; stays all zeros until createModel runs with a positive video
	 * size.
	 */
	private float[] mScreenPoint = new float[18]; // screen vertex

	/**
	 * Screen dimensions are stored before createModel because it reads them;
	 * initSamplingPixelPositions must run before setSamplingPixelPositions, which writes into the
	 * array it allocates.
	 */
	public Screen(Context context, float screenWidth, float screenHeight,
			float screenBottmMargin, float screenDistance, float screenEdgeClearness) {
		super(context);

		setScreenProperty(screenWidth, screenHeight, screenBottmMargin,
				screenDistance, screenEdgeClearness); // Initialize screen
														// dimension
		initSamplingPixelPositions();
		setSamplingPixelPositions();

		// Make Shader
		String vertexShader = VideoGLUtils
				.readTextFileFromResource(mCtx, R.raw.screen_vertex_shader);
		String fragmentShader = VideoGLUtils
				.readTextFileFromResource(mCtx, R.raw.screen_fragment_shader);
		// A failed compile only logs; the attribute and uniform lookups below then run against
		// program id 0.
		mShader = new Shader(vertexShader, fragmentShader);
		if (mShader.id == 0) {
			VLog.d(TAG, "shader id is 0");
		}
		VLog.d(TAG, "Shader id : " + mShader.id);

		// No video size is known yet, so this builds buffers around the zeroed mScreenPoint;
		// setVideoSize later gives the quad its real shape.
		createModel();
		createTexture();

		// Set the shader attribute & uniform
		mShader.iPosition = GLES20.glGetAttribLocation(mShader.id, "vPosition");
		mShader.iTex = GLES20.glGetAttribLocation(mShader.id,
				"inputTextureCoordinate");
		mShader.iMVPMat = GLES20.glGetUniformLocation(mShader.id,
				"uMVPMatrix");
		mShader.iSTMat = GLES20.glGetUniformLocation(mShader.id, "uSTMatrix");
		
		// The draw methods point this sampler at texture unit 1.
		mShader.sTexture = GLES20.glGetUniformLocation(mShader.id, "sTexture");

		mShader.iHalfHeight = GLES20.glGetUniformLocation(mShader.id,
				"uHalfHeight");
		mShader.iHalfWidth = GLES20
				.glGetUniformLocation(mShader.id, "uHalfWidth");
		mShader.iOrigin = GLES20.glGetUniformLocation(mShader.id,
				"uOrigin");
		
		mShader.iEdgeClearness = GLES20.glGetUniformLocation(mShader.id, "uEdgeClearness");

		// Depth testing is switched on here once and not turned off by this class.
		GLES20.glEnable(GLES20.GL_DEPTH_TEST);

		// Runs last because on success it reinstalls mShader, which must already exist.
		initFbo();
	}

	/**
	 * Builds the sampling program and a 10x10 RGBA texture attached to a new framebuffer, then
	 * returns to the default framebuffer.
	 */
	private void initFbo() {
		String vertexShader = VideoGLUtils.readTextFileFromResource(mCtx,
				R.raw.fbo_vertex_shader);
		String fragmentShader = VideoGLUtils.readTextFileFromResource(mCtx,
				R.raw.fbo_fragment_shader);
		
		mFboProgram = new Shader(vertexShader, fragmentShader);
		GLES20.glUseProgram(mFboProgram.id);
		mFboPositionHandle = GLES20.glGetAttribLocation(mFboProgram.id,
				"vPosition");
		mFboYuvTexSamplerHandle = GLES20.glGetUniformLocation(mFboProgram.id,
				"yuvTexSampler");

		// fboTex is the same array as mFboTex, so the generated name is kept for deleteFbo.
		int[] fboTex = mFboTex = new int[1];
		GLES20.glGenTextures(1, fboTex, 0);

		if (fboTex[0] != 0) {
			GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, fboTex[0]);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GLES20.GL_TEXTURE_2D,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);

			// Passing null allocates the 10x10 storage without uploading pixels; the sampling draw
			// fills it.
			GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA,
					VIDEO_TEXTURE_WIDTH, VIDEO_TEXTURE_HEIGHT, 0,
					GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
		}

		mFbo = new int[1];
		GLES20.glGenFramebuffers(1, mFbo, 0);

		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
		GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER,
				GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, fboTex[0],
				0);

		int fboStatus = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
		// An incomplete framebuffer is deleted; either way the default framebuffer is rebound, so
		// the scene is drawn to the display and only getTextureKeyColor binds mFbo.
		if (fboStatus != GLES20.GL_FRAMEBUFFER_COMPLETE) {
			VLog.d(TAG, "failed to make complete framebuffer object " + fboStatus);

			GLES20.glDeleteFramebuffers(1, mFbo, 0);
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		} else {
			GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
			GLES20.glUseProgram(mShader.id);
		}
	}

	/**
	 * Releases the sampling framebuffer and texture if they were created; the video texture is not
	 * deleted here.
	 */
	public void deleteFbo() {
		if (mFbo != null)
			GLES20.glDeleteFramebuffers(1, mFbo, 0);
		if (mFboTex != null)
			GLES20.glDeleteTextures(1, mFboTex, 0);
	}

	/**
	 * Chooses the UV buffer for the eye: side-by-side gives the left eye the left half and the
	 * right eye the right half, top-bottom gives the left eye the v 0.5..1 half; any other eye
	 * type or ORIGINAL mode uses the full frame.
	 */
	@Override
	public void draw(float[] mvpMatrix, float[] stMatrix, Eye currentEye) {
		FloatBuffer usingBuffer = mScreenTextureBuffer;
		
		if (mReal3D == real3D_type.REAL3D_TYPE_SBS_LR) {
			if (currentEye.getType() == Eye.Type.LEFT) {
				usingBuffer = mScreenLeftTextureBuffer;
			} else if (currentEye.getType() == Eye.Type.RIGHT) {
				usingBuffer = mScreenRightTextureBuffer;
			}
		} else if (mReal3D == real3D_type.REAL3D_TYPE_TB) {
			if (currentEye.getType() == Eye.Type.LEFT) {
				usingBuffer = mScreenTopTextureBuffer;
			} else if (currentEye.getType() == Eye.Type.RIGHT) {
				usingBuffer = mScreenBottomTextureBuffer;
			}
		}
		
		// Program, texture and blend state are set on every call because getTextureKeyColor may
		// have switched program and active unit since the previous frame.
		GLES20.glUseProgram(mShader.id);
		// this is where we load matrices & vertices data for screen
		// into graphics memory(shader)
		// Set the active texture unit to texture unit 1.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

		// Bind the texture to this unit.
		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mScreenTextureId[0]);

		// Tell the texture uniform sampler to use this texture in the shader by
		// binding to texture unit 1.
		GLES20.glUniform1i(mShader.sTexture, 1);

		// Alpha blending is enabled only for this draw and disabled again at the end, so the
		// shader's alpha output blends with what is already drawn.
		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnableVertexAttribArray(mShader.iPosition);
		// glVertexAttribPointer reads from the buffer's current position, so it is rewound before
		// each use.
		mScreenVertexBuffer.position(0);
		GLES20.glVertexAttribPointer(mShader.iPosition, 3,
				GLES20.GL_FLOAT, false, 0, mScreenVertexBuffer);

		GLES20.glEnableVertexAttribArray(mShader.iTex);
		usingBuffer.position(0);
		GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT,
				false, 0, usingBuffer);

		GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false,
				mvpMatrix, 0);

		GLES20.glUniformMatrix4fv(mShader.iSTMat, 1, false, stMatrix, 0);

		// The shader receives half extents and the centre so it can relate each vertex to the
		// quad's middle and edges.
		GLES20.glUniform1f(mShader.iHalfWidth, mScreenWidth / 2);
		GLES20.glUniform1f(mShader.iHalfHeight, mScreenHeight / 2);
		GLES20.glUniform1f(mShader.iEdgeClearness, mScreenEdgeClearness);
		GLES20.glUniform3fv(mShader.iOrigin, 1, mScreenOrigin, 0);

		// Two triangles share the (left, top) and (right, bottom) corners, giving 6 vertices.
		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mScreenVertexCount);

		GLES20.glDisableVertexAttribArray(mShader.iPosition);
		GLES20.glDisableVertexAttribArray(mShader.iTex);

		GLES20.glDisable(GLES20.GL_BLEND);
	}
	
	/**
	 * Same as the eye-aware draw but always with the full-frame UVs, whatever the 3D mode.
	 */
	@Override
	public void draw(float[] mvpMatrix, float[] stMatrix) {
		GLES20.glUseProgram(mShader.id);
		// this is where we load matrices & vertices data for screen
		// into graphics memory(shader)
		// Set the active texture unit to texture unit 1.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE1);

		// Bind the texture to this unit.
		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, mScreenTextureId[0]);

		// Tell the texture uniform sampler to use this texture in the shader by
		// binding to texture unit 1.
		GLES20.glUniform1i(mShader.sTexture, 1);

		GLES20.glEnable(GLES20.GL_BLEND);
		GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);

		GLES20.glEnableVertexAttribArray(mShader.iPosition);
		mScreenVertexBuffer.position(0);
		GLES20.glVertexAttribPointer(mShader.iPosition, 3,
				GLES20.GL_FLOAT, false, 0, mScreenVertexBuffer);

		GLES20.glEnableVertexAttribArray(mShader.iTex);
		mScreenTextureBuffer.position(0);
		GLES20.glVertexAttribPointer(mShader.iTex, 2, GLES20.GL_FLOAT,
				false, 0, mScreenTextureBuffer);

		GLES20.glUniformMatrix4fv(mShader.iMVPMat, 1, false,
				mvpMatrix, 0);

		GLES20.glUniformMatrix4fv(mShader.iSTMat, 1, false, stMatrix, 0);

		GLES20.glUniform1f(mShader.iHalfWidth, mScreenWidth / 2);
		GLES20.glUniform1f(mShader.iHalfHeight, mScreenHeight / 2);
		GLES20.glUniform1f(mShader.iEdgeClearness, mScreenEdgeClearness);
		GLES20.glUniform3fv(mShader.iOrigin, 1, mScreenOrigin, 0);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLES, 0, mScreenVertexCount);

		GLES20.glDisableVertexAttribArray(mShader.iPosition);
		GLES20.glDisableVertexAttribArray(mShader.iTex);

		GLES20.glDisable(GLES20.GL_BLEND);
	}

	@Override
	public void updateUI(Bundle bundle) {
		return;
	}

	/**
	 * Stores the mode, derives the per-eye video size from the original size, then rebuilds
	 * geometry so the quad's aspect follows one eye's image.
	 */
	@Override
	public void set3DFormat(real3D_type _3dMode) {
		mReal3D = _3dMode;

		if (_3dMode == real3D_type.REAL3D_TYPE_ORIGINAL) {
			mVideoWidth = mOrgVideoWidth;
			mVideoHeight = mOrgVideoHeight;
		} else if (_3dMode == real3D_type.REAL3D_TYPE_SBS_LR) {
			// Halves the width only if one half is still wider than tall: 3840x1080 gives
			// 1920/1080 > 1, so width becomes 1920; 1920x1080 gives 960/1080 < 1, so width stays
			// 1920.
			boolean halfWiderThanTall = (mOrgVideoWidth * 0.5f) / mOrgVideoHeight > 1;
			mVideoWidth = (int) (halfWiderThanTall ? (mOrgVideoWidth * 0.5f) : mOrgVideoWidth);
			mVideoHeight = mOrgVideoHeight;
		} else if (_3dMode == real3D_type.REAL3D_TYPE_TB) {
			// Halves the height only for portrait input: 1920x2160 gives ratio 0.89 < 1, so height
			// becomes 1080; 1920x1080 keeps 1080.
			boolean tallerThanWide = ((float) mOrgVideoWidth / mOrgVideoHeight) < 1;
			mVideoWidth = mOrgVideoWidth;
			mVideoHeight = (int) (tallerThanWide ? (mOrgVideoHeight * 0.5f) : mOrgVideoHeight);
		}
		
		// Both sampling positions and geometry are refreshed for the new per-eye size.
		setSamplingPixelPositions();
		createModel();
	}

	/**
	 * Fits the video inside the configured screen by aspect ratio, stores the resulting quad and
	 * centre, and rebuilds every vertex and UV buffer.
	 */
	@Override
	protected void createModel() {
		// With zero or negative video size the previous mScreenPoint is reused, which avoids
		// dividing by a zero height.
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			float screenRight, screenLeft, screenTop, screenBottom;
			float videoRatio = ((float) mVideoWidth / (float) mVideoHeight);
			float screenRatio = (mOrgScreenWidth / mOrgScreenHeight);

			// Wider video fills the width and is centred vertically: screen 16x9 and video
			// 1000x500 (ratio 2) give right = 8, height 16 / 2 = 8, margin (9 - 8) / 2 = 0.5, so
			// the quad spans bottomMargin + 0.5 to bottomMargin + 8.5.
			if (videoRatio > screenRatio) { // wide
				screenRight = mOrgScreenWidth / 2.0f;
				float marginWidth = (mOrgScreenHeight - ((mOrgScreenWidth) / videoRatio)) / 2.0f;

				screenBottom = mOrgScreenBottmMargin + marginWidth;
				screenTop = screenBottom + ((mOrgScreenWidth) / videoRatio);
			} else { // tall
				// Taller video fills the height from the bottom margin and narrows: screen 16x9
				// with a 4:3 video gives right = 9 * 1.333 / 2 = 6, width 12.
				screenBottom = (mOrgScreenBottmMargin);
				screenTop = screenBottom + (mOrgScreenHeight);
				screenRight = mOrgScreenHeight * videoRatio / 2;
			}
			screenLeft = -screenRight;

			float screenDistance = mScreenDistance;
			
			VLog.d(TAG, "bottom = " + screenBottom + ", top = " + screenTop
					+ ", right = " + screenRight + ", left = " + screenLeft);

			// Two triangles (left-bottom, right-bottom, left-top) and (left-top, right-bottom,
			// right-top) at depth mScreenDistance, in the same order as the UV arrays.
			mScreenPoint = new float[] { 
					screenLeft, screenBottom, screenDistance,
					screenRight, screenBottom, screenDistance, 
					screenLeft, screenTop, screenDistance,
					screenLeft, screenTop, screenDistance, 
					screenRight, screenBottom, screenDistance,
					screenRight, screenTop, screenDistance };

			mScreenWidth = Math.abs(2 * screenRight);
			mScreenHeight = Math.abs(screenTop - screenBottom);
			mScreenBottmMargin = screenBottom;

			mScreenOrigin[0] = 0;
			// Centre y is the bottom edge plus half the fitted height; x is 0 because the quad is
			// horizontally symmetric.
			mScreenOrigin[1] = mScreenBottmMargin + (mScreenHeight / 2f);
			mScreenOrigin[2] = mScreenDistance;
			
			VLog.d(TAG, String.format("origin x = %.2f, y = %.2f, z = %.2f", mScreenOrigin[0], mScreenOrigin[1], mScreenOrigin[2]));
		}

		if (mScreenVertexBuffer != null) {
			mScreenVertexBuffer.clear();
		}

		mScreenVertexCount = 6;
		// Direct, native-order buffers of 4 bytes per float are what glVertexAttribPointer expects
		// for client-side arrays.
		ByteBuffer bb = ByteBuffer.allocateDirect(mScreenPoint.length * 4);
		bb.order(ByteOrder.nativeOrder());
		mScreenVertexBuffer = bb.asFloatBuffer();
		mScreenVertexBuffer.put(mScreenPoint);
		mScreenVertexBuffer.position(0);

		ByteBuffer btb = ByteBuffer.allocateDirect(mScreenUV.length * 4);
		btb.order(ByteOrder.nativeOrder());
		mScreenTextureBuffer = btb.asFloatBuffer();
		mScreenTextureBuffer.put(mScreenUV);
		mScreenTextureBuffer.position(0);

		ByteBuffer btlb = ByteBuffer.allocateDirect(mScreenLeftUV.length * 4);
		btlb.order(ByteOrder.nativeOrder());
		mScreenLeftTextureBuffer = btlb.asFloatBuffer();
		mScreenLeftTextureBuffer.put(mScreenLeftUV);
		mScreenLeftTextureBuffer.position(0);

		ByteBuffer btrb = ByteBuffer.allocateDirect(mScreenRightUV.length * 4);
		btrb.order(ByteOrder.nativeOrder());
		mScreenRightTextureBuffer = btrb.asFloatBuffer();
		mScreenRightTextureBuffer.put(mScreenRightUV);
		mScreenRightTextureBuffer.position(0);

		ByteBuffer bttb = ByteBuffer.allocateDirect(mScreenTopUV.length * 4);
		bttb.order(ByteOrder.nativeOrder());
		mScreenTopTextureBuffer = bttb.asFloatBuffer();
		mScreenTopTextureBuffer.put(mScreenTopUV);
		mScreenTopTextureBuffer.position(0);

		ByteBuffer btbb = ByteBuffer.allocateDirect(mScreenBottomUV.length * 4);
		btbb.order(ByteOrder.nativeOrder());
		mScreenBottomTextureBuffer = btbb.asFloatBuffer();
		mScreenBottomTextureBuffer.put(mScreenBottomUV);
		mScreenBottomTextureBuffer.position(0);

		// 32 bytes hold 8 floats, the four 2D corners below.
		ByteBuffer bbFboVertices = ByteBuffer.allocateDirect(32);
		bbFboVertices.order(ByteOrder.nativeOrder());
		mFboVertices = bbFboVertices.asFloatBuffer();
		mFboVertices.put(new float[] { -1.0f, 1.0f, 
				-1.0f, -1.0f, 
				1.0f, -1.0f, 
				1.0f, 1.0f });
		mFboVertices.position(0);
	}

	/**
	 * Allocates the 25 position slots filled with zeros.
	 */
	private void initSamplingPixelPositions() {
		VLog.d(TAG);
		mSamplingPositions = new int[SAMPLING_BASE * SAMPLING_BASE][];
		for (int i = 0; i < mSamplingPositions.length; i++) {
			mSamplingPositions[i] = new int[] { 0, 0 };
		}
	}

	/**
	 * Places one sample at the centre of each 2x2 cell of the 10x10 grid, giving coordinates 1, 3,
	 * 5, 7 and 9 on each axis.
	 */
	private void setSamplingPixelPositions() {
		VLog.d(TAG);
		int widthOffset = 1;
		int heightOffset = 1;

		for (int x = 0; x < SAMPLING_BASE; x++) {
			for (int y = 0; y < SAMPLING_BASE; y++) {
				int targetXPos = (x * 2 + 1) * widthOffset;
				// (y + 0.5) * 2 equals 2y + 1; for x = 2, y = 3 the slot is 17 and the position is
				// (5, 7).
				int targetYPos = (int) (((y + 0.5f) * 2) * heightOffset);
				mSamplingPositions[(SAMPLING_BASE * y) + x] = new int[] {
						targetXPos, targetYPos };
			}
		}

		for (int[] pos : mSamplingPositions) {
			VLog.d(TAG, "sampling position x = " + pos[0] + ", y = " + pos[1]);
		}
	}

	@Override
	protected void createTexture() {
		// The video texture uses the external target; if generation fails the id stays 0 and no
		// parameters are set.
		GLES20.glGenTextures(1, mScreenTextureId, 0);
		if (mScreenTextureId[0] == 0) {
			VLog.d(TAG, "texture[0] generate fail");
			return;
		} else {
			VLog.d(TAG, "texture[0] generate success");
			GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES,
					mScreenTextureId[0]);
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_NEAREST);
			GLES20.glTexParameterf(GL_TEXTURE_EXTERNAL_OES,
					GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		}
	}

	@Override
	public int getTextureId() {
		return mScreenTextureId[0];
	}

	/**
	 * Sets the original and per-eye sizes to the given ones and rebuilds the quad; mReal3D is
	 * kept, and set3DFormat re-derives the per-eye size from the new original.
	 */
	public void setVideoSize(int width, int height) {
		mOrgVideoWidth = mVideoWidth = width;
		mOrgVideoHeight = mVideoHeight = height;

		createModel();
	}

	/**
	 * Stored only to restore the viewport after sampling; until this is called both values are 0.
	 */
	public void setDeviceScreenSize(int width, int height) {
		VLog.d(TAG, "device screen width = " + width + ", height = " + height);
		mDeviceScreenWidth = width;
		mDeviceScreenHeight = height;
	}

	private void setScreenProperty(float screenWidth, float screenHeight,
			float screenBottmMargin, float screenDistance, float screenEdgeClearness) {
		VLog.d(TAG, "screenWidth = " + screenWidth + ", screenHeight = "
				+ screenHeight + ", screenBottmMargin = " + screenBottmMargin +
				", screenDistance = " + screenDistance);
		mOrgScreenWidth = screenWidth;
		mOrgScreenHeight = screenHeight;
		mOrgScreenBottmMargin = screenBottmMargin;
		mScreenDistance = screenDistance;
		mScreenEdgeClearness = screenEdgeClearness;
	}

	/**
	 * Returns the average RGBA of the current video frame, each channel in 0..1.
	 */
	public float[] getScreenKeyColor() {
		return getTextureKeyColor(mScreenTextureId[0], mSamplingPositions,
				mDeviceScreenWidth, mDeviceScreenHeight);
	}

	/**
	 * Replaces the configured screen bounds, depth and edge value and refits the quad to the
	 * current video size.
	 */
	public void changeScreenRuntime(float screenWidth, float screenHeight,
			float screenBottmMargin, float screenDistance, float screenEdgeClearness) {
		setScreenProperty(screenWidth, screenHeight, screenBottmMargin,
				screenDistance, screenEdgeClearness);
		createModel();
	}

	/**
	 * Draws the whole external texture into the 10x10 framebuffer, reads the 25 sample pixels,
	 * averages each channel, then restores the display state for the next draw.
	 */
	private float[] getTextureKeyColor(int texId, int[][] samplingPosition,
			int screenWidth, int screenHeight) {
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFbo[0]);
		GLES20.glUseProgram(mFboProgram.id);

		// mFboVertices was rewound in createModel, so the pointer starts at the first corner.
		GLES20.glVertexAttribPointer(mFboPositionHandle, 2, GLES20.GL_FLOAT,
				false, 0, mFboVertices);
		GLES20.glEnableVertexAttribArray(mFboPositionHandle);

		GLES20.glUniform1i(mFboYuvTexSamplerHandle, 0);

		// The sampler reads unit 0, so the video texture is bound there whatever unit a draw left
		// active.
		GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
		GLES20.glBindTexture(GL_TEXTURE_EXTERNAL_OES, texId);

		// The viewport matches the offscreen texture so the full frame is scaled into all 10x10
		// pixels.
		GLES20.glViewport(0, 0, VIDEO_TEXTURE_WIDTH, VIDEO_TEXTURE_HEIGHT);

		GLES20.glDrawArrays(GLES20.GL_TRIANGLE_FAN, 0, 4);

		short[][] sampleRGB = new short[samplingPosition.length][];

		// Each read comes from mFbo, which is still bound.
		for (int i = 0; i < sampleRGB.length; i++) {
			sampleRGB[i] = readPixel(samplingPosition[i][0],
					samplingPosition[i][1]);
		}

		float[] avg = new float[4];
		for (int i = 0; i < avg.length; i++) {
			short sum = 0;
			for (int j = 0; j < sampleRGB.length; j++) {
				sum += sampleRGB[j][i];
			}
			// Sum over 25 samples divided by 25 and 255: 25 reads of 255 give 6375 / 25 / 255 =
			// 1.0, and the largest sum, 6375, fits in a short.
			avg[i] = (float) sum / sampleRGB.length / 255f;
		}

		// Restore the default framebuffer, viewport and screen program
		GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
		GLES20.glViewport(0, 0, screenWidth, screenHeight);
		GLES20.glUseProgram(mShader.id);

		return avg;
	}

	/**
	 * Reads one RGBA pixel from the bound framebuffer and returns its four channels as 0..255
	 * values.
	 */
	private short[] readPixel(int x, int y) {
		ByteBuffer byteBuffer = ByteBuffer.allocate(4).order(
				ByteOrder.nativeOrder());
		GLES20.glReadPixels(x, y, 1, 1, GLES20.GL_RGBA,
				GLES20.GL_UNSIGNED_BYTE, byteBuffer);

		short[] pixels = new short[4];
		for (int i = 0; i < pixels.length; i++) {
			// The mask turns the signed byte into 0..255 before the cast to short.
			pixels[i] = (short) (byteBuffer.get(i) & 0xff);
		}

		return pixels;
	}
	
	public real3D_type getRead3DType() {
		return mReal3D;
	}
}
