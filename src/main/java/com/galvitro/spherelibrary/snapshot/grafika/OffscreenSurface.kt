package com.galvitro.spherelibrary.snapshot.grafika

/**
 * Off-screen EGL surface.
 */
class OffscreenSurface(
    eglCore: EglCore,
    width: Int,
    height: Int,
) : EglSurfaceBase(eglCore) {
    /**
     * Runs once at construction; the surface stays allocated until release is called.
     */
    init {
        // Create the off-screen surface.
        createOffscreenSurface(width, height)
    }

    /**
     * Releases any resources associated with the surface.
     */
    fun release() {
        releaseEglSurface()
    }
}
