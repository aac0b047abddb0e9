/*
 * Generates a latitude-longitude sphere of radius 0.9 as interleaved x, y, z, u, v vertices: 41
 * rings from pole to pole with 81 points each, 3321 in all. Only the vertex buffer is overridden.
 */
package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject

class VideoSphereObject : TextureSphereObject() {
    override val vertices: VertexBufferObject = VertexBufferObject.newArray(videoSphereVertices())

    private fun videoSphereVertices(): FloatArray {
        val radius = 0.9f
        val divisionsV: Short = 40
        val divisionsU: Short = 80

        // each vertex: x, y, z, u, v
        val vertexData = FloatArray((divisionsU + 1) * (divisionsV + 1) * 5)
        var index = 0
        while (index <= divisionsV) {
            val rowRatio = index.toDouble() / divisionsV
            // Row 0 gives polar 0, so y = 0.9 at the top with v = 1, and row 40 gives y = -0.9
            // with v = 0.
            val polar = Math.PI * rowRatio
            val y = Math.cos(polar).toFloat() * radius
            val sinPolar = Math.sin(polar)
            var t = 0
            // t reaches 80 inclusive, so the last column repeats the first column's position with
            // u = 1 instead of 0, closing the seam.
            while (t <= divisionsU) {
                val colRatio = t.toDouble() / divisionsU
                // colRatio = 0 lands at -z, colRatio = 0.25 at +x.
                val azimuth = 2.0 * Math.PI * colRatio - Math.PI / 2
                val x = (Math.cos(azimuth) * sinPolar).toFloat() * radius
                val z = (Math.sin(azimuth) * sinPolar).toFloat() * radius
                val u = (colRatio * 1f).toFloat()
                val v = 1f - rowRatio.toFloat()
                vertexData[5 * (index * (divisionsU + 1) + t)] = x
                vertexData[5 * (index * (divisionsU + 1) + t) + 1] = y
                vertexData[5 * (index * (divisionsU + 1) + t) + 2] = z
                vertexData[5 * (index * (divisionsU + 1) + t) + 3] = u
                vertexData[5 * (index * (divisionsU + 1) + t) + 4] = v
                t++
            }
            index++
        }
        return vertexData
    }
}
