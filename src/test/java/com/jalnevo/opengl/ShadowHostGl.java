package com.jalnevo.opengl;

import android.opengl.GLES20;

import java.nio.Buffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A GL driver for tests: hands out names and reports success, where the host's GL does nothing. */
@Implements(GLES20.class)
public class ShadowHostGl {
    private static int names = 0;

    @Implementation
    protected static void glGetIntegerv(int pname, int[] params, int offset) {
        params[offset] = pname == GLES20.GL_MAX_TEXTURE_SIZE ? 2048 : 0;
    }

    @Implementation
    protected static int glCreateProgram() {
        return ++names;
    }

    @Implementation
    protected static int glCreateShader(int type) {
        return ++names;
    }

    @Implementation
    protected static void glGetShaderiv(int shader, int pname, int[] params, int offset) {
        params[offset] = 1;
    }

    @Implementation
    protected static void glGetProgramiv(int program, int pname, int[] params, int offset) {
        params[offset] = 1;
    }

    @Implementation
    protected static int glGetUniformLocation(int program, String name) {
        return ++names;
    }

    @Implementation
    protected static int glGetAttribLocation(int program, String name) {
        return ++names;
    }

    @Implementation
    protected static void glGenTextures(int n, int[] textures, int offset) {
        textures[offset] = ++names;
    }

    @Implementation
    protected static void glGenBuffers(int n, int[] buffers, int offset) {
        buffers[offset] = ++names;
    }

    @Implementation
    protected static void glGenFramebuffers(int n, int[] framebuffers, int offset) {
        framebuffers[offset] = ++names;
    }

    /** A frame whose bottom row is red and the rest blue, as GL_RGBA bytes read into ints (R in the low byte). */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        if (pixels instanceof IntBuffer) {
            for (int i = 0; i < width * height; i++) {
                ((IntBuffer) pixels).put(i, i < width ? 0xFF0000FF : 0xFFFF0000);
            }
        }
    }
}
