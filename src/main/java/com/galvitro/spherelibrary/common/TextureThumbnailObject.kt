/*
 * Builds a fixed thumbnail quad and two color buffers made on demand. The quad has four vertices
 * of x, y, z, u, v spanning -1 to 1 at z = 0 and is drawn as two triangles. getColorVertices fills
 * every entry with one alpha value, and getBackgroundColorVertices writes black RGB with that
 * alpha. Each call to either one allocates a new buffer.
 */
package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject

class TextureThumbnailObject : TextureSphereObject() {
    override var vertices: VertexBufferObject = VertexBufferObject.newArray(newVerticesReverse())

    override var indices: VertexBufferObject =
        VertexBufferObject.newUnsignedElementArray(newIndex())

    fun getColorVertices(alpha: Float): VertexBufferObject {

        val verticesColor = alphaVertices(alpha)
        return VertexBufferObject.newArray(verticesColor)
    }

    fun getBackgroundColorVertices(alpha: Float): VertexBufferObject {

        val verticesColor = backgroundVertices(alpha)
        return VertexBufferObject.newArray(verticesColor)
    }

    private fun alphaVertices(alpha: Float): FloatArray {
        // floatCount counts floats, not vertices: 20, so colors holds 80 entries, each set to
        // alpha.
        val floatCount = newVerticesReverse().size
        val colors = FloatArray(floatCount * 4)

        val array = FloatArray(4)
        for (i in array.indices) array[i] = alpha
        for (t in colors.indices) colors[t] = array[t % 4]
        return colors
    }

    private fun backgroundVertices(alpha: Float): FloatArray {
        val floatCount = newVerticesReverse().size
        val colors = FloatArray(floatCount * 4)

        for (i in newVerticesReverse().indices) {
            colors[i * 4] = 0f
            colors[i * 4 + 1] = 0f
            colors[i * 4 + 2] = 0f
            colors[i * 4 + 3] = alpha
        }
        return colors
    }

    private fun newIndex(): ShortArray {
        // Vertex 0 is top-left, 1 bottom-left, 2 bottom-right and 3 top-right, so both triangles
        // share the 0-2 diagonal.
        return shortArrayOf(
            0, 2, 1, 0, 3, 2
        )
    }

    private fun newVerticesReverse(): FloatArray {
        // Texture v is 0 at y = 1, so the image's top row lands at the top of the quad.
        return floatArrayOf(
            -1f, 1f, 0f, 0f, 0f,
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            1f, 1f, 0f, 1f, 0f
        )
    }
}
