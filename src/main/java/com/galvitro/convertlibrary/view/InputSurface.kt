package com.galvitro.convertlibrary.view

import android.view.Surface
import com.galvitro.spherelibrary.snapshot.grafika.EglCore
import com.galvitro.spherelibrary.snapshot.grafika.EglSurfaceBase

/**
 * The encoder's input surface wrapped in a recordable EGL window surface. makeCurrent binds the
 * context to the calling thread, releaseEGLContext unbinds it so another thread can take it.
 */
class InputSurface(private var surface: Surface?) {

    private val eglCore = EglCore(null, EglCore.FLAG_RECORDABLE)
    private val eglSurface = EglSurfaceBase(eglCore).apply { createWindowSurface(surface!!) }

    fun makeCurrent() {
        eglSurface.makeCurrent()
    }

    fun releaseEGLContext() {
        android.opengl.EGL14.eglMakeCurrent(
            eglCore.eglDisplay, android.opengl.EGL14.EGL_NO_SURFACE,
            android.opengl.EGL14.EGL_NO_SURFACE, android.opengl.EGL14.EGL_NO_CONTEXT
        )
    }

    /** Time stamp of the next frame, in nanoseconds. */
    fun setPresentationTime(nsecs: Long) {
        eglSurface.setPresentationTime(nsecs)
    }

    fun swapBuffers(): Boolean = eglSurface.swapBuffers()

    fun release() {
        eglSurface.releaseEglSurface()
        eglCore.release()
        surface?.release()
        surface = null
    }
}
