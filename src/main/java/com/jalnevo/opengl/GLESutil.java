/*
 * Static GL helpers for the renderers. They read shader source from the app's local asset
 * directory and multiply projection and look-at matrices into a caller's matrix. They also pack
 * arrays into direct native-order buffers, clear and size the view, and log GL error codes. The
 * shader loaders all build on loadShader(String) and streamToString. gluPerspective and gluLookAt
 * both right-multiply through multiplyMM.
 */
package com.jalnevo.opengl;

import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import com.calnotor.utils.AssetFileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLESutil {

    public static final int MATRIX_SIZE = 16;

    public static final int ERROR_UNKNOWN = -1;

    private static final String SHADER_FOLDER_NAME = "shader";

    /**
     * Dividing by 360 halves fovy and turns degrees into radians in one step: fovy × π / 360.
     */
    private static final float ROUND = 360;

    private static final float DEFAULT_COLOR_RED = 0.0f;

    private static final float DEFAULT_COLOR_GREEN = 0.0f;

    private static final float DEFAULT_COLOR_BLUE = 0.0f;

    private static final float DEFAULT_COLOR_ALPHA = 1.0f;

    /**
     * float buffer param size
     */
    private static final int FLOAT_BUFFER_PARAM_SIZE = Float.SIZE / Byte.SIZE;

    /**
     * short buffer param size
     */
    private static final int SHORT_BUFFER_PARAM_SIZE = Short.SIZE / Byte.SIZE;

    /**
     * Reads the whole file as UTF-8. Open and read failures propagate as IOException, while a
     * failure on close is swallowed so the text already read is still returned.
     */
    public static String loadShader(String name) throws IOException {
        InputStream in = null;
        String shader = "";

        try {
            in = new FileInputStream(new File(AssetFileUtil.getLocalPath(),
                    name));
            shader = streamToString(in);
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
        return shader;
    }

    /**
     * Joins the named shader files, in order, into one source.
     */
    public static String loadShader(String[] names) throws IOException {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            // The newline after each part keeps one file's last line from joining the next file's
            // first; an empty array yields "".
            builder.append(loadShader(name)).append('\n');
        }
        return builder.toString();
    }

    /**
     * Joins the fragment files like loadShader(String[]), for a video frame: the frame comes from
     * a SurfaceTexture, so every sampler2D becomes a samplerExternalOES.
     */
    public static String loadVideoFragmentShader(String[] names) throws IOException {
        // Only the exact text "sampler2D u_Tex;" is replaced; other sampler2D declarations stay.
        // The extension directive goes first so the external sampler type is accepted.
        String source = loadShader(names).replace("sampler2D u_Tex;", "samplerExternalOES u_Tex;");
        return "#extension GL_OES_EGL_image_external : require\n" + source;
    }

    private static String streamToString(InputStream in) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(
                in, "UTF-8"));
        StringBuilder builder = new StringBuilder();

        char[] buffer = new char[1024];

        while (true) {
            // Reads in 1024-char chunks until read returns −1. The reader is not closed here;
            // loadShader closes the underlying stream.
            int len = reader.read(buffer);

            if (len < 0) {
                break;
            }

            builder.append(buffer, 0, len);
        }

        return builder.toString();
    }

    public static void gluPerspective(float[] matrix, float fovy, float aspect,
            float zNear, float zFar) {
        // For example, fovy 90 and zNear 1 give top = tan(π/4) = 1 and bottom −1; aspect 1.5 then
        // gives left −1.5 and right 1.5.
        float top = zNear * (float)Math.tan(fovy * (Math.PI / ROUND));
        float bottom = -top;

        float left = bottom * aspect;
        float right = top * aspect;

        final float[] m = new float[MATRIX_SIZE];

        Matrix.frustumM(m, 0, left, right, bottom, top, zNear, zFar);

        // The frustum is multiplied on the right (matrix = matrix × frustum), so the caller must
        // initialise matrix, e.g. to identity.
        multiplyMM(matrix, m);
    }

    private static void multiplyMM(float[] matrix, float[] m) {
        final float[] temp = new float[MATRIX_SIZE];
        // The product goes to temp first because Matrix.multiplyMM gives undefined results when
        // the output overlaps an input; it is then copied back.
        Matrix.multiplyMM(temp, 0, matrix, 0, m, 0);
        System.arraycopy(temp, 0, matrix, 0, MATRIX_SIZE);
    }

    public static void gluLookAt(float[] matrix, float eyeX, float eyeY,
            float eyeZ, float centerX, float centerY, float centerZ, float upX,
            float upY, float upZ) {

        final float[] temp = new float[MATRIX_SIZE];
        Matrix.setLookAtM(temp, 0, eyeX, eyeY, eyeZ, centerX, centerY,
                centerZ, upX, upY, upZ);

        multiplyMM(matrix, temp);
    }

    public static FloatBuffer makeFloatBuffer(float[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length
                * FLOAT_BUFFER_PARAM_SIZE);
        // Direct allocation in native byte order lets GL read the memory. Resetting the position
        // to 0 makes reads start at the first element.
        bb.order(ByteOrder.nativeOrder());
        FloatBuffer fb = bb.asFloatBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    public static ShortBuffer makeShortBuffer(short[] arr) {
        ByteBuffer bb = ByteBuffer.allocateDirect(arr.length
                * SHORT_BUFFER_PARAM_SIZE);
        bb.order(ByteOrder.nativeOrder());
        ShortBuffer fb = bb.asShortBuffer();
        fb.put(arr);
        fb.position(0);
        return fb;
    }

    /**
     * draw empty view with black color.
     */
    public static void clearView() {
        // bg color
        GLES20.glClearColor(DEFAULT_COLOR_RED, DEFAULT_COLOR_GREEN,
                DEFAULT_COLOR_BLUE, DEFAULT_COLOR_ALPHA);
        // clear buffer
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * change view size if canvas size changed(for example: change screen
     * orientation)
     *
     * @param width canvas width
     * @param height canvas height
     */
    public static void changeViewPort(int width, int height) {
        // Makes a square viewport with the longer side, centred by a negative offset. A 1080 ×
        // 1920 surface gives glViewport(−420, 0, 1920, 1920), and 1920 × 1080 gives (0, −420,
        // 1920, 1920). Equal sides take the else branch with offset 0.
        if (height > width) {
            GLES20.glViewport(((width - height) / 2), 0, height, height);
        } else {
            GLES20.glViewport(0, ((height - width) / 2), width, width);
        }
    }

    /**
     * Log error base on glError code.
     *
     * @param glError glError code
     */
    public static void outputGLError(int glError) {
        String errorTag = "OpenGLRenderer";
        String errorMsg = "";
        switch (glError) {
        // GL_NO_ERROR is logged at debug level and every other code at error level; unrecognised
        // codes get the number appended.
        case GLES20.GL_NO_ERROR:
            errorMsg = "GL_NO_ERROR";
            Log.d(errorTag, errorMsg);
            break;
        case GLES20.GL_INVALID_ENUM:
            errorMsg = "error : GL_INVALID_ENUM";
            Log.e(errorTag, errorMsg);
            break;
        case GLES20.GL_INVALID_VALUE:
            errorMsg = "error : GL_INVALID_VALUE";
            Log.e(errorTag, errorMsg);
            break;
        case GLES20.GL_INVALID_OPERATION:
            errorMsg = "error : GL_INVALID_OPERATION";
            Log.e(errorTag, errorMsg);
            break;
        case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
            errorMsg = "error : GL_INVALID_FRAMEBUFFER_OPERATION";
            Log.e(errorTag, errorMsg);
            break;
        case GLES20.GL_OUT_OF_MEMORY:
            errorMsg = "error : GL_OUT_OF_MEMORY";
            Log.e(errorTag, errorMsg);
            break;
        default:
            errorMsg = "error : unknown ";
            Log.e(errorTag, errorMsg + glError);
            break;
        }
    }

    /**
     * Opens from the same local directory as loadShader; the caller must close the stream.
     */
    public static InputStream openACVFile(String fileName) throws IOException {
        return new FileInputStream(new File(AssetFileUtil.getLocalPath(),
                fileName));
    }

}
