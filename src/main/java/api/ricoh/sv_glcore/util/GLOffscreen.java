package api.ricoh.sv_glcore.util;

import android.opengl.GLES20;

/**
 * An offscreen render target: a framebuffer with a colour texture (RGBA, linear filtering,
 * clamped) and optionally a depth buffer. use() binds it for drawing.
 */
public class GLOffscreen {
    protected int width;
    protected int height;
    protected int framebuffer;
    protected int depthRenderbuffer;
    protected int[] colorTexture = new int[1];

    /**
     * @param width      width in pixels
     * @param height     height in pixels
     * @param withDepth  whether a 16-bit depth buffer is attached
     */
    public void initWithSize(int width, int height, boolean withDepth) {
        this.width = width;
        this.height = height;

        int[] ids = new int[1];
        GLES20.glGenFramebuffers(1, ids, 0);
        framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);

        GLES20.glGenTextures(1, colorTexture, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, colorTexture[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0,
                GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D, colorTexture[0], 0);

        if (withDepth) {
            GLES20.glGenRenderbuffers(1, ids, 0);
            depthRenderbuffer = ids[0];
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, depthRenderbuffer);
            GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
            GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT,
                    GLES20.GL_RENDERBUFFER, depthRenderbuffer);
            GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        }
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * Binds the target, sets the viewport to its size and clears it.
     */
    public void use() {
        useWithCleared(true);
    }

    public void useWithCleared(boolean clear) {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer);
        GLES20.glViewport(0, 0, width, height);
        if (clear) {
            GLES20.glClearColor(0f, 0f, 0f, 0f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT
                    | (depthRenderbuffer != 0 ? GLES20.GL_DEPTH_BUFFER_BIT : 0));
        }
    }

    /**
     * The colour texture name, in a one-element array.
     */
    public int[] getColorTexture() {
        return colorTexture;
    }

    /**
     * Hands the colour texture to the caller, who then owns it; destruct no longer deletes it.
     */
    public int detachTexture() {
        int texture = colorTexture[0];
        colorTexture[0] = 0;
        return texture;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public void destruct() {
        if (colorTexture[0] != 0) {
            GLES20.glDeleteTextures(1, colorTexture, 0);
            colorTexture[0] = 0;
        }
        if (depthRenderbuffer != 0) {
            GLES20.glDeleteRenderbuffers(1, new int[]{depthRenderbuffer}, 0);
            depthRenderbuffer = 0;
        }
        if (framebuffer != 0) {
            GLES20.glDeleteFramebuffers(1, new int[]{framebuffer}, 0);
            framebuffer = 0;
        }
    }
}
