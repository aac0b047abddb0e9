/*
 * Builds a grid of 181 × 181 vertices wrapped onto a sphere of radius 0.9 and draws it as indexed
 * triangles from two GPU buffers. The constructor computes the interleaved vertex array and the
 * index array once and hands them to VertexBufferObject. draw binds the vertex buffer, points the
 * position and texture-coordinate attributes into it, and draws through the index buffer with
 * front faces culled.
 */
package com.jalnevo.movie;

import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

public class Sphere {

    private static final int SPHERE_BUFFER_STRIDE = 20;

    private static final int VERTEX_PARAM_SIZE = 3;

    private static final int TEXTURE_PARAM_SIZE = 2;

    private static final int VERTEX_SIZE = 5;

    /**
     * Byte offset of u inside a vertex, past three position floats: 3 × 32 / 8 = 12. The 20-byte
     * stride is five such floats.
     */
    private static final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE *
            Float.SIZE / Byte.SIZE;

    /**
     * Each ring has one more vertex than divisions, 181 here. That gives 181 × 181 = 32761
     * vertices, so the largest index, 32760, still fits in the short casts of newIndex.
     */
    private static final int SPHERE_DIVISIONS_U = 180;

    private static final int SPHERE_DIVISIONS_V = 180;

    private final VertexBufferObject vertexBuffer;

    private final VertexBufferObject indexBuffer;

    private final int texHandle;

    private final int vertHandle;

    private final int uvHandle;

    private final Texture texture;

    public Sphere(final int textureId, final int vert, final int uv,
            final Texture aTexture) throws OpenGLException {
        vertexBuffer = VertexBufferObject.newArray(newVertices());
        indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        texHandle = textureId;
        vertHandle = vert;
        uvHandle = uv;
        texture = aTexture;
    }

    public void draw() {
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        // The vertex buffer is bound first because glVertexAttribPointer then takes the offsets 12
        // and 0 as byte offsets into it.
        vertexBuffer.bind();
        GLES20.glVertexAttribPointer(uvHandle, TEXTURE_PARAM_SIZE,
                GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE,
                TEXTURE_PARAM_OFFSET);
        GLES20.glVertexAttribPointer(vertHandle, VERTEX_PARAM_SIZE,
                GLES20.GL_FLOAT, false, SPHERE_BUFFER_STRIDE, 0);
        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();
        vertexBuffer.unbind();
    }

    /**
     * Row runs from the top pole down (angleV 0 to π) and col around the sphere (angleU −π/2 to
     * 3π/2). For example, row 0 gives py = 1 and v = 1, and row 180 gives py = −1 and v = 0.
     * Columns 0 and 180 share a position but have u 0 and 1, which closes the texture seam.
     */
    private static float[] newVertices() {
        final int sphereNumUVVertices = SPHERE_DIVISIONS_U + 1;
        final int sphereArraySize =
                sphereNumUVVertices * (SPHERE_DIVISIONS_V + 1) * VERTEX_SIZE;
        final float[] sphere = new float[sphereArraySize];
        int sphereIndex = 0;

        for (int row = 0; row <= SPHERE_DIVISIONS_V; row++) {
            final double angleV =
                    (double)row / (double)SPHERE_DIVISIONS_V * StrictMath.PI;
            final double cosV = StrictMath.cos(angleV);
            final double sinV = StrictMath.sin(angleV);
            for (int col = 0; col <= SPHERE_DIVISIONS_U; col++) {
                final double angleU = ((double)col
                        / (double)SPHERE_DIVISIONS_U * (StrictMath.PI * 2.0))
                        - (StrictMath.PI / 2.0);

                final double cosU = StrictMath.cos(angleU);
                final double sinU = StrictMath.sin(angleU);

                final double px = sinV * cosU;
                final double py = cosV;
                final double pz = sinV * sinU;

                final double TRANS_RATIO = 0.9;

                sphere[sphereIndex++] = (float)(px * TRANS_RATIO); // pos x
                sphere[sphereIndex++] = (float)(py * TRANS_RATIO); // pos y
                sphere[sphereIndex++] = (float)(pz * TRANS_RATIO); // pos z
                sphere[sphereIndex++] = (float)((double)col /
                        (double)SPHERE_DIVISIONS_U); // u
                sphere[sphereIndex++] = (float)(1.0 - (double)row /
                        (double)SPHERE_DIVISIONS_V); // v
            }
        }

        return sphere;
    }

    /**
     * Each cell becomes the triangles (i1, i2, i3) and (i3, i2, i6). Here i2 is the next column,
     * i3 is one row down and i6 is diagonal, with a row stride of 181. This yields 2 × 180 × 180 ×
     * 3 = 194400 indices, and the last cell gives i1 = 32578 and i6 = 32760.
     */
    private static short[] newIndex() {
        final short index[] = new short[2 * SPHERE_DIVISIONS_U *
                SPHERE_DIVISIONS_V * 3];
        int indexIndex = 0;

        for (int row = 0; row < SPHERE_DIVISIONS_V; row++) {
            for (int col = 0; col < SPHERE_DIVISIONS_U; col++) {
                final short i1 = (short)(row * (1 + (SPHERE_DIVISIONS_U)) +
                        col);
                final short i2 = (short)(i1 + 1);
                final short i3 = (short)(i1 + SPHERE_DIVISIONS_U + 1);
                final short i4 = i3;
                final short i5 = i2;
                final short i6 = (short)(i2 + SPHERE_DIVISIONS_U + 1);
                index[indexIndex++] = i1;
                index[indexIndex++] = i2;
                index[indexIndex++] = i3;
                index[indexIndex++] = i4;
                index[indexIndex++] = i5;
                index[indexIndex++] = i6;
            }
        }
        return index;
    }

}
