/*
 * Applies a 3D rotation to a frame the caller renders. startRotation redirects drawing into a
 * screen-sized framebuffer. endRotation stops that, then draws the captured image as a rotated
 * board into a second framebuffer and draws that result enlarged so the trimming region fills the
 * screen. Both calls return at once unless enabled, must be paired in that order on the GL thread,
 * and restore the 2D texture binding and active unit they found. Framebuffers, shader and board
 * are created on first use, recreated when screenSize changes, and freed by release.
 */
package com.jalnevo.opengl;

import android.graphics.RectF;
import android.opengl.GLES20;
import android.opengl.Matrix;
import android.util.Size;

import com.jalnevo.opengl.util.GLTransform;
import com.jalnevo.util.Logger;
import com.jalnevo.util.Vector2;
import com.jalnevo.util.Vector3;
import com.bellatra.theta.movie.BoardShader;
import com.bellatra.theta.movie.ScreenBoard;
import com.jalnevo.opengl.FramebufferObject;
import com.jalnevo.opengl.OpenGLException;

import java.io.IOException;

public class TransformController {
    private static final Logger LOG = new Logger(TransformController.class.getSimpleName());

    /**
     * Must be set before enabled start or end calls, since every size is read from it without a
     * null check.
     */
    public Size screenSize;
    /**
     * Degrees around X, Y and Z, applied in that order by drawRotation.
     */
    public Vector3 transformRotation = new Vector3(0.0);

    FramebufferObject frameBuffer; //取り込んだ画像をObject化したもの
    BoardShader boardShader;
    ScreenBoard screenBoard;
    FramebufferObject scaleBuffer; //フレームバッファを拡大しつつ、倍率を計算するためのbuffer
    /**
     * Normalised device coordinates with y up; the default covers the whole screen.
     */
    RectF trimmingInfo = new RectF(-1, 1, 1, -1); //中心が0の座標系に切り替えたトリミング情報

    boolean isEnable = false;

    public boolean isEnable() {
        return isEnable;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
    }

    /**
     * Maps 0..1 fractions with y down to -1..1 with y up. For example, left 0.25 → -0.5, top 0.25
     * → 0.5 and bottom 0.75 → -0.5. Null resets to the full screen.
     */
    public void setTrimmingInfo(RectF trimmingInfo) {
        if (trimmingInfo == null) {
            this.trimmingInfo = new RectF(-1, 1, 1, -1);
        } else {
            this.trimmingInfo = new RectF(
                    (trimmingInfo.left * 2) - 1,
                    ((trimmingInfo.top * 2) - 1) * -1,
                    (trimmingInfo.right * 2) - 1,
                    ((trimmingInfo.bottom * 2) - 1) * -1);
        }
    }

    public void startRotation() {
        if (!isEnable) {
            return;
        }

        //テクスチャを格納
        int[] param = new int[2];
        // The current binding and unit are saved and put back, so the caller's drawing after the
        // redirect sees the same texture state as before.
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, param, 0);
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, param, 1);
        //描画先を自身にする
        getFrameBuffer().enable();
        GLES20.glActiveTexture(param[1]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, param[0]);
    }

    public void endRotation() {
        if (isEnable == false) {
            return;
        }

        // Flushes pending drawing into the framebuffer before it stops being the target.
        GLES20.glFlush();

        //テクスチャを格納
        int[] param = new int[2];
        GLES20.glGetIntegerv(GLES20.GL_TEXTURE_BINDING_2D, param, 0);
        GLES20.glGetIntegerv(GLES20.GL_ACTIVE_TEXTURE, param, 1);
        //描画先を元に戻す
        getFrameBuffer().disable();
        //描画
        drawRotation();
        GLES20.glActiveTexture(param[1]);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, param[0]);
    }

    void drawRotation() {
        //変数初期化
        GLES20.glClearColor(0, 0, 0, 0);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT | GLES20.GL_DEPTH_BUFFER_BIT | GLES20.GL_STENCIL_BUFFER_BIT);
        GLES20.glColorMask(true, true, true, true);
        GLES20.glDepthMask(true);
        GLES20.glDisable(GLES20.GL_STENCIL_TEST);

        // For example, a 1920×1080 screen gives about 1.78.
        double aspect = (double) screenSize.getWidth() / (double) screenSize.getHeight();
        float[] projMatrix = new float[16];
        // A 90° field of view with aspect 1 makes the view half-width 1 at z = -1, so an unrotated
        // board placed there fills the view exactly; near 0.5 and far 3 keep it inside the clip
        // range.
        Matrix.perspectiveM(projMatrix, 0, 90, 1, 0.5f, 3);

        Vector2 scaleCenerPosition = new Vector2(trimmingInfo.centerX(), trimmingInfo.centerY());

        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);

        // Read bottom-up for a vertex: move the trimming centre to the origin, stretch x by aspect
        // so the rotations act in true pixel proportions, rotate, undo the stretch, move back,
        // then push to z = -1. The rotation therefore pivots on the trimming centre without
        // shearing.
        Matrix.translateM(matrix, 0, 0, 0, -1);
        Matrix.translateM(matrix, 0, (float) scaleCenerPosition.x, (float) scaleCenerPosition.y, 0);
        //画像の描画座標をaspect補正する
        Matrix.scaleM(matrix, 0, (float) (1 / aspect), 1, 1);
        Matrix.rotateM(matrix, 0, (float) transformRotation.getX(), 1, 0, 0);
        Matrix.rotateM(matrix, 0, (float) transformRotation.getY(), 0, 1, 0);
        Matrix.rotateM(matrix, 0, (float) transformRotation.getZ(), 0, 0, 1);
        //元の大きさに戻す
        Matrix.scaleM(matrix, 0, (float) aspect, 1, 1);
        Matrix.translateM(matrix, 0, (float) -scaleCenerPosition.x, (float) -scaleCenerPosition.y, 0);

        //取り込んだ画像を表示する
        GLES20.glViewport(0, 0, screenSize.getWidth(), screenSize.getHeight());

        //画面を広げる
        FramebufferObject fbo = getScaleBuffer();
        fbo.enable();

        //3D回避
        GLES20.glDisable(GLES20.GL_DEPTH_TEST);
        GLES20.glDisable(GLES20.GL_CULL_FACE);

        //ボード描画
        ScreenBoard board = getScreenBoard();
        BoardShader shader = getBoardShader();
        shader.attach();
        shader.enableAttribHandle("a_Position");
        shader.enableAttribHandle("a_UV");
        shader.enableAttribHandle("a_Color");

        //見せたい位置にくるようにモデルをずらす
        shader.setUniformTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE5, frameBuffer.getColorTexture().getTextureId());
        shader.setUniformMatrix(projMatrix, matrix);

        board.draw(shader);

        //投影後の行列を求める
        float[] mvpMatrix = new float[16];
        // The combined matrix lets the projected trimming rectangle be measured against the
        // screen.
        Matrix.multiplyMM(mvpMatrix, 0, projMatrix, 0, matrix, 0);

        Vector2 nearRatio = GLTransform.nearRatio(mvpMatrix, trimmingInfo);
        // The lower bound keeps width and height positive, so drawScaleTexture never divides by
        // zero.
        double g_x = Math.max(0.00001, nearRatio.x);
        double g_y = Math.max(0.00001, nearRatio.y);

        double width = screenSize.getWidth() * g_x;
        double height = screenSize.getHeight() * g_y;

        // For example, with centre x 0.5 and g_x 0.8, cx = 0.1, which on a 1920-wide screen is a
        // 96-pixel shift.
        double cx = (scaleCenerPosition.x - (scaleCenerPosition.x * g_x));
        double cy = (scaleCenerPosition.y - (scaleCenerPosition.y * g_y));
        double roll = cx * screenSize.getWidth() / 2;
        double pitch = cy * screenSize.getHeight() / 2;

        fbo.disable();

        // Continuing the example, width is 1536 and left = (1920 - 1536) / 2 + 96 = 288.
        float left = (float) ((screenSize.getWidth() - width) / 2 + roll);
        float top = (float) ((screenSize.getHeight() - height) / 2 + pitch);
        RectF pos = new RectF(left, top, (float) width + left, (float) height + top);
        drawScaleTexture(fbo.getColorbufferId(), pos);

        // Depth test and face culling are left enabled afterwards, whatever their state was before
        // the call.
        GLES20.glUseProgram(0);
        // texture を unbind しておく
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
        GLES20.glEnable(GLES20.GL_DEPTH_TEST);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
    }

    /**
     * Maps the given pixel rectangle onto the whole viewport. For a rectangle from 288 to 1824 on
     * a 1920-wide screen, scaleX = 1.25 and its centre 1056 gives translateX = 0.1. The board is
     * shifted by -0.1 and then scaled, with an identity projection so it is drawn directly in clip
     * space.
     */
    void drawScaleTexture(int textureId, RectF trimmingInfo) {
        float[] matrix = new float[16];
        Matrix.setIdentityM(matrix, 0);

        //変数初期化

        double screenWidh = screenSize.getWidth();
        double screenHeight = screenSize.getHeight();

        double scaleX = screenWidh / trimmingInfo.width();
        double scaleY = screenHeight / trimmingInfo.height();

        double translateX = ((trimmingInfo.left + (trimmingInfo.width() / 2)) / screenWidh) * 2 - 1.0;
        double translateY = ((trimmingInfo.top + (trimmingInfo.height() / 2)) / screenHeight) * 2 - 1.0;

        Matrix.scaleM(matrix, 0, (float) scaleX, (float) scaleY, 1);
        Matrix.translateM(matrix, 0, (float) -translateX, (float) -translateY, 0);

        //ボード描画
        ScreenBoard board = getScreenBoard();
        BoardShader shader = getBoardShader();

        //Shader準備
        shader.attach();
        shader.setUniformTexture(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE5, textureId);

        float[] projMatrix = new float[16];
        Matrix.setIdentityM(projMatrix, 0);
        //見せたい位置にくるようにモデルをずらす
        shader.setUniformMatrix(projMatrix, matrix);

        board.draw(shader);
    }

    /**
     * Reused while its size matches screenSize; otherwise the old one is released before a new one
     * is allocated.
     */
    FramebufferObject getFrameBuffer() {
        if (checkFrameBuffer(frameBuffer, screenSize)) {
            return frameBuffer;
        }
        // すでにある場合は、破棄しておく
        if (frameBuffer != null) {
            frameBuffer.release();
        }
        frameBuffer = new FramebufferObject(screenSize.getWidth(), screenSize.getHeight());

        LOG.d("getFrameBuffer() new " + screenSize);
        return frameBuffer;
    }

    FramebufferObject getScaleBuffer() {
        if (checkFrameBuffer(scaleBuffer, screenSize)) {
            return scaleBuffer;
        }

        // すでにある場合は、破棄しておく
        if (scaleBuffer != null) {
            scaleBuffer.release();
        }
        scaleBuffer = new FramebufferObject(screenSize.getWidth(), screenSize.getHeight());

        LOG.d("getScaleBuffer() new " + screenSize);
        return scaleBuffer;
    }

    /**
     * A missing buffer counts as a mismatch, so the getters create it on first use.
     */
    boolean checkFrameBuffer(FramebufferObject fbo, Size size) {
        if (fbo != null
                && fbo.getWidth() == size.getWidth()
                && fbo.getHeight() == size.getHeight()) {
            return true;
        }
        return false;
    }

    /**
     * If creation fails, the error is printed and null is returned, and the next call tries again.
     */
    BoardShader getBoardShader() {
        if (boardShader == null) {
            try {
                boardShader = BoardShader.newInstance();
            } catch (IOException | OpenGLException e) {
                e.printStackTrace();
            }

        }
        return boardShader;
    }

    ScreenBoard getScreenBoard() {
        if (screenBoard == null) {
            screenBoard = new ScreenBoard();
        }
        return screenBoard;
    }

    /**
     * Nulling each member lets the getters rebuild it on next use; this must run on the GL thread
     * while the context is current.
     */
    public void release() {
        if (frameBuffer != null) {
            frameBuffer.release();
            frameBuffer = null;
        }
        if (scaleBuffer != null) {
            scaleBuffer.release();
            scaleBuffer = null;
        }
        if (screenBoard != null) {
            screenBoard.release();
            screenBoard = null;
        }
        if (boardShader != null) {
            boardShader.release();
            boardShader = null;
        }
    }
}
