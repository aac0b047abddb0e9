/*
 * Draws one textured quad that fills clip space, with per-vertex colors whose alpha can be
 * changed. The first draw builds the vertex and index buffers and later draws reuse them. The
 * color buffer is rebuilt from the cached colorArray whenever setAlpha has discarded it. draw and
 * setAlpha share one lock, so an alpha change never interleaves with a draw; release takes no
 * lock.
 */
package com.bellatra.theta.movie;

import android.opengl.GLES20;

import com.jalnevo.util.Logger;
import com.jalnevo.opengl.OpenGLException;
import com.jalnevo.opengl.Texture;
import com.jalnevo.opengl.VertexBufferObject;

import java.util.Arrays;

public class ScreenBoard {

    protected static final float FAR_CLIP_DEFAULT = 100f;

    protected static final float NEAR_CLIP_DEFAULT = 0.0001f;

    private static final int COLOR_PARAM_SIZE = 4;

    protected static final int INDEX_PARAM_SIZE = 6;

    /**
     * Byte offset of u inside each interleaved vertex: three 4-byte floats come first, so 12.
     */
    private static final int TEXTURE_PARAM_OFFSET = 3 * Float.SIZE / Byte.SIZE;

    private static final int TEXTURE_PARAM_SIZE = 2;

    private static final int VERTEX_PARAM_SIZE = 3;

    private static final int VERTEX_SIZE = VERTEX_PARAM_SIZE + TEXTURE_PARAM_SIZE; // 5

    /**
     * Bytes per interleaved vertex: five 4-byte floats, so 20.
     */
    private static final int SPHERE_BUFFER_STRIDE = VERTEX_SIZE * Float.SIZE / Byte.SIZE;

    /*
     * Number of tiles.
     */
    private static final short NUM_TILE = 1;

    private static final int __DU = 1;

    private static final int __DV = 1;

    private static final Logger LOG = new Logger(ScreenBoard.class.getSimpleName());

    /**
     * Only stored and handed back here; draw never binds it, and release frees it.
     */
    private Texture mTexture;
    private VertexBufferObject vertexBuffer;
    private VertexBufferObject colorBuffer;
    private VertexBufferObject indexBuffer;
    private float[] colorArray;
    private final Object lock = new Object();

    public void draw(BoardShader shader) {
        synchronized (lock) {
            // Geometry is created lazily on the first draw. If the index buffer fails, the vertex
            // buffer is closed and nulled, so the next draw retries both instead of drawing with
            // no indices.
            if (vertexBuffer == null) {
                try {
                    vertexBuffer = VertexBufferObject.newArray(newVertices());
                    indexBuffer = VertexBufferObject.newUnsignedElementArray(newIndex());
                } catch (OpenGLException e) {
                    e.printStackTrace();
                    if (vertexBuffer != null) {
                        vertexBuffer.close();
                        vertexBuffer = null;
                    }
                    return;
                }
            }
            // Null before the first draw and after setAlpha; rebuilding it from colorArray is how
            // a new alpha reaches the GPU.
            if (colorBuffer == null) {
                try {
                    if (colorArray == null) {
                        colorArray = newColorArray();
                    }
                    colorBuffer = VertexBufferObject.newArray(colorArray);
                } catch (OpenGLException e) {
                    e.printStackTrace();
                    return;
                }
            }

            // Culling is off so the quad shows whichever way its triangles wind. It is switched
            // back on at the end, whatever its state was before.
            GLES20.glDisable(GLES20.GL_CULL_FACE);

            vertexBuffer.bind();
            GLES20.glVertexAttribPointer(shader.getUVHandle(), TEXTURE_PARAM_SIZE, GLES20.GL_FLOAT, false,
                    SPHERE_BUFFER_STRIDE, TEXTURE_PARAM_OFFSET);
            GLES20.glVertexAttribPointer(shader.getVertexHandle(), VERTEX_PARAM_SIZE, GLES20.GL_FLOAT, false,
                    SPHERE_BUFFER_STRIDE, 0);

            colorBuffer.bind();
            // Stride 0 means four tightly packed floats, one RGBA per vertex, matching the 16
            // floats of newColorArray.
            GLES20.glVertexAttribPointer(shader.getColorHandle(), COLOR_PARAM_SIZE, GLES20.GL_FLOAT, false, 0, 0);

            indexBuffer.bind();
            indexBuffer.drawTriangles();
            indexBuffer.unbind();

            vertexBuffer.unbind();
            colorBuffer.unbind();
            GLES20.glEnable(GLES20.GL_CULL_FACE);
        }
    }

    /**
     * Builds interleaved vertex data (x, y, z, u, v) for a full-screen quad.
     *
     * @return Positions
     */
    private float[] newVertices() {

        // One tile of one cell gives 2 x 2 = 4 vertices of five floats, so 20 floats. Because u is
        // the outer loop, the x, y order is (-1,-1), (-1,1), (1,-1), (1,1).
        final float[] position = new float[(__DU + 1) * (__DV + 1) * NUM_TILE * VERTEX_SIZE];
        int count = 0;

        for (int t = 0; t < NUM_TILE; t++) {
            for (int i = 0; i <= __DU; i++) {
                final double u = i / (double) __DU;
                for (int j = 0; j <= __DV; j++) {
                    final double v = j / (double) __DV;

                    position[count++] = (float) u * 2.0f - 1.0f;

                    position[count++] = (float) v * 2.0f - 1.0f;

                    position[count++] = -0.0f;
                    position[count++] = (float) u;
                    position[count++] = (float) v;
                }
            }
        }
        return position;
    }

    private short[] newIndex() {

        // Six indices per cell, so 6 in all. With one tile, step is zero and the indices are 0,1,2
        // and 2,1,3: two triangles sharing the edge from vertex 1 to vertex 2.
        final short[] index = new short[6 * __DU * __DV * NUM_TILE];

        int count = 0;
        for (short t = 0; t < NUM_TILE; t++) {
            for (short i = 0; i < __DU; i++) {
                for (short j = 0; j < __DV; j++) {
                    final short step = (short) (__DU * t);
                    final short ULState0 = (short) ((j + i * (__DV + 1)) + step);
                    final short ULState1 = (short) (ULState0 + 1);
                    final short DRState0 = (short) (ULState0 + __DV + 1);
                    final short DRState1 = (short) (DRState0 + 1);

                    index[count++] = ULState0;
                    index[count++] = ULState1;
                    index[count++] = DRState0;

                    index[count++] = DRState0;
                    index[count++] = ULState1;
                    index[count++] = DRState1;
                }
            }
        }

        return index;
    }

    private float[] newColorArray() {
        // Four vertices times RGBA, all set to 1.0, which is opaque white.
        final float color[] = new float[4 * 4];
        Arrays.fill(color, 1.0f);
        return color;
    }

    public Texture getTexture() {
        return mTexture;
    }

    public void setTexture(final Texture _texture) {
        mTexture = _texture;
    }

    public void setAlpha(final float _alpha) {
        synchronized (lock) {
            if (colorArray == null) {
                colorArray = newColorArray();
            }
            // Writes only every fourth entry, the alpha channel, at indices 3, 7, 11 and 15.
            // Closing the color buffer makes the next draw upload the changed array.
            for (int i=COLOR_PARAM_SIZE-1; i < colorArray.length; i += COLOR_PARAM_SIZE) {
                colorArray[i] = _alpha;
            }
            if (colorBuffer != null) {
                colorBuffer.close();
                colorBuffer = null;
            }
        }
    }

    public void release() {
        // Unlike draw, this takes no lock. After it, the next draw rebuilds every buffer, but the
        // texture stays null until setTexture is called.
        if (vertexBuffer != null) {
            vertexBuffer.close();
            vertexBuffer = null;
        }
        if (indexBuffer != null) {
            indexBuffer.close();
            indexBuffer = null;
        }
        if (colorBuffer != null) {
            colorBuffer.close();
            colorBuffer = null;
        }
        if (mTexture != null) {
            mTexture.release();
            mTexture = null;
        }
    }

}
