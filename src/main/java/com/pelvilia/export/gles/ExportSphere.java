/*
 * Builds a UV sphere of radius 0.9 with 80 longitude segments and 40 latitude rows, and draws it
 * through CropShadedProgram.drawidx with object type 0 and the caller's uvMatrix. Vertex and index
 * arrays are generated and uploaded once in the constructor. Each draw enables front-face culling,
 * binds both buffers, draws and unbinds them in reverse order.
 */
package com.pelvilia.export.gles;

import android.opengl.GLES20;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class ExportSphere {

    private static final int SPHERE_BUFFER_STRIDE = 20;

    /**
     * 80 segments around and 40 from pole to pole give (40 + 1) × (80 + 1) = 3321 vertices, so the
     * largest index, 3320, fits in a short.
     */
    private static final int __DU = 80;
    private static final int __DV = 40;

    private static final int VERTEX_SIZE = 5;
    private static final int VERTEX_PARAM_SIZE = 3;
    private static final int TEXTURE_PARAM_SIZE = 2;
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
    public ExportSphere(CropShadedProgram program) {
        try {
            vertexBuffer = VertexBufferObject.newArray(newVertices());
            indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        } catch (OpenGLException e) {
            throw new IllegalStateException("Failed to create sphere buffers", e);
        }

        texHandle = program.getMuTextureLoc();
        vertHandle = program.getMaPositionLoc();
        uvHandle = program.getMaTextureCoordLoc();
        mColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public void draw(CropShadedProgram program, float[] mvpMatrix, float[] mvMatrix,
                     float[] modelPosition, int texBgId, float[] uvMatrix) {
        //
        // set culling
        //
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);
        //
        // bind vertex buffer
        //
        vertexBuffer.bind();
        indexBuffer.bind();

        program.drawidx(
                mvpMatrix, mvMatrix, modelPosition,
                VERTEX_PARAM_SIZE, TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, texBgId,
                SPHERE_BUFFER_STRIDE, indexBuffer.getLength(), 0, uvMatrix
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
     * Rows run from the +y pole (v = 1) to the -y pole (v = 0). Each row has 81 vertices with u
     * from 0 to 1, and the first and last share a position, so the final quad of a row spans u
     * from 79/80 to 1 rather than wrapping back to 0.
     */
    private static float[] newVertices() {
        final double radius = 0.9;

        float[] buffer = new float[(__DV + 1) * (__DU + 1) * VERTEX_SIZE];
        int count = 0;

        for (int du = 0; du <= __DV; du++) {
            final double pv = du / (double) __DV;
            final double dv = Math.PI * pv;

            // StrictMath gives bit-identical results on every platform, so the generated mesh is
            // reproducible.
            final double xv = StrictMath.cos(dv);
            final double yv = StrictMath.sin(dv);

            for (int dw = 0; dw <= __DU; dw++) {

                final double dz = dw / (double) __DU;
                // Shifts the azimuth by a quarter turn: u = 0 lands on -z, u = 0.25 on +x and u =
                // 0.5 on +z.
                final double ang = Math.PI * 2.0 * dz - Math.PI / 2.0;

                final double xh = StrictMath.cos(ang);
                final double yh = StrictMath.sin(ang);

                buffer[count] = (float) (xh * yv * radius);
                count++;
                buffer[count] = (float) (xv * radius);
                count++;
                buffer[count] = (float) (yh * yv * radius);
                count++;

                buffer[count] = (float) dz;
                count++;
                buffer[count] = (float) (1.0 - pv);
                count++;
            }
        }

        return buffer;
    }

    /**
     * Each cell gets two triangles, a, a + 1, a + 81 and a + 81, a + 1, a + 82, where a = row × 81
     * + column. At the equator they wind counter-clockwise seen from outside, so GL_FRONT culling
     * under the default front face keeps the inner surface. Cells in the two pole rows have two
     * coincident corners, so each produces one degenerate triangle.
     */
    private static short[] newIndex() {
        short[] buffer = new short[__DU * __DV * 6];
        int count = 0;
        for (short lat = 0; lat < __DV; lat++) {
            int itemStartVert = lat * (__DU + 1);
            for (short lon = 0; lon < __DU; lon++) {
                buffer[count] = (short) (itemStartVert + lon + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + __DU + 1);
                count++;

                buffer[count] = (short) (itemStartVert + lon + __DU + 1);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + 0);
                count++;
                buffer[count] = (short) (itemStartVert + lon + 1 + __DU + 1);
                count++;
            }
        }

        return buffer;
    }
}
