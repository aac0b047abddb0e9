/*
 * Builds an EGL window surface from either a Surface or a SurfaceTexture through EglSurfaceBase.
 * Only the Surface form is kept, so release can free that Surface and recreate can rebuild on
 * another EglCore; an instance built from a SurfaceTexture cannot be recreated.
 */
package com.pelvilia.export.gles;

import android.graphics.SurfaceTexture;
import android.view.Surface;

public class WindowSurface extends EglSurfaceBase {
    private Surface mSurface;
    /**
     * When true, release also calls Surface.release; otherwise the caller keeps ownership of the
     * Surface.
     */
    private boolean mReleaseSurface;

    public WindowSurface(EglCore eglCore, Surface surface, boolean release) {
        super(eglCore);
        createWindowSurface(surface);
        mSurface = surface;
        mReleaseSurface = release;
    }

    public WindowSurface(EglCore eglCore, SurfaceTexture surfaceTexture)
    {
        super(eglCore);
        createWindowSurface(surfaceTexture);
    }
    /**
     * Frees the EGL surface first, then the Surface if it is owned; mSurface is nulled either way,
     * so a later recreate throws.
     */
    public void release() {
        releaseEglSurface();
        if (mSurface != null) {
            if (mReleaseSurface) {
                mSurface.release();
            }
            mSurface = null;
        }

    }

    public void recreate(EglCore eglCore) {
        if (mSurface == null) {
            throw new RuntimeException("not yet implemented for SurfaceTexture");
        }
        mEglCore = eglCore;
        createWindowSurface(mSurface);
    }
}
