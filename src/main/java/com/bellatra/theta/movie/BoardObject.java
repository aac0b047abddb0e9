/*
 * Draws one textured quad: a unit square in the z = 0 plane centred on the origin, with texture
 * coordinates running from 0 to 1 across it. Vertex and index buffers are built lazily on the
 * first draw that has a texture set, with position and UV interleaved per vertex. They stay cached
 * until release, which closes both buffers and releases the texture. draw only checks that
 * mTexture is set and does not bind it; it sets two uniforms and the vertex and UV attribute
 * pointers on the given shader.
 */
package com.bellatra.theta.movie;

import com.jalnevo.movie.PrimeShader;
import android.opengl.GLES20;

import com.jalnevo.util.Logger;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

public class BoardObject {
    private static Logger LOG = new Logger(BoardObject.class.getSimpleName());

    private static final int DIVISIONS_U = 1;
    private static final int DIVISIONS_V = 1;
    private static final short NUM_TILE = 1;
    protected static final float NEAR_CLIP_DEFAULT = 0.0001f;
    protected static final float FAR_CLIP_DEFAULT = 100f;
    private static final int VERTEX_PARAM_SIZE = 3;                 // x,y,z
    private static final int TEXTURE_PARAM_SIZE = 2;                // u,v
    /**
     * Each vertex is five floats (x, y, z, u, v), so the stride is 20 bytes and UV starts 12 bytes
     * in.
     */
    private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE;
    private static final int TEXTURE_PARAM_OFFSET = VERTEX_PARAM_SIZE * Float.BYTES;
    private VertexBufferObject vertexBuffer;
    private VertexBufferObject indexBuffer;
    private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.BYTES;
    /**
     * Two triangles of three indices for each grid cell.
     */
    protected static final int INDEX_PARAM_SIZE = 6;

    private Texture mTexture;

    public void draw(PrimeShader shader) {
        // Nothing is drawn, and no buffers are built, until a texture is set.
        if (mTexture == null) return;
        // If only the index buffer is missing, the vertex buffer is reused. On OpenGLException the
        // frame is skipped and the next draw retries the build.
        if (vertexBuffer == null || indexBuffer == null) {
            try {
                if (vertexBuffer == null) vertexBuffer = VertexBufferObject.newArray(newVertices());
                indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
            } catch (OpenGLException e) {
                e.printStackTrace();
                return;
            }
        }
        shader.setUniform("u_ObjectType", 2);
        shader.setUniformColor(-1);

        // Selects front faces for culling; this matters only if face culling is enabled elsewhere.
        GLES20.glCullFace(GLES20.GL_FRONT);
        // The vertex buffer must be bound before glVertexAttribPointer, because offsets 12 and 0
        // are then read relative to that buffer.
        vertexBuffer.bind();
        GLES20.glVertexAttribPointer(
                shader.getUVHandle(), TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false,
                SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        GLES20.glVertexAttribPointer(
                shader.getVertexHandle(), VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false,
                SPHERE_BUFFER_STRIDE, 0);
        indexBuffer.bind();
        indexBuffer.drawTriangles();
        indexBuffer.unbind();
        vertexBuffer.unbind();
    }

    /**
     * With one division each way the loops emit four vertices, with j (along u) outer and k (along
     * v) inner, so vertex index = j*2 + k. That gives 0 = (-0.5,-0.5) uv (0,0), 1 = (-0.5,0.5) uv
     * (0,1), 2 = (0.5,-0.5) uv (1,0) and 3 = (0.5,0.5) uv (1,1).
     */
    private float[] newVertices() {
        float[] vertexData = new float[VERTEX_SIZE * (DIVISIONS_U + 1) * (DIVISIONS_V + 1) * NUM_TILE];
        int offset = 0;
        for (int tile = 0; tile < NUM_TILE; tile++) {
            for (int j = 0; j <= DIVISIONS_U; j++) {
                double du = (double) j / DIVISIONS_U;
                for (int k = 0; k <= DIVISIONS_V; k++) {
                    vertexData[offset++] = ((float) du - 0.5f);
                    vertexData[offset++] = ((float) k / (float) DIVISIONS_V) - 0.5f;
                    vertexData[offset++] = (-0.0f);
                    vertexData[offset++] = (float) du;
                    vertexData[offset++] = ((float) k / (float) DIVISIONS_V);
                }
            }
        }
        return vertexData;
    }

    /**
     * Indices follow the j*(DIVISIONS_V+1)+k numbering of newVertices. For the single cell this
     * gives triangles (0,1,2) and (2,1,3), which share the edge from vertex 1 to vertex 2.
     */
    private short[] newIndex() {
        short[] indexData = new short[INDEX_PARAM_SIZE * DIVISIONS_U * DIVISIONS_V];
        int offset = 0;
        for (short tile = 0; tile < NUM_TILE; tile++) {
            short tile_offset = (short) (tile * (DIVISIONS_U + 1) * (DIVISIONS_V + 1));
            for (short j = 0; j < DIVISIONS_U; j++) {
                for (short k = 0; k < DIVISIONS_V; k++) {
                    indexData[offset++] = (short) (j * (DIVISIONS_V + 1) + k + tile_offset);
                    indexData[offset++] = (short) (j * (DIVISIONS_V + 1) + (k + 1) + tile_offset);
                    indexData[offset++] = (short) ((j + 1) * (DIVISIONS_V + 1) + k + tile_offset);

                    indexData[offset++] = (short) ((j + 1) * (DIVISIONS_V + 1) + k + tile_offset);
                    indexData[offset++] = (short) (j * (DIVISIONS_V + 1) + (k + 1) + tile_offset);
                    indexData[offset++] = (short) ((j + 1) * (DIVISIONS_V + 1) + (k + 1) + tile_offset);
                }
            }
        }
        return indexData;
    }

    public Texture getTexture() {
        return mTexture;
    }

    public void setTexture(Texture texture) {
        mTexture = texture;
    }

    /**
     * After release, draw returns early until a new texture is set, and then rebuilds both
     * buffers.
     */
    public void release() {
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        if (indexBuffer != null) {
            indexBuffer.close();
            indexBuffer = null;
        }
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
    }

}
