/*
 * Builds an offscreen render target: color goes into a caller-supplied texture, depth into a
 * 16-bit renderbuffer of the same size. The constructor allocates both and restores the default
 * bindings. enable sends drawing here, disable returns it to the default framebuffer, and release
 * frees the names.
 */
package com.galvitro.spherelibrary.common

import android.opengl.GLES20.*

class FrameBufferObject(val width : Int, val height : Int, texture : Texture) {
    private var renderBufferId = 0
    private var frameBufferId = 0

    init {
        // Both ids are still 0 here, and GL ignores deleting name 0, so this call has no effect at
        // construction.
        release()

        val renderBuffer = IntArray(1).let {
            glGenRenderbuffers(it.size, it, 0)
            glBindRenderbuffer(GL_RENDERBUFFER, it[0])
            glRenderbufferStorage(GL_RENDERBUFFER, GL_DEPTH_COMPONENT16, width, height)
            it[0]
        }
        renderBufferId = renderBuffer

        val frameBuffer = IntArray(1).let {
            glGenFramebuffers(it.size, it, 0)
            glBindFramebuffer(GL_FRAMEBUFFER, it[0])
            it[0]
        }
        frameBufferId = frameBuffer

        val textureId = texture.textureId
        texture.active()
        // Null data allocates width × height RGBA storage for the texture that active() just
        // bound, without uploading pixels.
        glTexImage2D(GL_TEXTURE_2D, 0, GL_RGBA, width, height, 0, GL_RGBA, GL_UNSIGNED_BYTE, null)
        glFramebufferTexture2D(GL_FRAMEBUFFER, GL_COLOR_ATTACHMENT0, GL_TEXTURE_2D, textureId, 0)

        glBindRenderbuffer(GL_RENDERBUFFER, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }

    fun release() {
        glDeleteRenderbuffers(1, intArrayOf(renderBufferId), 0)
        glDeleteFramebuffers(1, intArrayOf(frameBufferId), 0)
        renderBufferId = 0
        frameBufferId = 0
    }

    fun enable() {
        glBindRenderbuffer(GL_RENDERBUFFER, renderBufferId)
        glBindFramebuffer(GL_FRAMEBUFFER, frameBufferId)
        // Depth is attached on every enable, while the framebuffer is bound, not in the
        // constructor.
        glFramebufferRenderbuffer(
            GL_FRAMEBUFFER, GL_DEPTH_ATTACHMENT, GL_RENDERBUFFER, renderBufferId)
    }

    fun disable() {
        glBindRenderbuffer(GL_RENDERBUFFER, 0)
        glBindFramebuffer(GL_FRAMEBUFFER, 0)
    }
}
