/*
 * Builds three flat textured quads side by side on the plane z = -1, together covering x from -3
 * to 3 and y from -0.5 to 0.5. They are stored as interleaved x, y, z, u, v vertices plus a
 * matching short index list. Both buffers are built once at construction from the three constants
 * declared first. Kotlin runs property initializers in declaration order, so those constants are
 * set before tileVertices and tileIndices run. Each tile owns four vertices, so the indices of
 * tile k are offset by 4k.
 */
package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject

class TextureTileObject : TextureSphereObject() {
    private val divisionsV: Short = 1
    private val divisionsU: Short = 1
    private val NUM_TILE: Short = 3

    override var vertices: VertexBufferObject = VertexBufferObject.newArray(tileVertices())
    override var indices: VertexBufferObject =
        VertexBufferObject.newUnsignedElementArray(tileIndices())

    private fun tileVertices(): FloatArray {
        // floats per tile: x, y, z, u, v for each grid point
        val floatsPerTile = (divisionsV + 1) * (divisionsU + 1) * 5
        // 2 * 2 * 5 = 20 floats per tile, 60 in all; tile k fills vertexData[20k until 20k + 20].
        val vertexData = FloatArray(floatsPerTile * NUM_TILE)
        // gap always equals k, which shifts each tile 2 units right of the one before.
        var gap = 0
        for (k in 0 until NUM_TILE) {
            var index = 0
            while (index <= divisionsV) {
                val rowRatio = index.toFloat() / divisionsV
                var t = 0
                while (t <= divisionsU) {
                    val colRatio = t.toFloat() / divisionsU
                    // With rowRatio 0 or 1, x is -3 or -1 for tile 0, -1 or 1 for tile 1, and 1 or
                    // 3 for tile 2, so neighbouring tiles share an edge.
                    val x = (rowRatio - 0.5f) * 2f - 2f + gap * 2f
                    val y = colRatio - 0.5f
                    val z = -1f
                    val u = rowRatio
                    // Flipped: colRatio = 0 maps to 1, colRatio = 1 to 0.
                    val tv = 1f - colRatio * 1f
                    // Within a tile the vertex number is index * 2 + t; for k = 1, index = 1, t =
                    // 0, x lands at 20 + 10 = 30.
                    vertexData[floatsPerTile * k + 5 * (index * (divisionsU + 1) + t)] = x
                    vertexData[floatsPerTile * k + 5 * (index * (divisionsU + 1) + t) + 1] = y
                    vertexData[floatsPerTile * k + 5 * (index * (divisionsU + 1) + t) + 2] = z
                    vertexData[floatsPerTile * k + 5 * (index * (divisionsU + 1) + t) + 3] = u
                    vertexData[floatsPerTile * k + 5 * (index * (divisionsU + 1) + t) + 4] = tv
                    t++
                }
                index++
            }
            gap++
        }
        return vertexData
    }

    private fun tileIndices(): ShortArray {
        val indexCount = 6 * divisionsU * divisionsV * NUM_TILE
        val indexData = ShortArray(indexCount)
        var index = 0
        for (tile in 0 until NUM_TILE) {
            // Offsets by four vertices per tile: tile 2 yields triangles 8, 9, 10 and 10, 9, 11.
            val add = (tile * ((divisionsU + 1) * (divisionsV + 1))).toShort()
            for (v in 0 until divisionsV) {
                val addIndices = (v * (divisionsU + 1)).toShort()
                for (u in 0 until divisionsU) {
                    val lt = (u + addIndices + add).toShort()
                    val rt = (u + addIndices + 1 + add).toShort()
                    val lb = (u + addIndices + divisionsU + 1 + add).toShort()
                    val rb = (u + addIndices + divisionsU + 2 + add).toShort()
                    indexData[index + 0] = lt
                    indexData[index + 1] = rt
                    indexData[index + 2] = lb
                    indexData[index + 3] = lb
                    indexData[index + 4] = rt
                    indexData[index + 5] = rb
                    index += 6
                }
            }
        }
        return indexData
    }
}
