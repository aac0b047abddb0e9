/*
 * Renders a bitmap through a BoardShader in a throwaway offscreen EGL context and returns the
 * result as a new bitmap of the same size. snapshot builds the context and surface, uploads the
 * bitmap as a texture and sets up the shader from params. It then draws one ScreenBoard and calls
 * capture, which reads the framebuffer back. GL objects are released in a finally block, and an
 * exception yields null.
 */
package com.pelvilia.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.pelvilia.export.gles.EglCore;
import com.pelvilia.export.gles.OffscreenSurface;
import com.jalnevo.util.Logger;
import com.bellatra.theta.movie.BoardShader;
import com.bellatra.theta.movie.ScreenBoard;
import com.jalnevo.opengl.Texture;
import com.bellatra.theta.opengl.util.TextureUtil;

import java.nio.ByteBuffer;

public class BoardSnapShot {
    private static final Logger LOG = new Logger(BoardSnapShot.class.getSimpleName());

    public static Bitmap snapshot(Bitmap screen, BoardShader.Params params) {
        LOG.d("snapshot params:" + params);
        EglCore eglCore = null;
        OffscreenSurface surface = null;
        Texture texture = null;
        ScreenBoard board = null;
        try {
            final int screenWidth = screen.getWidth();
            final int screenHeight = screen.getHeight();

            eglCore = new EglCore(null, EglCore.FLAG_RECORDABLE | EglCore.FLAG_TRY_GLES3);
            surface = new OffscreenSurface(eglCore, screenWidth, screenHeight);
            // makeCurrent binds the new context to the calling thread, replacing any context that
            // was current there.
            surface.makeCurrent();

            GLES20.glEnable(GLES20.GL_BLEND);
            // Source-over blending: fragments with alpha below 1 mix with what the framebuffer
            // already holds.
            GLES20.glBlendFunc(GLES20.GL_SRC_ALPHA, GLES20.GL_ONE_MINUS_SRC_ALPHA);
            GLES20.glViewport(0, 0, screenWidth, screenHeight);
            GLES20.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

            texture = TextureUtil.createTexture(GLES20.GL_TEXTURE5, screen);
            texture.setTextureUnit(GLES20.GL_TEXTURE0);

            BoardShader shader = params.createShader();

            shader.attach();
            texture.active();
            shader.setUniformTexture(texture);
            shader.setUniformTextureSize(new Size(screenWidth, screenHeight));
            float[] surfaceTextureMatrix = new float[16];
            Matrix.setIdentityM(surfaceTextureMatrix, 0);
            shader.setUniformMatrix(surfaceTextureMatrix, surfaceTextureMatrix);

            shader.applyValues();

            board = new ScreenBoard();
            board.draw(shader);
            GLES20.glFlush();

            return capture(screenWidth, screenHeight);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Texture and board are released before the surface and eglCore, so they are freed
            // while their context still exists.
            if (texture != null) texture.release();
            if (board != null) board.release();
            if (surface != null) surface.release();
            if (eglCore != null) eglCore.release();
        }
        return null;
    }

    private static Bitmap capture(int width, int height){
        // Read the current framebuffer back as RGBA pixels
        byte[] encodedRgbaBuf = new byte[width * height * 4];
        // Four bytes per pixel: a 1920×1080 frame needs 8,294,400 bytes.
        ByteBuffer buf = ByteBuffer.wrap(encodedRgbaBuf);
        buf.position(0);
        // An RGBA row is always a multiple of 4 bytes, so alignment 4 adds no padding and the
        // buffer size matches width × height × 4 exactly.
        GLES20.glPixelStorei(GLES20.GL_PACK_ALIGNMENT, 4);
        GLES20.glFlush();
        // glFinish waits until the draw has completed before the pixels are read.
        GLES20.glFinish();
        GLES20.glReadPixels(
                0,
                0,
                width,
                height,
                GLES20.GL_RGBA,
                GLES20.GL_UNSIGNED_BYTE,
                buf);
        Bitmap bmp = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // ARGB_8888 keeps its bytes in R, G, B, A order in memory, matching the GL_RGBA read, so
        // no channel swap is needed.
        bmp.copyPixelsFromBuffer(buf);
        return bmp;
    }
}
