/*
 * Creates an offscreen EGL surface of the given width and height through EglSurfaceBase; release
 * frees only that EGL surface.
 */
package com.pelvilia.export.gles;

public class OffscreenSurface extends EglSurfaceBase {
    public OffscreenSurface(EglCore eglCore, int width, int height) {
        super(eglCore);
        createOffscreenSurface(width, height);
    }


    public void release() {
        releaseEglSurface();
    }
}
