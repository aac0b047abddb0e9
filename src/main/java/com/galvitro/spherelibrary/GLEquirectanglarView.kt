/*
 * A GLSurfaceView that owns one GLRenderer, asks for an OpenGL ES 2.0 context and passes preview,
 * frame index, listener and surface requests on to that renderer. When the view is detached, it
 * queues the renderer's release on the GL thread and blocks the calling thread until that release
 * has run. This order keeps the renderer's resources from outliving the view's surface.
 */
package com.galvitro.spherelibrary

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.Surface
import java.util.concurrent.CountDownLatch
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters

class GLEquirectanglarView : GLSurfaceView {
    private val glRenderer: GLRenderer

    constructor(context: Context, attributes: AttributeSet) : super(context, attributes) {
        glRenderer = GLRenderer(context)

        // GLSurfaceView requires the client version to be chosen before setRenderer starts the GL
        // thread.
        setEGLContextClientVersion(2)

        setRenderer(glRenderer)
    }

    override fun onDetachedFromWindow() {
        val released = CountDownLatch(1)
        queueEvent {
            try {
                glRenderer.release()
            } finally {
                // Counting down in finally lets await below return even if release throws.
                released.countDown()
            }
        }

        // Give the GL thread a chance to release the renderer
        Thread.yield()
        // Wait until the GL thread has released the renderer
        released.await()

        super.onDetachedFromWindow()
    }

    override fun onResume() {
        super.onResume()
        glRenderer.resume()
    }

    fun setPreview(dualFishParameters: DualFishParameters?) {
        // Previews always go to the renderer with isSphere set to false.
        glRenderer.setVideo(dualFishParameters, false)
    }

    fun setOnDrawListener(listener: GLRenderer.OnDrawListener) {
        glRenderer.setListener(listener)
    }

    val surface: Surface?
        get() = glRenderer.getSurface()

    fun setFrameIndex(index: Int) {
        glRenderer.setFrameIndex(index)
    }
}
