/*
 * Static OpenGL ES helpers with no shared state. checkGlError turns a pending GL error into an
 * exception. readTextFileFromResource loads a raw resource as newline-terminated text.
 * readObjectFileFromResource decodes a binary raw resource into three direct, native-order float
 * buffers in the order position, normal, texture, ready to hand to GL.
 */
package com.lge.hmdplayer.opengl.util;

import android.content.Context;
import android.content.res.Resources;
import android.opengl.GLES20;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

public class VideoGLUtils {
    public static final String TAG = "VideoGLUtils";

    public static void checkGlError(String glOperation) {
        int error;
        // The throw leaves the loop on the first pending error, so any further queued errors stay
        // for a later glGetError call.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, glOperation + ": glError " + error);
            throw new RuntimeException(glOperation + ": glError " + error);
        }
    }

    /**
     * Returns the whole raw resource as text, with every line ending in '\n' even if the file's
     * last line had none. It reads with the platform default charset and closes the resource
     * stream. Open, read and close failures all surface as RuntimeException.
     */
    public static String readTextFileFromResource(
            Context context, int resourceId) {
        StringBuilder body = new StringBuilder();

        // try-with-resources closes the reader, the stream reader and the resource stream in
        // reverse order, even when reading throws.
        try (InputStream inputStream =
                     context.getResources().openRawResource(resourceId);
             InputStreamReader inputStreamReader =
                     new InputStreamReader(inputStream);
             BufferedReader bufferedReader =
                     new BufferedReader(inputStreamReader)) {

            String nextLine;
            // readLine strips the terminator, whether it is "\n" or "\r\n", so '\n' is appended
            // again. A CRLF file therefore comes back with plain LF endings.
            while ((nextLine = bufferedReader.readLine()) != null) {
                body.append(nextLine);
                body.append('\n');
            }
        } catch (IOException e) {
            throw new RuntimeException(
                    "Could not open resource: " + resourceId, e);
        } catch (Resources.NotFoundException nfe) {
            throw new RuntimeException("Resource not found: " + resourceId, nfe);
        }

        return body.toString();
    }

    /**
     * Expected layout: three big-endian ints giving the byte sizes of the position, normal and
     * texture data, then that many bytes of big-endian floats for each buffer in turn. Returns
     * null only on FileNotFoundException. A file shorter than its header claims fails with
     * EOFException, which propagates.
     */
    public static FloatBuffer[] readObjectFileFromResource(
            Context context, int resourceId) throws IOException {
        InputStream inputStream = null;
        DataInputStream in = null;

        FloatBuffer[] bufferItems = null;
        try {
            inputStream =
                    context.getResources().openRawResource(resourceId);
            in = new DataInputStream(new BufferedInputStream(inputStream));
            // The file starts with the byte sizes of the position, normal and texture buffers
            int positionSize = in.readInt();
            int normalSize = in.readInt();
            int textureSize = in.readInt();
            // Capacity is size / 4 floats: a positionSize of 48 gives 12 floats, and a size that
            // is not a multiple of 4 leaves its last bytes unused. Native order is needed so GL
            // reads the floats correctly. DataInputStream has already converted each value from
            // the file's big-endian form.
            FloatBuffer positionVBuffer = ByteBuffer.allocateDirect(positionSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
            FloatBuffer normalVBuffer = ByteBuffer.allocateDirect(normalSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
            FloatBuffer textureVBuffer = ByteBuffer.allocateDirect(textureSize).order(ByteOrder.nativeOrder()).asFloatBuffer();
            while (positionVBuffer.hasRemaining()) {
                positionVBuffer.put(in.readFloat());
            }
            while (normalVBuffer.hasRemaining()) {
                normalVBuffer.put(in.readFloat());
            }
            while (textureVBuffer.hasRemaining()) {
                textureVBuffer.put(in.readFloat());
            }
            ((Buffer) positionVBuffer).position(0);
            ((Buffer) normalVBuffer).position(0);
            ((Buffer) textureVBuffer).position(0);
            bufferItems = new FloatBuffer[]{
                    positionVBuffer, normalVBuffer, textureVBuffer
            };
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                inputStream.close();
            }
            if (in != null) {
                in.close();
            }
        }
        return bufferItems;
    }
}
