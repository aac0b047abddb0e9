/*
 * Builds the vertex and index buffers of the sphere that the dual-fisheye shader textures. The
 * grid has one vertex per affine-table cell, rows × cols. Rows step through the polar angle from 0
 * to π, and columns step through a full turn of longitude on a sphere of radius 0.9. Each vertex
 * stores its position, the A and B lens texture coordinates from the affine conversion, and a
 * blend weight that chooses the lens by hemisphere. Both buffers are built once, at construction,
 * and draw only binds the index buffer and issues the triangles.
 */
package com.galvitro.spherelibrary.dualfish

import com.galvitro.exiflibrary.dualfish.affine.AffineTableConverter
import com.galvitro.exiflibrary.dualfish.common.DualFishParameters
import com.galvitro.spherelibrary.common.GLObjectInterface
import com.galvitro.mathlibrary.opengl.VertexBufferObject

internal class DualFishToSphereObject(private val dualFishParameters: DualFishParameters) : GLObjectInterface {
    companion object {
        private const val VERTEX_PARAM_SIZE = 3
        private const val TEXTURE_PARAM_SIZE = 2
        private const val BLEND_PARAM_SIZE = 1

        // Position, two texture coordinate pairs and blend factor
        private const val VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE * 2 + BLEND_PARAM_SIZE
        private const val MOVIE_HEIGHT_REAL = 1080f
        private const val MOVIE_HEIGHT_NEED = 960f
        /**
         * 960 / 1080 ≈ 0.889. Each texture v is scaled by this before it is flipped.
         */
        private const val MOVIE_HEIGHT_CLIP_RATE = MOVIE_HEIGHT_NEED / MOVIE_HEIGHT_REAL
    }

    /**
     * The caller must have bound sphereVertices and set the attribute pointers beforehand.
     */
    fun draw() {
        sphereIndices.bind()
        sphereIndices.drawTriangles()
        sphereIndices.unbind()
    }

    override fun release() {
        sphereVertices.close()
        sphereIndices.close()
    }

    private fun sphereVertices(): FloatArray {
        val aUVMappingBuffers = AffineTableConverter.getAUVMappingBuffers(dualFishParameters)
        val bUVMappingBuffers = AffineTableConverter.getBUVMappingBuffers(dualFishParameters)
        val texcoordsA = aUVMappingBuffers.texcoords
        val texcoordsB = bUVMappingBuffers.texcoords
        val aAffineTable = dualFishParameters.aAffineTable
        val rows = aAffineTable.rows
        val cols = aAffineTable.cols

        val vertices = FloatArray(rows * cols * VERTEX_SIZE)
        var vRatio = 0.0
        var indexOfVertices = 0
        val sphereScaleRatio = 0.9
        for (r in 0 until rows) {
            // The rows are spread evenly in polar angle. With 3 rows, vRatio is 0, 0.5 and 1, so y
            // is 0.9, 0 and −0.9.
            vRatio = r.toDouble() / (rows - 1).toDouble()
            val degreeOfVRatio = StrictMath.PI * vRatio
            val cosUpDown = StrictMath.cos(degreeOfVRatio)
            val crossSectionScale = StrictMath.sin(degreeOfVRatio)
            //Vertices
            var uRatio = 0.0
            for (c in 0 until cols) {
                uRatio = c.toDouble() / (cols - 1).toDouble()
                // Longitude starts at −π/2, so column 0 lies at x = 0, z = −0.9·sin(polar), and
                // the last column closes the ring at the same point.
                val left = uRatio * 2.0 * StrictMath.PI - StrictMath.PI / 2
                val x = (StrictMath.cos(left) * crossSectionScale * sphereScaleRatio).toFloat()
                val y = (sphereScaleRatio * cosUpDown).toFloat()
                val z = (StrictMath.sin(left) * crossSectionScale * sphereScaleRatio).toFloat()
                vertices[indexOfVertices++] = x
                vertices[indexOfVertices++] = y // Point central vertical position(Origin(0,0,0))
                vertices[indexOfVertices++] = z

                //TexA
                val indexOfTaxCoord = r * cols * TEXTURE_PARAM_SIZE + c * TEXTURE_PARAM_SIZE
                vertices[indexOfVertices++] = texcoordsA[indexOfTaxCoord]
                // v becomes 1 − v·0.889, so v = 0 maps to 1 and v = 1 maps to about 0.111.
                vertices[indexOfVertices++] = 1.0f - texcoordsA[indexOfTaxCoord + 1] * MOVIE_HEIGHT_CLIP_RATE
                //TexB
                vertices[indexOfVertices++] = texcoordsB[indexOfTaxCoord]
                vertices[indexOfVertices++] = 1.0f - texcoordsB[indexOfTaxCoord + 1] * MOVIE_HEIGHT_CLIP_RATE
                // Rows with vRatio ≤ 0.5 (the upper half, including an exact middle row) get
                // blend 1, and the rest get 0.
                val blend = if (vRatio > 0.5) 0.0f else 1.0f
                vertices[indexOfVertices++] = blend
            }
        }
        return vertices
    }

    /**
     * Splits each grid cell into two triangles, giving 6 indices per cell. rows and cols here
     * count cells, one less than the vertex counts.
     */
    private fun sphereIndices(): ShortArray {
        val aAffineTable = dualFishParameters.aAffineTable
        val rows = aAffineTable.rows - 1
        val cols = aAffineTable.cols - 1
        val indices = ShortArray(rows * cols * 3 * 2)
        var ii = 0
        var upleft:Short = 0
        var upright:Short = 0
        var downleft:Short = 0
        var downright:Short = 0
        for (r in 0 until rows) {
            //Face
            val v: Short = (r.toShort() * (cols + 1).toShort()).toShort()
                for (c in 0 until cols) {
                    upleft = (v + c.toShort()).toShort()
                    upright = (v + c.toShort() + 1.toShort()).toShort()
                    // The vertex directly below is one full vertex row, cols + 1, further on.
                    downleft = (upleft + cols + 1.toShort()).toShort()
                    downright = (upright + cols + 1.toShort()).toShort()
                    indices[ii++] = upleft
                    indices[ii++] = upright
                    indices[ii++] = downleft
                    indices[ii++] = downleft
                    indices[ii++] = upright
                    indices[ii++] = downright
                }
            }
        return indices
    }

    /**
     * Both properties are built when the object is constructed. Because indices are Short values,
     * rows × cols must stay within Short range for them to be exact.
     */
    val sphereVertices = VertexBufferObject.newArray(sphereVertices())
    private val sphereIndices = VertexBufferObject.newUnsignedElementArray(sphereIndices())
}
