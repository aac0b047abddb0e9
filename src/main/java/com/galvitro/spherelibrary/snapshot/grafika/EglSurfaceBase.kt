/*
 * Wraps a single EGL surface of an EglCore and forwards make-current, swap and presentation-time
 * calls with that surface. A surface can be created only while none exists. releaseEglSurface
 * destroys it and allows a new one.
 */
package com.galvitro.spherelibrary.snapshot.grafika

import android.opengl.EGL14
import android.opengl.EGLSurface

/** One EGL surface of an EglCore: off-screen (pbuffer) or on a window. */
open class EglSurfaceBase(protected val eglCore: EglCore) {

    /**
     * EGL_NO_SURFACE marks that no surface exists yet.
     */
    private var eglSurface: EGLSurface? = EGL14.EGL_NO_SURFACE

    fun createOffscreenSurface(width: Int, height: Int) {
        // check throws IllegalStateException when a surface exists. releaseEglSurface must come
        // before creating another.
        check(eglSurface == EGL14.EGL_NO_SURFACE) { "surface already created" }
        eglSurface = eglCore.createOffscreenSurface(width, height)
    }

    fun createWindowSurface(surface: Any) {
        check(eglSurface == EGL14.EGL_NO_SURFACE) { "surface already created" }
        eglSurface = eglCore.createWindowSurface(surface)
    }

    fun makeCurrent() {
        eglCore.makeCurrent(eglSurface)
    }

    fun swapBuffers(): Boolean = eglCore.swapBuffers(eglSurface)

    fun setPresentationTime(nsecs: Long) {
        eglCore.setPresentationTime(eglSurface, nsecs)
    }

    /**
     * Resetting the field lets a new surface be created afterwards.
     */
    fun releaseEglSurface() {
        eglCore.releaseSurface(eglSurface)
        eglSurface = EGL14.EGL_NO_SURFACE
    }
}
