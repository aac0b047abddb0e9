/*
 * Builds a unit square centred on the origin at z = 0 and draws it through
 * CropShadedProgram.drawBoard with object type 2, a white uniform colour and an identity matrix.
 * Geometry is generated and uploaded once in the constructor. Each draw binds the two buffers,
 * draws, and unbinds them in reverse order. A Texture can be stored and read back through the
 * accessors, while draw samples the texture id it is passed.
 */
package com.pelvilia.export.gles;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

public class ExportBoard {

    /**
     * Per-vertex stride in bytes: 5 floats × 4 = 20.
     */
    protected static final int SPHERE_BUFFER_STRIDE = 20;
    protected static final int INDEX_PARAM_SIZE = 6;

    private static final int __DU = 1;
    private static final int __DV = 1;

    private static final int VERTEX_SIZE = 5;
    protected static final int VERTEX_PARAM_SIZE = 3;
    protected static final int TEXTURE_PARAM_SIZE = 2;

    private final int texHandle;
    private final int vertHandle;
    private final int uvHandle;
    private float[] mColor;

    protected VertexBufferObject vertexBuffer;
    protected VertexBufferObject indexBuffer;

    /**
     * Number of quads in the mesh; the vertex and index arrays are sized and offset by it.
     */
    private static final short NUM_TILE = 1;
    private Texture mTexture;

    /**
     * If buffer creation throws, the exception is rethrown unchecked and construction fails.
     */
    public ExportBoard(CropShadedProgram program) {
        try {
            vertexBuffer = VertexBufferObject.newArray(newVertices());
            indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
        } catch (OpenGLException e) {
            throw new IllegalStateException("Failed to create board buffers", e);
        }

        texHandle = program.getMuTextureLoc();
        vertHandle = program.getMaPositionLoc();
        uvHandle = program.getMaTextureCoordLoc();
        // Opaque white RGBA, sent as the uniform colour on every draw.
        mColor = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
    }

    public void draw(CropShadedProgram program, float[] mvpMatrix, float[] mvMatrix,
                     float[] modelPosition, int texBoardId) {

        //
        // set culling
        //
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        //
        // bind shader
        //
        program.setUniformColor(mColor);

        //
        // bind vertex buffer
        //
        vertexBuffer.bind();
        indexBuffer.bind();

        // A new identity matrix per call, passed as the final drawBoard argument.
        float[] m2WorldMatrix = new float[16];
        Matrix.setIdentityM(m2WorldMatrix, 0);

        // The board uses type 2, where the background passes 1 and the sphere and tiles pass 0 to
        // drawidx.
        final int uObjectType = 2;

        program.drawBoard(
                mvpMatrix, mvMatrix, modelPosition,
                VERTEX_PARAM_SIZE, TEXTURE_PARAM_SIZE, SPHERE_BUFFER_STRIDE, texBoardId,
                SPHERE_BUFFER_STRIDE, indexBuffer.getLength(), uObjectType, m2WorldMatrix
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
     * Vertices go column by column with the bottom edge first: (-0.5, -0.5), (-0.5, 0.5), (0.5,
     * -0.5), (0.5, 0.5). Each has UV equal to its position plus 0.5, so the texture covers the
     * square once with (0, 0) at the bottom-left.
     */
    private float[] newVertices() {
        float sizeWidth = 1.0f;

        float[] buffer = new float[(NUM_TILE) * (__DU + 1) * (__DV + 1) * VERTEX_SIZE];
        int count = 0;
        for (int i = 0; i < NUM_TILE; i++) {
            for (int du = 0; du <= __DU; du++) {
                final double dv = du / (double) __DU;

                for (int dw = 0; dw <= __DV; dw++) {
                    final double dz = dw / (double) __DV;

                    buffer[count] = (float) (dv - 0.5) * sizeWidth;
                    count++;
                    buffer[count] = (float) (dz) - 0.5f;
                    count++;
                    buffer[count] = -0.0f;
                    count++;
                    buffer[count] = (float) dv;
                    count++;
                    buffer[count] = (float) dz;
                    count++;
                }
            }
        }

        return buffer;
    }

    /**
     * Tile i starts at vertex i × 4. For the single tile this gives 0, 1, 2 and 2, 1, 3, which
     * wind clockwise seen from +z. That is the opposite of the background and the tiles, because
     * the vertex columns here run bottom-up.
     */
    private short[] newIndex() {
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

    /**
     * Returns whatever setTexture stored, or null until it has been called.
     */
    public Texture getTexture() {
        return mTexture;
    }

    /**
     * Stores the reference only; draw does not read it and uses its texBoardId argument instead.
     */
    public void setTexture(Texture texture) {
        this.mTexture = texture;
    }
}
