/*
 * Sets up an EGL display and one context, then creates and manages surfaces with that context's
 * config. The constructor initialises the display and tries an ES 3 context when asked. It falls
 * back to ES 2 and throws if neither can be made. Surfaces are created after the constructor, made
 * current, swapped and destroyed through this class. release tears down the context and display
 * and leaves the object back in its empty state.
 */
package com.galvitro.spherelibrary.snapshot.grafika

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface

/**
 * An EGL display and context for drawing off the UI, sharing with sharedContext when given.
 * flags: FLAG_RECORDABLE asks for a config a video encoder's surface accepts, FLAG_TRY_GLES3 tries
 * an ES 3 context before ES 2.
 */
class EglCore(sharedContext: EGLContext?, flags: Int) {

    companion object {
        const val FLAG_RECORDABLE = 0x01
        const val FLAG_TRY_GLES3 = 0x02
        /**
         * This attribute token is added to the config request when FLAG_RECORDABLE is set.
         */
        private const val EGL_RECORDABLE_ANDROID = 0x3142
    }

    // Nullable: the EGL_NO_* handles are null on a host JVM, where EGL14's native class init has not run.
    var eglDisplay: EGLDisplay? = EGL14.EGL_NO_DISPLAY
        private set
    var eglContext: EGLContext? = EGL14.EGL_NO_CONTEXT
        private set
    private var eglConfig: EGLConfig? = null

    init {
        eglDisplay = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        if (eglDisplay == EGL14.EGL_NO_DISPLAY) throw RuntimeException("unable to get EGL14 display")
        val version = IntArray(2)
        // eglInitialize writes the major version into version[0] and the minor into version[1].
        if (!EGL14.eglInitialize(eglDisplay, version, 0, version, 1)) {
            throw RuntimeException("unable to initialize EGL14")
        }
        // With no shared context, EGL_NO_CONTEXT makes the new context share nothing.
        val share = sharedContext ?: EGL14.EGL_NO_CONTEXT
        // Infix and binds tighter than !=, so this tests the bit. With flags 0x03, an ES 3 context
        // is tried with a recordable config.
        if (flags and FLAG_TRY_GLES3 != 0) createContext(3, flags, share)
        // createContext leaves eglContext unchanged when it fails, so this line runs only if ES 3
        // was not asked for or could not be made.
        if (eglContext == EGL14.EGL_NO_CONTEXT) createContext(2, flags, share)
        if (eglContext == EGL14.EGL_NO_CONTEXT) throw RuntimeException("unable to create EGL context")
    }

    private fun createContext(version: Int, flags: Int, share: EGLContext?) {
        // The renderable-type bit must match the client version requested in eglCreateContext.
        val renderable = if (version >= 3) EGLExt.EGL_OPENGL_ES3_BIT_KHR else EGL14.EGL_OPENGL_ES2_BIT
        // Asks for 8 bits each of red, green, blue and alpha.
        val attribs = mutableListOf(
            EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
            EGL14.EGL_RENDERABLE_TYPE, renderable
        )
        if (flags and FLAG_RECORDABLE != 0) attribs += listOf(EGL_RECORDABLE_ANDROID, 1)
        attribs += EGL14.EGL_NONE
        val configs = arrayOfNulls<EGLConfig>(1)
        val count = IntArray(1)
        // Asks for at most one config. When none matches, the method returns with eglContext
        // untouched, so the caller can fall back.
        if (!EGL14.eglChooseConfig(eglDisplay, attribs.toIntArray(), 0, configs, 0, 1, count, 0) || count[0] == 0) {
            return
        }
        val context = EGL14.eglCreateContext(
            eglDisplay, configs[0], share,
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, version, EGL14.EGL_NONE), 0
        )
        // The context and its config are kept together only on success. Surfaces created later use
        // this config.
        if (context != null && EGL14.eglGetError() == EGL14.EGL_SUCCESS) {
            eglConfig = configs[0]
            eglContext = context
        }
    }

    /**
     * A pbuffer of width x height pixels using the context's config. It can only be made after the
     * constructor has chosen that config.
     */
    fun createOffscreenSurface(width: Int, height: Int): EGLSurface {
        val attribs = intArrayOf(EGL14.EGL_WIDTH, width, EGL14.EGL_HEIGHT, height, EGL14.EGL_NONE)
        return EGL14.eglCreatePbufferSurface(eglDisplay, eglConfig, attribs, 0)
            ?: throw RuntimeException("surface was null")
    }

    /**
     * surface is handed as-is to eglCreateWindowSurface, which throws for an object type it does
     * not accept.
     */
    fun createWindowSurface(surface: Any): EGLSurface {
        return EGL14.eglCreateWindowSurface(eglDisplay, eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
            ?: throw RuntimeException("surface was null")
    }

    /**
     * The same surface is used for drawing and reading. A failure throws instead of returning
     * false.
     */
    fun makeCurrent(eglSurface: EGLSurface?) {
        if (!EGL14.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            throw RuntimeException("eglMakeCurrent failed")
        }
    }

    /**
     * Returns false on failure instead of throwing.
     */
    fun swapBuffers(eglSurface: EGLSurface?): Boolean = EGL14.eglSwapBuffers(eglDisplay, eglSurface)

    /**
     * The time is in nanoseconds and applies to the frame sent by the next swapBuffers.
     */
    fun setPresentationTime(eglSurface: EGLSurface?, nsecs: Long) {
        EGLExt.eglPresentationTimeANDROID(eglDisplay, eglSurface, nsecs)
    }

    fun releaseSurface(eglSurface: EGLSurface?) {
        EGL14.eglDestroySurface(eglDisplay, eglSurface)
    }

    /**
     * Unbinding comes before destroying the context, and the display is terminated last. Surfaces
     * made here must be destroyed separately through releaseSurface. A second call skips the EGL
     * calls because the display has already been reset.
     */
    fun release() {
        if (eglDisplay != EGL14.EGL_NO_DISPLAY) {
            EGL14.eglMakeCurrent(eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
            EGL14.eglDestroyContext(eglDisplay, eglContext)
            EGL14.eglReleaseThread()
            EGL14.eglTerminate(eglDisplay)
        }
        eglDisplay = EGL14.EGL_NO_DISPLAY
        eglContext = EGL14.EGL_NO_CONTEXT
        eglConfig = null
    }
}
