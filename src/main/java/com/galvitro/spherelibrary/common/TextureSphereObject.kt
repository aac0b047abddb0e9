/*
 * Generates a sphere of radius 0.9 as a 41 × 81 grid of interleaved vertices plus a triangle index
 * list, and hands each to VertexBufferObject on first use. draw binds the index buffer and issues
 * the triangle draw. release closes both buffers. The companion constants describe the vertex
 * layout that ShaderProgram.applyVertex reads.
 */
package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject
import kotlin.math.cos
import kotlin.math.sin

open class TextureSphereObject() : GLObjectInterface {

    companion object {
        const val INDEX_PARAM_SIZE = 6
        const val TEXTURE_PARAM_SIZE = 2
        const val VERTEX_PARAM_SIZE = 3
        const val RADIUS = 0.9f
        const val DV: Short = 40
        const val DU: Short = 80
        /**
         * 5 floats × 4 bytes gives a 20-byte stride; the UV pair follows the three position
         * floats, at byte 12.
         */
        const val SPHERE_BUFFER_STRIDE = (TEXTURE_PARAM_SIZE + VERTEX_PARAM_SIZE) * Float.SIZE_BYTES
        const val TEXTURE_PARAM_OFFSET = 3 * Float.SIZE_BYTES
    }

    /**
     * Lazy, so the grid is built on first access; calling release before any draw still builds
     * both buffers.
     */
    internal open val vertices by lazy { VertexBufferObject.newArray(sphereVertices()) }

    internal open val indices by lazy { VertexBufferObject.newUnsignedElementArray(sphereIndices()) }

    override fun release() {
        vertices.close()
        indices.close()
    }

    fun draw() {
        indices.apply {
            bind()
            drawTriangles()
            unbind()
        }
    }


    // Interleaved position (x, y, z) and texture coordinate (u, v) for each grid point of the sphere.
    private fun sphereVertices() : FloatArray {
        var idx = 0
        // (40 + 1) × (80 + 1) = 3321 grid points, or 16605 floats; the extra column repeats the
        // seam position with u = 1 instead of 0.
        val buffer = FloatArray((3 + 2) * ((DV + 1) * (DU + 1)))
        for (ff in 0..DV.toInt()) {
            val f = ff.toShort()
            val fs = f / DV.toDouble()
            val fsPi = Math.PI * fs
            val cosF = cos(fsPi)
            val sinF = sin(fsPi)
            for (gg in 0..DU.toInt()) {
                val g : Short = gg.toShort()
                val gs = g / DU.toDouble()
                // Longitude runs from -π/2 to 3π/2. At g = 0, cos is 0 and sin is -1, so the seam
                // sits at x = 0, z = -sinF × 0.9.
                val gsDPi = 2 * Math.PI * gs- Math.PI / 2

                buffer[idx++] = (sinF * cos( gsDPi)).toFloat() * RADIUS
                // y comes from the cosine of the latitude angle, so row 0 is the top pole (y =
                // 0.9) and row 40 is the bottom pole (y = -0.9).
                buffer[idx++] = cosF.toFloat() * RADIUS
                buffer[idx++] = (sinF * sin( gsDPi)).toFloat() * RADIUS
                buffer[idx++] = (1f * gs).toFloat()
                buffer[idx++] = (1f * fs).toFloat()
            }
        }
        return buffer
    }


    // Two triangles per grid cell.
    private fun sphereIndices() : ShortArray {
        var idx = 0
        // 6 × 40 × 80 = 19200 indices, and the largest index, 3320, fits in a Short.
        val buffer = ShortArray(INDEX_PARAM_SIZE * (DV * DU))

        for (vv in 0 until DV) {
            val v = vv.toShort()
            val vx = (DU + 1) * v
            for (uu in 0 until DU) {
                val vu = (uu + vx).toShort()
                val vu1 = (vu + 1).toShort()
                // For example, row 1, column 0 gives vu = 81, vu1 = 82, DUv = 162 and DUv1 = 163.
                val DUv = (vu + DU + 1).toShort()
                val DUv1 = (DUv + 1).toShort()

                buffer[idx++] =  vu
                buffer[idx++] =  vu1
                buffer[idx++] =  DUv

                buffer[idx++] =  DUv
                buffer[idx++] =  vu1
                buffer[idx++] =  DUv1
            }
        }
        return buffer
    }

}
