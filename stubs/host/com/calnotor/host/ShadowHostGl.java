// Host stand-in (Robolectric) for the device's OpenGL ES driver: hands out names and reports success, and carries
// the picture through without shading: glReadPixels reads back the last picture uploaded as a texture
// (GLUtils.texImage2D, glTexImage2D), scaled to the area read.
package com.calnotor.host;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;

@Implements(GLES20.class)
public class ShadowHostGl {
    private static int names = 0;
    /** The last picture uploaded: its ARGB pixels, top row first. */
    private static volatile Picture picture;

    /** Where alpha, red, green and blue are in a pixel's GL_RGBA bytes, found once a test (the graphics mode is the test's). */
    private static volatile int[] channels;

    private record Picture(int[] argb, int width) {
    }

    @Resetter
    public static void reset() {
        picture = null;
        channels = null;
    }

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

    /**
     * Where alpha, red, green and blue are in a pixel's GL_RGBA bytes: a device's GL_RGBA bytes are its bitmaps'
     * memory (R, G, B, A), and the host's bitmaps keep theirs in another order (B, G, R, A in the native graphics
     * mode, A, R, G, B in the legacy one), as a bitmap's own bytes show; the bytes follow the host's bitmaps, so that
     * a picture goes from a bitmap through GL to a bitmap as it was.
     */
    private static int[] channels() {
        if (channels != null) {
            return channels;
        }
        ByteBuffer bytes = ByteBuffer.allocate(4);
        Bitmap probe = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
        probe.eraseColor(0xFF402010);
        probe.copyPixelsToBuffer(bytes);
        int[] found = new int[4];
        for (int i = 0; i < 4; i++) {
            int value = bytes.get(i) & 0xff;
            found[value == 0xff ? 0 : value == 0x40 ? 1 : value == 0x20 ? 2 : 3] = i;
        }
        channels = found;
        return found;
    }

    /** An RGBA picture uploaded from memory: a single row is a lookup table (a tone curve), storage alone none. */
    @Implementation
    protected static void glTexImage2D(int target, int level, int internalformat, int width, int height, int border,
                                       int format, int type, Buffer pixels) {
        if (pixels instanceof ByteBuffer && format == GLES20.GL_RGBA && height > 1) {
            ByteBuffer bytes = (ByteBuffer) pixels;
            int[] argb = new int[width * height];
            int[] c = channels();
            for (int i = 0, at = bytes.position(); i < argb.length; i++, at += 4) {
                argb[i] = (bytes.get(at + c[0]) & 0xff) << 24 | (bytes.get(at + c[1]) & 0xff) << 16
                        | (bytes.get(at + c[2]) & 0xff) << 8 | (bytes.get(at + c[3]) & 0xff);
            }
            picture = new Picture(argb, width);
        }
    }

    /**
     * The last picture, scaled to the area read, as GL_RGBA bytes or as those bytes read into ints (R in the low
     * byte), its rows in the order uploaded, as a plain draw of the texture puts them (its first row at GL's bottom,
     * which glReadPixels reads first).
     */
    @Implementation
    protected static void glReadPixels(int x, int y, int width, int height, int format, int type, Buffer pixels) {
        Picture shown = picture;
        if (shown == null) {
            return;
        }
        int[] argb = shown.argb();
        int pictureWidth = shown.width();
        int[] channel = channels();
        int pictureHeight = argb.length / pictureWidth;
        for (int row = 0, i = 0; row < height; row++) {
            int from = row * pictureHeight / height * pictureWidth;
            for (int column = 0; column < width; column++, i++) {
                int c = argb[from + column * pictureWidth / width];
                if (pixels instanceof IntBuffer) {
                    ((IntBuffer) pixels).put(pixels.position() + i,
                            (c & 0xFF00FF00) | (c >> 16 & 0xff) | (c & 0xff) << 16);
                } else if (pixels instanceof ByteBuffer) {
                    int at = pixels.position() + 4 * i;
                    ((ByteBuffer) pixels).put(at + channel[1], (byte) (c >> 16)).put(at + channel[2], (byte) (c >> 8))
                            .put(at + channel[3], (byte) c).put(at + channel[0], (byte) (c >>> 24));
                }
            }
        }
    }

    /** GLUtils' upload of a bitmap to the bound texture. */
    @Implements(GLUtils.class)
    public static class ShadowHostGlUtils {
        @Implementation
        protected static void texImage2D(int target, int level, Bitmap bitmap, int border) {
            int[] argb = new int[bitmap.getWidth() * bitmap.getHeight()];
            bitmap.getPixels(argb, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
            picture = new Picture(argb, bitmap.getWidth());
        }
    }
}
