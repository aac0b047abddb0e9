/*
 * Wraps an OpenGL ES 2.0 framebuffer whose only attachment is an RGBA color texture, so drawing
 * between enable and disable goes off screen. The constructor must run on a thread with a current
 * GL context, and it leaves the default framebuffer bound when done. release frees the
 * framebuffer object and any texture the constructor created.
 */
package com.galvitro.converterlibrary.utils;

import android.opengl.GLES20;

/**
 * フレームバッファ－処理クラス
 *
 */
public class FrameBuffer {
    private int mFramebufferId = 0;
    private int mOwnedTextureId = 0;

    private int mWidth = 0;
    private int mHeight = 0;

    /**
     * コンストラクタ
     *  @param width 幅
     * @param height 高さ
     */
    public FrameBuffer(int width,int height) {
        this(width, height, null);
    }

    /**
     * コンストラクタ
     *
     * @param width 幅
     * @param height 高さ
     * @param texture 描画先のテクスチャ(nullの場合は新規作成)
     */
    public FrameBuffer(int width, int height, Texture texture) {
        mWidth = width;
        mHeight = height;
        // No framebuffer exists yet, so this deletes id 0, which glDeleteFramebuffers ignores.
        release();

        int[] frameBuffers = new int[1];
        GLES20.glGenFramebuffers(frameBuffers.length, frameBuffers, 0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, frameBuffers[0]);
        mFramebufferId = frameBuffers[0];

        int[] textures = new int[1];
        int imageTextureId;
        if(texture != null){
            imageTextureId = texture.getTextureId();
            // glTexImage2D below acts on whatever texture is bound to GL_TEXTURE_2D, so a supplied
            // texture must be bound there after active(). Its storage is then reallocated to width
            // x height and its old contents are discarded.
            texture.active();
        }else {
            GLES20.glGenTextures(textures.length, textures, 0);
            imageTextureId = textures[0];
            mOwnedTextureId = imageTextureId;
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, imageTextureId);
        }
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glFramebufferTexture2D(
                GLES20.GL_FRAMEBUFFER,
                GLES20.GL_COLOR_ATTACHMENT0,
                GLES20.GL_TEXTURE_2D,
                imageTextureId,
                0);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }

    /** リソース解放 */
    public void release() {
        // Deletes the framebuffer and any texture created for it; a supplied texture stays allocated.
        GLES20.glDeleteFramebuffers(1, new int[]{mFramebufferId}, 0);
        mFramebufferId = 0;
        GLES20.glDeleteTextures(1, new int[]{mOwnedTextureId}, 0);
        mOwnedTextureId = 0;
    }

    /**
     * 高さを返す
     *
     * @return 高さ
     */
    public int getHeight() {
        return mHeight;
    }

    /**
     * 幅を返す
     *
     * @return 幅
     */
    public int getWidth() {
        return mWidth;
    }

    /** フレームバッファーに切り替える */
    public void enable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, mFramebufferId);
    }

    /** 通常描画に戻す */
    public void disable() {
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
    }
}
