/*
 * Static helpers for OpenGL ES 2.0 rendering: loading shader source from raw resources, building
 * projection and view matrices in place, filling native-order direct buffers for vertex data,
 * setting a square viewport, clearing, logging GL error codes, and turning an int pixel array into
 * a Bitmap that is flipped vertically with red and blue swapped. The matrix helpers post-multiply
 * into the caller's array, so the order of gluPerspective and gluLookAt calls decides the combined
 * transform. Loading the class also loads the native library behind the bitmap capture call, so
 * any use of these helpers needs that library present.
 */
package api.ricoh.sv_glcore;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

public class GLESutil {

    public static final int MATRIX_SIZE = 4 * 4;
    public static final int VECTOR_SIZE = 4;

    private static final float ROUND = 360.0f;
    private static final float DEFAULT_COLOR_RED = 0.0f;
    private static final float DEFAULT_COLOR_GREEN = 0.0f;
    private static final float DEFAULT_COLOR_BLUE = 0.0f;
    private static final float DEFAULT_COLOR_ALPHA = 1.0f;

    private static final String SHADER_FOLDER_NAME = "shader";

    /**
     * Reads the whole raw resource as UTF-8 text; read errors propagate to the caller, while an
     * IOException from close is ignored so a shader that was read successfully is still returned.
     */
    public static String loadShader(Context context, int resourceId) throws IOException {
        String shader = null;
        InputStream is = null;
        try {
            Resources resources = context.getResources();
            is = resources.openRawResource(resourceId);
            shader = streamToString(is);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                }
            }
        }
        return shader;
    }

    /**
     * Reads in 1024-char chunks until read returns -1 and appends only the chars actually read;
     * the reader is not closed here because loadShader closes the underlying stream.
     */
    private static String streamToString(InputStream is) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
        StringBuilder stringBuilder = new StringBuilder();
        char[] chars = new char[1024];
        while (true) {
            int readChars = reader.read(chars);
            if (readChars < 0) {
                break;
            }
            stringBuilder.append(chars, 0, readChars);
        }
        return stringBuilder.toString();
    }

    public static void gluPerspective(float[] m,
                                      float fovy, float aspect, float zNear, float zFar) {
        // fovy is in degrees and fovy * PI / 360 is half of it in radians, so top is the
        // near-plane half height; for fovy 90, tan(45°) is 1 and top equals zNear.
        float top = zNear * (float) Math.tan(fovy * (Math.PI / 360.0));
        float bottom = -top;
        // Width scales by aspect, so with zNear 1, fovy 90 and aspect 1.5 the frustum spans x from
        // -1.5 to 1.5 and y from -1 to 1.
        float left = bottom * aspect;
        float right = top * aspect;

        float[] frustumM = new float[16];
        Matrix.frustumM(frustumM, 0, left, right, bottom, top, zNear, zFar);
        // m becomes m × frustum, not frustum × m.
        multiplyMM(m, frustumM);
    }

    private static void multiplyMM(float[] lhs,
                                   float[] rhs) {
        // Matrix.multiplyMM gives undefined results when the output overlaps an input, so the
        // product goes to a temporary array and is then copied over lhs; both inputs need at least
        // 16 elements.
        float[] result = new float[16];
        Matrix.multiplyMM(result, 0, lhs, 0, rhs, 0);
        System.arraycopy(result, 0, lhs, 0, result.length);
    }

    public static void gluLookAt(float[] m,
                                 float eyeX, float eyeY, float eyeZ,
                                 float centerX, float centerY, float centerZ,
                                 float upX, float upY, float upZ) {
        float[] lookAtM = new float[16];
        Matrix.setLookAtM(lookAtM, 0, eyeX, eyeY, eyeZ, centerX, centerY, centerZ, upX, upY, upZ);
        // As in gluPerspective, m becomes m × lookAt.
        multiplyMM(m, lookAtM);
    }

    public static FloatBuffer makeFloatBuffer(float[] arr) {
        // A direct buffer in native byte order holds the data outside the Java heap in the layout
        // GL reads, at 4 bytes per float; after the put the position is rewound to 0 so reading
        // starts at the first element.
        FloatBuffer fb = ByteBuffer.allocateDirect(arr.length * FLOAT_BUFFER_PARAM_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) fb.put(arr)).position(0);
        return fb;
    }

    public static ShortBuffer makeShortBuffer(short[] arr) {
        // Same rules as makeFloatBuffer with 2 bytes per short, and the position likewise rewound
        // to 0.
        ShortBuffer fb = ByteBuffer.allocateDirect(arr.length * SHORT_BUFFER_PARAM_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) fb.put(arr)).position(0);
        return fb;
    }

    public static final int ERROR_UNKNOWN = -1;
    private static final int FLOAT_BUFFER_PARAM_SIZE = 4;
    private static final int SHORT_BUFFER_PARAM_SIZE = 2;

    public static void changeViewPort(int width, int height) {
        // Makes a square viewport whose side is the larger dimension, centred by a negative offset
        // on the shorter axis; for 1080×1920 it calls glViewport(-420, 0, 1920, 1920), so part of
        // the square falls outside the surface and drawing keeps a 1:1 aspect.
        if (height > width) {
            GLES20.glViewport((width - height) / 2, 0, height, height);
        } else {
            GLES20.glViewport(0, (height - width) / 2, width, width);
        }
    }

    /**
     * Clears only the colour buffer, to opaque black; depth and stencil are left as they are.
     */
    public static void clearView() {
        GLES20.glClearColor(DEFAULT_COLOR_RED, DEFAULT_COLOR_GREEN,
                DEFAULT_COLOR_BLUE, DEFAULT_COLOR_ALPHA);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
    }

    /**
     * Logs under the tag "SVImageRenderer": GL_NO_ERROR at debug level, every other code at error
     * level, with unknown codes printed as their number.
     */
    public static void outputGLError(int status) {
        switch (status) {
            case GLES20.GL_NO_ERROR:
                Log.d("SVImageRenderer", "GL_NO_ERROR");
                break;
            case GLES20.GL_INVALID_ENUM:
                Log.e("SVImageRenderer", "error : GL_INVALID_ENUM");
                break;
            case GLES20.GL_INVALID_VALUE:
                Log.e("SVImageRenderer", "error : GL_INVALID_VALUE");
                break;
            case GLES20.GL_INVALID_OPERATION:
                Log.e("SVImageRenderer", "error : GL_INVALID_OPERATION");
                break;
            case GLES20.GL_INVALID_FRAMEBUFFER_OPERATION:
                Log.e("SVImageRenderer", "error : GL_INVALID_FRAMEBUFFER_OPERATION");
                break;
            case GLES20.GL_OUT_OF_MEMORY:
                Log.e("SVImageRenderer", "error : GL_OUT_OF_MEMORY");
                break;
            default:
                Log.e("SVImageRenderer", "error : unknown " + status);
                break;
        }
    }

    public static Bitmap createBitmap(int[] inDataArr,
                                      int inWidth, int inHeight, Bitmap.Config config) {

        android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.FILTER_BITMAP_FLAG);
        {
            // swaps the red and blue channels
            android.graphics.ColorMatrixColorFilter colorFilter;
            float[] matrixArr = new float[]{
                    0.0f, 0.0f, 1.0f, 0.0f, 0.0f,
                    0.0f, 1.0f, 0.0f, 0.0f, 0.0f,
                    1.0f, 0.0f, 0.0f, 0.0f, 0.0f,
                    0.0f, 0.0f, 0.0f, 1.0f, 0.0f,
            };
            colorFilter = new android.graphics.ColorMatrixColorFilter(new android.graphics.ColorMatrix(matrixArr));
            paint.setColorFilter(colorFilter);
        }
        // inDataArr must hold at least inWidth × inHeight entries, since drawBitmap reads rows
        // with stride inWidth.
        Bitmap bitmap = Bitmap.createBitmap(inWidth, inHeight, config);
        Canvas canvas = new Canvas(bitmap);

        android.graphics.Matrix m = new android.graphics.Matrix();
        m.postScale(1, -1);   //反転
        // Scale then translate maps y to inHeight − y, so for inHeight 100 source row 0 lands at
        // the bottom edge and row 99 at the top.
        m.postTranslate(0, inHeight);
        canvas.concat(m); //合成

        // Pixels are drawn with hasAlpha false, so they are treated as opaque, and both the flip
        // and the channel swap happen in this single draw.
        canvas.drawBitmap(inDataArr, 0, inWidth, 0, 0, inWidth, inHeight, false, paint);

        return bitmap;
    }

    /**
     * If the package cannot be found, it logs the exception and returns a localized fallback
     * string instead of throwing.
     */
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        String versionName = null;
        try {
            PackageInfo packageInfo =
                    pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
            versionName = packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e("ThetaApplication", "VersionName was not found.", e);
            versionName = context.getString(R.string.api_ricoh_version_name_not_found);
        }
        return versionName;
    }

    /**
     * Thin wrapper over the native call; what it does with the framebuffer, texture and bitmap,
     * and what autoRecycle means, are decided in native code.
     */
    public static boolean oglCaptureBitmapWithoutAlpha(int fboId, int fboTexId, Bitmap bitmap, boolean autoRecycle) {
        return nativeCaptureBitmapWithoutAlpha(fboId, fboTexId, bitmap, autoRecycle);
    }

    private static native boolean nativeCaptureBitmapWithoutAlpha(int fboId, int fboTexId, Bitmap bitmap, boolean autoRecycle);

    static {
        // Runs once at class initialization; if loading fails, System.loadLibrary throws
        // UnsatisfiedLinkError and GLESutil cannot be used.
        System.loadLibrary("ThetaUtilLib");
    }
}
