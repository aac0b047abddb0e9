/*
 * Stitches a dual-fisheye source texture into one image in the currently bound render target,
 * using precomputed UV mapping buffers for the A and B lenses. The positions and index order come
 * from the A buffers, and each lens contributes its own 4-component texture coordinates.
 */
package com.galvitro.spherelibrary.dualfish

import android.content.Context
import android.opengl.GLES20
import com.galvitro.exiflibrary.dualfish.common.UVMappingBuffers
import com.galvitro.mathlibrary.opengl.exception.GLException
import com.galvitro.spherelibrary.common.GLObjectInterface
import com.galvitro.spherelibrary.common.Texture
import java.nio.ShortBuffer

class DualFishStitcher @Throws(GLException::class) constructor(
        context: Context,
        private val aUVMappingBuffers: UVMappingBuffers,
        private val bUVMappingBuffers: UVMappingBuffers) : GLObjectInterface {
    private val shader = DualFishStitchShader(context)

    override fun release() {
        shader.release()
    }

    /**
     * The default stMatrix is column-major and maps texture y to 1 − y, so it flips the source
     * vertically, e.g. y = 0.25 gives 0.75.
     */
    @JvmOverloads
    fun stitch(source: Texture,
               stMatrix: FloatArray = floatArrayOf(
                       1f, 0f, 0f, 0f,
                       0f, -1f, 0f, 0f,
                       0f, 0f, 1f, 0f,
                       0f, 1f, 0f, 1f)) {
        shader.attach()
        shader.setAttribute("position", 3, aUVMappingBuffers.vertices)
        shader.setAttribute("texcoordA", 4, aUVMappingBuffers.texcoords)
        shader.setAttribute("texcoordB", 4, bUVMappingBuffers.texcoords)
        shader.setUniformMatrix4("stMatrix", stMatrix)
        source.active()
        shader.setUniform("texture", source.samplerId)
        shader.setUniform("fullRange", true)
        drawFrame(aUVMappingBuffers.indices)
    }

    /**
     * Turns depth testing off and clears color, depth and stencil before the draw, so only this
     * frame's output remains. The strip uses the buffer's limit as the index count.
     */
    private fun drawFrame(indexBuffer: ShortBuffer) {
        GLES20.glDisable(GLES20.GL_DEPTH_TEST)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT or GLES20.GL_STENCIL_BUFFER_BIT)
        GLES20.glDrawElements(GLES20.GL_TRIANGLE_STRIP, indexBuffer.limit(), GLES20.GL_UNSIGNED_SHORT, indexBuffer)
    }
}
