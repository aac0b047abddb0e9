/*
 * Builds one textured rectangle, 48 by 24 units at depth z = 3, and draws it through
 * CropShadedProgram.drawidx with object type 1 and an identity matrix. The constructor generates
 * the vertex and index arrays once and uploads them as buffer objects. Each draw then sets
 * front-face culling, binds both buffers, sets the object-type uniform, issues the indexed draw
 * and unbinds the buffers in reverse order. The program given to the constructor supplies
 * attribute locations, while the one given to draw does the drawing.
 */
package com.pelvilia.export.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class ExportBackground {

    /**
     * Bytes per vertex: VERTEX_SIZE floats of 4 bytes each, 5 × 4 = 20, passed to drawidx in both
     * stride slots.
     */
    private static final int SPHERE_BUFFER_STRIDE = 20;
    protected static final int INDEX_PARAM_SIZE = 6;

    /**
     * One segment in each direction, giving a 2 × 2 grid of vertices and a single quad.
     */
    private static final int __DU = 1;
    private static final int __DV = 1;

    private static final int VERTEX_SIZE = 5;
    private static final int VERTEX_PARAM_SIZE = 3;
    private static final int TEXTURE_PARAM_SIZE = 2;
    /**
     * Byte offset of the texture coordinates within a vertex: VERTEX_PARAM_SIZE floats × 4 bytes =
     * 12.
     */
    private static final int TEXTURE_PARAM_OFFSET = 12;

    private final int texHandle;
    private final int vertHandle;
    private final int uvHandle;
    private float[] mColor;

    private VertexBufferObject vertexBuffer;
    private VertexBufferObject indexBuffer;

    /**
     * If buffer creation throws, the exception is rethrown unchecked and construction fails.
     */
    public ExportBackground(CropShadedProgram program) {
        try {
            vertexBuffer = VertexBufferObject.newArray(newVertices());
            indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        } catch (OpenGLException e) {
            throw new IllegalStateException("Failed to create background buffers", e);
        }

        texHandle = program.getMuTextureLoc();
        vertHandle = program.getMaPositionLoc();
        uvHandle = program.getMaTextureCoordLoc();
        mColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public void draw(CropShadedProgram program, float[] mvpMatrix, float[] mvMatrix,
                     float[] modelPosition, int texBgId) {

        //
        // set culling
        //
        GLES20.glCullFace(GLES20.GL_FRONT);
        // Culling is still enabled, and set to front faces, when draw returns.
        GLES20.glEnable(GLES20.GL_CULL_FACE);

        //
        // bind vertex buffer
        //
        vertexBuffer.bind();
        indexBuffer.bind();

        //
        // bind shaders
        //
        GLES20.glUniform1i(program.getMuObjectTypeLoc(), 1);

        // A fresh identity matrix on each call, passed in the slot where ExportSphere passes its
        // uvMatrix.
        float[] mBackgroundTrans = new float[16];
        Matrix.setIdentityM(mBackgroundTrans, 0);

        program.drawidx(
                mvpMatrix, mvMatrix, modelPosition,
                VERTEX_PARAM_SIZE, TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, texBgId,
                SPHERE_BUFFER_STRIDE, indexBuffer.getLength(), 1, mBackgroundTrans
        );

        //
        // finally, clean binding the indexBuffer
        //
        indexBuffer.unbind();
        //
        // finally, clean binding the vertexBuffer
        //
        vertexBuffer.unbind();

    }

    /**
     * Vertices are emitted column by column with the top edge first. With radius 3 the order is
     * (-24, 12), (-24, -12), (24, 12), (24, -12), all at z = 3, each with UV (dv, dz), so index 0
     * is the top-left corner with UV (0, 1).
     */
    private static float[] newVertices() {
        final float radius = 3.0f;
        final float width = radius * 16f;
        final float height = radius * 8f;

        float[] buffer = new float[(__DU + 1) * (__DV + 1) * VERTEX_SIZE];
        int count = 0;
        for (int du = 0; du <= __DU; du++) {
            final double dv = du / (double) __DU;
            for (int dw = __DV; dw >= 0; dw--) {
                final double dz = dw / (double) __DV;

                buffer[count] = (float) (dv - 0.5) * width;
                count++;
                buffer[count] = (float) (dz - 0.5) * height;
                count++;
                buffer[count] = radius;
                count++;
                buffer[count] = (float) dv;
                count++;
                buffer[count] = (float) dz;
                count++;
            }
        }

        return buffer;
    }

    /**
     * For the one quad this yields 0, 1, 2 and 2, 1, 3. Both triangles wind counter-clockwise seen
     * from +z, so with GL_FRONT culling and GL's default counter-clockwise front face they are
     * kept only when seen from -z.
     */
    private static short[] newIndex() {
        short[] buffer = new short[__DU * __DV * INDEX_PARAM_SIZE];
        int count = 0;
        for (short lat = 0; lat < __DU; lat++) {
            int itemStartVert = lat * (__DV + 1);
            for (short lon = 0; lon < __DV; lon++) {

                buffer[count] = (short) (itemStartVert + lon + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + __DV + 1);
                count++;

                buffer[count] = (short) (itemStartVert + lon + __DV + 1);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + __DV + 1);
                count++;
            }
        }
        return buffer;
    }

}
