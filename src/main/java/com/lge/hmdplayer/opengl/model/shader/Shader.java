/*
 * Compiles a vertex and a fragment shader from source strings and links them into a GL program,
 * whose handle is stored in id; a handle of 0 means a step failed, and the constructor does not
 * throw. The public location fields are not set here; the class that owns a Shader looks them up
 * against id after construction, as ThemeBox.setLocation does. GL calls are unqualified because
 * the class extends GLES20.
 */
package com.lge.hmdplayer.opengl.model.shader;

import android.opengl.GLES20;

import com.lge.hmdplayer.util.VLog;

public class Shader extends GLES20 {
	private static final String TAG = "Shader";

	/**
	 * Program handle from loadProgram; 0 when creation, compilation or linking failed.
	 */
	public int id;
	public int iVtx, iPosition;
	public int iTex;
	public int iSTMat;
	public int iCol;
	public int iSamp;
	public int iMVPMat;
	public int sTexture;

	//text
	public int iAlpha;
	public int iOrigin;

	//theme
	public int iLightCoefficient;
	public int iLightColor;
	public int iSurfaceCoefficient;
	public int iEdgeClearness;
	public int iHalfWidth;
	public int iHalfHeight;

	public Shader(String vtxSrc, String fragSrc) {
		id = loadProgram(vtxSrc, fragSrc);
	}

	/**
	 * Returns the shader handle, or 0 if glCreateShader gave 0 or compilation failed; a shader
	 * that fails to compile is deleted first, so the caller owns only non-zero results.
	 */
	int loadShader(int type, String shaderCode) {
		int compile[] = new int[1];
		int shader = glCreateShader(type);
		if (shader != 0) {
			glShaderSource(shader, shaderCode);
			glCompileShader(shader);
			glGetShaderiv(shader, GL_COMPILE_STATUS, compile, 0);
			if (compile[0] == 0) {
				VLog.d(TAG, "compile is 0");
				String errStr = glGetShaderInfoLog(shader);
				VLog.e(TAG, "Shader code compile result : " + errStr);
				glDeleteShader(shader);
				return 0;
			}
			VLog.d(TAG, "loadShader shader = " + shader);
		} else {
			VLog.d(TAG, "shader is 0");
		}
		return shader;
	}

	/**
	 * Any failure returns 0 after deleting the shaders already built, so nothing is left behind;
	 * the fragment shader is built only after the vertex shader succeeds.
	 */
	int loadProgram(String vtxSrc, String fragSrc) {
		int link[] = new int[1];
		int vtxShader = loadShader(GL_VERTEX_SHADER, vtxSrc);
		if (vtxShader == 0) {
			VLog.d(TAG, "vShader is 0");
			return 0;
		}

		int fragShader = loadShader(GL_FRAGMENT_SHADER, fragSrc);
		if (fragShader == 0) {
			VLog.d(TAG, "fShader is 0");
			glDeleteShader(vtxShader);
			return 0;
		}

		int program = glCreateProgram();
		if (program != 0) {
			glAttachShader(program, vtxShader);
			glAttachShader(program, fragShader);
			glLinkProgram(program);
			glGetProgramiv(program, GL_LINK_STATUS, link, 0);
			if (link[0] == 0) {
				VLog.d(TAG, "link is 0");
				glDeleteProgram(program);
				glDeleteShader(vtxShader);
				glDeleteShader(fragShader);
				return 0;
			}
			// Once attached and linked, the shaders are only flagged for deletion and are freed
			// with the program.
			glDeleteShader(vtxShader);
			glDeleteShader(fragShader);
		} else {
			VLog.d(TAG, "program is 0");
		}

		return program;
	}
}
