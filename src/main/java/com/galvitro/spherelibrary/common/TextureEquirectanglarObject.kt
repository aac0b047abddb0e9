/*
 * Replaces the sphere with a flat quad spanning -1..1 in x and y. It keeps the same five-float
 * vertex layout and the inherited draw and release.
 */
package com.galvitro.spherelibrary.common

import com.galvitro.mathlibrary.opengl.VertexBufferObject

class TextureEquirectanglarObject() : TextureSphereObject()  {

    override var vertices = VertexBufferObject.newArray(newVerticesReverse())

    override var indices = VertexBufferObject.newUnsignedElementArray(newIndex())

    /**
     * The two triangles 0-2-1 and 0-3-2 cover the four corners.
     */
    private fun newIndex(): ShortArray{
        return shortArrayOf(
            0, 2, 1,
            0, 3, 2)
    }

    /**
     * The top edge (y = 1) gets v = 0 and the bottom edge gets v = 1, so the image's first row
     * appears at the top.
     */
    private fun newVerticesReverse(): FloatArray {
        return floatArrayOf(
            -1.0f, 1.0f, 0.0f, 0.0f, 0.0f,
            -1.0f, -1.0f, 0.0f, 0.0f, 1.0f,
            1.0f, -1.0f, 0.0f, 1.0f, 1.0f,
            1.0f, 1.0f, 0.0f, 1.0f, 0.0f)
    }
}
