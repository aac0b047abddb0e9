/*
 * Builds three 2 × 1 quads side by side along x, from -3 to 3 at z = 0, and draws them in one
 * indexed call through CropShadedProgram.drawidx with object type 0 and an identity matrix.
 * Buffers are generated and uploaded once in the constructor. Each draw enables front-face
 * culling, binds both buffers, draws and unbinds them in reverse order. Every quad maps the full
 * texture, mirrored horizontally.
 */
package com.pelvilia.export.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.VertexBufferObject;

public class ExportTile {

    private static final int SPHERE_BUFFER_STRIDE = 20;
    protected static final int INDEX_PARAM_SIZE = 6;

    private static final int __DU = 1;
    private static final int __DV = 1;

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
     * Number of quads; each adds 4 vertices and 6 indices, giving 12 vertices and 18 indices.
     */
    private static final short NUM_TILE = 3;


    /**
     * If buffer creation throws, the exception is rethrown unchecked and construction fails.
     */
    public ExportTile(CropShadedProgram program) {
        try {
            vertexBuffer = VertexBufferObject.newArray(newVertices());
            indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        } catch (OpenGLException e) {
            throw new IllegalStateException("Failed to create tile buffers", e);
        }

        texHandle = program.getMuTextureLoc();
        vertHandle = program.getMaPositionLoc();
        uvHandle = program.getMaTextureCoordLoc();
        mColor = new float[] {1.0f, 1.0f, 1.0f, 1.0f};
    }

    public void draw(CropShadedProgram program, float[] mvpMatrix, float[] mvMatrix, float[] modelPosition, int texBgId) {

        GLES20.glEnable(GLES20.GL_CULL_FACE);
        GLES20.glCullFace(GLES20.GL_FRONT);
        //
        // bind vertex buffer
        //
        vertexBuffer.bind();
        indexBuffer.bind();

        // Identity matrix passed where ExportSphere passes its uvMatrix.
        float[] mTileTrans = new float[16];
        Matrix.setIdentityM(mTileTrans, 0);

        // One call draws all 18 indices, so all three quads share texBgId.
        program.drawidx(
                mvpMatrix, mvMatrix, modelPosition,
                VERTEX_PARAM_SIZE, TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, texBgId,
                SPHERE_BUFFER_STRIDE, indexBuffer.getLength(), 0, mTileTrans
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
     * Tile i spans x from 2i - 3 to 2i - 1, so tile 0 covers -3 to -1, tile 1 covers -1 to 1 and
     * tile 2 covers 1 to 3, while y runs from -0.5 to 0.5.
     */
    private static float[] newVertices() {
        final float sizeWidth = 1.0f;

        float[] buffer = new float[NUM_TILE * (__DU + 1) * (__DV + 1) * VERTEX_SIZE];
        int count = 0;
        for (int iTile = 0; iTile < NUM_TILE; iTile++) {
            for (int du = 0; du <= __DU; du++) {
                final double dv = du / (double) __DU;

                // Top edge first, matching ExportBackground's vertex order and so its
                // counter-clockwise winding seen from +z.
                for (int dw = 1; dw >= 0; dw--) {
                    final double dz = dw / (double) __DV;

                    buffer[count] = (float) (dv - 0.5) * sizeWidth * 2.0f - 2.0f + 2.0f * iTile;
                    count++;
                    buffer[count] = (float) (dz) - 0.5f;
                    count++;
                    buffer[count] = 0.0f - 0f;
                    count++;

                    // u = 1 - dv flips the texture left to right: each quad's left edge samples u
                    // = 1 and its right edge u = 0.
                    buffer[count] = (float) (1.0f - dv * (1.0f / 1.0f));
                    count++;
                    buffer[count] = (float) dz;
                    count++;
                }
            }
        }

        return buffer;
    }

    /**
     * Each tile's indices are offset by 4 × i into the shared vertex buffer, so tile 1 gives 4, 5,
     * 6 and 6, 5, 7.
     */
    private static short[] newIndex() {
        short[] buffer = new short[NUM_TILE * __DU * __DV * INDEX_PARAM_SIZE];
        int count = 0;
        for (short iTile = 0; iTile < NUM_TILE; iTile++) {

            int iTileOffset = iTile * (__DU + 1) * (__DV + 1);

            for (short lat = 0; lat < __DU; lat++) {
                int itemStartVert = lat * (__DV + 1) + iTileOffset;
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
        }

        return buffer;
    }

}
