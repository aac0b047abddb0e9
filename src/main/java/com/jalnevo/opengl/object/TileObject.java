/*
 * Builds and draws textured quads at z = −1 through one interleaved vertex buffer and a short
 * index buffer; by default it draws three white quads side by side. The constructor calls the
 * overridable tileVertices() and tileIndices(), the latter sized by numTile(), so subclasses
 * change the mesh by overriding them. prepare() applies the texture, binds the vertex buffer and
 * points a_Position, a_Color and a_UV into it. doDraw() rotates the given view matrix by the tilt
 * angles, uploads the matrices, culls front faces, draws through the index buffer and unbinds both
 * buffers.
 */
package com.jalnevo.opengl.object;

import android.opengl.GLES20;
import android.opengl.Matrix;

import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.OpenGLRenderer;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

import java.io.IOException;

public class TileObject extends BaseObject {

    private static final short uSegments = 1;
    private static final short vSegments = 1;
    private static final short NUM_TILE = 3;
    /**
     * 36-byte interleaved vertex: 3 position, 4 color and 2 UV floats, with color at byte 12 and
     * UV at byte 28.
     */
    private static final int TILE_BUFFER_STRIDE = (3 + 4 + 2) * 4;
    private static final int COLOR_PARAM_OFFSET = 12;
    private static final int TEXTURE_PARAM_OFFSET = 28;

    private double elevationAngle = 0f;
    private double horizontalAngle = 0f;

    protected VertexBufferObject tileVertices;
    protected VertexBufferObject tileIndices;
    /**
     * Protected so subclass prepare() methods can apply the texture and set attributes. A null
     * renderer skips every renderer call.
     */
    protected OpenGLRenderer renderer = null;

    public TileObject(OpenGLRenderer renderer, Texture texture,
                      double elevationAngle, double horizontalAngle)
            throws IOException, OpenGLException {
        this.renderer = renderer;
        this.elevationAngle = elevationAngle;
        this.horizontalAngle = horizontalAngle;
        this.texture = texture;
        // These overridable builders run here, before any subclass field initializers.
        this.tileVertices = VertexBufferObject.newArray(tileVertices());
        this.tileIndices = VertexBufferObject.newUnsignedElementArray(tileIndices());

    }

    protected float[] tileVertices() {
        int k = 0;
        // 3 · 2 · 2 · 9 = 108 floats: four corners per quad, i outer and j inner.
        float[] tiles = new float[NUM_TILE * (uSegments + 1) * (vSegments + 1) * (TILE_BUFFER_STRIDE / 4)];
        for (int layer_num = 0; layer_num < NUM_TILE; layer_num++) {
            for (int i = 0; i <= uSegments; i++) {
                double uPercent = i / (double) uSegments;

                for (int j = 0; j <= vSegments; j++) {
                    double vPercent = j / (double) vSegments;

                    // point
                    tiles[k++] = (float) (uPercent - 0.5) * 2 - 2 + layer_num * 2.0f;
                    tiles[k++] = (float) (vPercent - 0.5);
                    tiles[k++] = (float) -1.0;

                    // color
                    tiles[k++] = (float) 1.0;
                    tiles[k++] = (float) 1.0;
                    tiles[k++] = (float) 1.0;
                    tiles[k++] = (float) 1.0;

                    // texture
                    tiles[k++] = (float) uPercent;
                    tiles[k++] = (float) (1.0f - vPercent * 1.0);

                }
            }
        }

        return tiles;
    }

    /**
     * The number of quads tileVertices() lays out. Like tileVertices(), it runs in the constructor,
     * so overrides may rely only on static values.
     */
    protected short numTile() {
        return NUM_TILE;
    }

    protected short[] tileIndices() {
        int k = 0;
        // Sized by numTile() rather than NUM_TILE, so a subclass returning 1 gets indices for a
        // single quad.
        short[] indices = new short[numTile() * uSegments * vSegments * INDEX_PARAM_SIZE];
        for (short p = 0; p < numTile(); p++) {
            // Each quad owns four consecutive vertices, so quad p starts at 4p; quad 1 yields 4,
            // 5, 6, 6, 5, 7.
            short pbase = (short) (p * (uSegments + 1) * (vSegments + 1));
            for (short j = 0; j < vSegments; j++) {
                short jbase = (short) (j * (uSegments + 1));

                for (short i = 0; i < uSegments; i++) {
                    short a = (short) (jbase + i);
                    short b = (short) (jbase + i + 1);
                    // With one segment each way, the corners are 0 (u0,v0), 1 (u0,v1), 2 (u1,v0)
                    // and 3 (u1,v1). Triangles 0-1-2 and 2-1-3 cover the quad.
                    short c = (short) (a + uSegments + 1);
                    indices[k++] = (short) (a + pbase);
                    indices[k++] = (short) (b + pbase);
                    indices[k++] = (short) (c + pbase);
                    indices[k++] = (short) (c + pbase);
                    indices[k++] = (short) (b + pbase);
                    indices[k++] = (short) (b + uSegments + 1 + pbase);
                }
            }
        }

        return indices;
    }

    @Override
    protected void prepare() {
        if (renderer != null) renderer.applyTexture("u_Tex", texture);
        tileVertices.bind();
        if (renderer != null)
            renderer.setUVBufferAttribute("a_UV", TEXTURE_PARAM_SIZE, TILE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
        if (renderer != null)
            renderer.setVertexBufferAttibute("a_Position", VERTEX_PARAM_SIZE, TILE_BUFFER_STRIDE, 0);
        if (renderer != null)
            renderer.setColorBufferAttibute("a_Color", COLOR_PARAM_SIZE, TILE_BUFFER_STRIDE, COLOR_PARAM_OFFSET);
    }

    @Override
    protected void doDraw(int width, int height, float[] viewMat, float[] projMat) {
        if (tileVertices == null || tileIndices == null) return;

        // Both rotations change the caller's matrix in place before it is uploaded.
        Matrix.rotateM(viewMat, 0, -(float) elevationAngle, 1, 0, 0);
        Matrix.rotateM(viewMat, 0, (float) horizontalAngle, 0, 0, 1);
        if (renderer != null) updateMatrix(renderer, viewMat, projMat);

        // Front-facing triangles are discarded, so only back-facing ones are rasterized.
        GLES20.glCullFace(GLES20.GL_FRONT);
        GLES20.glEnable(GLES20.GL_CULL_FACE);
        if (renderer != null) renderer.resize(width, height);

        tileIndices.bind();
        tileIndices.drawTriangles();
        tileIndices.unbind();

        // Unbinds the vertex buffer that prepare() bound.
        tileVertices.unbind();
    }

    @Override
    public void setTiltAngle(double vec, double rot) {
        elevationAngle = vec;
        horizontalAngle = rot;
    }

    @Override
    public void release() {
        // Null checks let release() run more than once, and doDraw() returns early afterwards.
        super.release();
        if (tileIndices != null) {
            tileIndices.close();
            tileIndices = null;
        }
        if (tileVertices != null) {
            tileVertices.close();
            tileVertices = null;
        }
        texture = null;
        renderer = null;

    }


}
