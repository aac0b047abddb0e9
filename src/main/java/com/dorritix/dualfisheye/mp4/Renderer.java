/*
 * Connects decoder output to encoder input through OpenGL. The encoder's input surface becomes the
 * EGL target, decoded frames arrive in an external OES texture through a SurfaceTexture, and a
 * semaphore counts the frames signalled as available. Callers wait for a frame with
 * awaitUpdateTexImage, draw it, then stamp it and swap it into the encoder with
 * setPresentationTimeAndSwapBuffer. The EGL context is bound to and unbound from the calling
 * thread with makeCurrent and makeUncurrent.
 */
package com.dorritix.dualfisheye.mp4;

import android.annotation.TargetApi;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.os.Build;
import android.view.Surface;

import com.dorritix.opengl.EGL14Manager;
import com.dorritix.opengl.Texture;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * デコードされたフレームを受け取り、エンコーダーの入力 Surface へ描画する
 */
@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
class Renderer {

    final Texture decodedImageTexture;
    final SurfaceTexture decodedImageSurfaceTexture;
    private EGL14Manager egl;
    private Semaphore semaphore = new Semaphore(1);

    Renderer(MediaCodec mediaCodec) throws InterruptedException {
        Surface input = mediaCodec.createInputSurface();
        try {
            egl = EGL14Manager.createContext(input);
        } finally {
            // The local Surface is released in finally whether context creation succeeds or
            // throws.
            input.release();
        }

        // The semaphore starts with one permit, and taking it now leaves zero, so each later
        // permit stands for one frame signalled by onFrameAvailable.
        semaphore.acquire();

        // デコード後フレームを受け取るテクスチャ
        decodedImageTexture = new Texture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE0);
        decodedImageSurfaceTexture = decodedImageTexture.newSurfaceTexture();
        decodedImageSurfaceTexture.setOnFrameAvailableListener(new SurfaceTexture.OnFrameAvailableListener() {
            @Override
            public void onFrameAvailable(SurfaceTexture surfaceTexture) {
                semaphore.release();
            }
        });
    }

    void makeCurrent() {
        egl.makeCurrent();
    }

    void makeUncurrent() {
        egl.releaseThread();
    }

    void awaitUpdateTexImage() throws InterruptedException, TimeoutException {
        // Waits up to 10 seconds for a signalled frame and throws TimeoutException otherwise; each
        // updateTexImage consumes one permit.
        if (!semaphore.tryAcquire(10, TimeUnit.SECONDS)) {
            throw new TimeoutException();
        }

        // 最新フレームをテクスチャに反映
        decodedImageSurfaceTexture.updateTexImage();
    }

    void setPresentationTimeAndSwapBuffer(long presentationTimeNs) {
        // presentationTimeNs is in nanoseconds; it is set before the swap so the frame reaches the
        // encoder with that timestamp.
        egl.setPresentationTime(presentationTimeNs);
        egl.swapBuffers();
    }

    void release() {
        // The context is made current first so that the texture release runs inside it.
        egl.makeCurrent();
        decodedImageSurfaceTexture.release();
        decodedImageTexture.release();
        egl.release();
    }

}
