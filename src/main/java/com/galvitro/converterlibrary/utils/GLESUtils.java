/*
 * Helpers for OpenGL ES 2.0: copying Java arrays into direct native-order buffers, compiling and
 * linking shader programs, deleting programs and textures, and turning pending GL errors into
 * exceptions. Every GL call here needs a current context on the calling thread.
 */
package com.galvitro.converterlibrary.utils;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

/**
 * OpenGL関係のUtilClass
 *
 */
public class GLESUtils {
    private static final int FLOAT_BUFFER_PARAM_SIZE = 4;
    private static final int SHORT_BUFFER_PARAM_SIZE = 2;

    /**
     * float配列を FloatBuffer配列に変換
     *
     * @param floatArray 元となるfloat配列
     * @return FloatBuffer配列
     */
    public static FloatBuffer makeFloatBuffer(float[] floatArray) {
        // GL calls that read client memory need direct storage in native byte order. Each float
        // takes 4 bytes, so 12 floats allocate 48 bytes.
        final FloatBuffer floatBuffer = ByteBuffer.allocateDirect(floatArray.length * FLOAT_BUFFER_PARAM_SIZE).order(ByteOrder.nativeOrder()).asFloatBuffer();
        ((Buffer) floatBuffer.put(floatArray)).position(0);
        return floatBuffer;
    }

    /**
     * short配列を ShortBuffer配列に変換
     *
     * @param shortArray 元となるshort配列
     * @return ShortBuffer配列
     */
    public static ShortBuffer makeShortBuffer(short[] shortArray) {
        final ShortBuffer shortBuffer = ByteBuffer.allocateDirect(shortArray.length * SHORT_BUFFER_PARAM_SIZE).order(ByteOrder.nativeOrder()).asShortBuffer();
        ((Buffer) shortBuffer.put(shortArray)).position(0);
        return shortBuffer;
    }

    /**
     * GLSLを設定してプログラミングIDを取得
     *
     * @param vertexSource 頂点処理GLSL
     * @param fragmentSource フラグメント処理GLSL
     * @return プログラムID
     */
    public static int createProgram(String vertexSource, String fragmentSource) {
        // Returns 0 if either shader fails to compile or the program fails to link, so callers
        // must treat 0 as failure. checkGlError can instead throw a RuntimeException at any
        // checked step.
        int vertexShader = loadShader(GLES20.GL_VERTEX_SHADER,
                vertexSource);
        if (vertexShader == 0) {
            return 0;
        }
        int pixelShader = loadShader(GLES20.GL_FRAGMENT_SHADER,
                fragmentSource);
        if (pixelShader == 0) {
            GLES20.glDeleteShader(vertexShader);
            return 0;
        }

        int program = GLES20.glCreateProgram();
        checkGlError("glCreateProgram");
        GLES20.glAttachShader(program, vertexShader);
        checkGlError("glAttachShader");
        GLES20.glAttachShader(program, pixelShader);
        checkGlError("glAttachShader");
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(pixelShader);
        int[] linkStatus = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linkStatus, 0);
        // A failed link deletes the program, so no half-built id is returned.
        if (linkStatus[0] != GLES20.GL_TRUE) {
            GLES20.glDeleteProgram(program);
            program = 0;
        }
        return program;
    }

    /**
     * プログラミングリソースを解放
     *
     * @param program GLProgram
     */
    public static void deleteProgram(int program) {
        GLES20.glDeleteProgram(program);
    }

    /**
     * TextureIDからリソースを解放
     *
     * @param textureId textureID
     */
    public static void deleteTexture(int textureId) {
        int[] textures = new int[1];
        textures[0] = textureId;
        GLES20.glDeleteTextures(1, textures, 0);
    }

    private static int loadShader(int shaderType, String source) {
        int shader = GLES20.glCreateShader(shaderType);
        checkGlError("glCreateShader type=" + shaderType);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        // A compile failure deletes the shader and reports 0, which createProgram checks.
        if (compiled[0] == 0) {
            GLES20.glDeleteShader(shader);
            shader = 0;
        }
        return shader;
    }

    /**
     * OpenGLを閲覧しエラーがあるかどうか見る
     *
     * @param op 操作名
     */
    public static void checkGlError(String op) {
        int error;
        // Throws on the first pending error it reads. Any later queued errors stay in GL's error
        // state.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            throw new RuntimeException(op + ": glError " + error);
        }
    }
}
