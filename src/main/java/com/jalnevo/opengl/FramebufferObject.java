package com.jalnevo.opengl;

import android.opengl.GLES20;
import android.util.Log;

/**
 * フレームバッファオブジェクトクラス
 */
public class FramebufferObject {

    private static final String TAG = FramebufferObject.class.getSimpleName();

    private int renderbufferId;  // レンダリングバッファID
    private int framebufferId;   // フレームバッファID
    private int colorbufferId;   // color texture ID
    private int width;
    private int height;

    /**
     * コンストラクタ
     *
     * @param width  幅
     * @param height 高さ
     */
    public FramebufferObject(int width, int height) {
        // All names are still 0 here, and GL ignores name 0 in delete calls, so this only zeroes
        // the fields.
        release();
        GLResult.cleanErrors();

        // Create a render buffer and allocate storage for it.
        int[] tmpbuffers = new int[1];
        GLES20.glGenRenderbuffers(tmpbuffers.length, tmpbuffers, 0);
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, tmpbuffers[0]);
        // The depth buffer is only allocated here; it is attached to the framebuffer each time
        // enable() runs.
        GLES20.glRenderbufferStorage(GLES20.GL_RENDERBUFFER, GLES20.GL_DEPTH_COMPONENT16, width, height);
        renderbufferId = tmpbuffers[0];

        // Create a frame buffer and bind it.
        int[] tmpframebuffer = new int[1];
        GLES20.glGenFramebuffers(tmpframebuffer.length, tmpframebuffer, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, tmpframebuffer[0]);
        framebufferId = tmpframebuffer[0];

        // Add a texture to the frame buffer.
        int[] tmptex = new int[1];
        GLES20.glGenTextures(tmptex.length, tmptex, 0);
        Log.d(TAG, String.format("glTrace glGenTextures() %d", tmptex[0]));
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, tmptex[0]);
        // Null data allocates width×height RGBA storage without uploading pixels; drawing into the
        // framebuffer fills it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, tmptex[0], 0);
        colorbufferId = tmptex[0];
        this.width = width;
        this.height = height;

        // Unbind all.
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /**
     * リリース
     */
    public void release() {
        int[] tmpbuffers = new int[1];
        tmpbuffers[0] = renderbufferId;
        GLES20.glDeleteRenderbuffers(tmpbuffers.length, tmpbuffers, 0);
        tmpbuffers[0] = framebufferId;
        GLES20.glDeleteFramebuffers(tmpbuffers.length, tmpbuffers, 0);
        tmpbuffers[0] = colorbufferId;
        GLES20.glDeleteTextures(tmpbuffers.length, tmpbuffers, 0);
        // Zeroing makes a second release() a no-op, since deleting name 0 is ignored.
        renderbufferId = 0;
        framebufferId = 0;
        colorbufferId = 0;
    }

    /**
     * 有効化
     */
    public void enable() {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, renderbufferId);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebufferId);
        // The framebuffer must be bound first, because the depth attachment is made to whichever
        // framebuffer is currently bound.
        GLES20.glFramebufferRenderbuffer(GLES20.GL_FRAMEBUFFER, GLES20.GL_DEPTH_ATTACHMENT, GLES20.GL_RENDERBUFFER, renderbufferId);
    }

    /**
     * 無効化
     */
    public void disable() {
        GLES20.glBindRenderbuffer(GLES20.GL_RENDERBUFFER, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    public int getColorbufferId() {
        return colorbufferId;
    }

    /**
     * The texture the framebuffer draws into (unit 0 until set otherwise).
     */
    public Texture getColorTexture() {
        return Texture.attach(GLES20.GL_TEXTURE_2D, colorbufferId);
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
