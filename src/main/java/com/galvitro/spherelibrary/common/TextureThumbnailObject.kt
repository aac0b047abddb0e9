package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject

class TextureThumbnailObject : TextureSphereObject() {
    /**
     * Four vertices of x, y, z, u, v on the z = 0 plane; v runs opposite to y, 0 at y = 1 and 1 at
     * y = -1.
     */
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
        // a counts floats, not vertices: 20, so c holds 80 entries, each set to alpha.
        val a = newVerticesReverse().size
        val c = FloatArray(a * 4)

        val array = FloatArray(4)
        for (i in array.indices) array[i] = alpha
        for (t in c.indices) c[t] = array[t % 4]
        return c
    }

    private fun backgroundVertices(alpha: Float): FloatArray {
        val a = newVerticesReverse().size
        val c = FloatArray(a * 4)

        // Each entry is black, (0, 0, 0, alpha).
        for (i in newVerticesReverse().indices) {
            c[i * 4] = 0f
            c[i * 4 + 1] = 0f
            c[i * 4 + 2] = 0f
            c[i * 4 + 3] = alpha
        }
        return c
    }

    /**
     * Triangles 0-2-1 and 0-3-2 share the diagonal 0-2 and cover the quad.
     */
    private fun newIndex(): ShortArray {
        return shortArrayOf(
            0, 2, 1, 0, 3, 2
        )
    }

    private fun newVerticesReverse(): FloatArray {
        return floatArrayOf(
            -1f, 1f, 0f, 0f, 0f,
            -1f, -1f, 0f, 0f, 1f,
            1f, -1f, 0f, 1f, 1f,
            1f, 1f, 0f, 1f, 0f
        )
    }
}
